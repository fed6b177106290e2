/*
 * Lists remote races from a web service, caching the raw JSON under "racesJson" in shared
 * preferences. onResume fetches when online and otherwise parses the cached text. The Volley
 * request reports to jSonArrayResponseString on success, which dismisses the progress dialog,
 * caches the response and parses it; on failure onError parses the cache instead. getRacesListFrom
 * turns the JSON array into RemoteRace objects for RunRaceAdapter, which receives this activity.
 * gotoDashboardForDownload returns a chosen product name to the calling activity.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.outsideinteractive.cylalin.R;
import com.cylalin.adapters.RunRaceAdapter;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.RemoteRace;
import com.cylalin.model.WebServices;
import com.cylalin.util.ConnectionDetector;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;
import com.cylalin.util.WebServiceHandler;
import com.cylalin.volley.VolleyManager;
import com.cylalin.volley.VolleyResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunRace extends Activity implements VRConstants, VolleyResponseHandler {

    /**
     * The list is static, so it is shared across instances. Each parse replaces it, and it is set
     * to null when the array is empty.
     */
    private static ArrayList<RemoteRace> lstRemoteRaces;
    private ListView lvRemoteRaces;
    private TextView tvNoRecordsMessage;
    private RunRaceAdapter adapter;
    private VRSharedPrefs appPrefs = null;
    ProgressDialog loadingDialog = null;
    /**
     * cd is created in initUI during onCreate, which the lifecycle runs before onResume reads it.
     */
    ConnectionDetector cd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_race);
        appPrefs = VRSharedPrefs.getSingleInstance(this);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so returning to this screen fetches or re-reads the list
        // again.
        if (cd.isConnectingToInternet()) {
            GetRemoteRaces();
        } else {
            getRacesListFrom(appPrefs.getAppPrefs().getString("racesJson", null));
        }

    }

    void GetRemoteRaces() {
        loadingDialog = Utils.showProgressDialog(this, null,"Please wait...");
        loadingDialog.show();

        // The "GetRemoteRaces" tag is passed back to the callbacks, but the callbacks here do not
        // branch on it. The body is null because this is a GET request.
        new VolleyManager(this,this,WebServices.getRemoteRacesURL(),Request.Method.GET,"GetRemoteRaces").
                stringVolleyManagerRequest(null);

    }

    private void initUI() {
        lvRemoteRaces = (ListView) findViewById(R.id.lvPRRecords);
        tvNoRecordsMessage = (TextView) findViewById(R.id.tvNoRecords);
        cd = new ConnectionDetector(this);
        // to get scrolling
        lvRemoteRaces.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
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
    }

    @Override
    public void jSonArrayResponseString(String response, String requestTag) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (response != null) {
            // The raw response is cached before parsing, so it is stored even if parsing it fails.
            appPrefs.getAppPrefs().edit().putString("racesJson", response).commit();
            getRacesListFrom(response);
        }
    }

    public void getRacesListFrom(String racesJson) {
        // A null input leaves the screen unchanged; this happens when offline with nothing cached
        // yet.
        if (racesJson != null) {
            try {
                // Every element must hold all seven string keys. A missing key throws
                // JSONException, which stops the whole parse and leaves the previous adapter on
                // screen. An input of "[]" gives size 0, so the "no records" message is shown.
                JSONArray jsonarray = new JSONArray(racesJson);
                lstRemoteRaces = new ArrayList<RemoteRace>();
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    String id = jsonobject.getString("raceId");
                    String name = jsonobject.getString("raceName");
                    String videoName = jsonobject.getString("raceVideo");
                    String date = jsonobject.getString("raceDate");
                    String website = jsonobject.getString("raceWebSite");
                    String contact = jsonobject.getString("raceContact");
                    String startRaceWindow = jsonobject.getString("startRaceWindow");
                    RemoteRace remoteRace = new RemoteRace(id, name, videoName, date, website, contact, startRaceWindow);
                    lstRemoteRaces.add(remoteRace);
                }
                if (lstRemoteRaces.size() > 0) {
                    tvNoRecordsMessage.setVisibility(View.GONE);
                    lvRemoteRaces.setVisibility(View.VISIBLE);
                    adapter = new RunRaceAdapter(this, lstRemoteRaces, this);
                    lvRemoteRaces.setAdapter(adapter);
                } else {
                    lstRemoteRaces = null;
                    lvRemoteRaces.setVisibility(View.GONE);
                    tvNoRecordsMessage.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                Log.e("Getting Race Error:", "JSON Exception "
                        + e);
            }
        }
    }

    public void goBack(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void jSonArrayResponseNew(JSONObject obj, String requestTag) {

    }

    @Override
    public void onError(String exception) {
        // On a request failure the progress dialog is closed and the last cached response, if
        // there is one, is shown instead.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        getRacesListFrom(appPrefs.getAppPrefs().getString("racesJson", null));
    }

    /**
     * This AsyncTask does the same job as the Volley path. It shows its own progress dialog, which
     * shadows the outer field, and calls WebServiceHandler on a background thread. onPostExecute
     * then caches and parses the result on the UI thread.
     */
    private class GetRemoteRaces extends AsyncTask<Void, Void, String> {
        ProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = Utils.showProgressDialog(RunRace.this, null,"Please wait...");
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Creating web service handler class instance
            WebServiceHandler webHandler = new WebServiceHandler();

            // Making a request to url and getting response
            return webHandler.makeServiceCall(WebServices.getRemoteRacesURL(), WebServiceHandler.GET);
        }

        @Override
        protected void onPostExecute(String racesJson) {
            super.onPostExecute(racesJson);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (racesJson != null) {
                appPrefs.getAppPrefs().edit().putString("racesJson", racesJson).commit();
                getRacesListFrom(racesJson);
            }
        }
    }

    /**
     * The product name goes back to the starting activity as the extra "ProductName" with
     * RESULT_OK, and this screen closes.
     */
    public void gotoDashboardForDownload(String productName) {
        Intent data = new Intent();
        data.putExtra("ProductName", productName);
        setResult(RESULT_OK, data);
        finish();
    }

}
