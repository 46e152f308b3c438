/*
 * Checks LoopMaker against the real Pd engine under Robolectric, with the test itself as the
 * LoopInfoHandler that receives its callbacks. Each test starts from a fresh LoopMaker that plays,
 * with every shared track marked unrecorded, and moves the engine's time by calling PdBase.process
 * by hand. The tests cover the movement gate on a voice's level, how foreground sounds claim the
 * engine's voices, a loop's JSON round trip, and the decoding of WAV stems written to the app's
 * files dir into engine arrays.
 */
package com.elnerio.mttb.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixtafen.cocacola.londonbeat.FGTracks;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.puredata.android.io.PdAudio;
import org.puredata.core.PdBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of LoopMaker that the beat maker rests on, over the engine. */
@RunWith(RobolectricTestRunner.class)
public class LoopMakerTest implements LoopInfoHandler {

	/**
	 * The same Track objects serve every test, so their recorded flag and voice index carry over
	 * unless open() resets them.
	 */
	private final Track[] sounds = FGTracks.mAudiotrack;
	private final CountDownLatch loaded = new CountDownLatch(1);
	/**
	 * Last list of foreground levels passed to activeFGVolumes; null until the engine first
	 * reports.
	 */
	private ArrayList<Float> volumes;
	private File dir;
	private LoopMaker loopMaker;

	@Before
	public void open() {
		PdAudio.release(); // the engine's clock runs here only through PdBase.process below
		for (Track sound : sounds) sound.setHasRecordedPlaybackData(false);
		dir = RuntimeEnvironment.getApplication().getFilesDir();
		loopMaker = new LoopMaker(this, dir, RuntimeEnvironment.getApplication().getResources());
		loopMaker.setPlayState(true);
	}

	@Test
	public void movementGateOpensAndClosesOnlyThreeSamplesAfterItsLastChange() {
		loopMaker.setSelectedForegroundSound(sounds[0]);
		sounds[0].setHasRecordedPlaybackData(true); // its voice's level is then passed on
		// Each entry becomes the three accelerometer arguments: 0 gives (0, 0, 1), 1 gives (1, 0,
		// 1) and 2 gives (1, 1, 2).
		int[] moves = { 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 2, 0, 2 };
		StringBuilder gate = new StringBuilder();
		for (int move : moves) {
			loopMaker.updateAccelData(move > 0 ? 1 : 0, move / 2, 1 + move / 2);
			PdBase.process(18, new short[0], new short[18 * 64]); // 52 ms, past one volMetro
			// One character per round: the level of voice 0, rounded to 0 or 1.
			gate.append(Math.round(volumes.get(0)));
		}
		// Counted from 0, the gate is open in rounds 6 to 8 and 12 only, and still closed in
		// rounds 3 to 5 though the first move comes in round 3.
		assertEquals("0000001110001", gate.toString());
	}

	@Test
	public void soundsTakeFreeOrUnrecordedVoicesAndRecordedOnesStay() {
		assertTrue(loopMaker.setSelectedForegroundSound(sounds[0]));
		for (int i = 1; i <= 6; i++) {
			assertTrue(loopMaker.setSelectedForegroundSound(sounds[i]));
			// sounds[0] stays unrecorded, so sounds[1] gets voice 0 and each next sound the next
			// voice, up to 5.
			assertEquals(i - 1, sounds[i].getPDVoxIndex());
			sounds[i].setHasRecordedPlaybackData(true);
		}
		assertFalse("six voices hold recorded data", loopMaker.setSelectedForegroundSound(sounds[7]));
		// Reselecting a recorded sound succeeds and keeps its voice, 2 for sounds[3].
		assertTrue(loopMaker.setSelectedForegroundSound(sounds[3]));
		assertSame(sounds[3], loopMaker.getSelectedForegroundSound());
		assertEquals(2, sounds[3].getPDVoxIndex());
		// While recording, a switch to another sound is refused and the selection stays.
		loopMaker.setRecordState(true);
		assertFalse(loopMaker.setSelectedForegroundSound(sounds[1]));
		assertSame(sounds[3], loopMaker.getSelectedForegroundSound());
	}

