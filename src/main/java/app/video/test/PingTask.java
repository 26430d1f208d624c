/*
 * Runs the system ping command once against a host and posts the parsed outcome to a handler. The
 * arguments come from the config's ICMP parameters, which replace the "-c 5" default at
 * construction. The task sends message 302 when the process has started. It waits for the process
 * to exit, reads all of its standard output and passes that text, with any error code and message,
 * to NetTestUtils.buildPingResult. Message 304 always carries that result, even on failure.
 * cancel() clears the running flag, closes the streams and destroys the process.
 */
package app.video.test;

import android.os.Handler;

import app.speedtest.engine.NetTestUtils;
import app.speedtest.engine.SpeedTestConfig;

import com.tm.netperform.ByteUtils;
import com.tm.speedtest.model.PingResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs the system <code>ping</code> command with the configured ICMP parameters
 * against the given host and posts the parsed result to the handler.
 */

public final class PingTask extends NetworkTask {

	private final Handler handler;
	private final String host;
	private PingTargetType targetType;
	private boolean running = true;

	private Process process = null;
	private InputStream inputStream = null;
	private ByteArrayOutputStream outputBuffer = null;
	private String pingArgs = "-c 5";
	
	public enum PingTargetType{
		ICMP_URL,
		ICMP_GATEWAY,
	}
	
	public PingTask(final Handler handler, final String host, final PingTargetType targetType, final SpeedTestConfig config) {
		super();
		this.handler = handler;
		this.host = host;
		this.targetType =targetType;
		pingArgs =config.getIcmpParams();
	}

	@Override
	public void cancel() {
		running = false;

		ByteUtils.closeQuietly(inputStream);
		ByteUtils.closeQuietly(outputBuffer);

		if (process != null) {
			process.destroy();
		}
	}


	@Override
	public void run() {
		String errorMsg = "";
		int errorCode = 0;

		final Thread thread = Thread.currentThread(); // in case of Thread.Interrupt()

		// Runs at most once, since every path sets running to false or breaks; it is also skipped
		// if cancel() came before run.
		while (!thread.isInterrupted() && running) {
			final Runtime runtime = Runtime.getRuntime();

			try {
				// pingArgs is split at spaces so each option reaches ping as its own argument.
				final String[] argParts = pingArgs.trim().split("\\s+");
				// For example, "-c 5 -W 2" and host example.org give ping, -c, 5, -W, 2,
				// example.org.
				final String[] command = new String[argParts.length + 2];
				command[0] = "ping";
				System.arraycopy(argParts, 0, command, 1, argParts.length);
				command[command.length - 1] = host;
				process = runtime.exec(command);
			} catch (Exception e) {
				errorMsg = e.getMessage();
				// 506 marks a failure to start or wait for the process; 503 marks a failure to get
				// or read its output.
				errorCode = 506;
				running = false;
				break;
			}

			if (process != null) {
				try {
					handler.sendEmptyMessage(302);
					// Output is read only after the process exits, so the result text is complete
					// when parsed.
					process.waitFor();
				} catch (Exception e) {
					errorMsg = e.getMessage();
					errorCode = 506;
					running = false;
					break;
				}

				try {
					inputStream = process.getInputStream();
				} catch (Exception e) {
					errorMsg = e.getMessage();
					errorCode = 503;
					running = false;
					break;
				}

				int fetched = 0;
				byte[] buffer = new byte[1024];
				outputBuffer = new ByteArrayOutputStream();
				// read returns -1 at end of stream, which ends the loop; a read error also breaks
				// out with code 503.
				while (fetched > -1) {
					try {
						fetched = inputStream.read(buffer);
						if (fetched > 0) {
							outputBuffer.write(buffer, 0, fetched);
						}
					} catch (Exception e) {
						errorMsg = e.getMessage();
						errorCode = 503;
						running = false;
						break;
					}
				}

			} else {
				errorMsg = "Ping failed";
				errorCode = 503;
			}

			running = false;
		} // end while

		ByteUtils.closeQuietly(inputStream);
		if (process != null) {
			ByteUtils.closeQuietly(process.getOutputStream());
			ByteUtils.closeQuietly(process.getErrorStream());
			process.destroy();
		}

		String msg = null;
		if (outputBuffer != null) {
			// Stays null when the process never started, and buildPingResult receives that null
			// with the error code.
			msg = outputBuffer.toString();
		}

		PingResult result = NetTestUtils.buildPingResult(msg, host, errorCode, errorMsg);
		// The target type is set only on a non-null result, but message 304 is sent either way.
		if(result != null) {
			result.setTargetType(targetType);
		}

		handler.obtainMessage(304, result).sendToTarget();
	}
}
