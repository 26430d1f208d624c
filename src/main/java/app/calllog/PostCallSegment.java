/*
 * Holds the part after the call ends: the shared segment data plus a service-state log, created
 * empty and filled through getStateTrace. It renders as start data, then STt{log}, then end data,
 * mirroring the in-call segment.
 */
package app.calllog;

import app.qos.ServiceStateLog;

import java.util.List;

public class PostCallSegment extends CallSegment {
  private ServiceStateLog stateTrace;

  public PostCallSegment(long startRxTimestamp, long startTxBytes, List<CellSample> cellHistory, int cellCount, StringBuilder networkNotes, int deviceId) {
    super(startRxTimestamp, startTxBytes, cellHistory, cellCount, networkNotes, deviceId);
    this.stateTrace = new ServiceStateLog();
  }

  public void appendPostCall(StringBuilder builder) {
    super.serialize(builder, "start");
    builder.append("STt{");
    builder.append(this.stateTrace.serialize());
    builder.append('}');

    super.serialize(builder, "end");
  }

  public ServiceStateLog getStateTrace() {
    return stateTrace;
  }
}
