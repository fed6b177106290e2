/*
 * Base for tests that need the runner portal. Before each test it starts RunnerPortalServer with
 * the data file and archives folder under stubs/portal, then puts its base URL in the
 * cylalin.server system property and sets the device id registered in the data file. After each
 * test it stops the server and clears the property. waitFor lets subclasses wait for work that
 * finishes on other threads.
 */
package com.cylalin.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import portal.RunnerPortalServer;

/** Starts the runner portal stand-in on a free port and points the app at it. */
public abstract class PortalTestBase {

	protected RunnerPortalServer server;

	@Before
	public void startServer() throws Exception {
		server = new RunnerPortalServer(new File("stubs/portal/portal-data.json"), new File("stubs/portal/archives"));
		// Port 0 lets the system pick a free port, which is why getBaseURL is read only after
		// start.
		server.start(0);
		System.setProperty("cylalin.server", server.getBaseURL());
		// the device uuid that the data file registers
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("cylalin.server");
	}

	/**
	 * Checks the condition every 10 ms for up to 10 seconds (10_000_000_000 ns), idling the main
	 * looper each round so posted callbacks run. The final assert checks the condition once more
	 * and fails the test on timeout.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.nanoTime() + 10_000_000_000L;
		while (!done.getAsBoolean() && System.nanoTime() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
