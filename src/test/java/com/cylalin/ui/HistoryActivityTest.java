/*
 * Robolectric tests of the history screen, seeded before each test with the same three runs under
 * both List History and ListPRRecords. They cover the lists and CSV shown, the empty state and its
 * warnings, graph totals in miles and kilometres, delete-all with confirmation, and sharing as an
 * image or as CSV. The static helpers build and serialise runs, open the share pop-up and check
 * what was sent. CSVFormTest uses run to build its records.
 */
package com.cylalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalin.model.History;
import com.cylalin.util.SharingOptionsDialog;
import com.cylalin.util.VRSharedPrefs;
import com.google.gson.Gson;
import com.outsideinteractive.cylalin.R;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	private HistoryActivity activity;

	static SharedPreferences prefs() {
		return VRSharedPrefs.getSingleInstance(RuntimeEnvironment.getApplication()).getAppPrefs();
	}

	/**
	 * Fills five fields of a History and leaves the rest at their defaults; the strings are stored
	 * as given, so irregular forms such as "5:00 km" or "8.5" reach the code under test.
	 */
	static History run(String dateTime, String distance, String time, String pace, String video) {
		History history = new History();
		history.dateTime = dateTime;
		history.distance = distance;
		history.time = time;
		history.averagePace = pace;
		history.videoName = video;
		return history;
	}

	/** Two runs on 5 March (one in km), one of over an hour on 7 March. */
	static String runs() {
		// Serialised by Gson as a JSON array, the form seed() stores under both preference keys.
		return new Gson().toJson(Arrays.asList(run("2024-03-05 07:10:00", "3.00 mi", "24:40", "8.13", "Lake"),
				run("2024-03-05 18:00:00", "5:00 km", "41:50", "5.1", "Hills"),
				run("2024-03-07 06:30:00", "2.00 mi", "1:01:10", "30.35", "Coast")));
	}

	@Before
	public void seed() {
		// External storage is created before each test because the CSV writer puts its files
		// there.
		Environment.getExternalStorageDirectory().mkdirs();
		prefs().edit().putString("List History", runs()).putString("ListPRRecords", runs()).commit();
	}

	/**
	 * fromMenu becomes the ClickFromMenu extra, the flag the dashboard's history button sets; the
	 * tests open the screen both ways.
	 */
	private void open(boolean fromMenu) {
		activity = Robolectric.buildActivity(HistoryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("ClickFromMenu", fromMenu))
				.setup().get();
	}

	/**
	 * Runs pending main-looper tasks after the click, so dialogs and view changes posted by the
	 * handler are visible to the next assertion.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the share pop-up and taps one of its buttons. */
	static void share(Activity screen, String heading, int button) {
		screen.findViewById(R.id.btnShare).performClick();
		Dialog popUp = ShadowDialog.getLatestDialog();
		// The heading is checked before tapping, so a wrong dialog fails here rather than at a
		// missing button.
		assertEquals(heading, ((TextView) popUp.findViewById(R.id.heading)).getText());
		popUp.findViewById(button).performClick();
	}

	/**
	 * Requires the next started intent to be ACTION_SEND of the given type, with an EXTRA_STREAM
	 * Uri whose path names an existing file.
	 */
	static File sharedFile(Activity screen, String type) {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(file.exists());
		return file;
	}

	/**
	 * Bytes 1 to 3 spell PNG in a PNG file's signature; byte 0 is skipped because it is not an
	 * ASCII letter.
	 */
	static void assertPng(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals("PNG", new String(bytes, 1, 3, "US-ASCII"));
	}

	/** Shares as CSV: SharingOptionsDialog lists the one app taking text/csv, the chosen one goes back. */
	static void shareCsvThroughApp(Activity screen, String heading, String csvPath) {
		// Registers one fake activity for ACTION_SEND with type text/csv, so the chooser must list
		// exactly one row, labelled by nonLocalizedLabel.
		ResolveInfo app = new ResolveInfo();
		app.nonLocalizedLabel = "Sheets";
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.sheets";
		app.activityInfo.name = "com.example.sheets.Import";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/csv"), app);

		share(screen, heading, R.id.shareCSV);
		// The CSV option opens SharingOptionsDialog for a result instead of sending directly.
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SharingOptionsDialog.class.getName(), pick.intent.getComponent().getClassName());
		SharingOptionsDialog options = Robolectric.buildActivity(SharingOptionsDialog.class, pick.intent).setup().get();
		// The ListView is the first child of the dialog's content view; its row must be a TextView
		// with a top compound drawable, index 1 of getCompoundDrawables.
		ListView apps = (ListView) ((ViewGroup) options.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, apps.getAdapter().getCount());
		TextView cell = (TextView) apps.getAdapter().getView(0, null, apps);
		assertEquals("Sheets", cell.getText());
		assertNotNull(cell.getCompoundDrawables()[1]);
		apps.performItemClick(cell, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());

		// Feeding the dialog's result back must produce an ACTION_SEND aimed at the chosen
		// package, with the CSV file as its stream.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.example.sheets", send.getPackage());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/csv", send.getType());
		assertEquals(csvPath, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void listsRecordsInBothListsAndWritesCsv() throws Exception {
		open(true);
		assertEquals(View.GONE, activity.findViewById(R.id.tvNoHistory).getVisibility());
		assertEquals(3, ((ListView) activity.findViewById(R.id.lvHistory)).getAdapter().getCount());
		ListView second = (ListView) activity.findViewById(R.id.lvHistory1);
		assertEquals(1, second.getHeaderViewsCount());
		assertEquals(4, second.getAdapter().getCount());
		File csv = new File(activity.historyFilePath);
		assertTrue(csv.getName().matches("HistoryRecords\\d+\\.csv"));
		assertEquals(4, Files.readAllLines(csv.toPath()).size());
	}

	@Test
	public void withNoRecordsShowsNoHistoryAndWarnsOnDeleteAndShare() {
		prefs().edit().clear().commit();
		open(false);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoHistory).getVisibility());
		assertFalse(activity.findViewById(R.id.ivGraphView).isEnabled());
		assertFalse(activity.findViewById(R.id.ivColumnView).isEnabled());

		click(R.id.ivDelete);
		assertEquals("There are no record(s) for deleting.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		share(activity, "Share History Records As", R.id.shareImage);
		assertEquals("No Records Found", ShadowToast.getTextOfLatestToast());
		// Resetting between the two shares stops the second assertion from passing on the first
		// toast.
		ShadowToast.reset();
		share(activity, "Share History Records As", R.id.shareCSV);
		assertEquals("No Records Found", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void graphShowsTotalsAndADailyBarInMilesThenKm() {
		open(true);
		click(R.id.ivGraphView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.graphFragment).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.historyTable).getVisibility());
		// 24:40 + 41:50 + 1:01:10: seconds and minutes both carry over
		assertEquals("Total Time: 02:07:40", text(R.id.tvTotalTime));
		// 5 km = 3.106855 mi; paces 8.13, 13.28 and 30.35 min per mile
		assertEquals("Total Distance: 8.11 Miles", text(R.id.tvTotalDistance));
		// The paces average as minutes and seconds: 8:13 + 13:28 + 30:35 = 3136 s, and 3136 / 3 ≈
		// 1045 s = 17:25.
		assertEquals("Average Pace: 17:25 per Mile", text(R.id.tvTotalAveragePace));
		assertEquals("Distance in Miles", text(R.id.tvYAxisTitle));
		assertEquals("2 Day(s) With An Average Distance Of 4.05 Mile(s) Per Day", text(R.id.tvGraphTitle));
		assertBars(6.106855, 2.0);

		click(R.id.ivKm);
		assertEquals("Total Distance: 13.05 km", text(R.id.tvTotalDistance));
		// paces 5:07, 8:22 and 19:00 per km add up in seconds
		assertEquals("Average Pace: 10:50 per km", text(R.id.tvTotalAveragePace));
		assertEquals("Distance in Kilometers", text(R.id.tvYAxisTitle));
		assertEquals("2 Day(s) With An Average Distance Of 6.53 km Per Day", text(R.id.tvGraphTitle));
		assertBars(9.82802, 3.21868);
	}

	/**
	 * The chart is the first child of the graph layout. Its first series must hold one bar per
	 * day, compared to four decimals, and its x labels map positions 1 and 2 to the two day
	 * labels.
	 */
	private void assertBars(double day1, double day2) {
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.garphLayout);
		GraphicalView chart = (GraphicalView) layout.getChildAt(0);
		XYSeries bars = chart.getDataset().getSeriesAt(0);
		assertEquals(2, bars.getItemCount());
		assertEquals(day1, bars.getY(0), 1e-4);
		assertEquals(day2, bars.getY(1), 1e-4);
		assertEquals("{1.0=05-Mar, 2.0=07-Mar}", chart.getRenderer().getXTextLabels().toString());
	}

	@Test
	public void deleteAllClearsBothListsAfterConfirming() {
		open(true);
		click(R.id.ivDelete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to clear history?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prefs().getString("List History", null));
		assertNull(prefs().getString("ListPRRecords", null));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoHistory).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.lvHistory1).getVisibility());
		assertFalse(activity.findViewById(R.id.ivGraphView).isEnabled());
	}

	@Test
	public void sharesGraphAsImageAndBackDeletesTheFiles() throws Exception {
		open(false);
		share(activity, "Share History Records As", R.id.shareImage);
		File image = sharedFile(activity, "image/jpeg");
		assertPng(image);
		File csv = new File(activity.historyFilePath);
		assertTrue(csv.exists());

		activity.onBackPressed();
		assertFalse(image.exists());
		assertFalse(csv.exists());
	}

	@Test
	public void sharesListAsImageAndCsvThroughTheChosenApp() throws Exception {
		open(true);
		share(activity, "Share History Records As", R.id.shareImage);
		File image = sharedFile(activity, "image/jpeg");
		assertEquals(activity.historyImagePath, image.getPath());
		assertPng(image);

		shareCsvThroughApp(activity, "Share History Records As", activity.historyFilePath);
	}
}
