/*
 * Stand-in for libpd's Android audio layer. Compile-level skeleton; the audio-engine issue makes
 * it work.
 */
package org.puredata.android.io;

public class AudioParameters {

	public static int suggestSampleRate() {
		return 44100;
	}
}
