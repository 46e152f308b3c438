/*
 * Runs a Pure Data patch as a looper with six foreground voices and one background voice, steered
 * by accelerometer movement. Construction unpacks the patch and WAV resources into the files
 * directory, opens the patch, and registers a listener that turns lists sent to "toObjC" into
 * beat, playback and volume callbacks on the LoopInfoHandler. Selecting a sound decodes its
 * samples into a numbered Pd buffer and binds it to a voice in voxToTrack. Accelerometer updates
 * then open and close the current voice's playback gate and send tilt-derived effect amounts.
 * getLoopData reads each recorded voice's volume and effect arrays from Pd into sparse
 * comma-separated strings, and loadLoop parses that same format on a worker thread to rebuild the
 * voices.
 */
package com.elnerio.mttb.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.ixtafen.cocacola.londonbeat.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.puredata.android.io.AudioParameters;
import org.puredata.android.io.PdAudio;
import org.puredata.core.PdBase;
import org.puredata.core.utils.IoUtils;
import org.puredata.core.utils.PdDispatcher;
import org.puredata.core.utils.PdListener;

public class LoopMaker {

	/**
	 * Gates the extra console prints during background and foreground sound selection.
	 */
	private static final boolean DEBUG = true;
	/**
	 * The gate may change state only when more than this many updateAccelData calls have passed
	 * since its last change, so at least three calls separate two changes.
	 */
	private static final int GATE_DEBOUNCE_TICKS = 2;
	/**
	 * Compared with the sum of the three filtered per-axis changes: above it the gate may open,
	 * below it the gate may close.
	 */
	private static final double MOVEMENT_GATE_THRESHOLD = 0.8;
	/**
	 * Subtracted from each filtered tilt axis before scaling to an effect amount; readings at or
	 * below it give 0.
	 */
	private static final double MOVEMENT_AMOUNT_THRESHOLD_FOR_FX = 0.8;
	/**
	 * Pd audio rate; initPd refuses to start when the device suggests a lower rate.
	 */
	private static final int SAMPLE_RATE = 22050;
	
	//universal file-specific stuff
	private static final String RIFF_HEADER = "RIFF";
	private static final String WAVE_HEADER = "WAVE";
	private static final String FMT_HEADER = "fmt ";
	private static final String DATA_HEADER = "data";
	/**
	 * Bytes read first from each WAV file; with a standard fmt chunk this ends right after the id
	 * and size of the chunk that follows it.
	 */
	private static final int HEADER_SIZE = 44;
	private static final String CHARSET = "ASCII";
	
	/**
	 * Set by the full constructor or by extractAllAudioFiles; while _filesDir is null, sample
	 * decoding does nothing.
	 */
	private File _filesDir = null;
	private Resources _r = null;
	
	//track stuff
	private Track[] voxToTrack;
	/**
	 * The foreground track that gate, record, effect and user-play messages address; currentVoice
	 * holds its voice index, or -1 when none is selected.
	 */
	private Track currentTrack;
	private Track currentBackgroundTrack;
	private int currentVoice;
	
	//main state vars
	private boolean isRecording;
	private boolean isPlaying;
	
	/**
	 * Logs Pd print output; initPd installs it as the PdBase receiver and subscribes myListener to
	 * "toObjC" through it.
	 */
	private final PdDispatcher myDispatcher = new PdDispatcher() {
		@Override
		public void print(String s) {
			Log.i("Pd print", s);
		}
	};
	
	private final PdListener myListener = new PdListener() {
		
		@Override
		public void receiveFloat(float x) {
			Log.i("receiveFloat", Float.toString(x));
			// Each float from the patch is also appended, one per line, to pdFloats.log.
			appendLog(Float.toString(x), "pdFloats.log");
			
		}

		@Override
		public void receiveBang() {
			Log.i("receiveBang", "bang!");
		}
		
		public void receiveSymbol(String s) {
            Log.i("receiveSymbol", s);
        }
		
		public void receiveMessage(String symbol, Object... args){
			Log.i("receiveMessage symbol:", symbol);
			for (Object o : args) {
				Log.i("receiveMessage atom:", o.toString());
			}
		}
		
		// Lists are told apart by their first atom; numbers arrive as text and go through Double
		// before the int cast, so "3.0" becomes 3.
		public void receiveList(Object... args) {
			if (args.length > 0){
				if(args[0].toString().equals("beat")){
					eventHandler.receivedBeatIndex((int)Double.parseDouble(args[1].toString()));
				} else if (args[0].toString().equals("playback")){
					// For "playback", args[1] is the voice and args[2] is 1 for on or 0 for off;
					// any other value is ignored.
					int onOrOff = (int)Double.parseDouble(args[2].toString());
					int trackIndex = (int)Double.parseDouble(args[1].toString());
					if (onOrOff == 1) eventHandler.sequencedNoteOnForTrack(voxToTrack[trackIndex]);
					else if (onOrOff == 0) eventHandler.sequencedNoteOffForTrack(voxToTrack[trackIndex]);
				} else if (args[0].toString().equals("vols")){
					// For "vols", args[1] to args[6] hold one level per voice, and only voices
					// with recorded data are kept, in voice order, so the list matches
					// getAllActiveForegroundSounds. Example: recorded voices 1 and 4 give
					// [args[2], args[5]].
					ArrayList<Float> activeFGVolNumberArray = new ArrayList<Float>();
					for(int i = 0; i < 6; i++){
						if(voxToTrack[i] != null && voxToTrack[i].getHasRecordedPlaybackData()){
							activeFGVolNumberArray.add(Float.parseFloat(args[i+1].toString()));
						}
					}
					eventHandler.activeFGVolumes(activeFGVolNumberArray);
				}
			}
		}
	};
		
