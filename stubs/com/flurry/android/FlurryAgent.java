/*
 * Stand-in for the Flurry analytics SDK: sessions are only written to the Android log and sent
 * nowhere. The served Flurry library has no onStartSession(Context, String).
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d("Flurry", "session start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d("Flurry", "session end " + context.getClass().getSimpleName());
	}
}
