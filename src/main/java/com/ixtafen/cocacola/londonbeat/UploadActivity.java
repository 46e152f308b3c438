/*
 * Collects who is sharing, either from the form (email, forename and country spinner) or from a
 * Facebook profile request, and uploads the track named in the launch intent through ServerHelper.
 * Form values are saved to default shared preferences on each submit and restored in onCreate,
 * which also sets the submit button state. The Facebook path fills mFacebookId, mFirstName,
 * mCountry and mFbConnect before calling submit on the UI thread, so submit skips form validation
 * and reports a Facebook share. A successful server reply marks the track published, may post to
 * Facebook, and shows a dialog whose button finishes the activity.
 */
package com.ixtafen.cocacola.londonbeat;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.ixtafen.cocacola.londonbeat.server.ServerHelper;
import com.ixtafen.cocacola.londonbeat.server.UploadCountryNames;
import com.ixtafen.cocacola.londonbeat.server.UserData;
import com.ixtafen.share.OnPostListener;
import com.ixtafen.share.ShareActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends ShareActivity {

	/**
	 * Extras key read in onCreate; when it is absent, mTrackname stays null and submit shows only
	 * a "no track selected" toast.
	 */
	public static final String TRACKNAME = "trackname"; // id to pass the track name via bundle
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID"; // facebook app id
	
	Spinner mCountrySpinner;
	ImageButton mButtonFB;
	Button mButtonSubmit;
	EditText mEmail;
	EditText mForename;
	ArrayAdapter<String> spinnerArrayAdapter;
	ProgressBar mProgressBar;
	
	String mTrackname;
	/**
	 * Set only by the Facebook path; once it is non-null, submit uses initFromFB and tags the
	 * analytics share type "FB".
	 */
	String mFacebookId; // the facebook id
	String mFirstName; // the user name
	/**
	 * Three-letter ISO country from the Facebook locale; when null, submit falls back to the
	 * spinner's countryKey entry.
	 */
	String mCountry; // the country code
	
	/**
	 * Set true only after a Facebook profile arrives; it makes submit skip the email and forename
	 * checks and post to Facebook after a successful upload.
	 */
	boolean mFbConnect = false;

	/**
	 * Function that enables/disables the submit button depending on the data inserted 
	 */
	void handleSubmitButton()
	{
		// Either field having text is enough to enable the button; submit still requires both a
		// valid email and a forename unless Facebook supplied the data.
		if(mEmail.getText().length() > 0 || mForename.getText().length() > 0)
		{
			mButtonSubmit.setEnabled(true);
		} else {
			mButtonSubmit.setEnabled(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mTrackname = extras.getString(UploadActivity.TRACKNAME);
		}
		
		// get the country list
		mCountrySpinner = (Spinner) findViewById(R.id.spinnercountry);
		// Spinner positions index UploadCountryNames.countryValue, and submit uses the same
		// position in countryKey, so both arrays must stay in the same order.
		spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, UploadCountryNames.countryValue);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCountrySpinner.setAdapter(spinnerArrayAdapter);
		
		// get the email edit text
		mEmail = (EditText) findViewById(R.id.editemail);
		
		// get the forename edit text
		mForename = (EditText) findViewById(R.id.editforename);
		
		// update the submit button state when the editor action fires
		TextView.OnEditorActionListener editorlistener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				handleSubmitButton();
				// Returning false leaves the action unconsumed, so the keyboard's default handling
				// still runs.
				return false;
			}
		};

		// attach the editor action behaviour
		mEmail.setOnEditorActionListener(editorlistener);
		mForename.setOnEditorActionListener(editorlistener);

		// Runs before loadUiwithUserdata, so a stored selection replaces this default.
		mCountrySpinner.setSelection(185); // default country selection

		// get the facebook button
		mButtonFB = (ImageButton) findViewById(R.id.buttonfb);

		// get the submit button
		mButtonSubmit = (Button) findViewById(R.id.buttonsubmit);
		// Starts disabled; loadUiwithUserdata re-evaluates it through handleSubmitButton once
		// stored text is restored.
		mButtonSubmit.setEnabled(false);
		
		//  setup the UI with your previous stored data
		loadUiwithUserdata();
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mButtonSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

		
		mButtonFB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mProgressBar.setVisibility(View.VISIBLE);
				// The app id is set on ShareActivity before the profile request; the callback or
				// an error path hides the progress bar again.
				setFacebookAppId(APP_ID);
				facebookUploadBeat();
			}
		});
		
		
	}

	
	/**
	 * Upload a beat with user informations derived from facebook
	 */
	void facebookUploadBeat()
	{
		getCurrentUserData(new AsyncFacebookRunner.RequestListener() {
	
			public void onComplete(String response) {
	
				try {
					JSONObject me = new JSONObject(response);
	
					// getString throws JSONException when a key is missing, which ends in the
					// catch below and only hides the progress bar.
					String locale = me.getString("locale");
					mFacebookId = me.getString("id");
					mFirstName = me.getString("first_name");
	
					// For example "en_GB" becomes "GB" and then "GBR".
					mCountry = facebookLocaleToCountry3(locale);
	
					// An empty id stops here without submitting.
					if (mFacebookId.compareTo("") != 0) {
						facebookLocaleToCountry3(locale);
	
	
						// submit reads views and shows dialogs, so it is posted to the UI thread.
						runOnUiThread(new Runnable() {
	
							public void run() {
								mProgressBar.setVisibility(View.INVISIBLE);
								mFbConnect = true;
								submit();
							}
						});
	
					}
	
				} catch (JSONException e) {
					e.printStackTrace();
					hideProgressUI();
				}
			}
	
			public void onIOException(IOException e) {
				hideProgressUI();
				showGenericError();
			}
	
			public void onFileNotFoundException(FileNotFoundException e) {
				hideProgressUI();
				Toast toast = Toast.makeText(UploadActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
				toast.show();
			}
	
			public void onMalformedURLException(MalformedURLException e) {
				hideProgressUI();
				Toast toast = Toast.makeText(UploadActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
				toast.show();
			}
	
			public void onFacebookError(FacebookError e) {
				hideProgressUI();
				Toast toast = Toast.makeText(UploadActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	/**
	 * Posts to the UI thread, so it can be called from the Facebook and server callbacks.
	 */
	void hideProgressUI()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				mProgressBar.setVisibility(View.INVISIBLE);
			}});
	}
	
	void showGenericError()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				showGenericErrorDialog();
			}});
	}
	
	/* saves the email, forename and country within the shared preferences */
	void saveUserDataFromUI()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = settings.edit();   
	    
	    // These keys must match the ones read in loadUiwithUserdata; the country is stored as a
	    // spinner position string and parsed back with Integer.parseInt.
	    editor.putString("usernname", mForename.getText().toString());
	    editor.putString("useremail", mEmail.getText().toString());
	    editor.putString("usercontryidx", Integer.toString(mCountrySpinner.getSelectedItemPosition()));
	    
        // commit writes synchronously, before submit goes on to read the fields.
        editor.commit();
	}
	
	// setup the UI with your previous stored data
	void loadUiwithUserdata()
	{
		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);	      
	     String usrname = settings.getString("usernname", "");
	     String usremail = settings.getString("useremail", "");
	     String usrcountryidx = settings.getString("usercontryidx", "");
	     
	     // Empty stored values leave the fields and spinner as onCreate set them.
	     if(usrname.length() > 0)
	     {
	    	 mForename.setText(usrname);
	     }
	     
	     if(usremail.length() > 0)
	     {
	    	 mEmail.setText(usremail);
	     }
	     
	     if(usrcountryidx.length() > 0)
	     {
	    	 mCountrySpinner.setSelection(Integer.parseInt(usrcountryidx));
	     }
	     
	     // setText does not fire the editor-action listener, so the button state is re-evaluated
	     // here after the restore.
	     handleSubmitButton();
	}

	/**
	 * Saves the form first, so even rejected input is restored next time; then it validates unless
	 * mFbConnect is set, builds UserData and the analytics event, and uploads asynchronously.
	 */
	void submit() {
		
		saveUserDataFromUI();
		
		String email = mEmail.getText().toString();
		String forename = mForename.getText().toString();
		int selcountryidx = mCountrySpinner.getSelectedItemPosition();

		if (mFbConnect == false) {
			boolean isvalid = isEmailValid(email);

			// An address that fails Patterns.EMAIL_ADDRESS or an empty forename stops here with
			// the invalid-data dialog, and nothing is sent.
			if (isvalid == false || forename.length() == 0) {
				showInvalidDataDialog();
				return;
			}
		}

		
		String country = mCountry;
		
		// A country from Facebook wins; otherwise the spinner position indexes countryKey, so
		// position 0 gives countryKey[0].
		if(country == null)
			country = UploadCountryNames.countryKey[selcountryidx];
		

		UserData userdata = new UserData();
		
		Map<String,String> customData = new HashMap<String,String>();

		customData.put("WT.conv", "Beat Share");
		customData.put("WT.cg_s", "Share");
		customData.put("WT.si_x", "3");
		customData.put("WT.si_n", "Beat");
		customData.put("WT.z_geo", country);
		customData.put("WT.si_cs", "1");
		// The share type follows mFacebookId, not mFbConnect.
		customData.put("WT.z_sharet", mFacebookId != null ? "FB" : "Email");
		customData.put("WT.z_submit", "1");
		customData.put("WT.cg_n", "Share a Beat");
		
		// Add application version
		try {
		  String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		  customData.put("WT.av", versionName);
		} catch (PackageManager.NameNotFoundException e1) {
		  Log.e("BeatShareApp", e1.toString());
		}

		// In case you have an activity which has subscriptions to many buttons, use the
		// onButtonClick method to send button info to Webtrends
		try {
			// An IllegalWebtrendsParameterValueException is only logged, and the upload continues.
			WebtrendsDataCollector.getInstance().onButtonClick("/share_beat/share", "Share Beat Submit", "click", customData);
		} catch (IllegalWebtrendsParameterValueException e1) {
			WebtrendsDataCollector.getLog().d(e1.getMessage());
		}

		// The Facebook path passes mCountry directly; the email path passes the country resolved
		// above.
		if (mFacebookId != null) {
			userdata.initFromFB(mFacebookId, mFirstName, "idontcare", mCountry);
		} else {
			userdata.initFromEmail(email, forename, "idontcare", country);
		}

		// The analytics click above has already been sent, even when no track is set.
		if (mTrackname == null) {
			Toast toast = Toast.makeText(UploadActivity.this, "no track selected", Toast.LENGTH_LONG);
			toast.show();
		}  else {
			mProgressBar.setVisibility(View.VISIBLE);
			

			ServerHelper.shareMyBeat(UploadActivity.this, userdata, mTrackname, new ServerHelper.BeatServerCallBack() {

				public void run()
				{
					hideProgressUI();
					
					// mMessage holds the server reply; null shows the generic error dialog, whose
					// button finishes the activity.
					if(mMessage == null)
					{
						showGenericError();
					} else {
						try
						{
							JSONObject jObject = new JSONObject(mMessage);
							// Compared as a string, so only "true" counts as success; any other
							// value leaves usermessage as the error text.
							String resmessage =  jObject.getString("success");
							String usermessage = UploadActivity.this.getString(R.string.share_error);
							
							if(resmessage.compareTo("true") == 0)
							{
								String url = jObject.getJSONObject("data").getString("shareUrl");
								String fbmessage =  UploadActivity.this.getString(R.string.facebook2);
								usermessage = UploadActivity.this.getString(R.string.share_success);
								// The track is marked published only after the server confirms and
								// a shareUrl was read.
								TrackStoreHelper.setPublished(UploadActivity.this, mTrackname, true);
								
								
								if(mFbConnect)
								{
									int fbimage = R.string.fbpostimage;
									
									if(Debugserver.usingDebugServer)
									{
										fbimage = R.string.fbpostimagedebug;
									}
									
									postInFacebook(UploadActivity.this.getString(R.string.facebook1), url, fbmessage, UploadActivity.this.getString(fbimage), " ");
									// Success and failure of the Facebook post both lead to the
									// same congratulations dialog showing the share URL.
									setOnPostFacebookListener(new OnPostListener()
									{
										
										public void onPostSuccesfully() {
											showCongrats(url);									
										}

										public void onPostError() {
											showCongrats(url);
										}
									});
									
								} else {
									showCongrats(url);
								}
							}
							
							
							// The toast appears for both success and failure replies, next to any
							// dialog.
							Toast toast = Toast.makeText(UploadActivity.this, usermessage, Toast.LENGTH_LONG);
							toast.show();
						} catch (JSONException e) {
							// A malformed reply, or a missing "success", "data" or "shareUrl" key,
							// ends here; the track is then not marked published.
							Toast toast = Toast.makeText(UploadActivity.this, UploadActivity.this.getString(R.string.share_error), Toast.LENGTH_LONG);
							toast.show();
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	void showInvalidDataDialog()
	{
		final Dialog mInvalidDataDialog = new Dialog(this);

		mInvalidDataDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mInvalidDataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInvalidDataDialog.setContentView(R.layout.invaliddatadialog);

		// Only the button closes this dialog, and the activity stays open so the form can be
		// corrected.
		mInvalidDataDialog.setCancelable(false);

		ImageButton buttonyes = (ImageButton) mInvalidDataDialog.findViewById(R.id.imageButtonYes);
		buttonyes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mInvalidDataDialog.dismiss();
			}
		});

		mInvalidDataDialog.show();
	}
	
	// raises a toast "insert missing information"
	void missInformation() {
		Toast toast = Toast.makeText(UploadActivity.this, getString(R.string.insertinformation), Toast.LENGTH_LONG);
		toast.show();
	}

	void showCongrats(String url)
	{
		final Dialog mCongratDialog = new Dialog(this);
		
		mCongratDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mCongratDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCongratDialog.setContentView(R.layout.congratulationsdialog);
		mCongratDialog.setCancelable(false);

		TextView urlTextview = (TextView) mCongratDialog.findViewById(R.id.url);
		urlTextview.setText(url);

		ImageButton buttonyes = (ImageButton) mCongratDialog.findViewById(R.id.imageButtonYes);
		buttonyes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCongratDialog.dismiss();
				// Closing the congratulations dialog also finishes the activity.
				finish();
			}
		});

		mCongratDialog.show();
	}
	

	/**
	 * Convert the facebook locale to a 3 country character string
	 * @param fblocale
	 * @return the {@link String} 3 country character
	 */
	static String facebookLocaleToCountry3(String fblocale) {

		// For example "en_US" has length 5 and gives "US"; strings of any other length are passed
		// through unchanged.
		if (fblocale.length() == 5) {
			fblocale = fblocale.substring(3, 5);
		}

		Locale loc = new Locale("", fblocale);
		// Locale("", "US") gives "USA"; a region with no three-letter code makes getISO3Country
		// throw MissingResourceException.
		return loc.getISO3Country();
	}

	// Flurry application analytics initialisation
	@Override
	public void onStart() {
		super.onStart();

		// The session is paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		try {
			Map<String,String> customData = new HashMap<String,String>();
			customData.put("WT.cg_n", "Share a Beat");
		
			// Add application version
			try {
			  String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			  customData.put("WT.av", versionName);
			} catch (PackageManager.NameNotFoundException e1) {
			  Log.e("BeatShareApp", e1.toString());
			}

			// A screen view is recorded each time the activity becomes visible, not only on
			// creation.
			WebtrendsDataCollector.getInstance().onScreenView(
					"/share_beat", "Share Beat", "view", customData, "Share a Beat");
		} catch (IllegalWebtrendsParameterValueException e) {
			WebtrendsDataCollector.getLog().d(e.getMessage());
		}
	}

	// Flurry application finishes analytics
	@Override
	public void onStop() {
		super.onStop();

		// The spinner keeps the adapter it was given in onCreate; only this field reference is
		// dropped.
		spinnerArrayAdapter = null;
		
		FlurryAgent.onEndSession(this);
	}
	
	
	public void showGenericErrorDialog() {
		final Dialog mDialog = new Dialog(this);

		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.share_genericerrordialog);
		mDialog.setCancelable(false);

		ImageButton buttonyes = (ImageButton) mDialog.findViewById(R.id.imageButtonYes);
		buttonyes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				mDialog.dismiss();
				finish();
			}
		});

		mDialog.show();
	}
	
	public void showCongratulationDialog() {
		final Dialog mDialog = new Dialog(this);

		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.congratulationsdialog);

		mDialog.setCancelable(false);

		ImageButton buttonyes = (ImageButton) mDialog.findViewById(R.id.imageButtonYes);
		buttonyes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				mDialog.dismiss();
				finish();
			}
		});

		mDialog.show();
	}
	

	/**
	 * Checks whether the given text is a well-formed email address
	 */
	boolean isEmailValid(CharSequence email) {
        // The whole string must match Android's built-in pattern, so an empty string fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
