/*
 * Drives a Robolectric-built ShareActivity subclass through Twitter sign-in, posting and sign-out
 * against a TwitterServer on the loopback address, with a fresh server and activity for each test.
 * Sign-in is finished by authorizeInBrowser, which takes the ACTION_VIEW intent the activity
 * started, fetches that URL itself and hands the redirect's callback back to the activity as a new
 * intent. Each listener the activity fires appends one word to heard. Each test therefore checks
 * both the posts the server kept and the exact order of callbacks.
 */
package com.ixtafen.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.twitter.server.TwitterServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** ShareActivity's Twitter calls through TwitterManager against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterShareTest {

	public static class Share extends ShareActivity {
	}

	/**
	 * The server redirects here after authorizing; the refusal test appends its own query to build
	 * callbacks the server never issued.
	 */
	private static final String CALLBACK = "x-beat://twitter";
	private TwitterServer server;
	private ActivityController<Share> controller;
	private Share share;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty in every test.
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// The server binds a fixed port when it is constructed, so every test must stop it in
		// tearDown or the next bind fails.
		server = new TwitterServer();
		controller = Robolectric.buildActivity(Share.class).setup();
		share = controller.get();
		share.setTwitterKeysAndCallback("consumer", "consumer-secret", CALLBACK);
		share.setTwitterLoginListener(() -> heard.add("login"));
		share.setOnCancelTwitterListener(() -> heard.add("cancel"));
		share.setOnPostTwitterListener(new OnPostListener() {
			public void onPostSuccesfully() {
				heard.add("posted");
			}

			public void onPostError() {
				heard.add("error");
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Follows the started ACTION_VIEW as the browser does and hands the callback to the activity. */
	private void authorizeInBrowser() throws Exception {
		Intent view = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
		// With redirects off, the 302 and its Location header come back as they are: the callback
		// URL carrying oauth_token and oauth_verifier.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// Delivers the callback the way a browser returning to the app would, so the activity can
		// exchange the verifier for access keys.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
	}

	private static Bitmap picture() {
		// A 6x4 red picture lets assertPicturePosted prove that the multipart bytes the server
		// kept still decode to the same width and colour.
		Bitmap bm = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		return bm;
	}

	private void assertPicturePosted(TwitterServer.Post post, String text) {
		assertEquals(text, post.text);
		Bitmap got = BitmapFactory.decodeByteArray(post.media, 0, post.media.length);
		assertEquals(6, got.getWidth());
		assertEquals(Color.RED, got.getPixel(1, 1));
	}

	@Test
	public void logsInThroughBrowserPostsTextAndPictureAndReadsProfileImage() throws Exception {
		assertFalse(share.isTwitterSessionValid());
		share.loginTwitter();
		authorizeInBrowser();
		assertTrue(share.isTwitterSessionValid());
		// Access tokens from the server begin with the user id and a dash, so the first sign-in on
		// a fresh server stores a key starting "1-".
		assertTrue(PreferenceManager.getDefaultSharedPreferences(share)
				.getString("TwitterAccesKey", "null").startsWith("1-"));
		assertEquals(List.of("login"), heard);

		share.postInTwitter("my beat #1");
		share.postPictureInTwitter("my beat picture", picture());
		List<TwitterServer.Post> posts = server.posts();
		assertEquals("my beat #1", posts.get(0).text);
		assertNull(posts.get(0).media);
		assertPicturePosted(posts.get(1), "my beat picture");
		assertEquals("user1", posts.get(1).screenName);
		assertEquals(List.of("login", "posted", "posted"), heard);
		// The profile URL comes from verify_credentials for user 1.
		assertEquals(TwitterServer.BASE + "/profile_images/1/normal.png", share.getTwitterImageProfileURL());

		share.logoutTwitter();
		assertFalse(share.isTwitterSessionValid());
	}

	@Test
	public void postsWithoutStoredKeysWaitForLoginThenGoOut() throws Exception {
		share.postInTwitter("after login");
		assertTrue(server.posts().isEmpty());
		authorizeInBrowser();
		assertEquals("after login", server.posts().get(0).text);
		// "posted" comes before "login": the post that was waiting for keys goes out before the
		// login listener fires.
		assertEquals(List.of("posted", "login"), heard);

		share.logoutTwitter();
		share.postPictureInTwitter("picture after login", picture());
		// Once logged out, the picture post also waits for sign-in, so the server still holds only
		// the first post.
		assertEquals(1, server.posts().size());
		authorizeInBrowser();
		assertPicturePosted(server.posts().get(1), "picture after login");
		// Every access-token exchange creates a new user on the server, so the second sign-in
		// posts as user2.
		assertEquals("user2", server.posts().get(1).screenName);

		// a stored session logs in at once, without the browser
		share.loginTwitter();
		assertNull(shadowOf(share).getNextStartedActivity());
		assertEquals(List.of("posted", "login", "posted", "login", "login"), heard);
	}

	@Test
	public void refusedTokensStoreNothingAndPostsReportErrors() throws Exception {
		share.loginTwitter();
		assertNotNull(shadowOf(share).getNextStartedActivity());
		// A callback with no verifier and one with a verifier the server never issued are both
		// answered by the cancel listener.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?denied=x")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?oauth_verifier=forged")));
		assertFalse(share.isTwitterSessionValid());
		assertEquals(List.of("cancel", "cancel"), heard);
		assertNull(share.getTwitterImageProfileURL());

		// Keys the server never issued make both posts fail with 401, so each post fires the error
		// listener once.
		PreferenceManager.getDefaultSharedPreferences(share).edit().putString("TwitterAccesKey", "revoked")
				.putString("TwitterSecretKey", "revoked").commit();
		share.postInTwitter("refused");
		share.postPictureInTwitter("refused", picture());
		assertTrue(server.posts().isEmpty());
		assertEquals(List.of("cancel", "cancel", "error", "error"), heard);

		server.stop();
		// With the server stopped, the post throws instead of reaching the error listener.
		assertThrows(NetworkErrorException.class, () -> share.postInTwitter("offline"));
	}
}
