/*
 * Tests the JavaScript bridge of the Strava account screen. It checks the URL the page loads, then
 * checks that getToken stores the account only after the WebViewClient has seen a page start on
 * the runapp.example host and the JSON parses.
 */
package com.cylalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cylalin.util.VRSharedPrefs;
import com.outsideinteractive.cylalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StravaAccountActivityTest {

	@Test
	public void getTokenStoresTheAccountOnlyFromTheConnectionHost() {
		StravaAccountActivity strava = Robolectric.buildActivity(StravaAccountActivity.class).setup().get();
		SharedPreferences prefs = VRSharedPrefs.getSingleInstance(strava).getAppPrefs();
		WebView page = strava.findViewById(R.id.strava_webview);
		assertEquals("https://runapp.example/strava/connection2.php", shadowOf(page).getLastLoadedUrl());
		WebViewClient client = shadowOf(page).getWebViewClient();
		StravaAccountActivity.WebAppInterface js =
				(StravaAccountActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("AndroidFunction");
		String account = "{\"profile\":\"https://img.example/ada.jpg\",\"token\":\"t0k3n\",\"firstname\":\"Ada\",\"lastname\":\"Lovelace\"}";

		// A page on another host makes getToken store nothing.
		client.onPageStarted(page, "https://elsewhere.example/strava/connection2.php", null);
		js.getToken(account);
		assertFalse(prefs.contains("isLogin"));

		// The host decides, not the path.
		client.onPageStarted(page, "https://runapp.example/strava/done.php", null);
		// Malformed JSON stores neither the login flag nor a name.
		js.getToken("{\"token\":");
		assertFalse(prefs.getBoolean("isLogin", false));
		assertFalse(prefs.contains("username"));

		// A valid account stores the raw JSON under token, the token field, the picture and first
		// plus last name joined by a space, then finishes the activity.
		js.getToken(account);
		assertEquals(account, prefs.getString("token", null));
		assertEquals("t0k3n", prefs.getString("strava_user_token", null));
		assertEquals("https://img.example/ada.jpg", prefs.getString("profilePic", null));
		assertEquals("Ada Lovelace", prefs.getString("username", null));
		assertTrue(strava.isFinishing());
	}
}
