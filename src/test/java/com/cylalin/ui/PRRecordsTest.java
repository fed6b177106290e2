/*
 * Robolectric tests for the PRRecords screen, which reads two preference entries that seed fills
 * with the same runs string from HistoryActivityTest. They check both lists and the CSV file the
 * activity writes, sharing as image and as CSV, and that leaving by the back button deletes both
 * files. They also check the messages shown when storage is missing or the history entry is gone.
 * The share, file and PNG helpers come from HistoryActivityTest.
 */
package com.cylalin.ui;

import static com.cylalin.ui.HistoryActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.outsideinteractive.cylalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PRRecordsTest {

	@Before
	public void seed() {
		// The CSV is written under external storage, so the directory must exist; the second test
		// deletes it to make the save fail.
		Environment.getExternalStorageDirectory().mkdirs();
		// Both keys get the same runs, so records and history agree when the activity starts.
		prefs().edit().putString("List History", HistoryActivityTest.runs())
				.putString("ListPRRecords", HistoryActivityTest.runs()).commit();
	}

	@Test
	public void listsRecordsWritesCsvSharesBothWaysAndBackDeletesTheFiles() throws Exception {
		PRRecords records = Robolectric.buildActivity(PRRecords.class).setup().get();
		// The first list shows three records.
		assertEquals(3, ((ListView) records.findViewById(R.id.lvPRRecords)).getAdapter().getCount());
		ListView second = (ListView) records.findViewById(R.id.lvPRRecords1);
		// With a header view, getAdapter returns a wrapping adapter whose count includes headers,
		// so 4 is the header plus three rows; the CSV also has 4 lines.
		assertEquals(1, second.getHeaderViewsCount());
		assertEquals(4, second.getAdapter().getCount());
		File csv = new File(records.PRFilePath);
		// The file name carries digits after PRRecords, so it is matched by pattern, not by a
		// fixed name.
		assertTrue(csv.getName().matches("PRRecords\\d+\\.csv"));
		assertEquals(4, Files.readAllLines(csv.toPath()).size());

		// Image first: sharedFile takes the file from the share intent with type image/png, and
		// assertPng checks it.
		HistoryActivityTest.share(records, "Share PR Records As", R.id.shareImage);
		File image = HistoryActivityTest.sharedFile(records, "image/png");
		HistoryActivityTest.assertPng(image);
		// Then the CSV share has to point at the path the activity wrote.
		HistoryActivityTest.shareCsvThroughApp(records, "Share PR Records As", records.PRFilePath);

		// goBack finishes the activity and removes both the CSV and the image captured above.
		records.goBack(records.findViewById(R.id.backButton));
		assertTrue(records.isFinishing());
		assertFalse(csv.exists());
		assertFalse(image.exists());
	}

	@Test
	public void sharingTheCsvSaysSoWhenItCouldNotBeSaved() {
		// delete returns true only for an empty directory, so this also checks that nothing else
		// was left in it.
		assertTrue(Environment.getExternalStorageDirectory().delete());
		PRRecords records = Robolectric.buildActivity(PRRecords.class).setup().get();
		HistoryActivityTest.share(records, "Share PR Records As", R.id.shareCSV);
		assertEquals("CSV File Could Not Be Saved", ShadowToast.getTextOfLatestToast());
		// No chooser is started after a failed save.
		assertNull(shadowOf(records).getNextStartedActivityForResult());
	}

	@Test
	public void clearsRecordsWhenHistoryIsGone() {
		// Without the history entry the activity also removes the stored records, shows the empty
		// view and refuses to share.
		prefs().edit().remove("List History").commit();
		PRRecords records = Robolectric.buildActivity(PRRecords.class).setup().get();
		assertNull(prefs().getString("ListPRRecords", null));
		assertEquals(View.VISIBLE, records.findViewById(R.id.tvNoRecords).getVisibility());
		HistoryActivityTest.share(records, "Share PR Records As", R.id.shareCSV);
		assertEquals("No Records Found", ShadowToast.getTextOfLatestToast());
	}
}
