/*
 * Downloads the same URL up to count times in a row, each through a new HttpSocketTester. Each
 * download goes through connect, request, header read and parse, and content read. A successful
 * download adds a result that carries the resolved host and the addresses. It also sends progress
 * message 311. The first failure appends a result with its stage code and stops the loop. Message
 * 312 then posts the full list.
 */
package app.video.test;

import android.os.Handler;

import app.speedtest.engine.HttpSocketTester;
import app.speedtest.engine.NetTestUtils;

import com.tm.netperform.AddressLookup;
import com.tm.speedtest.model.TransferResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the given URL a number of times in sequence and reports
 * each result and the progress to the handler.
 */

public final class SequentialDownloadTask extends NetworkTask {

	private volatile boolean running = true;

	/**
	 * Running sum of byte counts over the successful downloads, used for the average in progress
	 * reports.
	 */
	private int totalBytes = 0;

	private final Handler handler;
	private final String url;
	private final int count;

	public SequentialDownloadTask(final Handler handler, final String url, final int count) {
		super();
		this.handler = handler;
		this.url = url;
		this.count = count;
		// Sent as soon as the task is constructed, before run starts.
		handler.sendEmptyMessage(310);
	}

	private void addErrorResult(final List<TransferResult> results, final int resCode, final String msg) {
		TransferResult errorResult = new TransferResult();
		errorResult.setResultCode(resCode);
		errorResult.setErrorDetails(msg);
		results.add(errorResult);
	}

	@Override
	public void run() {

		List<TransferResult> results = new ArrayList<TransferResult>(5);

		// cancel() is checked only between downloads, so a download in progress finishes first.
		for (int i = 0; running && i < count; i++) {

			URL test_url;
			try {
				test_url = new URL(url);
			} catch (final MalformedURLException e) {
				// No tester exists yet, so the error result is built by hand; 502, 503 and 504
				// results come from the tester instead.
				addErrorResult(results, 501, e.getMessage());
				break;
			}

			HttpSocketTester tester = new HttpSocketTester(test_url, 2000);

			try {
				tester.connect();
			} catch (Exception e) {
				addFailedResult(results, tester, 502, e.getMessage());
				break;
			}

			try {
				tester.sendRequest();

				tester.readResponseHeader();

				tester.parseResponseHeader();
			} catch (Exception e) {
				addFailedResult(results, tester, 503, e.getMessage());
				break;
			}

			try {
				tester.readContent();
			} catch (Exception e) {
				addFailedResult(results, tester, 504, e.getMessage());
				break;
			}

			tester.close();

			TransferResult ar = tester.buildResult(0, "");
			ar.setHost(NetTestUtils.resolveHost(test_url));
			ar.setAddresses(AddressLookup.getAddresses());

			results.add(ar);

			recordResult(ar, i);
		}

		handler.obtainMessage(312, results).sendToTarget();
	}

	private void addFailedResult(List<TransferResult> results, HttpSocketTester tester, int code, String msg) {

		tester.close();

		results.add(tester.buildResult(code, msg));
	}

	private void recordResult(final TransferResult ar, final int index) {
		totalBytes += ar.getByteCount();

		// For example, with count 5 and byte counts 1000 then 3000, the second call sends {40,
		// 3000, 2000}; integer division truncates both the percentage and the average.
		int average = totalBytes / (index + 1);
		final int data[] = { Math.round(100 * (index + 1) / count), ar.getByteCount(), average };

		handler.obtainMessage(311, data).sendToTarget();
	}

	@Override
	public void cancel() {
		running = false;
	}

}
