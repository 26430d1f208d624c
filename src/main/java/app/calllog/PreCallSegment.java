/*
 * Holds the part before the call connects, plus the number supplied at creation, which CallSession
 * uses to match redials when no cell record exists. Only its start data is serialized.
 */
package app.calllog;

import java.util.List;

public class PreCallSegment extends CallSegment {
  private String number;

  public PreCallSegment(long startRxTimestamp,
                        long startTxBytes,
                        List<CellSample> cellHistory,
                        String hashedNumber,
                        int cellCount,
                        StringBuilder networkNotes,
                        int deviceId) {
    super(startRxTimestamp, startTxBytes, cellHistory, cellCount, networkNotes, deviceId);

    this.number = hashedNumber;
  }

  public void appendPreCall(StringBuilder builder) {
    super.serialize(builder, "start");
  }

  public String getNumber() {
    return number;
  }
}
