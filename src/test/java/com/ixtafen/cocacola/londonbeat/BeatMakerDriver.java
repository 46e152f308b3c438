package com.ixtafen.cocacola.londonbeat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elnerio.mttb.android.Track;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Drives the beat maker for its tests: opens it, records on it, draws it and closes it again. */
class BeatMakerDriver {

	private ActivityController<BeatMakerActivity> controller;
	private BeatMakerActivity maker;
	private SensorManager sensors;
	/** The last frame drawn by frames(). */
	Bitmap screen;

	/** Opens the beat maker, with an accelerometer, and waits until its engine is ready. */
	BeatMakerActivity open() throws Exception {
		for (Track track : FGTracks.mAudiotrack) track.setHasRecordedPlaybackData(false);
		controller = Robolectric.buildActivity(BeatMakerActivity.class).create();
		sensors = controller.get().getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		maker = controller.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
		waitFor("the loading dialog ends once the engine is ready", () -> !maker.pDialog.isShowing());
		return maker;
	}

	/** Closes the beat maker if it was opened; never through finish(), which ends the process. */
	void close() {
		if (controller != null) controller.pause().stop().destroy();
	}

	/** Holds the record button while the phone is shaken for a second. */
	void record() throws Exception {
		View logo = maker.findViewById(R.id.logoimage);
		long now = SystemClock.uptimeMillis();
		logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 0; i < 20; i++) {
			float x = i % 2 * 15;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, x, 9.81f }).build());
			sleep(50);
		}
		logo.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the wheel's lower rim slowly by slots times 30 degrees, lets go and lets it settle. */
	void turn(int slots) throws Exception {
		drag(slots > 0 ? 43 : 0, slots > 0 ? 0 : 43);
		frames(30);
	}

	/** Drags a finger along the wheel's lower rim from one angle to another (0 is straight down) and lets go. */
	void drag(double from, double to) {
		View wheel = maker.mWheel;
		long start = SystemClock.uptimeMillis();
		for (int step = 0; step <= 5; step++) {
			double a = Math.toRadians(from + (to - from) * Math.min(step, 4) / 4);
			float x = (float) (wheel.getWidth() * (0.5 + 0.4 * Math.sin(a)));
			float y = (float) (wheel.getHeight() * (0.5 + 0.4 * Math.cos(a)));
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			wheel.dispatchTouchEvent(MotionEvent.obtain(start, start + 1000 * step, action, x, y, 0));
		}
	}

	/** Draws the screen n times, a frame each 16 ms, as the phone would. */
	void frames(int n) throws Exception {
		View root = maker.getWindow().getDecorView();
		screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < n; i++) {
			root.draw(new Canvas(screen));
			sleep(16);
		}
	}

	/** Lets real threads run for ms, then runs what they posted to the main looper. */
	static void sleep(int ms) throws Exception {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sleeps 20 ms at a time, at most 4 s, until done, and asserts that it is. */
	static void waitFor(String message, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) sleep(20);
		assertTrue(message, done.call());
	}
}
