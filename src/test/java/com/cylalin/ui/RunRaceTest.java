/*
 * Robolectric tests for the RunRace race list served by the portal. Helpers open the activity and
 * wait for its list, click a view inside a row, create a folder with an empty .m4v so a video
 * counts as downloaded, and wait for an alert text or for the activation pop-up with its prefilled
 * code. The tests cover the rules for playing, downloading and submitting a race, and check the
 * shared preferences each step leaves behind.
 */
package com.cylalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalin.CourseFixtures;
import com.cylalin.constants.VRConstants;
import com.cylalin.util.VRSharedPrefs;
import com.outsideinteractive.cylalin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RunRaceTest extends PortalTestBase {

	/**
	 * Replaced on each open, so taps always act on the latest activity instance and its list.
	 */
	private RunRace runRace;
	private ListView races;

	private static SharedPreferences prefs() {
		return VRSharedPrefs.getSingleInstance(RuntimeEnvironment.getApplication()).getAppPrefs();
	}

	@Before
	public void clear() {
		CourseFixtures.clear();
	}

	private void open() throws Exception {
		runRace = Robolectric.buildActivity(RunRace.class).setup().get();
		// The race list uses the lvPRRecords id.
		races = runRace.findViewById(R.id.lvPRRecords);
		waitFor(() -> races.getAdapter() != null);
		// Rows exist only after populateItems; tap depends on them.
		shadowOf(races).populateItems();
	}

	private void tap(int row, int id) {
		races.getChildAt(row).findViewById(id).performClick();
	}

	private static void download(String video) throws Exception {
		// An empty <video>.m4v in a folder named after the video is enough for the screen to treat
		// the video as downloaded in these tests.
		File folder = new File(VRConstants.CONST_VIDEO_STOREAGE_PATH, video);
		folder.mkdirs();
		new File(folder, video + ".m4v").createNewFile();
	}

	/**
	 * Reads the preferences XML file itself, so a test can check what reached disk and not only
	 * the in-memory values.
	 */
	private static String onDisk() throws Exception {
		return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getDataDir(),
				"shared_prefs/VirtualRunnerPrefs.xml").toPath()));
	}

	private static void waitForAlert(String text) throws Exception {
		// contains lets the alert carry more text than the expected fragment, such as a date or a
		// reason.
		waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
	}

	private static Dialog waitForActivationPopUp(String accessKey) throws Exception {
		// Only the activation pop-up has the code field, so this tells it apart from earlier
		// dialogs; the field comes prefilled with the race's access code.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ed_code) != null);
		Dialog popUp = ShadowDialog.getLatestDialog();
		assertEquals(accessKey, ((EditText) popUp.findViewById(R.id.ed_code)).getText().toString());
		return popUp;
	}

	@Test
	public void listsServerRacesOrCachedOnesAndOpensWebsiteAndContact() throws Exception {
		open();
		// The portal data has three races; row 1 is Canyon Trail Half.
		assertEquals(3, races.getAdapter().getCount());
		assertEquals("Canyon Trail Half", ((TextView) races.getChildAt(1).findViewById(R.id.tvRaceName)).getText());

		tap(0, R.id.imWebsite);
		// The website icon opens the race URL with ACTION_VIEW.
		Intent web = shadowOf(runRace).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://harborlights10k.example", web.getDataString());
		tap(0, R.id.imContact);
		// The contact icon starts a chooser; the mail intent is in its EXTRA_INTENT, a mailto
		// addressed to the race contact.
		Intent mail = shadowOf(runRace).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getScheme());
		assertEquals("races@harborlights10k.example", mail.getData().getSchemeSpecificPart());

		// With the server down, and later with no active network, a new screen still lists the
		// same three races, and the loading dialog is closed.
		server.stop();
		open();
		assertFalse(runRace.loadingDialog.isShowing());
		assertEquals(3, races.getAdapter().getCount());
		shadowOf((ConnectivityManager) runRace.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		assertEquals(3, races.getAdapter().getCount());
		// The server is started again on a new free port before the test ends.
		server.start(0);
	}

	@Test
	public void runRaceNeedsTheVideoTheStartWindowAndAValidAccessCode() throws Exception {
		// Only HarborLights and NewYearMarathon are on disk. So row 1 lacks its video, row 2
		// cannot start before 2099-01-01, and only row 0 passes both checks.
		download("HarborLights");
		download("NewYearMarathon");
		open();
		tap(1, R.id.tvRaceName);
		waitForAlert("You have not yet downloaded this video");
		tap(2, R.id.tvRaceDate);
		waitForAlert("This race is not available to be started until 2099-01-01");

		// Row 0 opens the pop-up prefilled with HL-4711; an empty code asks for one, HL-0000 is
		// refused, HL-4711 is accepted.
		tap(0, R.id.imPlay);
		Dialog popUp = waitForActivationPopUp("HL-4711");
		EditText code = popUp.findViewById(R.id.ed_code);
		code.setText("");
		popUp.findViewById(R.id.run_race).performClick();
		waitForAlert("Please enter the access code");
		code.setText("HL-0000");
		popUp.findViewById(R.id.run_race).performClick();
		waitForAlert("You have entered wrong access code");
		code.setText("HL-4711");
		popUp.findViewById(R.id.run_race).performClick();
		// Acceptance is seen by isFromRemoteRace; the pop-up closes and the video, race id, code
		// and race JSON are stored, and the video is added to RUNRACEARRAY.
		waitFor(() -> prefs().getBoolean("isFromRemoteRace", false));
		assertFalse(popUp.isShowing());
		assertEquals("HarborLights", prefs().getString("RecentVideoKey", null));
		assertEquals("1", prefs().getString("raceId", null));
		assertEquals("HL-4711", prefs().getString("activationCode", null));
		assertTrue(prefs().getString("CURRENTRACE", "").contains("\"raceId\":\"1\""));
		assertEquals(Collections.singleton("HarborLights"), prefs().getStringSet("RUNRACEARRAY", null));

		// Once Canyon Trail is on disk, row 1 starts with its prefilled code and raceId becomes 2.
		download("CanyonTrail");
		tap(1, R.id.imPlay);
		waitForActivationPopUp("CT-2024").findViewById(R.id.run_race).performClick();
		waitFor(() -> "2".equals(prefs().getString("raceId", null)));

		// When lastPlayedVideo names the row's video, tapping it shows a dialog offering to
		// continue or clear the race.
		prefs().edit().putString("lastPlayedVideo", "HarborLights").commit();
		tap(0, R.id.tvRaceVideo);
		AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Continue Race", pending.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("Clear Race State", pending.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void downloadValidatesThenReturnsTheProductName() throws Exception {
		download("HarborLights");
		open();
		tap(0, R.id.imdownload);
		// A video already on disk cannot be downloaded again.
		waitForAlert("video is already downloaded");

		// Downloading row 1 also asks for the code, then finishes the activity with ProductName
		// set to the video name.
		tap(1, R.id.imdownload);
		waitForActivationPopUp("CT-2024").findViewById(R.id.run_race).performClick();
		waitFor(runRace::isFinishing);
		assertEquals("CanyonTrail", shadowOf(runRace).getResultIntent().getStringExtra("ProductName"));
	}

	@Test
	public void submittedFinishTimeIsSavedAndItsCodeIsUsedUp() throws Exception {
		download("HarborLights");
		// One unsubmitted result; each NOTSAVEDRECORD entry is video, race id, access code and
		// finish time, comma separated.
		prefs().edit().putStringSet("NOTSAVEDARRAY", Collections.singleton("HarborLights"))
				.putStringSet("SAVEDARRAY", Collections.emptySet()).putStringSet("RUNRACEARRAY", Collections.emptySet())
				.putStringSet("NOTSAVEDRECORD", Collections.singleton("HarborLights,1,HL-0000,00:45:12")).commit();
		open();
		// With code HL-0000 the server rejects the result with reason invalid. A second tap opens
		// a new alert, so the record can still be resubmitted.
		tap(0, R.id.imStatus);
		waitForAlert("Race results were not submitted: invalid");
		AlertDialog rejected = ShadowAlertDialog.getLatestAlertDialog();
		tap(0, R.id.imStatus);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != rejected);

		// With HL-4711 the result is accepted: the video moves from NOTSAVEDARRAY to SAVEDARRAY,
		// the record is removed and the code no longer appears in the prefs file.
		prefs().edit().putStringSet("NOTSAVEDRECORD", Collections.singleton("HarborLights,1,HL-4711,00:45:12")).commit();
		open();
		tap(0, R.id.imStatus);
		waitForAlert("Race results have been submitted");
		assertEquals(Collections.singleton("HarborLights"), prefs().getStringSet("SAVEDARRAY", null));
		assertTrue(prefs().getStringSet("NOTSAVEDARRAY", null).isEmpty());
		assertTrue(prefs().getStringSet("NOTSAVEDRECORD", null).isEmpty());
		assertFalse(onDisk().contains("HL-4711"));

		// The code used by the submitted result is refused when the race is played again.
		tap(0, R.id.imPlay);
		waitForActivationPopUp("HL-4711").findViewById(R.id.run_race).performClick();
		waitForAlert("This activation code has already been used");
		// Binding position 1 into row 0's recycled view must remove row 0's status click listener.
		assertFalse(races.getAdapter().getView(1, races.getChildAt(0), races).findViewById(R.id.imStatus).hasOnClickListeners());
	}
}
