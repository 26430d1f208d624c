/*
 * Gives callers usage history through one lazily created instance: call statistics, traffic,
 * battery, radio access shares and top apps. Most public queries first check isDataAvailable and
 * return null when it fails. The synchronous getters read today's or the past 30 days' figures
 * straight from providers. The request methods pass an anonymous callback to a history provider
 * and return that provider's DataRequest. The callback turns provider records into TreeMaps, or
 * into maps keyed by app name, before it calls the caller's listener. Most public methods time
 * themselves through ApiLogger in a finally block, so early returns and exceptions are logged
 * alike.
 */
package com.ixvoza.netperform.data;

import app.core.CoreMediator;
import app.sdk.core.DataHistoryProvider;
import app.core.MaintenanceTask;
import app.core.NetworkTimeTotals;
import app.core.battery.BatteryStatus;
import usage.stats.TimeAligner;
import usage.stats.UsageLoader;
import app.net.NetworkTypes;
import app.net.NetworkTypes.Kind;
import app.qos.QosTracker;
import app.platform.services.DeviceInfo;
import app.net.info.Clock;
import app.radio.trace.TrafficCounters;
import app.packages.PackageInfos;
import app.traffic.data.TrafficHistoryProvider;
import app.traffic.data.DailyTrafficStore;
import app.traffic.data.TrafficTotals;
import com.tm.netperform.DateFormatter;
import com.tm.netperform.Preconditions;
import com.tm.netperform.RunningAverage;
import com.tm.y.log.ApiLogger;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

public class NetPerformData {
  /**
   * Shared instance, built by the first getInstance call and reused after that.
   */
  private static NetPerformData instance;
  /**
   * Snapshot of the apps-usage feature flag, taken in the constructor; isDataAvailable combines it
   * with the context's collection flag.
   */
  boolean available;

  /**
   * The feature flags are read without a null check, so CoreMediator.getFeatureFlags() must return
   * an object before the first getInstance call.
   */
  NetPerformData() {
    this.available = CoreMediator.getFeatureFlags().getAppsUsageEnabled();
  }

  public static NetPerformData getInstance() {
    if (instance == null) {
      instance = new NetPerformData();
    }

    return instance;
  }

  /**
   * Turns each day's NetworkTimeTotals into a RATShare under the same timestamp key, so the result
   * keeps the input's keys and order; an empty input gives an empty map.
   */
  private static TreeMap<Long, RATShare> toRATShares(TreeMap<Long, NetworkTimeTotals> networkTimeTotals) {
    TreeMap<Long, RATShare> ratShareTreeMap = new TreeMap<Long, RATShare>();

    Set<Long> keySet = networkTimeTotals.keySet();
    for (Long timestamp : keySet) {
      NetworkTimeTotals networkTimeTotal = networkTimeTotals.get(timestamp);
      ratShareTreeMap.put(timestamp, new RATShare(timestamp, //
          networkTimeTotal.get2gShare(), //
          networkTimeTotal.get3gShare(), //
          networkTimeTotal.get4gShare(), //
          networkTimeTotal.getWifiShare()));
    }

    return ratShareTreeMap;
  }

  /**
   * Shared body of the incoming and outgoing 30-day call-duration requests; outgoing chooses which
   * side of each bucket is read. Returns null when no DataHistoryProvider instance exists, and
   * otherwise the provider's request handle.
   */
  private DataRequest requestCallDurationPast30Days(final DataRequestListener listener, final boolean outgoing)
      throws NetPerformException {
    // The listener is checked before the provider lookup, so a null listener is rejected even when
    // no provider exists.
    Preconditions.requireNonNull(listener, "listener");

    DataRequest dataRequest = null;

    final DataHistoryProvider dataHistoryProvider = DataHistoryProvider.getInstance();
    if (dataHistoryProvider == null) {
      return null;
    }

    // The window ends at the end of today and reaches 2592000000 ms, which is 30 days, back from
    // there.
    final long endTime = DateFormatter.endOfDay(Clock.now());
    final long startTime = Math.abs(endTime - 2592000000L);
    final UsageLoader.LoadListener callback = new UsageLoader.LoadListener() {
      @Override
      public void onStarted() {
      }

      @Override
      public void onLoaded(final List<UsageLoader.UsageBucket> usageBuckets) {
        final TreeMap<Long, Long> callDurationHistory = new TreeMap<Long, Long>();
        // A null or empty bucket list still calls the listener, with an empty map, so it is not
        // left waiting.
        if (usageBuckets == null || usageBuckets.isEmpty()) {
          listener.onRequestFinished(callDurationHistory);
          return;
        }

        // Buckets are keyed by start time, so two buckets with the same start time keep only the
        // later total.
        for (UsageLoader.UsageBucket bucket : usageBuckets) {
          if (outgoing) {
            callDurationHistory.put(bucket.getStartTime(), bucket.getOutgoing().getTotal());
          } else {
            callDurationHistory.put(bucket.getStartTime(), bucket.getIncoming().getTotal());
          }
        }

        listener.onRequestFinished(callDurationHistory);
      }
    };
    dataRequest = dataHistoryProvider.load(callback, startTime, endTime, new TimeAligner());

    return dataRequest;
  }

