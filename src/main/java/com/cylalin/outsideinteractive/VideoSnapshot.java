/*
 * Extracts one video frame at a given time and writes it as a PNG-compressed image to a file named
 * fileName plus ".jpg". It first ensures the folder's Miles directory exists, then URL-decodes the
 * path and opens it with FFmpegMediaMetadataRetriever. The optional flag only picks the target
 * directory: the Miles folder or the shared snapshot path. The retriever is released on both the
 * early-return path and the normal path.
 */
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

	public static void takeSnapshot(double timeInSeconds, String videoPath,
			String fileName, String folderName, boolean... isFromTrimLastPart) {
		File dirSnapPath = new File(CONST_VIDEO_STOREAGE_PATH + folderName
				+ "/Miles");

		if (!dirSnapPath.exists()) {
			dirSnapPath.mkdirs();
		}
		Bitmap frame = null;

		String videofilepath = videoPath;
		// Microseconds per second; 2.5 seconds becomes 2,500,000 µs for getFrameAtTime.
		long frameMicrosec = 1000 * 1000;

		FFmpegMediaMetadataRetriever mediaMetadataRetriever = new FFmpegMediaMetadataRetriever();
		try {
			// An unsupported-encoding error is swallowed and execution continues; a bad data
			// source releases the retriever and returns without writing any file.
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
		File snapshotFolder;
		String snapshotPath;
		// Only the array length is tested, so passing false still selects the Miles folder.
		if (isFromTrimLastPart.length > 0) {
			snapshotPath = CONST_VIDEO_STOREAGE_PATH
					+ folderName + "/Miles/";
			snapshotFolder = new File(snapshotPath);

			snapshotPath = snapshotPath
					+ fileName + ".jpg";
			frame = mediaMetadataRetriever.getFrameAtTime(
					(long) (timeInSeconds * frameMicrosec),
					FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} else {
			snapshotPath = CONST_VIDEO_SNAPSHOT_PATH;
			snapshotFolder = new File(snapshotPath);
			snapshotPath = snapshotPath
					+ fileName + ".jpg";

			frame = mediaMetadataRetriever.getFrameAtTime(
					(long) (timeInSeconds * frameMicrosec),
					FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);

		}

		if (!snapshotFolder.exists()) {
			// mkdir creates only the last path level, so a missing parent leaves the folder
			// uncreated and the file open below fails.
			snapshotFolder.mkdir();
		}
		FileOutputStream out = null;
		try {
			// The output file is created even when no frame was decoded, leaving an empty file.
			out = new FileOutputStream(snapshotPath);
			if (null != frame) {
				frame.compress(Bitmap.CompressFormat.PNG, 90, out);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		mediaMetadataRetriever.release();

	}
}
