/*
 * Singleton that watches Wi-Fi state and scans and writes compact text entries under the Wifi tag
 * through CoreMediator. Network-state callbacks drive connect and disconnect snapshots, each
 * carrying byte deltas measured against rx/tx baselines read from the attached DataUsage. Scan
 * callbacks replace the shared scan list and, through tick, rewrite a pending connect snapshot and
 * feed the periodic histogram sampler. openBuffer closes each report period by emitting the
 * current snapshot and moving the baselines, while buildReport lists the strongest visible access
 * points. reportCount and sampleCount cap how many entries are written between resets.
 */
package app.wifi;

import android.annotation.SuppressLint;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.SparseIntArray;

import app.core.CoreMediator;
import app.core.InfoProvider;
import app.event.monitor.WifiListener;
import app.flags.FeatureFlags;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.system.api.WifiSource;

import com.tm.netperform.DateFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

@SuppressLint("UseSparseArrays")
public class WifiCollector implements InfoProvider, InfoProvider.TextSink, WifiListener {
	private WifiSource wifiSource;
	private WifiHistogram sampler;
	/**
	 * Byte counter source; it stays null until attachDataUsage passes a non-null one, and every
	 * usage step checks for null first.
	 */
	private DataUsage dataUsage;
	private HashMap<Long, String> samples;
	private WifiSnapshot snapshot;
	private State lastState;
	private static WifiCollector instance;

	/**
	 * Uptime of the last histogram sample; a new sample is taken only once more than 30000 has
	 * passed since it.
	 */
	private long lastSampleTime;
	private long connectTime;
	/**
	 * Uptime of the latest scan, compared with connectTime and with the 300000 freshness window;
	 * lastScanTime holds the wall-clock time printed in scan reports.
	 */
	private long lastScanElapsed;
	private long lastScanTime;
	/**
	 * Counter readings at the start of the current measuring span; 0 means no baseline is set, so
	 * a real reading of 0 is taken again at the next chance.
	 */
	private long rxBaseline;
	private long txBaseline;
	private boolean trackUsage;
	private boolean wifiEnabled;
	private boolean trackEnabled;
	private boolean logConfigs;
	/**
	 * Set on connect so the next scan rewrites the connect snapshot with fresh scan data; cleared
	 * by that scan or by a disconnect.
	 */
	private boolean hasPendingRecord;
	private boolean recording;
	private boolean includeSsid;
	private int sampleCount;
	private long lastReportTime;
	private List<ScanResult> scanResults;

	/**
	 * Snapshot entries written since the last openBuffer; once it reaches 200, state changes stop
	 * being recorded.
	 */
	protected int reportCount;

	private WifiCollector() {
		sampleCount = 0;
		reportCount = 0;
		recording = true;
		rxBaseline = 0;
		txBaseline = 0;
		sampler = null;
		samples = new HashMap<Long, String>();
		lastState = State.UNKNOWN;
		snapshot = new WifiSnapshot();
		new ArrayList<ScanResult>();
		lastScanElapsed = Clock.uptime();
		scanResults = null;

		// Flags are read once here, so this instance never sees later changes to them; sampling
		// starts now only when mobility tracking is on and Wi-Fi is already enabled.
		FeatureFlags ffm = CoreMediator.getFeatureFlags();
		includeSsid = ffm.isWifiSsidEnabled();
		trackEnabled = ffm.isWifiMobilityEnabled();
		trackUsage = ffm.isDataTotalWifiEnabled();
		logConfigs = CoreMediator.getAppSettings().isWifiCap();

		wifiSource = DeviceInfo.getWifiSource();
		scanResults = wifiSource.getScanResults();
		wifiEnabled = wifiSource.getWifiState() == WifiManager.WIFI_STATE_ENABLED;

		if (trackEnabled && wifiEnabled) {
			initSampling();
		}

		// Registration comes after every field is set, so callbacks and report requests see an
		// initialized collector.
		CoreMediator.getInstance().getRequestCache().addListener(this);
		CoreMediator.getInstance().addRecord(this);
	}

