/*
 * Mutable record of the current connection, filled first from connection info and then from a
 * scan, and read field by field by the collector when it writes an entry. Byte deltas are private
 * and returned as text.
 */
package app.wifi;

import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.util.SparseIntArray;

import java.util.List;

public class WifiSnapshot {
	long timestamp;
	String bssid;
	String ssid;
	int level;
	NetworkInfo.State state;
	int frequency;
	int linkSpeed;
	/**
	 * Number of scan results per frequency from the last accepted scan.
	 */
	SparseIntArray frequencies;
	private long rxDelta;
	private long txDelta;

	public WifiSnapshot() {
		rxDelta = 0;
		txDelta = 0;

		bssid = "";
		ssid = null;
		level = 0;
		state = State.UNKNOWN;
		frequency = 0;
		linkSpeed = 0;
		frequencies = new SparseIntArray();
	}

	/**
	 * Unlike the constructor, sets ssid to an empty string rather than null, so a written entry
	 * shows an empty SSID field instead of a space.
	 */
	public void reset() {
		bssid = "";
		ssid = "";
		level = 0;
		state = State.UNKNOWN;
		frequency = 0;
		linkSpeed = 0;
		frequencies.clear();
		rxDelta = 0;
		txDelta = 0;
	}

	public String getRxDelta() {
		// Returns 0 when the delta does not fit in an int; 3000000000, for example, is written as
		// 0, and getTxDelta behaves the same.
		if (rxDelta > Integer.MAX_VALUE || rxDelta < Integer.MIN_VALUE)
			return "0";
		return Long.valueOf(rxDelta).toString();
	}

	public String getTxDelta() {
		if (txDelta > Integer.MAX_VALUE || txDelta < Integer.MIN_VALUE)
			return "0";
		return Long.valueOf(txDelta).toString();
	}

	public void setTxDelta(long delta) {
		txDelta = delta;
	}

	public boolean updateFromWifiInfo(WifiInfo wi, boolean includeSsid) {
		if (wi == null)
			return false;
		linkSpeed = wi.getLinkSpeed();
		bssid = wi.getBSSID();
		if (includeSsid)
			ssid = wi.getSSID();
		else
			ssid = SsidResolver.resolveSsid(wi.getSSID());
		return true;
	}

	public void updateFromScan(List<ScanResult> scanResults, long lastScanElapsed, long connectTime, boolean includeSsid) {
		// Ignored until a BSSID is known. A scan is used only if taken less than 300000 after
		// connectTime; then every result counts toward frequencies, and the entry with the
		// connected BSSID supplies frequency, level and SSID.
		if (bssid == null || bssid.length() <= 0)
			return;
		if (scanResults != null && lastScanElapsed - connectTime < 300000L) {
			// count signals per frequency and take the values of the connected access point
			frequencies.clear();
			for (ScanResult sr : scanResults) {
				final int f = sr.frequency;
				// SparseIntArray.get returns 0 for an absent key, so the first result on a
				// frequency stores 1.
				Integer v = frequencies.get(f) + 1;
				frequencies.put(f, v);
				if (sr.BSSID != null && sr.BSSID.equals(bssid)) {
					frequency = f;
					level = sr.level;
					if (includeSsid)
						ssid = sr.SSID;
					else
						ssid = SsidResolver.resolveSsid(sr.SSID);
				}
			}
		}
	}

	public void setRxDelta(long delta) {
		rxDelta = delta;
	}
}
