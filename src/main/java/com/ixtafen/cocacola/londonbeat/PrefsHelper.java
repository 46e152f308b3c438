package com.ixtafen.cocacola.londonbeat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Boolean flags kept in the default shared preferences. A flag never stored reads as false.
 */
public class PrefsHelper {

	/** Set when the welcome screen should not be shown again. */
	public static final String WELCOME = "welcome";
	/** Set when the terms and conditions were accepted. */
	public static final String TERMS = "terms";

	public static boolean getKey(Context ctx, String key) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, false);
	}

	public static void addKey(Context ctx, String key, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
