/*
 * Shows a list of messages fetched from a web service. onCreate builds the UI, shows a progress
 * dialog and starts a GET through VolleyManager tagged "FetchMessages". The result arrives through
 * the VolleyResponseHandler callbacks, which close the dialog, parse the "messageDetails" array
 * into Messages objects and bind them to the list through a new adapter. A failure shows an alert.
 * A nested AsyncTask performs the same fetch through WebServiceHandler with its own dialog.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.outsideinteractive.cylalin.R;
import com.cylalin.adapters.MessagesListAdapter;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.Messages;
import com.cylalin.model.WebServices;
import com.cylalin.util.Utils;
import com.cylalin.util.WebServiceHandler;
import com.cylalin.volley.VolleyManager;
import com.cylalin.volley.VolleyResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends Activity implements VRConstants,
		VolleyResponseHandler {

	private ListView lvMessages;
	private MessagesListAdapter messagesAdapter;
	/**
	 * Replaced wholesale by each successful parse rather than appended to.
	 */
	private ArrayList<Messages> messagesList = new ArrayList<Messages>();
	private RelativeLayout backButton;
	private ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);

		initUI();

		loadingDialog = Utils.showProgressDialog(this, "Please wait", "While we load the messages...");
		loadingDialog.show();
		// The tag must match the check in jSonArrayResponseNew; a response under any other name
		// only dismisses the dialog.
		new VolleyManager(this, this, WebServices.getMessageDetailsURL(), Request.Method.GET, "FetchMessages").JsonObjectRequestFilter(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initUI() {

		lvMessages = (ListView) findViewById(R.id.lvMessagesList);

		backButton = (RelativeLayout) findViewById(R.id.backButtonSection);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MessagesActivity.this.finish();
			}
		});
	}

	@Override
	public void jSonArrayResponseNew(JSONObject response, String requestName) {
		// Dismissed before any checks, so the dialog closes whatever the request name or outcome.
		Utils.dismissProgressDialog(loadingDialog);	
		if(requestName.equals("FetchMessages")){
			if(response != null){
				try {
					JSONArray myMessagesArray = response.getJSONArray("messageDetails");
					messagesList = parseMessages(myMessagesArray);
					messagesAdapter = new MessagesListAdapter(MessagesActivity.this, messagesList);
					lvMessages.setAdapter(messagesAdapter);
				} catch (JSONException e) {
					Log.e("FetchMessages Error :", "JSON Exception " + e);
					// A missing or malformed "messageDetails" array falls through to onError,
					// which shows the same alert as a null response.
					onError(e.getMessage());
				}
			}else{
				Utils.showAlertDialog(MessagesActivity.this, "Messages",
						"Unable to load messages. Please try again later.")
						.show();
			}
		}
	}

	@Override
	public void jSonArrayResponseString(String response, String requestName) {
	}

	@Override
	public void onError(String errorMessage) {
		Utils.dismissProgressDialog(loadingDialog);
		Utils.showAlertDialog(MessagesActivity.this, "Messages",
				"Unable to load messages. Please try again later.").show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it, so the
	 * network call never blocks the UI. Its own loadingDialog field shadows the activity's.
	 */
	private class FetchMessages extends AsyncTask<Void, Void, String> {

		private ProgressDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			loadingDialog = Utils.showProgressDialog(MessagesActivity.this,
					"Please wait", "While we load the messages...");
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			return new WebServiceHandler().makeServiceCall(
					WebServices.getMessageDetailsURL(), WebServiceHandler.GET);
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			Utils.dismissProgressDialog(loadingDialog);

			if (response != null) {
				try {
					JSONObject jobject = new JSONObject(response);
					JSONArray myMessagesArray = jobject
							.getJSONArray("messageDetails");
					messagesList = parseMessages(myMessagesArray);
					messagesAdapter = new MessagesListAdapter(
							MessagesActivity.this, messagesList);
					lvMessages.setAdapter(messagesAdapter);
				} catch (JSONException e) {
					Log.e("FetchMessages Error :", "JSON Exception " + e);
				}
			} else {
				Utils.showAlertDialog(
						MessagesActivity.this,
						"Messages",
						"Unable to load messages. Please try again later.")
						.show();
			}
		}

	}

	/**
	 * Each element needs "message" and "timestamp" strings. An element missing either is logged
	 * and skipped, so the list can be shorter than the array, and an empty array gives an empty
	 * list.
	 */
	private ArrayList<Messages> parseMessages(JSONArray jArray) {
		ArrayList<Messages> list = new ArrayList<Messages>();
		int size = jArray.length();
		for (int i = 0; i < size; i++) {
			Messages msgObj = new Messages();
			try {
				JSONObject jObject = jArray.getJSONObject(i);
				msgObj.setMessageContent(jObject.getString("message"));
				msgObj.setMessageTimeStamp(jObject.getString("timestamp"));
				list.add(msgObj);
			} catch (JSONException e) {
				Log.e("parseMessages Error:", "JSON Exception "
						+ e);
			}
		}
		return list;
	}
}
