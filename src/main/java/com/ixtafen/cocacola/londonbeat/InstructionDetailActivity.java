/*
 * Shows one FAQ page in a WebView: the "filename" extra names a page under the app's faq assets,
 * except "privacy", which loads the URL in the privacyurl string resource. An analytics session
 * runs from onStart to onStop.
 */
package com.ixtafen.cocacola.londonbeat;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;

public class InstructionDetailActivity extends Activity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instructionsdetail);
		
		WebView wv = (WebView) findViewById(R.id.webViewInstructions);
		
		String page = this.getIntent().getStringExtra("filename");
		
		if(page.equals("privacy")){
			page = getString(R.string.privacyurl);
			wv.loadUrl(page);
		}
		else{
			wv.loadUrl("file:///android_asset/faq/" + page);
		}
	}
	
	public void onStart() {
		super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
