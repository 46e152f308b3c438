package com.ixtafen.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.ixtafen.share.OnCancelListener;
import com.ixtafen.share.OnPostListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Facebook actions for ShareActivity: sign-in, the user's profile, and posts to the user's feed
 * and photos. The post listener is read when the answer arrives, so it may be set after the post
 * call.
 */
public class FacebookManager {

	/*
	 * Permissions asked at sign-in: posting to the feed and photos.
	 */
	private static final String[] PERMISSIONS = { "publish_stream" };

	private Activity activity;
	private Facebook facebook;
	private AsyncFacebookRunner runner;

	/*
	 * Listeners set by ShareActivity: the result of a post, and a cancelled sign-in.
	 */
	private OnPostListener postListener;
	private OnCancelListener cancelListener;

	public FacebookManager(Activity activity, String appId) {
		this.activity = activity;
		this.facebook = new Facebook(appId);
		this.runner = new AsyncFacebookRunner(facebook);
	}

	/**
	 * Signs in without telling anyone but the cancel listener.
	 */
	public void login() {
		login(null);
	}

	/**
	 * Signs in. A cancelled sign-in calls the cancel listener, then listener.onCancel.
	 * 
	 * @param listener
	 *            may be null
	 */
	public void login(final Facebook.DialogListener listener) {
		facebook.authorize(activity, PERMISSIONS, new Facebook.DialogListener() {

			public void onComplete(Bundle values) {
				if (listener != null)
					listener.onComplete(values);
			}

			public void onFacebookError(FacebookError e) {
				if (listener != null)
					listener.onFacebookError(e);
			}

			public void onError(DialogError e) {
				if (listener != null)
					listener.onError(e);
			}

			public void onCancel() {
				if (cancelListener != null)
					cancelListener.cancelDialog();
				if (listener != null)
					listener.onCancel();
			}
		});
	}

	public void logout() {
		facebook.logout(activity);
	}

	public boolean isSessionValid() {
		return facebook.isSessionValid();
	}

	/**
	 * Asks for the user's profile ("me"); the answer reaches the listener from the runner's thread.
	 * 
	 * @param listener
	 */
	public void getCurrentUserData(AsyncFacebookRunner.RequestListener listener) {
		getCurrentUserData(new Bundle(), listener);
	}

	/**
	 * Asks for the user's profile with the given parameters (e.g. "fields"), signing in first
	 * when the session is not valid. A failed sign-in reaches the listener's onFacebookError.
	 * 
	 * @param params
	 * @param listener
	 */
	public void getCurrentUserData(final Bundle params, final AsyncFacebookRunner.RequestListener listener) {
		if (facebook.isSessionValid()) {
			runner.request("me", params, listener);
			return;
		}
		login(new Facebook.DialogListener() {

			public void onComplete(Bundle values) {
				runner.request("me", params, listener);
			}

			public void onFacebookError(FacebookError e) {
				listener.onFacebookError(e);
			}

			public void onError(DialogError e) {
				listener.onFacebookError(new FacebookError(e.getMessage()));
			}

			public void onCancel() {
			}
		});
	}

	/**
	 * Posts a link to the user's feed. The post listener is called on the UI thread when the
	 * answer arrives.
	 */
	public void postText(String name, String link, String caption, String urlImage, String description) {
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("link", link);
		params.putString("caption", caption);
		params.putString("picture", urlImage);
		params.putString("description", description);
		runner.request("me/feed", params, "POST", new AsyncFacebookRunner.RequestListener() {

			public void onComplete(String response) {
				notifyPost(true);
			}

			public void onIOException(IOException e) {
				notifyPost(false);
			}

			public void onFileNotFoundException(FileNotFoundException e) {
				notifyPost(false);
			}

			public void onMalformedURLException(MalformedURLException e) {
				notifyPost(false);
			}

			public void onFacebookError(FacebookError e) {
				notifyPost(false);
			}
		});
	}

	/**
	 * Posts a picture with a message to the user's photos and waits for the answer, then calls
	 * the post listener.
	 */
	public void postPicture(String message, byte[] data)
			throws FileNotFoundException, MalformedURLException, IOException {
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putByteArray("picture", data);
		try {
			facebook.request("me/photos", params, "POST");
		} catch (FacebookError e) {
			notifyPost(false);
			return;
		}
		notifyPost(true);
	}

	/*
	 * Calls the post listener set at this time, on the UI thread.
	 */
	private void notifyPost(final boolean success) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (postListener == null)
					return;
				if (success)
					postListener.onPostSuccesfully();
				else
					postListener.onPostError();
			}
		});
	}

	public void setOnUpdateStatusListener(OnPostListener listener) {
		this.postListener = listener;
	}

	public void setOnCancelListener(OnCancelListener listener) {
		this.cancelListener = listener;
	}

	/**
	 * Hands the sign-in screen's result on to Facebook.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
