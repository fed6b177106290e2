/*
 * Home screen that reloads the recent video's preview image and marker list on every resume and
 * routes menu buttons to the other screens. The recent video comes from the RecentVideoKey
 * preference; Utils.getCompleteFilePath with 3 gives the path decoded as the image and with 4 the
 * path parsed as XML. Library and race screens are started for a result, and any RESULT_OK
 * carrying a ProductName starts a download. That goes through the static download method, which
 * ShopActivity also calls and which allows one download at a time through VLCApplication's flag.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.outsideinteractive.cylalin.R;
import com.cylalin.VLCApplication;
import com.cylalin.adapters.MilesListAdapter;
import com.cylalin.ant.AntDeviceConnection;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.MileMarker;
import com.cylalin.model.VideoXML;
import com.cylalin.util.PagingOnOffViewPager;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;

import java.util.ArrayList;

/**
 * The launcher screen: the recent video with its mile list, and the way to
 * every other screen.
 */
public class DashboardActivity extends Activity implements VRConstants {

	/**
	 * onActivityResult does not distinguish these codes; both screens lead to the same download
	 * handling.
	 */
	private static final int REQUEST_VIDEO_LIBRARY = 1;
	private static final int REQUEST_RUN_RACE = 2;

	private VRSharedPrefs appPrefs;
	private ImageView videoPreviewImage;
	private PagingOnOffViewPager milesList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		appPrefs = VRSharedPrefs.getSingleInstance(this);
		videoPreviewImage = (ImageView) findViewById(R.id.videoPreviewImage);
		milesList = (PagingOnOffViewPager) findViewById(R.id.milesList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading in onResume picks up a recent video or distance unit changed on another
		// screen.
		loadRecentVideo();
	}

	/**
	 * Shows the recent video's preview image and its mile (or km) markers.
	 */
	private void loadRecentVideo() {
		String recentVideo = appPrefs.getAppPrefs().getString("RecentVideoKey",
				null);
		VideoXML videoXml = recentVideo == null ? null : Utils
				.parseXMLFile(Utils.getCompleteFilePath(recentVideo, 4));
		// No recent video or an unparsable XML clears both views, so nothing of an earlier video
		// stays shown.
		if (videoXml == null) {
			videoPreviewImage.setImageBitmap(null);
			milesList.setAdapter(null);
			return;
		}
		videoPreviewImage.setImageBitmap(BitmapFactory.decodeFile(Utils
				.getCompleteFilePath(recentVideo, 3)));
		ArrayList<Integer> markers = new ArrayList<Integer>();
		// isMile defaults to 1; with miles the marker positions come straight from the XML,
		// otherwise Utils.getKMMarkers derives them.
		if (appPrefs.getAppPrefs().getInt("isMile", 1) == 1) {
			for (MileMarker marker : videoXml.getArrMileMarker()) {
				markers.add(marker.getMarkerPosition());
			}
		} else {
			markers = Utils.getKMMarkers(videoXml);
		}
		// An empty marker list sets no adapter rather than an empty one.
		milesList.setAdapter(markers.isEmpty() ? null : new MilesListAdapter(
				this, markers.size(), markers));
	}

	public void onMenuClick(View v) {
		switch (v.getId()) {
		case R.id.btnVideoLibrary:
			startActivityForResult(new Intent(this, VideoLibraryActivity.class),
					REQUEST_VIDEO_LIBRARY);
			break;
		case R.id.btnRunRace:
			startActivityForResult(new Intent(this, RunRace.class),
					REQUEST_RUN_RACE);
			break;
		case R.id.btnHistory:
			startActivity(new Intent(this, HistoryActivity.class).putExtra(
					"ClickFromMenu", true));
			break;
		case R.id.btnPRRecords:
			Utils.startActivity(this, PRRecords.class);
			break;
		case R.id.btnMessages:
			Utils.startActivity(this, MessagesActivity.class);
			break;
		case R.id.btnHelp:
			Utils.startActivity(this, AnswerHelpActivity.class);
			break;
		case R.id.btnStrava:
			Utils.startActivity(this, StravaAccountActivity.class);
			break;
		case R.id.btnSensors:
			Utils.startActivity(this, AntDeviceConnection.class);
			break;
		}
	}

	/**
	 * Resumes the recent race video in the player.
	 */
	public void continueRace() {
		Intent intent = new Intent(this, ExoPlayerActivity.class);
		// The audio path uses the same kind 2 path that VLCApplication.getObjPlayer opens.
		intent.putExtra("vpath", Utils.getVideoPath(this));
		intent.putExtra("apath", Utils.getCompleteFilePath(appPrefs
				.getAppPrefs().getString("RecentVideoKey", null), 2));
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without a ProductName, such as a plain back press, start nothing.
		if (resultCode == RESULT_OK && data != null
				&& data.getStringExtra("ProductName") != null) {
			download(this, data.getStringExtra("ProductName"));
		}
	}

	/**
	 * Starts the download of a product's archive, one at a time.
	 */
	public static void download(Activity activity, String productName) {
		// Relies on the application object being a VLCApplication; any other class makes this cast
		// throw ClassCastException.
		VLCApplication app = (VLCApplication) activity.getApplicationContext();
		// On the main thread this check and the flag set at the start of downloadProduct run back
		// to back, so a second call sees the flag.
		if (app.isDownloadInProgress()) {
			Utils.showAlertDialog(activity, "Please wait",
					"Download in progress.").show();
		} else {
			app.downloadProduct(productName);
		}
	}
}
