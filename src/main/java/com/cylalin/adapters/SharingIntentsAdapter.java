/*
 * Lists share targets inside SharingOptionsDialog, one cell per SharingIntents entry, showing the
 * app name with its icon above it. Cells come from custom_share_intent_cell and keep a ViewHolder
 * in their tag for reuse.
 */
package com.cylalin.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.outsideinteractive.cylalin.R;
import com.cylalin.model.SharingIntents;
import com.cylalin.util.SharingOptionsDialog;

import java.util.ArrayList;

public class SharingIntentsAdapter extends BaseAdapter {

	private SharingOptionsDialog mContext;
	private ArrayList<SharingIntents> intentsList;

	public SharingIntentsAdapter(Context mContext,
			ArrayList<SharingIntents> arrayList) {
		// The context must be a SharingOptionsDialog, because its layout inflater builds the
		// cells; any other context fails this cast with ClassCastException.
		this.mContext = (SharingOptionsDialog) mContext;
		this.intentsList = arrayList;

	}

	@Override
	public int getCount() {
		return intentsList.size();
	}

	@Override
	public Object getItem(int position) {

		// Items and ids are not exposed: getItem returns null and getItemId returns 0 for any
		// position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		SharingIntents result = intentsList.get(position);
		if (convertView == null) {

			convertView = mContext.getLayoutInflater().inflate(
					R.layout.custom_share_intent_cell, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.mShareApp = (TextView) convertView
					.findViewById(R.id.shareApp);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.mShareApp.setText(result.getAppName());
		Drawable top = result.getAppIcon();
		// setCompoundDrawables draws using the drawable's current bounds, so they are first set to
		// its intrinsic size; with empty bounds the icon would not show.
		top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
		viewHolder.mShareApp.setCompoundDrawables(null, top, null, null);
		return convertView;

	}

	static class ViewHolder {
		TextView mShareApp;
	}

}
