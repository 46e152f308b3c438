/*
 * Shows the splash screen, records a launch screen view and animates the record button before
 * opening the next screen. onCreate scales the spinning logo to fit the background and hands it to
 * the button. A Handler then runs timerRunnable: four beats half a second apart after a one-second
 * wait, then a fifth run that opens the next screen and finishes. onStart and onStop pair the
 * analytics session, and onDestroy cancels the timer and detaches the drawables.
 */
package com.ixtafen.cocacola.londonbeat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.ixtafen.cocacola.londonbeat.wheel.CocaRecordButton;

public class SplashActivity extends Activity {
	
	CocaRecordButton mCocaButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
          
        WebtrendsConfigurator.ConfigureDC(this.getApplication());
        try {
            WebtrendsDataCollector.getInstance().onScreenView("/launch", "Launch", "startup", null, "Launch");
        } catch (IllegalWebtrendsParameterValueException exception) {
            WebtrendsDataCollector.getLog().d(exception.getMessage());
        }
        
        mCocaButton = (CocaRecordButton)findViewById(R.id.customprogress);
        
        Bitmap bitmapspinning = BitmapFactory.decodeResource(getResources(), R.drawable.circlelogoinner_simple);
        
        
        ImageView bgimage = (ImageView)findViewById(R.id.imageViewBg);
        
        int curwidth = ((BitmapDrawable) bgimage.getDrawable()).getBitmap().getWidth();
        
        // The logo is scaled to 57% of the background bitmap's width: a 1000 px background and a
        // 400 px logo give a ratio of 1.425, so the logo becomes 570 px wide.
        float ratio = 0.57f*curwidth/bitmapspinning.getWidth();
        
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio, 0.5f, 0.5f);
		Bitmap resizedbitmapspinning = Bitmap.createBitmap(bitmapspinning, 0, 0, bitmapspinning.getWidth(), bitmapspinning.getHeight(), matrix, true);
        
        // Only the scaled copy is used from here on.
        bitmapspinning.recycle();
        
        mCocaButton.mCocacola = resizedbitmapspinning;
        mCocaButton.setImageBitmap(resizedbitmapspinning);
        mCocaButton.setHidelogo(true);
        
        // Assigned before the first post because timerRunnable reposts itself through this field.
        handler = new Handler();
        handler.postDelayed(timerRunnable, 1000);
    }
    
    final Runnable timerRunnable = new Runnable() 
    {
        int counter = 0;
        
        @Override
        public void run() 
        {
        	counter++;
        	// Runs come at 1.0, 1.5, 2.0 and 2.5 s, each with a beat; the fifth run, at 3.0 s,
        	// leaves the splash.
        	if (counter == 5)
        	{
        		mCocaButton.recycle();
        		   Intent i;
        		   // The welcome screen is shown until the WELCOME preference key is set.
        		   if (!PrefsHelper.getKey(SplashActivity.this,
                        PrefsHelper.WELCOME)) {
        	                i = new Intent(SplashActivity.this, WelcomeActivity.class);
        	            } else {
        	                i = new Intent(SplashActivity.this, BeatMakerActivity.class);
        	            }
                
        	   startActivity(i);
        	   finish();
        	   return;
        	}
        	//update the button;
        	mCocaButton.beat();
        	//call the timer again
        	handler.postDelayed(timerRunnable, 500);
        }
    }; 
    
    Handler handler;
    
    @Override
    public void onStart() {
        super.onStart();
        
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Keeps a pending run from touching the button or starting an activity after the splash is
    	// destroyed.
    	handler.removeCallbacks(timerRunnable);
    	this.unbindDrawables(findViewById(R.id.relativeLayout1));
    	System.gc();
    }
    
    
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Walks the view tree, clearing background callbacks and removing child views; an AdapterView
     * keeps its children because it does not support removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
            	((ViewGroup) view).removeAllViews();
            }            
        }
    }
}
