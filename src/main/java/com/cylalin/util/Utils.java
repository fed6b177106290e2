/*
 * Static helpers for dialogs, unit and size formatting, the folders of extracted courses, the
 * purchased list kept as JSON in VRSharedPrefs, parsing course XML into VideoXML, per-kilometre
 * video positions and saving views as PNG files. The class implements VRConstants, so its storage
 * paths are used unqualified. getCompleteFilePath builds every course file name, and
 * deleteUnwantedFiles, getVideo and captureScreenshotsForKM find a course's video through it.
 */
package com.cylalin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.MileMarker;
import com.cylalin.model.VideoXML;
import com.cylalin.outsideinteractive.VideoSnapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Utils implements VRConstants {

	/**
	 * The number of miles in one kilometre, which getKMMarkers uses to place kilometres among the
	 * mile markers.
	 */
	private static final float MILES_PER_KM = 0.621371f;

	/**
	 * This only builds the dialog, so the caller must call show(). Back presses and outside taps
	 * cannot cancel it, so it has to be closed with dismissProgressDialog or dismiss().
	 */
	public static ProgressDialog showProgressDialog(Context context,
			String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		return dialog;
	}

	public static void dismissProgressDialog(ProgressDialog dialog) {
		// Given null or a dialog that is already closed, this does nothing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Returns the dialog unshown, with one OK button that closes it. showWhatsThis shows it
	 * straight away.
	 */
	public static AlertDialog showAlertDialog(Context context, String title,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	public static void startActivity(Activity activity, Class<?> screen) {
		activity.startActivity(new Intent(activity, screen));
	}

	/**
	 * The cast truncates: 3dp at density 1.5 is 4.5px and becomes 4.
	 */
	public static int dpToPx(int dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Divides by 1024 while the value is at least 1024 and a larger unit remains. 1536 gives 1.5
	 * KB and 1048576 gives 1.0 MB. Sizes of 1024 TB and above stay in TB, and negative sizes stay
	 * in B. The decimal separator follows the default locale.
	 */
	public static String getFileSize(long size) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int unit = 0;
		double value = size;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, units[unit]);
	}

	/**
	 * The course files of an extracted video: 1 video, 2 audio, 3 preview
	 * image, 4 course XML, 5 description.
	 */
	public static String getCompleteFilePath(String folderName, int fileType) {
		// fileType counts from 1 into this array, and values outside 1 to 5 throw
		// ArrayIndexOutOfBoundsException. For folder Alps and type 4, the result is the storage
		// path followed directly by Alps, the separator and Alps.xml.
		String[] extensions = { "m4v", "mp3", "jpg", "xml", "txt" };
		return CONST_VIDEO_STOREAGE_PATH + folderName + File.separator
				+ folderName + "." + extensions[fileType - 1];
	}

	/**
	 * Any failure, such as a missing file, gives an empty string instead of an exception.
	 */
	public static String getStringFromTextFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	public static VideoXML parseXMLFile(String path) {
		File file = new File(path);
		// A missing file returns null before any parsing starts.
		if (!file.exists()) {
			return null;
		}
		VideoXML videoXML = new VideoXML();
		ArrayList<MileMarker> markers = new ArrayList<MileMarker>();
		// The list is attached before parsing, so the markers added below end up in the returned
		// object.
		videoXML.setArrMileMarker(markers);
		try {
			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(file);
			videoXML.setName(getXMLValue(doc, "name"));
			// An absent tag reads as 0 through getXMLValue and parses to 0f. Non-numeric text
			// throws, and the whole result then becomes null.
			videoXML.setTotalSize(Float.parseFloat(getXMLValue(doc, "totalSize")));
			videoXML.setTotalDuration(Float.parseFloat(getXMLValue(doc, "totalDuration")));
			videoXML.setAudioTrack(getXMLValue(doc, "audioTrack"));
			videoXML.setVideoCalibration(Float.parseFloat(getXMLValue(doc, "videoCalibration")));
			videoXML.setTotalDistance(Float.parseFloat(getXMLValue(doc, "totalDistance")));
			NodeList list = doc.getElementsByTagName("mileMarker");
			// Each mileMarker element, in document order, must hold a whole number. getKMMarkers
			// treats entry i as the position of mile i.
			for (int i = 0; i < list.getLength(); i++) {
				markers.add(new MileMarker(Integer.parseInt(list.item(i)
						.getTextContent().trim())));
			}
		} catch (Exception e) {
			// Any parse or number error discards the partly filled object.
			e.printStackTrace();
			return null;
		}
		return videoXML;
	}

	private static String getXMLValue(Document doc, String tag) {
		NodeList list = doc.getElementsByTagName(tag);
		// Only the first element with the tag counts, and its text is trimmed. An absent tag
		// yields the text 0.
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "0";
	}

	public static ArrayList<String> getVideoListFromDirectory(Context context) {
		ArrayList<String> videos = new ArrayList<String>();
		// listFiles returns null when the storage folder is missing or unreadable, which leaves
		// the list empty.
		File[] folders = new File(CONST_VIDEO_STOREAGE_PATH).listFiles();
		if (folders != null) {
			// The folders are sorted by path, which puts names in one folder in alphabetical
			// order. Only directories count as videos.
			Arrays.sort(folders);
			for (File folder : folders) {
				if (folder.isDirectory()) {
					videos.add(folder.getName());
				}
			}
		}
		return videos;
	}

	/**
	 * Copies the purchased names, then removes every name that exists as a folder, along with all
	 * its duplicates. Null input gives an empty list.
	 */
	public static ArrayList<String> getNotDownlodedVideosFromPurchasedVideos(
			ArrayList<String> purchasedVideos, Context context) {
		ArrayList<String> notDownloaded = new ArrayList<String>();
		if (purchasedVideos != null) {
			notDownloaded.addAll(purchasedVideos);
			notDownloaded.removeAll(getVideoListFromDirectory(context));
		}
		return notDownloaded;
	}

	public static void storePurchasedVideosListInSharedPrefs(
			ArrayList<String> purchasedVideos, Context context) {
		// The list is stored as a JSON array under the key PurchasedVideos, and commit writes it
		// synchronously.
		VRSharedPrefs.getSingleInstance(context).getAppPrefs().edit()
				.putString("PurchasedVideos", new Gson().toJson(purchasedVideos))
				.commit();
	}

	public static ArrayList<String> getPurchasedVideoListFromAppPrefs(
			Context context) {
		// If nothing was ever stored, the JSON is null and Gson returns null, so callers get null
		// instead of an empty list.
		String json = VRSharedPrefs.getSingleInstance(context).getAppPrefs()
				.getString("PurchasedVideos", null);
		return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
		}.getType());
	}

	/**
	 * After extraction each file of Extract/<name>/ is renamed to
	 * <name>.<its own extension>.
	 */
	public static void renameVideoFolderContentsWithoutChangingExt(
			String folderName) {
		// In folder Alps, course.m4v becomes Alps.m4v and a.b.jpg becomes Alps.jpg, because only
		// the text from the last dot on is kept. Subfolders are skipped, as are names whose last
		// dot is missing or is the first character.
		File[] files = new File(CONST_VIDEO_STOREAGE_PATH + folderName)
				.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if (file.isFile() && name.lastIndexOf('.') > 0) {
					file.renameTo(new File(file.getParentFile(), folderName
							+ name.substring(name.lastIndexOf('.'))));
				}
			}
		}
	}

	/**
	 * Works depth first, deleting children before their parent because a directory must be empty
	 * to be deleted. listFiles is null for plain files, which ends the recursion. Failed deletions
	 * are ignored.
	 */
	public static void recursiveDelete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				recursiveDelete(child);
			}
		}
		file.delete();
	}

	/**
	 * Reclaims space: keeps the archives and the extracted videos, deletes
	 * every other leftover of the Virtual Runner folder.
	 */
	public static void deleteUnwantedFiles() {
		// First pass: any entry of the Virtual Runner folder that is neither a .oir file nor named
		// Extract is removed, whether it is a file or a folder.
		File[] files = new File(CONST_VIRTUAL_RUNNER_FOLDER).listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.getName().endsWith(".oir")
						&& !file.getName().equals("Extract")) {
					recursiveDelete(file);
				}
			}
		}
		File[] folders = new File(CONST_VIDEO_STOREAGE_PATH).listFiles();
		if (folders != null) {
			for (File folder : folders) {
				// Second pass: a course folder that lacks its type 1 video file,
				// <name>/<name>.m4v, is removed along with everything in it.
				if (!new File(getCompleteFilePath(folder.getName(), 1)).exists()) {
					recursiveDelete(folder);
				}
			}
		}
	}

	public static String getMilesPath(Context context) {
		// Returns the folder of the course stored under RecentVideoKey, ending with a separator.
		return CONST_VIDEO_STOREAGE_PATH
				+ VRSharedPrefs.getSingleInstance(context).getAppPrefs()
						.getString("RecentVideoKey", null) + File.separator;
	}

	public static String getVideo(Activity activity, String videoName) {
		String path = getCompleteFilePath(videoName, 1);
		// Null when the video file for that folder does not exist.
		return new File(path).exists() ? path : null;
	}

	public static String getVideoPath(Activity activity) {
		return getVideo(activity, VRSharedPrefs.getSingleInstance(activity)
				.getAppPrefs().getString("RecentVideoKey", null));
	}

	/**
	 * Seconds into the video of each whole kilometre, interpolated between
	 * the mile markers.
	 */
	public static ArrayList<Integer> getKMMarkers(VideoXML videoXml) {
		ArrayList<Integer> kmMarkers = new ArrayList<Integer>();
		ArrayList<MileMarker> markers = videoXml.getArrMileMarker();
		// Loops while the kilometre lies within the last marker, at markers.size()-1 miles. With
		// markers 0, 480, 1000: km 1 is 0.621 miles, and 0 + 0.621×480 gives 298. km 2 is 1.243
		// miles, and 480 + 0.243×520 gives 606. km 3 gives 929, and km 4, at 2.485 miles, stops
		// the loop. With no markers the bound is -1 and the list is empty.
		for (int km = 0; km * MILES_PER_KM <= markers.size() - 1; km++) {
			float miles = km * MILES_PER_KM;
			int mile = (int) miles;
			int start = markers.get(mile).getMarkerPosition();
			// With no next marker, the position stays at start. This happens only when a kilometre
			// lands exactly on the last mile.
			int end = mile + 1 < markers.size() ? markers.get(mile + 1)
					.getMarkerPosition() : start;
			kmMarkers.add(Math.round(start + (miles - mile) * (end - start)));
		}
		return kmMarkers;
	}

	public static void captureScreenshotsForKM(VideoXML videoXml,
			String videoName) {
		ArrayList<Integer> kmMarkers = getKMMarkers(videoXml);
		for (int km = 0; km < kmMarkers.size(); km++) {
			// Takes one snapshot per kilometre, named KM_0, KM_1 and so on, from the course's
			// video file.
			VideoSnapshot.takeSnapshot(kmMarkers.get(km),
					getCompleteFilePath(videoName, 1), "KM_" + km, videoName,
					true);
		}
	}

	public static String getWholeListViewItemsToBitmap(ListView listView,
			boolean isPR) {
		ListAdapter adapter = listView.getAdapter();
		// Uses 800px when the list has not been laid out yet.
		int width = listView.getWidth() > 0 ? listView.getWidth() : 800;
		ArrayList<Bitmap> rows = new ArrayList<Bitmap>();
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every adapter row is built afresh and laid out at full width with unlimited height,
			// so rows scrolled off screen are captured too.
			View row = adapter.getView(i, null, listView);
			row.measure(View.MeasureSpec.makeMeasureSpec(width,
					View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
					0, View.MeasureSpec.UNSPECIFIED));
			row.layout(0, 0, width, row.getMeasuredHeight());
			rows.add(drawView(row));
			height += row.getMeasuredHeight();
		}
		// createBitmap rejects zero sizes, hence the minimum of 1px. An empty adapter gives a
		// white strip 1px tall.
		Bitmap bitmap = Bitmap.createBitmap(width, Math.max(height, 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		int top = 0;
		for (Bitmap row : rows) {
			canvas.drawBitmap(row, 0, top, null);
			top += row.getHeight();
		}
		return saveImage(bitmap, isPR);
	}

	public static String takeScreenshot(View view, boolean isPR) {
		return saveImage(drawView(view), isPR);
	}

	private static Bitmap drawView(View view) {
		// A view that has not been laid out has zero size, and the 1px minimum keeps createBitmap
		// from throwing.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1),
				Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static String saveImage(Bitmap bitmap, boolean isPR) {
		// The file goes to the external storage root, named PRRecords or HistoryRecords followed
		// by the seconds since the epoch and .png. Two saves of the same kind within one second
		// share a name, and the later one overwrites the earlier.
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator
				+ (isPR ? "PRRecords" : "HistoryRecords")
				+ System.currentTimeMillis() / 1000 + ".png";
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			// A write failure is only logged, and the path is returned whether or not the file was
			// written.
			e.printStackTrace();
		}
		return path;
	}

	public static boolean isBluetoothEnable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// False on hardware without a Bluetooth adapter as well as when Bluetooth is off.
		return adapter != null && adapter.isEnabled();
	}

	public static String getFooter() {
		// Reads the year from the device clock at each call.
		return "\u00A9 " + Calendar.getInstance().get(Calendar.YEAR)
				+ " CylaLin Virtual Runner";
	}

	public static void showWhatsThis(Activity activity) {
		showAlertDialog(
				activity,
				"Calibration",
				"Foot pods measure pace differently from one runner to another. If the pace shown differs from your treadmill's, move the calibration value up or down with the slider or the + and - buttons until both match.")
				.show();
	}
}
