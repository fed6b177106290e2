/*
 * Shows a swipeable row of product preview pages, each a WebView, for one product passed in by
 * Intent extras. onCreate reads the extras and builds the views. If the device is online, it posts
 * the device id to a per-product URL through a VolleyManager that calls back into this activity.
 * jSonArrayResponseString turns the JSON array reply into relative links, and the inner
 * PagerAdapter loads each link appended to the previews base URL. Every WebView the adapter
 * creates goes into a shared list, which the close, back and buy handlers clear and destroy before
 * finishing.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.volley.Request;
import com.outsideinteractive.cylalin.R;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.WebServices;
import com.cylalin.util.ConnectionDetector;
import com.cylalin.util.Utils;
import com.cylalin.util.WebServiceHandler;
import com.cylalin.volley.VolleyManager;
import com.cylalin.volley.VolleyResponseHandler;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to show WebView for display the product preview on-fly through Internet.
 * 
 */
public class VideoPreviewActivity extends Activity implements VRConstants, VolleyResponseHandler {

	/**
	 * Product fields come from the launching Intent's extras; uuid is the device's ANDROID_ID and
	 * is posted as the "uuid" parameter.
	 */
	private String productID, productName, productPrice, uuid;
	private TextView tvPrice, tvBackButton;
	private boolean isPurchased;
	/**
	 * Shown in onCreate only when online; it is dismissed by a finished page load or by onError.
	 */
	private ProgressDialog loadingDialog;
	private ConnectionDetector cd;

	private ViewPager videoPreviewPager;
	private PreviewPager pagerAdapter;
	private CircleIndicator pageIndicator;

	/**
	 * Each entry is a path appended to WebServices.getPreviewsURL(), and the list size is the
	 * adapter's page count.
	 */
	private ArrayList<String> arrPreviewLinks = new ArrayList<String>();//for storing server links
	/**
	 * Static, so it outlives this instance; it is set true when a purchased product's buy button
	 * closes the screen.
	 */
	static boolean isFromPreviewBuy;

	/**
	 * Reused by the "No" branch of the download alert and reset to null when that dialog's OK is
	 * pressed.
	 */
	AlertDialog alertDialog;

	/**
	 * Holds WebViews in creation order; destroyItem only detaches a page, so WebViews of pages
	 * swiped away stay here until teardown.
	 */
	ArrayList<WebView> previewWebViews = new ArrayList<WebView>();

	/**
	 * Use to perform initial UI and Global works
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.video_preview_activity);
		
		//initialization of connection detector object
		cd = new ConnectionDetector(this);

		//Get data from bundle
		Intent mIntent = getIntent();
		productID = mIntent.getStringExtra("ProductID");
		productName = mIntent.getStringExtra("ProductName");
		productPrice = mIntent.getStringExtra("ProductPrice");
		isPurchased = mIntent.getBooleanExtra("isProductPurchased", false);
		uuid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); // get device id

		//initialization of UI
		initUI();

		// Offline, only an alert is shown, no request is made and the pager never gets an adapter.
		if (cd.isConnectingToInternet()) {
			loadingDialog = ProgressDialog.show(this, null, "Loading...");
			
			//for Volley implementation
			// Fill params to the list
			List<NameValuePair> urlParamsList = new ArrayList<NameValuePair>();
			// For a productID of "42", the request posts uuid to the previews base URL plus
			// "/merch/42.php", tagged "FetchVideoPreviewScreens".
			urlParamsList.add(new BasicNameValuePair("uuid",uuid));

			// create VolleyManager
			VolleyManager headerManager = new VolleyManager(this, this, 
					WebServices.getPreviewsURL() + "/merch/"+productID+".php", Request.Method.POST, 
					"FetchVideoPreviewScreens");

			// calling the method for response
			headerManager.stringVolleyManagerRequest(urlParamsList);

		} else {
			Utils.showAlertDialog(this, "Attention",
					"You do not have internet connectivity. Please check your internet connection and try again.").show();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Left empty because this screen's reply arrives through jSonArrayResponseString.
	 */
	@Override
	public void jSonArrayResponseNew(JSONObject response, String endPoint) {

	}

	/**
	 * Call back Method for the Response
	 */
	@Override
	public void jSonArrayResponseString(String response, String endPoint) {
		// A null response leaves the pager untouched.
		if(response!=null){
			try {
				
				JSONArray jsonArray = new JSONArray(response);
				int arrayLength = jsonArray.length();

				// Cleared so a repeated response replaces the links rather than appending to them.
				arrPreviewLinks.clear();

				// A reply of ["a.html","b.html"] yields two links and so two pages.
				for (int i = 0; i < arrayLength; i++) {
					arrPreviewLinks.add(jsonArray.getString(i));
				}
				Log.d("JSON", arrPreviewLinks.toString());
			} catch (JSONException e) {
				Log.e("JSON Error :", "While fetching Preview data");
				// Links read before the failing element stay in the list, and the adapter below is
				// still built from them.
				onError("The preview could not be loaded.");
			}
			if (arrPreviewLinks != null) {
				// A fresh adapter is made per response; the indicator is attached after the
				// adapter is set so it has pages to count.
				pagerAdapter = new PreviewPager(VideoPreviewActivity.this,null);
				videoPreviewPager.setAdapter(pagerAdapter);
				pageIndicator.setViewPager(videoPreviewPager);
			}
		}

	}

