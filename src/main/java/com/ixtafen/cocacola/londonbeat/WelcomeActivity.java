/*
 * Shows an introductory screen with HTML instructions in a WebView and one randomly chosen tip,
 * and records analytics screen views and button clicks. start saves whether the screen should
 * appear again, opens BeatMakerActivity, finishes this activity and detaches the drawables of its
 * view tree. showInstructions opens InstructionActivity on top, and a Flurry session spans onStart
 * to onStop.
 */
package com.ixtafen.cocacola.londonbeat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

public class WelcomeActivity extends Activity {
	
	ProgressBar mPbar;
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		try {
			WebtrendsDataCollector.getInstance().onScreenView("/welcome", "Welcome", "view", null, "Welcome");
		} catch (IllegalWebtrendsParameterValueException e) {
			WebtrendsDataCollector.getLog().d(e.getMessage());
		}
		
		// Eight tips, so the random index below ranges from 0 to 7.
		String tipsList[] = { getString(R.string.tip1), getString(R.string.tip2), getString(R.string.tip3), getString(R.string.tip4),
							  getString(R.string.tip5), getString(R.string.tip6), getString(R.string.tip7), getString(R.string.tip8) };
		
		WebView welcometextviewer = (WebView) findViewById(R.id.welcometext);
		
		String content = "<html>Use your moves to make music from the sport sounds of Anywhere in the World by Mark Ronson and Katy B! <ol>" +
							 "<li><b>Choose your rhythm &#38; instruments</b></br>Select your drum track from the top row of buttons and turn the wheel to select your" +
							 " instruments.</li></br><li><b> Move &#38; Record</b></br>Move your phone to make a sound!  Hold down the red button and it&#39;ll record it to your beat.</li></br>" +
							 " <li> <b>Share it to the Global "  +
							 "Beat!</b></br>When your Beat is done, save it and share it to the Global beat - just hit the button at the bottom left, tap your beat and select &#39;share&#39;." +
							 "</li></ol></html>";
		// With a null base URL the markup is rendered inline; &#38; and &#39; display as an
		// ampersand and an apostrophe.
		welcometextviewer.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		
		TextView tipsviewer = (TextView) findViewById(R.id.tips);
		
		// Math.random is in [0, 1), so 0.99 * 8 = 7.92 truncates to 7 and the index never reaches
		// the array length.
		int randomidx = (int)(Math.random() * tipsList.length);
		tipsviewer.setText(tipsList[randomidx]);
		
		mPbar = (ProgressBar) findViewById(R.id.progressBar1);
    }
	
	public void start(View v) {
		// The button is disabled and the progress bar shown, so a second tap cannot start the next
		// activity twice.
		mPbar.setVisibility(View.VISIBLE);
		ImageButton startbutton = (ImageButton)v;
		startbutton.setEnabled(false);
		
		// Store whether the welcome screen should be shown again
		PrefsHelper.addKey(this, PrefsHelper.WELCOME, !((CheckBox)findViewById(R.id.checkBoxshow)).isChecked());	
		
		try {
			WebtrendsDataCollector.getInstance().onButtonClick("/welcome/how_to_use", "How to Use", "click", null);
		} catch (IllegalWebtrendsParameterValueException e) {
			WebtrendsDataCollector.getLog().d(e.getMessage());
		}
			
		Intent intent = new Intent(this, BeatMakerActivity.class);
		// Finishing this activity means back does not return to the welcome screen.
		finish();
		startActivity(intent);
		
		// After the launch, background drawable callbacks are cleared and the layout tree is
		// emptied, so the views can be collected.
		unbindDrawables(findViewById(R.id.relativeLayout1));
		
		// Request a garbage collection run
		System.gc();
	}
	
	 /**
	  * Depth-first: children are unbound before their group is emptied; AdapterView is skipped
	  * because its removeAllViews throws UnsupportedOperationException.
	  */
	 private void unbindDrawables(View view) {
	        if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }
	        if (view instanceof ViewGroup) {
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            if(!(view instanceof AdapterView))
	            {
	            	((ViewGroup) view).removeAllViews();
	            }
	        }
	    }
	
	public void showInstructions(View v)
	{
		
		try {
			WebtrendsDataCollector.getInstance().onButtonClick("/welcome/launch", "Launch App", "click", null);
		} catch (IllegalWebtrendsParameterValueException e) {
			WebtrendsDataCollector.getLog().d(e.getMessage());
		}
		
		Intent intent = new Intent(this, InstructionActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	public void showTermsDialog() {
		final Dialog mTermsDialog = new Dialog(this);
		
		mTermsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mTermsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTermsDialog.setContentView(R.layout.termsconditionsdialog);

		mTermsDialog.setCancelable(false);
		
		Button buttonyes = (Button)mTermsDialog.findViewById(R.id.buttonyes);
		buttonyes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				mTermsDialog.dismiss();
				
				// TERMS is stored only when the button is pressed, and the dialog cannot be
				// cancelled any other way.
				PrefsHelper.addKey(WelcomeActivity.this, PrefsHelper.TERMS, true);
			}
		});
		
		mTermsDialog.show();
	}
}
