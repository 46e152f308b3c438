/*
 * Stand-in for the Webtrends mobile analytics SDK (not served by any registry): there is no
 * analytics server to configure, so this only notes the call in the Android log.
 */
package com.webtrends.mobile.analytics;

import android.app.Application;

public final class WebtrendsConfigurator {

	private WebtrendsConfigurator() {
	}

	public static void ConfigureDC(Application application) {
		WebtrendsDataCollector.getLog().d("configured for " + application.getPackageName());
	}
}
