/*
 * Supplies received and sent byte counts; callers subtract two readings to get the usage between
 * them.
 */
package app.wifi;

public interface DataUsage {
	public long getRxBytes();
	public long getTxBytes();
}
