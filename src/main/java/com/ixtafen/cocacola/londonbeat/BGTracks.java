/*
 * Maps background rhythm stem IDs to their Track, display name and position by scanning mbgTracks,
 * whose order matches mBgTracksName index for index.
 */
package com.ixtafen.cocacola.londonbeat;

import com.elnerio.mttb.android.Track;
import com.elnerio.mttb.android.TrackConstants;

public class BGTracks {
	public static final Track[] mbgTracks = { TrackConstants.TRACK_DRUMS1, TrackConstants.TRACK_DRUMS8,
			TrackConstants.TRACK_DRUMS12, TrackConstants.TRACK_DRUMS13, TrackConstants.TRACK_DRUMS14 };
	
	static final String[] mBgTracksName = {"RHYTHM 1","RHYTHM 2","RHYTHM 3","RHYTHM 4","RHYTHM 5"};
	
	/**
	 * Linear scan over the five tracks; returns null when no stem ID matches.
	 */
	public static Track getTrackFromID(int id){
		for(int i = 0; i < mbgTracks.length; i++){
			int cid = mbgTracks[i].getStemID();
			if( cid == id){
				return mbgTracks[i];
			}
		}
		return null;
	}

	public static String getTrackNameFromID(int id){
		for(int i = 0; i < mbgTracks.length; i++){
			int cid = mbgTracks[i].getStemID();
			if( cid == id){
				return mBgTracksName[i];
			}
		}
		return "Unknown";
	}

	/**
	 * The index returned here also picks the colour sets in BeatLibrary; -1 means no track
	 * matched.
	 */
	public static int getTrackIndexFromID(int id){
		for(int i = 0; i < mbgTracks.length; i++){
			int cid = mbgTracks[i].getStemID();
			if( cid == id){
				return i;
			}
		}
		return -1;
	}
}
