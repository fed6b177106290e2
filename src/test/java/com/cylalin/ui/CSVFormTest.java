/*
 * Robolectric test that writes two history records through CSVForm into external storage and reads
 * the file back with opencsv. It checks the returned path, a fixed header row and how each field
 * is normalised on output.
 */
package com.cylalin.ui;

import static com.cylalin.ui.HistoryActivityTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.opencsv.CSVReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CSVFormTest {

	@Test
	public void writesHeaderAndOneFormattedRowPerRecord() throws Exception {
		// The external storage directory is created first so that CSVForm has a folder to write
		// rows.csv into.
		Environment.getExternalStorageDirectory().mkdirs();
		// The inputs differ from the expected rows: "3.10 mi" becomes "3.10 miles", "5:00 km"
		// becomes "5.00 km", and paces "8.5" and "12.07" become "8:50" and "12:07", so the digits
		// after the point are written as two-digit seconds.
		String path = new CSVForm(RuntimeEnvironment.getApplication(), Arrays.asList(
				run("2024-03-05 07:10:00", "3.10 mi", "24:40", "8.5", "Lake"),
				run("2024-03-07 06:30:00", "5:00 km", "1:01:10", "12.07", "Coast"))).doAction("rows.csv");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "rows.csv").getPath(), path);
		List<String[]> rows = new CSVReader(new FileReader(path)).readAll();
		// Three rows means one header plus exactly one row per record, with nothing extra such as
		// a totals line.
		assertEquals(3, rows.size());
		assertArrayEquals(new String[] { "Date/Time", "Distance", "Time", "Average Pace", "Video Name" }, rows.get(0));
		assertArrayEquals(new String[] { "2024-03-05 07:10:00", "3.10 miles", "24:40", "8:50", "Lake" }, rows.get(1));
		assertArrayEquals(new String[] { "2024-03-07 06:30:00", "5.00 km", "1:01:10", "12:07", "Coast" }, rows.get(2));
	}
}
