/*
 * Records one phone call as up to three timed segments (before, during and after the call), along
 * with network, roaming, redial and cell data, and renders them into brace-delimited text reports.
 * The constructor reads the wall-clock and elapsed-realtime clocks together, and every segment
 * start is mapped onto wall-clock time through toAbsoluteTime. The setters for the pre-call,
 * in-call and post-call segments are meant to run in that order. Each one stamps the new segment's
 * start and closes the previous segment with that same start data via copyTiming. appendReport and
 * appendCallTrace then read this shared state, and appendCallTrace also stores the call's number
 * and end time in preferences.
 */
package app.calllog;

import app.autotest.CallTicket;
import app.calltracker.ril.CellIdKey;
import app.calltracker.ril.ProviderReader;
import app.calltracker.ril.RootDetector;
import app.core.CoreMediator;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;
import app.system.api.TelephonyProvider;
import app.telephony.cell.BaseCell;
import app.traffic.LocationTraffic;
import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;
import com.tm.y.cache.CellIdentityKey;
import com.tm.y.cache.CellKey;
import com.tm.y.cache.GroupType;
import com.tm.y.cache.ItemGrouper;
import json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CallSession {
  /**
   * Extra notes keyed by timestamp. The TreeMap keeps them in ascending time order for
   * appendTimedEntries, and a second note at the same timestamp replaces the first.
   */
  private TreeMap<Long, String> timedEntries;
  /**
   * Cells seen during the session, fed to appendCellHistogram. Repeats are kept, so each one adds
   * to its group's count.
   */
  private final List<BaseCell> cells;

  private String subscriberNumber;
  private CallLogEntry cellRecord;
  private LocationTraffic.Place callStatus;
  private TreeMap<Long, CallLogEntry> cellRecordMap;
  private CellIdKey redialRecord;
  /**
   * Seconds from the previous call's end to this session's creation; -1 unless msisdnMatch is 1.
   */
  private int redialSeconds;
  /**
   * Result of compareNumbers against the previous call's number: 0 when unknown or not comparable,
   * 1 when the same, 2 when different.
   */
  private int msisdnMatch;
  private CallManager.CallPhase phase;
  /**
   * Wall-clock and elapsed-realtime readings taken together at construction; the pair is the base
   * for toAbsoluteTime.
   */
  private long absoluteTime;
  private long referenceTime;
  private PreCallSegment preCall;
  private InCallSegment inCall;
  private PostCallSegment postCall;
  private StatusCodeBuilder statusCodes;
  private String debugDump;
  private CallTicket serviceState;

  private Boolean roaming;
  private String networkName;
  private String networkCountryCode;
  private String simOperator;
  private String simCountryCode;

  public CallSession(LocationTraffic.Place callStatus) {
    this.subscriberNumber = null;
    this.serviceState = null;
    this.timedEntries = new TreeMap<>();
    this.cells = new ArrayList<>(100);
    this.callStatus = callStatus;
    this.absoluteTime = Clock.now();
    this.referenceTime = Clock.elapsedRealtime();
    this.preCall = null;
    this.inCall = null;
    this.postCall = null;
    this.statusCodes = new StatusCodeBuilder();
    this.cellRecord = null;
    this.redialRecord = null;
    this.redialSeconds = -1;
    this.msisdnMatch = 0;
    this.phase = CallManager.CallPhase.UNKNOWN;
    this.debugDump = null;

    // The readers fill the network fields, the subscriber identifier and the call ticket at
    // creation, so the report reflects the state when the session began.
    readRoamingState();
    readSubscriberNumber();
    readCallTicket();
    cellRecordMap = null;
  }

  // Base code 1 with pre-call segment, 2 without; flag 10 marks a call that apparently never connected.
  private int computeStatusCode() {
    if (this.preCall == null) {
      this.statusCodes.add(2);
    } else {
      this.statusCodes.add(1);
    }
    if (this.inCall == null) {
      statusCodes.addFlag(10);
    } else {
      // With an in-call segment, the call still counts as never connected when the redial record's
      // minSecondId is -1 and, if a cell record exists, that record's duration is also 0. With
      // neither record, no flag is added.
      if (this.redialRecord != null && this.cellRecord != null) {
        if (this.redialRecord.minSecondId().longValue() == -1L && this.cellRecord.getDuration() == 0) {
          statusCodes.addFlag(10);
        }
      } else if (this.redialRecord != null) {
        if (this.redialRecord.minSecondId().longValue() == -1L) {
          statusCodes.addFlag(10);
        }
      } else if (this.cellRecord != null && this.cellRecord.getDuration() == 0) {
        statusCodes.addFlag(10);
      }
    }

    return this.statusCodes.build();
  }

  private String buildNetworkSummary() {
    StringBuilder builder;

    builder = new StringBuilder();

    // Only fields that were read are written, so with no telephony provider the summary is empty.
    // Roaming is written as 1 or 0.
    if (this.roaming != null) {
      builder.append("RoS{");
      builder.append(this.roaming.booleanValue() ? '1' : '0');
      builder.append('}');
    }
    if (this.networkName != null) {
      builder.append("NwO{");
      builder.append(this.networkName);
      builder.append('}');
    }
    if (this.networkCountryCode != null) {
      builder.append("NwCC{");
      builder.append(this.networkCountryCode);
      builder.append('}');
    }
    if (this.simOperator != null) {
      builder.append("SimO{");
      builder.append(this.simOperator);
      builder.append('}');
    }
    if (this.simCountryCode != null) {
      builder.append("SimCC{");
      builder.append(this.simCountryCode);
      builder.append('}');
    }

    return builder.toString();
  }

  public void addCell(BaseCell cellRecord) {
    this.cells.add(cellRecord);
  }

  PreCallSegment getPreCall() {
    return preCall;
  }

  InCallSegment getInCall() {
    return inCall;
  }

  PostCallSegment getPostCall() {
    return postCall;
  }

  int getRedialSeconds() {
    return redialSeconds;
  }

  /**
   * 3 means there is no in-call segment, 2 means an in-call segment without a pre-call one, and 1
   * means both exist.
   */
  public int getCallType() {
    if (inCall == null) {
      return 3;
    }
    if (preCall == null) {
      return 2;
    }
    return 1;
  }

  public CallLogEntry getCellRecord() {
    return cellRecord;
  }

  public TreeMap<Long, CallLogEntry> getCellRecordMap() {
    return cellRecordMap;
  }

  /**
   * Prefers the cell record's hash number and falls back to the number given to the pre-call
   * segment. It is null when neither exists, which makes matchMsisdn return 0.
   */
  String getMsisdn() {
    if (cellRecord != null) {
      return this.cellRecord.getHashNumber();
    }
    if (preCall != null) {
      return this.preCall.getNumber();
    }

    return null;
  }

  long getAbsoluteTime() {
    return absoluteTime;
  }

  /**
   * The in-call start when the call connected, otherwise the pre-call start, or -1 with no
   * segment.
   */
  public long getSegmentStart() {
    if (inCall != null) {
      return inCall.getStartTimestamp();
    }
    if (preCall != null) {
      return preCall.getStartTimestamp();
    }
    return -1;
  }

  /**
   * The post-call start equals the previous segment's end, because copyTiming writes it there, so
   * the first non-null segment in post, in, pre order gives the end.
   */
  long getEndTime() {
    if (postCall != null) {
      return postCall.getStartTimestamp();
    }
    if (inCall != null) {
      return inCall.getEndTimestamp();
    }
    if (preCall != null) {
      return preCall.getEndTimestamp();
    }
    return -1;
  }

  CellIdKey getRedialRecord() {
    return this.redialRecord;
  }

  public CallManager.CallPhase getPhase() {
    return phase;
  }

  public long getInCallStart() {
    if (inCall == null) {
      return -1L;
    }
    return this.inCall.getStartTimestamp();
  }

  public int getDurationSeconds() {
    // Rounded rather than truncated: an end of 12,600 ms after a start of 10,000 ms gives 2.6, so
    // 3 seconds.
    return Math.round((float) (getEndTime() - getSegmentStart()) / 1000.0F);
  }

  public int getCellCount() {
    if (this.cellRecord != null) {
      return this.cellRecord.getDuration();
    }
    return 0;
  }

  public boolean isCallTracked() {
    return false;
  }

  public boolean hasPreCall() {
    return this.preCall != null;
  }

  public boolean isInCallOnly() {
    return (preCall == null) && (inCall != null);
  }

  /**
   * Requires postCall to be set, since its start timestamp is stored as the last call end time
   * along with getMsisdn. The CT block then carries the status code.
   */
  private void appendDetails(StringBuilder builder) {
    if (cellRecord != null) {
      cellRecord.appendTo(builder);
    }
    if (this.redialRecord != null) {
      this.redialRecord.appendTo(builder);
    }

    // TR carries the redial gap only when the number matched the previous call's.
    if (this.msisdnMatch == 1) {
      builder.append("TR{");
      builder.append(this.redialSeconds);
      builder.append('}');
    }

    AppPrefs.setLastNrHashTimestamp(Long.valueOf(postCall.getStartTimestamp()));
    AppPrefs.setLastNrHash(getMsisdn());
    Logger.log("MS_CALL", "Last MSISDN stored in LocalPreferences: " + (getMsisdn() == null ? "NULL" : getMsisdn()));
    builder.append("CT{");
    builder.append(computeStatusCode());
    builder.append('}');

    if (debugDump != null) {
      builder.append("sDebugRLdump{");
      builder.append(debugDump);
      builder.append("}");
    }
  }

  private void appendTimedEntries(StringBuilder builder) {
    // Each note becomes vost{t{formatted time}i{text}}, in ascending timestamp order.
    if ((builder != null) && (this.timedEntries != null) && (!this.timedEntries.isEmpty())) {

      for (Map.Entry<Long, String> entry : this.timedEntries.entrySet()) {
        builder.append("vost{");
        builder.append("t{");
        builder.append(DateFormatter.formatDate(entry.getKey().longValue()));
        builder.append('}');
        builder.append("i{");
        builder.append(entry.getValue());
        builder.append('}');
        builder.append('}');
      }
    }
  }

  /**
   * For each non-empty group, writes the group's first cell as its identity along with the group
   * size.
   */
  private JsonObject buildCellGroups(HashMap<CellKey, List<BaseCell>> groups) {
    JsonObject cellGroups;

    cellGroups = new JsonObject();

    for (CellKey key : groups.keySet()) {
      if (groups.get(key).size() > 0) {
        JsonObject entry;

        entry = new JsonObject();
        entry.putConvertible("cellIdentity", groups.get(key).get(0));
        entry.putLong("cnt", groups.get(key).size());
        cellGroups.putObject("entry", entry);
      }
    }

    return cellGroups;
  }

  private void appendCellHistogram(StringBuilder builder) {
    // Groups the session's cells by CellIdentityKey and tags the histogram with the
    // CELL_NETWORK_TYPE group type.
    ItemGrouper grouper = new ItemGrouper<>(new ItemGrouper.Classifier<BaseCell>() {
      @Override
      public CellKey classify(BaseCell cellRecord) {
        return new CellIdentityKey(cellRecord);
      }

      @Override
      public GroupType groupType() {
        return GroupType.CELL_NETWORK_TYPE;
      }
    });
    grouper.addAll(this.cells);

    JsonObject json = new JsonObject();

    {
      JsonObject histogramJson = new JsonObject();
      histogramJson.putLong("type", grouper.getClassifier().groupType().getValue());
      histogramJson.putObject("cells", buildCellGroups(grouper.getGroups()));
      json.putObject("cellNetworkTypeHistogram", histogramJson);
    }

    // Unlike the other blocks, this one is appended as JSON text.
    builder.append(json.toString());
  }

  private void appendTrackingState(StringBuilder builder) {
    // Written only when a call ticket was loaded at construction. v is fixed at 1, and type is the
    // ticket type's ordinal.
    if (serviceState != null) {
      builder.append("cTr{");
      builder.append("v{");
      builder.append(1);
      builder.append('}');
      builder.append("type{");
      builder.append(serviceState.type.ordinal());
      builder.append('}');
      builder.append("id{");
      builder.append(serviceState.taskId);
      builder.append('}');
      builder.append("ts{");
      builder.append(DateFormatter.formatDate(serviceState.taskInit));
      builder.append('}');
      builder.append('}');
    }
  }

  public LocationTraffic.Place getCallStatus() {
    return callStatus;
  }

  public void setPreCall(PreCallSegment preCall) {
    this.preCall = preCall;
    this.preCall.setStartTimestamp(toAbsoluteTime(Clock.elapsedRealtime()));
  }

  public void setInCall(InCallSegment inCall) {
    this.inCall = inCall;
    this.inCall.setStartTimestamp(toAbsoluteTime(Clock.elapsedRealtime()));
    // Closes the pre-call segment at the in-call start, so the two segments join without a gap.
    if (this.preCall != null) {
      copyTiming(this.preCall, this.inCall);
    }
  }

  public void setPostCall(PostCallSegment postCall) {
    this.postCall = postCall;
    long timestamp = toAbsoluteTime(Clock.elapsedRealtime());
    this.postCall.setStartTimestamp(timestamp);
    // Without an in-call segment the pre-call segment is closed instead; copyTiming does nothing
    // if that is also null.
    if (this.inCall == null) {
      copyTiming(this.preCall, this.postCall);
    } else {
      copyTiming(this.inCall, this.postCall);
    }
  }

  private void appendPhaseDetails(StringBuilder builder, RootDetector.RootState rootState) {
    // The Pre and In blocks, subscriber id, root state, in-call start and in-call duration are
    // written only in the POSTCALL phase. The Post block is written only once the phase is CLOSED.
    if (phase == CallManager.CallPhase.POSTCALL) {
      if (this.preCall != null) {
        builder.append("Pre{");
        this.preCall.appendPreCall(builder);
        builder.append('}');
      }
      if (this.inCall != null) {
        builder.append("In{");
        this.inCall.appendInCall(builder);
        builder.append('}');
      }

      if (subscriberNumber != null) {
        builder.append("vfu{");
        builder.append(subscriberNumber);
        builder.append("}");
      }

      builder.append("ra{");
      builder.append(rootState.getValue());
      builder.append('}');
      builder.append("tsOFF{");
      builder.append(DateFormatter.formatDate(getInCallStart()));
      builder.append('}');

      builder.append("du{");
      // The duration stays 0 when the call never reached the in-call segment.
      int duration = 0;
      if (this.inCall != null) {
        duration = inCall.getDurationSeconds();
      }

      builder.append(duration);
      builder.append('}');
    }
    if ((phase == CallManager.CallPhase.CLOSED) && (this.postCall != null)) {
      builder.append("Post{");
      this.postCall.appendPostCall(builder);
      builder.append('}');
    }
  }

  void putTimedEntry(long timestamp, String entry) {
    if (this.timedEntries == null) {
      timedEntries = new TreeMap<>();
    }
    this.timedEntries.put(timestamp, entry);
  }

  public void setCellRecord(CallLogEntry cellRecord) {
    this.cellRecord = cellRecord;
  }

  void setCellRecordMap(TreeMap<Long, CallLogEntry> cellRecordMap) {
    this.cellRecordMap = cellRecordMap;
  }

  void setRedialRecord(CellIdKey redialRecord) {
    this.redialRecord = redialRecord;
  }

  public void setPhase(CallManager.CallPhase phase) {
    this.phase = phase;
  }

  void setDebugDump(String debugDump) {
    this.debugDump = debugDump;
  }

  void updateRedialState(String lastMSISDN, long lastEndTimestamp) {
    // The check runs only with a previous number, a known end time and a number other than this
    // fixed value. Otherwise both redial fields reset to not matched.
    if ((lastMSISDN != null) && (lastEndTimestamp != -1) && !lastMSISDN.equals("19475306dcfaf8")) {
      this.msisdnMatch = matchMsisdn(lastMSISDN);
      if (this.msisdnMatch == 1) {
        // Example: a previous end of 940,400 ms and a session start of 1,000,000 ms give a gap of
        // 59.6, rounded to 60 seconds.
        this.redialSeconds = secondsSince(lastEndTimestamp);
      } else {
        this.redialSeconds = -1;
      }
    } else {
      Logger.log("MS_CALL0", "REDIALING CHECK with msisdn: " + lastMSISDN);
      this.redialSeconds = -1;
      this.msisdnMatch = 0;
    }
  }

  /**
   * Shorter than appendReport: only the time base and appendDetails, wrapped in TCRL.
   */
  public void appendCallTrace(StringBuilder builder) {
    builder.append("TCRL{");
    builder.append("Tabs{");
    builder.append(DateFormatter.formatDate(this.absoluteTime));
    builder.append("}Tref{");
    builder.append(DateFormatter.formatDate(this.referenceTime));
    builder.append('}');
    appendDetails(builder);
    builder.append("}");
  }

  private int secondsSince(long lastEndTimestamp) {
    // Measures from session creation, not from a segment start.
    return Math.round((float) (getAbsoluteTime() - lastEndTimestamp) / 1000.0F);
  }

  private int matchMsisdn(String lastMSISDN) {
    String currentMSISDN;

    currentMSISDN = getMsisdn();
    Logger.log("RO.CALLMANAGER", "isTheSameMSISDN() currentMSISDN: " + currentMSISDN + " prevMSISDN: " + lastMSISDN);
    if ((currentMSISDN != null) && (lastMSISDN != null)) {
      return compareNumbers(currentMSISDN, lastMSISDN);
    }

    return 0;
  }

  /**
   * Block order: time base, Roa network summary, call ticket, timed notes, phase details, then the
   * cell histogram JSON.
   */
  public void appendReport(StringBuilder builder, RootDetector.RootState rootState) {
    builder.append("T{");
    builder.append("Tabs{");
    builder.append(DateFormatter.formatDate(this.absoluteTime));
    builder.append("}Tref{");
    builder.append(DateFormatter.formatDate(this.referenceTime));
    builder.append('}');
    builder.append("Roa{");
    builder.append(buildNetworkSummary());
    builder.append('}');
    appendTrackingState(builder);
    appendTimedEntries(builder);
    appendPhaseDetails(builder, rootState);
    appendCellHistogram(builder);
    builder.append('}');
  }

  // Shifts a reference-clock time onto the absolute time base captured at creation.
  long toAbsoluteTime(long timestamp) {
    // Example: a session created at absolute 1,000,000 ms and reference 5,000 ms maps a reference
    // reading of 8,000 to 1,003,000.
    return this.absoluteTime + (timestamp - this.referenceTime);
  }

  // 1 = same number (trailing digits compared when lengths differ), 2 = different, 0 = too short to compare.
  private int compareNumbers(String msisdn1, String msisdn2) {
    int len1 = msisdn1.length();
    int len2 = msisdn2.length();

    // Equal lengths need an exact match. Otherwise the last (shorter length minus 2) characters
    // are compared, so 12345678 and 0012345678 share 345678 and match.
    if (len2 == len1) {
      if (msisdn1.equals(msisdn2)) {
        return 1;
      }
      return 2;
    } else {
      int minLen = len2 < len1 ? len2 : len1;
      // A shorter number under 3 characters leaves nothing to compare after dropping 2, so the
      // result is 0.
      if (minLen < 3) {
        return 0;
      } else {
        int matchLen = minLen - 2;
        String suffix1 = msisdn1.substring(len1 - matchLen);
        String suffix2 = msisdn2.substring(len2 - matchLen);
        if (suffix1.equals(suffix2)) {
          return 1;
        } else {
          return 2;
        }
      }
    }
  }

  private void readRoamingState() {
    boolean isRoaming;

    // The fields stay null when no telephony provider is available, and buildNetworkSummary then
    // omits them.
    TelephonyProvider telephony = DeviceInfo.getTelephonyProvider();
    if (telephony != null) {
      isRoaming = NetworkHelper.isRoaming(telephony);
      this.roaming = isRoaming;

      this.networkName = telephony.getNetworkOperator();
      this.networkCountryCode = telephony.getNetworkCountryIso();
      this.simOperator = telephony.getSimOperator();
      this.simCountryCode = telephony.getLine1Number();
    }
  }

  private void readSubscriberNumber() {
    // Fetched at construction from the provider reader; appendPhaseDetails writes it as vfu only
    // if it is non-null.
    if (subscriberNumber == null) {
      subscriberNumber = ProviderReader.getIdentifier(CoreMediator.getContext());
    }
  }

  private void readCallTicket() {
    // Loads the stored ticket for this session, then stores null in its place.
    serviceState = CallTicket.load();
    CallTicket.save(null);
  }

  /**
   * Sets the source segment's end timestamp, byte counters, device info and signal from the
   * target's start values, so one segment ends where the next begins.
   */
  private void copyTiming(CallSegment source, CallSegment target) {
    if (source != null) {
      source.setEndTimestamp(target.getStartTimestamp());
      source.setEndRxBytes(target.getStartRxBytes());
      source.setEndTxBytes(target.getStartTxBytes());
      source.setEndInfo(target.getDeviceInfo());
      source.setEndSignal(target.getStartSignal());
    }
  }
}
