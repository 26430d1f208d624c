/*
 * Orders TrafficSnapshot objects by byte counts, with a mode fixed at construction choosing the
 * measure. The raw Comparator method casts both arguments.
 */
package app.traffic.data;

import java.util.Comparator;

public class SnapshotComparator implements Comparator {
  private int mode = 0;

  public SnapshotComparator(int mode) {
    this.mode = mode;
  }

  // Mode 0 compares total bytes, 1 received bytes, 2 sent bytes.
  public int compare(TrafficSnapshot first, TrafficSnapshot second) {
    if(this.mode == 0) {
      return first.compareTotal(second);
    }
    if(this.mode == 1) {
      return first.compareRxBytes(second);
    }
    if(this.mode == 2) {
      return first.compareTxBytes(second);
    }
    // Any other mode makes every pair compare equal.
    return 0;
  }

  @Override
  public int compare(Object first, Object second) {
    return this.compare((TrafficSnapshot)first, (TrafficSnapshot)second);
  }
}