  /**
   * Averages each technology's share over the days whose RATShare has data, so days with no data
   * do not pull the averages toward zero. The result is stamped with the start of the first day in
   * the input. The input must be non-empty, because TreeMap.firstKey throws NoSuchElementException
   * on an empty map.
   */
  private RATShare averageRATShare(TreeMap<Long, NetworkTimeTotals> networkTimeTotals) {
    TreeMap<Long, RATShare> ratShareTreeMap = toRATShares(networkTimeTotals);
    RunningAverage avg2G = new RunningAverage();
    RunningAverage avg3G = new RunningAverage();
    RunningAverage avg4G = new RunningAverage();
    RunningAverage avgWIFI = new RunningAverage();

    Long firstKey = networkTimeTotals.firstKey();
    long startOfDay = DateFormatter.startOfDay(firstKey);
    RATShare avgRatShare = null;

    Collection<RATShare> ratShareCollection = ratShareTreeMap.values();
    for (RATShare ratShare : ratShareCollection) {
      if (ratShare.hasData()) {
        avg2G.add(ratShare.getPercentage2G());
        avg3G.add(ratShare.getPercentage3G());
        avg4G.add(ratShare.getPercentage4G());
        avgWIFI.add(ratShare.getPercentageWifi());
      }
    }

    avgRatShare = new RATShare(startOfDay, avg2G.average(), avg3G.average(), avg4G.average(), avgWIFI.average());
    return avgRatShare;
  }

  /**
   * Reads element 1 of today's call statistics for the span from the start of the day to 86400000
   * ms later; the int is boxed to Integer.
   */
  public Integer getCallDurationOutgoingToday() {
    long startTime = ApiLogger.now();
    try {
      if (!isDataAvailable()) {
        return null;
      }
      final long startOfDay = DateFormatter.startOfDay(Clock.now());
      final DataHistoryProvider provider = DataHistoryProvider.getInstance();
      int[] callDurations = provider.getCallStatistics(startOfDay, startOfDay + 86400000L);
      return callDurations[1];

    } finally {
      ApiLogger.log("NetPerformData",
          "getCallDurationOutgoingToday", startTime, ApiLogger.now());
    }
  }

  /**
   * Success percentage over the past 30 days. Elements 0 and 3 of the statistics array count as
   * started calls, and elements 2 and 5 as dropped calls. Returns null when data is unavailable,
   * when the statistics are missing or when no calls started; the last check also keeps the
   * division below from dividing by zero.
   */
  public Double getCallSuccessRatio() {
    Double aDouble = null;
    long startTime = ApiLogger.now();
    try {
      if (!isDataAvailable()) {
        return null;
      }
      final long currentTime = Clock.now();
      final long startTimePast30days = currentTime - 2592000000L;

      final DataHistoryProvider provider = DataHistoryProvider.getInstance();
      int callCounts[] = provider.getCallStatistics(startTimePast30days, currentTime);
      if (callCounts == null) {
        return null;
      }

      final int numberOfCallsStarted = callCounts[0] + callCounts[3];
      final int numberOfDropCalls = callCounts[2] + callCounts[5];

      if (numberOfCallsStarted == 0) {
        return null;
      }

      // The division is done in int and only then widened to double, so the result is a whole
      // number: 3 drops in 40 calls gives 300 / 40 = 7, and 100 - 7 = 93.0.
      aDouble = 100 - ((numberOfDropCalls * 100) / numberOfCallsStarted) + 0d;
    } finally {
      ApiLogger.log("NetPerformData",
          "getCallSuccessRatio", startTime, ApiLogger.now());
    }

    return aDouble;
  }

