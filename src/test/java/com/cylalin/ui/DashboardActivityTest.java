/*
 * Robolectric tests of the dashboard. They cover launcher registration and the screen each button
 * starts, mile tiles that set the preview image and the saved resume position, handing a remote
 * race to the ExoPlayer screen, and downloading a course archive chosen in the video library from
 * a local portal server. Each test starts from cleared course fixtures. openWithRecentCourse
 * installs a course and marks it recent, then open builds the activity, looks up the mile pager
 * and runs pending main-looper tasks.
 */
package com.cylalin.ui;

import static com.cylalin.ui.VideoLibraryActivityTest.answerYes;
import static com.cylalin.ui.VideoLibraryActivityTest.choose;
import static com.cylalin.ui.VideoLibraryActivityTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalin.CourseFixtures;
import com.cylalin.VLCApplication;
import com.cylalin.ant.AntDeviceConnection;
import com.cylalin.constants.VRConstants;
import com.cylalin.util.Utils;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.outsideinteractive.cylalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import portal.RunnerPortalServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest extends PortalTestBase implements VRConstants {

	/**
	 * Set by open(); each call replaces it with a freshly built activity, and the helpers always
	 * read the latest one.
	 */
	private DashboardActivity dashboard;
	/**
	 * The mile pager of the current dashboard; tapMile searches only the pages it has attached as
	 * children.
	 */
	private ViewPager miles;

	/**
	 * Clearing before each test stops courses installed by one test from showing up in another.
	 */
	@Before
	public void clear() {
		CourseFixtures.clear();
	}

	private void openWithRecentCourse() throws Exception {
		CourseFixtures.install("Loop", 0, 4, 8);
		// Screenshots are made before the dashboard is built; the preview checks later compare
		// against CourseFixtures.frameGrey for this course.
		VideoLibraryActivity.saveVideoScreenshots("Loop", null);
		prefs().edit().putString("RecentVideoKey", "Loop").commit();
		open();
	}

	private void open() {
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		miles = dashboard.findViewById(R.id.milesList);
		// Runs tasks posted to the main looper during setup, so the pager's pages exist before
		// tapMile looks at them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches a page by its label text, e.g. 1 matches "1"; a mile whose page is not an attached
	 * child is not tapped and nothing fails here.
	 */
	private void tapMile(int number) {
		for (int i = 0; i < miles.getChildCount(); i++) {
			TextView tv = miles.getChildAt(i).findViewById(R.id.tvMiles);
			if (tv.getText().toString().equals("" + number)) {
				tv.performClick();
			}
		}
	}

	/**
	 * Returns the green channel of pixel (16, 16) in the preview bitmap; it throws
	 * ClassCastException if the preview drawable is not a BitmapDrawable.
	 */
	private int previewGrey() {
		ImageView preview = dashboard.findViewById(R.id.videoPreviewImage);
		return Color.green(((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(16, 16));
	}

	/**
	 * Both the dashboard and SnapshotActivity must answer the launcher intent. Then each dashboard
	 * button is clicked and the next started intent must name the expected screen: the library and
	 * run-race screens are started for a result, and the history intent carries
	 * ClickFromMenu=true.
	 */
	@Test
	public void launcherOpensDashboardWhoseButtonsStartTheirScreens() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(
				Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<String> launchers = new ArrayList<String>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			launchers.add(info.activityInfo.name);
		}
		assertTrue(launchers.contains(DashboardActivity.class.getName()));
		assertTrue(launchers.contains(SnapshotActivity.class.getName()));

		// The launcher intent is reused with an explicit class, so the activity is built with the
		// same action and category as a launcher start.
		dashboard = Robolectric.buildActivity(DashboardActivity.class,
				launcher.setClass(app, DashboardActivity.class)).setup().get();
		ShadowActivity shadow = shadowOf(dashboard);
		dashboard.findViewById(R.id.btnVideoLibrary).performClick();
		assertEquals(VideoLibraryActivity.class.getName(), shadow
				.getNextStartedActivityForResult().intent.getComponent().getClassName());
		dashboard.findViewById(R.id.btnRunRace).performClick();
		assertEquals(RunRace.class.getName(), shadow
				.getNextStartedActivityForResult().intent.getComponent().getClassName());
		dashboard.findViewById(R.id.btnHistory).performClick();
		Intent history = shadow.getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertTrue(history.getBooleanExtra("ClickFromMenu", false));

		// buttons and screens are parallel arrays: entry i of one pairs with entry i of the other,
		// so both must change together.
		int[] buttons = { R.id.btnPRRecords, R.id.btnMessages, R.id.btnHelp,
				R.id.btnStrava, R.id.btnSensors };
		Class<?>[] screens = { PRRecords.class, MessagesActivity.class,
				AnswerHelpActivity.class, StravaAccountActivity.class,
				AntDeviceConnection.class };
		for (int i = 0; i < buttons.length; i++) {
			dashboard.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadow.getNextStartedActivity()
					.getComponent().getClassName());
		}
	}

	/**
	 * With isMile unset, the course shows three tiles, and mile 1 gives frame 4 and a saved
	 * position of 4000 ms. After isMile is stored as 2 and the screen reopened, there are four
	 * tiles, and mile 2 gives frame 5 and 5000 ms.
	 */
	@Test
	public void tappingAMileShowsItsImageAndStoresTheResumePosition() throws Exception {
		openWithRecentCourse();
		assertEquals(3, miles.getAdapter().getCount());
		tapMile(1);
		assertEquals(CourseFixtures.frameGrey("Loop", 4), previewGrey());
		assertEquals(4000, prefs().getLong("pos", 0));
		// The position is stored twice: as a long under pos and inside a JSON string under
		// CurrentVideoInformation.
		assertEquals("{\"resumeTime\":4000}", prefs().getString("CurrentVideoInformation", null));

		prefs().edit().putInt("isMile", 2).commit();
		// The activity is rebuilt so the new isMile value is read when it is created.
		open();
		assertEquals(4, miles.getAdapter().getCount());
		tapMile(2);
		assertEquals(CourseFixtures.frameGrey("Loop", 5), previewGrey());
		assertEquals(5000, prefs().getLong("pos", 0));
	}

	/**
	 * With isFromRemoteRace set, a mile tap starts ExoPlayerActivity with course file 1 as vpath
	 * and file 2 as apath. The player must merge them in that order, obey play/pause and the speed
	 * buttons, and drop its media source on destroy.
	 */
	@Test
	public void remoteRaceContinuesInThePlayer() throws Exception {
		openWithRecentCourse();
		prefs().edit().putBoolean("isFromRemoteRace", true).commit();
		tapMile(1);
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(ExoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Utils.getCompleteFilePath("Loop", 1), intent.getStringExtra("vpath"));
		assertEquals(Utils.getCompleteFilePath("Loop", 2), intent.getStringExtra("apath"));

		ActivityController<ExoPlayerActivity> controller = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
		ExoPlayerActivity player = controller.get();
		SimpleExoPlayer exo = ((PlayerView) player.findViewById(R.id.local_player_view)).getPlayer();
		MediaSource[] sources = ((MergingMediaSource) exo.getMediaSource()).getMediaSources();
		assertEquals(Uri.parse(intent.getStringExtra("vpath")), ((ExtractorMediaSource) sources[0]).getUri());
		assertEquals(Uri.parse(intent.getStringExtra("apath")), ((ExtractorMediaSource) sources[1]).getUri());
		assertTrue(exo.getPlayWhenReady());
		Button playPause = player.findViewById(R.id.btnPlayPause);
		playPause.performClick();
		assertEquals("Play", playPause.getText());
		assertEquals(false, exo.getPlayWhenReady());
		// After pausing from the button, the activity's own onPause must keep playWhenReady false;
		// the next click must then show Pause again.
		controller.pause();
		assertEquals(false, exo.getPlayWhenReady());
		playPause.performClick();
		assertEquals("Pause", playPause.getText());
		// Parallel arrays: medium gives speed 2, faster 3 and normal 1; normal comes last, so the
		// loop also checks the return to 1 after a faster speed.
		int[] buttons = { R.id.btnMedium, R.id.btnFaster, R.id.btnNormal };
		float[] speeds = { 2f, 3f, 1f };
		for (int i = 0; i < buttons.length; i++) {
			player.findViewById(buttons[i]).performClick();
			assertEquals(speeds[i], exo.getPlaybackParameters().speed, 0);
		}
		// Stopping and destroying the activity must leave the player with no media source.
		controller.stop().destroy();
		assertEquals(null, exo.getMediaSource());
	}

	/**
	 * Chooses library row 3 and confirms, which must return ProductName HarborLights. Delivering
	 * that result starts a download, and delivering it again while the download runs shows the
	 * busy dialog. The downloaded .oir must match the archive byte for byte, and choosing the same
	 * row later must leave course file 1 on disk and the archive removed.
	 */
	@Test
	public void productNameResultDownloadsTheArchiveForTheLibrary() throws Exception {
		File archives = Files.createTempDirectory("archives").toFile();
		File archive = CourseFixtures.archive(archives, "HarborLights", 0, 4);
		// The inherited server is replaced by one that also serves archives from the temporary
		// folder, and the app is pointed at its base URL through a system property before the
		// dashboard opens.
		server.stop();
		server = new RunnerPortalServer(new File("stubs/portal/portal-data.json"), archives);
		server.start(0);
		System.setProperty("cylalin.server", server.getBaseURL());
		open();
		dashboard.findViewById(R.id.btnVideoLibrary).performClick();
		Intent libraryIntent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
		VideoLibraryActivity library = Robolectric.buildActivity(VideoLibraryActivity.class, libraryIntent).setup().get();
		ListView list = library.findViewById(R.id.videoLibararyList);
		// The library's adapter is not set when setup returns, so the test polls until it is
		// before choosing a row.
		waitFor(() -> list.getAdapter() != null);
		choose(list, 3);
		answerYes();
		Intent result = shadowOf(library).getResultIntent();
		assertEquals("HarborLights", result.getStringExtra("ProductName"));

		VLCApplication app = (VLCApplication) dashboard.getApplication();
		shadowOf(dashboard).receiveResult(libraryIntent, Activity.RESULT_OK, result);
		assertTrue(app.isDownloadInProgress());
		// A second delivery while isDownloadInProgress is still true must show the Download in
		// progress dialog.
		shadowOf(dashboard).receiveResult(libraryIntent, Activity.RESULT_OK, result);
		assertEquals("Download in progress.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Waiting for the flag to clear is what makes the byte comparison below read a finished
		// file.
		waitFor(() -> !app.isDownloadInProgress());
		File downloaded = new File(CONST_VIRTUAL_RUNNER_FOLDER, "HarborLights.oir");
		assertArrayEquals(Files.readAllBytes(archive.toPath()), Files.readAllBytes(downloaded.toPath()));

		// A fresh library with the archive now on disk; the wait ends only when file 1 of the
		// course exists and the .oir archive has been removed.
		library = Robolectric.buildActivity(VideoLibraryActivity.class).setup().get();
		ListView list2 = library.findViewById(R.id.videoLibararyList);
		waitFor(() -> list2.getAdapter() != null);
		choose(list2, 3);
		answerYes();
		waitFor(() -> new File(Utils.getCompleteFilePath("HarborLights", 1)).exists() && !downloaded.exists());
	}
}
