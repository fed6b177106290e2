/*
 * A Robolectric test that starts the portal server from the stub data on a free port and publishes
 * its address in the cylalin.server system property. It then builds the chosen launcher activity
 * from the real launcher intent. After running the queued main-thread work, it prints the visible
 * text of the screen and writes the window's drawing to target/<activity>.png. A finally block
 * stops the server whatever happens.
 */
package com.cylalin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import portal.RunnerPortalServer;

/**
 * Starts the app under Robolectric from its launcher intent, as README says:
 * the server stand-in, then the launcher screen named by -Dstart (default
 * DashboardActivity); prints what the screen shows and saves its picture
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		RunnerPortalServer server = new RunnerPortalServer(new File(
				"stubs/portal/portal-data.json"), new File("stubs/portal/archives"));
		// Port 0 lets the system pick a free port, and getBaseURL reports the one in use.
		server.start(0);
		System.setProperty("cylalin.server", server.getBaseURL());
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(
					Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			String screen = null;
			for (ResolveInfo info : app.getPackageManager()
					.queryIntentActivities(launcher, 0)) {
				// Matches names ending in a dot plus the -Dstart value, so a simple class name is
				// enough. If several launcher activities match, the last one wins.
				if (info.activityInfo.name.endsWith("."
						+ System.getProperty("start", "DashboardActivity"))) {
					screen = info.activityInfo.name;
				}
			}
			assertNotNull("no such launcher screen", screen);
			Activity activity = Robolectric.buildActivity(
					Class.forName(screen).asSubclass(Activity.class),
					launcher.setClassName(app, screen)).setup().get();
			// Runs the work the activity posted during setup, so text filled in by callbacks is in
			// place before printing.
			shadowOf(Looper.getMainLooper()).idle();

			View root = activity.getWindow().getDecorView();
			System.out.println("== " + screen + " (server " + server.getBaseURL() + ")");
			print(root);
			// The class-level NATIVE graphics mode makes this drawing produce real pixels.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(),
					root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			// The target directory must already exist. The file is named after the activity's
			// simple class name.
			File file = new File("target", activity.getClass().getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("== picture: " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button is tested before TextView because it is a TextView subclass. Its text is put in
		// brackets to tell it apart.
		if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]");
		} else if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ImageView) {
			System.out.println("<image>");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