	@Test
	public void loadLoopThenGetLoopDataGivesTheSameLoop() throws Exception {
		// Stem 20 has neither volume nor effects, and empty effect streams stay empty strings.
		String json = "[{\"id\":49,\"stemVolume\":\"1.5,0.0,2.0,1.0,2.5,0.0\",\"stemEffects\":["
				+ "{\"effectType\":0,\"effectStream\":\"0.0625,0.000,0.1250,0.500,0.1875,0.000\"},{\"effectType\":1,\"effectStream\":\"\"}]},"
				+ "{\"id\":8,\"stemVolume\":\"15.0,0.0,15.5,1.0\",\"stemEffects\":[{\"effectType\":0,\"effectStream\":\"\"},"
				+ "{\"effectType\":1,\"effectStream\":\"15.8750,0.000,15.9375,0.250\"}]},{\"id\":20}]";
		loopMaker.setSelectedForegroundSound(sounds[5]);
		sounds[5].setHasRecordedPlaybackData(true);
		// The load counts as done only when loadLoopDidFinish counts the latch down, which may
		// come from another thread.
		loopMaker.loadLoop(Loop.fromJSON(json), false);
		assertTrue(loaded.await(5, TimeUnit.SECONDS));
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a comma is its decimal separator
		try {
			// The output must match the input character for character, so numbers keep the dot and
			// their digits, such as 0.0625 and 0.000, whatever the default locale.
			assertEquals(json, loopMaker.getLoopData().toJSON());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void stemsDecodeIntoEngineBuffersFromMuLawAndBassFrom16Bit() throws Exception {
		// The 12-byte LIST chunk puts the drum samples later than in the bass file, so they come
		// out right only if the data chunk is found past it.
		write("drums1.wav", chunk("LIST", 'I', 'N', 'F', 'O'), chunk("data", 0x00, 0x80, 0x8F, 0xFF));
		// Little-endian 16-bit: bytes 00 80 give -32768, so -1, and 00 40 give 16384, so 0.5.
		write("bass.wav", chunk("data", 0x00, 0x80, 0x00, 0x40));
		loopMaker.setSelectedBackgroundSound(TrackConstants.TRACK_DRUMS1);
		loopMaker.setSelectedForegroundSound(TrackConstants.TRACK_BASS);
		float[] drums = { -32124 / 32768f, 32124 / 32768f, 16764 / 32768f, 0 };
		// Zero tolerance: the floats must match exactly.
		assertArrayEquals(drums, buffer("6Buffer", drums), 0);
		float[] bass = { -1, 0.5f };
		assertArrayEquals(bass, buffer("0Buffer", bass), 0);
	}

	private void write(String name, byte[]... chunks) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			// The 16-byte RIFF, WAVE and fmt start is padded with zeros to 36 bytes, so the first
			// chunk begins at 36 and the samples of a lone data chunk at 44.
			out.write(Arrays.copyOf("RIFF\0\0\0\0WAVEfmt ".getBytes(), 36));
			for (byte[] chunk : chunks) out.write(chunk);
		}
	}

	private static byte[] chunk(String id, int... body) {
		// Four id bytes, the body length as a little-endian int, then the low byte of each body
		// value; chunk("data", 1, 2) is 10 bytes.
		ByteBuffer chunk = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		chunk.put(id.getBytes()).putInt(body.length);
		for (int b : body) chunk.put((byte) b);
		return chunk.array();
	}

	/** The engine's array once a loading thread has written what is expected, or after a second. */
	private static float[] buffer(String name, float[] expected) throws Exception {
		float[] read = new float[expected.length];
		// Up to 100 reads 10 ms apart; the last read is returned even if it never matched, so the
		// caller's assertion reports the difference.
		for (int i = 0; i < 100 && !Arrays.equals(expected, read); i++) {
			Thread.sleep(10);
			PdBase.readArray(read, 0, name, 0, read.length);
		}
		return read;
	}

	/**
	 * Counted down once a loaded loop is in place; only the JSON test waits on it.
	 */
	public void loadLoopDidFinish() {
		loaded.countDown();
	}

	/**
	 * Kept for the gate test, which reads the first level after each round.
	 */
	public void activeFGVolumes(ArrayList<Float> fgVolumes) {
		volumes = fgVolumes;
	}

	/**
	 * The remaining callbacks are not checked here.
	 */
	public void receivedBeatIndex(int beatIndex) {
	}

	public void activeTracksChanged() {
	}

	public void sequencedNoteOnForTrack(Track t) {
	}

	public void sequencedNoteOffForTrack(Track t) {
	}
}
