/*
 * Robolectric test that starts the background audio service for two courses in turn and checks
 * that the application's shared media player is playing. For each course it installs fixtures,
 * marks the course as the recent video and registers media info for file 2. It then asserts that
 * the player holds file 2 of that course, so the second pass shows that the service follows the
 * current recent-video key.
 */
package com.cylalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		VLCApplication app = (VLCApplication) RuntimeEnvironment.getApplication();
		for (String course : new String[] { "Loop", "Harbor" }) {
			CourseFixtures.install(course, 0, 4);
			VideoLibraryActivityTest.prefs().edit().putString("RecentVideoKey", course).commit();
			// Robolectric's media player shadow needs media info registered for a data source
			// before it can prepare it; this gives file 2 a 12000 ms duration and no preparation
			// delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.getCompleteFilePath(course, 2)),
					new ShadowMediaPlayer.MediaInfo(12000, 0));
			// startCommand(0, 1) passes no flags and start id 1.
			Robolectric.buildService(BackgroundAudioSrvice.class).create().startCommand(0, 1);
			MediaPlayer player = app.getObjPlayer();
			assertTrue(player.isPlaying());
			// the player holds the recent video's own track
			assertEquals(DataSource.toDataSource(Utils.getCompleteFilePath(course, 2)),
					shadowOf(player).getDataSource());
		}
	}
}
