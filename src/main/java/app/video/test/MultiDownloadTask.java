/*
 * Runs one HTTP GET download on the calling thread to sample downlink throughput. Before
 * connecting, before and after the request and around opening the body, it records the clock time
 * and the device's total received bytes into the listener at stage indexes 0 to 4. Then it passes
 * each body read's time samples and return value to the sample buffer. It appends the resolved
 * host and the looked-up addresses to the shared collections. On any exit, whether finished,
 * limited, cancelled or failed, it calls listener.onTaskFinished once.
 */
package app.video.test;

import android.net.TrafficStats;

import app.net.info.Clock;
import app.speedtest.engine.NetTestUtils;

import com.tm.netperform.AddressLookup;
import com.tm.netperform.ByteUtils;
import com.tm.netperform.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Bulk download task used to measure downlink throughput.
 */

public class MultiDownloadTask extends NetworkTask {

	/**
	 * Read by the run loop while cancel() may be called from another thread, so volatile makes the
	 * change visible.
	 */
	private volatile boolean running = true;

	private InputStream inputStream = null;
	private HttpURLConnection connection = null;
	private final Set<InetAddress> addresses;
	private final ArrayList<String> urls;
	private final String url;
	private final List<InterruptEvent> errors;
	private final ThroughputCollector listener;
	private final ThroughputCollector.SampleBuffer callback;

	MultiDownloadTask(ThroughputCollector listener, ThroughputCollector.SampleBuffer callback, final String url, final ArrayList<String> urls, final Set<InetAddress> addresses, final List<InterruptEvent> errors) {
		this.listener = listener;
		this.callback = callback;
		this.url = url;
		this.urls = urls;
		this.addresses = addresses;
		this.errors = errors;
	}

	@Override
	public void cancel() {
		running = false;

		Logger.log("RO.DLMultiTask", "Interrupt()");
		// Closing the stream from another thread can make a blocked read throw; the catch blocks
		// in run then see running false and exit without reporting an error.
		ByteUtils.closeQuietly(inputStream);

		if (connection != null) {
			Logger.log("RO.DLMultiTask", "Disconnect HttpURLConnection.");
			try {
				connection.disconnect();
				connection = null;
			} catch (Exception e) {
				Logger.error("RO.DLMultiTask", e, "Could not disconnect.");
			}
		}
		Logger.log("RO.DLMultiTask", "Interrupt done.");
	}

	@Override
	public void run() {
		final Thread thread = Thread.currentThread(); // in case of Thread.Interrupt()
		final byte[] buffer = new byte[128 * 1024];

		// Stays 0 with an empty message on success; otherwise 501 (bad URL), 502 (connect), 503
		// (opening the body) or 505 (reading).
		int code = 0;
		String msg = "";

		while (true) {

			if (thread.isInterrupted() || running== false) {
				break;
			}

			long ts;
			long bytes;

			ts = Clock.now();
			bytes = TrafficStats.getTotalRxBytes();
			listener.addSampleAt(0, ts, bytes);

			URL test_url;
			try {
				test_url = new URL(url);

				bytes = TrafficStats.getTotalRxBytes();
				ts = Clock.now();
				listener.addSampleAt(1, ts, bytes);
			} catch (Exception e) {
				code = 501;
				msg = e.getMessage();

				Logger.error("RO.DLMultiTask", e);

				reportError(InterruptEvent.fromException(code, e));
				break;
			}

			// Sending our request to the server:
			try {
				connection = (HttpURLConnection) test_url.openConnection();
				connection.setRequestMethod("GET");

				bytes = TrafficStats.getTotalRxBytes();
				ts = Clock.now();
				listener.addSampleAt(2, ts, bytes);
				connection.connect();
			} catch (Exception e) {
				// An exception after cancel() is treated as part of the cancellation, so nothing
				// is added to errors and code stays 0.
				if (!running) {
					break;
				}
				code = 502;
				msg = e.getMessage();

				Logger.error("RO.DLMultiTask", e);

				reportError(InterruptEvent.fromException(code, e));
				break;
			}

			// Recorded only after a successful connect, so failed attempts add no host or
			// addresses.
			urls.add(NetTestUtils.resolveHost(test_url));
			addresses.addAll(AddressLookup.getAddresses());

			// Read the content:
			try {
				bytes = TrafficStats.getTotalRxBytes();
				ts = Clock.now();
				listener.addSampleAt(3, ts, bytes);

				inputStream = connection.getInputStream();

				bytes = TrafficStats.getTotalRxBytes();
				ts = Clock.now();
				listener.addSampleAt(4, ts, bytes);
			} catch (Exception e) {
				if (!running) {
					break;
				}
				code = 503;
				msg = e.getMessage();

				Logger.error("RO.DLMultiTask", e);

				reportError(InterruptEvent.fromException(code, e));
				break;
			}

			try {
				ts = Clock.now();
				int fetched = inputStream.read(buffer);

				bytes = Clock.now();
				// The first read's count goes to the buffer even when it is -1 or 0, and in that
				// case the loop below is skipped.
				callback.addSample(ts, bytes, fetched);

				boolean downlinkStarted = fetched > 0;

				if (downlinkStarted) {
					while (fetched > 0 && !thread.isInterrupted() && running) {
						ts = Clock.now();
						fetched = inputStream.read(buffer);

						bytes = Clock.now();
						callback.addSample(ts, bytes, fetched);

						// Stops once the collector reports its limit, leaving the rest of the body
						// unread.
						if (listener.isLimitReached()) {
							break;
						}
					}
				}
			} catch (Exception e) {
				if (!running) {
					break;
				}
				code = 505;
				msg = e.getMessage();

				reportError(InterruptEvent.fromException(code, e));

				break;
			}


			// Clears running and releases the stream and connection, so the outer loop always ends
			// after one pass.
			cancel();

		}
		listener.onTaskFinished(code, msg);
	}

	/**
	 * Appends an error to the error list if not null. Then kills the task because an error occurred.
	 * @param exception
	 */
	public void reportError(final InterruptEvent exception) {
		// Either argument may be null; the task is cancelled in every case.
		if(errors != null && exception != null) {
			errors.add(exception);
		}
		this.cancel();
	}

}
