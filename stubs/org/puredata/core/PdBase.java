/*
 * Stands in for libpd (the Pure Data audio engine) running the app's engine patch, which is not to
 * be had: it makes no sound, but keeps the patch's named float arrays and runs its sequencer on the
 * audio time that PdAudio's thread hands to process(). While "playState" is 1 it sends
 * ["beat", step] (16 steps a loop) and every "volMetro" ms ["vols", v0..v5] to "toObjC", and each
 * voice whose "record" and "play" are 1 writes into its arrays.
 */
package org.puredata.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.puredata.core.utils.PdDispatcher;

public final class PdBase {

	/** Sixteenth notes at 120 bpm: the 16-step loop lasts two seconds. */
	private static final int STEPS_PER_SECOND = 8;
	/** Pd computes audio in blocks of 64 samples. */
	private static final int BLOCK_SIZE = 64;
	private static final int VOICES = 6;
	/** "N-Vol-32" has 2 slots a step, "N-Cont1-256" and "N-Cont2-256" 16 points a step. */
	private static final int POINTS = 256;

	private static final Map<String, float[]> arrays = new HashMap<String, float[]>();
	private static PdDispatcher receiver;
	private static boolean patchOpen;
	private static int patches;
	private static int sampleRate = 44100;
	private static int playState;
	private static float volMetro;
	private static float msSinceVols;
	/** Samples played since the last rewind, and the control point last entered. */
	private static long samples;
	private static int point = -1;
	private static final int[] play = new int[VOICES];
	private static final int[] record = new int[VOICES];
	private static final float[][] cont = new float[VOICES][2];

	public static synchronized void setReceiver(PdDispatcher dispatcher) {
		receiver = dispatcher;
	}

	public static synchronized int openAudio(int inChannels, int outChannels, int rate) {
		sampleRate = rate;
		return 0;
	}

	/**
	 * Opens the engine patch, which must have been extracted to path, with fresh arrays, all voices
	 * off and the sequencer stopped at step 0.
	 */
	public static synchronized int openPatch(String path) throws IOException {
		if (!new File(path).isFile()) {
			throw new IOException("can't open patch " + path);
		}
		reset();
		for (int v = 0; v < VOICES; v++) {
			arrays.put(v + "-Vol-32", new float[32]);
			arrays.put(v + "-Cont1-256", new float[POINTS]);
			arrays.put(v + "-Cont2-256", new float[POINTS]);
		}
		patchOpen = true;
		return ++patches;
	}

	public static synchronized int sendList(String recv, Object... args) {
		if (!patchOpen || !"fromObjC".equals(recv)) {
			if (receiver != null) receiver.print("error: " + recv + ": no such object");
			return -1;
		}
		String what = args[0].toString();
		if (what.equals("volMetro")) {
			volMetro = number(args[1]);
		} else if (what.equals("playState")) {
			playState = (int) number(args[1]);
		} else if (what.equals("rewind")) {
			samples = 0;
			point = -1;
		} else if (what.equals("foreground")) {
			int v = (int) number(args[1]);
			if (v < 0 || v >= VOICES) return -1;
			String param = args[2].toString();
			if (param.equals("play")) {
				play[v] = (int) number(args[3]);
			} else if (param.equals("record")) {
				record[v] = (int) number(args[3]);
			} else if (param.equals("cont")) {
				cont[v][0] = number(args[3]);
				cont[v][1] = number(args[4]);
			} else if (param.equals("clear")) {
				Arrays.fill(arrays.get(v + "-Vol-32"), 0);
				Arrays.fill(arrays.get(v + "-Cont1-256"), 0);
				Arrays.fill(arrays.get(v + "-Cont2-256"), 0);
			}
			// "delayBeats" sets the voice's echo, which only shapes the sound.
		}
		return 0;
	}

	private static float number(Object atom) {
		return ((Number) atom).floatValue();
	}

	/**
	 * Runs the patch for ticks blocks of audio; the lists it sends on the way reach the receiver's
	 * listeners on the calling (audio) thread.
	 */
	public static int process(int ticks, short[] inBuffer, short[] outBuffer) {
		List<Object[]> sent = new ArrayList<Object[]>();
		PdDispatcher dispatcher;
		synchronized (PdBase.class) {
			for (int t = 0; t < ticks && patchOpen && playState == 1; t++) {
				int p = (int) (samples * STEPS_PER_SECOND * 16 / sampleRate % POINTS);
				if (p != point) {
					point = p;
					if (p % 16 == 0) sent.add(new Object[] { "beat", (float) (p / 16) });
					for (int v = 0; v < VOICES; v++) {
						if (record[v] == 1 && play[v] == 1) {
							arrays.get(v + "-Vol-32")[p / 8] = 1;
							arrays.get(v + "-Cont1-256")[p] = cont[v][0];
							arrays.get(v + "-Cont2-256")[p] = cont[v][1];
						}
					}
				}
				samples += BLOCK_SIZE;
				msSinceVols += BLOCK_SIZE * 1000f / sampleRate;
				if (volMetro > 0 && msSinceVols >= volMetro) {
					msSinceVols -= volMetro;
					Object[] vols = new Object[VOICES + 1];
					vols[0] = "vols";
					for (int v = 0; v < VOICES; v++) {
						vols[v + 1] = play[v] == 1 ? 1f : arrays.get(v + "-Vol-32")[point / 8];
					}
					sent.add(vols);
				}
			}
			dispatcher = receiver;
		}
		for (Object[] list : sent) {
			if (dispatcher != null) dispatcher.receiveList("toObjC", list);
		}
		return 0;
	}

	/** Returns 0, or -1 when there is no such array or it is too short. */
	public static synchronized int readArray(float[] destination, int destOffset, String source, int srcOffset, int n) {
		float[] array = arrays.get(source);
		if (array == null || srcOffset + n > array.length) return -1;
		System.arraycopy(array, srcOffset, destination, destOffset, n);
		return 0;
	}

	/** An array is made, or grown, to hold what is written. */
	public static synchronized int writeArray(String destination, int destOffset, float[] source, int srcOffset, int n) {
		float[] array = arrays.get(destination);
		if (array == null || array.length < destOffset + n) {
			array = array == null ? new float[destOffset + n] : Arrays.copyOf(array, destOffset + n);
			arrays.put(destination, array);
		}
		System.arraycopy(source, srcOffset, array, destOffset, n);
		return 0;
	}

	/** Closes the patch and lets go of the receiver. */
	public static synchronized void release() {
		reset();
		receiver = null;
	}

	private static void reset() {
		patchOpen = false;
		arrays.clear();
		playState = 0;
		volMetro = 0;
		msSinceVols = 0;
		samples = 0;
		point = -1;
		Arrays.fill(play, 0);
		Arrays.fill(record, 0);
		for (float[] c : cont) Arrays.fill(c, 0);
	}
}
