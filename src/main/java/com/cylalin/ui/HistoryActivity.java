/*
 * Shows workout history stored as JSON under the "List History" preference, either as two lists or
 * as a graph fragment in miles or kilometres. Each loadHistory call parses the JSON into History
 * objects, fills both lists and writes a new CSV copy whose path is kept in historyFilePath. The
 * share dialog either captures an image into historyImagePath, or asks SharingOptionsDialog for a
 * target app and sends the CSV from onActivityResult. Leaving through the back button or the back
 * key deletes both generated files.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.outsideinteractive.cylalin.R;
import com.cylalin.adapters.PRRecordsAdapter;
import com.cylalin.adapters.PRRecordsAdapter1;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.History;
import com.cylalin.util.SharingOptionsDialog;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class HistoryActivity extends Activity implements VRConstants {

	/**
	 * Instance variables
	 */
	FrameLayout graphFragment;
	ListView lvHistory;
	ListView lvHistory1;
	TextView tvNoHistory;
	List<History> lstHistory;
	VRSharedPrefs appPrefs;
	PRRecordsAdapter adpHistory;
	PRRecordsAdapter1 adpHistory1;
	/**
	 * These icons also act as toggles. Their drawables switch between blue/gray and enable/disable
	 * variants to show the active unit and view.
	 */
	ImageView ivKm, ivMile, ivGraph, ivColumn, ivDelete;
	LinearLayout mileLayout;
	LinearLayout historyTable;
	Dialog dialog;
	TextView tvGraphTitle;
	/**
	 * Paths of the files generated for sharing. Each stays null until its file is made.
	 */
	String historyImagePath, historyFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history);
		initUI();

	}

	private void initUI() {
		ivKm = (ImageView) findViewById(R.id.ivKm);
		ivMile = (ImageView) findViewById(R.id.ivMile);
		ivGraph = (ImageView) findViewById(R.id.ivGraphView);
		ivColumn = (ImageView) findViewById(R.id.ivColumnView);
		ivDelete = (ImageView) findViewById(R.id.ivDelete);
		mileLayout = (LinearLayout) findViewById(R.id.mileLayout);
		historyTable = (LinearLayout) findViewById(R.id.historyTable);
		graphFragment = (FrameLayout) findViewById(R.id.graphFragment);
		tvNoHistory = (TextView) findViewById(R.id.tvNoHistory);
		ivKm.setImageResource(R.drawable.vr_km_gray);
		ivColumn.setImageResource(R.drawable.vr_column_disable);
		tvGraphTitle = (TextView) findViewById(R.id.tvGraphTitle);
		tvGraphTitle.setText(R.string.empty);
		appPrefs = VRSharedPrefs.getSingleInstance(this);

		// getExtras() returns null when the intent carries no extras, so the starting intent must
		// include a bundle. A "ClickFromMenu" value of true opens the table; otherwise the graph
		// opens.
		if (getIntent().getExtras().getBoolean(
				"ClickFromMenu", false)) {
			loadHistory();
		} else {
			loadGraph();
		}
	}

	/**
	 * Switches to the graph only when stored history exists. loadHistory runs in both branches, so
	 * the lists, the CSV and the icon enabled states are refreshed either way.
	 */
	private void loadGraph() {
		String json = appPrefs.getAppPrefs().getString(
				"List History", null);

		if (json != null) {

			ivGraph.setImageResource(R.drawable.vr_graph_disable);
			ivColumn.setImageResource(R.drawable.vr_column_enable);
			ivDelete.setVisibility(View.GONE);
			mileLayout.setVisibility(View.VISIBLE);
			historyTable.setVisibility(View.GONE);
			graphFragment.setVisibility(View.VISIBLE);

			// A value of 1, which is also the default, selects miles. Any other value selects
			// kilometres.
			int mile = appPrefs.getAppPrefs()
					.getInt("isMile", 1);
			if (mile == 1) {
				ivMile.setImageResource(R.drawable.vr_mile_blue);
				ivKm.setImageResource(R.drawable.vr_km_gray);
				loadHistoryFragment("mi");
			} else {
				ivKm.setImageResource(R.drawable.vr_km_blue);
				ivMile.setImageResource(R.drawable.vr_mile_gray);
				loadHistoryFragment("km");
			}
			loadHistory();
		} else {
			loadHistory();
		}
	}

	public void onShareClick(View v) {

		displaySharePopUp().show();
	}

	/**
	 * Method to display "No History" message or to load list of history records.
	 */
	public void loadHistory() {
		lvHistory = (ListView) findViewById(R.id.lvHistory);
		lvHistory1 = (ListView) findViewById(R.id.lvHistory1);
		// On press, the list asks its parent not to intercept touches, so the list can scroll
		// inside a scrolling parent. On release, control goes back to the parent. The event is fed
		// to the list directly, and returning true marks every event as consumed.
		lvHistory.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				v.onTouchEvent(event);
				return true;
			}

		});
		Gson gson = new Gson();

		String json = appPrefs.getAppPrefs().getString(
				"List History", null);

		if (json != null) {

			tvNoHistory.setVisibility(View.GONE);
			lvHistory.setVisibility(View.VISIBLE);
			Type type = new TypeToken<List<History>>() {
			}.getType();
			lstHistory = gson.fromJson(json, type);

			adpHistory = new PRRecordsAdapter(this, lstHistory);

			// The name carries the current time in whole seconds since the epoch, so each call
			// writes a new file. historyFilePath becomes null if the write fails.
			String fName = "HistoryRecords"
					+ System.currentTimeMillis() / 1000 + ".csv";
			historyFilePath = new CSVForm(this, lstHistory).doAction(fName);
			adpHistory1 = new PRRecordsAdapter1(this, lstHistory);

			// loadHistory can run many times, so the header is added only once; adding it on every
			// call would stack duplicate headers. The false argument makes the header row
			// non-selectable.
			if (lvHistory1.getHeaderViewsCount() == 0) {
				ViewGroup otherDetailsHeader = (ViewGroup) getLayoutInflater()
						.inflate(R.layout.header, lvHistory1, false);
				lvHistory1.addHeaderView(otherDetailsHeader, null, false);
			}
			lvHistory.setAdapter(adpHistory);
			lvHistory1.setAdapter(adpHistory1);
			ivGraph.setEnabled(true);
			ivColumn.setEnabled(true);

		} else {
			// A null lstHistory makes DeleteAllRecords show its warning instead of the
			// confirmation.
			lstHistory = null;
			lvHistory.setVisibility(View.GONE);
			lvHistory1.setVisibility(View.GONE);
			tvNoHistory.setVisibility(View.VISIBLE);
			ivGraph.setEnabled(false);
			ivColumn.setEnabled(false);
		}
	}

	/**
	 * Method to handle button click
	 */
	public void loadGraph(View v) {

		// Handles clicks for the screen's icons. This overload takes a View, unlike the private
		// loadGraph() that switches to the graph.
		switch (v.getId()) {
		case R.id.backButton:
			// finish() only schedules closing, so the CSV and image cleanup below still runs.
			finish();
			if(historyFilePath != null){
				File deleteFile = new File(historyFilePath);
				if(deleteFile.exists()){
					deleteFile.delete();
				}
			}
			if(historyImagePath != null){
				File imageFile = new File(historyImagePath);
				if(imageFile.exists()){
					imageFile.delete();
				}
			}
			break;

		case R.id.ivDelete:
			DeleteAllRecords();
			break;

		case R.id.ivKm:
			ivKm.setImageResource(R.drawable.vr_km_blue);
			ivMile.setImageResource(R.drawable.vr_mile_gray);
			loadHistoryFragment("km");
			break;

		case R.id.ivMile:
			ivMile.setImageResource(R.drawable.vr_mile_blue);
			ivKm.setImageResource(R.drawable.vr_km_gray);
			loadHistoryFragment("mi");
			break;

		case R.id.ivColumnView:
			// Column view hides the graph and the unit toggles, shows the table and the delete
			// icon, then reloads the lists.
			tvGraphTitle.setText(R.string.empty);
			ivColumn.setImageResource(R.drawable.vr_column_disable);
			ivGraph.setImageResource(R.drawable.vr_graph_enable);
			ivDelete.setVisibility(View.VISIBLE);
			mileLayout.setVisibility(View.GONE);
			historyTable.setVisibility(View.VISIBLE);
			graphFragment.setVisibility(View.GONE);
			loadHistory();
			break;

		case R.id.ivGraphView:
			loadGraph();

			break;

		default:
			break;
		}

	}

	/**
	 * Asks for confirmation only when history was loaded. If the user confirms, both stored keys
	 * are cleared and the screen is reloaded into its empty state.
	 */
	private void DeleteAllRecords() {

		if (lstHistory != null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Confirm");
			alertDialog.setMessage("Are you sure you want to clear history?");
			alertDialog.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							lvHistory.setAdapter(null);
							// Storing null removes the key. The next loadHistory finds no JSON and
							// shows "No History". "ListPRRecords" is cleared in the same step.
							appPrefs.getAppPrefs().edit()
									.putString("List History", null)
									.commit();
							appPrefs.getAppPrefs().edit()
									.putString("ListPRRecords", null)
									.commit();

							loadHistory();

							dialogInterface.dismiss();
						}
					});
			alertDialog.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			alertDialog.create().show();

		} else {
			Utils.showAlertDialog(this, "Warning",
					"There are no record(s) for deleting.").show();
		}
	}

	/**
	 * Handle Graph fragment
	 * 
	 * @param unit
	 */
	private void loadHistoryFragment(String unit) {
		// Puts a new HistoryFragment in graphFragment, passing "mi" or "km" as its "Distance Unit"
		// argument. replace removes the previous instance, and no back-stack entry is added.
		Bundle bundle = new Bundle();
		bundle.putString("Distance Unit", unit);
		FragmentManager fragementManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragementManager
				.beginTransaction();
		Fragment fragment = new HistoryFragment();
		fragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.graphFragment, fragment);
		fragmentTransaction.commit();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same cleanup as the back-button case in loadGraph(View), so the generated files are
		// removed whichever way the user leaves.
		if(historyFilePath != null){
			File deleteFile = new File(historyFilePath);
			if(deleteFile.exists()){
				deleteFile.delete();
			}
		}
		if(historyImagePath != null){
			File imageFile = new File(historyImagePath);
			if(imageFile.exists()){
				imageFile.delete();
			}
		}
	}

	/**
	 * Builds a new untitled, non-cancelable dialog on each call, so only its close button
	 * dismisses it. The dialog field holds the latest one for that button to dismiss.
	 */
	public Dialog displaySharePopUp() {
		dialog = new Dialog(HistoryActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.share_pop_up);
		dialog.setCancelable(false);

		TextView heading = (TextView) dialog.findViewById(R.id.heading);
		heading.setText("Share History Records As");
		Button button = (Button) dialog.findViewById(R.id.close);

		Button shareImage = (Button) dialog.findViewById(R.id.shareImage);
		Button shareCSV = (Button) dialog.findViewById(R.id.shareCSV);

		shareImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (appPrefs.getAppPrefs().getString(
						"List History", null) != null) {
					Uri uri = null;
					// When the graph is showing, the image is a screenshot of it. Otherwise the
					// history list is rendered to a bitmap file.
					if (graphFragment.getVisibility() == View.VISIBLE) {
						historyImagePath = Utils.takeScreenshot(graphFragment, false);
						uri = Uri.fromFile(new File(historyImagePath));
					} else if (appPrefs.getAppPrefs().getString(
							"List History", null) != null) {
						historyImagePath = Utils.getWholeListViewItemsToBitmap(lvHistory1, false);
						uri = Uri.fromFile(new File(historyImagePath));
					} else {
						historyImagePath = Utils.takeScreenshot(historyTable, false);
						uri = Uri.fromFile(new File(historyImagePath));
					}

					Intent sharingIntent = new Intent();
					sharingIntent.setAction(Intent.ACTION_SEND);
					sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
					// The image file is offered to any app that accepts an ACTION_SEND of JPEG
					// content.
					sharingIntent.setType("image/jpeg");
					startActivity(sharingIntent);
				} else {
					Toast.makeText(HistoryActivity.this, "No Records Found",
							Toast.LENGTH_LONG).show();
				}
			}

		});
		shareCSV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null historyFilePath while history exists means the last CSV write failed. In
				// that case the user sees an error toast instead of the app chooser.
				if (appPrefs.getAppPrefs().getString(
						"List History", null) != null && historyFilePath == null) {
					Toast.makeText(HistoryActivity.this, "CSV File Could Not Be Saved",
							Toast.LENGTH_LONG).show();
				} else if (appPrefs.getAppPrefs().getString(
						"List History", null) != null) {
					Intent i = new Intent(HistoryActivity.this,
							SharingOptionsDialog.class);
					// Request code 0 links the chosen app back to onActivityResult.
					startActivityForResult(i, 0);
				} else {
					Toast.makeText(HistoryActivity.this, "No Records Found",
							Toast.LENGTH_LONG).show();
				}
			}

		});

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		return dialog;
	}

	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent data) {
		super.onActivityResult(aRequestCode, aResultCode, data);

		// Sharing happens only for a successful result of request 0 that carries data. The
		// returned package name limits the send intent to that one app. The file sent is the CSV
		// from the latest loadHistory call.
		if (aResultCode == Activity.RESULT_OK) {
			if (aRequestCode == 0) {
				if (data != null) {
					String selectedappPackage = data
							.getStringExtra("packageName");

					Uri uri = Uri.fromFile(new File(historyFilePath));

					Intent sharingIntent = new Intent();
					sharingIntent.setAction(Intent.ACTION_SEND);
					sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
					sharingIntent.setType("text/csv");
					sharingIntent.setPackage(selectedappPackage);
					startActivity(sharingIntent);
				}
			}

		}

	}

}
