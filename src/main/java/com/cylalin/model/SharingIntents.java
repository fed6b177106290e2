/*
 * An app offered as a share target: its label, icon and package name, set once in the constructor
 * and read through getters.
 */
package com.cylalin.model;

import android.graphics.drawable.Drawable;

public class SharingIntents {

	private String appName;
	private Drawable appIcon;
	private String packageName;

	public SharingIntents(String appName, Drawable appIcon, String packageName) {
		this.appName = appName;
		this.appIcon = appIcon;
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}
	public Drawable getAppIcon() {
		return appIcon;
	}
	public String getPackageName() {
		return packageName;
	}
}
