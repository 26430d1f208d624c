/*
 * Measures how much the visible Wi-Fi access points and their signal levels changed between two
 * successive scans. Each scan becomes a map from BSSID to a bin holding the absolute signal level,
 * clamped to 40..150. Each update moves the current map into the previous slot before building the
 * new one. The divergence is computed on demand from those two maps and returned either as a hex
 * signature or as a 0–100 percentage. Unless the first scan list is null, the constructor leaves
 * the previous map empty rather than null, so the first divergence compares that scan against bins
 * that are all 150.
 */
package app.wifi;

import android.net.wifi.ScanResult;

import com.tm.netperform.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiHistogram {

	public WifiHistogram(List<ScanResult> scanResults) {
		currentHistogram = new HashMap<String, WifiHistogram.HistogramBin>();
		insertScanResults(scanResults);
	}

	private HashMap<String, WifiHistogram.HistogramBin> previousHistogram = null;
	private HashMap<String, WifiHistogram.HistogramBin> currentHistogram = null;
	private final double LN2 = Math.log(2);
	private long binCount = 0;

	/**
	 * A bin stores the magnitude of the signal level. The value 150 also marks an access point
	 * that is missing from one scan, which is why toString hides such bins.
	 */
	private class HistogramBin {
		private String key;
		private int rssi;

		public HistogramBin(String key, int rssi) {
			this.key = key;
			if (rssi < 40) {
				this.rssi = 40;
			} else if (rssi > 150) {
				this.rssi = 150;
			} else {
				this.rssi = rssi;
			}
		}

		/**
		 * Placeholder for a BSSID seen in only one of the two scans; it uses the weakest value so
		 * the missing access point raises the divergence.
		 */
		public HistogramBin(String key) {
			this.key = key;
			this.rssi = 150;
		}

		public int getRssi() {
			return rssi;
		}

		@Override
		public String toString() {
			if (key == null || rssi == 150) {
				return "";
			} else {
				return key + "#" + rssi + "#";
			}
		}
	}

	private void insertScanResults(List<ScanResult> scanResults) {
		// Create new histogram.

		Logger.log("RO.WifiHistogramRxLevel", "=============================================");
		Logger.log("RO.WifiHistogramRxLevel", "Insert new ScanResult in WifiHistogramRxLevel");

		// A null list leaves both maps untouched, so the earlier pair of scans can still be
		// compared.
		if (scanResults == null) {
			return;
		}
		previousHistogram = null;
		// The bins are copied into new objects, so the previous map shares no bins with the new
		// current map.
		previousHistogram = copyHistogram(currentHistogram);
		currentHistogram = null;
		currentHistogram = new HashMap<String, WifiHistogram.HistogramBin>();

		for (ScanResult sr : scanResults) {
			// If a BSSID appears twice in one scan, its last level wins. A level of -60 dBm
			// becomes 60.
			currentHistogram.put(sr.BSSID, new HistogramBin(sr.BSSID, Math.abs(sr.level)));
		}
		binCount = currentHistogram.size();
	}

	private long computeJeffreyDivergence() {

		if (currentHistogram == null) {
			return 0;
		} else {
			if (previousHistogram == null) {
				return 0;
			}
		}

		// Merge both histogram keySets

		Set<String> mergedKeys = mergeKeys(previousHistogram.keySet(), currentHistogram.keySet());

		HashMap<String, HistogramBin> enhancedCurrentHistogram = new HashMap<String, HistogramBin>(mergedKeys.size());

		HashMap<String, HistogramBin> enhancedPreviousHistogram = new HashMap<String, HistogramBin>(mergedKeys.size());

		// Enlarge both histogram keySets with values of "150" (very bad signal
		// strength) to heighten the Jeffrey Divergence if their is no sufficient
		// intersection.

		for (String key : mergedKeys) {
			if (currentHistogram.keySet().contains(key)) {
				enhancedCurrentHistogram.put(key, new HistogramBin(key, currentHistogram.get(key).getRssi()));
			} else {
				enhancedCurrentHistogram.put(key, new HistogramBin(key));
			}
			if (previousHistogram.keySet().contains(key)) {
				enhancedPreviousHistogram.put(key, new HistogramBin(key, previousHistogram.get(key).getRssi()));
			} else {
				enhancedPreviousHistogram.put(key, new HistogramBin(key));
			}
		}

		int histogramBins = enhancedCurrentHistogram.size();

		if (histogramBins != enhancedPreviousHistogram.size()) {
			return 0;
		}

		// Main JeffreyDivergence computation
		double sumJD = 0;

		for (String key : enhancedCurrentHistogram.keySet()) {
			// Turns each level into a value from about 0.27 to 1, with stronger signals giving
			// larger values. Example: current 60 and previous missing (150) give 0.667 and 0.267,
			// midpoint 0.467, term 0.343 − 0.215 = 0.128. Identical levels contribute zero.
			final double mean = 40 / (double) enhancedCurrentHistogram.get(key).getRssi();
			final double meanQuality = 40 / (double) enhancedPreviousHistogram.get(key).getRssi();

			sumJD += mean
					* (Math.log(mean / ((mean + meanQuality) / 2)) / LN2)
					+ meanQuality
							* (Math.log(meanQuality / ((mean + meanQuality) / 2)) / LN2);
		}

		sumJD /= (double) histogramBins;

		Logger.log("RO.WifiMS", "Result of Jeffrey Divergence: " + sumJD);

		// The per-bin average is scaled by 2000 and rounded, so the single-bin example above gives
		// 255.
		return Math.round((sumJD * 2000));
	}

	public void update(List<ScanResult> scanResults) {
		insertScanResults(scanResults);
	}

	private HashMap<String, WifiHistogram.HistogramBin> copyHistogram(
			HashMap<String, WifiHistogram.HistogramBin> copyFrom) {

		if (copyFrom == null) {
			return null;
		}
		HashMap<String, WifiHistogram.HistogramBin> result = new HashMap<String, WifiHistogram.HistogramBin>();

		for (String key : copyFrom.keySet()) {
			result.put(key, new WifiHistogram.HistogramBin(key, copyFrom.get(key).getRssi()));
		}

		return result;
	}

	private Set<String> mergeKeys(Set<String> keySetOne, Set<String> keySetTwo) {

		Set<String> keySet = new HashSet<String>();

		for (String key : keySetOne) {
			Logger.log("RO.WifiHistogramRxLevel", "Add from first keyset: " + key);
			keySet.add(key);
		}

		for (String key : keySetTwo) {
			if (keySet.contains(key)) {
				Logger.log("RO.WifiHistogramRxLevel", "Do not add from second keyset: " + key);
				continue;
			}
			Logger.log("RO.WifiHistogramRxLevel", "Add from second keyset: " + key);
			keySet.add(key);
		}

		return keySet;
	}

	public String getSignature() {
		long bins = binCount;
		// The divergence is recomputed on every call and never stored. Capping it at 255 keeps it
		// to at most two hex digits; for example, 12 bins and 255 give "|c|ff".
		long jd = computeJeffreyDivergence();
		if (jd > 255)
			jd = 255;
		String sBins = Long.toHexString(bins);
		String sJD = Long.toHexString(jd);
		
		Logger.log("RO.WifiHistogramRxLevel", "=============================================");
		Logger.log("RO.WifiHistogramRxLevel", "Append WifiHistogramRxLevel with JeffreyDivergence: " + sJD);
		return "|" + sBins + "|" + sJD;
	}

	public long getDivergencePercent() {

		double sumJD = computeJeffreyDivergence();

		double max = 2000;

		// Maps divergence 20..80 linearly onto 0..100. For example, 50 gives (0.025 − 0.01) / 0.03
		// = 0.5, which is 50 percent. Unlike getSignature, this path does not cap the value at 255
		// first.
		double percent = (sumJD / max - 0.01) / 0.03;
		if (percent < 0) {
			return 0;
		} else if (percent > 1) {
			return 100;
		} else {
			return Math.round(percent*100);
		}

	}
}
