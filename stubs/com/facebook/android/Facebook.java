/*
 * Stand-in for the old Facebook Android SDK, a sign-in service: a plain sign-in for one stand-in
 * user. authorize completes at once with a stand-in access token; request answers that user's
 * profile ("me") and keeps what is posted to "me/feed" and "me/photos", so it can be read back.
 * The served SDK 3.23.1 cannot be used: its request listeners take two arguments.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	/** The one user the stand-in sign-in signs in. */
	public static final String USER_ID = "100000000000001";
	public static final String USER_FIRST_NAME = "Sam";
	public static final String USER_LOCALE = "en_GB";

	/** What was posted, by graph path, in the order it came. */
	private static final Map<String, List<Bundle>> POSTED = new HashMap<String, List<Bundle>>();

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private DialogListener authorizeListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Signs in at once: the session gets a stand-in access token and the listener's onComplete
	 * has it.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorizeListener = listener;
		accessToken = "standin-" + appId + "-" + System.nanoTime();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	/**
	 * The sign-in screen's result: anything but RESULT_OK drops the token and tells the last
	 * authorize listener, onError when the data holds an "error", onCancel otherwise.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK || authorizeListener == null) {
			return;
		}
		accessToken = null;
		String error = data != null ? data.getStringExtra("error") : null;
		if (error != null) {
			authorizeListener.onError(new DialogError(error));
		} else {
			authorizeListener.onCancel();
		}
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public void logout(Context context) {
		accessToken = null;
	}

	/**
	 * GET "me" answers the user as JSON (only the comma-separated "fields" when given); POST to
	 * "me/feed" or "me/photos" keeps the parameters and answers {"id": ...}. Without a session,
	 * or for any other path, throws FacebookError.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		if (!isSessionValid()) {
			throw new FacebookError("An active access token must be used: " + graphPath);
		}
		try {
			if ("POST".equals(httpMethod) && (graphPath.equals("me/feed") || graphPath.equals("me/photos"))) {
				int n;
				synchronized (POSTED) {
					if (!POSTED.containsKey(graphPath)) {
						POSTED.put(graphPath, new ArrayList<Bundle>());
					}
					POSTED.get(graphPath).add(new Bundle(parameters));
					n = POSTED.get(graphPath).size();
				}
				return new JSONObject().put("id", USER_ID + "_" + n).toString();
			}
			if ("GET".equals(httpMethod) && graphPath.equals("me")) {
				JSONObject me = new JSONObject();
				me.put("id", USER_ID);
				me.put("first_name", USER_FIRST_NAME);
				me.put("locale", USER_LOCALE);
				String fields = parameters.getString("fields");
				if (fields == null) {
					return me.toString();
				}
				JSONObject answer = new JSONObject();
				for (String field : fields.split(",")) {
					if (me.has(field.trim())) {
						answer.put(field.trim(), me.get(field.trim()));
					}
				}
				return answer.toString();
			}
		} catch (JSONException e) {
			throw new FacebookError(e.getMessage());
		}
		throw new FacebookError("Unknown path: " + httpMethod + " " + graphPath);
	}

	/** What was posted to graphPath so far, oldest first. */
	public static List<Bundle> getPosted(String graphPath) {
		synchronized (POSTED) {
			List<Bundle> kept = POSTED.get(graphPath);
			return kept == null ? new ArrayList<Bundle>() : new ArrayList<Bundle>(kept);
		}
	}
}
