/*
 * Checks the Utils helpers that handle course files, using Robolectric for the Android context and
 * shared preferences. One test reads a course's XML back into a VideoXML and another turns mile
 * markers into kilometre markers. Two more compare the purchased list in preferences against
 * folders under CONST_VIDEO_STOREAGE_PATH, and rename a course folder's files.
 * CourseFixtures.clear runs before each test, and the tests that need folders or fixtures create
 * them themselves.
 */
package com.cylalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalin.CourseFixtures;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.MileMarker;
import com.cylalin.model.VideoXML;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsCourseFilesTest implements VRConstants {

	@Before
	public void clear() {
		CourseFixtures.clear();
	}

	@Test
	public void parsesTheCourseXmlOrAnswersNullWithoutIt() throws Exception {
		// The three numbers after the course name come back as the three mile marker positions, as
		// the assertions below on size and on the third marker check.
		CourseFixtures.install("Loop", 0, 4, 8);
		VideoXML xml = Utils.parseXMLFile(Utils.getCompleteFilePath("Loop", 4));
		assertEquals("Loop Course", xml.getName());
		assertEquals("Loop.mp3", xml.getAudioTrack());
		assertEquals(12f, xml.getTotalDuration(), 0);
		assertEquals(1.5f, xml.getVideoCalibration(), 0);
		assertEquals(2f, xml.getTotalDistance(), 0);
		assertEquals(3, xml.getArrMileMarker().size());
		assertEquals(8, xml.getArrMileMarker().get(2).getMarkerPosition());
		// A course that was never installed parses to null rather than throwing.
		assertNull(Utils.parseXMLFile(Utils.getCompleteFilePath("Missing", 4)));
	}

	@Test
	public void kmMarkersAreInterpolatedBetweenMileMarkers() {
		VideoXML xml = new VideoXML();
		// Each km position is interpolated linearly inside its mile span. Km 1 (0.621 mi) gives
		// 0.621 × 100 = 62.1, which becomes 62. Km 2 (1.243 mi) gives 100 + 0.243 × 200 = 148.6,
		// which becomes 149, so values are rounded. The list also opens with the first marker, 0.
		xml.setArrMileMarker(new ArrayList<MileMarker>(Arrays.asList(
				new MileMarker(0), new MileMarker(100), new MileMarker(300))));
		// km 1 = 0.621 mi, km 2 = 1.243 mi, km 3 = 1.864 mi; km 4 lies past the last mile
		assertEquals(Arrays.asList(0, 62, 149, 273), Utils.getKMMarkers(xml));
	}

	@Test
	public void toDownloadIsPurchasedMinusOnDevice() {
		// Alpine is on the device but not purchased, Harbor is both and River is only purchased,
		// so only River is left to download.
		new File(CONST_VIDEO_STOREAGE_PATH, "Alpine").mkdirs();
		new File(CONST_VIDEO_STOREAGE_PATH, "Harbor").mkdirs();
		Utils.storePurchasedVideosListInSharedPrefs(new ArrayList<String>(Arrays.asList("Harbor", "River")),
				RuntimeEnvironment.getApplication());
		ArrayList<String> purchased = Utils.getPurchasedVideoListFromAppPrefs(RuntimeEnvironment.getApplication());
		assertEquals(Arrays.asList("River"),
				Utils.getNotDownlodedVideosFromPurchasedVideos(purchased, RuntimeEnvironment.getApplication()));
		// A null purchased list gives an empty result, not an exception.
		assertTrue(Utils.getNotDownlodedVideosFromPurchasedVideos(null, RuntimeEnvironment.getApplication()).isEmpty());
	}

	@Test
	public void renamingKeepsEachExtensionAndLeavesFolders() throws Exception {
		File folder = new File(CONST_VIDEO_STOREAGE_PATH, "Loop");
		new File(folder, "Miles").mkdirs();
		new File(folder, "clip.m4v").createNewFile();
		new File(folder, "route info.xml").createNewFile();
		// Every file takes the folder's name and keeps its own extension, so "route info.xml"
		// becomes Loop.xml, while the Miles subfolder keeps its name.
		Utils.renameVideoFolderContentsWithoutChangingExt("Loop");
		assertEquals(Arrays.asList("Loop.m4v", "Loop.xml", "Miles"), Arrays.asList(sorted(folder.list())));
	}

	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}
}
