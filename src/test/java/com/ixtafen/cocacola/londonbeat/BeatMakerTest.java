/*
 * Runs BeatMakerActivity end to end under Robolectric with native graphics and a fixed 360x640 dp
 * screen, so drawn pixels can be read back. Each test gets a freshly opened beat maker from
 * BeatMakerDriver, drawn five frames, and closes it afterwards. The tests click views, drag the
 * wheel and record with shaken accelerometer data, then check the LoopMaker state, the Pd arrays,
 * button states, texts and pixels of the logo and of the wheel's first icon.
 */
package com.ixtafen.cocacola.londonbeat;

import static com.ixtafen.cocacola.londonbeat.BeatMakerDriver.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnerio.mttb.android.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.puredata.core.PdBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The beat maker's rhythm LEDs, wheel, record button and accelerometer, play, reset and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BeatMakerTest {

	/**
	 * One driver per test instance; it holds the controller that close() needs.
	 */
	private final BeatMakerDriver driver = new BeatMakerDriver();
	private BeatMakerActivity maker;

	@Before
	public void openBeatMaker() throws Exception {
		maker = driver.open();
		driver.frames(5);
	}

	@After
	public void closeBeatMaker() {
		driver.close();
	}

	@Test
	public void ledLoadsItsDrumStemAndColoursTheEqualizer() throws Exception {
		maker.findViewById(R.id.led3).performClick();
		// The stem the third LED loads; its samples follow a 44-byte header.
		byte[] wav = Files.readAllBytes(new File(maker.getFilesDir(), "drums12.wav").toPath());
		float[] expected = new float[wav.length - 44];
		for (int i = 0; i < expected.length; i++) expected[i] = ulaw(wav[44 + i]);
		float[] buffer = new float[expected.length];
		// Polls up to 100 times 20 ms, two seconds, for a loading thread to fill the engine array.
		for (int i = 0; i < 100 && !Arrays.equals(expected, buffer); i++) {
			sleep(20);
			PdBase.readArray(buffer, 0, "6Buffer", 0, buffer.length);
		}
		assertTrue(Arrays.equals(expected, buffer));
		assertEquals(maker.getString(R.string.rhythm) + " RHYTHM 3", text(R.id.textbgmusic));
		View line = maker.findViewById(R.id.bar1).findViewById(R.id.line1);
		assertEquals(R.drawable.eq_bar_red, shadowOf(((ImageView) line).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void wheelSelectsInstrumentAndDeleteFollowsTheLoop() throws Exception {
		// turn(1) drags from 43 to 0 degrees, one slot forward, to track 1.
		driver.turn(1);
		assertSame(FGTracks.mAudiotrack[1], maker.mLoopMaker.getSelectedForegroundSound());
		// Delete is enabled only while the selected track holds a recording.
		assertFalse(maker.mButtonDel.isEnabled());
		record();
		assertTrue(maker.mButtonDel.isEnabled());
		driver.turn(1);
		assertSame(FGTracks.mAudiotrack[2], maker.mLoopMaker.getSelectedForegroundSound());
		assertFalse(maker.mButtonDel.isEnabled());
		driver.turn(-1);
		assertSame(FGTracks.mAudiotrack[1], maker.mLoopMaker.getSelectedForegroundSound());
		assertTrue(maker.mButtonDel.isEnabled());

		// Two quick drags, without letting the wheel settle between them, still move exactly two
		// slots, from track 1 to track 3.
		driver.drag(43, 0);
		driver.turn(1);
		assertSame("a slot per drag, the second one while the wheel still coasts",
				FGTracks.mAudiotrack[3], maker.mLoopMaker.getSelectedForegroundSound());
	}

	@Test
	public void holdingRecordWhileMovingRecordsTheTrack() throws Exception {
		// Before any recording there is nothing to save and the first slot shows no plus sign.
		assertFalse(maker.mButtonSave.isEnabled());
		assertFalse(plus());
		record();
		Bitmap logo = logo();
		// Two snapshots 300 ms apart differ only if a beat redrew the logo between them.
		sleep(300);
		assertFalse("the logo turns on each beat", logo.sameAs(logo()));
		// Keeps the drawn screen under target for inspection; the path is relative to the working
		// directory.
		try (FileOutputStream out = new FileOutputStream("target/recorded.png")) {
			driver.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(Arrays.asList(FGTracks.mAudiotrack[0]), maker.mLoopMaker.getAllActiveForegroundSounds());
		// The loop's JSON holds the recorded stem (id 31) with a volume stream that starts with a
		// digit, so it is not empty.
		assertTrue(maker.mLoopMaker.getLoopData().toJSON().matches(".*\"id\":31,\"stemVolume\":\"[0-9].*"));
		assertEquals("HURDLES", text(R.id.bar1, R.id.description));
		assertEquals(View.VISIBLE, maker.findViewById(R.id.bar1).findViewById(R.id.description).getVisibility());
		assertTrue(plus());
		assertTrue(maker.mButtonSave.isEnabled());
		assertTrue(maker.findViewById(R.id.buttonreset).isEnabled());
	}

	@Test
	public void playButtonPausesAndResumesTheEngine() throws Exception {
		maker.findViewById(R.id.buttonplay).performClick();
		// Lets a beat already under way finish before the first snapshot.
		sleep(200);
		Bitmap logo = logo();
		sleep(300);
		assertTrue("no beat while paused", logo.sameAs(logo()));
		maker.findViewById(R.id.buttonplay).performClick();
		sleep(300);
		assertFalse(logo.sameAs(logo()));
	}

	@Test
	public void resetClearsAllTracksAndDeleteTheSelectedOne() throws Exception {
		record();
		driver.turn(1);
		record();
		// Answering no to both dialogs leaves both recordings, as the count below shows.
		answer(R.id.buttonreset, R.id.imageButtonNo);
		answer(R.id.buttondelete, R.id.imageButtonNo);
		assertEquals(2, maker.mLoopMaker.getAllActiveForegroundSounds().size());
		// Delete removes only the selected track 1, leaving track 0.
		answer(R.id.buttondelete, R.id.imageButtonYes);
		assertEquals(Arrays.asList(FGTracks.mAudiotrack[0]), maker.mLoopMaker.getAllActiveForegroundSounds());
		answer(R.id.buttonreset, R.id.imageButtonYes);
		assertEquals(new ArrayList<Track>(), maker.mLoopMaker.getAllActiveForegroundSounds());
		// After reset the description is a single space and the plus sign is gone.
		assertEquals(" ", text(R.id.bar1, R.id.description));
		assertFalse(plus());
	}

	/** Holds the record button while the phone is shaken for a second, then draws the screen. */
	private void record() throws Exception {
		driver.record();
		driver.frames(5);
	}

	/**
	 * Clicks an enabled button, answers the dialog it opened with the given button, checks the
	 * dialog closed, and draws five frames so the screen shows the change.
	 */
	private void answer(int button, int answer) throws Exception {
		assertTrue(maker.findViewById(button).isEnabled());
		maker.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(answer).performClick();
		assertFalse(dialog.isShowing());
		driver.frames(5);
	}

	/** Whether the wheel's first slot shows its icon with the plus sign (top right). */
	private boolean plus() {
		// Reads the pixel at 55/64 across and 8/64 down, (55, 8) on a 64-pixel icon; any alpha
		// above 0 counts as the plus being drawn.
		Bitmap icon = ((BitmapDrawable) ((ImageView) maker.findViewById(R.id.textView0)).getDrawable()).getBitmap();
		return (icon.getPixel(icon.getWidth() * 55 / 64, icon.getHeight() * 8 / 64) >>> 24) > 0;
	}

	private Bitmap logo() {
		View logo = maker.findViewById(R.id.logoimage);
		// Draws only the logo view into its own bitmap, so two snapshots can be compared with
		// sameAs.
		Bitmap bitmap = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888);
		logo.draw(new Canvas(bitmap));
		return bitmap;
	}

	private String text(int... ids) {
		View view = maker.getWindow().getDecorView();
		// Each id is looked up inside the view found for the one before, so text(bar1,
		// description) reads the description inside bar1.
		for (int id : ids) view = view.findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** G.711 mu-law to a sample in [-1, 1). */
	private static float ulaw(byte b) {
		// The byte is inverted, then mantissa and exponent rebuild the magnitude with a bias of
		// 0x84. For 0x00: u is 0xFF, t is (15 << 3) + 132 = 252 shifted left by 7 = 32256, and the
		// set sign bit gives 132 - 32256 = -32124.
		int u = ~b & 0xFF, t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
		return ((u & 0x80) != 0 ? 0x84 - t : t - 0x84) / 32768f;
	}
}
