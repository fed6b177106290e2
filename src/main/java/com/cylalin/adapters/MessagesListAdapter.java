/*
 * Feeds a list view with one row per Messages entry, showing its timestamp and its content
 * rendered from HTML. Rows come from messages_list_item and are recycled: a Holder caching both
 * text views rides in each row's tag, so getView looks the views up only when it inflates a new
 * row.
 */
package com.cylalin.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.outsideinteractive.cylalin.R;
import com.cylalin.model.Messages;

import java.util.ArrayList;

public class MessagesListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * This is the caller's list itself, not a copy, so count and rows read it directly on every
	 * call.
	 */
	private ArrayList<Messages> messagesList;

	public MessagesListAdapter(Context context, ArrayList<Messages> messagesList) {

		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.messagesList = messagesList;
	}

	@Override
	public int getCount() {
		return messagesList.size();
	}

	@Override
	public Object getItem(int position) {
		return messagesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id follows the slot rather than the message when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		Holder holder = null;
		Messages messages = messagesList.get(position);
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.messages_list_item,
					viewGroup, false);
			holder = new Holder();
			holder.tvDateTime = (TextView) convertView
					.findViewById(R.id.tvDateTime);
			holder.tvMessage = (TextView) convertView
					.findViewById(R.id.tvMessage);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both fields pass through Html.fromHtml, so tags or entities in them are rendered instead
		// of shown literally.
		holder.tvDateTime.setText(Html.fromHtml(messages.getMessageTimeStamp()));
		holder.tvMessage.setText(Html.fromHtml(messages.getMessageContent()));
		return convertView;
	}

	private class Holder {
		private TextView tvDateTime;
		private TextView tvMessage;
	}
}
