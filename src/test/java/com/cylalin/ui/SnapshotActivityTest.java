/*
 * Tests that the snapshot screen takes a frame from test.m4v in external storage and shows it, and
 * that it shows a toast naming the file when the file is absent. The first test encodes a real
 * 45-second video with jcodec, so the frame decoding runs on actual video data.
 */
package com.cylalin.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.outsideinteractive.cylalin.R;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SnapshotActivityTest {

	@Test
	public void snapshotShowsTheFrameAt40Seconds() throws Exception {
		// 45 s at 1 fps, colours cycling in sevens: the frame at 40 s is magenta, its neighbours are not
		java.awt.Color[] colours = { java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE,
				java.awt.Color.YELLOW, java.awt.Color.CYAN, java.awt.Color.MAGENTA, java.awt.Color.WHITE };
		File video = new File(Environment.getExternalStorageDirectory(), "test.m4v");
		video.getParentFile().mkdirs();
		// One frame per second, so frame i is at second i.
		AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, 1);
		for (int i = 0; i < 45; i++) {
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			Graphics graphics = image.getGraphics();
			// Index is i mod 7; 40 % 7 = 5 is MAGENTA (255, 0, 255), while 39 and 41 give CYAN and
			// WHITE.
			graphics.setColor(colours[i % colours.length]);
			graphics.fillRect(0, 0, 32, 32);
			encoder.encodeImage(image);
		}
		encoder.finish();

		SnapshotActivity activity = Robolectric.buildActivity(SnapshotActivity.class).setup().get();
		activity.findViewById(R.id.btnTakeSnapshot).performClick();

		ImageView ivSnapshot = (ImageView) activity.findViewById(R.id.ivSnapshot);
		Bitmap frame = ((BitmapDrawable) ivSnapshot.getDrawable()).getBitmap();
		// The centre pixel is checked per channel within 10 of the target, since lossy encoding
		// shifts colours slightly.
		int pixel = frame.getPixel(16, 16);
		assertEquals(255, Color.red(pixel), 10);
		assertEquals(0, Color.green(pixel), 10);
		assertEquals(255, Color.blue(pixel), 10);
	}

	@Test
	public void withoutTheVideoTheSnapshotSaysSo() {
		SnapshotActivity activity = Robolectric.buildActivity(SnapshotActivity.class).setup().get();
		activity.findViewById(R.id.btnTakeSnapshot).performClick();
		assertEquals("Cannot open the video file://" + Environment.getExternalStorageDirectory() + "/test.m4v",
				ShadowToast.getTextOfLatestToast());
	}
}
