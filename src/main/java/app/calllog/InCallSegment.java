/*
 * Holds the connected part of a call: the shared segment start and end data plus a signal trace,
 * created empty and filled through getSignalTrace. It renders as start data, then SIt{trace}, then
 * end data.
 */
package app.calllog;

import app.qos.SignalTrace;

import java.util.List;

public class InCallSegment extends CallSegment {
  private SignalTrace signalTrace;

  public InCallSegment(long startRxTimestamp, long startTxBytes, List<CellSample> cellHistory, int cellCount, StringBuilder networkNotes, int deviceId) {
    super(startRxTimestamp, startTxBytes, cellHistory, cellCount, networkNotes, deviceId);
    this.signalTrace = new SignalTrace();
  }

  public void appendInCall(StringBuilder builder) {
    super.serialize(builder, "start");
    builder.append("SIt{");
    builder.append(this.signalTrace.serialize());
    builder.append('}');
    super.serialize(builder, "end");
  }

  public SignalTrace getSignalTrace() {
    return signalTrace;
  }
}
