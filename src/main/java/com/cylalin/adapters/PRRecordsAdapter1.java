/*
 * Shows History records as rows of pr_record_list_item1: date, distance, time, average pace and
 * video name. Each newly inflated row stores a HolderClass of its text views in its tag, and later
 * calls for a recycled row reuse those cached views.
 */
package com.cylalin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.outsideinteractive.cylalin.R;
import com.cylalin.model.History;
import com.cylalin.util.VRSharedPrefs;

import java.util.List;
import java.util.Locale;

public class PRRecordsAdapter1 extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	List<History> lstPrRecords;
	VRSharedPrefs appPrefs;

	public PRRecordsAdapter1(Context context, List<History> lstPrRecords) {

		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.lstPrRecords = lstPrRecords;
		appPrefs = VRSharedPrefs.getSingleInstance(context);
	}

	@Override
	public int getCount() {
		return lstPrRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return lstPrRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		HolderClass hc = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pr_record_list_item1,
					viewGroup, false);
			hc = new HolderClass();

			hc.tvDateTime = (TextView) convertView
					.findViewById(R.id.tvDateTime);
			hc.tvDistance = (TextView) convertView
					.findViewById(R.id.tvDistance);
			hc.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			hc.tvAveragePace = (TextView) convertView
					.findViewById(R.id.tvAveragePace);
			hc.tvVideoName = (TextView) convertView
					.findViewById(R.id.tvVideoName);

			convertView.setTag(hc);
		} else {

			hc = (HolderClass) convertView.getTag();
		}

		// The record is read after the holder is settled, so new and recycled rows get the same
		// binding.
		History history = lstPrRecords.get(position);

		hc.tvDateTime.setText(history.dateTime);
		// Every "mi" is replaced with "miles"; for example "5 mi" is shown as "5 miles".
		hc.tvDistance.setText(history.distance.replace("mi", "miles"));
		hc.tvTime.setText(history.time);
		// The pace string is parsed as a float, formatted to two decimals and has its point
		// swapped for a colon: "8.25" stays "8.25" and becomes "8:25". Locale.US guarantees a
		// point separator for the replace. Unparseable text throws NumberFormatException.
		hc.tvAveragePace.setText(String.format(Locale.US, "%.2f",
				Float.parseFloat(history.averagePace)).replace(".", ":"));
		hc.tvVideoName.setText(history.videoName);

		return convertView;
	}

	public class HolderClass {

		TextView tvDateTime;
		TextView tvDistance;
		TextView tvTime;
		TextView tvAveragePace;
		TextView tvVideoName;
	}

}
