/*
 * Turns a list of History records into rows of five text columns under a fixed header. It writes
 * them as a CSV file at the root of external storage and returns the file's path. doAction builds
 * the rows and hands them to saveToFile.
 */
package com.cylalin.ui;

import android.content.Context;
import android.os.Environment;

import com.opencsv.CSVWriter;
import com.cylalin.model.History;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CSVForm {
	List<History> lstHistory;

	public CSVForm(Context context, List<History> lstHistory) {
		this.lstHistory = lstHistory;
	}

	public String doAction(String fileName) {
		List<String[]> data = new ArrayList<String[]>();
		int noOfRecords = lstHistory.size();
		int noOfColumns = 5;

		String[] headerArray = { "Date/Time", "Distance", "Time",
				"Average Pace", "Video Name" };
		String[] dataArray = new String[noOfColumns];

		List<String[]> dataArrayList = new ArrayList<String[]>();

		for (int recordCount = 0; recordCount < noOfRecords; recordCount++) {
			int column = 0;
			// column always equals colmnCount, so the if-chain picks the field for each position
			// in turn.
			for (int colmnCount = 0; colmnCount < noOfColumns; colmnCount++) {
				if (column == 0) {
					dataArray[column] = lstHistory.get(recordCount).dateTime;
				} else if (column == 1) {
					// Example: a distance of "3:2mi" becomes "3.2miles".
					dataArray[column] = lstHistory.get(recordCount).distance.replace("mi", "miles").replace(":", ".");
				} else if (column == 2) {
					dataArray[column] = lstHistory.get(recordCount).time;
				} else if (column == 3) {
					// Example: an averagePace of "7.5" parses to 7.5. It formats as "7.50" with a
					// US dot separator and ends as "7:50". A non-numeric pace throws out of
					// doAction, because only saveToFile is inside the try.
					float formatNumber = Float.parseFloat(lstHistory
							.get(recordCount).averagePace);
					String formattedNo = String.format(Locale.US, "%.2f", formatNumber);
					dataArray[column] = formattedNo.replace(".", ":");
				} else if (column == 4) {
					dataArray[column] = lstHistory.get(recordCount).videoName;
				}
				column++;
			}
			dataArrayList.add(dataArray);
			// The list stores array references, so each record needs a fresh array. Otherwise rows
			// would share contents.
			dataArray = new String[noOfColumns];
		}
		data.add(headerArray);
		data.addAll(dataArrayList);

		// The path stays null when writing fails, so callers read a null return as "no file".
		String path = null;
		try {
			path = saveToFile(data, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return path;
	}

	public String saveToFile(List<String[]> data, String fileName)
			throws Exception {
		String path = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + fileName;
		// FileOutputStream creates the file, or overwrites an existing file with the same name.
		FileOutputStream outstream = new FileOutputStream(path);
		OutputStreamWriter outstreamwriter = new OutputStreamWriter(outstream);

		CSVWriter csv = new CSVWriter(outstreamwriter);
		csv.writeAll(data);
		csv.close();
		return path;
	}

}
