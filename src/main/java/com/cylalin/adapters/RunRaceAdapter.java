/*
 * Shows a list of remote races and lets the user run, download, contact, or submit results for
 * each one. getView binds each row's status icon from four persisted string sets keyed by race
 * video name, and wires click handlers on every row. A click on the name, video, date or play icon
 * goes to showDialog, and the download icon goes to showDownloadDialog. Both ask the server for an
 * activation code, then show the activation pop-up, then validate the code the user enters. Volley
 * replies come back through jSonArrayResponseString or jSonArrayResponseNew, tagged by web-method
 * name; these update the shared sets, SharedPreferences and the static currentRace.
 */
package com.cylalin.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.outsideinteractive.cylalin.R;
import com.cylalin.VLCApplication;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.RemoteRace;
import com.cylalin.model.WebServices;
import com.cylalin.ui.RunRace;
import com.cylalin.util.ConnectionDetector;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;
import com.cylalin.util.WebServiceHandler;
import com.cylalin.volley.VolleyManager;
import com.cylalin.volley.VolleyResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements VolleyResponseHandler, so every request built here calls back into this adapter. The
 * webMethod string passed to each VolleyManager selects the branch that handles the reply.
 */
public class RunRaceAdapter extends BaseAdapter implements VRConstants, VolleyResponseHandler {

    private Context mContext;
    /**
     * The race whose result is being submitted or which was last validated for running. It is
     * restored from the "CURRENTRACE" JSON in the constructor and written back there whenever it
     * changes.
     */
    public static RemoteRace currentRace;
    private LayoutInflater inflater;
    /**
     * These sets are static, so all adapter instances share them, and each constructor reloads
     * them from preferences. savedArray, notSavedArray and runRacesArray hold race video names;
     * notSavedRecords holds comma-joined records that are waiting to be submitted.
     */
    public static Set<String> savedArray, notSavedArray, runRacesArray, notSavedRecords;

    /**
     * Chooses download mode (true) or run mode (false) for the activation pop-up and the
     * validation reply. Only the download icon sets it true, and every other row click resets it
     * to false.
     */
    public static boolean isFromDownload;
    ArrayList<RemoteRace> lstRemoteRaces;
    RemoteRace raceObj;
    /**
     * These are set by showDialog or showDownloadDialog before any request, and then read by
     * getActivationCode, validateRemoteUser and the run-mode success branch.
     */
    String raceId, raceVideo;
    AlertDialog alertDialog;
    VRSharedPrefs appPrefs;
    String uuid;
    Activity raceActivity;
    ConnectionDetector cd;
    Dialog dialog;
    EditText editActivationCode;
    /**
     * Filled from the pop-up's edit box when the run/download button is pressed, and sent by
     * validateRemoteUser.
     */
    String enteredActivationCode;
    ProgressDialog loadingDialog;
    ArrayList<String> downloadedArray;
    /**
     * The race passed to validateRemoteUser, used in the reply handler to decide which video moves
     * into runRacesArray or is handed off for download.
     */
    RemoteRace validatingRace;
    /**
     * Set from the matching notSavedRecords entry just before submitRaceResult. notSubmitRecord
     * keeps the whole record string so it can be removed exactly once submission succeeds.
     */
    private String notSubmitRaceId, notSubmitAccessKey, notSubmitFinishTime, notSubmitRecord;


    /**
     * mContext is later cast to Activity and to RunRace, so the adapter must be built with a
     * RunRace activity as its context.
     */
    public RunRaceAdapter(Context mContext, ArrayList<RemoteRace> lstRemoteRaces, Activity raceActivity) {
        super();
        this.mContext = mContext;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lstRemoteRaces = lstRemoteRaces;
        this.appPrefs = VRSharedPrefs.getSingleInstance(mContext);
        // Sent as the device id when requesting an activation code.
        uuid = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        this.raceActivity = raceActivity;
        cd = new ConnectionDetector(mContext);
        // Each set returned by getStringSet is copied into a new HashSet, because Android forbids
        // modifying the instance that SharedPreferences returns. The code adds to and removes from
        // these sets later.
        savedArray = new HashSet<>(appPrefs.getAppPrefs().getStringSet("SAVEDARRAY", new HashSet<String>()));
        notSavedArray = new HashSet<>(appPrefs.getAppPrefs().getStringSet("NOTSAVEDARRAY", new HashSet<String>()));
        runRacesArray = new HashSet<>(appPrefs.getAppPrefs().getStringSet("RUNRACEARRAY", new HashSet<String>()));
        notSavedRecords = new HashSet<>(appPrefs.getAppPrefs().getStringSet("NOTSAVEDRECORD", new HashSet<String>()));
        Gson gson = new Gson();
        // Gson returns null for an empty string, so on first launch currentRace becomes null and
        // the check below replaces it with an all-null RemoteRace. Later getRaceVideo calls then
        // do not hit a null receiver.
        currentRace = gson.fromJson(appPrefs.getAppPrefs().getString("CURRENTRACE", ""), RemoteRace.class);

        if (savedArray == null) {
            savedArray = new HashSet<>();
        }

        if (notSavedArray == null) {
            notSavedArray = new HashSet<>();
        }

        if (runRacesArray == null) {
            runRacesArray = new HashSet<>();
        }

        if (currentRace == null) {
            currentRace = new RemoteRace(null, null, null, null, null, null, null);
        }

        if (notSavedRecords == null) {
            notSavedRecords = new HashSet<>();
        }
    }

