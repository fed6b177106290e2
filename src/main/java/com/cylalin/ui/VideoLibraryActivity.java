/*
 * Builds the video library screen: it makes sure the download folder exists, shows the free space,
 * and asks the server for purchased products with a POST carrying the device's ANDROID_ID. The
 * answer, or the list cached in shared preferences when there is no answer, goes to
 * createVideoListWithSections, which fills a three-section list of videos on the device, videos to
 * download and a store row. onItemClick maps a tapped position back to one of those sections, by
 * counting rows the same way, to show a preview, offer a download or open the shop. A confirmed
 * download either extracts an .oir archive already on disk in a background task and rebuilds the
 * list, or returns the product name to the caller. Edit mode is a static flag shared with the
 * adapter, and the miles/km switch is kept in preferences.
 */
package com.cylalin.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Request;
import com.outsideinteractive.cylalin.R;
import com.cylalin.VLCApplication;
import com.cylalin.adapters.VideoLibrarySectionedListAdapter;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.AddVideoHelperClass;
import com.cylalin.model.MileMarker;
import com.cylalin.model.VideoXML;
import com.cylalin.model.WebServices;
import com.cylalin.outsideinteractive.VideoSnapshot;
import com.cylalin.util.ConnectionDetector;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;
import com.cylalin.util.WebServiceHandler;
import com.cylalin.volley.VolleyManager;
import com.cylalin.volley.VolleyResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VolleyManager calls back into jSonArrayResponseString or onError for the purchased-products
 * request, and this class also handles clicks on the library list.
 */
