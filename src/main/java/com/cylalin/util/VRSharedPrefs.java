/*
 * Holds one shared instance built on the application context, and opens the app's private
 * VirtualRunnerPrefs file through it.
 */
package com.cylalin.util;

import android.content.Context;
import android.content.SharedPreferences;

public class VRSharedPrefs {

	private static VRSharedPrefs singleInstance;
	private Context context;

	private VRSharedPrefs(Context context) {
		this.context = context;
	}

	public static VRSharedPrefs getSingleInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A different application context, as a fresh Application brings, replaces the instance so
		// that the held context is never stale.
		if (singleInstance == null || singleInstance.context != appContext) {
			singleInstance = new VRSharedPrefs(appContext);
		}
		return singleInstance;
	}

	public SharedPreferences getAppPrefs() {
		return context.getSharedPreferences("VirtualRunnerPrefs",
				Context.MODE_PRIVATE);
	}
}
