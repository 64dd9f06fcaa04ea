package com.brasanix.base;

import com.brasanix.stub.ForumServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: starts the stub forum server with its sample data, opens the
 * launcher under Robolectric and prints what the screen shows.
 */
public class StartApp {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The same port the tests start the stub on.
		ForumServer server = ForumServer.start(18765);
		Result result = JUnitCore.runClasses(LauncherScreen.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Stopped before exiting; the exit code is 1 when any test failed.
		server.stop();
		System.out.flush();
		// Robolectric leaves a non-daemon thread behind, so the JVM is ended here.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
