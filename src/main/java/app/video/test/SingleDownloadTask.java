/*
 * Downloads one URL through HttpSocketTester and reports it with two handler messages. Message 322
 * holds a Bundle with the given start time and the transfer result, and is delivered after a 3
 * second delay. Message 911 is sent at once with 40 if any stage failed or the HTTP status was
 * neither 200 nor 304, and with 0 otherwise. Stage failures set code 501 to 504 and keep the
 * exception message.
 */
package app.video.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.speedtest.engine.HttpSocketTester;

import com.tm.speedtest.model.TransferResult;

import java.net.URL;

/**
 * Downloads the given URL once and posts the transfer result to the handler.
 */

public class SingleDownloadTask extends NetworkTask {
	private String url = "";
	private boolean running = true;
	private final Handler handler;
	private long startTime = 0;

	public SingleDownloadTask(final Handler handler, final String url, final long startTime) {
		super();
		this.handler = handler;
		this.url = url;
		this.startTime = startTime;
	}

	private void sendResult(final long initTs, final TransferResult result) {

		Message msg = new Message();

		msg.what = 322;
		Bundle obj = new Bundle();
		obj.putLong("TASK_INIT_TS", initTs);
		obj.putParcelable("CONN_RESULT", result);

		msg.setData(obj);
		if (handler != null) {
			handler.sendMessageDelayed(msg, 3000L);
		}

	}

	@Override
	public void run() {
		HttpSocketTester tester = null;

		int httpStatusCode = 0;
		int code = 0;
		String msg = "";

		// The body runs once: each failure breaks out, and success clears running.
		while (running) {

			URL test_url;
			try {
				test_url = new URL(url);
			} catch (final Exception e) {
				code = 501;
				msg = e.getMessage();
				break;
			}

			tester = new HttpSocketTester(test_url);

			try {
				tester.connect();
			} catch (Exception e) {
				code = 502;
				msg = e.getMessage();
				break;
			}

			try {
				tester.sendRequest();

				tester.readResponseHeader();

				tester.parseResponseHeader();
			} catch (Exception e) {
				code = 503;
				msg = e.getMessage();
				break;
			}

			try {
				tester.readContent();
			} catch (Exception e) {
				code = 504;
				msg = e.getMessage();
				break;
			}

			// Stays 0 when any stage failed, so the 911 value is then 40 even apart from code.
			httpStatusCode = tester.getHeaders().getStatusCode();

			running = false;
		}

		if (tester != null) {
			tester.close();
			sendResult(startTime, tester.buildResult(code, msg));
		} else {
			// Only a malformed URL reaches here, so the result carries just code 501 and the
			// message.
			TransferResult result = new TransferResult();
			result.setResultCode(code);
			result.setErrorDetails(msg);
			sendResult(startTime, result);
		}

		Integer data = ((code > 0) || (httpStatusCode != 200 && httpStatusCode != 304)) ? 40 : 0;

		if (handler != null) {
			handler.obtainMessage(911, data).sendToTarget();
		}
	}

	@Override
	public void cancel() {
		running = false;
	}

}
