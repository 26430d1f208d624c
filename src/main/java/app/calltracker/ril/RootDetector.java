package app.calltracker.ril;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import app.concurrent.Cancelable;
import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.platform.services.DeviceInfo;
import app.packages.PackageInfos.PackageData;

import com.tm.netperform.ByteUtils;

import java.io.BufferedInputStream;
import java.util.concurrent.TimeUnit;

public class RootDetector {

	private Context context;
	private RootState state = RootState.UNKNOWN;
	private Cancelable timeoutTask;
	private final static Object lock = new Object();

	public enum RootState {

		UNKNOWN(-1),
		NOT_AVAILABLE(0),
		AVAILABLE(1),
		AVAILABLE_VIA_UPDATES(2);

		private final int value;

		RootState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	RootDetector(Context context) {
		this.context = context;
	}

	private void startCheck() {

		if (DeviceInfo.getSdkVersion() <= 16 && !CoreMediator.getConnectivity().isAvailable()) {
			return;
		}

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					RootState result = hasRootBinary() ? RootState.AVAILABLE : RootState.NOT_AVAILABLE;
					setState(result);
				} catch (Exception e) {
					CoreMediator.logException(e);
				} finally {
					cancelTimeout();
				}
			}
		});
		scheduleTimeout(thread);
		thread.start();
	}

	private void cancelTimeout() {
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
	}

	private boolean hasRootBinary() {
		byte dataBuffer[] = null;
		boolean hasRoot = false;
		BufferedInputStream stream = null;
		Process process = null;

		try {
			process = Runtime.getRuntime().exec(RilLogTrace.logcatCommand);
			stream = new BufferedInputStream(process.getInputStream());
			dataBuffer = new byte[90];

			int readedBytes = 0;
			while ((readedBytes = stream.read(dataBuffer)) != -1) {
				if (readedBytes > 0) {
					hasRoot = true;
					break;
				}
			}
		} catch (Exception e) {
			CoreMediator.logException(e);
		} finally {
			ByteUtils.closeQuietly(stream);
			if (process != null) {
				process.destroy();
			}
		}
		return hasRoot;
	}

	RootState getState() {
		return state;
	}

	void check() {
		synchronized (lock) {
			if (isUpdateAvailable(context)) {
				state = RootState.AVAILABLE_VIA_UPDATES;
				setState(state);
			} else {
				startCheck();
			}
		}
	}

	private void setState(RootState state) {
		this.state = state;
	}

	private boolean isUpdateAvailable(Context context) {
		if (context == null) {
			return false;
		}

		try {
			PackageData appData = DeviceInfo.getPackageProvider().getAppEntry(ProviderReader.configKey, PackageManager.GET_META_DATA);
			if (appData == null) {
				return false;
			}

			if (appData.versionCode < 5300) {
				return false;
			}
		} catch (Exception e) {
			CoreMediator.logException(e);
			return false;
		}

		try {
			ContentResolver contentResolver = context.getContentResolver();
			Uri remoteUri = Uri.parse(ProviderReader.providerUri);
			Cursor cursor = null;
			cursor = contentResolver.query(remoteUri, null, null, null, null);
			if (cursor == null) {
				return false;
			}
			cursor.close();
			return true;
		} catch (Exception e) {
			CoreMediator.logException(e);
		}
		return false;
	}

	// interrupts the check thread if it is still running after 10 seconds
	private void scheduleTimeout(final Thread thread) {
		Executors2 executors = null;
		timeoutTask = executors.getMainExecutor().scheduleDelayed(new Runnable() {
			@Override
			public void run() {
				thread.interrupt();
			}
		}, 10, TimeUnit.SECONDS);
	}
}
