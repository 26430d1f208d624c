/*
 * Wraps one AutoTestScheduler and starts, stops or replaces its test configuration, passing log
 * output and call events to the scheduler's task log. Every start path ends in applyConfig, which
 * installs the config, tries to start it, clears it if the start fails, and attaches a fresh
 * TaskCounter as result listener. An AppPrefs flag marks a sequence active when a start is stored,
 * and stopAll can clear it.
 */
package app.autotest;

import app.core.CoreMediator;
import app.prefs.AppPrefs;

public class AutoTestManager {

    private TaskCounter listener;
    private AutoTestScheduler scheduler;

    /**
     * basic ctor
     */
    public AutoTestManager() {
        scheduler = new AutoTestScheduler();
    }

    public void start() {
        startWithDefaults(false);
    }

    public void stop() {
        stopAll(false);
    }

    public AutoTestConfig getConfig() {
        if (scheduler == null) {
            return null;
        }
        return scheduler.config;
    }

    public AutoTestScheduler.State getState() {
        if (scheduler == null) {
            return AutoTestScheduler.State.NOT_INITIATED;
        }
        return scheduler.getState();
    }

    public void startWithDefaults(boolean storeStart) {
        AutoTestConfig config = new AutoTestConfig();
        // The config is applied only when load returns true; otherwise the current scheduler state
        // is left as it is.
        if (config.load()) {
            applyConfig(config, storeStart);
        }
    }

    public void stopAll(boolean clearPreferences) {
        if (scheduler != null) {
            // Passing true makes the scheduler also reset, clearing its tasks and stored config,
            // so it cannot restart on its own.
            scheduler.stopAll(true);
        }
        if (listener != null) {
            listener.clear();
        }
        if (clearPreferences) {
            AppPrefs.setAutotestSequenceActive(false);
        }
    }

    public void startWithConfig(AutoTestConfig config) {
        applyConfig(config, false);
    }

    public void applyConfig(AutoTestConfig config, boolean storeStart) {
        if (scheduler == null) {
            scheduler = new AutoTestScheduler();
        }
        scheduler.setConfig(config);
        // clear the configuration if the sequence could not be started
        boolean isActive = scheduler.start();
        if (!isActive) {
            scheduler.reset();
        }
        // record the active start
        if (storeStart) {
            AppPrefs.setAutotestSequenceActive(true);
        }
        // attach a result listener for entry logging
        listener = new TaskCounter();
        scheduler.setResultListener(listener);
    }

    public void checkConfigUpdate(AutoTestConfig config) {
        AutoTestConfig storedConfig = getConfig();
        // Only a strictly newer id is applied: stored id 3 with incoming 4 applies and marks the
        // sequence active, while incoming 3 is ignored.
        if (storedConfig == null || config.configId > storedConfig.configId) {
            applyConfig(config, true);
        }
    }

    public void appendLog(StringBuilder builder) {
        if (scheduler == null) {
            return;
        }
        if (scheduler.getTaskLog() == null) {
            return;
        }
        // appendTo also clears the log entries, so each call consumes what has been logged so far.
        scheduler.getTaskLog().appendTo(builder);
    }

    public void logEvent(CallEvent event) {
        if (scheduler == null) {
            return;
        }
        if (scheduler.getTaskLog() == null) {
            return;
        }
        // The event is written only if the config assigned to the task log has logging enabled.
        scheduler.getTaskLog().logEvent(event);
    }
}