  /**
   * Coverage across all network kinds from the history provider; null when data is unavailable or
   * no provider instance exists.
   */
  public Double getDataCoverage() {
    long startTime = ApiLogger.now();
    try {
      if (isDataAvailable()) {
        DataHistoryProvider dataHistoryProvider = DataHistoryProvider.getInstance();
        if (dataHistoryProvider != null) {
          return dataHistoryProvider.getCoverage(Kind.ALL);
        }
        return null;
      }
      return null;
    } finally {
      ApiLogger.log("NetPerformData",
          "getDataCoverage", startTime, ApiLogger.now());
    }
  }

  /**
   * Today's mobile bytes, received plus sent. Returns null when data is unavailable, when the core
   * or mediator is missing, or when the store returns no counters.
   */
  public Long getDataUsageMobileToday() {
    Long aLong = null;
    long startTime = ApiLogger.now();
    try {
      if (!isDataAvailable()) {
        return null;
      }
      CoreMediator coreMediator = CoreMediator.getInstance();
      if (CoreMediator.getCore() == null || coreMediator == null) {
        return null;
      }
      // Settings are refreshed and today is recorded in the store before sumRange adds up the span
      // from the start of the day to 86400000 ms later.
      coreMediator.refreshSettings();
      final DailyTrafficStore store = coreMediator.getEnvironmentState();
      store.recordToday();
      final long startOfDay = DateFormatter.startOfDay(Clock.now());
      final TrafficCounters usage = store.sumRange(startOfDay, startOfDay + 86400000L);
      if (usage != null) {
        return usage.mobileRx + usage.mobileTx;
      }
    } finally {
      ApiLogger.log("NetPerformData",
          "getDataUsageMobileToday", startTime, ApiLogger.now());
    }
    return aLong;
  }

  /**
   * Same steps as getDataUsageMobileToday, but sums wifi received and sent bytes; every failed
   * check falls through to return null.
   */
  public Long getDataUsageWifiToday() {
    Long aLong = null;
    long startTime = ApiLogger.now();
    try {
      if (isDataAvailable()) {

        CoreMediator coreMediator = CoreMediator.getInstance();
        if (CoreMediator.getCore() != null && coreMediator != null) {
          coreMediator.refreshSettings();

          final DailyTrafficStore store = coreMediator.getEnvironmentState();
          store.recordToday();
          final long startOfDay = DateFormatter.startOfDay(Clock.now());
          final TrafficCounters usage = store.sumRange(startOfDay, startOfDay + 86400000L);
          if (usage != null) {
            return usage.wifiRx + usage.wifiTx;
          }
        }
      }
    } finally {
      ApiLogger.log("NetPerformData",
          "getDataUsageWifiToday", startTime, ApiLogger.now());
    }

    return aLong;
  }

  /**
   * Online percentage from the mediator's QosTracker; null when data is unavailable or no tracker
   * is present.
   */
  public Double getNetworkCoverage() {
    Double aDouble = null;
    long startTime = ApiLogger.now();
    try {
      if (isDataAvailable()) {
        QosTracker networkDetails = CoreMediator.getInstance().getNetworkDetails();
        if (networkDetails != null) {
          aDouble = networkDetails.getOnlinePercentage();
          return aDouble;
        } else {
          return null;
        }
      } else {
        return null;
      }
    } finally {
      ApiLogger.log("NetPerformData",
          "getNetworkCoverage", startTime, ApiLogger.now());
    }

  }

  /**
   * True only while the context reports collection active and the apps-usage flag was on when this
   * instance was built.
   */
  public boolean isDataAvailable() {
    return NetPerformContext.isDataCollectionActive() && this.available;
  }

