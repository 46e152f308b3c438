/*
 * Stand-in for the old Facebook Android SDK (a sign-in service). Compile-level skeleton; the
 * Facebook issue makes it work.
 */
package com.facebook.android;

import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}
}
