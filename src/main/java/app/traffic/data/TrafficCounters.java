/*
 * Accumulates received and sent bytes in a foreground and a background pair. addTraffic picks the
 * pair by a flag, hasAnyTraffic tests for a non-zero count, and TrafficTotals reads the fields
 * directly.
 */
package app.traffic.data;

import com.tm.netperform.ByteSizeFormatter;
import com.tm.netperform.Logger;

public class TrafficCounters implements Cloneable {
  protected long foregroundRx;
  protected long foregroundTx;
  protected long backgroundRx;
  protected long backgroundTx;

  public TrafficCounters() {
    this.foregroundRx = 0L;
    this.foregroundTx = 0L;
    this.backgroundRx = 0L;
    this.backgroundTx = 0L;
  }

  public TrafficCounters(long foregroundRx, long foregroundTx, long backgroundRx, long backgroundTx) {
    this.foregroundRx = foregroundRx;
    this.foregroundTx = foregroundTx;
    this.backgroundRx = backgroundRx;
    this.backgroundTx = backgroundTx;
  }

  /**
   * Negative counts also count as traffic, since the test is non-zero rather than positive.
   */
  protected boolean hasAnyTraffic() {
    return this.foregroundRx != 0L || this.foregroundTx != 0L || this.backgroundRx != 0L || this.backgroundTx != 0L;
  }

  @Override
  public Object clone() {
    Object copy = null;

    try {
      // Every field is primitive, so the shallow copy made by Object.clone is independent of the
      // original.
      copy = super.clone();
    } catch (CloneNotSupportedException e) {
      Logger.log("RO.DataTrace", TrafficCounters.class.getSimpleName() + ".clone() failed: " + e.getMessage());
    }

    return copy;
  }

  @Override
  public String toString() {
    // Prints background rx/tx first, then two spaces, then foreground rx/tx, each as a
    // whole-number size.
    return ByteSizeFormatter.formatBytes(this.backgroundRx, ByteSizeFormatter.Precision.INTEGER) + "/" + ByteSizeFormatter.formatBytes(this.backgroundTx, ByteSizeFormatter.Precision.INTEGER) + "  " + ByteSizeFormatter.formatBytes(this.foregroundRx, ByteSizeFormatter.Precision.INTEGER) + "/" + ByteSizeFormatter.formatBytes(this.foregroundTx, ByteSizeFormatter.Precision.INTEGER);
  }

  /**
   * No sign or overflow check; negative arguments lower the counts.
   */
  protected void addTraffic(long rxBytes, long txBytes, boolean foreground) {
    if(foreground) {
      this.foregroundRx += rxBytes;
      this.foregroundTx += txBytes;
    } else {
      this.backgroundRx += rxBytes;
      this.backgroundTx += txBytes;
    }

  }

}
