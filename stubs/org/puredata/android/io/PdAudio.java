/*
 * Stand-in for libpd's Android audio layer. Compile-level skeleton; the audio-engine issue makes
 * it work.
 */
package org.puredata.android.io;

import android.content.Context;

import java.io.IOException;

public class PdAudio {

	public static void initAudio(int sampleRate, int inChannels, int outChannels, int ticksPerBuffer,
			boolean restart) throws IOException {
	}

	public static void startAudio(Context context) {
	}

	public static void stopAudio() {
	}

	public static void release() {
	}
}
