/*
 * Mutable record of one speed test run: connection and thread counts, throughput, latency and
 * loss, addresses, byte counts, timestamps, cell and signal values, and six connection flags. Most
 * members plainly get or set a field. The label, sample count and sample failures live in a
 * NetworkSnapshot rather than in fields of their own. getFlags and setFlags pack the six booleans
 * into the low six bits of an int in matching order. getThroughput picks a single value from the
 * primary and secondary throughput.
 */
package speedtest.history;

import app.speedtest.engine.NetworkSnapshot;

import com.tm.speedtest.model.TransferMarker;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

public class SpeedTestResult {

	int connectionCount = 0;
	int threadCount = 0;

	/**
	 * Both start at 0, which getThroughput reads as absent.
	 */
	double throughputPrimary = 0;
	double throughputSecondary = 0;
	
	/**
	 * Defaults to AVERAGE until setCalculationMethod replaces it.
	 */
	ThroughputCalculationMethod calculationMethod = ThroughputCalculationMethod.AVERAGE;
	/**
	 * Holds the SSID label, the sample count (in its wifi field) and the sample failures (in its
	 * cellTech field).
	 */
	private NetworkSnapshot sampleStats = new NetworkSnapshot();
	
	/**
	 * Set by the constructor and setStartTime; startTimestamp below is a separate field with its
	 * own setter.
	 */
	protected long startTime = 0;
	protected double averageSpeed = 0;
	protected double peakSpeed = 0;
	
	int threadsStarted = 0;
	int threadsFinished = 0;
	
	double lowestLatency = 0;
	double averageLatency = 0;
	double highestLatency = 0;
	double packetLoss = 0;
	double uploadSpeed = 0;
	double downloadSpeed = 0;
	
	String serverAddress = "";
	int httpCode = 0;
	int errorCode = 0;
	int retryCount = 0;
	int statusCode = 0;
	int resultCode = 0;
	
	String operatorName = "";
	
	protected String localAddress = "";
	protected String remoteAddress = "";
	long bytesReceived = 0;
	long bytesSent = 0;
	
	long startTimestamp = 0;
	long endTimestamp = 0;
	long durationMs = 0;

	int signalStrength = 0;
	int cellId = 0;
	int lacCode = 0;
	long rxBytesTotal = 0;
	
	/**
	 * These six booleans map to bits 0 to 5 of getFlags, in declaration order.
	 */
	boolean wifiConnected = false;
	boolean mobileConnected = false;
	boolean roaming = false;
	boolean vpnActive = false;
	boolean limitReached = false;
	boolean encrypted = false;

	public SpeedTestResult(long startTime) {
		// created but not stored
		new ResultMarker();
		// startTime is the only value the constructor sets; every other field keeps its declared
		// default.
		this.startTime = startTime;
}

	public int getResultCode() {
		return resultCode;
	}

	public String getSampleLabel() {
		// Returns the snapshot's SSID, as set through setSsid.
		return sampleStats.getSsid();
	}

	public double getLowestLatency() {
		return lowestLatency;
	}

	public double getAverageLatency() {
		return averageLatency;
	}

	public double getHighestLatency() {
		return highestLatency;
	}

	public double getPacketLoss() {
		return packetLoss;
	}

	public double getUploadSpeed() {
		return uploadSpeed;
	}

	public double getDownloadSpeed() {
		return downloadSpeed;
	}

	public int getSampleCount() {
		// Read from the snapshot's wifi field, which setSampleCount writes.
		return sampleStats.getWifi();
	}