	/**
	 * Creates the singleton on first use and replaces dataUsage only when the argument is
	 * non-null, so a later call with null keeps the existing source; getInstance alone never sets
	 * one.
	 */
	public static WifiCollector attachDataUsage(DataUsage dataUsage) {
		if (instance == null)
			instance = new WifiCollector();
		if (dataUsage != null)
			instance.dataUsage = dataUsage;
		return instance;
	}

	private void handleNetworkState(NetworkInfo info) {
		if (info == null)
			return;
		try {
			State newState = info.getState();
			// Only a change into CONNECTED or DISCONNECTED is handled. Other states leave
			// lastState untouched, so CONNECTED, then CONNECTING, then CONNECTED is not a new
			// connect. At 200 written entries, transitions are ignored and lastState is not
			// updated until openBuffer resets the count.
			if (lastState.ordinal() != newState.ordinal() && (newState == State.CONNECTED || newState == State.DISCONNECTED)
					&& reportCount < 200) {
				// The snapshot is cleared first, so a disconnect entry has an empty BSSID and SSID
				// and carries only its time, state and byte deltas.
				snapshot.reset();
				snapshot.state = newState;
				snapshot.timestamp = Clock.now();
				snapshot.state = info.getState();
				if (newState == State.CONNECTED)
					onConnected();
				else
					onDisconnected();
				lastState = newState;
			}
		} catch (Exception e) {
			CoreMediator.logException(e);
		}
	}

	public static WifiCollector getInstance() {
		if (instance == null) {
			instance = new WifiCollector();
		}
		return instance;
	}

	/**
	 * Restarts the histogram from the current scan list and resets both timers, so the first
	 * sample waits 30000 and the first flush 900000 after this call.
	 */
	private void initSampling() {
		lastSampleTime = Clock.uptime();
		lastReportTime = Clock.uptime();
		samples = new HashMap<Long, String>();
		sampler = new WifiHistogram(scanResults);
	}

	private void stopSampling() {
		// Stored samples are flushed before the sampler is dropped, so they are still reported.
		flushSamples();
		sampler = null;
	}

	/**
	 * Runs on every scan result. A pending connect snapshot is rewritten once with this scan's
	 * level, frequency and per-frequency counts, then a histogram sample is taken if more than
	 * 30000 has passed.
	 */
	private void tick() {
		if (hasPendingRecord) {
			snapshot.updateFromScan(scanResults, lastScanElapsed, connectTime, includeSsid);
			writeSnapshot();
			hasPendingRecord = false;
		}

		if (sampler != null && Clock.uptime() - lastSampleTime > 30000L) {
			sample();
		}
	}

	private void sample() {
		if (sampler == null)
			return;
		// The check is <=, so samples keep being stored while sampleCount is 0 through 200, that
		// is up to 201 of them, until reset clears the count.
		if (sampleCount <= 200) {
			lastSampleTime = Clock.uptime();
			sampler.update(scanResults);
			long divergence = sampler.getDivergencePercent();
			// Recording turns on whenever the histogram diverges and off after the first
			// zero-divergence sample, which is still stored; for example, divergences 5, 0, 0
			// store two samples and then nothing until divergence rises again.
			if (divergence > 0 && !recording)
				recording = true;
			if (recording) {
				if (divergence == 0)
					recording = false;
				if (samples != null)
					samples.put(Clock.now(), sampler.getSignature());
				sampleCount++;
			}
			// Flushes once more than 900000 has passed since the last flush, measured with the
			// sample time just taken.
			if (lastSampleTime - lastReportTime > 900000L) {
				lastReportTime = lastSampleTime;
				flushSamples();
			}
		}

	}

