package com.ixtafen.share.twitter;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixtafen.share.OnCancelListener;
import com.ixtafen.share.OnPostListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.conf.ConfigurationContext;

/**
 * Twitter actions for ShareActivity. The OAuth login runs with signpost in the
 * browser, the status updates with twitter4j. Both take their URLs from
 * twitter4j's configuration. The calls run on the calling thread.
 */
public class TwitterManager {

	/**
	 * Interface to get a listener when the user has logged in twitter.
	 */
	public interface LoginTwitterListener {
		void onLoginTwitter();
	}

	private Activity activity;
	private String callback;

	/*
	 * Signpost consumer and provider for the request and access tokens.
	 */
	private OAuthConsumer consumer;
	private OAuthProvider provider;

	/*
	 * Factory with the consumer keys, and the client for the logged user.
	 */
	private TwitterFactory factory;
	private Twitter twitter;

	private OnPostListener postListener;
	private OnCancelListener cancelListener;

	/**
	 * Keeps the application keys and the callback that twitter redirects to
	 * after the user gives access.
	 * 
	 * @param activity
	 * @param consumerKey
	 * @param consumerSecret
	 * @param callback
	 */
	public TwitterManager(Activity activity, String consumerKey, String consumerSecret, String callback) {
		this.activity = activity;
		this.callback = callback;
		Configuration conf = ConfigurationContext.getInstance();
		this.consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		this.provider = new DefaultOAuthProvider(conf.getOAuthRequestTokenURL(),
				conf.getOAuthAccessTokenURL(), conf.getOAuthAuthorizationURL());
		this.factory = new TwitterFactory(new ConfigurationBuilder()
				.setOAuthConsumerKey(consumerKey)
				.setOAuthConsumerSecret(consumerSecret).build());
		// Without access token every call throws IllegalStateException.
		this.twitter = factory.getInstance();
	}

	/**
	 * Gets a request token and opens the twitter page where the user gives
	 * access. Twitter then opens the callback with the verifier.
	 */
	public void login() throws OAuthMessageSignerException, OAuthNotAuthorizedException,
			OAuthExpectationFailedException, OAuthCommunicationException, NetworkErrorException {
		String authUrl = provider.retrieveRequestToken(consumer, callback);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
	}

	/**
	 * Changes the verifier from the callback for the access keys and logs in
	 * with them. A refused verifier calls the cancel listener.
	 * 
	 * @param verifier
	 * @return the access key and the secret key
	 */
	public String[] getTokensWithVerifier(String verifier) throws OAuthMessageSignerException,
			OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException,
			NetworkErrorException {
		try {
			provider.retrieveAccessToken(consumer, verifier);
		} catch (OAuthNotAuthorizedException e) {
			if (cancelListener != null)
				cancelListener.cancelDialog();
			throw e;
		}
		loginWithStoredAcces(consumer.getToken(), consumer.getTokenSecret());
		return new String[] { consumer.getToken(), consumer.getTokenSecret() };
	}

	/**
	 * Logs in with access keys stored before.
	 * 
	 * @param accessKey
	 * @param secret
	 */
	public void loginWithStoredAcces(String accessKey, String secret) throws NetworkErrorException {
		this.twitter = factory.getInstance(new AccessToken(accessKey, secret));
	}

	/**
	 * Updates the status of the logged user and tells the post listener. A
	 * network failure is thrown too.
	 * 
	 * @param text
	 */
	public void post(String text) throws NetworkErrorException {
		try {
			twitter.updateStatus(text);
			if (postListener != null)
				postListener.onPostSuccesfully();
		} catch (TwitterException e) {
			if (postListener != null)
				postListener.onPostError();
			if (e.isCausedByNetworkIssue())
				throw new NetworkErrorException(e);
		}
	}

	/**
	 * Updates the status with the picture as PNG, logged with the given keys,
	 * and tells the post listener.
	 * 
	 * @param bm
	 * @param text
	 * @param accessKey
	 * @param secret
	 */
	public void postPicture(Bitmap bm, String text, String accessKey, String secret) {
		this.twitter = factory.getInstance(new AccessToken(accessKey, secret));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, png);
		StatusUpdate update = new StatusUpdate(text);
		update.setMedia("picture.png", new ByteArrayInputStream(png.toByteArray()));
		try {
			twitter.updateStatus(update);
			if (postListener != null)
				postListener.onPostSuccesfully();
		} catch (TwitterException e) {
			if (postListener != null)
				postListener.onPostError();
		}
	}

	/**
	 * @return the URL of the logged user's profile picture
	 */
	public String getImageProfileUrl() throws TwitterException {
		return twitter.verifyCredentials().getProfileImageURL();
	}

	public void setOnTwittPostListener(OnPostListener listener) {
		this.postListener = listener;
	}

	public void setOnCancelListener(OnCancelListener listener) {
		this.cancelListener = listener;
	}
}
