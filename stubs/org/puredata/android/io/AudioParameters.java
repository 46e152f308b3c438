/*
 * Stands in for libpd's (the Pure Data audio engine's) AudioParameters: the stand-in device plays
 * at 44100 Hz.
 */
package org.puredata.android.io;

public class AudioParameters {

	public static int suggestSampleRate() {
		return 44100;
	}
}
