/*
 * Holds the display data for one row of the loop library, built by the store helper from a saved
 * loop file and its stats; it is read through package-private getters.
 */
package com.ixtafen.cocacola.londonbeat;

public class UILoopLibraryItem {
    private String mTrackName;
    private String mTrackNumber;
    private String mTrackDate;
    private int    mTrackBgIdx;
    private boolean mPublished;
    private int[] mForegroundSounds;


    UILoopLibraryItem(String trackNumber, String trackName, String trackDate, int trackbg, boolean published, int[] foregroundsounds) {
            mTrackNumber = trackNumber;
            mTrackName = trackName;
            mTrackDate = trackDate;
            mTrackBgIdx = trackbg;
            mPublished = published;
            if (foregroundsounds != null) {
                // The array is copied, so later changes to the caller's array do not reach this
                // item. A null array stays null.
                mForegroundSounds = foregroundsounds.clone();
            }
    }

    int[] getForegroundSounds() {
        return mForegroundSounds;
    }

    boolean getPublished() {
        return mPublished;
}

    String getTrackNumber() {
        return mTrackNumber;
    }


    String getTrackName() {
        return mTrackName;
    }

    String getTrackDate() {
        return mTrackDate;
    }

    /**
     * Returns the background stem ID, which is -1 when no stats were available.
     */
    int getTrackRhythm() {
        return mTrackBgIdx;
    }

    /**
     * Throws if the foreground array is null or idx is outside its range.
     */
    int getTrackIcon(int idx) {
        return mForegroundSounds[idx];
    }

}
