/*
 * Maps stem IDs from the track library to display labels through two parallel arrays, where entry
 * i of mFgTracksName labels entry i of mAudiotrack. Both lookups scan linearly and stop at the
 * first matching stem ID.
 */
package com.ixtafen.cocacola.londonbeat;

import com.elnerio.mttb.android.Track;
import com.elnerio.mttb.android.TrackConstants;

public class FGTracks {
	public static Track[] mAudiotrack = new Track[] {
		TrackConstants.TRACK_HURDLES,
		TrackConstants.TRACK_PINGPONG,
		TrackConstants.TRACK_SPRINT,
		TrackConstants.TRACK_TAEKWONDO,
		TrackConstants.TRACK_ARCHERY,
		TrackConstants.TRACK_GYMNASTICS,
		TrackConstants.TRACK_BASS,
		TrackConstants.TRACK_SYNTH1ISH,
		TrackConstants.TRACK_SYNTH2,
		TrackConstants.TRACK_SYNTHLEAD,
		TrackConstants.TRACK_VOCAL15,
		TrackConstants.TRACK_VOCAL17,
		};
	
	static final String[] mFgTracksName = new String[]{	
		"HURDLES",
		"TABLE",
		"SPRINT",
		"TAEKWONDO",
		"ARCHERY",
		"GYMNASTICS",
		"BASS",
		"SYNTH 1",
		"SYNTH 2",
		"SYNTH 3",
		"VOCALS 1",
		"VOCAL 2",
		};
	

	public static String getTrackNameFromID(int id){
		int cid = -1;
		String ret = "Unknown";
		// Returns "Unknown" when no track has the ID.
		for(int i = 0; i < mAudiotrack.length; i++){
			cid =  mAudiotrack[i].getStemID();
			if(cid == id){
				ret = mFgTracksName[i];
				break;
			}
		}
		return  ret;
	}
	
	public static int getTrackIndexFromID(int id){
		int cid = -1;
		int ret = -1;
		// Returns -1 when no track matches; a found index is valid for both arrays.
		for(int i = 0; i < mAudiotrack.length; i++){
			cid =  mAudiotrack[i].getStemID();
			if(cid == id){
				ret = i;
				break;
			}
		}
		return  ret;
	}
}
