/*
 * Robolectric test that builds the help screen and checks that its web view last loaded the
 * help-centre URL. It then checks that tapping the back button finishes the activity.
 */
package com.cylalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.outsideinteractive.cylalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnswerHelpActivityTest {

	@Test
	public void loadsHelpPageAndBackFinishes() {
		AnswerHelpActivity help = Robolectric.buildActivity(AnswerHelpActivity.class).setup().get();
		WebView page = help.findViewById(R.id.wvAnswerHelp);
		assertEquals("https://help-center.example/help", shadowOf(page).getLastLoadedUrl());

		// isFinishing is read straight after the click, so the button's handler must finish the
		// activity synchronously.
		help.findViewById(R.id.backButton).performClick();
		assertTrue(help.isFinishing());
	}
}
