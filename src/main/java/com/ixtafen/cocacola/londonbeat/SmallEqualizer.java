/*
 * Groups six SmallEqualizerBar views and routes track state and volume to them, treating a bar
 * whose track ID is -1 as free. dispatchDraw calls stepback on every bar before drawing, so each
 * invalidate also advances the bars one step. updateTracks binds tracks to bars by list position
 * and feeds the volume at the same position, and enableTrack switches one track by stem ID. The
 * crazy animation uses a Handler on the creating thread to feed random volumes to the occupied
 * bars.
 */
package com.ixtafen.cocacola.londonbeat;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.elnerio.mttb.android.Track;

import java.util.ArrayList;

public class SmallEqualizer  extends RelativeLayout {

	int mCurColor;

	SmallEqualizerBar[] mBars;
	
	Context ctx;
	
	/**
	 * Created along with the view, so its runnables run on the thread that built this view.
	 */
	private Handler mHandler = new Handler();
	
	Runnable mCrazyAnimRunnable;
	
	boolean mCrazyAnimStatus = false;
	
	public SmallEqualizer(Context ctx, AttributeSet atr) {
		super(ctx, atr);
		mCurColor = 0;
		inflate(ctx, R.layout.smallequalizer, this);
		mBars = new SmallEqualizerBar[6];
		mBars[0] = (SmallEqualizerBar) findViewById(R.id.bar1);
		mBars[1] = (SmallEqualizerBar) findViewById(R.id.bar2);
		mBars[2] = (SmallEqualizerBar) findViewById(R.id.bar3);
		mBars[3] = (SmallEqualizerBar) findViewById(R.id.bar4);
		mBars[4] = (SmallEqualizerBar) findViewById(R.id.bar5);
		mBars[5] = (SmallEqualizerBar) findViewById(R.id.bar6);
		
		resetAllTracks();
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// stepback runs before the children draw, so each frame shows the state after the step.
		animateBars();
		super.dispatchDraw(canvas);
	}
	private void animateBars() {
		for(int i = 0; i < mBars.length; i++){
			mBars[i].stepback();
		}
	}
	
	public void AddTracks(ArrayList<Track> tracks){
		for(int i = 0; i < tracks.size(); i++){
			addTrack(tracks.get(i));
		}
	}
	
	/**
	 * Fills the first num free bars with placeholder tracks whose ID is the bar index; calls
	 * beyond six find no free bar and do nothing.
	 */
	public void SetTrackNum(int num){
		resetAllTracks();
		for(int i = 0; i < num; i++){
			addTrack();
		}
	}
	
	boolean trackExists(int id){
		for (int i = 0; i < mBars.length; i++) {
			if(mBars[i].getTrackID() == id){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Takes the first free bar only; if all six bars are occupied, the track is dropped without
	 * notice.
	 */
	void addTrack(Track track){
		int id = track.getStemID();
		String name = track.toString();
		for (int i = 0; i < mBars.length; i++) {
			if(mBars[i].getTrackID() == -1){
				Log.d("LOOP", "Added bar "+i);
				mBars[i].initBar(id,name);
				mBars[i].setColor(mCurColor);
				break;
			}
		}
	}
	
	void addTrack(){
		for (int i = 0; i < mBars.length; i++) {
			if(mBars[i].getTrackID() == -1){
				Log.d("LOOP", "Added bar "+i);
				mBars[i].initBar(i,"");
				mBars[i].setColor(mCurColor);
				break;
			}
		}
	}
	
	void addTrack(Track track, int idx){
		int id = track.getStemID();
		String name = track.toString();
		// Drops the last four characters of the track's string form for the label; a string
		// shorter than four characters makes substring throw StringIndexOutOfBoundsException.
		name = name.substring(0, name.length()-4);
			// An occupied bar at idx is left as it is, even if it holds a different track than the
			// list now has at that position.
			if(mBars[idx].getTrackID() == -1){
				Log.d("LOOP", "Added bar "+idx);
				mBars[idx].initBar(id,name);
				mBars[idx].setColor(mCurColor);
			}
	}
	
	void updateTracks(ArrayList<Float> activeFGVols,ArrayList<Track> tracks){
		if(activeFGVols == null || tracks == null)
			return;
		setActiveTracks(tracks);
		// activeFGVols entry i is taken as the volume of tracks entry i, the track just placed in
		// bar i; volumes past the sixth are ignored.
		for( int i = 0; i < activeFGVols.size() && i < mBars.length; i++){
			mBars[i].setSoundPlaying(activeFGVols.get(i));

		}
		// The redraw runs dispatchDraw, which steps every bar back once.
		invalidate();
	}
	
	public void setActiveTracks( ArrayList<Track> track){
		if(track == null)
			return;
		for(int i = 0; i < mBars.length;i++){
			if(i < track.size()){
				addTrack(track.get(i), i);
			}
			else{
				// Bars past the end of the list are cleared, so the occupied bars follow the list
				// size.
				mBars[i].reset();
			}
		}
	}
	
	public void enableTrack(Track track, boolean status){
		if(track == null)
			return;
		int id = track.getStemID();
		
		// An unknown track gets the first free bar before its playing state is set.
		if(!trackExists(id)){
			addTrack(track);
			if(status == false)
				invalidate();
		}

		
		for (int i = 0; i < mBars.length; i++) {
			
			if(mBars[i].getTrackID() == id){
				mBars[i].setSoundPlaying(status);
				// Invalidating when a track stops schedules a redraw, and with it a stepback call
				// on every bar.
				if(status == false)
					invalidate();
				break;
			}
			
		}
	}

	public void resetAllTracks(){
		for (int i = 0; i < mBars.length; i++) {
			mBars[i].reset();
		}
	}
	
	public void setColor(int color){
		mCurColor = color;
		for (int i = 0; i < mBars.length; i++) {
				mBars[i].setColor(color);
		}
	}
	
	public void stopCrazyAnimation(){
		if(mCrazyAnimStatus){
			mCrazyAnimStatus = false;
			mHandler.removeCallbacks(mCrazyAnimRunnable);
			for (int i = 0; i < mBars.length; i++) {
				// The loop stops at the first free bar, so it reaches only bars occupied in a run
				// from index 0, the order in which addTrack and setActiveTracks fill them.
				if(mBars[i].getTrackID() != -1)
					mBars[i].stop();
				else
					break;
			}
			invalidate();
		}
 	}
	
	public void startCrazyAnimation(boolean status){
		 mCrazyAnimStatus = status;
		 // A runnable still posted by an earlier start is removed, so only one runs.
		 mHandler.removeCallbacks(mCrazyAnimRunnable);
		 
		 // feeds random volumes to the active bars every 100 ms
		 mCrazyAnimRunnable = new Runnable() {
			 // Reposts itself every 100 ms until stopCrazyAnimation removes it; when the status is
			 // false it calls stop on the occupied bars.
			 public void run() {
				 for (int i = 0; i < mBars.length; i++) {
					 if(mBars[i].getTrackID() != -1){
						 float val = (float)Math.random();
						 if(mCrazyAnimStatus){
							 // The random value is scaled into [0, 0.1) before it is passed as a
							 // volume.
							 mBars[i].setSoundPlaying(val/10.0f);
						 }
						 else{
							 mBars[i].stop();
						 }
					 }
					 else
						 break;
				}
				invalidate();
				 mHandler.postDelayed(mCrazyAnimRunnable, 100);
			 }
		 };
		 
		 // The first run waits 200 ms; with false nothing is posted, and the earlier runnable was
		 // already removed above.
		 if(status)
			 mHandler.postDelayed(mCrazyAnimRunnable, 200);
	 }
}
