/*
 * Stands in for libpd's (the Pure Data audio engine's) PdDispatcher: hands the lists that the
 * engine sends to a source on to the listeners added for that source.
 */
package org.puredata.core.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PdDispatcher {

	private final Map<String, List<PdListener>> listeners = new HashMap<String, List<PdListener>>();

	public abstract void print(String s);

	public synchronized void addListener(String source, PdListener listener) {
		if (!listeners.containsKey(source)) listeners.put(source, new ArrayList<PdListener>());
		listeners.get(source).add(listener);
	}

	public void receiveList(String source, Object... args) {
		List<PdListener> these;
		synchronized (this) {
			these = listeners.containsKey(source) ? new ArrayList<PdListener>(listeners.get(source)) : new ArrayList<PdListener>();
		}
		for (PdListener listener : these) {
			listener.receiveList(args);
		}
	}
}