	/**
	 * Writes one mobW entry holding every stored sample as e{<age in hex><signature>}, where age
	 * is (now - sample time) / 1000; a difference of 90000 gives 5a. Entries follow HashMap order,
	 * not time order, and the map is replaced even when it was empty.
	 */
	private void flushSamples() {
		if (samples != null && samples.size() > 0) {
			long now = Clock.now();
			StringBuilder buff = new StringBuilder();
			buff.append("mobW{v{1}t{");
			buff.append(DateFormatter.formatDate(now));
			buff.append("}");
			for (Long s : samples.keySet()) {
				String elapsed = Long.toHexString((now - s) / 1000);
				buff.append("e{");
				buff.append(elapsed);
				buff.append(samples.get(s));
				buff.append("}");
			}
			buff.append("}");
			CoreMediator.getInstance().setTag(getAppName(), buff.toString());
		}
		samples = new HashMap<Long, String>();
	}

	/**
	 * Writes the connect snapshot at once from the connection info and the latest scan, then marks
	 * it pending so the next scan writes it again with fresher data. Baselines are taken only when
	 * unset (0).
	 */
	private void onConnected() {
		WifiInfo wi = wifiSource.getConnectionInfo();
		connectTime = Clock.uptime();
		if (wi != null) {
			snapshot.updateFromWifiInfo(wi, includeSsid);
			snapshot.updateFromScan(scanResults, lastScanElapsed, connectTime, includeSsid);
			writeSnapshot();
			hasPendingRecord = true;
			if (dataUsage != null && trackUsage) {
				if (rxBaseline == 0)
					rxBaseline = dataUsage.getRxBytes();
				if (txBaseline == 0)
					txBaseline = dataUsage.getTxBytes();
			}
		}
		// When the core.wifi.cap setting is on, access points are logged on every connect, even if
		// connection info is null.
		if (logConfigs) {
			recordAccessPoints(snapshot.timestamp, scanResults, wifiSource.getConfiguredNetworks());
		}
	}

	/**
	 * Reports usage since the baselines; for example, a baseline of 1000 and a reading of 1500
	 * give an rx delta of 500. The baselines are then cleared, so the next connect starts a new
	 * span, and no delta is set when a baseline was 0.
	 */
	private void onDisconnected() {
		if (dataUsage != null && trackUsage) {
			if (rxBaseline > 0) {
				snapshot.setRxDelta(dataUsage.getRxBytes() - rxBaseline);
				rxBaseline = 0;
			}
			if (txBaseline > 0) {
				snapshot.setTxDelta(dataUsage.getTxBytes() - txBaseline);
				txBaseline = 0;
			}
		}
		writeSnapshot();
		hasPendingRecord = false;
	}

