package com.ixtafen.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.ixtafen.share.OnCancelListener;
import com.ixtafen.share.OnPostListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Facebook actions for ShareActivity. Compile-level skeleton; the Facebook issue writes it.
 */
public class FacebookManager {

	public FacebookManager(Activity activity, String appId) {
	}

	public void login() {
	}

	public void login(Facebook.DialogListener listener) {
	}

	public void logout() {
	}

	public boolean isSessionValid() {
		return false;
	}

	public void getCurrentUserData(AsyncFacebookRunner.RequestListener listener) {
	}

	public void getCurrentUserData(Bundle params, AsyncFacebookRunner.RequestListener listener) {
	}

	public void postText(String name, String link, String caption, String urlImage, String description) {
	}

	public void postPicture(String message, byte[] data)
			throws FileNotFoundException, MalformedURLException, IOException {
	}

	public void setOnUpdateStatusListener(OnPostListener listener) {
	}

	public void setOnCancelListener(OnCancelListener listener) {
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
