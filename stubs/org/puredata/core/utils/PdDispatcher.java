/*
 * Stand-in for libpd (the Pure Data audio engine). Compile-level skeleton; the audio-engine issue
 * makes it work.
 */
package org.puredata.core.utils;

public abstract class PdDispatcher {

	public abstract void print(String s);

	public void addListener(String source, PdListener listener) {
	}
}
