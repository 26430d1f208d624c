/*
 * Gates a test run on opt-in, remote disable state and permissions, and then posts a message to
 * its own Handler so the first task runs from handleMessage on that Handler's thread. Subclasses
 * supply onSkipped and may override runNextTask and cancel, sharing the cancelled and finished
 * flags. Events go to the library logger and to an in-memory LogBuffer.
 */
package com.ixvoza.netperform.speedtest;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.core.CoreMediator;
import app.speedtest.engine.SpeedTestConfig;
import app.speedtest.engine.SpeedTestEngine;

import com.tm.netperform.NetPerformBootstrap;
import com.tm.y.log.LogBuffer;
import com.tm.y.log.LogEntry;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

public abstract class PerformanceTest implements Handler.Callback {
    boolean cancelled = false;
    boolean finished = false;
    /**
     * Handler(Callback) binds to the constructing thread's Looper, so construct on a thread that
     * has one.
     */
    private final Handler handler = new Handler(this);
    private LogBuffer eventLog = new LogBuffer();
    /**
     * NetPerform specific configuration parameters.
     */
    protected SpeedTestConfig config;

    protected PerformanceTest(Context context, SpeedTestConfig config) {
        if (CoreMediator.getInstance() == null)
            throw new NetPerformException("NetPerform is not initialized!");

        this.config = config;
    }

    protected static SpeedTestConfig defaultConfig() {
        return SpeedTestEngine.defaultConfig();
    }

    /**
     * Checks stop at the first failure and report one reason; an opted-out, remotely disabled
     * device gets only DATA_COLLECTION_INACTIVE.
     */
    private boolean checkPreconditions() {
        if (!NetPerformContext.isOptedIn()) {
            onSkipped(SpeedTestListener.SkipReason.DATA_COLLECTION_INACTIVE);
            return false;
        }

        if (NetPerformContext.isDisabledRemotely()) {
            onSkipped(SpeedTestListener.SkipReason.DEACTIVATED_REMOTELY);
            return false;
        }

        if (!hasPermissions()) {
            onSkipped(SpeedTestListener.SkipReason.MISSING_PERMISSIONS);
            return false;
        }

        return true;
    }

    protected void cancel() {
        cancelled = true;

        if (!NetPerformContext.isDisabledRemotely() && finished) {}
    }

    protected void runNextTask() {
        if (cancelled){}
    }

    protected boolean start() {
        if (!checkPreconditions())
            return false;

        // Clears a previous cancel before posting; 9999 is the only message code handleMessage
        // acts on.
        cancelled = false;
        handler.obtainMessage(9999).sendToTarget();
        return true;
    }

    protected boolean hasPermissions() {
        // Below API 23 (M), permissions count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || CoreMediator.getConnectivity().hasRequiredPermissions();
    }

    LogBuffer getEventLog() {
        return eventLog;
    }

    @Override
    public boolean handleMessage(Message message) {
        try {
            // Checked again at delivery, so a remote disable after start drops the queued task.
            if (NetPerformContext.isDisabledRemotely())
                return false;

            if (message.what == 9999)
                runNextTask();
        } catch (Exception ex) {
            // Task exceptions are logged and swallowed rather than thrown on the Handler's thread.
            CoreMediator.logException(ex);
        }

        return false;
    }

    void logEvent(String eventName, Object... extras) {
        if (NetPerformBootstrap.isEnabled()) {
            try {
                // Separators go only between extras: ("a", 3) gives "extras = [a, 3]", none gives
                // "extras = []".
                StringBuilder args = new StringBuilder("extras = [");
                for (int i = 0, l = extras.length; i < l; i++) {
                    args.append(extras[i]);

                    if (i < l - 1) {
                        args.append(", ");
                    }
                }
                args.append("]");
                NetPerformBootstrap.Logger.log(NetPerformBootstrap.Logger.LogCategory.SPEEDTEST, eventName + ": " + args.toString());
                eventLog.append(new LogEntry(System.currentTimeMillis(), eventName, args.toString()));
            } catch (Exception e) {
                CoreMediator.logException(e);
            }
        }
    }

    protected abstract void onSkipped(SpeedTestListener.SkipReason reason);
}