		//data acquisition	
		private static final int ACCEL_FREQ = 20;
		/**
		 * Cutoffs for the two LowPassFilter objects built in setPrivateVars, both built with
		 * ACCEL_FREQ as the first argument: the gate stream uses 10 and the tilt stream uses 1.
		 */
		private static final int GATE_FILTER_FREQ = 10;
		private static final int FX_FILTER_CUTOFF = 1;
	
		private double filterConstant;
		private LowPassFilter tiltFXFilter;
		
		/**
		 * Creates the file under the relative path "sdcard/" if it is absent, then appends one
		 * line; IOExceptions from creating or writing are printed and swallowed, so a logging
		 * failure does not reach the caller.
		 */
		public static void appendLog(String text, String filename)
		{       
		   File logFile = new File("sdcard/" + filename);
		   if (!logFile.exists())
		   {
		      try
		      {
		         logFile.createNewFile();
		      } 
		      catch (IOException e)
		      {
		         e.printStackTrace();
		      }
		   }
		   try
		   {
		      //true to set append to file flag
		      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
		      buf.append(text);
		      buf.newLine();
		      buf.close();
		   }
		   catch (IOException e)
		   {
		      e.printStackTrace();
		   }
		}
		
	/**
	 * Smooths the absolute per-axis change between consecutive accelerometer samples; the sum of
	 * its three outputs drives the movement gate.
	 */
	private LowPassFilter movementStreamFilter;
	
	/**
	 * The previous raw sample, which updateAccelData subtracts; it starts at zero, so the first
	 * call treats the whole reading as change.
	 */
	private float lastAccelX, lastAccelY, lastAccelZ;
	private int ticksSinceChanged;
	/**
	 * Whether the gate last told the current voice to play; setFGIsUserPlaying does not update it.
	 */
	private boolean movementGateOn;
	
	private File _patchFile;
	
	/**
	 * Set true only by the full constructor; extractAllAudioFiles throws while it is set, so the
	 * files are extracted and the patch opened once per instance.
	 */
	private boolean LoopMakerIsInitialized;
	/**
	 * Leaves Pd unopened; the caller must then call setEventHandler and extractAllAudioFiles
	 * before the listener is registered and samples can be decoded.
	 */
	public LoopMaker(){
		setPrivateVars();
		LoopMakerIsInitialized = false;
	}
	
	/**
	 * The handler is set first because initPd, reached through extractAllAudioFiles, registers the
	 * listener that calls it; setPrivateVars runs afterwards so its volMetro message is sent once
	 * the patch is open.
	 */
	public LoopMaker(LoopInfoHandler eventHandler, File filesDir, Resources r){
		_filesDir = filesDir;
		_r = r;
        setEventHandler(eventHandler);
        extractAllAudioFiles(filesDir, r);
        setPrivateVars();
        LoopMakerIsInitialized = true;
    }
	
