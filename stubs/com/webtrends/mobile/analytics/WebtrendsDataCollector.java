/*
 * Stand-in for the Webtrends mobile analytics SDK (not served by any registry): events are
 * checked and written to the Android log instead of being sent to an analytics server.
 */
package com.webtrends.mobile.analytics;

import java.util.Map;

public final class WebtrendsDataCollector {

	/** The collector's debug log. */
	public static final class Log {
		public void d(String message) {
			android.util.Log.d("Webtrends", String.valueOf(message));
		}
	}

	private static final WebtrendsDataCollector instance = new WebtrendsDataCollector();
	private static final Log log = new Log();

	private WebtrendsDataCollector() {
	}

	public static WebtrendsDataCollector getInstance() {
		return instance;
	}

	public static Log getLog() {
		return log;
	}

	public void onScreenView(String path, String description, String type,
			Map<String, String> customData, String contentGroup)
			throws IllegalWebtrendsParameterValueException {
		record("screen", path, description, customData);
	}

	public void onButtonClick(String path, String description, String type,
			Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		record("click", path, description, customData);
	}

	private void record(String kind, String path, String description, Map<String, String> customData)
			throws IllegalWebtrendsParameterValueException {
		if (path == null || description == null) {
			throw new IllegalWebtrendsParameterValueException(kind + " needs a path and a description");
		}
		log.d(kind + " " + path + " " + description + (customData != null ? " " + customData : ""));
	}
}
