package com.ixtafen.share;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.ixtafen.share.facebook.FacebookManager;
import com.ixtafen.share.twitter.TwitterManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.TwitterException;

/**
 * Activity to extend for sharing in facebook and twitter. For each service
 * there are a listener for each action (login,logout,post).
 */
public class ShareActivity extends Activity {

	/*
	 * Object to manage Facebook actions.
	 */
	private FacebookManager fbm;
	/*
	 * Object to manage Twitter actions.
	 */
	private TwitterManager tm;

	/*
	 * A variable that marks if there was tried to log in without having acces.
	 */
	private boolean haveToPost;
	/**
	 * Set when a picture post has to wait for login. onNewIntent posts bmToPost and then clears
	 * the flag.
	 */
	private boolean haveToPostPicture;

	/*
	 * For action where user must log in. textToPost saves the text that should
	 * be shared, pictureTextToPost the picture's. callBack is the twitter callback URI set with
	 * the twitter keys.
	 */
	private String textToPost;
	private String pictureTextToPost;
	private String callBack;
	private Bitmap bmToPost;

	/*
	 * Listener use in twitter dialog if application require login after choose
	 * share at twitter
	 */
	private TwitterManager.LoginTwitterListener twitterLoginListener;

	/**
	 * For log in is need application to set Facebook App Id.
	 * 
	 * @param fbAppId
	 */
	public void setFacebookAppId(String fbAppId) {
		// Replaces any earlier manager. The null-checked Facebook methods below do nothing until
		// this runs.
		this.fbm = new FacebookManager(this, fbAppId);
	}

	/**
	 * For log in is need application to set Consumper Key, Consump Secret Key,
	 * and callback that twitter has for application.
	 * 
	 * @param consumerKey
	 * @param consumerSecret
	 * @param callback
	 */
	public void setTwitterKeysAndCallback(String consumerKey,
			String consumerSecret, String callback) {
		this.tm = new TwitterManager(this, consumerKey, consumerSecret,
				callback);
		// Kept so onNewIntent can recognise the redirect URI.
		this.callBack = callback;

	}

	/**
	 * After login in Facebook you can now get information about user. You have
	 * to send listener for this process.
	 * 
	 * @param listener
	 */
	public void getCurrentUserData(AsyncFacebookRunner.RequestListener listener) {
		if (fbm != null) {
			fbm.getCurrentUserData(listener);
		}
	}

	/**
	 * After login in Facebook you can now get information about user and
	 * fields. You have to send listener for this process.
	 * 
	 * @param listener
	 */
	public void getCurrentUserData(Bundle params, AsyncFacebookRunner.RequestListener listener) {
		if (fbm != null) {
			fbm.getCurrentUserData(params, listener);
		}
	}

	/**
	 * For post in facebook you have to send text to be post and link for
	 * picture on server.
	 * 
	 * @param name
	 * @param link
	 * @param urlImage
	 */
	public void postInFacebook(String name, String link, String caption,
			String urlImage, String description) {
		if (fbm != null) {
			fbm.postText(name, link, caption, urlImage, description);
		}
	}

	/**
	 * Requires setFacebookAppId to have run first.
	 */
	public boolean isSessionValid() {
		return fbm.isSessionValid();
	}

