/*
 * Robolectric tests for the messages screen, run against the local portal server that
 * PortalTestBase starts before each test. One test waits for the list to be filled from the
 * server, checks the rows, then recreates the activity and waits for the list to load again. The
 * other stops the server first and checks the error alert.
 */
package com.cylalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.outsideinteractive.cylalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest extends PortalTestBase {

	@Test
	public void listsTheServersMessages() throws Exception {
		ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class).setup();
		MessagesActivity messages = controller.get();
		ListView list = messages.findViewById(R.id.lvMessagesList);
		// The adapter appears only after the server answers, so the test polls with waitFor, which
		// also idles the main looper.
		waitFor(() -> list.getAdapter() != null);
		// A ListView builds no child views until it is laid out; populateItems makes Robolectric
		// build them so getChildAt returns rows.
		shadowOf(list).populateItems();

		assertEquals(2, list.getChildCount());
		View second = list.getChildAt(1);
		assertEquals("2024-03-20 18:40", ((TextView) second.findViewById(R.id.tvDateTime)).getText().toString());
		assertEquals("New course available in the store: Alpine Meadow.",
				((TextView) second.findViewById(R.id.tvMessage)).getText().toString());

		// recreate runs a configuration change such as rotation, and the new instance has to load
		// its own adapter with the same two entries.
		ListView rotated = controller.recreate().get().findViewById(R.id.lvMessagesList);
		waitFor(() -> rotated.getAdapter() != null && rotated.getAdapter().getCount() == 2);
	}

	@Test
	public void aFailedLoadIsReported() throws Exception {
		// With the server stopped before setup, the activity's request fails.
		server.stop();
		Robolectric.buildActivity(MessagesActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unable to load messages. Please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The first dialog the activity showed has been dismissed by the time the alert is up.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
	}
}