  /**
   * Battery history for 1 to 7 days. The listener and day count are validated only after the
   * availability check, so an unavailable instance returns null without looking at the arguments.
   */
  public DataRequest requestBatteryUsage(final BatteryRequestListener listener, final int days)
      throws NetPerformException {
    long startTime = ApiLogger.now();
    try {
      if (!isDataAvailable()) {
        return null;
      }
      Preconditions.requireNonNull(listener, "listener");
      Preconditions.requireInRange(days, 1, 7, "days");

      final DataHistoryProvider provider = DataHistoryProvider.getInstance();

      return provider.requestBatteryHistory(days, new DataHistoryProvider.BatteryHistoryCallback() {
        @Override
        public void onResult(TreeMap<Long, BatteryStatus> historyDetails) {
          // Each BatteryStatus is copied into a BatteryUsageInfo under the same key, so listeners
          // get timestamp, level, status and scale in the public type.
          TreeMap<Long, BatteryUsageInfo> batteryUsageHistory = new TreeMap<Long, BatteryUsageInfo>();
          Set<Entry<Long, BatteryStatus>> entrySet = historyDetails.entrySet();
          for (Entry<Long, BatteryStatus> entry : entrySet) {
            BatteryStatus batteryStatus = entry.getValue();
            BatteryUsageInfo usage =
                new BatteryUsageInfo().setTimestamp(batteryStatus.getTimestamp()).setLevel(batteryStatus.getLevel())
                    .setStatus(batteryStatus.getStatus()).setScale(batteryStatus.getScale());
            batteryUsageHistory.put(entry.getKey(), usage);
          }

          listener.onRequestFinished(batteryUsageHistory);
        }
      });

    } finally {
      ApiLogger.log("NetPerformData",
          "requestBatteryUsage", startTime, ApiLogger.now());
    }
  }

  /**
   * Incoming call duration per bucket for the past 30 days; null when data is unavailable or no
   * history provider exists.
   */
  public DataRequest requestCallDurationIncomingPast30Days(final DataRequestListener listener)
      throws NetPerformException {
    long startTime = ApiLogger.now();
    try {
      if (!isDataAvailable()) {
        return null;
      }
      return requestCallDurationPast30Days(listener, false);
    } finally {
      ApiLogger.log("NetPerformData",
          "requestCallDurationIncomingPast30Days", startTime, ApiLogger.now());
    }
  }

  /**
   * Outgoing call duration per bucket for the past 30 days, through the same shared body with
   * outgoing set to true.
   */
  public DataRequest requestCallDurationOutgoingPast30Days(final DataRequestListener listener)
      throws NetPerformException {
    long startTime = ApiLogger.now();
    try {
      if (!isDataAvailable()) {
        return null;
      }
      return requestCallDurationPast30Days(listener, true);
    } finally {
      ApiLogger.log("NetPerformData",
          "requestCallDurationOutgoingPast30Days", startTime, ApiLogger.now());
    }
  }

  /**
   * Mobile traffic total per record for the past 30 days, through the shared body with mobile set
   * to true.
   */
  public DataRequest requestDataUsageMobilePast30Days(final DataRequestListener listener) throws NetPerformException {
    long startTime = ApiLogger.now();
    try {
      if (!isDataAvailable()) {
        return null;
      }
      return requestDataUsagePast30Days(listener, true);
    } finally {
      ApiLogger.log("NetPerformData",
          "requestDataUsageMobilePast30Days", startTime, ApiLogger.now());
    }
  }

  /**
   * Shared body of the 30-day traffic requests; mobile chooses each record's mobile or wifi total.
   * A null or empty record list still reaches the listener as an empty map, and records sharing a
   * timestamp keep only the last value.
   */
  private DataRequest requestDataUsagePast30Days(final DataRequestListener listener, final boolean mobile)
      throws NetPerformException {
    Preconditions.requireNonNull(listener, "listener");

    DataRequest dataRequest = null;
    DataHistoryProvider dataHistoryProvider = DataHistoryProvider.getInstance();

    if (dataHistoryProvider == null) {
      return null;
    }
    final long endTime = DateFormatter.endOfDay(Clock.now());
    // Same window as the call-duration requests: from the end of today back 2592000000 ms.
    final long startTime = Math.abs(endTime - 2592000000L);
    dataRequest = dataHistoryProvider.requestTrafficList(new TrafficHistoryProvider.TrafficListCallback() {
      @Override
      public void onStart() {
      }

      @Override
      public void onResult(List<TrafficHistoryProvider.TrafficRecord> trafficRecords) {
        final TreeMap<Long, Long> usage = new TreeMap<>();
        if (trafficRecords == null || trafficRecords.isEmpty()) {
          listener.onRequestFinished(usage);
          return;
        }

        for (TrafficHistoryProvider.TrafficRecord record : trafficRecords) {
          if (mobile) {
            usage.put(record.getTimestamp(), record.getTotal().getMobileTotal());
          } else {
            usage.put(record.getTimestamp(), record.getTotal().getWifiTotal());
          }
        }

        listener.onRequestFinished(usage);
      }
    }, startTime, endTime);

    return dataRequest;
  }

