package com.tm.netperform;

import java.io.IOException;

import app.concurrent.Executors2;
import app.prefs.AppPrefs;

/**
 * This class is responsible for checking if the device has been rooted,
 * based on whether the su utility can be run.
 */
public class RootChecker {

	/**
	 * Performs the check on a background thread and submits the result to
	 * AppPrefs
	 */
	public static void reportRootStatus(){
		// exec and waitFor block, so the check runs off the caller's thread.
		Executors2.getComputationExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				AppPrefs.setDeviceRootState(isDeviceRooted());
			}
		});
	}

	/**
	 * Uses Runtime.exec to run "su -v"
	 *
	 * @return True if the command exits with status 0, false otherwise
	 */
	private static boolean isDeviceRooted() {
		final String suInstalledCheck = "su";
		final String[] command = {suInstalledCheck, "-v"};
		boolean isRooted = false;
		final Runtime runtime = Runtime.getRuntime();
		// A missing su binary makes exec throw IOException, which is reported as not rooted, just
		// like a nonzero exit status.
		Process proc = null;
		try {
			proc = runtime.exec(command);
			// Blocks until su exits. Only exit status 0 counts as rooted.
			if (proc.waitFor() == 0)
				isRooted = true;
		} catch (IOException | InterruptedException e) {
			// Unable to use command with Runtime - device is not rooted
			isRooted = false;
		} finally {
			if (proc != null) {
				try {
					proc.getInputStream().close();
					proc.getOutputStream().close();
					proc.getErrorStream().close();
				} catch (IOException ignored) {
				}
				proc.destroy();
			}
		}
		return isRooted;
	}
}
