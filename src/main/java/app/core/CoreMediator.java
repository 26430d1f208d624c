package app.core;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.ServiceState;

import app.cell.CellLocationInfo;
import app.event.monitor.DataConnectionStateListener;
import app.event.monitor.ServiceStateListener;
import app.event.monitor.TelephonyObservers;
import app.event.roaming.RoamingInfo;
import app.qos.QosTracker;
import app.qos.ServiceStateTracker;
import app.radio.trace.RatTrace;
import app.radio.trace.ServiceTraceRecorder;
import app.signal.SignalStrengthHistogram;
import app.signal.SignalStrengthTrace;
import app.system.api.TelephonyProvider;
import app.telephony.sim.DualSimManager;
import app.net.usage.MobileTrafficTracker;
import app.packages.PackageInfos;
import app.platform.services.DeviceInfo;
import app.traffic.LocationTracker;
import app.wifi.WifiCollector;
import app.encoding.ResultSubmission;
import app.encoding.ResultUploader;
import app.encoding.TransmissionListener;
import app.flags.ActivationController;
import app.flags.FeatureFlags;
import app.flags.PermissionChecker;
import app.net.info.Clock;
import app.prefs.AppPrefs;

import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.data.NetPerformComponent;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.tm.netperform.Database;
import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;
import com.tm.netperform.MessageRegistry;
import com.tm.netperform.MessageStore;
import com.tm.netperform.OptInManager;
import com.tm.netperform.ProbeTask;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's core hub: it holds the configuration, the collection state and the parts of the SDK,
 * builds the report from what the parts collected and uploads it, and reports the errors they
 * catch. {@link #create} makes the one instance from a parsed {@link CoreConfig}.
 */
public class CoreMediator {

    private static final String TAG = "RO.Core";

    static CoreMediator instance;

    private static Context context;

    private final CoreConfig appSettings;
    private final StateController eventDispatcher;
    private final PermissionChecker permissionChecker;
    private final ActivationController activationController = new ActivationController();
    private final OptInManager optInManager = new OptInManager();
    private final SessionCounters sessionCounters = new SessionCounters();
    private final ErrorCollector errorCollector = new ErrorCollector();
    private final MessageRegistry registry = new MessageRegistry();
    private final List<Map.Entry<String, String>> tags = new ArrayList<>();
    private long sessionStart = Clock.elapsedRealtime();
    private MessageStore messageStore;
    /** The report of a failed upload, sent again by {@link #scheduleRetry}. */
    private String failedReport;

    private CoreMediator(CoreConfig appSettings) {
        this.appSettings = appSettings;
        this.permissionChecker = new PermissionChecker(context, appSettings.getPermissions());
        this.eventDispatcher = new StateController(new StateMachine.StateListener() {
            @Override
            public void onEnter(StateMachine.State state) {
                Logger.log(TAG, "collection state " + state);
                if (state == StateMachine.State.ACTIVE) {
                    startObserving();
                }
            }

            @Override
            public void onExit(StateMachine.State state) {
                if (state == StateMachine.State.ACTIVE) {
                    stopObserving();
                }
            }

            @Override
            public void onNoTransition() {
            }
        });
    }

    /** Makes the core of the SDK for the app's context and the parsed config. */
    public static void create(Context ctx, CoreConfig appSettings) {
        context = ctx.getApplicationContext();
        instance = new CoreMediator(appSettings);
        instance.requestCache = new TelephonyObservers(context);
    }

    public static CoreMediator getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static Context getContext() {
        return context;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static int getVersionCode() {
        return AppInfo.load(context).versionCode;
    }

    public static String getSdkVersion() {
        return CoreConfig.getBuildId();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /** Time since the core was made, in ms. */
    public static long getSessionDuration() {
        return instance == null ? 0 : Clock.elapsedRealtime() - instance.sessionStart;
    }

    public static CoreConfig getAppSettings() {
        return instance == null ? null : instance.appSettings;
    }

    public static FeatureFlags getFeatureFlags() {
        return instance == null ? null : instance.appSettings.getPermissions();
    }

    public static SessionCounters getSettings() {
        return instance == null ? null : instance.sessionCounters;
    }

    public static StateController getEventDispatcher() {
        return instance.eventDispatcher;
    }

    public static PermissionChecker getConnectivity() {
        return instance.permissionChecker;
    }

    /** Whether personalized collection is on. */
    public static boolean isUserOnlyMode() {
        return instance.activationController.isUserOnlyMode();
    }

    /** Records a caught exception of the SDK; it goes with the next report. */
    public static void logException(Exception e) {
        Logger.error(TAG, e);
        if (instance != null) {
            instance.errorCollector.recordError(e);
        }
    }

    public static void logThrowable(Throwable t) {
        if (t instanceof Exception) {
            logException((Exception) t);
        } else {
            Logger.error(TAG, t);
        }
    }

    /** Starts the parts that keep the user's choice and the messages of the app. */
    public void initialize() {
        AppPrefs.applyRemoteConfig(appSettings);
        messageStore = new MessageStore();
        optInManager.initOptIn();
        // the service keeps the SDK running and asks again for collection once permissions come;
        // bound, as a start from the background is refused from API 26 on
        NetPerformService.bind(context);
        startPeriodicWork();
    }

    /** Takes up collection as the stored choice says. */
    public void resumeSession() {
        if (OptInManager.isOptedIn()) {
            eventDispatcher.start();
        } else {
            eventDispatcher.deactivate();
        }
    }

    /** Starts a new session (the service ends). */
    public void resetSession() {
        sessionStart = Clock.elapsedRealtime();
    }

    /** The user starts collection; the listener hears the state it ends in. */
    public void startMonitoring(NetPerformStateListener listener) {
        if (listener != null) {
            eventDispatcher.addListener(new ListenerBridge(eventDispatcher, listener));
        }
        optInManager.optIn();
        optInManager.reportOptInOnce();
        eventDispatcher.activate();
    }

    /** The user stops collection. */
    public void stop(NetPerformStateListener listener) {
        if (listener != null) {
            eventDispatcher.addListener(new ListenerBridge(eventDispatcher, listener));
        }
        optInManager.optOut();
        optInManager.sendDefaultOptInOut();
        eventDispatcher.deactivate();
    }

    public ActivationController getConnectionState() {
        return activationController;
    }

    /** Gives the user a new id and tells the listener. */
    public void registerUserIdCallback(UserIdListener listener) {
        AppPrefs.clearRandomIds();
        listener.onUserIDChanged(AppPrefs.getOrCreateRandomId2());
    }

    public MessageStore getLogger() {
        return messageStore;
    }

    /** Registers a part that writes a section of each report. */
    public void addRecord(InfoProvider provider) {
        registry.register(provider);
    }

    /** A section for the next report. */
    public synchronized void setTag(String tag, String payload) {
        tags.add(new AbstractMap.SimpleEntry<>(tag, payload));
    }

    public void sendReport(String block) {
        sendReportWithListener(block, null);
    }

    public void sendReportWithListener(String block, TransmissionListener listener) {
        upload(buildReport(block), listener);
    }

    /** Sends what the SDK collected since the last report. */
    public void sendReportWithCallback(TransmissionListener listener) {
        upload(buildReport(""), listener);
    }

    /** Sends the report of the last failed upload again. */
    public void scheduleRetry() {
        String report;
        synchronized (this) {
            report = failedReport;
            failedReport = null;
        }
        if (report != null) {
            upload(report, null);
        }
    }

    private synchronized String buildReport(String block) {
        long now = Clock.now();
        storeProbes();
        StringBuilder report = new StringBuilder();
        report.append("NP{v{1}");
        report.append("id{").append(AppPrefs.getOrCreateRandomId2()).append("}");
        report.append("app{").append(getPackageName()).append("|").append(getVersionCode()).append("}");
        if (NetPerformComponent.hasInfo()) {
            report.append("comp{").append(NetPerformComponent.getVersion()).append("|")
                    .append(NetPerformComponent.getVersionCode()).append("}");
        }
        report.append("sdk{").append(getSdkVersion()).append("}");
        report.append("cfg{").append(appSettings.getConfigId()).append("}");
        report.append("dt{").append(DateFormatter.formatDate(now)).append("}");
        report.append("ses{");
        sessionCounters.appendReport(report, now, Clock.uptime());
        report.append("}");
        report.append(block);
        if (networkDetails != null) {
            networkDetails.appendReport(report);
        }
        for (Map.Entry<String, String> tag : tags) {
            report.append(tag.getKey()).append("{").append(tag.getValue()).append("}");
        }
        tags.clear();
        for (InfoProvider provider : registry.getAll()) {
            InfoProvider.TextSink writer = provider.getReportWriter();
            if (writer != null) {
                report.append(provider.getAppName()).append("{").append(provider.getAppVersion())
                        .append(writer.openBuffer()).append("}");
            }
        }
        appendTraces(report);
        if (messageStore != null) {
            messageStore.appendTo(report);
        }
        errorCollector.appendErrors(report);
        return report.append("}").toString();
    }

    private void upload(final String report, final TransmissionListener listener) {
        ResultSubmission submission = new ResultSubmission(new TransmissionListener() {
            @Override
            public void onTransmissionStart(app.encoding.Transmission transmission) {
                if (listener != null) {
                    listener.onTransmissionStart(transmission);
                }
            }

            @Override
            public void onTransmissionResponse(app.encoding.Transmission transmission) {
                sessionCounters.setLocationTime(Clock.now());
                if (listener != null) {
                    listener.onTransmissionResponse(transmission);
                }
            }

            @Override
            public void onTransmissionFailed(app.encoding.Transmission transmission) {
                synchronized (CoreMediator.this) {
                    failedReport = report;
                }
                if (listener != null) {
                    listener.onTransmissionFailed(transmission);
                }
            }

            @Override
            public void onConfigReceived(long configId) {
                // the server serves a newer config than the one running
                if (configId > appSettings.getConfigId()) {
                    ConfigLoader.fetchRemoteConfig(context, configId, appSettings);
                }
                if (listener != null) {
                    listener.onConfigReceived(configId);
                }
            }

            @Override
            public void onServerTime(long time) {
                if (listener != null) {
                    listener.onServerTime(time);
                }
            }
        });
        submission.setReport(report);
        ResultUploader.upload(submission);
    }

    // The parts that watch the phone: made when the core is made, started while
    // collection is active.

    private TelephonyObservers requestCache;
    private final RoamingInfo quotaManager = new RoamingInfo();
    private final StringBuilder traceDump = new StringBuilder();
    private RoMonitor core;
    private DualSimManager scheduledTask;
    private ServiceTraceRecorder jobScheduler = new ServiceTraceRecorder();
    private volatile ServiceState serviceState;
    private Database database;
    private QosTracker networkDetails;
    private RatTrace ratTrace;
    private final List<ProbeTask> probeTasks = new ArrayList<>();
    private final ServiceStateListener serviceStateListener = new ServiceStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState state) {
            serviceState = state;
            networkDetails.onServiceState(state);
        }
    };
    private final DataConnectionStateListener radioListener = new DataConnectionStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            ratTrace.recordSample(true);
        }
    };

    /** The SDK's store. */
    public static Database getState() {
        return instance == null ? null : instance.database;
    }

    /** The time in service per day. */
    public QosTracker getNetworkDetails() {
        return networkDetails;
    }

    /** The observables through which the parts listen to the phone. */
    public TelephonyObservers getRequestCache() {
        return requestCache;
    }

    public RoamingInfo getQuotaManager() {
        return quotaManager;
    }

    public static RoMonitor getCore() {
        return instance == null ? null : instance.core;
    }

    /** The SIM and dual-SIM information. */
    public DualSimManager getScheduledTask() {
        return scheduledTask;
    }

    /**
     * The core's periodic task: subscriptions are read again (also SubscriptionObservable's poll),
     * the heartbeat's expiry is checked, the time event goes to the server's event tasks and the
     * connection-setup test runs when it is due.
     */
    public void runScheduledTask() {
        if (scheduledTask != null) {
            scheduledTask.updateSubscriptions();
        }
        try {
            app.heartbeat.HeartBeatMonitor heartBeat = app.heartbeat.HeartBeatMonitor.peekInstance();
            if (heartBeat != null) {
                heartBeat.checkExpiry();
            }
            if (eventEngine != null) {
                eventEngine.sendEvent(new CallEvent(CallEvent.EventType.TIME_EVENT));
            }
            runTrafficParts();
            processCallTickets();
            if (core != null) {
                core.runConnSetupTest();
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /** The trace of the SDK service's starts and stops ("TMS"). */
    public ServiceTraceRecorder getJobScheduler() {
        return jobScheduler;
    }

    /** The last service state the phone reported while collection was active. */
    public ServiceState getServiceState() {
        return serviceState;
    }

    public StringBuilder getTraceDump() {
        return traceDump;
    }

    /** What a trace line records of the core: the collection state. */
    public static String getTraceInfo() {
        return instance == null ? "" : String.valueOf(instance.eventDispatcher.getState());
    }

    /** The cell the given SIM is registered to (an empty location when none is). */
    public static CellLocationInfo getLocationData(TelephonyProvider telephony) {
        List<CellInfo> cells = telephony == null ? null : telephony.getAllCellInfo();
        if (cells != null) {
            for (CellInfo cell : cells) {
                if (cell.isRegistered()) {
                    return CellLocationInfo.fromCellInfo(cell);
                }
            }
        }
        return new CellLocationInfo();
    }

    /** Collection became active: the parts start observing. */
    private void startObserving() {
        if (database == null) {
            database = new Database(context, appSettings.getDbName());
        }
        networkDetails = new QosTracker();
        networkDetails.restore(database);
        ratTrace = new RatTrace();
        // closes the time since the last stored sample and takes up the current technology
        ratTrace.recordSample(true);
        probeTasks.clear();
        probeTasks.add(networkDetails);
        probeTasks.add(ratTrace);
        probeTasks.add(SignalStrengthTrace.getInstance());
        requestCache.addListener(serviceStateListener);
        requestCache.addListener(radioListener);
        scheduledTask = new DualSimManager();
        core = new RoMonitor();
        jobScheduler = new ServiceTraceRecorder();
        WifiCollector wifi = WifiCollector.getInstance();
        requestCache.addListener(wifi);
        SignalStrengthHistogram signalHistogram = new SignalStrengthHistogram();
        ServiceStateTracker outages = new ServiceStateTracker(wifi);
        registry.register(signalHistogram);
        registry.register(outages);
        startTrafficParts();
        startCallParts();
    }

    /** Collection ended: every observable stops and the parts store what they hold. */
    private void stopObserving() {
        if (callManager != null) {
            callManager.finishTicketSession();
        }
        requestCache.clearAll();
        storeProbes();
    }

    /** The parts store what they collected (ProbeTask: isReady, handle, start). */
    private void storeProbes() {
        if (ratTrace != null) {
            ratTrace.recordSample(true);
        }
        for (ProbeTask task : probeTasks) {
            try {
                if (task.isReady()) {
                    task.handle(database);
                }
                task.start();
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    /**
     * A location fix is wanted for the cell the phone is on, in the given location mode
     * (FeatureFlags mode.location.req.*). Logged here; the location tracker takes it up where it
     * is in the build.
     */
    public void startCellTracking(int locationMode) {
        Logger.log(TAG, "cell location requested, mode " + locationMode);
        environment.startUpdates(locationMode);
    }

    // The location tracker (the latest fix, handed to the core's LocationTrace).

    private final LocationTracker environment = new LocationTracker(context);

    public LocationTracker getEnvironment() {
        return environment;
    }

    /** The sections the location parts write into the report themselves. */
    private void appendTraces(StringBuilder report) {
        if (core != null) {
            core.getLocationTracker().writeTrace(report, true);
            core.getTraceStore().appendReport(report);
        }
        if (hourlyTraffic != null) {
            hourlyTraffic.appendReport(report);
        }
    }

    /** The mobile traffic per network and hour ("BGCT"), while collection is active. */
    private MobileTrafficTracker hourlyTraffic;

    /** Collection became active: the traffic parts start. */
    private void startTrafficParts() {
        hourlyTraffic = new MobileTrafficTracker();
        probeTasks.add(core.getTraceStore());
        // the Wi-Fi collector's byte counts: NetworkStats from API 23, the trace store before
        app.wifi.WifiCollectorFactory.create(core.getTraceStore());
        environmentState = new app.traffic.data.DailyTrafficStore(core.getTraceStore());
        environmentState.restoreFromStorage(database);
        probeTasks.add(environmentState);
        collector = new app.traffic.LocationTraffic(core.getTraceStore());
        collector.restoreState(database);
        probeTasks.add(collector);
        startUsageParts();
    }

    /** The periodic task: the traffic parts take their samples. */
    private void runTrafficParts() {
        if (hourlyTraffic != null) {
            hourlyTraffic.recordTraffic(java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY));
        }
        runUsageParts();
    }

    // Scheduling, heartbeat and server events

    /** The id of the core's periodic job or alarm. */
    private static final int PERIODIC_TASK_ID = 1;
    /** The period of the core's task: 15 min, the shortest period a job may have. */
    private static final long PERIODIC_TASK_INTERVAL = 900000L;

    private scheduling.TaskScheduler taskScheduler;
    private final com.tm.tasks.RuleStore ruleStore = new com.tm.tasks.RuleStore();
    private EventEngine eventEngine;

    /**
     * Schedules the core's periodic task (JobScheduler from API 26, alarms before), activates the
     * heartbeat as its stored activation code allows, and starts the event engine.
     */
    private void startPeriodicWork() {
        taskScheduler = scheduling.TaskScheduler.create();
        taskScheduler.addAlarmListener(new scheduling.TaskScheduler.AlarmListener() {
            @Override
            public void onAlarmFired(int alarmId) {
                runScheduledTask();
            }
        });
        taskScheduler.scheduleRepeating(PERIODIC_TASK_ID, PERIODIC_TASK_INTERVAL);
        app.heartbeat.HeartBeatMonitor.getInstance(context).activate();
        eventEngine = new EventEngine();
        ResultUploader.addTransmissionListener(new TransmissionListener() {
            @Override
            public void onTransmissionStart(app.encoding.Transmission transmission) {
            }

            @Override
            public void onTransmissionResponse(app.encoding.Transmission transmission) {
                // a reply may name a task definition of the server ("task": its id)
                if (transmission.getResponse().has("task")) {
                    loadTaskDefinition(transmission.getResponse().optLong("task"));
                }
            }

            @Override
            public void onTransmissionFailed(app.encoding.Transmission transmission) {
            }

            @Override
            public void onConfigReceived(long configId) {
            }

            @Override
            public void onServerTime(long time) {
            }
        });
    }

    /** Downloads a task definition of the server, decodes it as a config is, and keeps it. */
    private void loadTaskDefinition(long taskId) {
        try {
            byte[] bytes = ConfigLoader.downloadTaskBytes(taskId);
            if (bytes != null) {
                ruleStore.addTask(ConfigLoader.decodeToJson(bytes));
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public com.tm.tasks.RuleStore getRuleStore() {
        return ruleStore;
    }

    public EventEngine getEventEngine() {
        return eventEngine;
    }

    /** Hands an event (a redial after a call, ...) to the event engine. */
    public void addEvent(CallEvent event) {
        if (eventEngine != null) {
            eventEngine.sendEvent(event);
        }
    }

    public void sendReportWithBuffer(StringBuilder block) {
        sendReport(block.toString());
    }

    // Connection-setup test

    /** The battery as the platform last announced it. */
    public app.core.battery.BatteryStatus getPolicy() {
        return new app.core.battery.BatteryStatus(context);
    }

    /** The last location the platform knows (any provider), or null without location permission. */
    public static android.location.Location getLocation() {
        try {
            android.location.LocationManager manager = (android.location.LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            return manager.getLastKnownLocation(android.location.LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The device's traffic per day (the trace store's day totals, kept 60 days back). */
    private app.traffic.data.DailyTrafficStore environmentState;
    /** The traffic booked per place (home, work, other, roaming). */
    private app.traffic.LocationTraffic collector;

    public app.traffic.data.DailyTrafficStore getEnvironmentState() {
        return environmentState;
    }

    public app.traffic.LocationTraffic getCollector() {
        return collector;
    }

    /** The traffic parts take a reading now, so what is read next is up to date. */
    public void refreshSettings() {
        if (core != null) {
            try {
                core.getTraceStore().start();
            } catch (Exception e) {
                logException(e);
            }
        }
        if (collector != null) {
            collector.updateCounters();
        }
    }

    /** The resets of what the SDK counted. */
    public MaintenanceTask getTaskManager() {
        return new MaintenanceTask(this);
    }

    /** The packages installed on the device. */
    public List<PackageInfos.PackageData> getTaskList() {
        List<PackageInfos.PackageData> packages = new java.util.ArrayList<>();
        for (android.content.pm.PackageInfo info : DeviceInfo.getPackageProvider().getInstalledPackages(0)) {
            packages.add(new PackageInfos.PackageData(info));
        }
        return packages;
    }

    // Usage counting

    /** The SMS records the SDK stored (SmsUsageReporter's), which UsageQuery sums per day. */
    public CdrRecord[] getNeighbourCells() {
        Database db = getState();
        return db == null ? null : db.getRecords();
    }

    // Call tickets

    /** The call tickets ("CaTv2"), fed through TelephonyObservers while collection is active. */
    private app.calllog.CallManager callManager;
    /** Turns finished call tickets into call records in the store. */
    private usage.stats.UsageReporter usageReporter;

    /** Collection became active: calls become tickets. */
    private void startCallParts() {
        callManager = new app.calllog.CallManager(context, DeviceInfo.getTelephonyProvider(), core,
                WifiCollector.getInstance(), collector);
        usageReporter = new usage.stats.UsageReporter(database);
    }

    /** The finished call tickets become call records (calls, duration, dropped per direction and place). */
    public void processCallTickets() {
        if (callManager != null && usageReporter != null) {
            usageReporter.process(callManager.drainPendingTickets());
        }
    }
    // Usage limits and SMS counting (on the traffic history)

    private final UsageRegistry usageRegistry = new UsageRegistry();
    /** The SMS of the phone's SMS provider, counted into the store's records per place. */
    private SmsUsageReporter smsUsage;
    /** The data, voice and SMS limits, checked against the stored usage. */
    private app.datalimit.UsageLimitManager usageLimits;

    /** Where the usage limits' warnings and the background traffic's peak rates are announced. */
    public static UsageRegistry getRegistry() {
        return instance == null ? null : instance.usageRegistry;
    }

    /** Collection became active: SMS counting starts and the stored limits are read. */
    private void startUsageParts() {
        smsUsage = new SmsUsageReporter(database, collector);
        usageLimits = new app.datalimit.UsageLimitManager();
        usageLimits.refreshLists();
        startThroughput();
    }

    /** The periodic task: the new SMS are counted, then each limit is checked against the usage. */
    private void runUsageParts() {
        if (smsUsage != null) {
            smsUsage.countNewMessages();
            usageLimits.checkAll();
        }
    }
    // Background throughput sessions (on the per-app counters)

    /** The device's byte counters sampled for up- and download bursts ("BGT"). */
    private app.net.usage.TrafficMonitor throughput;
    private app.concurrent.Cancelable throughputSampling;
    /** Data activity in either direction starts a sampling run. */
    private final app.event.monitor.IntValueListener dataActivityListener = new app.event.monitor.IntValueListener() {
        @Override
        public void onValueChanged(int activity) {
            if (activity != android.telephony.TelephonyManager.DATA_ACTIVITY_NONE
                    && activity != android.telephony.TelephonyManager.DATA_ACTIVITY_DORMANT) {
                startThroughputSampling();
            }
        }
    };

    /** Collection became active: the monitor follows the data cell and waits for data activity. */
    private void startThroughput() {
        if (app.net.usage.TrafficMonitor.isEnabled()) {
            throughput = new app.net.usage.TrafficMonitor();
            requestCache.addListener(dataActivityListener);
        }
    }

    /**
     * A sampling run: the running processes are taken, then a sample each second (with the data
     * connection's state) until the monitor ends the run and its sessions are analysed.
     */
    private synchronized void startThroughputSampling() {
        if (throughputSampling != null) {
            return;
        }
        throughput.resetCounters();
        throughputSampling = app.concurrent.Executors2.getComputationExecutor().schedulePeriodic(new Runnable() {
            @Override
            public void run() {
                throughput.setDataState(DeviceInfo.getTelephonyProvider().getDataState()
                        == android.telephony.TelephonyManager.DATA_CONNECTED);
                if (!throughput.sampleIfActive()) {
                    synchronized (CoreMediator.this) {
                        throughputSampling.cancel();
                        throughputSampling = null;
                    }
                }
            }
        }, 1, java.util.concurrent.TimeUnit.SECONDS);
    }
}