  /**
   * Wifi traffic total per record for the past 30 days, through the shared body with mobile set to
   * false.
   */
  public DataRequest requestDataUsageWifiPast30Days(final DataRequestListener listener) throws NetPerformException {
    long startTime = ApiLogger.now();
    try {
      if (!isDataAvailable()) {
        return null;
      }
      return requestDataUsagePast30Days(listener, false);
    } finally {
      ApiLogger.log("NetPerformData",
          "requestDataUsageWifiPast30Days", startTime, ApiLogger.now());
    }

  }

  /**
   * Averaged radio access shares over 1 to 7 past days for the chosen technology set. The daily
   * history goes through averageRATShare, so the listener gets one RATShare rather than a map per
   * day.
   */
  public DataRequest requestRATShareAverages(final RATShareAverageRequestListener listener, final int pastDays,
                                             final RadioAccessTechnology radioAccessTechnology) throws NetPerformException {
    long startTime = ApiLogger.now();
    try {
      if (!isDataAvailable()) {
        return null;
      }

      Preconditions.requireNonNull(listener, "listener");
      Preconditions.requireInRange(pastDays, 1, 7, "pastDays");
      Preconditions.requireNonNull(radioAccessTechnology, "technology");

      return TrafficHistoryProvider.getInstance().requestDailyHistory(pastDays, radioAccessTechnology,
          new TrafficHistoryProvider.DailyHistoryCallback() {
            @Override
            public void onDailyResult(TreeMap<Long, NetworkTimeTotals> networkShareHistory) {
              RATShare averageRATShare = averageRATShare(networkShareHistory);
              listener.onRequestFinished(averageRATShare);
            }
          });
    } finally {
      ApiLogger.log("NetPerformData",
          "requestRATShareAverages", startTime, ApiLogger.now());
    }
  }

  /**
   * RATShare per day for 1 to 7 past days, keyed by the timestamps of the provider's daily
   * history.
   */
  public DataRequest requestRATSharePerDay(final RATShareRequestListener listener, final int pastDays,
                                           final RadioAccessTechnology radioAccessTechnology) throws NetPerformException {
    long startTime = ApiLogger.now();
    try {
      if (!isDataAvailable()) {
        return null;
      }

      Preconditions.requireNonNull(listener, "listener");
      Preconditions.requireInRange(pastDays, 1, 7, "pastDays");
      Preconditions.requireNonNull(radioAccessTechnology, "technology");

      return TrafficHistoryProvider.getInstance().requestDailyHistory(pastDays, radioAccessTechnology,
          new TrafficHistoryProvider.DailyHistoryCallback() {
            @Override
            public void onDailyResult(TreeMap<Long, NetworkTimeTotals> dailyShares) {
              TreeMap<Long, RATShare> ratShareTreeMap = NetPerformData.toRATShares(dailyShares);
              listener.onRequestFinished(ratShareTreeMap);
            }
          });
    } finally {
      ApiLogger.log("NetPerformData",
          "requestRATSharePerDay", startTime, ApiLogger.now());
    }
  }

  /**
   * One-argument form covering the past 30 days.
   */
  public DataRequest requestTopTenAppsMobile(final TopTenAppsRequestListener listener) throws NetPerformException {
    return requestTopTenAppsMobile(listener, 30);
  }

  /**
   * Requests the shares of mobile traffic used by the top applications over the given number of past days
   * (1 to 40). The method will attempt to map the internal UIDs to app names.
   *
   * <p>
   * The UsageAccess permission needs to be enabled for this feature to operate correctly. If the permission is not
   * declared in the manifest, this method will trigger a
   * {@link TopTenAppsRequestListener#onRequestFailed(TopTenRequestFailedReason)} with
   * {@link TopTenRequestFailedReason#MISSING_USAGE_STATS_PERMISSIONS_MANIFEST}; if it is not granted, with
   * {@link TopTenRequestFailedReason#MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS}.
   *
   * @param listener Object implementing the TopTenAppsRequestListener interface, the callback to be notified of events
   * @param numberOfDays number of past days to cover
   */
  public DataRequest requestTopTenAppsMobile(final TopTenAppsRequestListener listener, final int numberOfDays)
      throws NetPerformException {
    long startTime = ApiLogger.now();
    try {
      return requestTopTenApps(listener, NetworkTypes.Kind.MOBILE, numberOfDays);
    } finally {
      ApiLogger.log("NetPerformData",
          "requestTopTenAppsMobile", startTime, ApiLogger.now());
    }
  }

