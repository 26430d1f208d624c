/*
 * Plain mutable holder for two pairs of received and sent byte counts.
 */
package app.traffic.data;

public class RawTraffic {
  public long rxBytes;
  public long txBytes;
  public long otherRxBytes;
  public long otherTxBytes;
}
