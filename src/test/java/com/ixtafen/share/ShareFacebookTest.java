/*
 * Exercises ShareActivity's Facebook calls on an UploadActivity: reading the profile, signing in
 * and out, posting a link and a picture, and routing a cancelled sign-in result. Every listener
 * appends a short string to one thread-safe list, and next() removes them in order while idling
 * the main looper, so each assertion names the callback that ran. Feed and photo posts are read
 * back through Facebook.getPosted, and the checks use the last entry or compare sizes taken before
 * the call.
 */
package com.ixtafen.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.ixtafen.cocacola.londonbeat.UploadActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ShareActivity's Facebook calls through FacebookManager, on the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareFacebookTest {

	/** What the listeners were told, in order; the runner's thread adds to it. */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	/**
	 * onComplete stores the raw JSON response so tests can parse it; each error callback stores a
	 * fixed label.
	 */
	private final AsyncFacebookRunner.RequestListener profile = new AsyncFacebookRunner.RequestListener() {
		public void onComplete(String response) { events.add(response); }
		public void onIOException(IOException e) { events.add("io error"); }
		public void onFileNotFoundException(FileNotFoundException e) { events.add("not found"); }
		public void onMalformedURLException(MalformedURLException e) { events.add("bad url"); }
		public void onFacebookError(FacebookError e) { events.add("facebook error"); }
	};

	private final Facebook.DialogListener signIn = new Facebook.DialogListener() {
		// Records only whether an access token came back, so a successful sign-in reads "signed in
		// true".
		public void onComplete(Bundle values) { events.add("signed in " + (values.getString("access_token") != null)); }
		public void onFacebookError(FacebookError e) { events.add("sign-in error"); }
		public void onError(DialogError e) { events.add("dialog error"); }
		public void onCancel() { events.add("sign-in cancelled"); }
	};

	private ShareActivity share() {
		// UploadActivity serves as the ShareActivity here; the app id and both listeners are set
		// before any Facebook call.
		ShareActivity share = Robolectric.buildActivity(UploadActivity.class).setup().get();
		share.setFacebookAppId("app");
		share.setOnPostFacebookListener(new OnPostListener() {
			public void onPostSuccesfully() { events.add("posted"); }
			public void onPostError() { events.add("post error"); }
		});
		share.setOnCancelFacebookListener(new OnCancelListener() {
			public void cancelDialog() { events.add("cancel listener"); }
		});
		return share;
	}

	/** The next event, waiting for the runner's thread and the main looper. */
	private String next() throws InterruptedException {
		// Waits up to 500 × 10 ms, about five seconds; if nothing arrives, remove(0) throws
		// IndexOutOfBoundsException and fails the test at the expected event.
		for (int i = 0; i < 500 && events.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return events.remove(0);
	}

	@Test
	public void signsInReadsProfilePostsAndSignsOut() throws Exception {
		ShareActivity share = share();
		assertFalse(share.isSessionValid());

		share.getCurrentUserData(profile);
		JSONObject me = new JSONObject(next());
		assertEquals("en_GB", me.getString("locale"));
		assertTrue(me.getString("first_name").length() > 0 && me.getString("id").length() > 0);
		assertTrue("signed in first", share.isSessionValid());

		share.logoutFacebook();
		assertFalse(share.isSessionValid());
		share.loginFacebook(signIn);
		assertEquals("signed in true", next());
		// A fields bundle must narrow the reply to first_name, leaving out locale.
		Bundle fields = new Bundle();
		fields.putString("fields", "first_name");
		share.getCurrentUserData(fields, profile);
		me = new JSONObject(next());
		assertTrue(me.has("first_name") && !me.has("locale"));

		// The third argument is expected as the post's caption and the second as its link.
		share.postInFacebook("Beat", "http://share.example/1", "My beat", "http://share.example/p.png", " ");
		assertEquals("posted", next());
		List<Bundle> feed = Facebook.getPosted("me/feed");
		assertEquals("My beat", feed.get(feed.size() - 1).getString("caption"));
		assertEquals("http://share.example/1", feed.get(feed.size() - 1).getString("link"));

		// The picture bytes must reach the photos list unchanged.
		share.postPictureInFacebook("Look", new byte[] { 1, 2 });
		assertEquals("posted", next());
		List<Bundle> photos = Facebook.getPosted("me/photos");
		assertArrayEquals(new byte[] { 1, 2 }, photos.get(photos.size() - 1).getByteArray("picture"));

		share.logoutFacebook();
		// Signing in without a listener must still open a session and add no event.
		share.loginFacebook();
		assertTrue(share.isSessionValid());
		assertTrue(events.isEmpty());
	}

	@Test
	public void cancelledSignInReachesCancelListenerOnlyThroughRequestCodeZero() throws Exception {
		ShareActivity share = share();
		share.loginFacebook(signIn);
		assertEquals("signed in true", next());
		share.getCurrentUserData(profile);
		assertTrue(next().contains("first_name"));

		// A cancelled result with request code 1 must leave the session alone; only code 0 ends it
		// and reaches the cancel listener and then the sign-in listener.
		share.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertTrue(share.isSessionValid());
		share.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertFalse(share.isSessionValid());
		assertEquals("cancel listener", next());
		// the profile request used the open session, so the sign-in cancelled is still the first
		assertEquals("sign-in cancelled", next());
	}

	@Test
	public void postsWithoutSessionReachPostErrorAndKeepNothing() throws Exception {
		ShareActivity share = share();
		// Sizes are taken first, so the check at the end holds whatever earlier tests posted.
		int feed = Facebook.getPosted("me/feed").size();
		int photos = Facebook.getPosted("me/photos").size();
		// Without a session, both kinds of post must report a post error and add nothing to either
		// list.
		share.postInFacebook("Beat", "http://share.example/1", "My beat", "http://share.example/p.png", " ");
		assertEquals("post error", next());
		share.postPictureInFacebook("Look", new byte[] { 1 });
		assertEquals("post error", next());
		assertEquals(feed, Facebook.getPosted("me/feed").size());
		assertEquals(photos, Facebook.getPosted("me/photos").size());
	}
}
