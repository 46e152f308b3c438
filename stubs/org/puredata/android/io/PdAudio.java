/*
 * Stands in for libpd's (the Pure Data audio engine's) PdAudio: no sound card here, so its audio
 * thread only keeps time, handing PdBase.process each buffer of ticks as it falls due.
 */
package org.puredata.android.io;

import android.content.Context;

import java.io.IOException;

import org.puredata.core.PdBase;

/**
 * initAudio must come first and startAudio then runs one daemon thread that wakes about every 10
 * ms to pass PdBase.process each whole buffer of 64-sample ticks now due; stopAudio interrupts it.
 */
public class PdAudio {

	private static int sampleRate;
	private static int ticksPerBuffer;
	private static int outChannels;
	private static Thread audioThread;

	public static synchronized void initAudio(int rate, int inChannels, int outs, int ticks,
			boolean restart) throws IOException {
		stopAudio();
		if (PdBase.openAudio(inChannels, outs, rate) != 0) {
			throw new IOException("unable to open audio at " + rate + " Hz");
		}
		sampleRate = rate;
		outChannels = outs;
		ticksPerBuffer = ticks;
	}

	public static synchronized void startAudio(Context context) {
		if (sampleRate == 0) {
			throw new IllegalStateException("audio not initialized");
		}
		if (audioThread != null) return;
		final int rate = sampleRate;
		final int ticks = ticksPerBuffer;
		final short[] in = new short[0];
		final short[] out = new short[ticks * 64 * outChannels];
		audioThread = new Thread("PdAudio") {
			public void run() {
				long start = System.nanoTime();
				long done = 0;
				while (!isInterrupted()) {
					long due = (System.nanoTime() - start) / 1000 * rate / 1000000 / 64;
					for (; done + ticks <= due; done += ticks) {
						PdBase.process(ticks, in, out);
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		audioThread.setDaemon(true);
		audioThread.start();
	}

	public static synchronized void stopAudio() {
		if (audioThread != null) {
			audioThread.interrupt();
			audioThread = null;
		}
	}

	public static void release() {
		stopAudio();
	}
}
