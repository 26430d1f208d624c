package app.video.test;

import android.net.TrafficStats;

import app.net.info.Clock;
import app.speedtest.engine.NetTestUtils;

import com.tm.netperform.AddressLookup;
import com.tm.netperform.ByteUtils;
import com.tm.netperform.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * One upload stream of the throughput test, the twin of {@link MultiDownloadTask}: POSTs random
 * data to the test server in 1 KiB blocks (the block size the upload table reports) until the
 * collector's data or time limit is reached or it is cancelled, recording each block's start, end
 * and size, then the time of the server's answer. The connection stages go to the collector's
 * first samples with the device's sent bytes; errors go to the shared list with their stage code
 * (501 URL, 502 connect, 503 request, 505 transfer).
 */
public class UploadTask extends NetworkTask {

	private static final int BLOCK_SIZE = 1024;

	private volatile boolean running = true;

	private OutputStream outputStream = null;
	private HttpURLConnection connection = null;
	private final Set<InetAddress> addresses;
	private final ArrayList<String> urls;
	private final String url;
	private final List<InterruptEvent> errors;
	private final ThroughputCollector listener;
	private final ThroughputCollector.SampleBuffer callback;

	UploadTask(ThroughputCollector listener, ThroughputCollector.SampleBuffer callback, final String url, final ArrayList<String> urls, final Set<InetAddress> addresses, final List<InterruptEvent> errors) {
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
		ByteUtils.closeQuietly(outputStream);
		if (connection != null) {
			try {
				connection.disconnect();
				connection = null;
			} catch (Exception e) {
				Logger.error("RO.ULTask", e, "Could not disconnect.");
			}
		}
	}

	@Override
	public void run() {
		final Thread thread = Thread.currentThread();
		final byte[] block = new byte[BLOCK_SIZE];
		new Random().nextBytes(block);

		int code = 0;
		String msg = "";
		try {
			listener.addSampleAt(0, Clock.now(), TrafficStats.getTotalTxBytes());
			URL testUrl;
			try {
				testUrl = new URL(url);
				listener.addSampleAt(1, Clock.now(), TrafficStats.getTotalTxBytes());
			} catch (Exception e) {
				code = 501;
				throw e;
			}
			try {
				connection = (HttpURLConnection) testUrl.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setChunkedStreamingMode(BLOCK_SIZE);
				listener.addSampleAt(2, Clock.now(), TrafficStats.getTotalTxBytes());
				connection.connect();
			} catch (Exception e) {
				code = 502;
				throw e;
			}
			urls.add(NetTestUtils.resolveHost(testUrl));
			addresses.addAll(AddressLookup.getAddresses());
			try {
				listener.addSampleAt(3, Clock.now(), TrafficStats.getTotalTxBytes());
				outputStream = connection.getOutputStream();
				listener.addSampleAt(4, Clock.now(), TrafficStats.getTotalTxBytes());
			} catch (Exception e) {
				code = 503;
				throw e;
			}
			code = 505;
			while (running && !thread.isInterrupted()) {
				long start = Clock.now();
				outputStream.write(block);
				outputStream.flush();
				callback.addSample(start, Clock.now(), block.length);
				if (listener.isLimitReached()) {
					break;
				}
			}
			outputStream.close();
			connection.getResponseCode();
			// the server's answer ends the sending: the blocks' writes only filled the socket buffer
			callback.addSample(callback.lastEnd, Clock.now(), 0);
			code = 0;
		} catch (Exception e) {
			msg = e.getMessage();
			if (running) {
				Logger.error("RO.ULTask", e);
				errors.add(InterruptEvent.fromException(code, e));
			} else {
				code = 0;
			}
		}
		cancel();
		listener.onTaskFinished(code, msg);
	}
}