  /**
   * One-argument form covering the past 30 days.
   */
  public DataRequest requestTopTenAppsWifi(final TopTenAppsRequestListener listener) throws NetPerformException {
    return requestTopTenAppsWifi(listener, 30);
  }

  /**
   * Requests the shares of wifi traffic used by the top applications over the given number of past days
   * (1 to 40). The method will attempt to map the internal uids to app names.
   *
   * <p>
   * The UsageAccess permission needs to be enabled for this feature to operate correctly. If the permission is not
   * declared in the manifest, this method will trigger a
   * {@link TopTenAppsRequestListener#onRequestFailed(TopTenRequestFailedReason)} with
   * {@link TopTenRequestFailedReason#MISSING_USAGE_STATS_PERMISSIONS_MANIFEST}; if it is not granted, with
   * {@link TopTenRequestFailedReason#MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS}.
   *
   * @param listener Object implementing the TopTenAppsRequestListener interface, the callback to be notified of events
   * @param numberOfDays number of past days to cover
   */
  public DataRequest requestTopTenAppsWifi(final TopTenAppsRequestListener listener, final int numberOfDays)
      throws NetPerformException {
    long startTime = ApiLogger.now();
    try {
      return requestTopTenApps(listener, NetworkTypes.Kind.WIFI, numberOfDays);
    } finally {
      ApiLogger.log("NetPerformData",
          "requestTopTenAppsWifi", startTime, ApiLogger.now());
    }
  }

  /**
   * Shared body of the top-ten requests. It checks availability first, then the listener and a day
   * count from 1 to 40. The summary request is issued only when usage access is granted.
   */
  private DataRequest requestTopTenApps(final TopTenAppsRequestListener listener, final Kind kind,
                                        final int numberOfDays) throws NetPerformException {

    if (!isDataAvailable()) {
      return null;
    }
    Preconditions.requireNonNull(listener, "listener");
    Preconditions.requireInRange(numberOfDays, 1, 40, "numberOfDays");

    long endTime = DateFormatter.endOfDay(Clock.now());
    // The day count is multiplied by a long literal, so the product is computed in long and 40
    // days, 3456000000 ms, does not overflow an int.
    long startTime = endTime - (numberOfDays * 86400000L);
    DataRequest dataRequest = null;

    TrafficHistoryProvider.SummaryCallback callback = new TrafficHistoryProvider.SummaryCallback() {
      @Override
      public void onStart() {
      }

      @Override
      public void onResult(List<TrafficTotals> records) {
        // Starts empty, so a null or empty record list is still reported as an empty map.
        LinkedHashMap<String, Double> appPercents = new LinkedHashMap<>();

        if (records != null && !records.isEmpty()) {
          TopTenAppsHelper.UsageComparator mobileComparator = new TopTenAppsHelper.UsageComparator(kind);
          // Sizing by records.size() is allowed because the list was just checked to be non-empty;
          // PriorityQueue rejects a starting capacity below 1.
          PriorityQueue<TrafficTotals> usageRecordQueue = new PriorityQueue<>(records.size(), mobileComparator);

          // Despite its name, this holds the overall total for whichever kind was requested; it
          // stays 0 when no total record is present.
          long totalMobile = 0L;

          for (TrafficTotals usageRecord : records) {
            // the record with uid 1 carries the overall total
            if (usageRecord.getKind() == 1) {
              if (kind == Kind.MOBILE) {
                totalMobile = usageRecord.getPrimaryTotal();
              } else if (kind == Kind.WIFI) {
                totalMobile = usageRecord.getSecondaryTotal();
              } else {
                totalMobile = usageRecord.getPrimaryTotal() + usageRecord.getSecondaryTotal();
              }
            } else {
              // Every other record joins the queue, ordered so the largest consumer for the
              // requested kind is polled first.
              usageRecordQueue.add(usageRecord);
            }
          }

          appPercents = TopTenAppsHelper.buildAppShares(usageRecordQueue, totalMobile, kind);
        }

        listener.onRequestFinished(appPercents);
      }
    };

    // For MISSING_MANIFEST_DECLARATION and PERMISSION_NOT_GRANTED, onRequestFailed is called and
    // null is returned instead of a request handle.
    switch (NetPerformContext.Permissions.getUsageAccessState()) {
      case GRANTED:
        dataRequest = TrafficHistoryProvider.getInstance().requestSummary(callback, startTime, endTime);
        break;

      case MISSING_MANIFEST_DECLARATION:
        listener.onRequestFailed(TopTenRequestFailedReason.MISSING_USAGE_STATS_PERMISSIONS_MANIFEST);
        break;

      case PERMISSION_NOT_GRANTED:
        listener.onRequestFailed(TopTenRequestFailedReason.MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS);
        break;

      // Any other state returns null without calling the listener.
      default:
        break;
    }
    return dataRequest;
  }