	/**
	 * This method is for post picture in facebook.
	 * 
	 * @param message
	 * @param data
	 * @throws FileNotFoundException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public void postPictureInFacebook(String message, byte[] data)
			throws FileNotFoundException, MalformedURLException, IOException {
		// Requires setFacebookAppId to have run first.
		fbm.postPicture(message, data);
	}

	/**
	 * Checks whether twitter access and secret keys are stored.
	 * 
	 * @return true if both keys are stored
	 */
	public boolean isTwitterSessionValid() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The literal string "null", compared ignoring case, marks a missing key. logoutTwitter
		// writes it back.
		String acces = settings.getString("TwitterAccesKey", "null");
		String secret = settings.getString("TwitterSecretKey", "null");
		if (acces.equalsIgnoreCase("null") || secret.equalsIgnoreCase("null"))
			return false;
		else
			return true;
	}

	/**
	 * For twitter post you have to log first. This method post the function
	 * with the stored acces. If user is already loged when post or the session
	 * is stored.
	 * 
	 * @param text
	 */
	public void postInTwitter(String text) throws NetworkErrorException {
		if (tm != null) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			String acces = settings.getString("TwitterAccesKey", "null");
			String secret = settings.getString("TwitterSecretKey", "null");

			// Without stored keys, starts login and keeps the text, and onNewIntent posts it once
			// tokens arrive. With stored keys, posts straight away.
			if ((acces.equalsIgnoreCase("null"))
					|| (secret.equalsIgnoreCase("null"))) {
				try {
					this.tm.login();
				} catch (OAuthMessageSignerException e) {
					e.printStackTrace();
				} catch (OAuthNotAuthorizedException e) {
					e.printStackTrace();
				} catch (OAuthExpectationFailedException e) {
					e.printStackTrace();
				} catch (OAuthCommunicationException e) {
					e.printStackTrace();
				}
				// Set even if login threw, so the text stays pending until a later callback
				// arrives.
				this.haveToPost = true;
				this.textToPost = text;
			} else {
				this.tm.loginWithStoredAcces(acces, secret);
				this.tm.post(text);
			}
		}
	}

	/**
	 * If the user already has an account in twitter, it gets the picture url to
	 * download
	 * 
	 * @return String with the URL of the profile picture
	 */
	public String getTwitterImageProfileURL() {
		try {
			if (this.tm != null)
				return this.tm.getImageProfileUrl();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For twitter post you have to log first. This method post the function
	 * with the stored acces. If user is already loged when post or the session
	 * is stored.
	 * 
	 * @param text
	 */
	public void postPictureInTwitter(String text, Bitmap bm) {
		if (tm != null) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			String acces = settings.getString("TwitterAccesKey", "null");
			String secret = settings.getString("TwitterSecretKey", "null");

			if ((acces.equalsIgnoreCase("null"))
					|| (secret.equalsIgnoreCase("null"))) {
				try {
					this.tm.login();
				} catch (OAuthMessageSignerException e) {
					e.printStackTrace();
				} catch (OAuthNotAuthorizedException e) {
					e.printStackTrace();
				} catch (OAuthExpectationFailedException e) {
					e.printStackTrace();
				} catch (OAuthCommunicationException e) {
					e.printStackTrace();
				} catch (NetworkErrorException e) {
					e.printStackTrace();
				}
				this.haveToPostPicture = true;
				this.pictureTextToPost = text;
				this.bmToPost = bm;
			} else {
				this.tm.postPicture(bm, text, acces, secret);
			}
		}
	}

	/**
	 * For twitter, it server to ask the user for permises to make actions.
	 * 
	 */
	public void loginTwitter() {
		if (tm != null) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			String acces = settings.getString("TwitterAccesKey", "null");
			String secret = settings.getString("TwitterSecretKey", "null");

			// The login listener fires here only for a stored session. After a fresh login it
			// fires from onNewIntent.
			if (!isTwitterSessionValid()) {
				if ((acces.equalsIgnoreCase("null"))
						|| (secret.equalsIgnoreCase("null"))) {
					try {
						this.tm.login();
					} catch (OAuthMessageSignerException e) {
						e.printStackTrace();
					} catch (OAuthNotAuthorizedException e) {
						e.printStackTrace();
					} catch (OAuthExpectationFailedException e) {
						e.printStackTrace();
					} catch (OAuthCommunicationException e) {
						e.printStackTrace();
					} catch (NetworkErrorException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					this.tm.loginWithStoredAcces(acces, secret);
					if (this.twitterLoginListener != null)
						this.twitterLoginListener.onLoginTwitter();
				} catch (NetworkErrorException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * For facebook, when this method is called, the user they are logged.
	 * 
	 */
	public void loginFacebook() {
		if (fbm != null) {
			fbm.login();
		}
	}

	/**
	 * For facebook, when this method is called, the user they are logged.
	 * 
	 */
	public void loginFacebook(Facebook.DialogListener listener) {
		if (fbm != null) {
			fbm.login(listener);
		}
	}

	/**
	 * For facebook, when this method is called, the user they are logged out.
	 * 
	 */
	public void logoutFacebook() {
		if (fbm != null) {
			fbm.logout();
		}
	}

	/**
	 * For Twitter, when this method is called, the user they are logged out.
	 * 
	 */
	public void logoutTwitter() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes "null" instead of removing the keys, keeping the marker the session checks
		// expect.
		editor.putString("TwitterAccesKey", "null");
		editor.putString("TwitterSecretKey", "null");
		editor.commit();
	}

	public void setOnPostTwitterListener(OnPostListener otpl) {
		if (tm != null) {
			this.tm.setOnTwittPostListener(otpl);
		}
	}

	public void setOnPostFacebookListener(OnPostListener ufl) {
		if (fbm != null) {
			this.fbm.setOnUpdateStatusListener(ufl);
		}
	}

	/**
	 * Requires setTwitterKeysAndCallback to have run first.
	 */
	public void setOnCancelTwitterListener(OnCancelListener cl) {
		this.tm.setOnCancelListener(cl);
	}

	/**
	 * Requires setFacebookAppId to have run first.
	 */
	public void setOnCancelFacebookListener(OnCancelListener cl) {
		this.fbm.setOnCancelListener(cl);
	}

	public void setTwitterLoginListener(TwitterManager.LoginTwitterListener tll) {
		this.twitterLoginListener = tll;
	}

	/**
	 * This is a ovewrite method. This have to be for twitter. When the user
	 * choose its acces.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (tm != null) {
			Uri uri = intent.getData();
			// Only intents whose data URI starts with the registered callback count as the Twitter
			// login result.
			if (uri != null && uri.toString().startsWith(callBack)) {
				String oauthVerifier = uri
						.getQueryParameter("oauth_verifier");

				try {
					// Index 0 holds the access key and index 1 the secret. They are stored before
					// any pending post runs, so later calls find a valid session.
					String acces[] = this.tm.getTokensWithVerifier(oauthVerifier);
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("TwitterAccesKey", acces[0]);
					editor.putString("TwitterSecretKey", acces[1]);
					editor.commit();
					// Each pending flag is cleared only after its post call returns, so an
					// exception leaves it set.
					if (haveToPost) {
						this.tm.post(textToPost);
						haveToPost = false;
					}

					if (haveToPostPicture) {
						// Uses the fresh tokens directly rather than reading them back from
						// preferences.
						this.tm.postPicture(bmToPost, pictureTextToPost, acces[0], acces[1]);
						haveToPostPicture = false;
					}

					if (this.twitterLoginListener != null)
						this.twitterLoginListener.onLoginTwitter();

				} catch (OAuthMessageSignerException e) {
					e.printStackTrace();
				} catch (OAuthNotAuthorizedException e) {
					e.printStackTrace();
				} catch (OAuthExpectationFailedException e) {
					e.printStackTrace();
				} catch (OAuthCommunicationException e) {
					e.printStackTrace();
				} catch (NetworkErrorException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * This is a ovewrite method. This have to be for facebook. When the user
	 * choose its acces.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only request code 0 goes to the Facebook authorize callback. Other results are ignored.
		case 0: {
			if (fbm != null) {
				fbm.authorizeCallback(requestCode, resultCode, data);
			}
		}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// After destroy, the null-checked methods do nothing.
		fbm = null;
		tm = null;
		super.onDestroy();
	}

}
