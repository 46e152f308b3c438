/*
 * Stand-in for the old Facebook Android SDK, a sign-in service: runs a Facebook request on its
 * own thread and gives the answer, or the failure, to the listener from that thread. Its
 * listener has the one-argument methods the app implements.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					response = facebook.request(graphPath, parameters, httpMethod);
				} catch (FacebookError e) {
					listener.onFacebookError(e);
					return;
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
					return;
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e);
					return;
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				}
				listener.onComplete(response);
			}
		}.start();
	}
}
