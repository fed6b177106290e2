/*
 * Pages through a list of update strings, one page per string inflated from tweets_layout. Each
 * page shows a fixed "Update: " prefix and the string in two font colors through Html.fromHtml.
 * Pages are keyed by their own root view, which isViewFromObject compares.
 */
package com.cylalin.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.outsideinteractive.cylalin.R;

import java.util.ArrayList;

public class TweetsAdapter extends PagerAdapter {

	ArrayList<String> list = new ArrayList<String>();
	Context mContext;

	public TweetsAdapter(Context ctx, ArrayList<String> list) {
		mContext = ctx;
		this.list = list;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater
				.inflate(R.layout.tweets_layout, view, false);
		final TextView tvTweets = (TextView) rowView
				.findViewById(R.id.tvTweets);
		// The string goes into the markup as is, so any HTML tags or entities in it are rendered
		// rather than shown.
		String tw = "<font color=\"#55ACEE\">" + list.get(position)
				+ "</font>";
		tvTweets.setText(Html.fromHtml("<font color=\"#696969\">Update: </font>"
				+ tw));

		view.addView(rowView);
		return rowView;
	}
}
