/*
 * Records one stretch of time on one cell and connection type, with the signal reading seen at its
 * start. start, called at construction and again by open, resets both times to now, refreshes the
 * connection label and recomputes the cell key, noting whether the key differs from the previous
 * one. Equality and hash use only the cell key and connection type, so two elements on the same
 * cell and connection compare equal whatever their signal or times.
 */
package app.signal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.cell.CellLocationInfo;
import app.platform.services.DeviceInfo;
import app.system.api.ConnectivityProvider;
import app.net.info.Clock;

import com.tm.netperform.CellState;
import com.tm.netperform.Logger;

/**
 * Signal strength element for composing signal histograms
 * 
 */
public class SignalHistogramElement {

	/**
	 * Set by computeKey: true when the latest key differs from a previous non-null key.
	 */
	private boolean changed = false;
	private ConnectivityProvider connectivity;
	private CellSignalInfo signal;
	private String cellKey;
	private String networkLabel;
	private long startTime;
	private long endTime;
	private int networkType;

	SignalHistogramElement(final CellSignalInfo reading) {
		super();
		signal = reading;
		// With no location given, the key comes from CellState's current description.
		start(null);
	}

	SignalHistogramElement() {
		this(new CellSignalInfo());
	}

	/**
	 * Start the element: refresh the network label and times, and build the
	 * key with CellId/Locale Area as part of it
	 */
	private void start(CellLocationInfo cellLocation) {
		connectivity = DeviceInfo.getConnectivityProvider();
		updateNetworkLabel();
		startTime = Clock.now();
		// Duration is zero until setEndTime moves the end time.
		endTime = startTime;
		cellKey = computeKey(cellLocation);
	}

	private String computeKey(CellLocationInfo cellLocationInfo) {
		changed = false;
		final String key;
		if (cellLocationInfo == null) {
			key = CellState.currentDescription();
		} else {
			key = CellState.describeCell(cellLocationInfo.getCellLocation(),
					cellLocationInfo.getNetwork().getFormattedCode(), cellLocationInfo.getRadioTypeCode());
		}
		Logger.log("RO.SignalStrengthHistogramElement", "updateCellNwTypeHash: " + key);
		// cellKey still holds the previous key here, because start assigns the returned key only
		// afterwards; on first use it is null and changed stays false.
		changed = cellKey != null && !key.equals(cellKey);
		return key;
	}

	private void updateNetworkLabel() {
		// Defaults used when no connectivity provider or active network exists.
		networkType = -1;
		networkLabel = "off";

		if (connectivity == null) {
			return;
		}
		final NetworkInfo current = connectivity.getActiveNetworkInfo();
		if (current != null) {
			final int type = current.getType();
			if (type == ConnectivityManager.TYPE_MOBILE) {
				networkType = ConnectivityManager.TYPE_MOBILE;
				networkLabel = "mobile";
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				networkType = ConnectivityManager.TYPE_WIFI;
				networkLabel = "wifi";
			}
			// Append the radio technology.
			networkLabel = networkLabel + (current.getSubtypeName().trim().toUpperCase().equals("LTE") ? " LTE" : " GSM");
		}
		// An unavailable signal forces off even when a network is active.
		if (signal != null && signal.isUnavailable()) {
			networkLabel = "off";
		}

	}

	void open(CellLocationInfo cellInfo) {
		start(cellInfo);
	}

	long getStartTime() {
		return startTime;
	}

	long getEndTime() {
		return endTime;
	}

	void setEndTime(long endTime) {
		this.endTime = endTime;
	}


	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		final SignalHistogramElement val = (SignalHistogramElement) obj;
		boolean result = false;

		// A null or empty key on either side makes the element unequal to any other element.
		if (cellKey != null && !cellKey.isEmpty() && val.cellKey != null && !val.cellKey.isEmpty()) {
			result = cellKey.equals(val.cellKey) && networkType == val.networkType;
		}
		return result;
	}

	public int getDurationSeconds() {
		// Rounded to whole seconds: 2500 ms gives 3.
		return (int) Math.round((endTime - startTime) / 1000d);
	}

	@Override
	public int hashCode() {
		return (cellKey != null ? cellKey.hashCode() : 0) + networkType;
	}

	String getNetworkLabel() {
		return networkLabel;
	}

	public int getNetworkType() {
		return networkType;
	}

	String getCellKey() {
		return cellKey;
	}

	boolean isChanged() {
		return changed;
	}

	public CellSignalInfo getSignal() {
		return signal;
	}

	public void setSignal(CellSignalInfo signal) {
		this.signal = signal;
	}
}
