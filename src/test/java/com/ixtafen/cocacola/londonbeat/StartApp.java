/*
 * Follows the app's start-up chain in a single test. It builds the launcher intent's activity,
 * runs the looper for a second and draws the window to a numbered PNG. It then gives the activity
 * up to five more seconds of looper time to start another one, and repeats with that intent. The
 * chain ends when nothing is started or when the started intent names no component. draw is also
 * used by LibraryTest for its library picture.
 */
package com.ixtafen.cocacola.londonbeat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone's launcher would: the launcher intent's activity first, then each
 * activity that the app itself starts, until one waits for the user. Each screen is drawn to
 * target/screens/N-Name.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		int screen = 0;
		while (intent != null) {
			// asSubclass throws ClassCastException if the started component is not an Activity.
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			draw(activity, new File(dir, (++screen) + "-" + cls.getSimpleName() + ".png"));
			System.out.println("screen " + screen + ": " + cls.getSimpleName());
			intent = null;
			// Up to 10 rounds of 500 ms of looper time before deciding that the screen waits for
			// the user.
			for (int waited = 0; intent == null && waited < 10; waited++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				intent = shadowOf(activity).getNextStartedActivity();
			}
			// An intent with no component cannot be built here and would throw at getComponent on
			// the next round, so it ends the chain instead.
			if (intent != null && intent.getComponent() == null) {
				System.out.println("leaves the app: " + intent);
				intent = null;
			}
		}
	}

	static void draw(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// The size comes from the laid-out decor view; createBitmap throws when either side is
		// zero, so the activity must be set up and laid out first.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
