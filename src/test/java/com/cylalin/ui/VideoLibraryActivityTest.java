/*
 * Robolectric tests for the video library. They cover its sectioned list of courses on the device,
 * archives ready to install and store entries, installing archives, edit mode, the add-video
 * pop-up and disk cleanup. CourseFixtures creates installed courses and zip archives; frameGrey
 * gives the grey expected at a second of a course and greyOf reads it from a snapshot, so
 * extracted snapshots can be matched to their frames. The static helpers are shared with other
 * tests, and implementing VRConstants puts its folder paths in scope.
 */
package com.cylalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cylalin.CourseFixtures;
import com.cylalin.constants.VRConstants;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;
import com.outsideinteractive.cylalin.R;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoLibraryActivityTest extends PortalTestBase implements VRConstants {

	private VideoLibraryActivity library;
	private ListView list;

	static SharedPreferences prefs() {
		return VRSharedPrefs.getSingleInstance(RuntimeEnvironment.getApplication()).getAppPrefs();
	}

	/**
	 * Reads adapter items, headings and rows alike, without building views.
	 */
	static List<Object> items(ListView list) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i));
		}
		return items;
	}

	/** Taps a row of the library (a video to download asks first: Yes). */
	static void choose(ListView list, int position) {
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
	}

	static void answerYes() {
		// Idling after Yes runs the work the click posted before the test checks its result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void clear() {
		CourseFixtures.clear();
	}

	private void open() throws Exception {
		library = Robolectric.buildActivity(VideoLibraryActivity.class).setup().get();
		list = library.findViewById(R.id.videoLibararyList);
		waitFor(() -> list.getAdapter() != null);
	}

	@Test
	public void listsSectionsAndShowsTheChosenVideo() throws Exception {
		CourseFixtures.install("RiversideLoop", 0, 4, 8);
		CourseFixtures.install("Zeta", 0, 4);
		prefs().edit().putInt("newVideoCount", 1).commit();
		open();
		// Order is: heading, the two installed courses, heading, the portal's downloadable course,
		// heading, then the store line with the new count.
		assertEquals(Arrays.asList("Available on Device", "RiversideLoop", "Zeta", "Available to Download",
				"HarborLights", "Available in Store", "1 new video(s) available"), items(list));
		// The free space is the runner folder's free space formatted by Utils.getFileSize.
		assertEquals("Approx. " + Utils.getFileSize(new File(CONST_VIRTUAL_RUNNER_FOLDER).getFreeSpace()) + " free",
				((TextView) library.findViewById(R.id.tvSpaceAvailable)).getText().toString());
		// The first installed course is selected at start.
		assertEquals("RiversideLoop Course", ((TextView) library.findViewById(R.id.tvVideoName)).getText());

		// Position 2 is Zeta; choosing it shows its name, description and a 48-pixel-wide preview.
		choose(list, 2);
		assertEquals("Zeta Course", ((TextView) library.findViewById(R.id.tvVideoName)).getText());
		assertEquals("About Zeta", ((TextView) library.findViewById(R.id.tvVideoDescription)).getText());
		ImageView preview = library.findViewById(R.id.previewImage);
		assertEquals(48, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

		((Switch) library.findViewById(R.id.milesKMSwitch)).setChecked(true);
		// Checking the switch stores isMile as 2.
		assertEquals(2, prefs().getInt("isMile", 1));
	}

	@Test
	public void choosingADownloadedArchiveExtractsRenamesAndSnapshotsIt() throws Exception {
		CourseFixtures.archive(new File(CONST_VIRTUAL_RUNNER_FOLDER), "HarborLights", 0, 4, 8);
		open();
		// With nothing installed, position 1 holds the empty-section line, so HarborLights is at
		// position 3.
		choose(list, 3);
		answerYes();
		// Done once HarborLights is the first device entry.
		waitFor(() -> "HarborLights".equals(list.getAdapter().getItem(1)));
		File folder = new File(CONST_VIDEO_STOREAGE_PATH, "HarborLights");
		assertEquals(Arrays.asList("HarborLights.jpg", "HarborLights.m4v", "HarborLights.mp3", "HarborLights.txt",
				"HarborLights.xml", "Miles"), Arrays.asList(sorted(folder.list())));
		assertFalse(new File(CONST_VIRTUAL_RUNNER_FOLDER, "HarborLights.oir").exists());
		// Mile snapshots are matched to frames at 0, 4 and 8 s, km snapshots at 0, 2, 5 and 7 s,
		// and there is no fifth km snapshot.
		int[] mileSeconds = { 0, 4, 8 }, kmSeconds = { 0, 2, 5, 7 };
		for (int i = 0; i < mileSeconds.length; i++) {
			assertEquals(CourseFixtures.frameGrey("HarborLights", mileSeconds[i]), CourseFixtures.greyOf(new File(folder, "Miles/Mile_" + i + ".jpg")));
		}
		for (int i = 0; i < kmSeconds.length; i++) {
			assertEquals(CourseFixtures.frameGrey("HarborLights", kmSeconds[i]), CourseFixtures.greyOf(new File(folder, "Miles/KM_" + i + ".jpg")));
		}
		assertFalse(new File(folder, "Miles/KM_4.jpg").exists());
	}

	@Test
	public void aCutArchiveIsKeptAndOneLackingAFileStillInstalls() throws Exception {
		File dir = new File(CONST_VIRTUAL_RUNNER_FOLDER), harbor = CourseFixtures.archive(dir, "HarborLights", 0, 4);
		byte[] whole = Files.readAllBytes(harbor.toPath());
		// Halving the bytes makes the HarborLights zip unreadable; after the failed install the
		// archive is still on disk.
		Files.write(harbor.toPath(), Arrays.copyOf(whole, whole.length / 2));
		// RiversideLoop lacks its video but still installs, just without mile snapshots.
		new ZipFile(CourseFixtures.archive(dir, "RiversideLoop", 0, 4)).removeFile("RiversideLoop/course.m4v");
		open();
		Object shown = list.getAdapter();
		choose(list, 3);
		answerYes();
		// A new adapter instance shows the list was rebuilt after the failed attempt.
		waitFor(() -> list.getAdapter() != shown);
		assertTrue(harbor.exists());
		choose(list, 4);
		answerYes();
		waitFor(() -> "RiversideLoop".equals(list.getAdapter().getItem(1)));
		assertFalse(new File(CONST_VIDEO_STOREAGE_PATH, "RiversideLoop/Miles/Mile_0.jpg").exists());
		harbor.delete();
		// A new HarborLights archive without its xml installs.
		new ZipFile(CourseFixtures.archive(dir, "HarborLights", 0, 4)).removeFile("HarborLights/course.xml");
		choose(list, 3);
		answerYes();
		waitFor(() -> "HarborLights".equals(list.getAdapter().getItem(1)));
	}

	@Test
	public void theListIsBuiltAgainWhenRecreatedOrOffline() throws Exception {
		CourseFixtures.install("Zeta", 0, 4);
		ActivityController<VideoLibraryActivity> controller = Robolectric.buildActivity(VideoLibraryActivity.class).setup();
		list = controller.get().findViewById(R.id.videoLibararyList);
		waitFor(() -> list.getAdapter() != null);
		// The list is compared after recreate and after a fresh open, both with the server
		// stopped.
		List<Object> shown = items(list);
		server.stop();
		list = controller.recreate().get().findViewById(R.id.videoLibararyList);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(shown, items(list));
		open();
		assertEquals(shown, items(list));
	}

	@Test
	public void editModeDeletesVideosAndWarnsOfAPendingRace() throws Exception {
		new File(CONST_VIDEO_STOREAGE_PATH, "Alpine").mkdirs();
		new File(CONST_VIDEO_STOREAGE_PATH, "Harbor").mkdirs();
		// Harbor is the last played video of a remote race; Alpine is the recent video.
		prefs().edit().putString("lastPlayedVideo", "Harbor").putBoolean("isFromRemoteRace", true)
				.putString("RecentVideoKey", "Alpine").commit();
		open();
		library.findViewById(R.id.btnEditList).performClick();
		shadowOf(list).populateItems();
		// Row 1 is Alpine; deleting it removes its folder and clears RecentVideoKey, which named
		// it.
		list.getChildAt(1).findViewById(R.id.btnDelete).performClick();
		assertEquals("Delete Video?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answerYes();
		assertFalse(new File(CONST_VIDEO_STOREAGE_PATH, "Alpine").exists());
		assertEquals(null, prefs().getString("RecentVideoKey", null));

		shadowOf(list).populateItems();
		// Edit mode survives the refresh. Deleting Harbor warns of the pending race, removes its
		// folder, sets lastPlayedVideo to an empty string and clears the remote race flag.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.btnDelete).getVisibility());
		list.getChildAt(1).findViewById(R.id.btnDelete).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("You have a pending saved race"));
		answerYes();
		assertFalse(new File(CONST_VIDEO_STOREAGE_PATH, "Harbor").exists());
		assertEquals("", prefs().getString("lastPlayedVideo", null));
		assertFalse(prefs().getBoolean("isFromRemoteRace", true));
		// With no courses left, the device section shows the placeholder.
		assertEquals("No courses available", list.getAdapter().getItem(1));
	}

	@Test
	public void addVideoPopupLoadsFromTheDeviceOrTheLinkedAccount() throws Exception {
		CourseFixtures.archive(new File(CONST_VIRTUAL_RUNNER_FOLDER), "RiversideLoop", 0, 4);
		open();
		library.findViewById(R.id.btnAddVideo).performClick();
		Dialog popUp = ShadowDialog.getLatestDialog();
		ListView videos = popUp.findViewById(R.id.videoList);
		assertEquals(Arrays.asList("Load from SD Card", "Load from my account"), items(videos));

		// The account source lists this device's courses from the portal.
		choose(videos, 1);
		waitFor(() -> items(videos).equals(Arrays.asList("HarborLights", "RiversideLoop")));
		// An ANDROID_ID the data file does not register makes the account source show the
		// not-linked message; going back hides it.
		Settings.Secure.putString(library.getContentResolver(), Settings.Secure.ANDROID_ID, "not-linked");
		popUp.findViewById(R.id.backButtonSection).performClick();
		choose(videos, 1);
		View notLinked = popUp.findViewById(R.id.tvDeviceNotLinkedMessage);
		waitFor(() -> notLinked.getVisibility() == View.VISIBLE);

		popUp.findViewById(R.id.backButtonSection).performClick();
		assertEquals(View.GONE, notLinked.getVisibility());
		// The SD card source lists archives in the runner folder; clicking RiversideLoop installs
		// it.
		choose(videos, 0);
		assertEquals(Arrays.asList("RiversideLoop"), items(videos));
		shadowOf(videos).populateItems();
		videos.getChildAt(0).performClick();
		waitFor(() -> "RiversideLoop".equals(list.getAdapter().getItem(1)));
		assertTrue(new File(Utils.getCompleteFilePath("RiversideLoop", 1)).exists());
	}

	@Test
	public void reclaimsDiskSpaceAndOpensTheStoreOnlyOnline() throws Exception {
		File extract = new File(CONST_VIDEO_STOREAGE_PATH);
		// Loop has a video and Broken does not; the runner folder also holds a Snapshots folder,
		// an archive and a stray file.
		new File(extract, "Loop").mkdirs();
		new File(extract, "Loop/Loop.m4v").createNewFile();
		new File(extract, "Broken").mkdirs();
		new File(CONST_VIRTUAL_RUNNER_FOLDER, "Snapshots").mkdirs();
		new File(CONST_VIRTUAL_RUNNER_FOLDER, "Kept.oir").createNewFile();
		new File(CONST_VIRTUAL_RUNNER_FOLDER, "stale.tmp").createNewFile();
		open();
		library.findViewById(R.id.btnReclaim).performClick();
		waitFor(() -> "Disk space reclaimed successfully.".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Afterwards only Extract and the archive stay in the runner folder, and only Loop stays
		// under Extract.
		assertEquals(Arrays.asList("Extract", "Kept.oir"), Arrays.asList(sorted(new File(CONST_VIRTUAL_RUNNER_FOLDER).list())));
		assertEquals(Arrays.asList("Loop"), Arrays.asList(extract.list()));

		// The last item opens the store when online; offline it shows an alert and starts nothing.
		choose(list, list.getAdapter().getCount() - 1);
		assertEquals(ShopActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
		shadowOf((ConnectivityManager) library.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		choose(list, list.getAdapter().getCount() - 1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("You do not have internet connectivity"));
		assertEquals(null, shadowOf(library).getNextStartedActivity());
	}

	/**
	 * Sorts in place and returns the same array, so the order File.list returns does not affect
	 * comparisons.
	 */
	static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}
}
