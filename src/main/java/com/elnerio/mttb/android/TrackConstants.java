/*
 * Fixed catalogue of shared Track instances grouped by type, with trackFromID mapping a stem ID
 * back to the same instance. The constants are created once when the class loads, so every caller
 * receives the same objects.
 */
package com.elnerio.mttb.android;

public class TrackConstants {

	/**
	 * Values stored in Track's type field; each track below belongs to exactly one of these three
	 * groups.
	 */
	public static final int TYPE_BACKGROUND = 0;
	public static final int TYPE_FOREGROUND_SPORT = 1;
	public static final int TYPE_FOREGROUND_MUSIC = 2;

	/**
	 * Effect codes for Track's effect field; every track defined here uses EFFECT_NONE.
	 */
	protected static final int EFFECT_NONE = 0;
	protected static final int EFFECT_TRANSPOSE = 1;
	protected static final int EFFECT_DELAY = 2;

	/**
	 * These are single shared objects, so a change made through Track's setters (delay, voice
	 * index, recorded flag) is seen by every holder of the constant.
	 */
	public static final Track TRACK_DRUMS1 = new Track(16,TYPE_BACKGROUND, EFFECT_NONE, "drums1.wav");
	public static final Track TRACK_DRUMS12 = new Track(17,TYPE_BACKGROUND, EFFECT_NONE, "drums12.wav");
	/**
	 * Declaration order does not follow ID order; DRUMS8 carries ID 20, after DRUMS13 and DRUMS14,
	 * and lookups go by ID.
	 */
	public static final Track TRACK_DRUMS8 = new Track(20,TYPE_BACKGROUND, EFFECT_NONE, "drums8.wav");
	public static final Track TRACK_DRUMS13 = new Track(18,TYPE_BACKGROUND, EFFECT_NONE, "drums13.wav");
	public static final Track TRACK_DRUMS14 = new Track(19,TYPE_BACKGROUND, EFFECT_NONE, "drums14.wav");

	/**
	 * The fifth argument sets the delay in beats (here 0.5, PINGPONG 0.25); tracks built without
	 * it keep the 1.0 default.
	 */
	public static final Track TRACK_HURDLES =  new Track(31,TYPE_FOREGROUND_SPORT, EFFECT_NONE, "hurdles.wav", .5);
	public static final Track TRACK_PINGPONG = new Track(49,TYPE_FOREGROUND_SPORT,EFFECT_NONE, "pingpong.wav", .25);
	public static final Track TRACK_SPRINT = new Track(67,TYPE_FOREGROUND_SPORT, EFFECT_NONE, "sprint.wav");
	public static final Track TRACK_TAEKWONDO = new Track(73,TYPE_FOREGROUND_SPORT, EFFECT_NONE, "taekwondoe.wav");
	public static final Track TRACK_ARCHERY = new Track(4,TYPE_FOREGROUND_SPORT, EFFECT_NONE, "archery.wav", .5);
	public static final Track TRACK_GYMNASTICS = new Track(24,TYPE_FOREGROUND_SPORT, EFFECT_NONE, "gymnastics.wav");

	public static final Track TRACK_BASS = new Track(8,TYPE_FOREGROUND_MUSIC, EFFECT_NONE, "bass.wav");
	public static final Track TRACK_SYNTH1ISH = new Track(70,TYPE_FOREGROUND_MUSIC, EFFECT_NONE, "synth1ish.wav");
	public static final Track TRACK_SYNTH2 = new Track(71,TYPE_FOREGROUND_MUSIC, EFFECT_NONE, "synth2.wav");
	public static final Track TRACK_SYNTHLEAD = new Track(72,TYPE_FOREGROUND_MUSIC, EFFECT_NONE, "synthlead.wav");
	public static final Track TRACK_VOCAL15 = new Track(81,TYPE_FOREGROUND_MUSIC, EFFECT_NONE, "vocal15.wav");
	public static final Track TRACK_VOCAL17 = new Track(82,TYPE_FOREGROUND_MUSIC, EFFECT_NONE, "vocal17.wav");

	/**
	 * Returns the shared constant whose ID matches, e.g. 49 gives TRACK_PINGPONG and 20 gives
	 * TRACK_DRUMS8; the IDs in the cases must stay in step with the constructor arguments above.
	 */
	public static Track trackFromID(int inTrackID) {
		
		switch(inTrackID) {
			case 16:
				return TrackConstants.TRACK_DRUMS1;
			case 17:
				return TrackConstants.TRACK_DRUMS12;
			case 18:
				return TrackConstants.TRACK_DRUMS13;
			case 19:
				return TrackConstants.TRACK_DRUMS14;
			case 20:
				return TrackConstants.TRACK_DRUMS8;
			case 31:
				return TrackConstants.TRACK_HURDLES;
			case 49:
				return TrackConstants.TRACK_PINGPONG;
			case 67:
				return TrackConstants.TRACK_SPRINT;
			case 73:
				return TrackConstants.TRACK_TAEKWONDO;
			case 4:
				return TrackConstants.TRACK_ARCHERY;
			case 24:
				return TrackConstants.TRACK_GYMNASTICS;
			case 8:
				return TrackConstants.TRACK_BASS;
			case 70:
				return TrackConstants.TRACK_SYNTH1ISH;
			case 71:
				return TrackConstants.TRACK_SYNTH2;
			case 72:
				return TrackConstants.TRACK_SYNTHLEAD;
			case 81:
				return TrackConstants.TRACK_VOCAL15;
			case 82:
				return TrackConstants.TRACK_VOCAL17;
				
		}
		
		// Any ID not listed, such as 0, yields null, so callers must check before use.
		return null;
	}
}
