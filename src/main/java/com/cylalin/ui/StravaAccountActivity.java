/*
 * Loads a connection page in a WebView and exposes WebAppInterface to its scripts as
 * "AndroidFunction". The page passes a token JSON string to getToken, which is accepted only while
 * the current page shares the start URL's scheme and host. An accepted token is stored in
 * preferences, split into token, picture and user-name entries by getStravaTokenData, and then the
 * activity finishes. pageUrl is written by the WebViewClient callbacks and read by the bridge
 * method.
 */
package com.cylalin.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.outsideinteractive.cylalin.R;
import com.cylalin.constants.VRConstants;
import com.cylalin.util.VRSharedPrefs;

import org.json.JSONObject;

public class StravaAccountActivity extends Activity implements VRConstants{
	WebView strava_webview;
	String url="https://runapp.example/strava/connection2.php";
	private static final String TAG = StravaAccountActivity.class.getSimpleName();
	private VRSharedPrefs appPrefs = null;
	public String StravaTokaenValue=null;
	public JSONObject tokenObj;
	/**
	 * volatile because the JavaScript bridge method runs on a WebView background thread, while the
	 * page callbacks that write this field run on the UI thread.
	 */
	private volatile String pageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strava_account);
		appPrefs = VRSharedPrefs.getSingleInstance(this);
		initUI();
	}

	private void initUI() {
		strava_webview=(WebView)findViewById(R.id.strava_webview);
		startWebView(url);
	}

	@SuppressWarnings("deprecation")
	private void startWebView(String url) {
		strava_webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The loaded page's title becomes the window title.
				getWindow().setTitle(title);
			}
		});
		strava_webview.setWebViewClient(new WebViewClient() {
			ProgressDialog progressDialog;

			// If you will not use this method url links are open in new browser
			// not in webview
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				strava_webview.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Recording the URL at page start makes the bridge check apply to the page now
				// loading, not the previous one.
				pageUrl = url;
				// A dialog that is no longer showing is dropped, so the next onLoadResource
				// creates a new one; a dialog that is still showing is kept.
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog = null;
				}
				super.onPageStarted(view, url, favicon);
			}

			// Show loader on url load
			@Override
			public void onLoadResource(WebView view, String url) {
				// onLoadResource fires for every resource, so a dialog is created only when none
				// exists.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(StravaAccountActivity.this);
					progressDialog.setMessage("Loading...");
					progressDialog.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pageUrl = url;
				try {
					// If no resource has loaded, progressDialog is null; the resulting exception
					// is caught and printed.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						Log.e("onPageFinished", "onPageFinished");
					}
					progressDialog.dismiss();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		});
		// Javascript inabled on webview
		WebSettings settings = strava_webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setSupportMultipleWindows(true);
		WebAppInterface wai=new WebAppInterface(this);
		// Scripts can call only the @JavascriptInterface methods of this object, through
		// window.AndroidFunction.
		strava_webview.addJavascriptInterface(wai,"AndroidFunction");

		strava_webview.loadUrl(url);

	}

	@Override
	// Detect when the back button is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps back through web history first. When there is no history left, the
		// default handling closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && strava_webview.canGoBack()) {
			Log.e("Jordan","Back");
			strava_webview.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * The preference key under which the raw token JSON is stored.
	 */
	public static String STRAVA_TOKEN = "token";//Key,  value i.e. token was received from webview.
	public class WebAppInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    /** Receives the token from the web page */
	    @JavascriptInterface
	    public void getToken(String tokenJson) 
	    {
	    	// Calls are ignored unless the current page has the same scheme and host as the start
	    	// URL.
	    	if (!isOnConnectionHost()) {
	    		return;
	    	}
	       	Log.e(TAG, tokenJson);
	    	if(tokenJson != null){
	    		// isLogin is set to true before parsing. getStravaTokenData resets it to false if
	    		// the stored JSON cannot be parsed.
	    		appPrefs.getAppPrefs().edit().putBoolean("isLogin", true).commit();

	       	appPrefs.getAppPrefs().edit().putString(STRAVA_TOKEN, tokenJson).commit();
	        getStravaTokenData();
	        finish();
	        
	        }else{
	        	// A null token just closes the screen without changing any preferences.
	        	finish();
	        }
	    }
	}
	
	private boolean isOnConnectionHost() {
		// A null pageUrl, before the first page starts, returns false. Scheme and host are
		// compared case-insensitively, so an http page on the same host as the https start URL is
		// rejected because the schemes differ.
		String current = pageUrl;
		if (current == null) {
			return false;
		}
		Uri page = Uri.parse(current);
		Uri start = Uri.parse(url);
		return start.getHost() != null
				&& start.getScheme() != null
				&& start.getScheme().equalsIgnoreCase(page.getScheme())
				&& start.getHost().equalsIgnoreCase(page.getHost());
	}

	private void getStravaTokenData(){
		// All four keys (profile, token, firstname and lastname) are read before anything is
		// written, so one missing key stores none of the three values. For example, firstname "A"
		// and lastname "B" give the username "A B".
		if(appPrefs.getAppPrefs().getString(STRAVA_TOKEN, null) != null){
			String jsonString = appPrefs.getAppPrefs().getString(STRAVA_TOKEN, null);
		try {
			tokenObj = new JSONObject(jsonString);
			String profile  = tokenObj.getString("profile");
			String token  = tokenObj.getString("token");
			String FName = tokenObj.getString("firstname");
			String LName = tokenObj.getString("lastname");
			String userName = FName + " " +LName;
			
			appPrefs.getAppPrefs().edit().putString("strava_user_token",token).commit();
			appPrefs.getAppPrefs().edit().putString("profilePic",profile).commit();
			appPrefs.getAppPrefs().edit().putString("username",userName).commit();
			
		} catch (Throwable t) {
		    Log.e(TAG, "Could not parse malformed JSON: \"" + jsonString + "\"");
		    appPrefs.getAppPrefs().edit().putBoolean("isLogin", false).commit();
		}
		}
	}
}
