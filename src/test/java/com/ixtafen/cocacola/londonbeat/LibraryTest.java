/*
 * Drives the beat maker and the beat library under Robolectric and checks what saving writes to
 * two files per beat name under the app's external files folder: a loop file and a stats file. It
 * then checks how the library lists, deletes, shares and loads those beats. Each test opens the
 * maker through the shared driver, which the @After method closes, and idles the main looper by
 * hand after clicks whose effects are posted, so that files, toasts and dialogs are final when
 * asserted. The last test builds the library alone and calls the store helper directly for the
 * published flag and for names with no files.
 */
package com.ixtafen.cocacola.londonbeat;

import static com.ixtafen.cocacola.londonbeat.BeatMakerDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elnerio.mttb.android.TrackConstants;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saving a beat and the beat library, then the store rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own driver, and closeMaker
	 * releases it afterwards.
	 */
	private final BeatMakerDriver driver = new BeatMakerDriver();

	/** Opens the beat maker, with an accelerometer, waits until its engine is ready and draws it. */
	private BeatMakerActivity startMaker() throws Exception {
		BeatMakerActivity maker = driver.open();
		driver.frames(1);
		return maker;
	}

	@After
	public void closeMaker() {
		driver.close();
	}

	/**
	 * Reads the file in the platform's default charset and trims it, so a trailing newline after
	 * the stored JSON does not spoil exact comparisons with toJSON.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath())).trim();
	}

	/**
	 * The folder name is written out literally rather than taken from the store helper, so these
	 * lookups miss if saves move to another folder.
	 */
	private static File loop(String name) {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "LondoBeatLoops/" + name);
	}

	private static File stats(String name) {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "LondoBeatLoopsExtra/" + name);
	}

	/** Clicks save, types the name into the save dialog and presses its save button. */
	private static Dialog save(BeatMakerActivity maker, String name) {
		// Pressing save is expected to open the name dialog, which getLatestDialog then returns;
		// if no dialog opens, the dialog from an earlier step is used instead.
		maker.findViewById(R.id.buttonsave).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.filename)).setText(name);
		dialog.findViewById(R.id.buttonsave).performClick();
		// Runs the work posted by the save button before the caller looks at files, toasts or
		// dialogs.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * With led2 checked and one take recorded, saves "first" and expects the dialog closed, the
	 * saved toast, the loop file equal to the maker's current loop JSON, and a stats file mapping
	 * "bg" and slot "0" to ids stored as strings.
	 */
	@Test
	public void saveWritesLoopAndStatsAndRemindsToShareOnce() throws Exception {
		BeatMakerActivity maker = startMaker();
		maker.findViewById(R.id.led2).performClick();
		driver.record();

		Dialog dialog = save(maker, "first");
		assertFalse(dialog.isShowing());
		assertEquals(maker.getString(R.string.filesaved), ShadowToast.getTextOfLatestToast());
		assertEquals(maker.mLoopMaker.getLoopData().toJSON(), read(loop("first")));
		// Requires an entry with id 31 whose stemVolume string starts with a digit, so the
		// recorded take carries a volume curve.
		assertTrue("the recorded hits", read(loop("first")).matches(".*\"id\":31,\"stemVolume\":\"[0-9].*"));
		JSONObject saved = new JSONObject(read(stats("first")));
		assertEquals("20", saved.get("bg"));
		assertEquals("31", saved.get("0"));
		// The first save is expected to open a reminder that stays up until its OK button is
		// pressed.
		Dialog reminder = ShadowDialog.getLatestDialog();
		assertTrue(reminder.isShowing());
		reminder.findViewById(R.id.imageButtonOk).performClick();
		assertFalse(reminder.isShowing());

		save(maker, "again");
		assertTrue(loop("again").exists());
		// After the second save, the latest dialog should be the dismissed save dialog, so
		// isShowing false means no second reminder was opened.
		assertFalse("the reminder shows once", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void libraryListsNewestFirstDeletesSharesAndLoadsIntoTheMaker() throws Exception {
		BeatMakerActivity maker = startMaker();
		maker.findViewById(R.id.led2).performClick();
		// Records, turns the driver's wheel one step and records again, then turns back before
		// saving; the last assertion of this test expects the loaded beat to select the wheel's
		// first sound.
		driver.record();
		driver.turn(1);
		driver.record();
		driver.turn(-1);
		save(maker, "first");
		String firstLoop = read(loop("first"));
		maker.findViewById(R.id.buttonreset).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonYes).performClick();
		maker.findViewById(R.id.led3).performClick();
		driver.record();
		save(maker, "second");
		maker.findViewById(R.id.buttonreset).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonYes).performClick();
		assertTrue(maker.mLoopMaker.getAllActiveForegroundSounds().isEmpty());

		maker.findViewById(R.id.buttonlibrary).performClick();
		// Robolectric only records the started intent, so the library is built from it; toLibrary
		// is kept for handing the result back later.
		Intent toLibrary = shadowOf(maker).getNextStartedActivity();
		BeatLibrary library = Robolectric.buildActivity(BeatLibrary.class, toLibrary).setup().get();
		ListView list = library.findViewById(R.id.listViewinstructions);
		// Rows run newest first, while the number shown counts by save order: "second" is row 0
		// and reads "02.".
		assertEquals(2, list.getChildCount());
		View newest = list.getChildAt(0);
		assertEquals("02.", ((TextView) newest.findViewById(R.id.tracknumber)).getText().toString());
		assertEquals("second", ((TextView) newest.findViewById(R.id.tracktitle)).getText().toString());
		assertEquals("RHYTHM 3", ((TextView) newest.findViewById(R.id.trackRhythm)).getText().toString());
		assertEquals("first", ((TextView) list.getChildAt(1).findViewById(R.id.tracktitle)).getText().toString());
		Bitmap icon = ((BitmapDrawable) ((ImageView) newest.findViewById(R.id.soundicon1)).getDrawable()).getBitmap();
		assertEquals("hurdles in rhythm 3's red", library.mLibraryIconBitmaps[2][0], icon);
		// draw opens a FileOutputStream, which fails when the folder is missing, so the folder is
		// created first.
		new File("target/screens").mkdirs();
		StartApp.draw(library, new File("target/screens/library.png"));

		// A row click opens that beat's dialog; delete must remove both of its files, and the idle
		// lets the list refresh down to one row.
		shadowOf(list).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loop("second").exists() || stats("second").exists());
		assertEquals(1, list.getChildCount());
		assertEquals("first", ((TextView) list.getChildAt(0).findViewById(R.id.tracktitle)).getText().toString());

		shadowOf(list).performItemClick(0);
		// Share is expected to start UploadActivity with the track name in the TRACKNAME extra.
		ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
		Intent share = shadowOf(library).getNextStartedActivity();
		assertEquals(UploadActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("first", share.getStringExtra(UploadActivity.TRACKNAME));

		shadowOf(list).performItemClick(0);
		// Load is expected to finish the library with a result; the test delivers that result to
		// the maker by hand with the original request intent, then polls the static loaded flag.
		ShadowDialog.getLatestDialog().findViewById(R.id.load).performClick();
		waitFor("loading closes the library", library::isFinishing);
		shadowOf(maker).receiveResult(toLibrary, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
		waitFor("the maker loads the beat", () -> BeatMakerActivity.mLoadedsong);
		// Loading must restore the rhythm button, the hurdles sound, the exact saved loop JSON and
		// the selected sound.
		assertTrue(((RadioButton) maker.findViewById(R.id.led2)).isChecked());
		assertEquals(TrackConstants.TRACK_HURDLES, maker.mLoopMaker.getAllActiveForegroundSounds().get(0));
		assertEquals(firstLoop, maker.mLoopMaker.getLoopData().toJSON());
		assertSame("the wheel's sound", FGTracks.mAudiotrack[0], maker.mLoopMaker.getSelectedForegroundSound());
	}

	@Test
	public void saveNeedsASoundAndANameAndAsksBeforeReplacing() throws Exception {
		BeatMakerActivity maker = startMaker();
		// With nothing recorded, save must show the no-sounds toast and open no dialog, so the
		// latest dialog is still the maker's own pDialog.
		maker.findViewById(R.id.buttonsave).performClick();
		assertEquals(maker.getString(R.string.filesaveerror_nofsounds), ShadowToast.getTextOfLatestToast());
		assertEquals("no save dialog", maker.pDialog, ShadowDialog.getLatestDialog());

		driver.record();
		// An empty name keeps the dialog open; loop("") names the loops folder itself, so this
		// check also expects that no save has created that folder yet.
		Dialog dialog = save(maker, "");
		assertTrue(dialog.isShowing());
		assertFalse(loop("").exists());
		dialog.findViewById(R.id.buttoncancel).performClick();

		// Saving "beat" a second time after switching to led3 must ask before replacing it.
		save(maker, "beat");
		maker.findViewById(R.id.led3).performClick();
		dialog = save(maker, "beat");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(maker.getString(R.string.fileexist), shadowOf(ask).getMessage());
		// No leaves the old stats, whose bg is still "16", and keeps the save dialog open for
		// another try.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("no keeps the old beat", "16", new JSONObject(read(stats("beat"))).get("bg"));
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.buttonsave).performClick();
		// Yes overwrites both files: bg becomes "17", the loop matches the maker's current JSON,
		// and the dialog closes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("yes replaces it", "17", new JSONObject(read(stats("beat"))).get("bg"));
		assertEquals(maker.mLoopMaker.getLoopData().toJSON(), read(loop("beat")));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void publishedBeatShowsTheGlobeAndCannotBeSharedAgainAndAMissingBeatIsNotDeletedNorPublished() throws Exception {
		// Builds the library without the maker and writes one beat by hand with a single
		// foreground sound, id 4, in slot "0".
		BeatLibrary library = Robolectric.buildActivity(BeatLibrary.class).setup().get();
		ShareByEmailTest.saveBeat("beat", "[]", "{\"bg\":\"18\",\"0\":\"4\"}");
		TrackStoreHelper.setPublished(library, "beat", true);
		TrackInfo info = TrackStoreHelper.getStats(library, "beat");
		assertTrue(info.isPublished);
		// The stats are expected to expand into six slots, with -1 for each slot that the file
		// leaves out.
		assertArrayEquals(new int[] {4, -1, -1, -1, -1, -1}, info.fgsounds);

		// Calling onActivityResult is how this test makes the library reread its files before the
		// row is checked.
		library.onActivityResult(0, 0, null);
		ListView list = library.findViewById(R.id.listViewinstructions);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		assertEquals(R.drawable.library_globe_on,
				shadowOf(((ImageView) row.findViewById(R.id.published)).getDrawable()).getCreatedFromResId());
		Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.soundicon1)).getDrawable()).getBitmap();
		assertEquals("archery in rhythm 4's yellow", library.mLibraryIconBitmaps[3][4], icon);
		// A published beat's dialog must offer share disabled.
		shadowOf(list).performItemClick(0);
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.share).isEnabled());
		ShadowDialog.getLatestDialog().cancel();
		// Opens and cancels the row dialog again, then idles a second; the next queued main-looper
		// task must be none (0) or more than 100 ms away, so the row's repeating equalizer updates
		// must have stopped.
		shadowOf(list).performItemClick(0);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
		assertTrue("the row's equalizer stops with its dialog", next == 0 || next > SystemClock.uptimeMillis() + 100);

		// A one-element array lets the lambda record the call, since a lambda cannot assign a
		// captured local.
		boolean[] called = {false};
		// Deleting a name with no files must show the not-deleted toast and skip the callback.
		TrackStoreHelper.DeleteTrack(library, "missing", () -> called[0] = true);
		assertEquals(library.getString(R.string.tracknotdeleted), ShadowToast.getTextOfLatestToast());
		assertFalse(called[0]);
		// Marking a missing name as published must not make it read as published.
		TrackStoreHelper.setPublished(library, "missing", true);
		assertFalse(TrackStoreHelper.isPublished(library, "missing"));
	}
}
