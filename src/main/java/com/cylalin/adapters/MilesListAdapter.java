/*
 * Drives a horizontal pager of mile or kilometre markers for the dashboard, with one page per
 * marker numbered from 0. Tapping a marker highlights it, shows its preview picture in the
 * activity's videoPreviewImage, and saves that marker's start time in shared preferences as the
 * resume point. When the isFromRemoteRace preference is set, the tap instead asks the activity to
 * continue the race.
 */
package com.cylalin.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.outsideinteractive.cylalin.R;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.CurrentVideoInfo;
import com.cylalin.ui.DashboardActivity;
import com.cylalin.util.PagingOnOffViewPager;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;

import java.io.File;
import java.util.ArrayList;

public class MilesListAdapter extends PagerAdapter implements VRConstants {

	private DashboardActivity mContext;
	private int count;
	private LayoutInflater inflater = null;
	/**
	 * Marker times in seconds, indexed by page position; storeSelectedMileTime needs an entry for
	 * every page that can be tapped.
	 */
	ArrayList<Integer> arrMileMarkers = new ArrayList<Integer>();
	VRSharedPrefs appPrefs;

	public MilesListAdapter(DashboardActivity context, int count,
			ArrayList<Integer> markers) {
		appPrefs = VRSharedPrefs.getSingleInstance(context);
		mContext = context;

		this.count = count;
		this.arrMileMarkers = markers;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object instantiateItem(ViewGroup view, final int position) {

		// The preview image is looked up in the activity, not in this page.
		final ImageView ivScreenShot = (ImageView) mContext
				.findViewById(R.id.videoPreviewImage);

		View rowView = inflater.inflate(R.layout.miles_selector_list_item,
				view, false);
		final TextView tv = (TextView) rowView.findViewById(R.id.tvMiles);
		final ImageView separator = (ImageView) rowView
				.findViewById(R.id.separator);

		// Pages are labelled by their position, so the first marker reads 0.
		tv.setText("" + position);

		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences settings = appPrefs.getAppPrefs();
				boolean isRemote = settings.getBoolean(
						"isFromRemoteRace", false);
				if (!isRemote) {

					PagingOnOffViewPager milesListPager = (PagingOnOffViewPager) mContext
							.findViewById(R.id.milesList);

					// Only pages the pager currently holds as children have their highlight
					// cleared; pages created later start with no highlight because instantiateItem
					// never sets one.
					for (int i = 0; i < milesListPager.getChildCount(); i++) {
						appPrefs.getAppPrefs().edit()
								.putString("repeatDistance", "00:00")
								.commit();
						appPrefs.getAppPrefs().edit()
								.putInt("0", position).commit();
						TextView tvCurrent = (TextView) milesListPager
								.getChildAt(i).findViewById(R.id.tvMiles);

						tvCurrent.setBackgroundDrawable(null);
					}

					tv.setBackgroundResource(R.drawable.mile_selected);

					setImage(ivScreenShot, position);
				} else {

					mContext.continueRace();
				}

			}

		});

		// The last page hides its separator so no divider trails the final marker.
		if (position == count - 1) {
			separator.setVisibility(View.GONE);
		} else {
			separator.setVisibility(View.VISIBLE);
		}

		view.addView(rowView);
		return rowView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		return view == object;
	}

	@Override
	public int getCount() {

		return count;
	}

	@Override
	public float getPageWidth(int position) {

		float pageWidth;
		// From ten markers upward each page takes a tenth of the width and the rest scroll; below
		// that the pages share the width evenly, e.g. a count of 4 gives 0.25 each.
		if ((count >= 10)) {
			pageWidth = 0.1f;
		} else {
			pageWidth = (float) 1 / count;
		}

		return pageWidth;
	}

	private void setImage(ImageView imgFilmStrip, int selectedMarker) {

		Bitmap bmSelectedMarker = null;
		String strSelectedMarker = null;
		SharedPreferences settings = appPrefs.getAppPrefs();
		// A unit value of 1, which is also the default, picks Mile_ pictures and any other value
		// picks KM_ pictures; e.g. marker 3 in miles resolves to the miles path plus
		// Miles/Mile_3.jpg.
		int isMile = settings.getInt("isMile", 1);

		if (isMile == 1) {
			strSelectedMarker = Utils.getMilesPath(mContext)
					+ "Miles" + File.separator
					+ "Mile_" + selectedMarker
					+ ".jpg";
		} else {
			strSelectedMarker = Utils.getMilesPath(mContext)
					+ "Miles" + File.separator
					+ "KM_" + selectedMarker
					+ ".jpg";
		}

		File mileMarkerFile = new File(strSelectedMarker);

		// A missing or undecodable picture leaves the preview showing what it had before; the
		// resume time is stored either way.
		if (mileMarkerFile.exists()) {
			bmSelectedMarker = BitmapFactory.decodeFile(mileMarkerFile
					.getAbsolutePath());
			if (bmSelectedMarker != null) {
				imgFilmStrip.setImageBitmap(bmSelectedMarker);
			}
		}
		
		storeSelectedMileTime(selectedMarker);

	}
    
	private void storeSelectedMileTime(int mileNumber) {
		
		// Parses the XML of the most recent video, and stores a resume time only when that XML
		// lists mile markers.
		String xmlFilePath = Utils.getCompleteFilePath(
				appPrefs.getAppPrefs().getString(
						"RecentVideoKey", null),
				4);
		
		if (Utils.parseXMLFile(xmlFilePath).getArrMileMarker().size() > 0 ) {
			
			// Marker seconds become milliseconds, e.g. 540 s gives 540000. The value is written
			// both as JSON of a CurrentVideoInfo under CurrentVideoInformation and as the long
			// pos.
			long time = arrMileMarkers.get(mileNumber);

			Gson gson = new Gson();
			CurrentVideoInfo videoInfo = new CurrentVideoInfo();
			videoInfo.setResumeTime(time
					* DateUtils.SECOND_IN_MILLIS);
			String strJson = gson.toJson(videoInfo);

			appPrefs.getAppPrefs()
					.edit()
					.putString("CurrentVideoInformation", strJson)
					.commit();
			
			Log.e("Jordan", "Marker" + time);

			appPrefs.getAppPrefs()
					.edit()
					.putLong("pos",
							time * DateUtils.SECOND_IN_MILLIS).commit();

		}
	}
	
}
