/*
 * Stands in for libpd's (the Pure Data audio engine's) PdListener: what a PdDispatcher calls with
 * the messages that the engine sends to a source.
 */
package org.puredata.core.utils;

public interface PdListener {
	void receiveBang();

	void receiveFloat(float x);

	void receiveSymbol(String symbol);

	void receiveList(Object... args);

	void receiveMessage(String symbol, Object... args);
}
