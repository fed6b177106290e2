package com.cylalin.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.outsideinteractive.cylalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest extends PortalTestBase {

	@Test
	public void listsTheServersMessages() throws Exception {
		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		ListView list = messages.findViewById(R.id.lvMessagesList);
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();

		assertEquals(2, list.getChildCount());
		View second = list.getChildAt(1);
		assertEquals("2024-03-20 18:40", ((TextView) second.findViewById(R.id.tvDateTime)).getText().toString());
		assertEquals("New course available in the store: Alpine Meadow.",
				((TextView) second.findViewById(R.id.tvMessage)).getText().toString());
	}
}