	public void setEventHandler(LoopInfoHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	//instance variables
	private LoopInfoHandler eventHandler;
	
	/**
	 * Resets to a playing, not-recording engine with no voices bound and fresh filters, then tells
	 * Pd the volume report interval.
	 */
	private void setPrivateVars(){
		isRecording = false;
		isPlaying = true;
		
		// Holds foreground voices 0 to 5 only; buffer 6 is used for the background track, which is
		// kept in currentBackgroundTrack.
		voxToTrack = new Track[6];
		
		currentTrack = null;
		currentBackgroundTrack = null;
		currentVoice = -1;
		
		lastAccelX = 0;
		lastAccelY = 0;
		lastAccelZ = 0;
		ticksSinceChanged = 0;
		movementGateOn = false;
		
		tiltFXFilter = new LowPassFilter(ACCEL_FREQ,FX_FILTER_CUTOFF);
		
		movementStreamFilter = new LowPassFilter(ACCEL_FREQ,GATE_FILTER_FREQ);
		
		//tell pd the volume update interval
		int volumeCheckInterval = 50;
		PdBase.sendList("fromObjC","volMetro", volumeCheckInterval);
	}
	
	/**
	 * Any failed extraction is printed and stops the extractions after it, but initPd is still
	 * attempted; an IOException from initPd, such as a too-low sample rate, is printed as well.
	 */
	public void extractAllAudioFiles(File f, Resources r)
	{
		if(LoopMakerIsInitialized){
			throw new RuntimeException();
		}
		
		_filesDir = f;
		_r = r;

		File patchFile = new File(f, "MTTB_MobileAudioEngine.pd");
		
		try {
			IoUtils.extractZipResource(r.openRawResource(R.raw.patch), f, true);
			System.out.println(patchFile.getAbsolutePath());
			
			IoUtils.extractResource(r.openRawResource(R.raw.drums1), "drums1.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.drums12), "drums12.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.drums8), "drums8.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.drums13), "drums13.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.drums14), "drums14.wav", f);
			
			IoUtils.extractResource(r.openRawResource(R.raw.archery), "archery.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.taekwondoe), "taekwondoe.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.hurdles), "hurdles.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.pingpong), "pingpong.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.sprint), "sprint.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.gymnastics), "gymnastics.wav", f);
			
			IoUtils.extractResource(r.openRawResource(R.raw.bass), "bass.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.synth1ish), "synth1ish.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.synth2), "synth2.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.synthlead), "synthlead.wav", f);
			