	/**
	 * Use to initialize UI
	 */
	private void initUI() {
		// Must run after setContentView and after productPrice is read from the Intent, since it
		// shows the price.
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvBackButton = (TextView) findViewById(R.id.backButton);
		tvPrice.setText(productPrice);

		videoPreviewPager = (ViewPager) findViewById(R.id.previewPager);
		pageIndicator = (CircleIndicator) findViewById(R.id.pageIndicator);

	}

	/**
	 * UI Click handler method for Preview
	 * @param v
	 */
	public void closePreview(View v) {
		// All three ids run the same teardown and then finish; any other id does nothing.
		switch (v.getId()) {
		case R.id.btnClosePreview:
			if(previewWebViews!=null && previewWebViews.size()>0) {
				for (int i = 0; i < previewWebViews.size(); i++) {
					// History and cache are cleared and a blank page loaded before freeMemory and
					// destroy; destroy comes last because a destroyed WebView must not be used
					// again.
					previewWebViews.get(i).clearHistory();
					previewWebViews.get(i).clearCache(true);
					previewWebViews.get(i).loadUrl("about:blank");
					previewWebViews.get(i).freeMemory();
					previewWebViews.get(i).destroy();
				}
			}
			finish();
			break;
		case R.id.backButton:
			if(previewWebViews!=null && previewWebViews.size()>0) {
				for (int i = 0; i < previewWebViews.size(); i++) {
					previewWebViews.get(i).clearHistory();
					previewWebViews.get(i).clearCache(true);
					previewWebViews.get(i).loadUrl("about:blank");
					previewWebViews.get(i).freeMemory();
					previewWebViews.get(i).destroy();
				}
			}
			finish();
			break;
		case R.id.btnCloseVideo:
			if(previewWebViews!=null && previewWebViews.size()>0) {
				for (int i = 0; i < previewWebViews.size(); i++) {
					previewWebViews.get(i).clearHistory();
					previewWebViews.get(i).clearCache(true);
					previewWebViews.get(i).loadUrl("about:blank");
					previewWebViews.get(i).freeMemory();
					previewWebViews.get(i).destroy();
				}
			}
			finish();
			break;
		}
	}

