/*
 * Shows six EqualizerBar views for the active foreground sounds, plus a label naming the
 * background rhythm. updateTracks assigns tracks to bars by position and sets each bar's playing
 * state. addTrack and enableTrack instead fill the first bar whose track ID is -1. Every
 * dispatchDraw steps each bar back once, so bars fall between updates. Touches on the view are
 * consumed by its listener.
 */
package com.ixtafen.cocacola.londonbeat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.mttb.android.Track;

import java.util.ArrayList;

public class Equalizer extends RelativeLayout {
	TextView mTextBgMusic;
	EqualizerBar[] mBars;
	Context mCtx;

	int mCurColor = 0;
	
	public Equalizer(Context ctx, AttributeSet as)
	{
		super(ctx, as);
		inflate(ctx, R.layout.equalizer, this);
		
		mCtx = ctx;
		// The layout must define bar1 to bar6; resetAllTracks clears them before any track
		// arrives.
		mBars = new EqualizerBar[6];
		
		mBars[0] = (EqualizerBar)findViewById(R.id.bar1);
		mBars[1] = (EqualizerBar)findViewById(R.id.bar2);
		mBars[2] = (EqualizerBar)findViewById(R.id.bar3);
		mBars[3] = (EqualizerBar)findViewById(R.id.bar4);
		mBars[4] = (EqualizerBar)findViewById(R.id.bar5);
		mBars[5] = (EqualizerBar)findViewById(R.id.bar6);
		
		mTextBgMusic = (TextView)findViewById(R.id.textbgmusic);
	

		resetAllTracks();
		
		/*filter the touch event*/
		setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
	}
	
	 @Override
     protected void dispatchDraw(Canvas canvas) {
		/*make the bars fall on every draw*/
		animateBars();
		super.dispatchDraw(canvas);
     }
	
	void setBgMusicName(String text)
	{
		mTextBgMusic.setText(mCtx.getString(R.string.rhythm) + " " + text);
	}
	
	/*moves each bar one step back*/
	private void animateBars()
	{
		for(int i=0; i<mBars.length; i++)
			mBars[i].stepback();
	}
	
	public void AddTracks(ArrayList<Track> tracks)
	{
		for(int i=0; i<tracks.size(); i++)
		{
			addTrack(tracks.get(i));
		}
	}
	
	boolean trackExists(int id)
	{
		boolean res = false;
		for(int i=0; i<mBars.length; i++)
		{
			if (mBars[i].getTrackID() == id)
			{
				res = true;
				break;
			}
			
		}
		return res;
	}
	
	void addTrack(Track track)
	{
		int id = track.getStemID();
		String name = FGTracks.getTrackNameFromID(id);

		// Takes the first bar whose ID is -1; when all six are in use, the track is not shown.
		for(int i=0; i<mBars.length; i++)
		{
			if (mBars[i].getTrackID() == -1)
			{
				mBars[i].initBar(id, name);
				mBars[i].setColor(mCurColor);
				break;
			}
			
		}
	}
	
	/**
	 * Overwrites the bar at idx whatever it held; idx must be 0 to 5.
	 */
	void addTrack(Track track, int idx)
	{
		int id = track.getStemID();
		String name = FGTracks.getTrackNameFromID(id);

			mBars[idx].initBar(id, name);
			mBars[idx].setColor(mCurColor);
	}
	
	void updateTracks(ArrayList<Float> activeFGVols, ArrayList<Track> tracks)
	{
		if (activeFGVols == null || tracks == null)
			return;
		
		setActiveTracks(tracks);

		// Volumes beyond the sixth are dropped. This matches setActiveTracks, which fills bars 0
		// to 5 from the list and resets the rest.
		for (int i =0; i<activeFGVols.size(); i++)
		{
			if (i < mBars.length)
				mBars[i].setSoundPlaying(activeFGVols.get(i));
		}
		invalidate();
	}
	
	public void setActiveTracks(ArrayList<Track> track)
	{
		if (track == null)
			return;
		for(int i=0; i<mBars.length; i++)
		{
			if (i<track.size())
			{
				addTrack(track.get(i), i);
			}
			else
				mBars[i].reset();
		}
	}
	
	public void enableTrack(Track track, boolean status)
	{
		if (track == null)
			return;
		
		int id = track.getStemID();
		// An unknown track is first placed in a free bar so the loop below can find it.
		if (!trackExists(id))
		{
			addTrack(track);
			if (!status)
				invalidate();
		}
		for(int i=0; i<mBars.length; i++)
		{
		
			if (mBars[i].getTrackID() == id)
			{
				mBars[i].setSoundPlaying(status);
				if (!status)
					invalidate();
				break;
			}
		}
		
	}
	
	public void resetAllTracks()
	{
		for(int i=0; i<mBars.length; i++)
		{
			mBars[i].reset();			
		}

	}
	
	public void setColor(int color)
	{
		mCurColor = color;
		for(int i=0; i<mBars.length; i++)
		{
			mBars[i].setColor(mCurColor);			
		}
	}
	
	public void addExtraPadding()
	{
		for(int i=0; i<mBars.length; i++)
		{
			mBars[i].setPadding(0, 40 , 0, 20);
		}
		
		LayoutParams params = (LayoutParams)getLayoutParams();
		// Each call adds another 8 dp to the bottom margin.
		params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin+(DpToPx(8, mCtx)));
		
		this.setLayoutParams(params);
	}
	
	public static int DpToPx(float Dp, Context ctx) {
		   Resources r = ctx.getResources();
		   DisplayMetrics metrics = r.getDisplayMetrics();
		   // Scales by density against 160 dpi and truncates; 8 dp is 24 px at 480 dpi and 12 px
		   // at 240 dpi.
		   return (int)((metrics.densityDpi / 160f) * Dp);
		}
}
