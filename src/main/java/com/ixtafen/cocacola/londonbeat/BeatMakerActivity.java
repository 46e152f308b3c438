/*
 * Runs the beat-making screen. It wires the spinning wheel, the five background radio buttons, the
 * equalizer and the save, delete and reset buttons to a LoopMaker, and feeds the LoopMaker's
 * callbacks back into those views. onCreate builds the views and then starts a SpinnerDialog task.
 * That task shows a progress dialog, creates the LoopMaker on a worker thread in StartZooZ, and on
 * completion enables sound and starts playback. LoopInfoHandler callbacks for beats, foreground
 * volumes and finished loads are posted to the UI thread. Accelerometer readings go to the
 * LoopMaker only while the activity is resumed.
 */
package com.ixtafen.cocacola.londonbeat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.ixtafen.cocacola.londonbeat.wheel.CocaRecordButton;
import com.ixtafen.cocacola.londonbeat.wheel.SpinningWheel;
import com.elnerio.mttb.android.Loop;
import com.elnerio.mttb.android.LoopInfoHandler;
import com.elnerio.mttb.android.LoopMaker;
import com.elnerio.mttb.android.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BeatMakerActivity extends Activity
implements LoopInfoHandler, SensorEventListener {


	/**
	 * Created on the task's worker thread by StartZooZ and null before that, so lifecycle, sensor
	 * and selection code tests it before use.
	 */
	LoopMaker	mLoopMaker;

	RadioGroup					mRadioGroup;
	SpinningWheel				mWheel;
	Equalizer					mEqualizer;

	/**
	 * Static, so it outlives one activity instance within the process. Set once a library loop has
	 * finished loading, and then switches the reset dialog's second body text.
	 */
	static boolean				mLoadedsong = false;
	/*true once the loop start has been reported to Webtrends*/
	boolean						mWebtrendsSendsOnlyOnce = false;

	ImageButton		mButtonSave;
	ImageButton		mButtonDel;
	ImageButton		mButtonReset;
	ToggleButton		mButtonplay;

	/**
	 * Index into FGTracks.mAudiotrack of the wheel's selection. It starts at 0, matching the
	 * foreground sound StartZooZ selects first.
	 */
	int				mCurrentWheelSel;
	/**
	 * Previous selection, kept so onSelected only reselects a sound when the index really changed.
	 */
	int				mOldWheelSel;
	ProgressDialog pDialog;

	//accelerometer data
	private SensorManager mSensorManager;

	/**
	 * Per-axis low-pass state. Starting at zero, it climbs toward gravity over several sensor
	 * events.
	 */
	float [] gravity = new float[]{0,0,0};
	/**
	 * Per-axis reading minus the gravity estimate, refreshed on each accelerometer event.
	 */
	float [] linear_acceleration = new float[]{0,0,0};

	/*the array which contains the 5 radio buttons id's*/
	int mRadioButton[] = new int[]{R.id.led1, R.id.led2, R.id.led3, R.id.led4, R.id.led5};

	/*this is true if we are going to the Library, so we do not stop the audio*/
	boolean	mLoadingLib = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();

		// Get an instance of the SensorManager
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		// Builds the LoopMaker behind a non-cancelable progress dialog; until doInBackground
		// returns, mLoopMaker is null.
		new SpinnerDialog().execute();
		// Unchecked means playing, because the toggle pauses when checked and plays when
		// unchecked.
		mButtonplay.setChecked(false);


	}



	/**
	 * Runs on the AsyncTask worker thread, so the equalizer label change is posted to the UI
	 * thread. Background index 0 matches led1 and the equalizer color 0 set in initUI.
	 */
	void StartZooZ()
	{
		File dir = this.getFilesDir();

		mLoopMaker = new LoopMaker(this, dir, getResources());
		mLoopMaker.setPlayState(true);


		mLoopMaker.setSelectedBackgroundSound(BGTracks.mbgTracks[0]); ////expected: the first bg tile is at the index 0
		mLoopMaker.setSelectedForegroundSound(FGTracks.mAudiotrack[0]); // the first tile is selected at the beginning of play
		/*the equalizer starts with the bgsound*/
		this.runOnUiThread(new Runnable() {
			public void run() {
				mEqualizer.setBgMusicName(
						BGTracks.getTrackNameFromID(
								BGTracks.mbgTracks[0].getStemID()));
			}
		});
	}

	private void initUI() {
		setContentView(R.layout.main);
		mButtonplay = (ToggleButton) findViewById(R.id.buttonplay);
		mButtonplay.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The checked state means paused, so checked passes false to setPlayState.
				if (((ToggleButton)v).isChecked())
				{
					mLoopMaker.setPlayState(false);				
				}
				else
				{
					mLoopMaker.setPlayState(true);				
				}				
			}
		});



		mButtonSave = (ImageButton) findViewById(R.id.buttonsave);

		mButtonDel = (ImageButton) findViewById(R.id.buttondelete);
		mButtonReset = (ImageButton) findViewById(R.id.buttonreset);


		mButtonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				ArrayList<Track>	activeSounds = mLoopMaker.getAllActiveForegroundSounds();

				// Saving needs at least one active foreground sound; a null or empty list shows a
				// toast instead.
				if (activeSounds != null && activeSounds.size()>0)
				{
					TrackStoreHelper.save(BeatMakerActivity.this, mLoopMaker);
				}
				else
				{
					//toast
					Toast.makeText(BeatMakerActivity.this, getText(R.string.filesaveerror_nofsounds), Toast.LENGTH_LONG).show();
				}
			}
		});

		{
			mButtonReset.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showResetDialog();
					
				}
			});

			mButtonDel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDelDialog();
				}
			});


		}

		mWheel = (SpinningWheel) findViewById(R.id.wheellayout);



		mWheel.SetOnSelectedListener(new SpinningWheel.OnSelectedListener() {
			public void onSelected(int sel) {

				// The old value is saved before the new one so the test below can tell a real
				// change from a repeated report of the same index.
				mOldWheelSel = mCurrentWheelSel;
				mCurrentWheelSel = sel;

				/*Check if we have selected a track already present in the audio mWheel*/
				boolean alreadypresent = isFGSoundPresent(mCurrentWheelSel);

				/*setting the hilight alpha channel for the wheel*/
				mWheel.highLightOn(alreadypresent);

					// Delete only applies to a sound that is already part of the loop.
					mButtonDel.setEnabled(alreadypresent);

				if (mOldWheelSel != sel) {
					System.out.println("selected: " + sel);
					int currsel = sel;
					// Out-of-range indices are clamped to the last entry; with 12 tracks, a
					// selection of 14 picks index 11.
					if (currsel >= FGTracks.mAudiotrack.length)
					{
						currsel = FGTracks.mAudiotrack.length-1;
						Log.d("","selected item out of the audiotrack array bounds, selected the last element of the array!!!!");
					}
					mLoopMaker.setSelectedForegroundSound(FGTracks.mAudiotrack[currsel]);
				}
			}
		});

		mEqualizer = (Equalizer) findViewById(R.id.equalizer1);
		mEqualizer.setColor(0);

		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// The checked id is mapped to one index used for both the background track and the
			// equalizer color; an id that matches none of the five falls back to 0.
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				int cl = 0;
				int selection = 0;

				if (checkedId == R.id.led1)
				{
					cl = 0;
					selection = 0;
				}
				else if (checkedId == R.id.led2)
				{
					cl = 1;
					selection = 1;
				}
				else if (checkedId == R.id.led3)
				{
					cl = 2;
					selection = 2;
				}
				else if (checkedId == R.id.led4)
				{
					cl = 3;
					selection = 3;
				}
				else if (checkedId == R.id.led5)
				{
					cl = 4;
					selection = 4;
				}
				mLoopMaker.setSelectedBackgroundSound(BGTracks.mbgTracks[cl]); ////expected: the first bg tile is at the index 0
				mEqualizer.setBgMusicName(BGTracks.getTrackNameFromID(BGTracks.mbgTracks[cl].getStemID()));
				mEqualizer.setColor(selection);
			}
		});



		// The wheel's record button switches LoopMaker recording on and off with its status.
		mWheel.setRecordingCallback(
				new CocaRecordButton.OnRecordingStatusChange() {
					public void onChange(boolean status) {
						Log.d("cocabutton", "Register staus changed: " + status );
						mLoopMaker.setRecordState(status);
					}
				}
		);
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		//move wheel little down if it's double space
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.parentcontainer);
		// The container's height is only known after layout, so the check runs on focus changes
		// rather than in onCreate. The static flag limits the enlargement to once per process,
		// triggered by a parent at least 1280 px tall.
		if (!SpinningWheel.mForcebigsize && parent != null && parent.getHeight() >= 1280)
		{
			//make it a bit bigger
			SpinningWheel.mForcebigsize = true;
			mWheel.mInit = false;
			mWheel.invalidate();
			
			mEqualizer.addExtraPadding();
		}
	}


	public void showInstructions(View v)
	{
		Intent intent = new Intent(this, InstructionActivity.class);
		startActivity(intent);

	}

	/**
	 * Matches by stem ID against the active foreground sounds and returns false while mLoopMaker
	 * is null. The index must be valid for FGTracks.mAudiotrack.
	 */
	boolean isFGSoundPresent(int index )
	{
		boolean alreadypresent = false;

		if (mLoopMaker != null)
		{
			final ArrayList<Track> fgtrack = mLoopMaker.getAllActiveForegroundSounds();
			/*see if the chosen track is already in the list*/	
			for (int i=0; i<fgtrack.size(); i++)
			{
				if (fgtrack.get(i).getStemID() == FGTracks.mAudiotrack[index].getStemID())
				{
					alreadypresent = true;
					break;
				}
			}
		}
		return alreadypresent;
	}

	public void onShowLibrary(View v)
	{
		Intent intent = new Intent(this, BeatLibrary.class);
		// Request code 0. onActivityResult ignores it and instead needs RESULT_CANCELED and a true
		// LOOPTOLOADKEY.
		startActivityForResult(intent, 0);
	}



	public void showResetDialog()
	{
		
				// Yes clears every foreground track and reselects the wheel's current sound. It
				// then refreshes the wheel from the now-empty active list.
				final Dialog mResetDialog = new Dialog(BeatMakerActivity.this);
				mResetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				mResetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mResetDialog.setContentView(R.layout.resetdialog);        
				mResetDialog.setCancelable(true);
				
				// After a library loop has been loaded, the dialog shows a different second line.
				if (mLoadedsong)
				{
					TextView body2 = 	(TextView)mResetDialog.findViewById(R.id.textView2);
					body2.setText(R.string.resetloop_dialog_body2);
				}
				
				ImageButton buttonyes = (ImageButton) mResetDialog.findViewById(R.id.imageButtonYes);
				ImageButton buttonno = (ImageButton) mResetDialog.findViewById(R.id.imageButtonNo);
				buttonyes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {		
						// Respond to positive button press
						mLoopMaker.removeAllForegroundTracks();
						mLoopMaker.setSelectedForegroundSound(FGTracks.mAudiotrack[mCurrentWheelSel]);
						mResetDialog.dismiss();
							mWheel.setActiveSounds(mLoopMaker.getAllActiveForegroundSounds());
							mWheel.resetIcons();
					}
				});
				buttonno.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {		
						// Respond to negative button press
						mResetDialog.dismiss();
					}
				});


				mResetDialog.show();

			
		
	}

	public void showDelDialog()
	{
		
				// Yes removes only the selected foreground sound, if there is one, and reselects
				// the wheel's sound. It also clears the equalizer bars, which the next
				// activeFGVolumes call repopulates through updateTracks.
				final Dialog mDelDialog = new Dialog(this);
				mDelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDelDialog.setContentView(R.layout.delloopdialog);
				mDelDialog.setCancelable(true);

				mDelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// Get the Button references
				ImageButton buttonyes = (ImageButton) mDelDialog.findViewById(R.id.imageButtonYes);
				ImageButton buttonno = (ImageButton) mDelDialog.findViewById(R.id.imageButtonNo);
				buttonyes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {		
						// Respond to positive button press
						Track currforeground = mLoopMaker.getSelectedForegroundSound();

						if (currforeground != null)
						{
							mLoopMaker.removeForegroundTrack(currforeground);									
						}	
						mDelDialog.dismiss();
						mEqualizer.resetAllTracks();
						mLoopMaker.setSelectedForegroundSound(FGTracks.mAudiotrack[mCurrentWheelSel]);

					}
				});
				buttonno.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {		
						// Respond to negative button press
						mDelDialog.dismiss();
					}
				});


				mDelDialog.show();
			
			

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A load is accepted only with RESULT_CANCELED plus the boolean extra.
		if (data != null && resultCode == RESULT_CANCELED)
		{
			// The UI side of the load is handled in loadLoopDidFinish.
			boolean toload = data.getBooleanExtra(BeatLibrary.LOOPTOLOADKEY, false);
			if (toload)
			{
				System.gc();
				mLoadingLib = false;
				//load loop
				mLoopMaker.loadLoop(TrackStoreHelper.getLoopToLoad(), true);
			}
		}

	}


	/**
	 * Derives the UI from the LoopMaker's selected background track, not from curloop. Its stem ID
	 * maps to a BGTracks index from 0 to 4, which picks the radio button and the equalizer label.
	 * Checking the button also fires the radio group listener. The bars are cleared and refilled
	 * by later volume callbacks.
	 */
	public void initInterfaceFromLoop(Loop curloop)
	{

		Track bgtrack = mLoopMaker.getSelectedBackgroundSound();
		if (bgtrack != null)
		{
			int trackid = bgtrack.getStemID();
			int trackidx = BGTracks.getTrackIndexFromID(trackid);
			((RadioButton)findViewById(mRadioButton[trackidx])).setChecked(true);
			mEqualizer.setBgMusicName(BGTracks.getTrackNameFromID(trackid));
		}

		mEqualizer.resetAllTracks();
	}

	/**
	 * Delete is only ever switched off here. Switching it on is left to the selection checks,
	 * which enable it only when the selected sound is active.
	 */
	void EnableLoopButton(boolean enable)
	{
		mButtonSave.setEnabled(enable);
		
		{
			if (!enable)
				mButtonDel.setEnabled(enable);
		}
		mButtonReset.setEnabled(enable);
	}

	/**
	 * After finishing, the wheel is recycled and the whole process exits.
	 */
	public void finish(){
		super.finish();
		mWheel.recycle();
		System.exit(0);	
	}

	/*FLURRY*/
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		
			// A screen view is reported each time the activity becomes visible.
			Map<String, String> customData = new HashMap<String, String>();
			customData.put("WT.si_x", "1");
			customData.put("WT.si_n", "Beat");
			try {
				WebtrendsDataCollector.getInstance().onScreenView("/beatmaker", 
						"Beat Maker",
						"view",
						customData,
						"Beat Maker");
			} catch (IllegalWebtrendsParameterValueException e) {
				WebtrendsDataCollector.getLog().d(e.getMessage());
			}
			
		if (!mButtonplay.isChecked())
		{
			// needed when returning from the library
			if (mLoopMaker != null)
				mLoopMaker.setPlayState(true);
		}

		mLoadingLib = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


	@Override
	protected void onDestroy() {
		if (mLoopMaker != null)
			mLoopMaker.cleanup();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback pauses on leaving unless mLoadingLib is set. The accelerometer listener is
		// always unregistered, pairing with registration in onResume.
		if (!mLoadingLib && mLoopMaker != null)
		{
			mLoopMaker.setPlayState(false);
		}
		mSensorManager.unregisterListener(this);
	}

	public void onAccuracyChanged(Sensor sensor,int accuracy) {}

	public void onSensorChanged(SensorEvent event) {
		// alpha is the fixed coefficient of the low-pass filter

		{
			// With alpha 0.8, each reading moves the gravity estimate 20% of the way toward it.
			// Starting from 0 with a steady 9.81, the estimate is 1.962 after one event and 3.532
			// after two.
			final float alpha = 0.80f;
			final float oneminalpha = 1-alpha;

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {		 
				// Isolate the force of gravity with the low-pass filter.
				gravity[0] = alpha * gravity[0] + oneminalpha * event.values[0];
				gravity[1] = alpha * gravity[1] + oneminalpha * event.values[1];
				gravity[2] = alpha * gravity[2] + oneminalpha * event.values[2];
				// Remove the gravity contribution with the high-pass filter.
				linear_acceleration[0] = event.values[0] - gravity[0];
				linear_acceleration[1] = event.values[1] - gravity[1];
				linear_acceleration[2] = event.values[2] - gravity[2];

				if (mLoopMaker != null)
				{
					// The LoopMaker gets raw readings, not the filtered ones, scaled to units of
					// g; a device lying flat reports about 1.0 on z.
					mLoopMaker.updateAccelData(event.values[0]/SensorManager.STANDARD_GRAVITY, event.values[1]/SensorManager.STANDARD_GRAVITY, event.values[2]/SensorManager.STANDARD_GRAVITY);
				}
			}
		}
	}




	/////////////////ZooZ interface
	@Override
	public void activeTracksChanged() {
		/*nothing interesting */
	}


	@Override
	public void receivedBeatIndex(int beatIndex) {
		// Posted to the UI thread because it touches the wheel view; beatIndex itself is not used.
		runOnUiThread(new Runnable() {
            public void run() {
						mWheel.beat();
						}
		});
		
	}

	@Override
	public void sequencedNoteOnForTrack(Track track) {
		
	}

	@Override
	public void sequencedNoteOffForTrack(Track track) {
	}

	@Override
	public void activeFGVolumes(final ArrayList<Float> activeFGVols) {
		// On each volume update this sets save, delete and reset from whether any foreground sound
		// is active, and hands volumes and tracks to the equalizer and the wheel. Volumes pair
		// with tracks by position, so volume i belongs to track i.
		runOnUiThread(new Runnable() {
            public void run() {
            
							ArrayList<Track> tracks = null;
							if (mLoopMaker != null)
							{
								tracks = mLoopMaker.getAllActiveForegroundSounds();
								
							}
							if (tracks != null && tracks.size() > 0)
							{
								/*Make the save button clickable*/
								webTrendsStartLoop();								
								EnableLoopButton(true);
							}
							else
							{
								/*make the save button disabled*/
								EnableLoopButton(false);
							}
			
							mEqualizer.updateTracks(activeFGVols, tracks);
							{
								if (mWheel != null)
									mWheel.setActiveSounds(tracks);
								boolean alreadypresent = isFGSoundPresent(mCurrentWheelSel);
								// This runs after EnableLoopButton, so delete ends up enabled only
								// when the wheel's selected sound is active.
								mButtonDel.setEnabled(alreadypresent);
							}
			            }
			            
			            // Reports the first time a loop has an active sound; the flag limits it to
			            // one report per activity instance.
			            private void webTrendsStartLoop()
			            {
			            	if (!mWebtrendsSendsOnlyOnce)
							{
								try {
									Map<String, String> customData = new HashMap<String, String>();
									customData.put("WT.si_x", "1");
									customData.put("WT.si_n", "Beat");
									customData.put("WT.z_start", "1");
									WebtrendsDataCollector.getInstance().onScreenView("/beatmaker/start", 
											"Beat Maker",
											"click",
											customData,
											"Beat Maker");
								} catch (IllegalWebtrendsParameterValueException e) {
									WebtrendsDataCollector.getLog().d(e.getMessage());
								}
								mWebtrendsSendsOnlyOnce = true;
							}
			            }
			        });
	}

	@Override
	/*zooz callback*/
	public void loadLoopDidFinish() {
		
		runOnUiThread(new Runnable() {
            public void run() {
			
					// Rebuilds the radio selection, label and bars from the loaded loop.
					initInterfaceFromLoop(mLoopMaker.getLoopData());
					// The load selected each loaded sound in turn; the wheel's sound is selected again.
					mLoopMaker.setSelectedForegroundSound(FGTracks.mAudiotrack[mCurrentWheelSel]);
					// From now on the reset dialog uses its alternate text.
					mLoadedsong = true;
            }
		});
	}


	/**
	 * Runs StartZooZ on a worker thread between showing and dismissing the progress dialog.
	 * onPreExecute and onPostExecute run on the UI thread, so pDialog and the play toggle are only
	 * touched there.
	 */
	class SpinnerDialog extends AsyncTask<Void, Void, Void> {	
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {

			pDialog = new ProgressDialog(BeatMakerActivity.this);
			pDialog.setMessage(getString(R.string.loading));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();



		}


		protected Void doInBackground(Void... unused) {

			StartZooZ();

			return null;
		}




		@Override
		protected void onProgressUpdate(Void... item) {
		}


		@Override
		protected void onPostExecute(Void unused) {

			// Playback then starts only if the toggle is unchecked, that is, not paused.
			mLoopMaker.EnableAllSound();
			if (!mButtonplay.isChecked())
				mLoopMaker.setPlayState(true);

			pDialog.dismiss();
		}

	}
}