    /**
     * The row count follows the list passed to the constructor, and the adapter keeps that same
     * list reference.
     */
    @Override
    public int getCount() {
        return lstRemoteRaces.size();
    }

    @Override
    public Object getItem(int i) {
        return lstRemoteRaces.get(i);
    }

    /**
     * Uses the position as the id, so ids are not stable if the list is reordered.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inflates a row only when no recycled view is given, and caches its child views in a
     * HolderClass stored as the view tag. Every call then rebinds the text and re-attaches all
     * click listeners, because a recycled view may still carry another race's handlers.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        HolderClass holderClass = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.run_race_list_item, viewGroup, false);
            holderClass = new HolderClass();
            holderClass.playIcon = (ImageView) convertView.findViewById(R.id.imPlay);
            holderClass.raceName = (TextView) convertView.findViewById(R.id.tvRaceName);
            holderClass.raceVideo = (TextView) convertView.findViewById(R.id.tvRaceVideo);
            holderClass.raceDate = (TextView) convertView.findViewById(R.id.tvRaceDate);
            holderClass.contact = (ImageView) convertView.findViewById(R.id.imContact);
            holderClass.status = (ImageView) convertView.findViewById(R.id.imStatus);
            holderClass.webSite = (ImageView) convertView.findViewById(R.id.imWebsite);
            holderClass.downloadIcon = (ImageView) convertView.findViewById(R.id.imdownload);
            convertView.setTag(holderClass);
        } else {
            holderClass = (HolderClass) convertView.getTag();
        }

        // The final local is captured by every listener below, so each handler acts on the race
        // shown in this row at bind time.
        final RemoteRace objRemoteRaces = lstRemoteRaces.get(position);
        holderClass.raceName.setText(objRemoteRaces.raceName);
        holderClass.raceVideo.setText(objRemoteRaces.raceVideo);
        holderClass.raceDate.setText(objRemoteRaces.raceDate);
        // Resets the icon and removes the submit listener first, so a recycled row does not keep a
        // previous race's submit action.
        holderClass.status.setImageResource(R.drawable.vr_unchecked);
        holderClass.status.setOnClickListener(null);

        // The checks run in this order, so a later match overrides an earlier icon. For example, a
        // video in both notSavedArray and runRacesArray shows vr_save, but it still keeps the
        // submit listener attached just above.
        if (savedArray.contains(objRemoteRaces.raceVideo)) {
            holderClass.status.setImageResource(R.drawable.vr_checked);
        }

        if (notSavedArray.contains(objRemoteRaces.raceVideo)) {
            holderClass.status.setImageResource(R.drawable.vr_submit);
            // Pressing the submit icon makes this row's race the current race and persists it. It
            // then submits the first pending record whose video matches, or warns when there is no
            // network.
            holderClass.status.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    isFromDownload = false;
                    currentRace = objRemoteRaces;
                    // currentRace is written to preferences before submitting, because the success
                    // handler reads currentRace to move this video into savedArray.
                    SharedPreferences.Editor editor = appPrefs.getAppPrefs().edit();
                    Gson gson = new Gson();
                    String json = gson.toJson(currentRace);
                    editor.putString("CURRENTRACE", json);
                    editor.commit();

                    if (cd.isConnectingToInternet()) {
                        // Each record is "raceVideo,raceId,accessKey,finishTime"
                        for (Iterator<String> iterator = notSavedRecords.iterator(); iterator.hasNext(); ) {
                            String notSavedRecord = iterator.next();
                            String splittedNotSavedRecord[] = notSavedRecord.split(",");
                            String notSavedRaceVideo = splittedNotSavedRecord[0];

                            String currentRaceVideo = currentRace.getRaceVideo();

                            // Compares the first comma field with this race's video. The record
                            // needs at least four fields, or indexes 1 to 3 would be out of range.
                            if (notSavedRaceVideo.equals(currentRaceVideo)) {
                                notSubmitRaceId = splittedNotSavedRecord[1];
                                notSubmitAccessKey = splittedNotSavedRecord[2];
                                notSubmitFinishTime = splittedNotSavedRecord[3];
                                notSubmitRecord = notSavedRecord;
                                // The break limits each click to one submission, even if several
                                // records match this video.
                                submitRaceResult();
                                break;
                            }
                        }
                    } else {
                        // The OK button's listener does nothing beyond the default dismiss.
                        AlertDialog.Builder alertDailog = new AlertDialog.Builder(
                                mContext).setTitle(
                                "Attention").setMessage(
                                "Race results were not submitted due to network connection issues.  Please try again once you are connected to the network by pressing the  Submit Time button");

                        alertDailog.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                });

                        alertDailog.create().show();
                    }
                }
            });
        }

        if (runRacesArray.contains(objRemoteRaces.raceVideo)) {
            holderClass.status.setImageResource(R.drawable.vr_save);
        }

        // Opens the race's web link with whatever app handles ACTION_VIEW for that URI.
        holderClass.webSite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isFromDownload = false;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(objRemoteRaces.getWebLink()));
                mContext.startActivity(browserIntent);
            }
        });

        holderClass.contact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isFromDownload = false;
                // Builds a mailto URI addressed to the race contact with the race name as subject,
                // and lets the user pick an email app.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", objRemoteRaces.getContact(), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, objRemoteRaces.raceName);
                mContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        holderClass.playIcon.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {
                isFromDownload = false;
                showDialog(objRemoteRaces);

            }
        });

        // Only one download may run at a time. The application-wide flag blocks a second download,
        // and in that case isFromDownload is left unchanged.
        holderClass.downloadIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (((VLCApplication) mContext.getApplicationContext()).isDownloadInProgress()) {
                    Utils.showAlertDialog(mContext, "Please wait",
                            "Download in progress.").show();
                } else {
                    // isFromDownload must be set before showDownloadDialog, because
                    // displayActivationPopUp reads it to pick the button image.
                    isFromDownload = true;
                    showDownloadDialog(objRemoteRaces);
                }
            }
        });

        // The name, video and date text views all start the same run flow as the play icon.
        holderClass.raceName.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                isFromDownload = false;
                showDialog(objRemoteRaces);
            }
        });

        holderClass.raceVideo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                isFromDownload = false;
                showDialog(objRemoteRaces);
            }
        });

        holderClass.raceDate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                isFromDownload = false;
                showDialog(objRemoteRaces);
            }
        });
        return convertView;
    }

    /**
     * View holder kept in each row's tag, so findViewById runs only when a row is first inflated.
     */
    public class HolderClass {
        TextView raceVideo;
        ImageView sync;
        TextView raceName;
        TextView raceDate;
        ImageView contact;
        ImageView playIcon;
        ImageView status;
        ImageView webSite;
        ImageView downloadIcon;
    }

