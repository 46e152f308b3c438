/*
 * Opens InstructionActivity and InstructionDetailActivity under Robolectric and checks that the
 * FAQ list's items start the detail page with the right content, and that the brochure banner
 * slides in, opens a web link and slides out. Started activities are taken from the shadow and
 * built by hand, since Robolectric does not launch them on its own.
 */
package com.ixtafen.cocacola.londonbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The FAQ list and its pages, and the brochure banner. */
@RunWith(RobolectricTestRunner.class)
public class InstructionTest {

	@Test
	public void faqListsTenQuestionsAndOpensThePageOfTheTappedOne() throws Exception {
		InstructionActivity faq = Robolectric.buildActivity(InstructionActivity.class).setup().get();
		ListView list = faq.findViewById(R.id.listViewinstructions);
		// Runs whatever setup posted to the main looper before the list is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, list.getAdapter().getCount());
		View last = list.getAdapter().getView(9, null, list);
		assertEquals(faq.getString(R.string.qprivacy), ((TextView) last.findViewById(R.id.title)).getText());

		// The fourth item, position 3, must open faq_4.html, so the pages are numbered from 1.
		shadowOf(list).performItemClick(3);
		Intent intent = shadowOf(faq).getNextStartedActivity();
		assertEquals(InstructionDetailActivity.class.getName(), intent.getComponent().getClassName());

		InstructionDetailActivity page = Robolectric.buildActivity(InstructionDetailActivity.class, intent).setup().get();
		WebView web = page.findViewById(R.id.webViewInstructions);
		assertEquals("file:///android_asset/faq/faq_4.html", shadowOf(web).getLastLoadedUrl());
		try (InputStream in = page.getAssets().open("faq/faq_4.html")) {
			// The \A delimiter makes the whole stream one token, so next() returns the full page.
			String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			assertTrue(html.contains("<html"));
		}

		// The last item loads the privacy URL from the strings instead of an asset page.
		shadowOf(list).performItemClick(9);
		page = Robolectric.buildActivity(InstructionDetailActivity.class, shadowOf(faq).getNextStartedActivity()).setup().get();
		assertEquals(faq.getString(R.string.privacyurl),
				shadowOf((WebView) page.findViewById(R.id.webViewInstructions)).getLastLoadedUrl());
	}

	@Test
	public void brochureBannerSlidesInOpensTheBrochureAndSlidesOut() {
		InstructionActivity faq = Robolectric.buildActivity(InstructionActivity.class).setup().get();
		View brochure = faq.findViewById(R.id.brochure_container);
		assertEquals(View.GONE, brochure.getVisibility());

		faq.findViewById(R.id.samsung_banner).performClick();
		// Nothing draws in this test, so the pre-draw pass is dispatched by hand before the
		// slide-in is checked.
		brochure.getViewTreeObserver().dispatchOnPreDraw();
		assertEquals(View.VISIBLE, brochure.getVisibility());
		assertNotNull("slides in", brochure.getAnimation());

		faq.findViewById(R.id.samsung_discover).performClick();
		Intent browser = shadowOf(faq).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getData().toString().startsWith("http://"));

		faq.findViewById(R.id.samsung_close).performClick();
		Animation slideOut = brochure.getAnimation();
		// Time 0 starts the slide-out; the view must stay visible until it ends.
		slideOut.getTransformation(0, new Transformation());
		assertEquals("visible while it slides", View.VISIBLE, brochure.getVisibility());
		// At 2000 ms the animation is over, and the view must then be gone.
		slideOut.getTransformation(2000, new Transformation());
		assertEquals(View.GONE, brochure.getVisibility());
	}
}
