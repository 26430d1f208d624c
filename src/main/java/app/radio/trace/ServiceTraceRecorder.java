/*
 * Writes service lifecycle events and service on/off times to the log and to the "TMS" tag. On its
 * first call, record runs init, which reads the trace feature flag and registers for battery
 * callbacks; events are logged only when that flag is enabled. Battery callbacks act as a
 * heartbeat. The first one reports the start time and the off time stored by the previous run, and
 * later ones keep the stored off time within about five minutes of the present.
 */
package app.radio.trace;

import android.content.Intent;

import app.core.CoreMediator;
import app.event.monitor.BatteryListener;
import app.event.monitor.TelephonyObservers;
import app.flags.FeatureFlags;
import app.net.info.Clock;
import app.prefs.AppPrefs;

import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;

/**
 * Records the various states through which the main service goes.
 */
public class ServiceTraceRecorder implements BatteryListener
{
    /**
     * Construction time until the first battery callback has written it, then -1.
     */
    private long startTime = -1L;
    private long nextCheck = -1L;
    private boolean enabled = false;
    private boolean initialized = false;

    /**
     * Registry this instance registers itself with.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private TelephonyObservers registry = null;

    public ServiceTraceRecorder()
    {
        this.startTime = Clock.now();
        this.initialized = false;
    }

    /**
     * Records start and last stop times once, then keeps the stored stop time up to date.
     * @param batteryInfo
     */
    @Override
    public void onBatteryChanged(Intent batteryInfo)
    {
        if (this.startTime != -1L)
        {
            log(ServiceEvent.OnInitializeTMServiceTrace);
            write("ton{" + DateFormatter.formatTimestamp(this.startTime) + "}");

            // log last seen stop time when starting
            nextCheck = AppPrefs.getTimestampTmServiceOff();
            write("toff{" + DateFormatter.formatTimestamp(nextCheck) + "}");

            // After this reset nextCheck is 999, far from any current time, so the check below
            // stores the current time on this first callback.
            this.startTime = -1L;
            // set a way-off date
            this.nextCheck = this.startTime + 1000L;
            AppPrefs.setTimestampTmServiceOff(this.nextCheck);
        }

        long now = Clock.now();
        // Example: with 12:00 stored, a callback at 12:03 leaves it and one at 12:06 stores 12:06.
        // After the service stops, the next start reports a toff at most five minutes before the
        // last callback.
        if (Math.abs(nextCheck - now) > 5L * 60L * 1000L)
        {
            nextCheck = now;
            AppPrefs.setTimestampTmServiceOff(this.nextCheck);
        }
    }

    private void log(ServiceEvent event)
    {
        if (event == null) return;
        StringBuilder sb = new StringBuilder(64);
        // Entry format: code{timestamp|uptime|trace info}.
        sb.append(event.code);
        sb.append("{");
        sb.append(DateFormatter.formatTimestamp(Clock.now())).append('|').append(Clock.uptime());
        sb.append('|').append(CoreMediator.getTraceInfo()).append("}");
        write(sb.toString());
    }

    /**
     * Enumeration of service events that may be recorded.
     */
    public enum ServiceEvent
    {
        OnStartFromRebootIntent         (0,     "srb"),
        @Deprecated
        OnStartFromAlarmManager         (1,     "sam"),
        OnStartFromUserInteraction      (2,     "sui"),
        OnStartFromConfigUpdate         (3,     "scu"),
        OnStartFromHeartBeatService     (4,     "shb"),
        OnStartFromAndroidSystem        (5,     "sas"),
        OnFinishByROContext             (6,     "frc"),
        OnFinishByStopSelf              (7,     "fss"),
        OnFinishByConfigUpdate          (8,     "fcu"),
        OnFinishByHeartBeatService      (9,     "fhb"),
        OnCreate                        (10,    "oc"),
        OnStartCommand                  (11,    "osc"),
        OnLowMemory                     (12,    "olm"),
        OnTrimMemory                    (13,    "otm"),
        OnTaskRemoved                   (14,    "otr"),
        OnDestroy                       (15,    "od"),
        OnNewMessagePeriod              (16,    "nmp"),
        OnInitializeTMServiceTrace      (17,    "its"),
        OnStartFromScheduler            (18,    "sfs"),
        OnStartScheduledAfterReboot     (19,    "ssar");

        private final String code;
        /**
         * Only the short string is kept; it prefixes each logged event.
         */
        ServiceEvent(int position, String value)
        {
            this.code = value;
        }
    }

    /**
     * Record the specified service event.
     *
     * @param event The specified service event.
     */
    public void record(ServiceEvent event)
    {
        // delayed initialization
        if (!initialized)
        {
            // initialized is set at the start of init, so init runs once. If feature flags are
            // unavailable then, recording stays disabled for the life of the instance.
            init();
        }

        if (enabled) log(event);
    }

    private void init()
    {
        this.initialized = true;
        FeatureFlags featureFlags = CoreMediator.getFeatureFlags();
        if (featureFlags != null)
        {
            enabled = featureFlags.isTmsTraceEnabled();
        }

        registry = CoreMediator.getInstance().getRequestCache();
        if (registry != null)
        {
            registry.addListener(this);
        }
    }

    private void write(String value)
    {
        if (value != null)
        {
            Logger.log("RO.TMServiceTrace", value);
        }
        // Each write is a "TMS" section of the next report.
        CoreMediator.getInstance().setTag("TMS", value);
    }
}