	public int getSampleFailures() {
		// Read from the snapshot's cellTech field, which setSampleFailures writes.
		return sampleStats.getCellTech();
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public int getCellId() {
		return cellId;
	}

	public int getLacCode() {
		return lacCode;
	}

	public long getRxBytesTotal() {
		return rxBytesTotal;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public int getSignalStrength() {
		return signalStrength;
	}

	public void setThreadsStarted(int threadsStarted) {
		this.threadsStarted = threadsStarted;
	}

	public void setThreadsFinished(int threadsFinished) {
		this.threadsFinished = threadsFinished;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setSampleCount(int sampleCount) {
		sampleStats.setWifi(sampleCount);
	}

	public void setSampleFailures(int sampleFailures) {
		sampleStats.setCellTech(sampleFailures);
	}

	public void setCellId(int cellId) {
		this.cellId = cellId;
	}

	public void setLacCode(int lacCode) {
		this.lacCode = lacCode;
	}

	public void setSignalStrength(int signalStrength) {
		this.signalStrength = signalStrength;
	}

	public void setConnectionCount(int connectionCount) {
		this.connectionCount = connectionCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	/**
	 * Sets the boolean states from a bit field, in the same bit order as {@link #getFlags()}.
	 */
	public void setFlags(int flags) {
		// Each flag is true when its bit is 1, for example 5 (binary 101) sets wifiConnected and
		// roaming and clears the other four; bits above 5 are ignored.
		this.wifiConnected = (flags & 1) > 0;
		this.mobileConnected = ((flags >> 1) & 1) > 0;
		this.roaming = ((flags >> 2) & 1) > 0;
		this.vpnActive = ((flags >> 3) & 1) > 0;
		this.limitReached = ((flags >> 4) & 1) > 0;
		this.encrypted = ((flags >> 5) & 1) > 0;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public double getPeakSpeed() {
		return peakSpeed;
	}
	
	public double getThroughput() {
		// Takes the lower value when both are positive, such as 12.5 and 10 giving 10. When only
		// one is positive it returns that one, and otherwise it returns 0.
		if (throughputPrimary > 0 && throughputSecondary > 0) {
			return Math.min(throughputPrimary, throughputSecondary);
		}
		else if (throughputPrimary > 0) {
			return throughputPrimary;
		}
		else if (throughputSecondary > 0) {
			return throughputSecondary;
		}
		else {
			return 0;
		}
	}

	public ThroughputCalculationMethod getCalculationMethod() {
		return calculationMethod;
	}

	public int getThreadsStarted() {
		return threadsStarted;
	}

	public int getThreadsFinished() {
		return threadsFinished;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setSsid(String ssid) {
		this.sampleStats.setSsid(ssid);
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public void setHighestLatency(double highestLatency) {
		this.highestLatency = highestLatency;
	}

	public void setPacketLoss(double packetLoss) {
		this.packetLoss = packetLoss;
	}

	public void setUploadSpeed(double uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}

	public void setDownloadSpeed(double downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public void setThroughputPrimary(double throughputPrimary) {
		this.throughputPrimary = throughputPrimary;
	}

	public void setThroughputSecondary(double throughputSecondary) {
		this.throughputSecondary = throughputSecondary;
	}
	
	public void setPeakSpeed(double peakSpeed) {
		this.peakSpeed = peakSpeed;
	}
	
	public void setAverageSpeed(double avSpeed) {
		this.averageSpeed = avSpeed;
	}
	
	public boolean isLimitReached() {
		return limitReached;
	}
	
	public int getFlags() {
		// Each flag becomes 0 or 1, and the shifts below put them in bits 0 to 5; the result fits
		// in a byte and is never negative.
		byte bit1 = this.isWifiConnected() ? (byte)1 : (byte)0;
		byte bit2 = this.isMobileConnected() ? (byte)1: (byte)0;
		byte bit3 = this.isRoaming() ? (byte)1 : (byte)0;
		byte bit4 = this.isVpnActive() ? (byte)1 : (byte)0;
		byte bit5 = this.isLimitReached() ? (byte)1 : (byte)0;
		byte bit6 = this.isEncrypted() ?(byte)1 : (byte)0;
		
		// For example, wifi, roaming and encrypted give 1 | 4 | 32 = 37.
		bit1 = (byte) (bit1 | (bit2 << 1));
		bit1 = (byte) (bit1 | (bit3 << 2));
		bit1 = (byte) (bit1 | (bit4 << 3));
		bit1 = (byte) (bit1 | (bit5 << 4));		
		bit1 = (byte) (bit1 | (bit6 << 5));
		return bit1;
	}

	public int getConnectionCount() {
		return connectionCount;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setLowestLatency(double lowestLatency) {
		this.lowestLatency = lowestLatency;
	}

	public void setAverageLatency(double averageLatency) {
		this.averageLatency = averageLatency;
	}

	public void setRxBytesTotal(long rxBytesTotal) {
		this.rxBytesTotal = rxBytesTotal;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	public void setBytesReceived(long bytesReceived) {
		this.bytesReceived = bytesReceived;
	}

	public boolean isRoaming() {
		return roaming;
	}

	public boolean isVpnActive() {
		return vpnActive;
	}
	
	public boolean isMobileConnected() {
		return mobileConnected;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setSampleStats(NetworkSnapshot sampleStats) {
		// Replaces the snapshot, so the label, sample count and failures set earlier are lost
		// unless the new snapshot holds them.
		this.sampleStats = sampleStats;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
	
	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public boolean isWifiConnected() {
		return wifiConnected;
	}
	
	public void setStartTime(long timestamp) {
		this.startTime = timestamp;
	}

	public void setBytesSent(long bytesSent) {
		this.bytesSent = bytesSent;
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	public String getOperatorName() {
		return operatorName;
	}
	
	
	public double getThroughputPrimary() {
		return throughputPrimary;
	}

	public double getThroughputSecondary() {
		return throughputSecondary;
	}
	
	public void setLimitReached(boolean reached) {
		// Also bit 4 in getFlags, so this setter and setFlags write the same field.
		this.limitReached = reached;
	}

	public long getDurationMs() {
		return this.durationMs;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setRoaming(boolean roaming) {
		this.roaming = roaming;
	}
	
	public void setVpnActive(boolean vpnActive) {
		this.vpnActive = vpnActive;
	}
		
	public void attachMarker(TransferMarker markObj) {
	}

	public void setCalculationMethod(ThroughputCalculationMethod throughputCalculationMethod) {
		this.calculationMethod = throughputCalculationMethod;
	}

	public void setMobileConnected(boolean connected) {
		this.mobileConnected = connected;
	}
	
	public void setEncrypted(boolean en) {
		this.encrypted = en;
	}

	public void setWifiConnected(boolean connected) {
		this.wifiConnected = connected;		
	}	
}
