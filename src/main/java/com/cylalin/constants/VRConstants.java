/*
 * Paths under external storage: the app's root folder for .oir archives, with Extract and
 * Snapshots subfolders, each ending in a separator so a file name can be appended directly.
 */
package com.cylalin.constants;

import android.os.Environment;

import java.io.File;

public interface VRConstants {

	String CONST_VIRTUAL_RUNNER_FOLDER = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator + "Virtual Runner" + File.separator;

	String CONST_VIDEO_STOREAGE_PATH = CONST_VIRTUAL_RUNNER_FOLDER + "Extract"
			+ File.separator;

	String CONST_VIDEO_SNAPSHOT_PATH = CONST_VIRTUAL_RUNNER_FOLDER + "Snapshots"
			+ File.separator;
}
