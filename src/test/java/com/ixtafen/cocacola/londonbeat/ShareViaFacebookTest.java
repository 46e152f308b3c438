/*
 * Presses the upload screen's Facebook button for a saved beat and checks that the beat reaches a
 * local SaveBeatServer under the Facebook user's id and first name. It also checks that a feed
 * post carries the returned link and the facebook2 caption, and that the track ends up published.
 * The server is stopped in finally because this class has no @After.
 */
package com.ixtafen.cocacola.londonbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.facebook.android.Facebook;

import example.api.SaveBeatServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The share screen's Facebook button, with the Facebook and SaveBeat stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareViaFacebookTest {

	@Test
	public void facebookButtonSignsInUploadsPostsToFeedAndCongratulates() throws Exception {
		Debugserver.usingDebugServer = true;
		SaveBeatServer server = new SaveBeatServer(80);
		try {
			ShareByEmailTest.saveBeat("fbbeat", ShareByEmailTest.LOOP);
			UploadActivity upload = ShareByEmailTest.openShare("fbbeat");
			upload.findViewById(R.id.buttonfb).performClick();
			// Waits up to about ten seconds for any dialog, which marks the reply as having
			// reached the screen; dialogText then reads the link from it.
			for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}

			String url = ShareByEmailTest.dialogText(R.id.url);
			assertEquals("http://test.api.example/beat/1", url);
			JSONObject beat = new JSONObject(server.beats.get(0));
			assertEquals(Facebook.USER_ID, beat.getString("userId"));
			assertEquals(Facebook.USER_FIRST_NAME, beat.getString("firstName"));
			// GBR is expected even though no country was picked on the form.
			assertEquals("GBR", beat.getString("countryId"));
			List<Bundle> feed = Facebook.getPosted("me/feed");
			// Checks the last entry of the feed list, so posts added earlier do not affect the
			// result.
			assertEquals(upload.getString(R.string.facebook2), feed.get(feed.size() - 1).getString("caption"));
			assertEquals(url, feed.get(feed.size() - 1).getString("link"));
			assertTrue(TrackStoreHelper.isPublished(upload, "fbbeat"));
		} finally {
			server.stop();
		}
	}
}