	/**
	 * UI Click handler for buy product
	 * @param v
	 */
	public void buyVideo(View v) {
		// Offline, neither branch runs and only an alert is shown.
		if (cd.isConnectingToInternet()) {
			if (isPurchased) {
				//dashboard download feature
				
				if(previewWebViews!=null && previewWebViews.size()>0) {
					for (int i = 0; i < previewWebViews.size(); i++) {
						previewWebViews.get(i).clearHistory();
						previewWebViews.get(i).clearCache(true);
						previewWebViews.get(i).loadUrl("about:blank");
						previewWebViews.get(i).freeMemory();
						previewWebViews.get(i).destroy();
					}
				}
				
				this.finish();
				// finish() only requests closing, so this assignment still runs.
				isFromPreviewBuy = true;
			} else {
				// The caller receives this as a RESULT_OK result asking it to start buying the
				// named product.
				Intent intent = new Intent();
				intent.putExtra("StartBuyProcedure", true);
				intent.putExtra("ProductName", productName);
				intent.putExtra("ProductID", productID);
				setResult(RESULT_OK, intent);
				this.finish();
			}
		} else {
			Utils.showAlertDialog(this, "Attention",
					"You do not have internet connectivity. Please check your internet connection and try again.").show();
		}
		
		// Tears down the WebViews after the not-purchased branch has finished the activity;
		// offline, isFinishing is false and nothing is destroyed.
		if(!isPurchased && isFinishing() && previewWebViews!=null && previewWebViews.size()>0) {
			for (int i = 0; i < previewWebViews.size(); i++) {
				previewWebViews.get(i).clearHistory();
				previewWebViews.get(i).clearCache(true);
				previewWebViews.get(i).loadUrl("about:blank");
				previewWebViews.get(i).freeMemory();
				previewWebViews.get(i).destroy();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Routes back through closePreview with the back button's view, so it gets the same
		// teardown as the on-screen button.
		closePreview(tvBackButton);
	}

	//Custom class for pager
	public class PreviewPager extends PagerAdapter {
		/**
		 * Used only to get the layout inflater; the AttributeSet argument is ignored.
		 */
		private Context mContext;

		// Constructor for Creating Adapter
		public PreviewPager(Context context, AttributeSet attrs) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return arrPreviewLinks.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.preview_pager_item, container, false);
			WebView wv = (WebView) view.findViewById(R.id.previewWebView);
			// Each call appends, so a page re-created after destroyItem adds another entry; the
			// initial scale is then chosen by density: 120 for high, 200 for xhigh, 100 for medium
			// and any other density.
			previewWebViews.add(wv);
			
			// set the zoom level according to screen density
			if(DisplayMetrics.DENSITY_MEDIUM == getResources().getDisplayMetrics().densityDpi) {
				//mdpi
				wv.setInitialScale(100);
			} else if(DisplayMetrics.DENSITY_HIGH == getResources().getDisplayMetrics().densityDpi) {
				//hdpi
				wv.setInitialScale(120);
			} else if(DisplayMetrics.DENSITY_XHIGH == getResources().getDisplayMetrics().densityDpi) {
				//xhdpi
				wv.setInitialScale(200);
			} else {
				//default for mdpi
				wv.setInitialScale(100);
			}
			
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The first page to finish dismisses the dialog; later pages find it already
					// hidden.
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}

				}
			});
			// With base URL B and link "a.html", the page loads B + "a.html".
			wv.loadUrl(WebServices.getPreviewsURL()+arrPreviewLinks.get(position));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Only detaches the view; its WebView stays in previewWebViews undestroyed.
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// instantiateItem returns the inflated view itself as the page key, so identity
			// comparison suffices.
			return v == o;
		}
	}

	/**
	 * Puts the given id into the result under the "ProductName" key and finishes.
	 */
	public void gotoDashboardForDownload(String productID) {
		Intent intent = new Intent();
		intent.putExtra("ProductName", productID);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	/**
	 * Makes the same POST as onCreate through WebServiceHandler in doInBackground; onPostExecute
	 * then parses the reply into links and rebuilds the pager on the UI thread.
	 */
	private class FetchVideoPreviewScreens extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = ProgressDialog.show(VideoPreviewActivity.this, null, "Loading...");
		}

		@Override
		protected String doInBackground(Void... params) {
			WebServiceHandler serviceHandler = new WebServiceHandler();
			List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
			urlParams.add(new BasicNameValuePair("uuid", uuid));
			return serviceHandler.makeServiceCall(WebServices.getPreviewsURL() + "/merch/"+productID+".php", WebServiceHandler.POST, urlParams);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					JSONArray jsonArray = new JSONArray(result);
					int arrayLength = jsonArray.length();

					arrPreviewLinks.clear();
					// Empties the WebView list without destroying the WebViews it held.
					previewWebViews.clear();
					for(int i = 0; i<arrayLength; i++) {
						arrPreviewLinks.add(jsonArray.getString(i));
					}

					Log.d("JSON", arrPreviewLinks.toString());
				} catch (JSONException e) {
					Log.e("JSON Error :", "While fetching Preview data");
				}
				// Here a JSON error is only logged: no alert appears, and the loading dialog stays
				// until a page finishes.
				if(arrPreviewLinks!=null){
					pagerAdapter = new PreviewPager(VideoPreviewActivity.this,null);
					videoPreviewPager.setAdapter(pagerAdapter);
					pageIndicator.setViewPager(videoPreviewPager);
				}
			}
		}
	}
	
	@Override
	public void onError(String msg) {
		// Dismisses the loading dialog before alerting so the alert is not left behind it.
		Utils.dismissProgressDialog(loadingDialog);
		Utils.showAlertDialog(this, "Attention", msg).show();
	}
	
	/**
	 * Use to show download alert for user perform action
	 */
	private void showDownloadAlert(final String productID) {

		// The title is the product id. "Yes" returns to the caller through
		// gotoDashboardForDownload, and "No" shows an information dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(productID);
		alert.setMessage("Would you like to download your video now?");

		// Set a negative button and its click listener on alert dialog
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Perform Action

				dialog.dismiss();

				// Reused if still set; OK nulls it so the next "No" builds a fresh one.
				if(alertDialog == null) {
					alertDialog = new AlertDialog.Builder(VideoPreviewActivity.this).create();
				}
				alertDialog.setTitle("CylaLin");
				alertDialog.setMessage("You can download your video anytime from the Video Library screen.  If the video is not listed in the \"Available to download list\", then re-purchase the video and Apple will restore it for free");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						alertDialog = null;
					}
				});
				alertDialog.show();
			}
		});

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Perform Action

				dialog.dismiss();
				gotoDashboardForDownload(productID);
			}
		});

		// Create and display the alert dialog
		alert.create().show();
	}

}
