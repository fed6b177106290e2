package com.cylalin.outsideinteractive;

import android.graphics.Bitmap;

import com.cylalin.constants.VRConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoSnapshot implements VRConstants {

	public static void takeSnapshot(double time_in_seconds, String videoPath,
			String FileName, String folderName, boolean... isFromTrimLastPart) {
		File dirSnapPath = new File(CONST_VIDEO_STOREAGE_PATH + folderName
				+ "/Miles");

		if (!dirSnapPath.exists()) {
			dirSnapPath.mkdirs();
		}
		Bitmap frame = null;

		String videofilepath = videoPath;
		long frameMicrosec = 1000 * 1000;

		FFmpegMediaMetadataRetriever mediaMetadataRetriever = new FFmpegMediaMetadataRetriever();
		try {
			videofilepath = URLDecoder.decode(videofilepath, "UTF-8");
			mediaMetadataRetriever.setDataSource(videofilepath);
		} catch (UnsupportedEncodingException e) {
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mediaMetadataRetriever.release();
			return;
		}

		mediaMetadataRetriever
				.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC);
		File file1;
		String CONST_VIDEO_SNAPSHOT_PATH_TEMP;
		if (isFromTrimLastPart.length > 0) {
			CONST_VIDEO_SNAPSHOT_PATH_TEMP = CONST_VIDEO_STOREAGE_PATH
					+ folderName + "/Miles/";
			file1 = new File(CONST_VIDEO_SNAPSHOT_PATH_TEMP);

			CONST_VIDEO_SNAPSHOT_PATH_TEMP = CONST_VIDEO_SNAPSHOT_PATH_TEMP
					+ FileName + ".jpg";
			frame = mediaMetadataRetriever.getFrameAtTime(
					(long) (time_in_seconds * frameMicrosec),
					FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} else {
			CONST_VIDEO_SNAPSHOT_PATH_TEMP = CONST_VIDEO_SNAPSHOT_PATH;
			file1 = new File(CONST_VIDEO_SNAPSHOT_PATH_TEMP);
			CONST_VIDEO_SNAPSHOT_PATH_TEMP = CONST_VIDEO_SNAPSHOT_PATH_TEMP
					+ FileName + ".jpg";

			frame = mediaMetadataRetriever.getFrameAtTime(
					(long) (time_in_seconds * frameMicrosec),
					FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);

		}

		if (!file1.exists()) {
			file1.mkdir();
		}
		FileOutputStream st = null;
		try {
			st = new FileOutputStream(CONST_VIDEO_SNAPSHOT_PATH_TEMP);
			if (null != frame) {
				frame.compress(Bitmap.CompressFormat.PNG, 90, st);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		mediaMetadataRetriever.release();

	}
}
