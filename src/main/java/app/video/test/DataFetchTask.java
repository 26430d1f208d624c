package app.video.test;

import android.os.Handler;

import app.core.CoreMediator;
import app.speedtest.engine.RouterRequests;

import com.tm.netperform.ByteUtils;

/**
 * DataFetchTask fetches the data from the request URL built from the given URL
 * and posts it as a string to the handler.
 */

public class DataFetchTask extends NetworkTask {

	private final Handler handler;
	private final String url;
	private boolean running = true;

	public DataFetchTask(final Handler handler, final String url) {
		super();
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void cancel() {
		running = false;
	}

	@Override
	public void run() {
		try {
			final String json = RouterRequests.getIadStatusUrl(url);

			byte[] ts = null;
			// Fetches at most once; if cancel() came first, nothing is fetched.
			while (running) {
				ts = ByteUtils.fetchBytes(json, 1000);
				running = false;
			}
			// Message 98 is sent on every path, carrying the text only when bytes arrived;
			// decoding uses the platform default charset.
			if (ts != null && ts.length > 0) {
				String str = new String(ts);
				handler.obtainMessage(98, str).sendToTarget();
			} else {
				handler.sendEmptyMessage(98);
			}
		} catch (Exception e) {
			CoreMediator.logException(e);
			handler.sendEmptyMessage(98);
		}
	}

}
