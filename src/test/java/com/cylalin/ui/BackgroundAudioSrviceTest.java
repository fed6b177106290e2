package com.cylalin.ui;

import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.cylalin.CourseFixtures;
import com.cylalin.VLCApplication;
import com.cylalin.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioSrviceTest {

	@Test
	public void playsTheRecentVideosAudioTrack() throws Exception {
		CourseFixtures.clear();
		CourseFixtures.install("Loop", 0, 4);
		VideoLibraryActivityTest.prefs().edit().putString("RecentVideoKey", "Loop").commit();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.getCompleteFilePath("Loop", 2)),
				new ShadowMediaPlayer.MediaInfo(12000, 0));
		Robolectric.buildService(BackgroundAudioSrvice.class).create().startCommand(0, 1);
		MediaPlayer player = ((VLCApplication) RuntimeEnvironment.getApplication()).getObjPlayer();
		assertTrue(player.isPlaying());
	}
}