  /**
   * Runs the task manager's full cleanup unless the SDK is disabled remotely; unlike the queries,
   * it does not consult isDataAvailable.
   */
  public void resetAllCounters() {
    long startTime = ApiLogger.now();
    try {
      if (NetPerformContext.isDisabledRemotely()) {
        return;
      }

      CoreMediator coreMediator = CoreMediator.getInstance();
      if (coreMediator != null) {
        coreMediator.getTaskManager().runCleanup();
      }
    } finally {
      ApiLogger.log("NetPerformData",
          "resetAllCounters", startTime, ApiLogger.now());
    }
  }

  /**
   * Same remote-disable guard, but runs six separate cleanup steps in this order instead of the
   * full cleanup.
   */
  public void resetNetworkCounters() {
    long startTime = ApiLogger.now();
    try {
      if (NetPerformContext.isDisabledRemotely()) {
        return;
      }

      CoreMediator coreMediator = CoreMediator.getInstance();
      if (coreMediator != null) {
        MaintenanceTask maintenanceTask = coreMediator.getTaskManager();
        maintenanceTask.cleanDataStore();
        maintenanceTask.cleanStats();
        maintenanceTask.cleanSignals();
        maintenanceTask.cleanSession();
        maintenanceTask.cleanState();
        maintenanceTask.cleanCells();
      }
    } finally {
      ApiLogger.log("NetPerformData",
          "resetNetworkCounters", startTime, ApiLogger.now());
    }
  }

  public enum RadioAccessTechnology {
    MOBILE_ONLY, MOBILE_AND_WIFI
  }

  public enum TopTenRequestFailedReason {
    UNKNOWN, MISSING_USAGE_STATS_PERMISSIONS_MANIFEST, MISSING_USAGE_STATS_PERMISSIONS_SYSTEM_SETTINGS
  }

  private static class TopTenAppsHelper {

    /**
     * Turns a package name or numeric uid string into a label. A name with a colon is cut before
     * the first one, so "com.example.app:remote" gives "com.example.app". The numeric strings 5,
     * 6, 7, 10 and 11 get fixed labels; anything else stays unchanged, and null gives an empty
     * string.
     */
    private static String displayName(String kind) {
      String displayName = "";

      if (kind != null) {
        if (kind.contains(":")) {
          displayName = kind.substring(0, kind.indexOf(":"));
        } else {
          displayName = kind;
          // A non-numeric name makes parseInt throw NumberFormatException; the empty catch
          // swallows it, so the name stays as it is.
          try {
            switch (Integer.parseInt(kind)) {
              case 5:
                displayName = "Tethering Traffic (Wifi)";
                break;
              case 7:
                displayName = "Tethering Traffic (USB)";
                break;
              case 10:
                displayName = "Tethering Traffic (Bluetooth)";
                break;
              case 11:
                displayName = "Tethering Traffic (Unknown)";
                break;
              case 6:
                displayName = "System Traffic";
                break;
            }
          } catch (Exception ignore) {
          }
        }
      }
      return displayName;
    }