    /**
     * Requires notSubmitRaceId, notSubmitAccessKey and notSubmitFinishTime to be set first, as the
     * submit icon handler does. The reply arrives tagged "submitRaceResult".
     */
    void submitRaceResult() {
        VolleyManager volleyManager = new VolleyManager(this, (Activity) mContext, WebServices.submitRace(notSubmitRaceId, notSubmitAccessKey, notSubmitFinishTime), Request.Method.GET, "submitRaceResult");
        volleyManager.stringVolleyManagerRequest(null);
    }

    /**
     * params[0] must be a RemoteRace. It is kept in raceObj so the reply handler can pass it to
     * displayActivationPopUp. The request itself uses the raceId field and the device uuid, so
     * showDialog or showDownloadDialog must run first.
     */
    void getActivationCode(Object... params) {
        raceObj = (RemoteRace) params[0];
        VolleyManager volleyManager = new VolleyManager(this, (Activity) mContext, WebServices.getActivationCode(raceId, uuid), Request.Method.GET, "getActivationCode");
        volleyManager.stringVolleyManagerRequest(null);
    }

    /**
     * Sends the raceId field together with enteredActivationCode, which the pop-up's button fills
     * in just before calling here. The reply arrives tagged "validateRemoteUser".
     */
    void validateRemoteUser(Object... params) {
        validatingRace = (RemoteRace) params[0];
        VolleyManager volleyManager = new VolleyManager(this, raceActivity, WebServices.validateRemoteUser(raceId, enteredActivationCode), Request.Method.GET, "validateRemoteUser");
        volleyManager.stringVolleyManagerRequest(null);
    }


    /**
     * Every failed request shows this same alert, whatever the web method.
     */
    @Override
    public void onError(String message) {
        Utils.showAlertDialog(mContext, "Attention", "Unable to reach the server. Please try again later.").show();
    }

