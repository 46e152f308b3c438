/*
 * Callbacks a listener implements to hear of a loop finishing loading, beat indexes, active-track
 * and volume changes, and per-track sequenced notes.
 */
package com.elnerio.mttb.android;

import java.util.ArrayList;

public interface LoopInfoHandler
{
	public void loadLoopDidFinish();
	public void receivedBeatIndex(int beatIndex);
	public void activeTracksChanged();
	public void activeFGVolumes(ArrayList<Float> fgVolumes);
	public void sequencedNoteOnForTrack(Track t);
	public void sequencedNoteOffForTrack(Track t);
}
