/*
 * Checks the splash screen's timed hand-off and the welcome screen's choices, running the main
 * looper's clock forward instead of waiting in real time. The splash must start nothing by 2.9 s
 * and must have finished and started its next screen by 3.1 s. Which screen comes next depends on
 * the WELCOME preference. The welcome screen's start button writes that preference from its
 * show-again checkbox. Robolectric gives each test a fresh application, so the first-start case
 * finds the preference unset.
 */
package com.ixtafen.cocacola.londonbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The splash and the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Builds a new splash on each call and returns the intent it started, after checking the
	 * timing.
	 */
	private static Intent splashLeadsTo() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull("the logo beats for about 3 s first", shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void splashOpensWelcomeOnFirstStartAndBeatMakerOnceWelcomeIsOff() {
		assertEquals(WelcomeActivity.class.getName(), splashLeadsTo().getComponent().getClassName());

		// A true WELCOME key makes the same helper's splash skip the welcome screen.
		PrefsHelper.addKey(RuntimeEnvironment.getApplication(), PrefsHelper.WELCOME, true);
		assertEquals(BeatMakerActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
	}

	@Test
	public void leavingTheSplashBeforeItsTimerEndsOpensNothing() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Destroying the splash at 1.5 s and then running 3 s more must start nothing, so leaving
		// early cancels the pending hand-off.
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void startStoresShowAgainChoiceAndOpensBeatMaker() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TextView tips = welcome.findViewById(R.id.tips);
		// The tips text must not be empty, and the web view's loaded data must hold a phrase from
		// late in the welcome text.
		assertTrue(tips.getText().length() > 0);
		WebView text = welcome.findViewById(R.id.welcometext);
		assertTrue("the whole text, past its first '&#'", shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Share it to the Global"));

		((CheckBox) welcome.findViewById(R.id.checkBoxshow)).setChecked(false);
		ImageView start = welcome.findViewById(R.id.imageButton1);
		start.performClick();

		assertFalse(start.isEnabled());
		assertTrue(PrefsHelper.getKey(welcome, PrefsHelper.WELCOME));
		assertEquals(BeatMakerActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keepingShowAgainTickedLeavesWelcomeOn() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		((CheckBox) welcome.findViewById(R.id.checkBoxshow)).setChecked(true);
		welcome.findViewById(R.id.imageButton1).performClick();
		assertFalse(PrefsHelper.getKey(welcome, PrefsHelper.WELCOME));
	}

	@Test
	public void showInstructionsOpensFaq() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The instructions button must start InstructionActivity.
		welcome.findViewById(R.id.buttoninstruction).performClick();
		assertEquals(InstructionActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}
}