	/**
	 * Starts the sampler when Wi-Fi turns on, and flushes and stops it when Wi-Fi turns off;
	 * wifiEnabled makes each transition act only once.
	 */
	private void checkWifiState() {
		try {
			if (!wifiEnabled && wifiSource.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				initSampling();
				wifiEnabled = true;
			} else if (wifiEnabled && wifiSource.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				wifiEnabled = false;
				stopSampling();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each write adds a Wifi section to the next report and counts toward the 200-record limit.
	 */
	private void writeSnapshot() {
		StringBuilder buff = new StringBuilder();
		appendSnapshot(buff, snapshot);
		CoreMediator.getInstance().setTag(getAppName(), buff.toString());
		reportCount++;
	}

	public int getWifiState() {
		return wifiSource.getWifiState();
	}

	@Override
	public String getAppName() {
		return "Wifi";
	}

	@Override
	public String getAppVersion() {
		return "v{4}";
	}

	@Override
	public InfoProvider.TextSink getReportWriter() {
		return this;
	}

	/**
	 * Closes a report period. While connected, the deltas are the traffic since the previous
	 * baseline, and the baselines move to the current readings so consecutive periods do not
	 * overlap; for example, rx baseline 1000 and reading 1800 give 800 and a new baseline of 1800.
	 * The returned buffer holds this snapshot, and the copy written afterwards has zero deltas.
	 */
	@Override
	public StringBuilder openBuffer() {
		snapshot.timestamp = Clock.now();
		if (lastState == State.CONNECTED) {
			if (dataUsage != null && trackUsage) {
				if (rxBaseline > 0) {
					snapshot.setRxDelta(dataUsage.getRxBytes() - rxBaseline);
				}
				rxBaseline = dataUsage.getRxBytes();
				if (txBaseline > 0) {
					snapshot.setTxDelta(dataUsage.getTxBytes() - txBaseline);
				}
				txBaseline = dataUsage.getTxBytes();
			}
		}
		StringBuilder buff = new StringBuilder();
		appendSnapshot(buff, snapshot);
		snapshot.setRxDelta(0);
		snapshot.setTxDelta(0);
		writeSnapshot();
		// Reset after writeSnapshot, which increments it, so the new period starts at 0 and state
		// changes are recorded again.
		reportCount = 0;
		return buff;
	}

	@Override
	public void onNetworkStateChanged(NetworkInfo info) {
		handleNetworkState(info);
		if (trackEnabled) {
			checkWifiState();
		}
	}

	@Override
	public void onWifiStateChanged(int state) {
	}

	@Override
	public void onScanResultsAvailable(List<ScanResult> scanResults) {
		// Stores the list shared by tick, sampling and buildScanReport, stamps it with both uptime
		// and wall-clock time, then runs tick.
		this.scanResults = scanResults;
		lastScanElapsed = Clock.uptime();
		lastScanTime = Clock.now();
		tick();
	}

	@Override
	public void onRssiChanged(int rssi) {
	}

	/**
	 * Starts a new sampling period: pending samples are flushed, the sample cap is cleared and
	 * recording resumes whatever the divergence.
	 */
	public void reset() {
		flushSamples();
		sampleCount = 0;
		lastReportTime = Clock.uptime();
		recording = true;
	}

	public StringBuilder buildReport() {
		// Five strongest access points plus per-frequency counts, or null when there is neither a
		// connection nor a fresh scan.
		return buildScanReport(5, true);
	}

	/**
	 * Always adds the | separator; the raw SSID follows when includeSsid is on, otherwise the
	 * SsidResolver value follows, which is left out when empty.
	 */
	private void appendSsid(StringBuilder buff, String ssid) {
		if (includeSsid) {
			buff.append("|");
			buff.append(ssid);
		} else {
			String enc = SsidResolver.resolveSsid(ssid);
			if (enc.length() > 0) {
				buff.append("|");
				buff.append(enc);
			} else {
				buff.append("|");
			}
		}
	}

	/**
	 * Merges scan results and configured networks into one entry per BSSID/SSID key, so a network
	 * that is both visible and configured is reported once with its capabilities and its
	 * configuration. The SSID itself is kept only when includeSsid is on.
	 */
	private void recordAccessPoints(long time, List<ScanResult> results, List<WifiConfiguration> configs) {
		HashMap<String, WifiApInfo> knownAccessPoints = new HashMap<String, WifiApInfo>();

		// Collect access points from scan results
		if (results != null && results.size() > 0) {
			for (ScanResult sr : results) {
				if (sr != null && sr.SSID != null) {
					// The scan SSID is wrapped in quotes so its key matches that of a configured
					// network, whose SSID Android stores quoted.
					String key = makeKey(sr.BSSID, "\"" + sr.SSID + "\"");
					if (!knownAccessPoints.containsKey(key))
						knownAccessPoints.put(key, new WifiApInfo(time, sr.BSSID, includeSsid ? sr.SSID : null));
					WifiApInfo info = knownAccessPoints.get(key);
					info.setCapabilities(sr.capabilities);
				}
			}
		}

		// Collect access points from configured networks
		if (configs != null && configs.size() > 0) {
			for (WifiConfiguration config : configs) {
				if (config != null) {
					String key = makeKey(config.BSSID, config.SSID);
					if (!knownAccessPoints.containsKey(key))
						knownAccessPoints.put(key, new WifiApInfo(time, config.BSSID, includeSsid ? config.SSID : null));
					WifiApInfo info = knownAccessPoints.get(key);
					info.setConfig(config);
				}
			}
		}

		// Report them
		if (knownAccessPoints.size() > 0)
			reportAccessPoints(knownAccessPoints.values());
	}

	/**
	 * Joins BSSID and SSID with _, putting noBssid or noSsid in place of a null or empty part; for
	 * example, a null BSSID with SSID "lab" in quotes gives noBssid_"lab" with the quotes kept.
	 */
	private String makeKey(String address, String ssid) {
		String key = "";
		key += address != null && address.length() != 0 ? address : "" + "noBssid";
		key += "_";
		key += ssid != null && ssid.length() != 0 ? ssid : "" + "noSsid";
		return key;
	}

	/**
	 * Logs each entry under RO.Wifi and joins their wai{...} strings, in HashMap order, into one
	 * tag value.
	 */
	private void reportAccessPoints(Collection<WifiApInfo> values) {
		if (values != null && values.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (WifiApInfo info : values) {
				if (info != null) {
					info.dump("RO.Wifi");
					builder.append(info.toReportString());
				}
			}
			CoreMediator.getInstance().setTag(getAppName(), builder.toString());
		}
	}

	private StringBuilder buildScanReport(int count, boolean frequencies) {
		WifiInfo info = wifiSource.getConnectionInfo();
		boolean connected = info != null && info.getBSSID() != null && info.getBSSID().length() > 0;
		// A scan counts only if it is under 300000 old by uptime and non-empty.
		boolean hasScan = Clock.uptime() - lastScanElapsed < 300000L;
		hasScan = hasScan && scanResults != null && scanResults.size() > 0;

		if (connected || hasScan) {
			StringBuilder buff = new StringBuilder();
			buff.append("wi{v{4}");
			String connectedBssid = "";
			int connectedSpeed = -1;

			if (connected) {
				connectedBssid = info.getBSSID();
				connectedSpeed = info.getLinkSpeed();
			}
			if (hasScan) {
				buff.append("t{");
				buff.append(DateFormatter.formatDate(lastScanTime));
				buff.append("}");

				boolean isConnectedFound = false;
				int speed = -1;
				int level;
				ScanResult r;

				// get the best n scan results ordered by signal strength
				PriorityQueue<ScanResult> queue = new PriorityQueue<ScanResult>(10, new LevelComparator());
				SparseIntArray frequencyValue = new SparseIntArray();
				for (ScanResult sr : scanResults) {
					queue.add(sr);

					// count signals occurring in each frequency
					final int f = sr.frequency;
					level = frequencyValue.get(f, 0) + 1;
					frequencyValue.put(f, level);
				}

				// Entries are s{...} for the connected BSSID with its link speed, or w{...} with
				// speed -1; the fields are BSSID without colons, SSID, frequency, level and speed.
				for (int i = 0; i < count; i++) {
					if (queue.isEmpty())
						break;
					r = queue.poll();
					speed = -1;
					if (r.BSSID != null && r.BSSID.equals(connectedBssid)) {
						isConnectedFound = true;
						buff.append("s{");
						speed = connectedSpeed;
					} else
						buff.append("w{");
					appendBssid(buff, r.BSSID);
					appendSsid(buff, r.SSID);
					buff.append("|");
					buff.append(r.frequency);
					buff.append("|");
					buff.append(r.level);
					buff.append("|");
					buff.append(speed);
					buff.append("}");
				}

				// ensure connected AP is reported - if its not already
				if (!isConnectedFound) {
					while ((r = queue.poll()) != null) {
						if (r.BSSID != null && r.BSSID.equals(connectedBssid)) {
							buff.append("s{");
							appendBssid(buff, r.BSSID);
							appendSsid(buff, r.SSID);
							buff.append("|");
							buff.append(r.frequency);
							buff.append("|");
							buff.append(r.level);
							buff.append("|");
							buff.append(connectedSpeed);
							buff.append("}");
						}
					}
				}
				queue.clear();

				// f{e{frequency|count}...} lists how many scan results were seen on each
				// frequency, in ascending frequency order because SparseIntArray keeps its keys
				// sorted.
				if (frequencies && frequencyValue.size() > 0) {
					buff.append("f{");
					for (int i = 0; i < frequencyValue.size(); i++) {
						buff.append("e{");
						final int f = frequencyValue.keyAt(i);
						buff.append(f);
						buff.append("|");
						buff.append(frequencyValue.valueAt(i));
						buff.append("}");
					}
					buff.append("}");
				}

			} else if (connected && !hasScan) {
				// With no fresh scan, only the connection is reported, stamped now, with frequency
				// -1 and the rssi from the connection info.
				buff.append("t{");
				buff.append(DateFormatter.formatDate(Clock.now()));
				buff.append("}");
				buff.append("s{");
				appendBssid(buff, info.getBSSID());
				appendSsid(buff, info.getSSID());
				buff.append("|");
				buff.append("-1");
				buff.append("|");
				buff.append(info.getRssi());
				buff.append("|");
				buff.append(info.getLinkSpeed());
				buff.append("}");
			}
			buff.append("}");
			return buff;
		}
		return null;
	}

	private void appendBssid(StringBuilder buff, String bssid) {
		if (bssid != null) {
			for (int i = 0; i < bssid.length(); i++) {
				if (bssid.charAt(i) != ':')
					buff.append(bssid.charAt(i));
			}
		}
	}

	/**
	 * Writes e{bssid|ssid|time|level|frequency|linkSpeed|state code|rx delta|tx delta} with colons
	 * removed from the BSSID, followed by the per-frequency counts; a null SSID becomes a single
	 * space, and nothing is written when the BSSID is null.
	 */
	private void appendSnapshot(StringBuilder buff, WifiSnapshot snapshot) {
		if (snapshot != null && snapshot.bssid != null) {
			buff.append("e{");
			for (int i = 0; i < snapshot.bssid.length(); i++) {
				if (snapshot.bssid.charAt(i) != ':')
					buff.append(snapshot.bssid.charAt(i));
			}
			if (snapshot.ssid != null) {
				buff.append("|");
				buff.append(snapshot.ssid);
			} else
				buff.append("| ");
			buff.append("|");
			buff.append(DateFormatter.formatDate(snapshot.timestamp));
			buff.append("|");
			buff.append(snapshot.level);
			buff.append("|");
			buff.append(snapshot.frequency);
			buff.append("|");
			buff.append(snapshot.linkSpeed);
			buff.append("|");
			buff.append(stateCode(snapshot.state));
			buff.append("|");
			buff.append(snapshot.getRxDelta());
			buff.append("|");
			buff.append(snapshot.getTxDelta());
			buff.append("}");
			if (snapshot.frequencies != null && snapshot.frequencies.size() > 0) {
				buff.append("f{");
				for (int i = 0; i < snapshot.frequencies.size(); i++) {
					buff.append("e{");
					final int f = snapshot.frequencies.keyAt(i);
					buff.append(f);
					buff.append("|");
					buff.append(snapshot.frequencies.valueAt(i));
					buff.append("}");
				}
				buff.append("}");
			}
		}
	}

	/**
	 * Maps CONNECTED, DISCONNECTED, CONNECTING, DISCONNECTING and SUSPENDED to 1 through 5 in that
	 * order; any other state, such as UNKNOWN, gives 6.
	 */
	private static int stateCode(State state) {
		int code = 6;
		switch (state) {
		case CONNECTED:
			code = 1;
			break;
		case DISCONNECTED:
			code = 2;
			break;
		case CONNECTING:
			code = 3;
			break;
		case DISCONNECTING:
			code = 4;
			break;
		case SUSPENDED:
			code = 5;
			break;
		}
		return code;
	}

}
