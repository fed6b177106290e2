/*
 * Drives the single ListView inside the Video Library's add-video dialog, replacing its adapter at
 * each step. showLoadOptions shows the two source choices, which the library's own item listener
 * handles. showSDCardVideoList lists .oir archives in the root folder. The account loader posts
 * the device's ANDROID_ID to the IsUserLinked service, whose plain-text reply decides between the
 * stored purchased list and the not-linked message. Tapping a video row hands its name to
 * VideoLibraryActivity.gotoDashboardForDownload.
 */
package com.cylalin.model;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.outsideinteractive.cylalin.R;
import com.cylalin.constants.VRConstants;
import com.cylalin.ui.VideoLibraryActivity;
import com.cylalin.util.Utils;
import com.cylalin.volley.VolleyManager;
import com.cylalin.volley.VolleyResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Fills the add-video popup of the Video Library: the two load options, the
 * archives on the device, or the videos of the device's account.
 */
public class AddVideoHelperClass implements VRConstants, VolleyResponseHandler {

	private VideoLibraryActivity videoLibrary;
	private ListView listView;
	private Dialog dialog;

	public AddVideoHelperClass(VideoLibraryActivity videoLibrary,
			ListView listView, Dialog dialog) {
		this.videoLibrary = videoLibrary;
		this.listView = listView;
		this.dialog = dialog;
	}

	public void showLoadOptions(Activity activity, boolean isBack) {
		// Coming back from a sub-list hides the not-linked message that a failed account check may
		// have shown.
		if (isBack) {
			dialog.findViewById(R.id.tvDeviceNotLinkedMessage).setVisibility(
					View.GONE);
		}
		ArrayList<String> options = new ArrayList<String>();
		options.add(activity.getString(R.string.label_load_from_sd_card));
		options.add(activity.getString(R.string.label_load_from_outside_interactive));
		showList(options, false);
	}

	public void showSDCardVideoList(Activity activity) {
		ArrayList<String> archives = new ArrayList<String>();
		// listFiles returns null when the folder is missing or unreadable, which leaves the list
		// empty.
		File[] files = new File(CONST_VIRTUAL_RUNNER_FOLDER).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".oir")) {
					// The extension is removed so the row shows the bare name, e.g. Trail.oir
					// becomes Trail.
					archives.add(file.getName().replace(".oir", ""));
				}
			}
		}
		showList(archives, true);
	}

	public void loadVideoFromOutsideInteractive(Activity activity,
			ListView listView, Dialog dialog) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", Settings.Secure.getString(
				activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
		// The reply arrives in jSonArrayResponseString with the endpoint tag IsUserLinked.
		new VolleyManager(this, activity, WebServices.getIsUserLinkedURL(), Request.Method.POST,
				"IsUserLinked").stringVolleyManagerRequest(params);
	}

	@Override
	public void jSonArrayResponseString(String response, String endPoint) {
		// Only the text true, after trimming whitespace, counts as linked; any other reply shows
		// the not-linked message.
		if (!"true".equals(response.trim())) {
			videoLibrary.showAccountNotLinkedText();
			return;
		}
		// The names come from the stored preferences, not from the server; a null list shows as
		// empty.
		ArrayList<String> purchased = Utils
				.getPurchasedVideoListFromAppPrefs(videoLibrary);
		showList(purchased != null ? purchased : new ArrayList<String>(), true);
	}

	@Override
	public void jSonArrayResponseNew(JSONObject response, String endPoint) {
	}

	@Override
	public void onError(String message) {
	}

	/**
	 * Shows the names in the popup; video rows hand their name on to the
	 * library, the option rows are left to the library's item listener.
	 */
	private void showList(ArrayList<String> names, final boolean isVideoList) {
		// super.getView reuses convertView, so the listener is set again on each call to point a
		// recycled row at its current name.
		listView.setAdapter(new ArrayAdapter<String>(videoLibrary,
				R.layout.add_video_list_item, R.id.tvItemName, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				final String name = getItem(position);
				// A click listener on the row view consumes the tap, so the ListView's item
				// listener never fires for video rows; option rows leave it in charge.
				if (isVideoList) {
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							videoLibrary.gotoDashboardForDownload(name);
						}
					});
				}
				return row;
			}
		});
	}
}
