package com.ixtafen.share.twitter;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.graphics.Bitmap;

import com.ixtafen.share.OnCancelListener;
import com.ixtafen.share.OnPostListener;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.TwitterException;

/**
 * Twitter actions for ShareActivity. Compile-level skeleton; the Twitter issue writes it.
 */
public class TwitterManager {

	public interface LoginTwitterListener {
		void onLoginTwitter();
	}

	public TwitterManager(Activity activity, String consumerKey, String consumerSecret, String callback) {
	}

	public void login() throws OAuthMessageSignerException, OAuthNotAuthorizedException,
			OAuthExpectationFailedException, OAuthCommunicationException, NetworkErrorException {
	}

	public String[] getTokensWithVerifier(String verifier) throws OAuthMessageSignerException,
			OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException,
			NetworkErrorException {
		return null;
	}

	public void loginWithStoredAcces(String accessKey, String secret) throws NetworkErrorException {
	}

	public void post(String text) throws NetworkErrorException {
	}

	public void postPicture(Bitmap bm, String text, String accessKey, String secret) {
	}

	public String getImageProfileUrl() throws TwitterException {
		return null;
	}

	public void setOnTwittPostListener(OnPostListener listener) {
	}

	public void setOnCancelListener(OnCancelListener listener) {
	}
}