    /**
     * Polls records largest first and resolves each uid to a display name. When getAppInfoEntry
     * finds an entry, the name becomes that entry's package name. Each usage is stored as a
     * percentage of the total, so 250 of 1000 bytes gives 25.0. Records that resolve to a name
     * already stored overwrite the earlier share, so more than ten records may be consumed. With a
     * total of 0, the double division yields Infinity or NaN instead of throwing.
     */
    static LinkedHashMap<String, Double> buildAppShares(PriorityQueue<TrafficTotals> records, long totalMobileUsage,
                                                        Kind kind) {
      final LinkedHashMap<String, Double> withAppName = new LinkedHashMap<>(10);

      if (records != null && !records.isEmpty()) {
        // poll drains the queue in comparator order; iterating the PriorityQueue directly would
        // not follow that order.
        for (TrafficTotals record; (record = records.poll()) != null; ) {
          String icon = record.getKind() + "";
          long realUsage = 0;
          String packageName = DeviceInfo.getPackageProvider().getNameForUid(record.getKind());
          if (packageName != null && packageName.length() > 0) {
            icon = displayName(packageName);
          } else {
            icon = displayName(icon);
          }
          final PackageInfos.AppData appData = DeviceInfo.getPackageProvider().getAppInfoEntry(icon, 0);
          if (appData != null) {
            icon = String.valueOf(appData.packageName);
          }
          if (kind == Kind.MOBILE) {
            realUsage = record.getPrimaryTotal();
          } else if (kind == Kind.WIFI) {
            realUsage = record.getSecondaryTotal();
          } else {
            realUsage = record.getPrimaryTotal() + record.getSecondaryTotal();
          }
          withAppName.put(icon, (realUsage * 100.0) / totalMobileUsage);

          // Stops once ten distinct names are stored.
          if (withAppName.size() > 9) {
            break;
          }
        }
      }
      return normalizeShares(withAppName);
    }

    /**
     * Sorts entries by share, largest first, and returns them in that order. Shares are rescaled
     * only when their sum exceeds 100: 80 and 40 sum to 120 and become 66.67 and 33.33. Sums of
     * 100 or less are kept as they are.
     */
    private static LinkedHashMap<String, Double> normalizeShares(LinkedHashMap<String, Double> tot) {

      List<Entry<String, Double>> sorted = new ArrayList<Entry<String, Double>>(tot.entrySet());

      Collections.sort(sorted, new Comparator<Entry<String, Double>>() {
        @Override
        public int compare(Entry<String, Double> o1, Entry<String, Double> o2) {

          return o2.getValue().compareTo(o1.getValue());
        }
      });

      double total = 0;
      for (Entry<String, Double> e : sorted) {
        // Shares are summed as doubles, keeping their fractional parts.
        total += e.getValue();
      }
      LinkedHashMap<String, Double> result = new LinkedHashMap<>();
      for (Entry<String, Double> e : sorted) {
        double newValue = e.getValue();
        if (total > 100) {
          newValue = 100 * newValue / total;
        }
        result.put(e.getKey(), newValue);
      }

      return result;
    }

    /**
     * Orders records by descending total for the requested kind. MOBILE uses the primary total,
     * WIFI the secondary total, and any other kind their sum, so a PriorityQueue built with it
     * keeps the biggest consumer at its head.
     */
    static class UsageComparator implements Comparator<TrafficTotals> {

      Kind usageType = Kind.ALL;

      UsageComparator(Kind usageType) {
        this.usageType = usageType;
      }

      @Override
      public int compare(TrafficTotals mobileTrafficRecord1, TrafficTotals mobileTrafficRecord2) {
        int result = 0;
        long mobileTotal1 = mobileTrafficRecord1.getPrimaryTotal() + mobileTrafficRecord1.getSecondaryTotal();
        long mobileTotal2 = mobileTrafficRecord2.getPrimaryTotal() + mobileTrafficRecord2.getSecondaryTotal();

        if (usageType == Kind.MOBILE) {
          mobileTotal1 = mobileTrafficRecord1.getPrimaryTotal();
          mobileTotal2 = mobileTrafficRecord2.getPrimaryTotal();
        } else if (usageType == Kind.WIFI) {
          mobileTotal1 = mobileTrafficRecord1.getSecondaryTotal();
          mobileTotal2 = mobileTrafficRecord2.getSecondaryTotal();
        }

        // Comparing, not subtracting, keeps large byte counts from overflowing the int result;
        // returning -1 for the larger value reverses natural order, and equal totals give 0.
        if (mobileTotal1 > mobileTotal2) {
          result = -1;
        } else if (mobileTotal1 < mobileTotal2) {
          result = 1;
        }

        return result;
      }
    }

  }
}
