/*
 * Holds what is known about one access point (its time, BSSID, SSID, scan capabilities and
 * optional saved configuration) and renders it either as log lines or as one wai{...} report
 * entry. The collector creates one per access point, fills capabilities from a scan and the
 * configuration from saved networks, then calls dump and toReportString on it.
 */
package app.wifi;

import android.annotation.TargetApi;
import android.net.wifi.WifiConfiguration;
import android.os.Build;

import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;

import java.util.BitSet;

public class WifiApInfo {

	private long time;
	private String bssid = null;
	private String ssid = null;
	private String capabilities = "";
	/**
	 * Saved network settings; when null, dump and toReportString skip the configuration parts.
	 */
	private WifiConfiguration config = null;

	public WifiApInfo(long time, String bssid, String ssid) {
		this.time = time;
		this.bssid = bssid;
		this.ssid = ssid;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	/**
	 * Logs one line per field, printing null for a missing BSSID, SSID or capabilities, and logs
	 * the five allowed bit sets only when a configuration is set.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void dump(String tag) {
		Logger.log(tag, "WifiAccessibilityInfo:");
		Logger.log(tag, " - Time: " + DateFormatter.formatTimestamp(time));
		Logger.log(tag, " - Bssid: " + (bssid == null ? "null" : bssid));
		Logger.log(tag, " - Ssid: " + (ssid == null ? "null" : ssid));
		Logger.log(tag, " - Capabilities: " + (capabilities == null ? "null" : capabilities));
		if (config != null) {
			Logger.log(tag, " - WifiConfiguration: ");
			Logger.log(tag, "     + AuthAlgorithms: " + config.allowedAuthAlgorithms.toString());
			Logger.log(tag, "     + GroupCiphers: " + config.allowedGroupCiphers.toString());
			Logger.log(tag, "     + KeyManagement: " + config.allowedKeyManagement.toString());
			Logger.log(tag, "     + PairwiseCiphers: " + config.allowedPairwiseCiphers.toString());
			Logger.log(tag, "     + Protocols: " + config.allowedProtocols.toString());
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void setConfig(WifiConfiguration config) {
		this.config = config;
	}

	public String toReportString() {
		// An entry with neither BSSID nor SSID yields an empty string; otherwise the time part is
		// always written and each other part only when it is non-empty.
		if (bssid == null && ssid == null)
			return "";
		StringBuilder build = new StringBuilder();
		// wai{t{time}bssid{bssid}ssid{ssid}cap{capabilities}km{key management}}
		build.append("wai{");
		build.append("t{");
		build.append(DateFormatter.formatDate(time));
		build.append("}");
		if (bssid != null && bssid.length() > 0) {
			build.append("bssid{");
			build.append(bssid);
			build.append("}");
		}
		if (ssid != null && ssid.length() > 0) {
			build.append("ssid{");
			build.append(ssid);
			build.append("}");
		}
		if (capabilities != null && capabilities.length() > 0) {
			build.append("cap{");
			build.append(capabilities);
			build.append("}");
		}
		if (config != null) {
			BitSet allowedKeyManagement = config.allowedKeyManagement;
			// Key management is written only when at least one bit is set; the BitSet braces are
			// stripped so the value nests inside km{...}, giving for example km{0, 1, 4}.
			if (allowedKeyManagement != null && !allowedKeyManagement.isEmpty()) {
				String km = config.allowedKeyManagement.toString();
				// something like {0, 1, 4}
				if (km != null) {
					km = km.replace("{", "");
					km = km.replace("}", "");
					build.append("km{");
					build.append(km);
					build.append("}");
				}
			}
		}
		build.append("}");
		return build.toString();
	}

}
