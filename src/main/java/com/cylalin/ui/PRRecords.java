/*
 * Shows the user's personal-record history in two list views and lets the user share it as a PNG
 * image or a CSV file. onCreate runs initUI and then loadRecords. loadRecords parses the
 * "ListPRRecords" JSON from shared preferences into History objects, writes a CSV copy whose path
 * goes into PRFilePath, and binds both adapters. The share dialog either renders lvPRRecords1 to
 * an image saved at PRImagePath, or opens SharingOptionsDialog for a result, after which
 * onActivityResult sends PRFilePath to the chosen package. Leaving through goBack or the back key
 * deletes both files.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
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

public class PRRecords extends Activity implements VRConstants {
    private ListView lvPRRecords, lvPRRecords1;
    private TextView tvNoRecordsMessage;
    private List<History> lstPrRecords;
    private PRRecordsAdapter adapter;
    private PRRecordsAdapter1 adapter1;
    private VRSharedPrefs appPrefs;
    /**
     * PRFilePath is set by loadRecords and PRImagePath by the image-share button. Both stay null
     * until then, which is why the cleanup code checks them before deleting.
     */
    String PRFilePath, PRImagePath;
    /**
     * The dialog is kept in a field so the close listener can dismiss it. Each call to
     * displaySharePopUp replaces it with a new dialog.
     */
    Dialog dialog;
    LinearLayout prLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pr_records);
        // appPrefs must be assigned before loadRecords runs, because every branch of loadRecords
        // reads it.
        appPrefs = VRSharedPrefs.getSingleInstance(this);
        initUI();
        loadRecords();
    }

    /**
     * Initializing UI
     */
    private void initUI() {
        lvPRRecords = (ListView) findViewById(R.id.lvPRRecords);
        lvPRRecords1 = (ListView) findViewById(R.id.lvPRRecords1);
        tvNoRecordsMessage = (TextView) findViewById(R.id.tvNoRecords);
        prLayout = (LinearLayout) findViewById(R.id.historyTable);
        // to get scrolling
        lvPRRecords.setOnTouchListener(new View.OnTouchListener() {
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

    /**
     * Loading list of PR Records
     */
    public void loadRecords() {
        Gson gson = new Gson();
        String json = appPrefs.getAppPrefs().getString("ListPRRecords", null);
        // Records are shown only when both "List History" and "ListPRRecords" exist. If either is
        // missing, the PR key is cleared, so the share buttons, which test only "ListPRRecords",
        // later report that no records were found.
        if (appPrefs.getAppPrefs().getString("List History", null) == null || json == null) {
            appPrefs.getAppPrefs().edit().putString("ListPRRecords", null).commit();
            json = null;
        }
        if (json != null) {
            tvNoRecordsMessage.setVisibility(View.GONE);
            lvPRRecords.setVisibility(View.VISIBLE);
            // The anonymous TypeToken subclass keeps the generic type List<History> at runtime, so
            // Gson builds History elements instead of generic maps.
            Type type = new TypeToken<List<History>>() {
            }.getType();
            lstPrRecords = gson.fromJson(json, type);
            String fileName = "PRRecords";
            // The seconds value makes the name unique per second: 12345678 ms becomes 12345,
            // giving "PRRecords12345.csv". Two loads within the same second reuse the same name.
            fileName = fileName + System.currentTimeMillis() / 1000L + ".csv";
            // A null path returned here later makes the CSV button show "CSV File Could Not Be
            // Saved" instead of opening the sharing options.
            PRFilePath = new CSVForm(this, lstPrRecords).doAction(fileName);
            adapter = new PRRecordsAdapter(this, lstPrRecords);
            adapter1 = new PRRecordsAdapter1(this, lstPrRecords);
            // loadRecords is public and can run again, so the header is added only once. Without
            // this check every reload would stack another header. It is added before setAdapter
            // and is not selectable.
            if (lvPRRecords1.getHeaderViewsCount() == 0) {
                ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.header, lvPRRecords1, false);
                lvPRRecords1.addHeaderView(header, null, false);
            }
            lvPRRecords1.setAdapter(adapter1);
            lvPRRecords.setAdapter(adapter);
        } else {
            // Only lvPRRecords and the message change visibility here; lvPRRecords1 keeps whatever
            // adapter it had before.
            lstPrRecords = null;
            lvPRRecords.setVisibility(View.GONE);
            tvNoRecordsMessage.setVisibility(View.VISIBLE);
        }
    }

    public void onShareClick(View view) {
        displaySharePopUp().show();
    }

    public void goBack(View v) {
        // finish() does not return early, so the file deletion below still runs in the same call.
        finish();
        if (PRFilePath != null) {
            File csvFile = new File(PRFilePath);
            if (csvFile.exists()) {
                csvFile.delete();
            }
        }
        if (PRImagePath != null) {
            File imgFile = new File(PRImagePath);
            if (imgFile.exists()) {
                imgFile.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // This repeats goBack's cleanup so that the hardware back key also removes the temporary
        // CSV and image files.
        super.onBackPressed();
        if (PRFilePath != null) {
            File csvFile = new File(PRFilePath);
            if (csvFile.exists()) {
                csvFile.delete();
            }
        }
        if (PRImagePath != null) {
            File imgFile = new File(PRImagePath);
            if (imgFile.exists()) {
                imgFile.delete();
            }
        }
    }

    /**
     * Share PR Records dialog
     */
    public Dialog displaySharePopUp() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_pop_up);
        // Because the dialog is not cancelable, the back key and outside taps do not close it;
        // only the close button does.
        dialog.setCancelable(false);
        TextView tv = (TextView) dialog.findViewById(R.id.heading);
        tv.setText("Share PR Records As");
        Button close = (Button) dialog.findViewById(R.id.close);
        Button shareImage = (Button) dialog.findViewById(R.id.shareImage);
        Button shareCsv = (Button) dialog.findViewById(R.id.shareCSV);

        shareImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The check reads preferences rather than lstPrRecords. The whole of lvPRRecords1,
                // header included, is rendered to a bitmap file, and its path is sent as a file
                // URI with type image/png.
                if (appPrefs.getAppPrefs().getString("ListPRRecords", null) != null) {
                    PRImagePath = Utils.getWholeListViewItemsToBitmap(
                            lvPRRecords1, true);
                    Uri uriFile = Uri.fromFile(new File(PRImagePath));
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
                    shareIntent.setType("image/png");
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(PRRecords.this, "No Records Found",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        shareCsv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // There are three cases. If records exist but no CSV path is set, an error
                    // toast appears. If records exist with a path, the user picks an app in
                    // SharingOptionsDialog under request code 0. Otherwise a "No Records Found"
                    // toast appears. Any exception is caught with no message shown.
                    if (appPrefs.getAppPrefs().getString("ListPRRecords", null) != null && PRFilePath == null) {
                        Toast.makeText(PRRecords.this, "CSV File Could Not Be Saved",
                                Toast.LENGTH_LONG).show();
                    } else if (appPrefs.getAppPrefs().getString("ListPRRecords", null) != null) {
                        Intent myIntent = new Intent(PRRecords.this,
                                SharingOptionsDialog.class);
                        startActivityForResult(myIntent, 0);
                    } else {
                        Toast.makeText(PRRecords.this, "No Records Found",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                if (data != null) {
                    String packageName = data.getStringExtra("packageName");
                    Uri uriFile = Uri.fromFile(new File(PRFilePath));
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
                    shareIntent.setType("text/csv");
                    shareIntent.setPackage(packageName);
                    startActivity(shareIntent);
                }
            }
        }
    }
}
