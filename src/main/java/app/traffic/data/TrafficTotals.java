/*
 * Accumulates bytes in a primary and a secondary received/sent pair, tagged with a kind and a
 * metered flag that are fixed at construction and not used by the arithmetic. addSnapshot and
 * addCounters route incoming traffic into one of the pairs, add and subtract combine whole totals,
 * and clampNegatives raises any counter that subtraction leaves below zero.
 */
package app.traffic.data;

public class TrafficTotals {

  private final boolean metered;
  private final int kind;
  private long primaryRx = 0L;
  private long primaryTx = 0L;
  private long secondaryRx = 0L;
  private long secondaryTx = 0L;

  public TrafficTotals(int kind, boolean metered, boolean unused) {
    this.kind = kind;
    this.metered = metered;
  }

  public long getSecondaryRx() {
    return this.secondaryRx;
  }

  public long getSecondaryTotal() {
    return this.secondaryRx + this.secondaryTx;
  }

  public long getPrimaryTotal() {
    return this.primaryRx + this.primaryTx;
  }

  /**
   * Copies only the four counters; kind and metered keep this object's values.
   */
  public void copyFrom(TrafficTotals other) {
    this.primaryRx = other.primaryRx;
    this.primaryTx = other.primaryTx;
    this.secondaryRx = other.secondaryRx;
    this.secondaryTx = other.secondaryTx;
  }

  void add(TrafficTotals other) {
    this.primaryRx += other.primaryRx;
    this.primaryTx += other.primaryTx;
    this.secondaryRx += other.secondaryRx;
    this.secondaryTx += other.secondaryTx;
  }

  /**
   * Adds the snapshot's traffic to the primary totals when it is mobile,
   * otherwise to the secondary totals.
   */
  void addSnapshot(TrafficSnapshot snapshot) {
    if (snapshot.mobile) {
      // Uses the clamped getters, so a negative snapshot count adds nothing.
      primaryRx += snapshot.getRxBytes();
      primaryTx += snapshot.getTxBytes();
    } else {
      secondaryRx += snapshot.getRxBytes();
      secondaryTx += snapshot.getTxBytes();
    }
  }


  /**
   * Foreground goes to primary and background to secondary; these fields are added raw, without
   * the clamping addSnapshot applies.
   */
  void addCounters(TrafficCounters counters) {
    this.primaryRx += counters.foregroundRx;
    this.primaryTx += counters.foregroundTx;
    this.secondaryRx += counters.backgroundRx;
    this.secondaryTx += counters.backgroundTx;
  }

  public long getPrimaryRx() {
    return this.primaryRx;
  }

  public long getPrimaryTx() {
    return this.primaryTx;
  }

  /**
   * Can drive counters negative: primaryRx 100 minus 150 leaves -50, which clampNegatives turns
   * into 0.
   */
  void subtract(TrafficTotals other) {
    this.primaryRx -= other.primaryRx;
    this.primaryTx -= other.primaryTx;
    this.secondaryRx -= other.secondaryRx;
    this.secondaryTx -= other.secondaryTx;
  }

  public void addPrimaryRx(long rxBytes) {
    this.primaryRx += rxBytes;
  }

  public void addSecondaryTx(long txBytes) {
    this.secondaryTx += txBytes;
  }

  public void addSecondaryRx(long rxBytes) {
    this.secondaryRx += rxBytes;
  }

  void clampNegatives() {
    if(this.primaryRx < 0L) {
      this.primaryRx = 0L;
    }

    if(this.primaryTx < 0L) {
      this.primaryTx = 0L;
    }

    if(this.secondaryRx < 0L) {
      this.secondaryRx = 0L;
    }

    if(this.secondaryTx < 0L) {
      this.secondaryTx = 0L;
    }

  }

  public void addPrimaryTx(long txBytes) {
    this.primaryTx += txBytes;
  }

  public long getSecondaryTx() {
    return this.secondaryTx;
  }

  public boolean isMetered() {
    return this.metered;
  }

  public int getKind() {
    return this.kind;
  }
}
