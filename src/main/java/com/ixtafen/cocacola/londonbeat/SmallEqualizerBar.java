/*
 * Shows one track slot as seven stacked image segments plus a description and track id. Segment 0
 * is the base bar, grey while disabled and in the current colour while enabled; segments 1 to 6
 * are level bars. They are either shown by setSoundPlaying(true) and removed one per stepback call
 * after setSoundPlaying(false), or driven by setSoundPlaying(Float), where unlit bars fade rather
 * than vanish.
 */
package com.ixtafen.cocacola.londonbeat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmallEqualizerBar extends LinearLayout {
	
	TextView mText;
	int mTrackId;
	
	//helper variables for the animation.
	boolean mCurrstatus;
	boolean mOldStatus;
	/**
	 * Number of level bars stepback still has to remove; stepback hides every segment above this
	 * index.
	 */
	int mAnimationStatus;
	
	final float ALPHADECREASE = 0.15f;
	
	Context mCtx;
	Segment[] mNewSegments;
	
	class Segment
	{
		private float mBarAlpha;
		public ImageView mImage;

		public Segment (Context ctx, int imgViewRes)
		{
			// Looks the image up in the enclosing bar, so the layout must be inflated before any
			// Segment is built.
			mImage = (ImageView)findViewById(imgViewRes);
		}
		
		void setVisible (boolean visible)
		{
			mImage.setVisibility(android.view.View.VISIBLE);
			if (visible)
			{
				mBarAlpha = 1.f;				
				mImage.setAlpha(255);
			}
			else
			{
				mBarAlpha-=ALPHADECREASE;
				// Fading from full gives 0.85, 0.70, 0.55, 0.40, 0.25 and then 0.03, since 0.10 -
				// 0.15 is below 0.03; later calls stay at 0.03, so a faded bar stays faintly
				// visible at alpha 7 of 255.
				if (Math.abs(mBarAlpha) - ALPHADECREASE < 0.03f)
				{
					mBarAlpha = 0.03f;
				}
				mImage.setAlpha((int)(mBarAlpha*255));
			}
		} 
	}
	
	/**
	 * Drawables picked by setColor's colorId, so valid ids are 0 to 4.
	 */
	int[] colors = {R.drawable.library_eqbar_blue,R.drawable.library_eqbar_black ,R.drawable.library_eqbar_red,R.drawable.library_eqbar_yellow,R.drawable.library_eqbar_green};
	int mCurrColor = colors[0];
	
	public SmallEqualizerBar(Context ctx, AttributeSet atr) {
		
		
		super(ctx, atr);
		mCtx = ctx;
		inflate(ctx, R.layout.smallequalizerbar, this);
	
		mCurrstatus = false;
		mOldStatus = false;
		
		mAnimationStatus = 0;
		
		// Index 0 is the base bar and indexes 1 to 6 rise with level in every loop below.
		mNewSegments = new Segment[7];
		
		mNewSegments[0] = new Segment (getContext(), R.id.line0);
		mNewSegments[1] = new Segment (getContext(), R.id.line1);
		mNewSegments[2] = new Segment (getContext(), R.id.line2);
		mNewSegments[3] = new Segment (getContext(), R.id.line3);
		mNewSegments[4] = new Segment (getContext(), R.id.line4);
		mNewSegments[5] = new Segment (getContext(), R.id.line5);
		mNewSegments[6] = new Segment (getContext(), R.id.line6);
		
		mText = (TextView) findViewById(R.id.description);
		
	}
	
	boolean mEnabled;
	
	void setTrackID (int trackID)
	{
		mTrackId = trackID;
	}
	public int getTrackID ()
	{
		return mTrackId;
	}
	void setTrackDesc (String desc)
	{
		mText.setText(desc);
	}
	
	public void reset ()
	{
		mText.setText(" ");
		setTrackID(-1);
		setSoundEnabled(false);
	}
	
	public void initBar (int bgSoundId, String trackDesc)
	{
		setTrackID(bgSoundId);
		setTrackDesc(trackDesc);
		setSoundEnabled(true);
	}
	
	public void setSoundEnabled (boolean status)
	{
		if (!status)
		{
			//set the grey image.
			mNewSegments[0].mImage.setImageResource(R.drawable.library_eqbar_grey);
			//set the flag
			mEnabled = false;			
		}
		else
		{
			mAnimationStatus = 7;
			mNewSegments[0].mImage.setImageResource(mCurrColor);
			//set the flag
			mEnabled = true;			
		}
		// Enabling and disabling both hide the level bars; only setSoundPlaying shows them again.
		for (int i = 1 ; i < mNewSegments.length;i++)
		{
			mNewSegments[i].mImage.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setSoundPlaying (boolean status)
	{
		if (status)
		{
			//turn all the spare bars visible
			mCurrstatus = true;
			mAnimationStatus = 6;
			for (int i = 1 ; i < mNewSegments.length;i++)
			{
				mNewSegments[i].mImage.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			//turn everything off and let the animation make its way back.
			mOldStatus = mCurrstatus;
			// The bars stay up until stepback is called, which only acts while this flag is false.
			mCurrstatus = false;
		}
	}
	
	float mAccumulator = 0;
	
	public void stop ()
	{
		// Clears the level history so the next setSoundPlaying(Float) starts from zero; the bars
		// fade one step rather than hide.
		mAccumulator = 0;
		for (int i =  1; i < mNewSegments.length;i++)
		{
			mNewSegments[i].setVisible(false);
		}
	}
		
	public void setSoundPlaying (Float decibelsReceived)
	{
		//make the bar accumulate so it rises fast and decays smoothly.
		Float adjustedDecibels = decibelsReceived*10;
		if (adjustedDecibels > mAccumulator)
		{
			mAccumulator = adjustedDecibels;
		}
		// The level jumps at once to a louder value and then eases toward new ones: input 0.05
		// gives 0.5 and 3 bars (7 * 0.5 = 3.5), and a following 0 gives 0.35 and 2 bars.
		mAccumulator = 0.7f*mAccumulator + 0.3f*adjustedDecibels;
		
		int numofbars = (int)(7*mAccumulator);
		// Only segments 1 to 6 are level bars; a zero or negative level fades them all.
		if (numofbars > 6)
		{
			numofbars = 6;
		}
		for (int i = 1 ; i < mNewSegments.length;i++)
		{
			if (i <= numofbars)
			{
				mNewSegments[i].setVisible(true);
			}
			else
			{
				mNewSegments[i].setVisible(false);
			}
		}
	}
	
	public void stepback ()
	{			
		if (!mCurrstatus)
		{
			if (mAnimationStatus == 0)
			{
				//stop the animation
				mCurrstatus = false;
				mOldStatus = false;
			}
			else
			{
				//reduce the number of bars.
				mAnimationStatus--;
				// From 6 the first call leaves 5 and hides segment 6; after six calls all level
				// bars are hidden.
				for (int i = mAnimationStatus+1 ; i < mNewSegments.length;i++)
				{
					mNewSegments[i].mImage.setVisibility(View.INVISIBLE);
				}
			}			
		}
	}
	
	public void setColor (int colorId)
	{
		//select other color than grey of course 
		int start = 1;
		// While disabled, segment 0 keeps its grey image and only the level bars are recoloured.
		if (mEnabled)
		{
			start = 0;
		}
		for (int i = start; i < mNewSegments.length;i++)
		{
			mNewSegments[i].mImage.setImageResource(colors[colorId]);
		}
		// Kept so that setSoundEnabled(true) paints segment 0 in this colour.
		mCurrColor = colors[colorId];
	}
}
