/*
 * Stand-in for libpd (the Pure Data audio engine). Compile-level skeleton; the audio-engine issue
 * makes it work.
 */
package org.puredata.core.utils;

public interface PdListener {
	void receiveBang();

	void receiveFloat(float x);

	void receiveSymbol(String symbol);

	void receiveList(Object... args);

	void receiveMessage(String symbol, Object... args);
}
