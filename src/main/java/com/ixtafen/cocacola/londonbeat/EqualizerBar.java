/*
 * Drives a seven-segment level meter. Segment 0 is a base that shows the bar's colour when enabled
 * and gray when disabled, and segments 1 to 6 rise with volume. initBar and reset switch the bar
 * on or off, and setSoundPlaying(Float) lights segments from a smoothed volume. After
 * setSoundPlaying(false), stepback, called once per frame by a parent, hides upper segments one at
 * a time. mAnimationStatus is the shared counter: enabling sets it to 7, playing sets it to 6, and
 * each stepback lowers it toward 0.
 */
package com.ixtafen.cocacola.londonbeat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EqualizerBar extends LinearLayout {
	int mTrackId;
	boolean mEnabled;
	int mCurrColor;
	TextView mText;
	Segment[] mNewSegments;
	float mAccumulator;
	
	final float ALPHADECREASE  =  0.15f;
	
	int mAnimationStatus;// starts from 7, down to 0
	
	float[] mBarsAlpha;
	
	boolean mCurrstatus, mOldStatus;
	
	Context mCtx;
	
	/**
	 * Drawables chosen by index in setColor; an index outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	int[] colors = new int[]{R.drawable.eq_bar_blue, R.drawable.eq_bar_black,R.drawable.eq_bar_red,R.drawable.eq_bar_yellow,R.drawable.eq_bar_green}; 

	public EqualizerBar(Context ctx, AttributeSet atr) {
		super(ctx, atr);
		mCurrColor = colors[0];
		mAccumulator = 0;
		mCtx = ctx;
		inflate(ctx, R.layout.equalizerbar, this);
		mCurrstatus = mOldStatus = false;
		mAnimationStatus = 0;
		// Segments are built after inflate because each Segment finds its ImageView through this
		// view's findViewById.
		mNewSegments = new Segment[7];
		mNewSegments[0] = new Segment(getContext(), R.id.line0);
		mNewSegments[1] = new Segment(getContext(), R.id.line1);
		mNewSegments[2] = new Segment(getContext(), R.id.line2);
		mNewSegments[3] = new Segment(getContext(), R.id.line3);
		mNewSegments[4] = new Segment(getContext(), R.id.line4);
		mNewSegments[5] = new Segment(getContext(), R.id.line5);
		mNewSegments[6] = new Segment(getContext(), R.id.line6);
		mText = (TextView) findViewById(R.id.description);
	}
	
	void setTrackID(int id){
		mTrackId = id;
	}
	
	public int getTrackID(){
		return mTrackId;
	}
	
	void setTrackDesc(String desc){
		mText.setText(desc);
	}
	
	public void reset(){
		mText.setText(" ");
		// -1 marks the bar as holding no track.
		mTrackId = -1;
		setSoundEnabled(false);
	}
	
	public void initBar(int id, String desc){
		setTrackID(id);
		setTrackDesc(desc);
		setSoundEnabled(true);
	}
	
	public void setSoundEnabled(boolean status){
		if(status == false){
			mNewSegments[0].mImage.setImageResource(R.drawable.eq_bargray);
			mText.setVisibility(INVISIBLE);
			mEnabled = false;
		}
		else{
			mAnimationStatus = 7;
			mNewSegments[0].mImage.setImageResource(mCurrColor);
			mText.setVisibility(VISIBLE);
			mEnabled = true;
		}
		// Both branches hide segments 1 to 6, so a newly enabled bar shows only its base until a
		// volume lights more.
		for(int i=1; i < mNewSegments.length; i++){
			mNewSegments[i].mImage.setVisibility(INVISIBLE);
		}
	}
	
	public void setSoundPlaying(boolean play){

		if(play == true){
			mCurrstatus = true;
			mAnimationStatus = 6;
			for(int i = 1; i < mNewSegments.length; i++){
				mNewSegments[i].mImage.setVisibility(VISIBLE);
			}
		}
		else{
			mOldStatus = mCurrstatus; //save the previous status
			mCurrstatus = false;
		}
	}
	
	public void setSoundPlaying(Float value){

		float currVolume;
		
		currVolume = value;
		
		currVolume *= 10;
		
		// peaks jump up immediately, then decay smoothly
		if(currVolume > mAccumulator)
			mAccumulator = currVolume;
		// Example: from an accumulator of 0, a value of 0.05 gives 0.5, and 0.5 * 7 = 3.5 lights 3
		// segments; a following 0 gives 0.35, then 2.45, so 2 segments stay lit.
		mAccumulator = 0.7f*mAccumulator + 0.3f*currVolume;
 
		currVolume = mAccumulator * 7;
		int numofbars = (int) currVolume;
		// A smoothed level of 6/7 or more fills all six upper segments.
		if( numofbars > 6)
			numofbars = 6;
		for(int i = 1; i < mNewSegments.length; i++){

			if( i <= numofbars)
				mNewSegments[i].setVisible(true);
			else
				mNewSegments[i].setVisible(false);
		}
	}
	
	public void stepback(){
		if(mCurrstatus == false){
			if(mAnimationStatus == 0){
				mOldStatus = mCurrstatus =  false;
			}
			else{
				mAnimationStatus--;
				// Hides every segment above the new status; for example, going from 6 to 5 hides
				// segment 6, while the first step down from 7 hides nothing. Segment 0 is never
				// hidden here because the status stops at 0.
				for(int i = mAnimationStatus+1 ; i < mNewSegments.length; i++){
					mNewSegments[i].mImage.setVisibility(INVISIBLE);
				}
			}
		}
	}
	
	public void setColor(int color){
		// When disabled, segment 0 keeps its gray drawable and only the upper segments take the
		// new colour; mCurrColor is stored either way, so a later enable uses it.
		for( int i = mEnabled ? 0 : 1; i < mNewSegments.length;i ++)
			mNewSegments[i].mImage.setImageResource(colors[color]);
		mCurrColor = colors[color];
	}
	

	
	class Segment{
		
		private float mBarAlpha;
		
		public ImageView mImage;
		/**
		 * 
		 * @param ctx application context
		 * @param imgViewRes image id
		 */
		
		public Segment(Context ctx,int imgViewRes){
			mImage = (ImageView) findViewById(imgViewRes);
		}
	

		/**
		 * Lit segments get full alpha, and unlit ones fade by 0.15 per call but stay visible. From
		 * 1 the alpha runs 0.85, 0.7, 0.55, 0.4, 0.25, then reaches the floor of 0.03 (alpha 7 of
		 * 255) and keeps it. A first unlit call from the initial 0 also lands on 0.03.
		 */
		void setVisible(boolean visible) {
			mImage.setVisibility(VISIBLE);
			if(visible == true){
				mBarAlpha = 1;
				mImage.setAlpha(255);
			}else{
				mBarAlpha = mBarAlpha -ALPHADECREASE;
				if(Math.abs(mBarAlpha) - ALPHADECREASE < 0.03f)
					mBarAlpha = 0.03f;
				mImage.setAlpha((int)(mBarAlpha*255));
			}
		}
		
	}



}
