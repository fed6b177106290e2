/*
 * Builds server endpoint URLs by appending fixed paths to a base read from the "cylalin.server"
 * system property, or a default host when that property is unset. The remote race methods also
 * append query parameters by plain string concatenation, in the order shown. No network call is
 * made here; callers get strings only.
 */
package com.cylalin.model;

import android.util.Log;

import com.cylalin.constants.VRConstants;

public class WebServices implements VRConstants {
	public static String getProductDetailsURL() {
		final String baseURL = getbaseURL();
		if (baseURL.equals("http://staging-host.example/CylaLin")) {
			return baseURL + "/products";
		} else {
			return baseURL + "/store/products";
		}
	}

	public static String getPurchasedProductsURL() {
		return getbaseURL() + "/purchasedlist";
	}

	public static String getMessageDetailsURL() {
		return getbaseURL() + "/messageDetails.php";
	}

	public static String getDashboardAdvertDetailsURL() {
		return getbaseURL() + "/dashboardAdvertisement.php";
	}

	public static String wideScreenAdvertDetailsURL() {
		return getbaseURL() + "/wideScreenAdvertisement.php";
	}

	public static String getIsUserLinkedURL() {
		// The URL itself is passed as the log tag, with an empty message, at error level.
		Log.e(getbaseURL() + "/islinked", "");
		return getbaseURL() + "/islinked";
	}

	public static String getLinkUpURL() {
		return getbaseURL() + "/linkup";
	}

	public static String getVerifyRecieptURL() {
		return getbaseURL() + "/myaccount/validaterec.php";
	}

	public static String getMobileAuthURL() {
		return getbaseURL() + "/myaccount/mobile_auth/";
	}

	private static String getbaseURL() {
		// The property is read on every call, so changing it at runtime redirects every URL built
		// afterwards.
		return System.getProperty("cylalin.server", "https://runner-portal.example");
	}

	public static String getPreviewsURL() {
		// Reads the same property as getbaseURL, so when it is set, previews share the main host;
		// only when it is unset does this fall back to its own default.
		return System.getProperty("cylalin.server", "https://previews.example");
	}

	public static String getProductDownloadURL(String productName) {
		// For productName "abc" this yields base + "/download/abc.oir".
		return getbaseURL() + "/download/" + productName + ".oir";
	}

	
	/*
	 * Remote Races URLs
	 */
	public static String getActivationCode(String raceID, String uuid) {

		Log.d("runrace", "runrace" + raceID + "   " + uuid);
		// Arguments are inserted as given, so raceID "7" and uuid "u1" give
		// "...getAccessKeyForCurrentUser.php?raceId=7&uuid=u1".
		return getbaseURL() + "/remoteraces/getAccessKeyForCurrentUser.php?"
						+ "raceId="+raceID
						+ "&uuid="+uuid;
	}

	public static String validateRemoteUser(String raceID, String access_key) {

		return getbaseURL() + "/remoteraces/validateRemoteRunner.php?"
						+ "raceId="+raceID
						+ "&accessKey="+access_key;
	}
		
	public static String submitRace(String raceID, String access_key, String finishtime) {

		return getbaseURL() + "/remoteraces/submitRemoteRunnerFinishTime.php?"
						+ "raceId="+raceID
						+ "&accessKey="+access_key
						+ "&finishTime="+finishtime;
	}
	
	public static String getRemoteRacesURL() {

		return getbaseURL() + "/remoteraces/getRemoteRaceList.php";
	}
	
	public static String getStravaShareURL() {

		return getbaseURL() + "/strava/createactivity.php";
	}
}