    /**
     * Handles replies delivered as a JSONObject for the same web-method tags as
     * jSonArrayResponseString, and follows the same branch structure.
     */
    @Override
    public void jSonArrayResponseNew(JSONObject jsonObject, String webMethod) {
        if (webMethod.equals("submitRaceResult")) {
            Utils.dismissProgressDialog(loadingDialog);
            Utils.showAlertDialog(mContext, "Congratulations!",
                    "You did it!  Race results have been submitted.").show();

            // These preference resets run before the reply is examined, so they happen for every
            // "submitRaceResult" reply on this path.
            appPrefs.getAppPrefs().edit().putBoolean("isFromRemoteRace", false).commit();
            appPrefs.getAppPrefs().edit().putString("lastPlayedVideo", "").commit();

            if (jsonObject.equals("valid")) {
                if (!savedArray.contains(currentRace.getRaceVideo())) {
                    savedArray.add(currentRace.getRaceVideo());
                }

                if (notSavedArray.contains(currentRace.getRaceVideo())) {
                    notSavedArray.remove(currentRace.getRaceVideo());
                }

                if (runRacesArray.contains(currentRace.getRaceVideo())) {
                    runRacesArray.remove(currentRace.getRaceVideo());
                }
                notSavedRecords.remove(notSubmitRecord);
                appPrefs.getAppPrefs().edit().putStringSet("NOTSAVEDRECORD", notSavedRecords).commit();
                notifyDataSetChanged();
                notifyDataSetInvalidated();
                appPrefs.getAppPrefs().edit().putStringSet("SAVEDARRAY", savedArray).commit();
                appPrefs.getAppPrefs().edit().putStringSet("NOTSAVEDARRAY", notSavedArray).commit();
                appPrefs.getAppPrefs().edit().putStringSet("RUNRACEARRAY", runRacesArray).commit();
            }
        }

        // Dismisses the loading dialog, then branches on the reply text into download, run,
        // already-used and wrong-code cases.
        if (webMethod.equals("validateRemoteUser")) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            Utils.getVideoPath(raceActivity);

            if (jsonObject != null) {
                if (jsonObject.equals("valid")) {

                    // In download mode, the pop-up is dismissed and cleared, and the video name is
                    // handed to RunRace.gotoDashboardForDownload. This cast requires mContext to
                    // be a RunRace.
                    if (isFromDownload) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        ((RunRace) mContext).gotoDashboardForDownload(validatingRace.getRaceVideo());
                    } else {
                        // In run mode, stores the video, race id and code the player will use, and
                        // marks a remote race as active.
                        appPrefs.getAppPrefs().edit().putString("RecentVideoKey", raceVideo).commit();
                        appPrefs.getAppPrefs().edit().putBoolean("isFromRemoteRace", true).commit();
                        appPrefs.getAppPrefs().edit().putString("raceId", raceId).commit();
                        appPrefs.getAppPrefs().edit().putString("activationCode", enteredActivationCode).commit();
                        appPrefs.getAppPrefs().edit().putBoolean("repeatVideo", false).commit();

                        // Moves the video into the run-but-not-submitted state by removing it from
                        // the other two sets. Its row then shows the vr_save icon.
                        runRacesArray.add(validatingRace.getRaceVideo());
                        if (notSavedArray.contains(validatingRace.getRaceVideo())) {
                            notSavedArray.remove(validatingRace.getRaceVideo());
                        }

                        if (savedArray.contains(validatingRace.getRaceVideo())) {
                            savedArray.remove(validatingRace.getRaceVideo());
                        }

                        appPrefs.getAppPrefs().edit().putStringSet("SAVEDARRAY", savedArray).commit();
                        appPrefs.getAppPrefs().edit().putStringSet("NOTSAVEDARRAY", notSavedArray).commit();
                        appPrefs.getAppPrefs().edit().putStringSet("RUNRACEARRAY", runRacesArray).commit();

                        // Makes the validated race the current one and persists it, so a later
                        // submission and app restarts refer to it.
                        currentRace = validatingRace;
                        SharedPreferences.Editor editor = appPrefs.getAppPrefs().edit();
                        Gson gson = new Gson();
                        String json = gson.toJson(currentRace);
                        editor.putString("CURRENTRACE", json);
                        editor.commit();

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                } else if (jsonObject.equals("invalid - race already completed")) {
                    // The server reports that this code's result was already submitted; the pop-up
                    // stays open.
                    Utils.showAlertDialog(mContext,
                            "Warning",
                            "This activation code has already been used.  The race results have already been submitted.").show();
                } else {
                    Utils.showAlertDialog(mContext,
                            "Warning",
                            "You have entered wrong access code. Please try again. If you have not registered for this race then please visit the race web site to sign up as a remote race participant.").show();
                }
            }
        }
    }

    /**
     * Handles plain-string Volley replies, routed by the webMethod tag given when each request was
     * built.
     */
    @Override
    public void jSonArrayResponseString(String response, String webMethod) {
        if (webMethod.equals("getActivationCode")) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (response != null) {
                // Maps a "not found" reply to an empty string, so the pop-up opens with a blank
                // code field instead of showing that text.
                if (response.equals("not found")) {
                    response = "";
                }

                // displayActivationPopUp builds the dialog only while the dialog field is null.
                // The second call therefore returns the same instance, which is then shown.
                if (displayActivationPopUp(response, raceObj) != null) {
                    displayActivationPopUp(response, raceObj).show();
                }
            }
        }

        // A "valid" reply moves the current race's video from notSavedArray and runRacesArray into
        // savedArray, and drops its pending record. Any other reply is shown to the user as the
        // failure text.
        if (webMethod.equals("submitRaceResult")) {
            Utils.dismissProgressDialog(loadingDialog);

            // Clears the pending-race markers that showDialog checks. This runs before the reply
            // is checked, so it happens even when the submission is rejected.
            appPrefs.getAppPrefs().edit().putBoolean("isFromRemoteRace", false).commit();
            appPrefs.getAppPrefs().edit().putString("lastPlayedVideo", "").commit();

            if (response.equals("valid")) {
                Utils.showAlertDialog(mContext, "Congratulations!",
                        "You did it!  Race results have been submitted.").show();

                if (!savedArray.contains(currentRace.getRaceVideo())) {
                    savedArray.add(currentRace.getRaceVideo());
                }

                if (notSavedArray.contains(currentRace.getRaceVideo())) {
                    notSavedArray.remove(currentRace.getRaceVideo());
                }

                if (runRacesArray.contains(currentRace.getRaceVideo())) {
                    runRacesArray.remove(currentRace.getRaceVideo());
                }
                notSavedRecords.remove(notSubmitRecord);
                appPrefs.getAppPrefs().edit().putStringSet("NOTSAVEDRECORD", notSavedRecords).commit();
                // The in-memory sets are already updated at this point, so the refreshed rows show
                // the new icons before the sets are written to preferences below.
                notifyDataSetChanged();
                notifyDataSetInvalidated();
                appPrefs.getAppPrefs().edit().putStringSet("SAVEDARRAY", savedArray).commit();
                appPrefs.getAppPrefs().edit().putStringSet("NOTSAVEDARRAY", notSavedArray).commit();
                appPrefs.getAppPrefs().edit().putStringSet("RUNRACEARRAY", runRacesArray).commit();
            } else {
                Utils.showAlertDialog(mContext, "Attention",
                        "Race results were not submitted: " + response).show();
            }
        }

        // Same flow as the JSONObject handler. Here a null reply does nothing beyond dismissing
        // the loading dialog.
        if (webMethod.equals("validateRemoteUser")) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            Utils.getVideoPath(raceActivity);

            if (response != null) {
                if (response.equals("valid")) {

                    // In download mode nothing is written to preferences or the sets. The download
                    // screen receives only the video name.
                    if (isFromDownload) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        ((RunRace) mContext).gotoDashboardForDownload(validatingRace.getRaceVideo());
                    } else {


                        appPrefs.getAppPrefs().edit().putString("RecentVideoKey", raceVideo).commit();
                        appPrefs.getAppPrefs().edit().putBoolean("isFromRemoteRace", true).commit();
                        appPrefs.getAppPrefs().edit().putString("raceId", raceId).commit();
                        appPrefs.getAppPrefs().edit().putString("activationCode", enteredActivationCode).commit();
                        appPrefs.getAppPrefs().edit().putBoolean("repeatVideo", false).commit();

                        // With the video in runRacesArray and removed from the other sets, its row
                        // shows the vr_save icon until the result is submitted.
                        runRacesArray.add(validatingRace.getRaceVideo());
                        if (notSavedArray.contains(validatingRace.getRaceVideo())) {
                            notSavedArray.remove(validatingRace.getRaceVideo());
                        }

                        if (savedArray.contains(validatingRace.getRaceVideo())) {
                            savedArray.remove(validatingRace.getRaceVideo());
                        }

                        // Each set is committed separately under the same keys that the
                        // constructor reads.
                        appPrefs.getAppPrefs().edit().putStringSet("SAVEDARRAY", savedArray).commit();
                        appPrefs.getAppPrefs().edit().putStringSet("NOTSAVEDARRAY", notSavedArray).commit();
                        appPrefs.getAppPrefs().edit().putStringSet("RUNRACEARRAY", runRacesArray).commit();

                        currentRace = validatingRace;
                        SharedPreferences.Editor editor = appPrefs.getAppPrefs().edit();
                        Gson gson = new Gson();
                        String json = gson.toJson(currentRace);
                        editor.putString("CURRENTRACE", json);
                        editor.commit();

                        // Clearing the field after dismissing makes the next
                        // displayActivationPopUp build a fresh dialog. That new dialog uses the
                        // current isFromDownload and the code text passed in.
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }

                } else if (response.equals("invalid - race already completed")) {
                    // An already-used code is reported separately from a wrong code, and the
                    // pop-up stays open in both cases so the user can retry.
                    Utils.showAlertDialog(mContext,
                            "Warning",
                            "This activation code has already been used.  The race results have already been submitted.").show();
                } else {
                    Utils.showAlertDialog(mContext,
                            "Warning",
                            "You have entered wrong access code. Please try again. If you have not registered for this race then please visit the race web site to sign up as a remote race participant.").show();
                }
            }
        }
    }

    /**
     * Returns the single cached activation dialog, building it only when the field is null.
     * activationCode, raceObj and the download/run button image are therefore fixed when the
     * dialog is built, and later calls on a live dialog do not change them. setCancelable(false)
     * means it closes only through the close button or a successful validation.
     */
    public Dialog displayActivationPopUp(String activationCode, final RemoteRace raceObj) {
        if (dialog == null) {
            dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.activation_pop_up);
            dialog.setCancelable(false);

            editActivationCode = (EditText) dialog.findViewById(R.id.ed_code);
            TextView run_race = (TextView) dialog.findViewById(R.id.run_race);
            Button close = (Button) dialog.findViewById(R.id.close);

            // The button image is chosen from isFromDownload at build time, so it always matches
            // the flow that opened the dialog.
            if (isFromDownload) {
                run_race.setBackgroundResource(R.drawable.download_btn);
            } else {
                run_race.setBackgroundResource(R.drawable.run_btn);
            }

            // Prefills the code returned by the server, or leaves the field blank when the lookup
            // found nothing or the device was offline.
            editActivationCode.setText(activationCode);

            run_race.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reads the code and hides the soft keyboard before validating, so the alert
                    // dialogs below are not covered by it.
                    enteredActivationCode = editActivationCode.getText().toString();
                    InputMethodManager inputManager = (InputMethodManager) raceActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(editActivationCode.getWindowToken(), 0);
                    // An empty code is rejected locally without a request. A non-empty code still
                    // needs connectivity before validateRemoteUser is sent.
                    if (!enteredActivationCode.equals("")) {
                        if (cd.isConnectingToInternet()) {
                          // Passes the race captured when the dialog was built. The request uses
                          // the raceId field last set by showDialog or showDownloadDialog.
                          validateRemoteUser(raceObj);

                        } else {
                            Utils.showAlertDialog(mContext, "Attention", "You do not have internet connectivity. Please check your internet connection and try again.").show();
                        }
                    } else {
                        Utils.showAlertDialog(mContext, "Error", "Please enter the access code. If you have not registered for this race then please visit the race web site to sign up as a remote race participant.").show();
                    }

                }
            });

            // Dismissing and clearing the field lets the next call build a new dialog.
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    dialog = null;
                }
            });
        }
        // Returns the same instance while it is cached, and never returns null.
        return dialog;
    }

    /**
     * Run flow for one race: records its id and video, then requires the video file to already be
     * on the device. If a remote race is still pending (lastPlayedVideo non-empty and
     * isFromRemoteRace true), the user picks Continue Race, Clear Race State or Cancel. Otherwise
     * the start date is checked and an activation code is requested, or the pop-up opens blank
     * when the device is offline.
     */
    public void showDialog(final RemoteRace objRemoteRaces) {

        raceId = objRemoteRaces.raceId;
        Log.d("raceid", "raceid " + raceId);
        raceVideo = objRemoteRaces.raceVideo;
        // RecentVideoKey is written even when the video turns out not to be downloaded.
        appPrefs.getAppPrefs().edit().putString("RecentVideoKey", objRemoteRaces.getRaceVideo()).commit();
        // Membership is tested against the video file names found in the download directory.
        downloadedArray = Utils.getVideoListFromDirectory(mContext);

        if (downloadedArray.contains(objRemoteRaces.raceVideo)) {
            String mVideoPath = Utils.getVideo(raceActivity, raceVideo);
            // When the stored video path cannot be resolved, nothing is shown to the user.
            if (mVideoPath != null) {
                // Both conditions must hold: a non-empty last played video, and the remote-race
                // flag left on by a validation that was never cleared by a submission.
                if (appPrefs.getAppPrefs().getString("lastPlayedVideo", null) != null
                        && !appPrefs.getAppPrefs().getString("lastPlayedVideo", null).equals("")
                        && appPrefs.getAppPrefs().getBoolean("isFromRemoteRace", false)) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);


                    alert.setTitle("Attention");

                    // The message names the pending video, which may differ from the race that was
                    // clicked.
                    alert.setMessage("You have a pending saved race. Do you want to continue running the " + appPrefs.getAppPrefs().getString("lastPlayedVideo", null));

                    alert.setCancelable(false);

                    alert.setNegativeButton("Continue Race", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Points RecentVideoKey back at the pending video and, if its path
                            // resolves, keeps remote-race mode on with repeatVideo off before
                            // closing the alert.
                            appPrefs.getAppPrefs().edit().putString("RecentVideoKey", appPrefs.getAppPrefs().getString("lastPlayedVideo", null)).commit();
                            String mVideoPath = Utils.getVideoPath(raceActivity);
                            if (mVideoPath != null) {
                                appPrefs.getAppPrefs().edit().putBoolean("isFromRemoteRace", true).commit();
                                appPrefs.getAppPrefs().edit().putBoolean("repeatVideo", false).commit();
                                dialog.dismiss();

                            }
                        }

                    });

                    // Drops the pending state, removes currentRace's video (not necessarily this
                    // row's) from runRacesArray, and resets the race-mode flags. It then starts
                    // the activation flow for the clicked race.
                    alert.setNeutralButton("Clear Race State", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            appPrefs.getAppPrefs().edit().putString("CurrentVideoInformation", null).commit();
                            appPrefs.getAppPrefs().edit().putBoolean("repeatVideo", true).commit();
                            if (runRacesArray.contains(currentRace.getRaceVideo())) {
                                runRacesArray.remove(currentRace.getRaceVideo());
                            }
                            appPrefs.getAppPrefs().edit().putStringSet("RUNRACEARRAY", runRacesArray).commit();
                            notifyDataSetChanged();
                            notifyDataSetInvalidated();
                            // These are set again so the activation request uses the clicked
                            // race's id and video.
                            raceId = objRemoteRaces.raceId;
                            raceVideo = objRemoteRaces.raceVideo;
                            appPrefs.getAppPrefs().edit().putString("lastPlayedVideo", "").commit();
                            appPrefs.getAppPrefs().edit().putBoolean("isFromRemoteRace", false).commit();

                            // Parsing "yyyy-MM-dd" gives midnight at the start of that day in the
                            // default time zone. compareTo is negative only before that instant,
                            // so the race can start at any time on the start day itself.
                            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");

                            Date dateObj;
                            try {
                                dateObj = curFormater.parse(objRemoteRaces.getStartRaceWindow());
                                if (new Date().compareTo(dateObj) < 0) {
                                    Utils.showAlertDialog(mContext, "",
                                            "This race is not available to be started until" + objRemoteRaces.getStartRaceWindow()).show();
                                } else {
                                    getActivationCode(objRemoteRaces);
                                }
                            } catch (ParseException e1) {
                                // A start window that does not match the pattern only logs the
                                // exception, so no code is requested and no message is shown.
                                e1.printStackTrace();
                            }

                            // This dismisses the alert's own DialogInterface parameter, not the
                            // activation dialog field.
                            dialog.dismiss();


                        }
                    });

                    // Cancel leaves every stored state as it was.
                    alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });

                    alert.create().show();

                } else {
                    // Clears the saved playback information before a fresh run, so no earlier
                    // position carries over.
                    appPrefs.getAppPrefs().edit().putString("CurrentVideoInformation", null).commit();
                    SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");

                    Date dateObj;
                    try {
                        dateObj = curFormater.parse(objRemoteRaces.getStartRaceWindow());
                        // Example: if today falls before the day given in getStartRaceWindow, the
                        // user sees the start date and no request is made.
                        if (new Date().compareTo(dateObj) < 0) {
                            Utils.showAlertDialog(mContext, "", String.format("This race is not available to be started until %s", objRemoteRaces.getStartRaceWindow())).show();
                        } else {
                            // Online, the server's code prefills the pop-up through the reply
                            // handler. Offline, the pop-up opens with an empty field for manual
                            // entry.
                            if (cd.isConnectingToInternet()) {
                                getActivationCode(objRemoteRaces);
                            } else {
                                if (displayActivationPopUp("", objRemoteRaces) != null) {
                                    displayActivationPopUp("", objRemoteRaces).show();
                                }


                            }
                        }
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        } else {
            // Running requires a local copy; the download icon path handles the opposite case.
            Utils.showAlertDialog(mContext, "Virtual Runner", "You have not yet downloaded this video. Please download.").show();
        }

    }

    /**
     * Download flow, the mirror image of showDialog: it requires the video not to be downloaded
     * yet, applies the same start-date gate, then requests an activation code, or opens a blank
     * pop-up when offline. A valid code later leads to gotoDashboardForDownload instead of run
     * setup.
     */
    public void showDownloadDialog(final RemoteRace objRemoteRaces) {

        raceId = objRemoteRaces.raceId;
        Log.d("raceid", "raceid " + raceId);
        raceVideo = objRemoteRaces.raceVideo;
        appPrefs.getAppPrefs().edit().putString("RecentVideoKey", objRemoteRaces.getRaceVideo()).commit();
        downloadedArray = Utils.getVideoListFromDirectory(mContext);

        // Proceeds only when the video is absent from the download directory.
        if (!downloadedArray.contains(objRemoteRaces.raceVideo)) {

            try {
                SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
                Date dateObj;

                dateObj = curFormater.parse(objRemoteRaces.getStartRaceWindow());

                // A race cannot be downloaded before its start day either; the comparison works as
                // in showDialog.
                if (new Date().compareTo(dateObj) < 0) {
                    Utils.showAlertDialog(mContext, "",
                            String.format("This race is not available to be started until %s", objRemoteRaces.getStartRaceWindow())).show();
                } else {
                    if (cd.isConnectingToInternet()) {
                        getActivationCode(objRemoteRaces);
                    } else {
                        if (displayActivationPopUp("", objRemoteRaces) != null) {
                            displayActivationPopUp("", objRemoteRaces).show();
                        }


                    }
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

        } else {
            // An already present file ends the flow here with only an alert.
            Utils.showAlertDialog(mContext, "Virtual Runner", "video is already downloaded").show();
        }


    }

    /**
     * Background-thread variant of the submission request. It calls WebServiceHandler directly
     * with its own progress dialog and applies the same success bookkeeping as the
     * "submitRaceResult" string branch.
     */
    private class SubmitRaceResult extends AsyncTask<Void, Void, String> {
        private ProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This local loadingDialog shadows the adapter field, so only this task's dialog is
            // dismissed in onPostExecute.
            loadingDialog = Utils.showProgressDialog(mContext, null, "Please wait");
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            WebServiceHandler webHandler = new WebServiceHandler();
            // Reads the notSubmit fields when the background thread runs, so they must be set
            // before execute.
            return webHandler.makeServiceCall(WebServices.submitRace(notSubmitRaceId, notSubmitAccessKey, notSubmitFinishTime), WebServiceHandler.GET);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The preference resets below run before the result is checked, as in the Volley
            // handler.
            Utils.dismissProgressDialog(loadingDialog);
            appPrefs.getAppPrefs().edit().putBoolean("isFromRemoteRace", false).commit();
            appPrefs.getAppPrefs().edit().putString("lastPlayedVideo", "").commit();

            // On "valid", the current race's video moves into savedArray and its pending record is
            // removed. Any other result is shown as the failure reason.
            if (result.equals("valid")) {
                Utils.showAlertDialog(mContext, "Congratulations!",
                        "You did it!  Race results have been submitted.").show();
                if (!savedArray.contains(currentRace.getRaceVideo())) {
                    savedArray.add(currentRace.getRaceVideo());
                }

                if (notSavedArray.contains(currentRace.getRaceVideo())) {
                    notSavedArray.remove(currentRace.getRaceVideo());
                }

                if (runRacesArray.contains(currentRace.getRaceVideo())) {
                    runRacesArray.remove(currentRace.getRaceVideo());
                }
                notSavedRecords.remove(notSubmitRecord);
                appPrefs.getAppPrefs().edit().putStringSet("NOTSAVEDRECORD", notSavedRecords).commit();
                notifyDataSetChanged();
                notifyDataSetInvalidated();
                appPrefs.getAppPrefs().edit().putStringSet("SAVEDARRAY", savedArray).commit();
                appPrefs.getAppPrefs().edit().putStringSet("NOTSAVEDARRAY", notSavedArray).commit();
                appPrefs.getAppPrefs().edit().putStringSet("RUNRACEARRAY", runRacesArray).commit();
            } else {
                Utils.showAlertDialog(mContext, "Attention",
                        "Race results were not submitted: " + result).show();
            }
        }
    }

    /**
     * Background-thread variant of code validation. It has no download branch: a valid result
     * always performs the run-mode setup for the race passed as the first execute parameter.
     */
    private class ValidateRemoteUser extends AsyncTask<Object, Void, String> {
        ProgressDialog loadingDialog;
        RemoteRace raceObj;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = Utils.showProgressDialog(mContext, null, "Please wait...");
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            // The race comes from execute's first argument, while the request uses the adapter's
            // raceId and enteredActivationCode fields.
            raceObj = (RemoteRace) params[0];
            WebServiceHandler webHandler = new WebServiceHandler();
            // Runs the blocking GET on the background thread and returns the response body as a
            // string.
            return webHandler.makeServiceCall(WebServices.validateRemoteUser(raceId, enteredActivationCode), WebServiceHandler.GET);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            Utils.getVideoPath(raceActivity);

            if (result != null) {
                // Stores run settings, moves the video into runRacesArray, and persists the race
                // as currentRace.
                if (result.equals("valid")) {
                    appPrefs.getAppPrefs().edit().putString("RecentVideoKey", raceVideo).commit();
                    appPrefs.getAppPrefs().edit().putBoolean("isFromRemoteRace", true).commit();
                    appPrefs.getAppPrefs().edit().putString("raceId", raceId).commit();
                    appPrefs.getAppPrefs().edit().putString("activationCode", enteredActivationCode).commit();
                    appPrefs.getAppPrefs().edit().putBoolean("repeatVideo", false).commit();

                    runRacesArray.add(raceObj.getRaceVideo());
                    if (notSavedArray.contains(raceObj.getRaceVideo())) {
                        notSavedArray.remove(raceObj.getRaceVideo());
                    }

                    if (savedArray.contains(raceObj.getRaceVideo())) {
                        savedArray.remove(raceObj.getRaceVideo());
                    }

                    appPrefs.getAppPrefs().edit().putStringSet("SAVEDARRAY", savedArray).commit();
                    appPrefs.getAppPrefs().edit().putStringSet("NOTSAVEDARRAY", notSavedArray).commit();
                    appPrefs.getAppPrefs().edit().putStringSet("RUNRACEARRAY", runRacesArray).commit();

                    currentRace = raceObj;
                    SharedPreferences.Editor editor = appPrefs.getAppPrefs().edit();
                    Gson gson = new Gson();
                    String json = gson.toJson(currentRace);
                    editor.putString("CURRENTRACE", json);
                    editor.commit();

                    // The pop-up is dismissed but the field keeps the instance, so a later
                    // displayActivationPopUp returns this same dialog.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else if (result.equals("invalid - race already completed")) {
                    Utils.showAlertDialog(mContext,
                            "Warning",
                            "This activation code has already been used.  The race results have already been submitted.").show();
                } else {
                    Utils.showAlertDialog(mContext,
                            "Warning",
                            "You have entered wrong access code. Please try again. If you have not registered for this race then please visit the race web site to sign up as a remote race participant.").show();
                }
            }
        }
    }

    /**
     * Background-thread variant of the activation-code lookup. Its result prefills the activation
     * pop-up in the same way as the "getActivationCode" string branch.
     */
    private class GetActivationCode extends AsyncTask<Object, Void, String> {
        ProgressDialog loadingDialog;
        RemoteRace raceObj;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = Utils.showProgressDialog(mContext, null, "Please wait...");
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            // The race from execute's first argument is kept so onPostExecute can build the pop-up
            // for it.
            raceObj = (RemoteRace) params[0];
            WebServiceHandler webHandler = new WebServiceHandler();
            return webHandler.makeServiceCall(WebServices.getActivationCode(raceId, uuid), WebServiceHandler.GET);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (result != null) {
                // A "not found" result becomes an empty string, so the pop-up opens with a blank
                // field.
                if (result.equals("not found")) {
                    result = "";
                }

                // The second call returns the dialog built by the first, so it is shown only once.
                if (displayActivationPopUp(result, raceObj) != null) {
                    displayActivationPopUp(result, raceObj).show();
                }
            }
        }
    }
}