public class VideoLibraryActivity extends Activity implements VRConstants,
		AdapterView.OnItemClickListener, VolleyResponseHandler {

	private VRSharedPrefs appPrefs;
	/**
	 * Rebuilt on each list refresh: the device list from the storage directory, the download list
	 * derived by Utils from the purchased list.
	 */
	private ArrayList<String> availableOnDeviceVideoList,
			availableToDownloadVideoList, arrPurchasedVideos;
	private TextView tvSpaceAvailable, tvDeviceNotLinkedMessage;
	private Switch milesKMSwitch;
	private ImageView previewImage, btnAddVideos, btnEditList;
	private TextView tvVideoName, tvVideoDescription;
	private ListView videoLibraryList;
	private VideoLibrarySectionedListAdapter mAdapter;
	/**
	 * Read once in onCreate with a default of 0; a value above 0 turns the store row into a count
	 * message.
	 */
	private int newVideosInStoreCount = 0;
	private String uuid;
	private ConnectionDetector connectionDetector;
	private Dialog addVideoDialog = null;
	private ListView mAddVideoList = null;

	private ProgressBar pbLoader;
	/**
	 * Set by back, goBack and onDestroy; createVideoListWithSections checks it so the welcome
	 * dialog is not shown while the activity is closing.
	 */
	private boolean isFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_library);

		appPrefs = VRSharedPrefs.getSingleInstance(this);
		newVideosInStoreCount = appPrefs.getAppPrefs().getInt("newVideoCount",
				0);

		uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		initUI();

		// mkdir creates only the last folder and its result is not checked; getFreeSpace returns 0
		// when the path does not exist.
		File videoDownloadFolder = new File(CONST_VIRTUAL_RUNNER_FOLDER);
		if (!videoDownloadFolder.exists()) {
			videoDownloadFolder.mkdir();
		}

		long freeSpaceAvailable = videoDownloadFolder.getFreeSpace();

		tvSpaceAvailable.setText(String.format(getResources().getString(
				R.string.label_approx_memory_space),
				Utils.getFileSize(freeSpaceAvailable)));

		// A fresh start queries the server; a recreated activity skips the network and rebuilds
		// from the cached purchase list by passing a null response.
		if (savedInstanceState == null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", uuid));

			new VolleyManager(this, this,
					WebServices.getPurchasedProductsURL(),
					Request.Method.POST, "FetchPurchasedProductsDetails")
					.stringVolleyManagerRequest(params);
		} else {
			jSonArrayResponseString(null, "FetchPurchasedProductsDetails");
		}
	}

	@Override
	public void jSonArrayResponseString(String response, String requestName) {
		// Other request names are ignored.
		if (requestName.equals("FetchPurchasedProductsDetails")) {
			if (response != null) {
				try {
					// The body must be a JSON array of strings; it is cached in preferences so the
					// offline and recreated paths can reuse it.
					JSONArray array = new JSONArray(response);
					int len = array.length();
					arrPurchasedVideos = new ArrayList<String>();
					for (int i = 0; i < len; i++) {
						arrPurchasedVideos.add(array.getString(i));
					}
					Utils.storePurchasedVideosListInSharedPrefs(
							arrPurchasedVideos, VideoLibraryActivity.this);
					createVideoListWithSections(arrPurchasedVideos);
					btnEditList.setEnabled(true);
				} catch (JSONException e) {
					Log.d("FetchPurchasedProductsDetails Error : ", "JsonException" + e);
					arrPurchasedVideos = new ArrayList<String>();
					createVideoListWithSections(arrPurchasedVideos);
				}
			} else {
				// Null response: the cached list is used if one exists, otherwise an empty list.
				arrPurchasedVideos = new ArrayList<String>();
				ArrayList<String> arrVideoListFromPrefs = Utils
						.getPurchasedVideoListFromAppPrefs(VideoLibraryActivity.this);
				if (arrVideoListFromPrefs != null) {
					arrPurchasedVideos = arrVideoListFromPrefs;
				}
				createVideoListWithSections(arrPurchasedVideos);
			}
		}
	}

	@Override
	public void jSonArrayResponseNew(JSONObject response, String requestName) {

	}

	/**
	 * Every network error takes the null-response path, so the library still shows using cached
	 * purchases.
	 */
	@Override
	public void onError(String error) {
		jSonArrayResponseString(null, "FetchPurchasedProductsDetails");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initUI() {
		connectionDetector = new ConnectionDetector(
				VideoLibraryActivity.this);
		pbLoader = (ProgressBar) findViewById(R.id.pbLoader);
		tvVideoName = (TextView) findViewById(R.id.tvVideoName);
		tvVideoDescription = (TextView) findViewById(R.id.tvVideoDescription);
		previewImage = (ImageView) findViewById(R.id.previewImage);
		videoLibraryList = (ListView) findViewById(R.id.videoLibararyList);
		videoLibraryList.setOnItemClickListener(this);
		btnAddVideos = (ImageView) findViewById(R.id.btnAddVideo);
		tvSpaceAvailable = (TextView) findViewById(R.id.tvSpaceAvailable);
		btnEditList = (ImageView) findViewById(R.id.btnEditList);
		// Stays disabled until a list is built with at least one video on the device, or a server
		// answer parses.
		btnEditList.setEnabled(false);

		// Keeps the parent view from taking over the list's touch events.
		videoLibraryList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Disallow the parent to intercept touch events.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_UP:
					// Allow the parent to intercept touch events.
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				// Handle ListView touch events.
				v.onTouchEvent(event);
				// Always consumes the event after passing it to the ListView itself.
				return true;
			}
		});

		milesKMSwitch = (Switch) findViewById(R.id.milesKMSwitch);
		// 1 means miles (unchecked), any other value means kilometres (checked); the listener
		// writes 2 when checked, so a stored 2 shows the switch checked.
		int isMile = appPrefs.getAppPrefs().getInt("isMile", 1);
		if (isMile == 1) {
			milesKMSwitch.setChecked(false);
		} else {
			milesKMSwitch.setChecked(true);
		}

		milesKMSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (buttonView.isChecked()) {
							appPrefs.getAppPrefs().edit()
									.putInt("isMile", 2).commit();
						} else {
							appPrefs.getAppPrefs().edit()
									.putInt("isMile", 1).commit();
						}
					}
				});
		// The flag is static and outlives any one activity, so it is cleared here before
		// createVideoListWithSections reads it.
		VideoLibrarySectionedListAdapter.mIsDeleteOperation = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isFinished = true;
	}

	public void goBack(View v) {
		isFinished = true;
		finish();
	}

	/**
	 * Builds a new adapter on every call. Rows come out as: header at 0, device videos from 1 (or
	 * one placeholder), header, download videos (or a placeholder), header, and one store row
	 * last. Example: 2 on device and 3 to download gives 0 header, 1–2 device, 3 header, 4–6
	 * download, 7 header, 8 store, count 9; onItemClick depends on this layout.
	 */
	private void createVideoListWithSections(ArrayList<String> arrPurchasedVideos) {
		if (VideoLibrarySectionedListAdapter.mIsDeleteOperation) {
			// The adapter's delete-mode argument follows the static flag, so a rebuild keeps the
			// current edit state.
			mAdapter = new VideoLibrarySectionedListAdapter(this, true);
		} else {
			mAdapter = new VideoLibrarySectionedListAdapter(this, false);
		}

		availableOnDeviceVideoList = Utils
				.getVideoListFromDirectory(VideoLibraryActivity.this);
		// The preview shows the first video on the device by default.
		if (availableOnDeviceVideoList.size() > 0) {
			setPreviewImageNameAndDescriptionOfVideo(availableOnDeviceVideoList
					.get(0));
		}

		availableToDownloadVideoList = Utils
				.getNotDownlodedVideosFromPurchasedVideos(arrPurchasedVideos,
						VideoLibraryActivity.this);

		int availToDownload = availableToDownloadVideoList.size();
		int availOnDevice = availableOnDeviceVideoList.size();

		mAdapter.addSectionHeaderItem(getString(R.string.label_available_on_device));
		if (availOnDevice > 0) {
			for (int i = 0; i < availOnDevice; i++) {
				mAdapter.addItem(availableOnDeviceVideoList.get(i));
			}

			btnEditList.setEnabled(true);
		} else {
			mAdapter.addItem(getString(R.string.label_no_courses_available));
			btnEditList.setImageResource(R.drawable.vr_edit_listing_btn);

			// The welcome dialog appears once per application process, since the flag lives in
			// VLCApplication; the flag is set even when isFinished blocks the show.
			if (!((VLCApplication)getApplicationContext()).isNoVideoPopupShown()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Welcome");
				builder.setMessage("Tap on video in the \"Available to Download\" list to download the video to your Android Device. Or press the \"+ Add Video button\" to download the video from your Android Device's account.");
				builder.setCancelable(false);
				builder.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				if (!isFinished) {
					builder.show();
				}
				((VLCApplication)getApplicationContext()).setNoVideoPopupShown(true);
			}
			// Nothing is on the device, so there is nothing to delete.
			btnEditList.setEnabled(false);
		}
		mAdapter.addSectionHeaderItem(getString(R.string.label_available_to_download));
		if (availToDownload > 0) {
			for (int i = 0; i < availToDownload; i++) {
				mAdapter.addItem(availableToDownloadVideoList.get(i));
			}
		} else {
			mAdapter.addItem(getString(R.string.label_no_courses_available));
		}
		mAdapter.addSectionHeaderItem(getString(R.string.label_available_in_store));
		if (newVideosInStoreCount > 0) {
			mAdapter.addItem(String.format(
					getString(R.string.label_new_videos_available_count),
					newVideosInStoreCount));
		} else {
			mAdapter.addItem(getString(R.string.label_no_courses_available));
		}

		// Hidden only after the adapter is built; every response path reaches this.
		pbLoader.setVisibility(View.INVISIBLE);
		videoLibraryList.setAdapter(mAdapter);
	}

	/**
	 * Counts device videos again from the directory instead of using the field. With n device
	 * videos, rows 1..n are device rows and download rows lie strictly between n+1 and count-2.
	 * Example with n=2 and count 9: top is 3, bottom is 7, so rows 4–6 offer a download and row 8
	 * opens the shop.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int availableOnDeviceVideoCount = Utils.getVideoListFromDirectory(this)
				.size();
		int topBoundaryAvailOnDeviceForList = availableOnDeviceVideoCount + 1;
		int bottomBoundaryAvailToDownloadForList = mAdapter.getCount() - 2;
		if ((position > 0)
				&& (position <= availableOnDeviceVideoCount)) {
			TextView tvFolderName = (TextView) view
					.findViewById(R.id.tvFolderName);
			String folderName = tvFolderName.getText().toString();
			setPreviewImageNameAndDescriptionOfVideo(folderName);

		} else if ((position > topBoundaryAvailOnDeviceForList)
				&& (position < bottomBoundaryAvailToDownloadForList)) {

			// Only one download at a time; the flag is kept on VLCApplication.
			if (((VLCApplication) getApplicationContext())
					.isDownloadInProgress()) {
				Utils.showAlertDialog(this, "Please wait",
						"Download in progress.").show();
			} else {
				TextView tvFolderName = (TextView) view
						.findViewById(R.id.tvFolderName);
				// Rows whose layout has no tvFolderName are skipped.
				if (tvFolderName != null) {
					String productName = tvFolderName.getText().toString();
					showDownloadAlert(productName);
				}
			}
		} else if (position == mAdapter.getCount() - 1) {
			if (connectionDetector.isConnectingToInternet()) {
				Utils.startActivity(VideoLibraryActivity.this,
						ShopActivity.class);
			} else {
				Utils.showAlertDialog(
						VideoLibraryActivity.this,
						"Attention",
						"You do not have internet connectivity. Please check your internet connection and try again.")
						.show();
			}
		}
	}

	/**
	 * Reads the XML at CONST_VIDEO_STOREAGE_PATH/name/name.xml. Name and description change only
	 * when it parses. The image is decoded in any case, and BitmapFactory returns null for a
	 * missing or undecodable file, which clears the ImageView.
	 */
	private void setPreviewImageNameAndDescriptionOfVideo(String folderName) {
		String videoConfigFilePath = CONST_VIDEO_STOREAGE_PATH + folderName
				+ "/" + folderName + ".xml";
		VideoXML videoXMLObj = Utils.parseXMLFile(videoConfigFilePath);
		if (videoXMLObj != null) {
			tvVideoName.setText(videoXMLObj.getName());

			String completeFileNamePath = Utils.getCompleteFilePath(folderName,
					5);
			tvVideoDescription.setText(Utils
					.getStringFromTextFile(completeFileNamePath));
		}

		String completePreviewImagePath = Utils.getCompleteFilePath(folderName,
				3);
		Bitmap bm = BitmapFactory.decodeFile(new File(completePreviewImagePath)
				.getAbsolutePath());
		previewImage.setImageBitmap(bm);
	}

	private void showDownloadAlert(final String productName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(productName);
		builder.setMessage("Download time can range from 15 minutes to over an hour depending on video size and WiFi speed.\nDownload the video to your device?");
		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Only "Yes" moves on; "No" just closes the dialog.
						gotoDashboardForDownload(productName);
					}
				});
		builder.show();
	}

	/**
	 * If the .oir archive is already in the download folder, it is extracted here. Otherwise the
	 * product name goes back as RESULT_OK with a "ProductName" extra, the activity finishes, and
	 * the caller does the download.
	 */
	public void gotoDashboardForDownload(String productName) {
		String videoFullPathAfterDownloadFromServer = CONST_VIRTUAL_RUNNER_FOLDER
				+ productName + ".oir";
		File video = new File(videoFullPathAfterDownloadFromServer);
		if (video.exists()) {
			// The thread pool executor lets this run beside other AsyncTasks instead of waiting in
			// the default serial queue.
			new UnzipFileOnSDCard().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, productName);
		} else {
			Intent intent = new Intent();
			intent.putExtra("ProductName", productName);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Toggles edit mode through the static flag the adapter reads; notifyDataSetChanged redraws
	 * the rows. With no device videos the mode stays off and the button is disabled.
	 */
	@SuppressLint("NewApi")
	public void showDeleteButtonOnVideo(View v) {
		if (VideoLibrarySectionedListAdapter.mIsDeleteOperation) {
			VideoLibrarySectionedListAdapter.mIsDeleteOperation = false;
			btnEditList.setImageResource(R.drawable.vr_edit_listing_btn);
		} else {
			if (availableOnDeviceVideoList.size() > 0) {
				btnEditList.setEnabled(true);
				VideoLibrarySectionedListAdapter.mIsDeleteOperation = true;
				btnEditList.setImageResource(R.drawable.vr_done_button);
			} else {
				btnEditList.setEnabled(false);
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Order of steps: close the add-video dialog, show progress, extract with zip4j into the
	 * storage path, rename the contents, delete the archive, take snapshots, then rebuild the
	 * list. A ZipException returns early and leaves the archive in place, but onPostExecute still
	 * rebuilds the list.
	 */
	public class UnzipFileOnSDCard extends AsyncTask<String, Void, Void> {

		ProgressDialog loadingDialog = null;
		String productKey = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (addVideoDialog != null)
				addVideoDialog.dismiss();
		}

		@Override
		protected Void doInBackground(String... params) {
			productKey = params[0];
			// doInBackground runs on a worker thread, so the dialog is created and shown through
			// runOnUiThread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loadingDialog = Utils.showProgressDialog(
							VideoLibraryActivity.this, null, "Extracting "
									+ productKey + ".oir");
					loadingDialog.show();
				}
			});

			String videoFullPathAfterDownloadFromServer = CONST_VIRTUAL_RUNNER_FOLDER
					+ productKey + ".oir";
			String newFilePath = CONST_VIDEO_STOREAGE_PATH;

			try {
				ZipFile zipFile = new ZipFile(
						videoFullPathAfterDownloadFromServer);
				zipFile.extractAll(newFilePath);
			} catch (ZipException e) {
				e.printStackTrace();
				return null;
			}

			if (productKey != null) {
				Utils.renameVideoFolderContentsWithoutChangingExt(productKey);
			}

			File fileOfDownloadVideo = new File(
					videoFullPathAfterDownloadFromServer);
			// The archive is removed only after extraction and renaming succeed.
			fileOfDownloadVideo.delete();

			saveVideoScreenshots(productKey, VideoLibraryActivity.this);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Utils.dismissProgressDialog(loadingDialog);

			availableOnDeviceVideoList = Utils
					.getVideoListFromDirectory(VideoLibraryActivity.this);
			// Purchases come from the preferences cache here, not from the server.
			arrPurchasedVideos = Utils
					.getPurchasedVideoListFromAppPrefs(VideoLibraryActivity.this);
			createVideoListWithSections(arrPurchasedVideos);
		}
	}

	/**
	 * Shows a loader, runs Utils.deleteUnwantedFiles on a worker thread, then reports. It uses the
	 * default execute, not the thread pool.
	 */
	private class ReclaimDiskSpace extends AsyncTask<Void, Void, Void> {
		ProgressDialog loader = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loader = Utils.showProgressDialog(VideoLibraryActivity.this, null,
					"Please wait");
			loader.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Utils.deleteUnwantedFiles();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Utils.dismissProgressDialog(loader);
			Utils.showAlertDialog(VideoLibraryActivity.this, "Disk Space",
					"Disk space reclaimed successfully.").show();
		}
	}

	/**
	 * Same handling as jSonArrayResponseString, but the POST with the uuid goes through
	 * WebServiceHandler on a background thread.
	 */
	private class FetchPurchasedProductsDetails extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			WebServiceHandler handler = new WebServiceHandler();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
			return handler.makeServiceCall(
					WebServices.getPurchasedProductsURL(), WebServiceHandler.POST, nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					JSONArray array = new JSONArray(result);
					int len = array.length();
					arrPurchasedVideos = new ArrayList<String>();
					for (int i = 0; i < len; i++) {
						arrPurchasedVideos.add(array.getString(i));
					}
					Utils.storePurchasedVideosListInSharedPrefs(
							arrPurchasedVideos, VideoLibraryActivity.this);
					createVideoListWithSections(arrPurchasedVideos);
					btnEditList.setEnabled(true);
				} catch (JSONException e) {
					Log.d("FetchPurchasedProductsDetails Error : ", "JsonException" + e);
					arrPurchasedVideos = new ArrayList<String>();
					createVideoListWithSections(arrPurchasedVideos);
				}
			} else {
				arrPurchasedVideos = new ArrayList<String>();
				ArrayList<String> arrVideoListFromPrefs = Utils
						.getPurchasedVideoListFromAppPrefs(VideoLibraryActivity.this);
				if (arrVideoListFromPrefs != null) {
					arrPurchasedVideos = arrVideoListFromPrefs;
				}
				createVideoListWithSections(arrPurchasedVideos);
			}
		}
	}

	@SuppressLint("InflateParams")
	public void showAddVideoPopUp(final Activity context) {

		int param_width = 580;
		int param_height = 200;

		// The popup hangs just below the Add button, using its measured height and its position on
		// screen.
		int buttonHeight = btnAddVideos.getMeasuredHeight();

		int[] location = new int[2];
		btnAddVideos.getLocationOnScreen(location);

		int x = location[0]; // X Position
		int y = location[1]; // Y Position

		addVideoDialog = new Dialog(context);
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();

		int displayHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels;

		// requestFeature must come before setContentView, or the window throws.
		addVideoDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.add_video_popup_layout, null);
		addVideoDialog.setContentView(view);
		addVideoDialog.setCancelable(true);

		int popupDialogWidth = (int) (displayWidth * .3);
		int popUpDialogHeight = (int) (displayHeight * .6);

		// The dp width and height written to layoutParam afterward are what setAttributes applies,
		// so they replace these fractional sizes.
		addVideoDialog.getWindow().setLayout(popupDialogWidth, popUpDialogHeight);

		WindowManager.LayoutParams layoutParam = addVideoDialog.getWindow()
				.getAttributes();
		layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParam.x = x;
		// 5 px upward overlap with the button; x and y are absolute because gravity is top-left.
		layoutParam.y = y + buttonHeight - 5;
		layoutParam.width = Utils.dpToPx(param_width, context);
		layoutParam.height = Utils.dpToPx(param_height, context);

		// Light dimming behind the popup, and a transparent window background so only the inflated
		// layout is visible.
		layoutParam.dimAmount = .1f;
		addVideoDialog.getWindow().setAttributes(layoutParam);

		addVideoDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		tvDeviceNotLinkedMessage = (TextView) addVideoDialog
				.findViewById(R.id.tvDeviceNotLinkedMessage);

		mAddVideoList = (ListView) addVideoDialog
				.findViewById(R.id.videoList);
		// The helper shares this list and dialog; the back section reloads the options with true,
		// and the first load passes false.
		final AddVideoHelperClass addHelper = new AddVideoHelperClass(VideoLibraryActivity.this, mAddVideoList, addVideoDialog);

		RelativeLayout backBtnSection = (RelativeLayout) addVideoDialog
				.findViewById(R.id.backButtonSection);
		backBtnSection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addHelper.showLoadOptions(VideoLibraryActivity.this, true);
			}
		});

		addHelper.showLoadOptions(VideoLibraryActivity.this, false);
		mAddVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				TextView tvItemName = (TextView) view
						.findViewById(R.id.tvItemName);
				// Options are matched by their displayed text against string resources, ignoring
				// case; both options need connectivity.
				if (tvItemName.getText()
						.toString()
						.equalsIgnoreCase(
								getResources().getString(
										R.string.label_load_from_sd_card))) {

					if (connectionDetector
							.isConnectingToInternet()) {
						addHelper.showSDCardVideoList(VideoLibraryActivity.this);
					} else {
						Utils.showAlertDialog(
								VideoLibraryActivity.this,
								"Attention",
								"You do not have internet connectivity. Please check your internet connection and try again.")
								.show();
					}
				} else if (tvItemName.getText().toString()
						.equalsIgnoreCase(
								getResources().getString(
										R.string.label_load_from_outside_interactive))) {

					if (connectionDetector
							.isConnectingToInternet()) {
						addHelper.loadVideoFromOutsideInteractive(
								VideoLibraryActivity.this, mAddVideoList,
								addVideoDialog);
					} else {
						Utils.showAlertDialog(
								VideoLibraryActivity.this,
								"Attention",
								"You do not have internet connectivity. Please check your internet connection and try again.")
								.show();
					}
				}
			}
		});
		addVideoDialog.show();
	}

	public void openAddVideoPopUp(View v) {
		showAddVideoPopUp(VideoLibraryActivity.this);
	}

	/**
	 * Requires showAddVideoPopUp to have run first, since tvDeviceNotLinkedMessage is assigned
	 * there.
	 */
	public void showAccountNotLinkedText() {
		tvDeviceNotLinkedMessage.setVisibility(View.VISIBLE);
	}

	public void reclaimDiskSpace(View v) {
		new ReclaimDiskSpace().execute();
	}

	/**
	 * position is an adapter position and device rows start at 1 after the header, so position 2
	 * removes index 1. Clears "RecentVideoKey" and rebuilds from the cached purchase list.
	 */
	public void reloadListAfterVideoDeletion(int position) {
		SharedPreferences appPreferences = appPrefs.getAppPrefs();
		appPreferences.edit().putString("RecentVideoKey", null).commit();

		availableOnDeviceVideoList.remove(position - 1);
		createVideoListWithSections(Utils
				.getPurchasedVideoListFromAppPrefs(VideoLibraryActivity.this));
	}

	/**
	 * Static and run from the extraction worker thread. Returns early if the XML does not parse.
	 * Each mile marker gets a snapshot at its marker position named Mile_0, Mile_1 and so on, then
	 * Utils captures the kilometre images.
	 */
	public static void saveVideoScreenshots(String videoName, Activity mContext) {
		String xmlFilePath = Utils
				.getCompleteFilePath(videoName, 4);
		VideoXML videoXmlObj = Utils.parseXMLFile(xmlFilePath);
		if (videoXmlObj == null) {
			return;
		}
		ArrayList<MileMarker> markers = videoXmlObj.getArrMileMarker();

		if (markers.size() > 0) {
			for (int counter = 0; counter < markers.size(); counter++) {
				MileMarker marker = markers.get(counter);
				int time = marker.getMarkerPosition();
				String videoPath = Utils.getCompleteFilePath(videoName,
						1);
				VideoSnapshot.takeSnapshot(time, videoPath, "Mile_" + counter,
						videoName, true);
			}
		}

		// Captures the marker images for the kilometer thumbnails.
		Utils.captureScreenshotsForKM(videoXmlObj, videoName);

	}
	
	/**
	 * Keeps late callbacks from showing the welcome dialog after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isFinished = true;
	}
}
