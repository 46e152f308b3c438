/*
 * Stand-in for libpd (the Pure Data audio engine). Compile-level skeleton; the audio-engine issue
 * makes it work.
 */
package org.puredata.core;

import java.io.IOException;

import org.puredata.core.utils.PdDispatcher;

public final class PdBase {

	public static void setReceiver(PdDispatcher receiver) {
	}

	public static int openPatch(String path) throws IOException {
		return 0;
	}

	public static void sendList(String receiver, Object... args) {
	}

	public static int readArray(float[] destination, int destOffset, String source, int srcOffset, int n) {
		return 0;
	}

	public static int writeArray(String destination, int destOffset, float[] source, int srcOffset, int n) {
		return 0;
	}

	public static void release() {
	}
}
