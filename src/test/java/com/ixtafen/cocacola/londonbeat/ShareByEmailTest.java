/*
 * Writes beat files straight into the store folders, opens the upload screen for a track name,
 * fills in and submits its email form, and checks what a local SaveBeatServer on port 80 receives
 * and how the screen reports each outcome. The debug-server flag is set before every test, and a
 * server that a test started is stopped after it, so port 80 is free for the next test. The static
 * helpers are also used by the library and Facebook tests. Replies arrive on another thread, so
 * waits combine real sleeps with main looper idling.
 */
package com.ixtafen.cocacola.londonbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtafen.cocacola.londonbeat.server.UploadCountryNames;

import example.api.SaveBeatServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing a saved beat by email, to the SaveBeat stand-in (stubs/hosts leads its host here). */
@RunWith(RobolectricTestRunner.class)
public class ShareByEmailTest {

	/** A loop as LoopMaker.getLoopData writes it: one recorded hurdles voice over rhythm 1. */
	static final String LOOP = "[{\"id\":31,\"stemVolume\":\"0.0,0.0,0.5,1.0,1.0,0.0\",\"stemEffects\":"
			+ "[{\"effectType\":0,\"effectStream\":\"\"},{\"effectType\":1,\"effectStream\":\"0.0000,0.000,0.0625,0.500,0.1250,0.000\"}]},{\"id\":16}]";

	/**
	 * Left null by tests that start no server, such as the one where nothing answers; stopServer
	 * skips it then.
	 */
	SaveBeatServer server;

	@Before
	public void debugServer() {
		Debugserver.usingDebugServer = true;
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Writes the two files TrackStoreHelper's save writes, with rhythm 1 and hurdles in the stats. */
	static void saveBeat(String name, String loop) throws Exception {
		// Uses the default stats, which give "bg" "16" and "31" in slot "0".
		saveBeat(name, loop, "{\"bg\":\"16\",\"0\":\"31\"}");
	}

	static void saveBeat(String name, String loop, String stats) throws Exception {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Both folders are created first because Files.writeString fails when the parent folder is
		// missing; both files are written as UTF-8 with a trailing newline.
		new File(dir, TrackStoreHelper.LOOPSSAVEFOLDERPATH).mkdirs();
		new File(dir, TrackStoreHelper.EXTRASAVEFOLDERPATH).mkdirs();
		Files.writeString(new File(dir, TrackStoreHelper.LOOPSSAVEFOLDERPATH + "/" + name).toPath(), loop + "\n");
		Files.writeString(new File(dir, TrackStoreHelper.EXTRASAVEFOLDERPATH + "/" + name).toPath(), stats + "\n");
	}

	static UploadActivity openShare(String track) {
		// Builds the upload screen directly with only the TRACKNAME extra, the same extra the
		// library's share button puts on its intent.
		return Robolectric.buildActivity(UploadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class).putExtra(UploadActivity.TRACKNAME, track)).setup().get();
	}