			IoUtils.extractResource(r.openRawResource(R.raw.vocal15), "vocal15.wav", f);
			IoUtils.extractResource(r.openRawResource(R.raw.vocal17), "vocal17.wav", f);
		} catch (Exception e) {
			System.out.println("file extraction error: " + e.toString());
		}
		
		_patchFile = patchFile;
		System.out.println("pf in constructor: " + patchFile.getAbsolutePath());
		try {
			initPd();
		} catch (IOException e) {
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Always decodes on a worker thread and always returns true.
	 */
	public boolean setSelectedBackgroundSound(Track sound){
		setSelectedBackgroundSound(sound,true);
		return true;
	}
	
	/**
	 * With loadOnNewThread the samples reach buffer 6 after this returns, while
	 * currentBackgroundTrack changes at once.
	 */
	private void setSelectedBackgroundSound(Track sound, boolean loadOnNewThread) {
		if (DEBUG) System.out.println("new background sound path:" + sound.getPath());
		decompressFileAtPath(sound.getPath(), 6, loadOnNewThread);
		currentBackgroundTrack = sound;
	}
	
	public Track getSelectedBackgroundSound(){
		return currentBackgroundTrack;
	}
	
	public boolean setSelectedForegroundSound(Track sound){
		return setSelectedForegroundSound(sound,true);
	}
	/**
	 * Returns false while recording, because voices must not be swapped mid-take, and also when
	 * all six voices hold recorded data.
	 */
	private boolean setSelectedForegroundSound(Track sound, boolean loadOnNewThread) {
		
		if (isRecording){
			return false;
		} else {	
			//first, see if the new sound is already loaded on some voice
			for (int i = 0; i < 6; i++){
				// equals decides the match, so a sound already on a voice only becomes current: no
				// reload and no new delayBeats message.
				if (voxToTrack[i] != null && voxToTrack[i].equals(sound)){
					currentTrack = voxToTrack[i];
					currentVoice = i;
					if (DEBUG) System.out.println("found track on voice " + i);
					return true;
				}
			}
			//otherwise, see if there's a voice without recorded data to load the sound in
			for (int i = 0; i < 6; i++){
				// Takes the lowest voice that is empty or holds an unrecorded sound and displaces
				// that sound; voices with recordings are never overwritten here.
				if (voxToTrack[i] == null || !voxToTrack[i].getHasRecordedPlaybackData()){
					if (voxToTrack[i] != null) {
						voxToTrack[i] = null;
					}
					sound.setPDVoxIndex(i);
					voxToTrack[i] = sound;
					
					decompressFileAtPath(sound.getPath(), i, loadOnNewThread);
					
					if (DEBUG) System.out.println("delay time in beats: " + sound.getDelayTimeInBeats());
					// The delay is sent as a float because the Pd list carries numbers as floats.
					PdBase.sendList("fromObjC","foreground",i,"delayBeats", (float)sound.getDelayTimeInBeats());
					
					if (DEBUG) System.out.println("loaded track on voice " + i);
					//if the movement gate is open, stop the previous voice and start the new one
					Track previousFGTrack = currentTrack;
					int previousVoice = currentVoice;
					
					currentTrack = voxToTrack[i];
					currentVoice = i;

					if (movementGateOn) {
						if (previousFGTrack != null) PdBase.sendList("fromObjC","foreground",previousVoice,"play", 0);
						PdBase.sendList("fromObjC","foreground",currentVoice,"play", 1);
					}
					
					return true;
				}
			}
		}
		return false;
	}
	
	public Track getSelectedForegroundSound(){
		return currentTrack;
	}
	
	/**
	 * Only voices holding recorded data are included, in ascending voice order; getLoopData and
	 * the "vols" handler both depend on this order.
	 */
	public ArrayList<Track> getAllActiveForegroundSounds(){
		ArrayList<Track> tracks = new ArrayList<Track>();
		for(int i = 0; i < 6; i++){
			if(voxToTrack[i] != null && voxToTrack[i].getHasRecordedPlaybackData()){
				tracks.add(voxToTrack[i]);
			}
		}
		return tracks;
	}
	
	/**
	 * Limits a value to 0..1, for example -0.3 becomes 0 and 1.4 becomes 1.
	 */
	float clip (float inFloat) {
		if (inFloat < 0) {
			return 0;
		}
		if (inFloat > 1) {
			return 1;
		}
		return inFloat;
	}
	
	/**
	 * Call once per accelerometer sample. Per-axis change feeds the gate filter and raw values
	 * feed the tilt filter. The gate sends play on or off to the current voice, and the tilt sends
	 * "cont" on every call. Always returns false.
	 */
	public boolean updateAccelData(float x, float y, float z){
		float diffAccelX = Math.abs(x - lastAccelX);
		float diffAccelY = Math.abs(y - lastAccelY);
		float diffAccelZ = Math.abs(z - lastAccelZ);

		movementStreamFilter.addAcceleration(diffAccelX, diffAccelY, diffAccelZ);
		
		float sumDiff = (float)(movementStreamFilter.getX() + movementStreamFilter.getY() + movementStreamFilter.getZ());
		
		
		// Debounce trace: ticksSinceChanged starts at 0 and rises after each call, so the first
		// call where it can pass is the fourth. After a change it resets to 0, so the next change
		// needs three more calls.
		if (sumDiff > MOVEMENT_GATE_THRESHOLD && !movementGateOn && ticksSinceChanged > GATE_DEBOUNCE_TICKS){
			movementGateOn = true;
			PdBase.sendList("fromObjC","foreground", currentVoice, "play", 1);
			ticksSinceChanged = 0;
			// Only the first gate opening during a recording marks the track as recorded, which
			// then protects its voice from reuse.
			if (isRecording && currentTrack != null && !currentTrack.getHasRecordedPlaybackData()){
				currentTrack.setHasRecordedPlaybackData(true);
				eventHandler.activeTracksChanged();
			}
		} else if(sumDiff < MOVEMENT_GATE_THRESHOLD && movementGateOn && ticksSinceChanged > GATE_DEBOUNCE_TICKS){
			movementGateOn = false;
			PdBase.sendList("fromObjC","foreground", currentVoice, "play", 0);
			ticksSinceChanged = 0;
		}
		
		tiltFXFilter.addAcceleration(x, y, z);
		
		// Example: a filtered tilt of 1.2 gives (1.2 - 0.8) * 1.25 = 0.5, and 1.6 or more clips to
		// 1.
		float cookedXAxisAmount = (float)((tiltFXFilter.getX() - MOVEMENT_AMOUNT_THRESHOLD_FOR_FX) * 1.25);
		float cookedYAxisAmount = (float)((tiltFXFilter.getY() - MOVEMENT_AMOUNT_THRESHOLD_FOR_FX) * 1.25);
		cookedXAxisAmount = clip(cookedXAxisAmount);
		cookedYAxisAmount = clip(cookedYAxisAmount);
		
		PdBase.sendList("fromObjC","foreground", currentVoice, "cont", cookedXAxisAmount, cookedYAxisAmount);
		
		// Stored after the gate logic so the next call measures change from this sample.
		lastAccelX = x;
		lastAccelY = y;
		lastAccelZ = z;
		ticksSinceChanged++;
		
		return false;
	}
	
	/**
	 * The record flag goes only to currentVoice, and the method always returns true.
	 */
	public boolean setRecordState(boolean doesRecord){
		isRecording = doesRecord;
		int recordBool = 0;
		if(doesRecord) recordBool = 1;
		PdBase.sendList("fromObjC","foreground",currentVoice,"record", recordBool);
		
		// If the gate is already open when recording starts, updateAccelData will not see an
		// opening edge, so the track is marked here.
		if(doesRecord && movementGateOn && currentTrack != null && !currentTrack.getHasRecordedPlaybackData()){
			currentTrack.setHasRecordedPlaybackData(true);
			eventHandler.activeTracksChanged();
		}
		
		return true;
	}
	
	/**
	 * Sends 1 or 0 as the global Pd playState; always returns true.
	 */
	public boolean setPlayState(boolean doesPlay){
		isPlaying = doesPlay;
		
		if (isPlaying){
			PdBase.sendList("fromObjC","playState",1);
		}else{
			PdBase.sendList("fromObjC","playState",0);
		}
		return true;
	}
	
	/**
	 * Called by loadLoop after the voices are rebuilt, just before playback may restart.
	 */
	private void rewind(){
		PdBase.sendList("fromObjC", "rewind", "dummy");
	}

	/**
	 * Clears and silences the sound's first matching voice, then unbinds it and resets the track's
	 * flag and index. Returns false when the sound is on no voice.
	 */
	public boolean removeForegroundTrack(Track sound){
		for (int i = 0; i < 6; i++){
			if (voxToTrack[i] != null && voxToTrack[i].equals(sound)){
				PdBase.sendList("fromObjC","foreground",i,"clear");
				PdBase.sendList("fromObjC","foreground",i,"play", 0);
				boolean tempHadRecordedData = voxToTrack[i].getHasRecordedPlaybackData();
				voxToTrack[i].setHasRecordedPlaybackData(false);
				voxToTrack[i].setPDVoxIndex(-1);
				voxToTrack[i] = null;
				
				if(currentTrack != null && currentTrack.equals(sound)){
					currentTrack = null;
					currentVoice = -1;
				}
				
				// Listeners are told only when the removed track had counted as active.
				if (tempHadRecordedData) eventHandler.activeTracksChanged();
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Erases the Pd sequence on every voice holding this sound but keeps the binding, so the sound
	 * stays selected, and its voice becomes reusable once the flag is cleared.
	 */
	public void clearSequence(Track sound){
		for (int i = 0; i < 6; i++){
			if (voxToTrack[i] != null && voxToTrack[i].equals(sound)){
				PdBase.sendList("fromObjC","foreground",i,"clear");
			}
		}
		if(sound.getHasRecordedPlaybackData()){
			sound.setHasRecordedPlaybackData(false);
			eventHandler.activeTracksChanged();
		}
	}
	
	/**
	 * Unlike removeForegroundTrack, this notifies the handler even when no voice was bound, and it
	 * sends no play 0 message.
	 */
	public boolean removeAllForegroundTracks(){
		for(int i = 0; i < 6; i++){
			if(voxToTrack[i] != null){
				PdBase.sendList("fromObjC","foreground",i,"clear");
				voxToTrack[i].setPDVoxIndex(-1);
				voxToTrack[i].setHasRecordedPlaybackData(false);
				voxToTrack[i] = null;
			}
		}
		currentTrack = null;
		currentVoice = -1;
		eventHandler.activeTracksChanged();
		
		return true;
	}
	
	/**
	 * Produces one map per recorded voice, holding id, stemVolume and two stemEffects streams, and
	 * then a map holding only the id for the background track, if there is one.
	 */
	public Loop getLoopData(){
		ArrayList<Track> activeTracks = getAllActiveForegroundSounds();
		
		//create array of trackMaps, which represent all active tracks in this loop (background tracks break the pattern)
		ArrayList<JSONObject> masterArrayOfTrackMaps = new ArrayList<JSONObject>();
		int i=0;
		for(Track currTrack : activeTracks){
			JSONObject currTrackMap = new JSONObject();
			
			StringBuilder stemVolumeString = new StringBuilder();
			JSONArray effectsDictArray = new JSONArray();
			JSONObject effectsMap1 = new JSONObject();
			JSONObject effectsMap2 = new JSONObject();
			StringBuilder fx1StreamString = new StringBuilder();
			StringBuilder fx2StreamString = new StringBuilder();
			
			// Pd table names carry the voice index, for example voice 2 reads 2-Vol-32,
			// 2-Cont1-256 and 2-Cont2-256.
			float[] currTrackVolume = new float[32];
			float[] currTrackFXAmount1 = new float[256];
			float[] currTrackFXAmount2 = new float[256];
			
			int pdVoxIndex = currTrack.getPDVoxIndex();
			
			PdBase.readArray(currTrackVolume,0,pdVoxIndex+"-Vol-32",0,32);
			PdBase.readArray(currTrackFXAmount1,0,pdVoxIndex+"-Cont1-256",0,256);
			PdBase.readArray(currTrackFXAmount2,0,pdVoxIndex+"-Cont2-256",0,256);

			int j;
			
			// The stream is comma-separated, so the decimal point is a dot whatever the locale.
			DecimalFormat volumeFloatFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
			for (j = 0; j < 32; j++) {
				// Sparse encoding keeps a slot if it or a neighbour is nonzero, so every zero run
				// keeps its edge zeros. Example: only slot 2 at 0.5 gives
				// "0.5,0.0,1.0,0.5,1.5,0.0"; position is j/2, so slot 3 is 1.5.
				if (currTrackVolume[j] != 0 || ((j != 0)&&(currTrackVolume[j-1] != 0)) || ((j != 31)&&(currTrackVolume[j+1] != 0))) {
					stemVolumeString.append(volumeFloatFormat.format(((float)j / 2)));
					stemVolumeString.append(",");
					stemVolumeString.append(volumeFloatFormat.format(currTrackVolume[j]));
					stemVolumeString.append(",");
				}
			}
			
			DecimalFormat fxPosFloatFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
			DecimalFormat fxValFloatFormat = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
			// Effect positions are j/16 with four decimals, so slot 40 is written as 2.5000.
			for (j = 0; j < 256; j++) {
				if (currTrackFXAmount1[j] != 0 || ((j != 0)&&(currTrackFXAmount1[j-1] != 0)) || ((j != 255)&&(currTrackFXAmount1[j+1] != 0))) {
					fx1StreamString.append(fxPosFloatFormat.format(((float)j / 16)));
					fx1StreamString.append(",");
					fx1StreamString.append(fxValFloatFormat.format(currTrackFXAmount1[j]));
					fx1StreamString.append(",");
				}
				if (currTrackFXAmount2[j] != 0 || ((j != 0)&&(currTrackFXAmount2[j-1] != 0)) || ((j != 255)&&(currTrackFXAmount2[j+1] != 0))) {
					fx2StreamString.append(fxPosFloatFormat.format(((float)j / 16)));
					fx2StreamString.append(",");
					fx2StreamString.append(fxValFloatFormat.format(currTrackFXAmount2[j]));
					fx2StreamString.append(",");
				}
			}
			// Drops the trailing comma; a stream with no kept slots stays empty.
			if(stemVolumeString.length() > 0) stemVolumeString.deleteCharAt(stemVolumeString.length() - 1);
			if(fx1StreamString.length() > 0) fx1StreamString.deleteCharAt(fx1StreamString.length() - 1);
			if(fx2StreamString.length() > 0) fx2StreamString.deleteCharAt(fx2StreamString.length() - 1);
			
			try {
				effectsMap1.put("effectType", 0);
				effectsMap1.put("effectStream", fx1StreamString.toString());
				
				effectsMap2.put("effectType", 1);
				effectsMap2.put("effectStream", fx2StreamString.toString());
				
				effectsDictArray.put(effectsMap1);
				effectsDictArray.put(effectsMap2);
				
				currTrackMap.put("id",currTrack.getStemID());
				currTrackMap.put("stemVolume",stemVolumeString.toString());
				currTrackMap.put("stemEffects",effectsDictArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			masterArrayOfTrackMaps.add(currTrackMap);
			
			i++;
		}
		
		// The map holds only an id, and loadLoop treats any map with exactly one key as a
		// background track.
		if(currentBackgroundTrack != null){
			JSONObject currTrackMap = new JSONObject();
			
			try {
				currTrackMap.put("id", currentBackgroundTrack.getStemID());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			masterArrayOfTrackMaps.add(currTrackMap);
		}
		
		Loop newLoop = new Loop();
		newLoop.setTrackMapArray(masterArrayOfTrackMaps);
		
		//for debug purposes
		System.out.println(newLoop.toJSON());
		
		return newLoop;
	}

	/**
	 * Runs on a new thread and returns true at once; completion is reported through
	 * loadLoopDidFinish and then activeTracksChanged.
	 */
	public boolean loadLoop(final Loop loopData, final boolean playAudioWhenFinished){
		new Thread(new Runnable(){
			public void run() {
				//stop/clear existing audio, if necessary
				setPlayState(false);
				// Clearing all voices first means the loop's foreground tracks fill voices from 0
				// upward.
				removeAllForegroundTracks();
				
				ArrayList<JSONObject> trackArray = loopData.getTrackMapArray();
				int foregroundTrackIndex = 0;
				for(int t = 0; t < trackArray.size(); t++){
					JSONObject currTrack = trackArray.get(t);
					
					// A map with exactly one key, as getLoopData builds for the background,
					// selects the background buffer; it is decoded on this worker thread.
					if(currTrack.length() == 1){ // this is a background track
						try {
							setSelectedBackgroundSound(TrackConstants.trackFromID(currTrack.getInt("id")),false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{ // this is a foreground track
						try {		
							Track newTrack = TrackConstants.trackFromID(currTrack.getInt("id"));
							// Setting the flag before selection marks this voice as taken, so the
							// next foreground entry gets the next voice and voice numbers follow
							// foregroundTrackIndex.
							newTrack.setHasRecordedPlaybackData(true);
							setSelectedForegroundSound(newTrack);
							String[] volStringChunks = currTrack.getString("stemVolume").split(",");
							// An empty stream splits to one empty chunk and is skipped. Otherwise
							// chunks alternate position and value: "1.0,0.5" writes 0.5 to slot 2,
							// and slots not named stay 0.
							if(volStringChunks.length > 1){
								float[] volArray = new float[32];
								for(int j = 0; j < volStringChunks.length; j=j+2){
									int index = (int)(Float.parseFloat(volStringChunks[j])*2);
									float value = Float.parseFloat(volStringChunks[j+1]);
									volArray[index] = value;
								}
								PdBase.writeArray(foregroundTrackIndex+"-Vol-32",0,volArray,0,32);
							}
							
							JSONArray stemEffectsDictArray = currTrack.getJSONArray("stemEffects");
							for(int k = 0; k < stemEffectsDictArray.length(); k++){
								JSONObject stemEffectsDict = stemEffectsDictArray.getJSONObject(k);
								int effectTypeNumber = stemEffectsDict.getInt("effectType");
								String[] effectStreamChunks = stemEffectsDict.getString("effectStream").split(",");
								if(effectStreamChunks.length > 1){
									float[] effectValueArray = new float[256];
									for(int j = 0; j < effectStreamChunks.length; j=j+2){
										// Position times 16 gives the slot, so 2.5000 maps back to
										// 40.
										int index = (int)(Float.parseFloat(effectStreamChunks[j])*16);
										float value = Float.parseFloat(effectStreamChunks[j+1]);
										effectValueArray[index] = value;
									}
									// Type 0 fills Cont1 and type 1 fills Cont2; other types are
									// parsed but not written.
									if(effectTypeNumber == 0){
										PdBase.writeArray(foregroundTrackIndex+"-Cont1-256",0,effectValueArray,0,256);
									}else if(effectTypeNumber == 1){
										PdBase.writeArray(foregroundTrackIndex+"-Cont2-256",0,effectValueArray,0,256);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						foregroundTrackIndex++;
					}
				}
				// Rewinds after every array is written so playback starts from the top, and
				// restarts only if the caller asked for it.
				rewind();
				if(playAudioWhenFinished) setPlayState(true);
				eventHandler.loadLoopDidFinish();
				eventHandler.activeTracksChanged();
		}}).start();
		
		return true;
	}

	/**
	 * Sets the current voice's play state directly without changing movementGateOn, so the next
	 * gate edge in updateAccelData can override it.
	 */
	protected void setFGIsUserPlaying(boolean isPlaying) {
		int isPlayingAsInt;
		if(isPlaying) isPlayingAsInt = 1;
		else isPlayingAsInt = 0;
		
		PdBase.sendList("fromObjC","foreground", currentVoice, "play", isPlayingAsInt);
	}
	
	
	/**
	 * The dispatcher is registered before the patch opens, so print output and "toObjC" lists from
	 * loading are routed to it.
	 */
	private void initPd() throws IOException {
		PdBase.setReceiver(myDispatcher);
		myDispatcher.addListener("toObjC",myListener);

		if (AudioParameters.suggestSampleRate() < SAMPLE_RATE)
			throw new IOException("required sample rate not available" + AudioParameters.suggestSampleRate());
		
		// 22050 Hz with no input channels, one output channel and one tick per buffer; the last
		// argument lets PdAudio restart audio if it is running.
		PdAudio.initAudio(SAMPLE_RATE, 0, 1, 1, true);
		System.out.println("patch file: " + _patchFile.getAbsolutePath());

		PdBase.openPatch(_patchFile.getAbsolutePath());
	}
	
	/**
	 * With loadOnNewThread the decode runs on its own thread, and the Pd array fills after this
	 * returns.
	 */
	private void decompressFileAtPath(final String fileName, final int bufferIndex, boolean loadOnNewThread){
		if (loadOnNewThread) {
			new Thread(
				new Runnable(){
					public void run() {
						decompressFileAtPath(fileName,bufferIndex);
					}
				}
			).start();
		} else {
			decompressFileAtPath(fileName,bufferIndex);
		}
	}
	
	/**
	 * Reads the file from _filesDir, converts samples to floats in [-1, 1) and writes them from
	 * offset 0 of the Pd array "<bufferIndex>Buffer", for example "3Buffer". Any exception is
	 * printed and the array is left unchanged.
	 */
	private void decompressFileAtPath(String fileName, int bufferIndex){
		float maxFloatVal = 0;
		float minFloatVal = 0;
		int startOffset = 0;
		if(_filesDir != null){
			File soundFile = new File(_filesDir, fileName);
			String bufferName = bufferIndex+"Buffer";
			try (InputStream wavStream = new FileInputStream(soundFile)) {
				ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
			    buffer.order(ByteOrder.LITTLE_ENDIAN);

			    // Read the header
			    wavStream.read(buffer.array(), buffer.arrayOffset(), buffer.capacity());
			    buffer.rewind();
			    // The fields start at offset 20: format, channels and rate, then 6 bytes skipped,
			    // then bits at 34. They are read only to move the position to 36, where the next
			    // chunk id begins.
			    buffer.position(buffer.position() + 20);
			    buffer.getShort(); // format
			    buffer.getShort(); // channels
			    buffer.getInt(); // rate
			    buffer.position(buffer.position() + 6);
			    buffer.getShort(); // bits
			    int dataSize;
			    
			    // The stream is already past each chunk's 8-byte header, so skipping its size
			    // lands on the next header; those 8 bytes are read into the start of the buffer
			    // and checked again.
			    while (buffer.getInt() != 0x61746164) { // "data" backwards
			         Log.d("testing", "Skipping non-data chunk");
			         int size = buffer.getInt();
			         wavStream.skip(size);

			         buffer.rewind();
			         wavStream.read(buffer.array(), buffer.arrayOffset(), 8);
			         buffer.rewind();
			    }
			    
			    dataSize = buffer.getInt();
			    
			    byte[] data = new byte[dataSize];
	            wavStream.read(data, 0, data.length);
	            
	            // the bass file holds 16-bit little-endian PCM; the others are mu-law encoded
	            short[] shortData;
	            // Bass data is two bytes per sample, so 1000 bytes give 500 samples; the other
	            // files give one sample per byte, so 1000 bytes give 1000 samples.
	            if(fileName.equals(TrackConstants.TRACK_BASS.getPath())){
	            	ShortBuffer sbuf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
	            	shortData = new short[sbuf.capacity()];
	            	sbuf.get(shortData);
	            }else{
	            	shortData = new short[dataSize];
				    for (int i = 0; i < data.length; i++){
				    	shortData[i] = decode(data[i]);
				    }
	            }
				    
	            float[] audioFloats = new float[shortData.length];
				for (int i = 0; i < shortData.length; i++){
					// Dividing by 32768 maps 16384 to 0.5 and -32768 to -1.0; the min and max
					// values are used only in the log line.
					audioFloats[i] = ((float)shortData[i] / 32768);
					if (audioFloats[i] < minFloatVal) minFloatVal = audioFloats[i];
					if (audioFloats[i] > maxFloatVal) maxFloatVal = audioFloats[i];
				}
				
				PdBase.writeArray(bufferName, startOffset, audioFloats, 0, audioFloats.length);
				System.out.println("minFloatVal: " + Float.toString(minFloatVal) + " maxFloatVal: " + Float.toString(maxFloatVal));
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// decodes one mu-law byte to a 16-bit sample
	private static short decode(byte ulawByte) {
	    int sign;
	    int segment;
	    int quantization;
	    
	    // Mu-law stores the complemented byte, so it is inverted before the sign, the 3-bit
	    // segment and the 4-bit step are split out.
	    ulawByte = (byte) ~ulawByte;
	    sign = (ulawByte & 0x80);
	    segment = (ulawByte & 0x70) >> 4;
	    quantization = (ulawByte & 0x0F);
	    // Example: byte 0xFF inverts to 0, giving 132 - 132 = 0. Byte 0x00 inverts to 0xFF:
	    // segment 7 and step 15 give (15 << 10) + (132 << 7) - 132 = 32124, and the sign bit makes
	    // it -32124.
	    int code = (((quantization << (segment + 3))+(132<<segment))-132);
	    if(sign != 0){
	    	code = -code;
	    }
	    return( (short)code );
	}
	
	/**
	 * The handler is passed to PdAudio as the Android Context, so it must be a Context or the cast
	 * throws.
	 */
	public void EnableAllSound() {
		PdAudio.startAudio((Context)eventHandler);
	}
	
	public void DisableAllSound() {
		PdAudio.stopAudio();
	}
	
	/**
	 * Releases PdAudio before PdBase, the reverse of the order initPd sets them up.
	 */
	public void cleanup(){
		PdAudio.release();
		PdBase.release();
	}
}
