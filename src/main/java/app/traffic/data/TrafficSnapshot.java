/*
 * One traffic sample for a uid within a session, with mobile, background and screen flags. The
 * ten-argument constructor unpacks a state code 0–7 into the flags, and getStateCode packs them
 * back. The getters clamp negative byte counts to zero, and SnapshotComparator and TrafficTotals
 * build on them. reduceRx and reduceTx scale counts down and keep the old value as a mark, which
 * the delta getters report. accumulate merges another sample into this one.
 */
package app.traffic.data;

import app.net.info.Clock;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TrafficSnapshot {
  boolean background;
  long baseTimestamp;
  long txMark;
  long timestamp;
  long uid;
  long sessionId;
  long txBytes;
  boolean valid;
  long miscCount;
  boolean mobile;
  int bucketCount;
  boolean screenOn;
  long rxMark;
  long rxBytes;
  boolean active;
  boolean initialized = false;

  private TrafficSnapshot() {
  }

  public TrafficSnapshot copy() {
    TrafficSnapshot copy = new TrafficSnapshot();
    copy.rxBytes = this.rxBytes;
    copy.txBytes = this.txBytes;
    copy.background = this.background;
    copy.screenOn = this.screenOn;
    copy.mobile = this.mobile;
    copy.valid = this.valid;
    copy.active = this.active;
    copy.rxMark = this.rxMark;
    copy.txMark = this.txMark;
    copy.uid = this.uid;
    copy.sessionId = this.sessionId;
    copy.timestamp = this.timestamp;
    copy.baseTimestamp = this.baseTimestamp;
    copy.bucketCount = this.bucketCount;
    copy.miscCount = this.miscCount;
    copy.initialized = this.initialized;
    return copy;
  }

  /**
   * The timestamp starts equal to the session id; valid and initialized stay false, unlike with
   * the ten-argument constructor.
   */
  public TrafficSnapshot(long sessionId, long uid, long baseTimestamp, boolean mobile, boolean background) {
    this.sessionId = sessionId;
    this.timestamp = sessionId;
    this.txBytes = 0L;
    this.rxBytes = 0L;
    this.uid = uid;
    this.baseTimestamp = baseTimestamp;
    this.mobile = mobile;
    this.screenOn = false;
    this.background = background;
    this.valid = false;
    this.miscCount = 0L;
    this.bucketCount = 0;
    this.active = false;
  }

  public TrafficSnapshot(long timestamp, long sessionId, long rxBytes, long uid, long txBytes, long baseTimestamp, int stateCode, long miscCount, int bucketCount, boolean active) {
    this.timestamp = timestamp;
    this.sessionId = sessionId;
    this.rxBytes = rxBytes;
    this.uid = uid;
    this.txBytes = txBytes;
    this.baseTimestamp = baseTimestamp;
    this.rxMark = 0L;
    this.txMark = 0L;
    this.valid = true;
    this.miscCount = miscCount;
    this.bucketCount = bucketCount;
    this.active = active;
    // Code = 2 if mobile, plus 1 if foreground, plus 4 if screen on. Example: 7 is mobile,
    // foreground, screen on; 0 is non-mobile, background, screen off. Out-of-range codes set all
    // three flags, the same as 6.
    switch(stateCode) {
      case 0:
        this.mobile = false;
        this.background = true;
        this.screenOn = false;
        break;
      case 1:
        this.mobile = false;
        this.background = false;
        this.screenOn = false;
        break;
      case 2:
        this.mobile = true;
        this.background = true;
        this.screenOn = false;
        break;
      case 3:
        this.mobile = true;
        this.background = false;
        this.screenOn = false;
        break;
      case 4:
        this.mobile = false;
        this.background = true;
        this.screenOn = true;
        break;
      case 5:
        this.mobile = false;
        this.background = false;
        this.screenOn = true;
        break;
      case 6:
        this.mobile = true;
        this.background = true;
        this.screenOn = true;
        break;
      case 7:
        this.mobile = true;
        this.background = false;
        this.screenOn = true;
        break;
      default:
        this.mobile = true;
        this.background = true;
        this.screenOn = true;
    }

    this.initialized = true;
  }

  /**
   * Inverse of the constructor's decoding, so a code 0–7 comes back unchanged and an out-of-range
   * code comes back as 6.
   */
  public int getStateCode() {
    byte stateCode;
    if(this.mobile && this.background && !this.screenOn) {
      stateCode = 2;
    } else if(this.mobile && !this.background && !this.screenOn) {
      stateCode = 3;
    } else if(!this.mobile && this.background && !this.screenOn) {
      stateCode = 0;
    } else if(!this.mobile && !this.background && !this.screenOn) {
      stateCode = 1;
    } else if(this.mobile && this.background && this.screenOn) {
      stateCode = 6;
    } else if(this.mobile && !this.background && this.screenOn) {
      stateCode = 7;
    } else if(!this.mobile && this.background && this.screenOn) {
      stateCode = 4;
    } else if(!this.mobile && !this.background && this.screenOn) {
      stateCode = 5;
    } else {
      stateCode = 0;
    }

    return stateCode;
  }

  long getTxBytes() {
    return this.txBytes <= 0L?0L:this.txBytes;
  }

  int compareTxBytes(TrafficSnapshot other) {
    long own = this.getTxBytes();
    long others = other.getTxBytes();
    return own > others?1:(own == others?0:-1);
  }

  /**
   * Negative counts read as 0 here and in getTxBytes, so comparisons and TrafficTotals sums treat
   * them as zero.
   */
  long getRxBytes() {
    return this.rxBytes <= 0L?0L:this.rxBytes;
  }

  long getRxDelta() {
    // Returns the share removed by reduceRx, or 0 when the screen is off or there is no mark.
    // Example: rxBytes 1000 reduced by 4 leaves 250 with mark 1000, so the delta is 750.
    return !this.screenOn?0L:(this.rxMark <= 0L?0L:this.rxMark - this.rxBytes);
  }

  long getTxDelta() {
    return !this.screenOn?0L:(this.txMark <= 0L?0L:this.txMark - this.txBytes);
  }

  int compareTotal(TrafficSnapshot other) {
    long own = this.getRxBytes() + this.getTxBytes();
    long others = other.getRxBytes() + other.getTxBytes();
    return own > others?1:(own == others?0:-1);
  }

  int compareRxBytes(TrafficSnapshot other) {
    long own = this.getRxBytes();
    long others = other.getRxBytes();
    return own > others?1:(own == others?0:-1);
  }

  boolean hasTraffic() {
    return this.txBytes > 0L || this.rxBytes > 0L;
  }

  public long getRxMark() {
    return this.rxMark;
  }

  public long getTxMark() {
    return this.txMark;
  }

  GregorianCalendar toCalendar(GregorianCalendar billingCalendar) {
    billingCalendar.setTimeInMillis(this.timestamp);
    return billingCalendar;
  }

  /**
   * Steps back a month when the day of month is before billingDay, so month and year name the
   * month the cycle starts in. Example: with billing day 15, 10 March gives February and 20 March
   * gives March. The passed calendar is overwritten and returned.
   */
  GregorianCalendar toBillingCalendar(int billingDay, GregorianCalendar billingCalendar) {
    billingCalendar.setTimeInMillis(this.timestamp);
    if(billingCalendar.get(Calendar.DAY_OF_MONTH) < billingDay) {
      billingCalendar.add(Calendar.MONTH, -1);
    }

    return billingCalendar;
  }

  public boolean isScreenOn() {
    return this.screenOn;
  }

  public boolean isBackground() {
    return this.background;
  }

  public boolean sameStateAs(TrafficSnapshot other) {
    return this.background == other.background && this.mobile == other.mobile;
  }

  /**
   * Bytes, marks and miscCount are summed, session, uid, base time and active come from other, and
   * this timestamp and flags stay. sessionId is assigned first, so the test compares other's own
   * session id with its timestamp. If they match and other has buckets, one is left out (3 adds
   * 2); if they differ, all are added.
   */
  public void accumulate(TrafficSnapshot other) {
    this.sessionId = other.sessionId;
    this.rxBytes += other.rxBytes;
    this.txBytes += other.txBytes;
    this.rxMark += other.rxMark;
    this.txMark += other.txMark;
    this.uid = other.uid;
    this.baseTimestamp = other.baseTimestamp;
    this.miscCount += other.miscCount;
    this.active = other.active;
    if(this.sessionId == other.timestamp && other.bucketCount > 0) {
      this.bucketCount += other.bucketCount - 1;
    } else if(this.sessionId != other.timestamp) {
      this.bucketCount += other.bucketCount;
    }

  }

  /**
   * Applies the billing-day shift to both the current time and the timestamp, then compares month
   * and year. Example: billing day 15, now 3 April and snapshot 20 March both map to March, so the
   * result is true.
   */
  boolean isSameBillingCycle(int billingDay, Calendar now, Calendar snapshotCal) {
    now.setTimeInMillis(Clock.now());
    snapshotCal.setTimeInMillis(this.timestamp);
    if(now.get(Calendar.DAY_OF_MONTH) < billingDay) {
      now.add(Calendar.MONTH, -1);
    }

    if(snapshotCal.get(Calendar.DAY_OF_MONTH) < billingDay) {
      snapshotCal.add(Calendar.MONTH, -1);
    }

    return snapshotCal.get(Calendar.MONTH) == now.get(Calendar.MONTH) && snapshotCal.get(Calendar.YEAR) == now.get(Calendar.YEAR);
  }

  public void setScreenOn(boolean screenOn) {
    this.screenOn = screenOn;
  }

  /**
   * Divisors of 1 or less, and NaN, leave the snapshot unchanged. The cast truncates: 1000 divided
   * by 3 gives 333.
   */
  public void reduceRx(double divisor) {
    if(divisor > 1.0D) {
      this.rxMark = this.rxBytes;
      this.rxBytes = (long)((double)this.rxMark / divisor);
    }

  }

  public void reduceTx(double divisor) {
    // Infinity zeroes tx and keeps the whole old count as the mark, so getTxDelta can report all
    // of it.
    if(divisor == Double.POSITIVE_INFINITY) {
      this.txMark = this.txBytes;
      this.txBytes = 0L;
    } else if(divisor > 1.0D) {
      this.txMark = this.txBytes;
      this.txBytes = (long)((double)this.txMark / divisor);
    }

  }
}
