/*
 * A service that restarts the MediaPlayer held by the application object each time it is started.
 * Bound clients get a binder that returns the service itself.
 */
package com.cylalin.ui;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.cylalin.VLCApplication;

/**
 * Class to used to play audio in background
 * 
 */
public class BackgroundAudioSrvice extends Service {

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		BackgroundAudioSrvice getService() {
			return BackgroundAudioSrvice.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		VLCApplication app = (VLCApplication) getApplicationContext();
		MediaPlayer mPlayer = app.getObjPlayer();
		if (mPlayer != null) {
			mPlayer.start();
		}
		// START_STICKY asks the system to recreate the service after it is killed, and
		// onStartCommand then runs again.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