	/** Types the form, ends editing on the forename field and presses submit, which must be enabled. */
	static void submit(UploadActivity upload, String email, String forename) {
		((EditText) upload.findViewById(R.id.editemail)).setText(email);
		EditText name = upload.findViewById(R.id.editforename);
		name.setText(forename);
		// Ending editing with DONE is what the next assert relies on to find submit enabled.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(upload.findViewById(R.id.buttonsubmit).isEnabled());
		upload.findViewById(R.id.buttonsubmit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the server's reply to reach the screen. */
	static void awaitReply(UploadActivity upload) throws InterruptedException {
		// Polls at most 200 times at 50 ms, about ten seconds, while the progress bar shows; a
		// timeout does not fail here, so a stuck request only shows up in a later assertion.
		for (int i = 0; i < 200 && upload.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String dialogText(int id) {
		// Fails with a NullPointerException when no dialog has been shown or the latest one has no
		// view with that id.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void sharingSavedBeatFromLibraryReachesServerAndLibraryShowsItPublished() throws Exception {
		// Sharing starts from the library row, so this also checks the intent that the library
		// builds.
		server = new SaveBeatServer(80);
		saveBeat("mybeat", LOOP);
		BeatLibrary library = Robolectric.buildActivity(BeatLibrary.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = library.findViewById(R.id.listViewinstructions);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals("mybeat", intent.getStringExtra(UploadActivity.TRACKNAME));

		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
		// Picks the country by its position in countryKey, so the test follows the list's order.
		int gbr = java.util.Arrays.asList(UploadCountryNames.countryKey).indexOf("GBR");
		((Spinner) upload.findViewById(R.id.spinnercountry)).setSelection(gbr);
		submit(upload, "ann@mail.example", "Ann");
		awaitReply(upload);

		assertEquals(1, server.beats.size());
		JSONObject beat = new JSONObject(server.beats.get(0));
		assertEquals("ann@mail.example", beat.getString("email"));
		assertEquals("Ann", beat.getString("firstName"));
		assertEquals("GBR", beat.getString("countryId"));
		// Both sides are parsed and written again by JSONArray, so only content is compared, not
		// spacing or escaping.
		assertEquals(new JSONArray(LOOP).toString(), beat.getJSONArray("stems").toString());
		assertEquals("http://test.api.example/beat/1", dialogText(R.id.url));
		assertEquals(upload.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
		assertTrue(TrackStoreHelper.isPublished(upload, "mybeat"));

		ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonYes).performClick();
		assertTrue(upload.isFinishing());
		// The library gets a cancelled result with no data and must still redraw the row with the
		// globe on.
		shadowOf(library).receiveResult(intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView globe = list.getChildAt(0).findViewById(R.id.published);
		assertEquals(R.drawable.library_globe_on, shadowOf(globe.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void formIsRememberedAndBadEmailOrEmptyForenameSendsNothing() throws Exception {
		server = new SaveBeatServer(80);
		saveBeat("mybeat", LOOP);
		UploadActivity upload = openShare("mybeat");
		// Submit starts disabled on an empty form.
		assertFalse(upload.findViewById(R.id.buttonsubmit).isEnabled());
		((Spinner) upload.findViewById(R.id.spinnercountry)).setSelection(7);
		// A bad email and then an empty forename must each give the invalid-information dialog.
		submit(upload, "ann.mail.example", "Ann");
		assertEquals(upload.getString(R.string.postinvalidinformation), dialogText(R.id.textView2));
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonYes).performClick();
		submit(upload, "ann@mail.example", "");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(upload.getString(R.string.postinvalidinformation), dialogText(R.id.textView2));
		// Any request would arrive on another thread, so the test waits briefly before checking
		// that the server received nothing.
		Thread.sleep(300);
		assertTrue(server.beats.isEmpty());

		// A second opening must show the remembered email and country position 7, with submit
		// already enabled.
		UploadActivity again = openShare("mybeat");
		assertEquals("ann@mail.example", ((EditText) again.findViewById(R.id.editemail)).getText().toString());
		assertEquals(7, ((Spinner) again.findViewById(R.id.spinnercountry)).getSelectedItemPosition());
		assertTrue(again.findViewById(R.id.buttonsubmit).isEnabled());
	}

	@Test
	public void noServerAnsweringOpensGenericErrorDialog() throws Exception {
		// No server is started, so the request gets no answer and must end in the generic error
		// without publishing.
		saveBeat("mybeat", LOOP);
		UploadActivity upload = openShare("mybeat");
		submit(upload, "ann@mail.example", "Ann");
		awaitReply(upload);
		assertEquals(upload.getString(R.string.sharing_genericerror), dialogText(R.id.textView2));
		assertFalse(TrackStoreHelper.isPublished(upload, "mybeat"));
	}

	@Test
	public void aBeatWhoseFileIsGoneOpensGenericErrorDialogAndSendsNothing() throws Exception {
		server = new SaveBeatServer(80);
		// No files exist for "gone", so the upload must fail before anything reaches the server.
		UploadActivity upload = openShare("gone");
		submit(upload, "ann@mail.example", "Ann");
		awaitReply(upload);
		assertEquals(upload.getString(R.string.sharing_genericerror), dialogText(R.id.textView2));
		assertTrue(server.beats.isEmpty());
	}

	@Test
	public void serverRefusingTheBeatGivesErrorToastAndNoPublish() throws Exception {
		server = new SaveBeatServer(80);
		// A loop that is not JSON is expected to be refused, which must give the error toast, no
		// dialog and no published flag.
		saveBeat("broken", "not a loop");
		UploadActivity upload = openShare("broken");
		submit(upload, "ann@mail.example", "Ann");
		awaitReply(upload);
		assertEquals(upload.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(TrackStoreHelper.isPublished(upload, "broken"));
	}
}
