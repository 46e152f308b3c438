/*
 * Describes one audio stem: a fixed ID, type code, effect code and file path, plus a mutable delay
 * in beats, a voice index and a recorded-playback flag.
 */
package com.elnerio.mttb.android;

public class Track
{
	private int stemID;
	private int type;
	private int effect; // the effect applied
	private String path; // the path of the stem's audio file
	private double delayTimeInBeats;
	private int pdVoxIndex;
	public boolean getHasRecordedPlaybackData() {
		return hasRecordedPlaybackData;
	}

	public void setHasRecordedPlaybackData(boolean hasRecordedPlaybackData) {
		this.hasRecordedPlaybackData = hasRecordedPlaybackData;
	}

	/**
	 * Starts false in both constructors; only the setter turns it on.
	 */
	private boolean hasRecordedPlaybackData;
	
	protected Track(int trackID, int type, int effect, String path)
	{
		this.stemID = trackID;
		this.type = type;
		this.effect = effect;
		this.path = path;
		// Default delay is one beat; the five-argument constructor sets it explicitly instead.
		this.delayTimeInBeats = 1.0;
		// Stays -1 until setPDVoxIndex assigns a voice index.
		this.pdVoxIndex = -1;
		hasRecordedPlaybackData = false;
	}

	protected Track(int trackID, int type, int effect, String path, double delayTime)
	{
		this.stemID = trackID;
		this.type = type;
		this.effect = effect;
		this.path = path;
		this.delayTimeInBeats = delayTime;
		this.pdVoxIndex = -1;
		hasRecordedPlaybackData = false;
	}
	
	public int getStemID()
	{
		return stemID;
	}
	
	public int getPDVoxIndex() {
		return this.pdVoxIndex;
	}
	
	public void setPDVoxIndex(int index) {
		this.pdVoxIndex = index;
	}

	public int getTrackType()
	{
		return type;
	}

	protected String getPath()
	{
		return path;
	}

	protected int getEffectType()
	{
		return effect;
	}
	
	protected double getDelayTimeInBeats()
	{
		return this.delayTimeInBeats;
	}
	
	protected void setDelayTimeInBeats(double value)
	{
		this.delayTimeInBeats = value;
	}
	
	@Override
	public String toString()
	{
		// A track prints as its audio file name, which is the path as given.
		return path;
	}
}
