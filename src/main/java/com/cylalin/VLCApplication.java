/*
 * Keeps the app-wide state that activities reach through getApplicationContext(): the chosen
 * sensor ids, the bound Bluetooth LE services, the no-video popup flag, the download-in-progress
 * flag and one cached MediaPlayer. getObjPlayer rebuilds the player whenever the RecentVideoKey
 * preference points at another audio file, so callers get a player for the current recent video or
 * null. downloadProduct fetches an archive on a background thread into a temporary .part file and
 * renames it on success. It then clears the busy flag and shows a Toast on the main thread.
 * DashboardActivity.download checks isDownloadInProgress before calling it.
 */
package com.cylalin;

import android.app.Application;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cylalin.ble.BluetoothLeHeartRateService;
import com.cylalin.ble.BluetoothLeService;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.WebServices;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the state the screens share: the sensors, the download in progress
 * and the audio player of the recent video.
 */
public class VLCApplication extends Application implements VRConstants {

	private boolean noVideoPopupShown;
	/**
	 * Set on the calling thread when a download starts and cleared in onPostExecute on the main
	 * thread.
	 */
	private boolean downloadInProgress;
	private int footpodId, heartRateId, whichBleDevice;
	private String bleFootpodID, bleHeartRateID;
	private BluetoothLeService bluetoothLeService;
	private BluetoothLeHeartRateService bluetoothLeHeartRateService;
	/**
	 * objPlayer is prepared for the file at objPlayerPath; the two are set together so
	 * getObjPlayer can compare paths and tell when the recent video changed.
	 */
	private MediaPlayer objPlayer;
	private String objPlayerPath;

	/**
	 * The player of the recent video's audio track, or null when it has none.
	 */
	public MediaPlayer getObjPlayer() {
		// The second argument selects which file of the recent video to build a path for; 2 is
		// also the path DashboardActivity hands the player as apath.
		String audioPath = Utils.getCompleteFilePath(VRSharedPrefs
				.getSingleInstance(this).getAppPrefs()
				.getString("RecentVideoKey", null), 2);
		// A player built for another recent video is released before a new one is made, so at most
		// one native player is held at a time.
		if (objPlayer != null && !audioPath.equals(objPlayerPath)) {
			objPlayer.release();
			objPlayer = null;
		}
		// A missing audio file leaves objPlayer null, and null is what the caller gets back.
		if (objPlayer == null && new File(audioPath).exists()) {
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(audioPath);
				// prepare() runs synchronously on the calling thread; a failure releases the
				// half-built player and leaves objPlayer null, so the next call tries again.
				player.prepare();
				objPlayer = player;
				objPlayerPath = audioPath;
			} catch (Exception e) {
				e.printStackTrace();
				player.release();
			}
		}
		return objPlayer;
	}

	/**
	 * Downloads the product's archive <name>.oir into the Virtual Runner
	 * folder, where the Video Library extracts it.
	 */
	public void downloadProduct(final String productName) {
		// The flag is set before the task starts so a request made while this one runs sees it.
		downloadInProgress = true;
		// executeOnExecutor with the thread pool lets this download run alongside other AsyncTasks
		// instead of queueing behind them on the serial executor.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				File archive = new File(CONST_VIRTUAL_RUNNER_FOLDER + productName
						+ ".oir");
				// Bytes go to a .part file first and are renamed only after the whole body is
				// read, so a half-written .oir archive never appears under its final name.
				File part = new File(archive.getPath() + ".part");
				try {
					// Creates the target folder on first use; its result is not checked, so a
					// failure only surfaces when the output stream opens.
					archive.getParentFile().mkdirs();
					HttpURLConnection connection = (HttpURLConnection) new URL(
							WebServices.getProductDownloadURL(productName))
							.openConnection();
					// Any status other than 200, including redirects, counts as failure and writes
					// nothing.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return false;
					}
					// try-with-resources closes both streams before the rename, so the file is
					// complete on disk when it is renamed.
					try (InputStream in = connection.getInputStream();
							OutputStream out = new FileOutputStream(part)) {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					}
					// The task's result is the rename's result; when the rename returns false, the
					// .part file stays where it is.
					return part.renameTo(archive);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception deletes the partial file so a later attempt starts fresh.
					part.delete();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean done) {
				// onPostExecute runs on the main thread after the whole download, so the flag
				// clears only when the result is known.
				downloadInProgress = false;
				Toast.makeText(VLCApplication.this, done ? productName
						+ " downloaded. Open the Video Library to install it."
						: "Download of " + productName + " failed.",
						Toast.LENGTH_LONG).show();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public boolean isDownloadInProgress() {
		return downloadInProgress;
	}

	public boolean isNoVideoPopupShown() {
		return noVideoPopupShown;
	}

	public void setNoVideoPopupShown(boolean noVideoPopupShown) {
		this.noVideoPopupShown = noVideoPopupShown;
	}

	/**
	 * ANT+ works where the ANT Radio Service is installed.
	 */
	public boolean isDeviceANTSupport() {
		// getPackageInfo throws NameNotFoundException when no package of that name is installed,
		// which maps to false.
		try {
			getPackageManager().getPackageInfo("com.dsi.ant.service.socket", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public int getFootpodId() {
		return footpodId;
	}

	public void setFootpodId(int footpodId) {
		this.footpodId = footpodId;
	}

	public int getHeartRateId() {
		return heartRateId;
	}

	public void setHeartRateId(int heartRateId) {
		this.heartRateId = heartRateId;
	}

	public String getBleFootpodID() {
		return bleFootpodID;
	}

	public void setBleFootpodID(String bleFootpodID) {
		this.bleFootpodID = bleFootpodID;
	}

	public String getBleHeartRateID() {
		return bleHeartRateID;
	}

	public void setBleHeartRateID(String bleHeartRateID) {
		this.bleHeartRateID = bleHeartRateID;
	}

	public BluetoothLeService getBluetoothLeService() {
		return bluetoothLeService;
	}

	public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
		this.bluetoothLeService = bluetoothLeService;
	}

	public BluetoothLeHeartRateService getBluetoothLeHeartRateService() {
		return bluetoothLeHeartRateService;
	}

	public void setBluetoothLeHeartRateService(
			BluetoothLeHeartRateService bluetoothLeHeartRateService) {
		this.bluetoothLeHeartRateService = bluetoothLeHeartRateService;
	}

	public void setWhichBleDevice(int whichBleDevice) {
		this.whichBleDevice = whichBleDevice;
	}
}
