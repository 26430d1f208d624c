package app.autotest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.PowerManager;

import app.core.CoreMediator;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;
import app.prefs.PrefsEditor;
import app.system.api.AlarmScheduler;
import app.system.api.PowerProvider;
import app.traffic.GeoBoxes;
import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * manage an auto test session
 */
public class AutoTestScheduler extends BroadcastReceiver implements TaskListener {

    /**
     * The keep-alive applies only to threads above the core size.
     */
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * This lock is static, so it is shared by every scheduler instance, not just this one's
     * listener list.
     */
    private static final Object listenerLock = new Object();

    public enum State {
        /**
         * the scheduler has not been used yet
         */
        NOT_INITIATED,
        /**
         * test execution is in progress
         */
        ONGOING,
        /**
         * the scheduler used to run a test but seems to have been inactive for some time
         */
        SUSPENDED
    }

    /**
     * This is optional. Starts, finishes and aborts are counted only after setResultListener has
     * set it.
     */
    private TaskCounter resultListener;

    /**
     * auto test configuration
     */
    AutoTestConfig config;

    /**
     * queue for task {@link Runnable}s
     */
    private BlockingQueue<Runnable> taskQueue;

    /**
     * {@link Context} for system calls
     */
    private Context context;

    /**
     * log of task executions
     */
    private TaskLog taskLog;

    /**
     * wakelock for executing device internal tasks
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * listeners for task progress
     */
    private List<TaskListener> listeners;

    /**
     * timestamp for latest start event
     */
    private long startTimestamp = 0;

    // shared preference key suffixes
    private String startTsKey = "_start_ts";
    
    private String stopTsKey = "_stop_ts";
    
    // executor
    private ThreadPoolExecutor executor;


    /**
     * The location comes from the core environment. If any link in that chain is null, -1/-1 is
     * passed on, and isStartAllowed then skips the area check. A real position of exactly -1, -1
     * is handled the same way.
     */
    private boolean isAllowedAt(long timestamp) {
        double lat = -1;
        double lon = -1;
        if (CoreMediator.getInstance() != null
                && CoreMediator.getLocation() != null) {
            Location location = CoreMediator.getLocation();
            lat = location.getLatitude();
            lon = location.getLongitude();
        }
        return isStartAllowed(timestamp, lat, lon);
    }

    /**
     * The context is taken from CoreMediator. The receiver is not registered here; that waits for
     * start().
     */
    AutoTestScheduler() {
        taskLog = new TaskLog();
        listeners = new ArrayList<>();
        context = CoreMediator.getContext();
        initExecutor();
    }

    /**
     * Initialize the task executor.
     */
    private void initExecutor() {
        taskQueue = new LinkedBlockingQueue<>();
        int cpuCount = getCpuCount();
        // The LinkedBlockingQueue is unbounded, so the pool never grows past the core size of
        // cpuCount threads. The limit of 8 and the keep-alive only matter for threads above the
        // core. Each runnable holds its thread until it is finished, so at most cpuCount tasks run
        // at once and the rest wait in the queue.
        executor = new ThreadPoolExecutor(
                cpuCount, // initial pool size
                Math.max(cpuCount, 8), // pool size limit
                1, // keep alive time
                keepAliveUnit, // keep alive unit
                taskQueue // blocking task queue with internal locking
                );
    }

    /**
     * The number of available processors.
     */
    private static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Create the pending intent to identify the task and auto test session
     * 
     * @param task
     *            task
     * @return intent with embedded data
     */
    private PendingIntent createAlarmIntent(AutoTask task) {
        // The action is the task key, which registerTaskActions subscribes to. All tasks share
        // request code 1, and PendingIntent matching ignores extras. Only a distinct key therefore
        // keeps one task's alarm from replacing another's. cancelAlarm rebuilds the same intent so
        // that it matches.
        Intent intent = new Intent(task.getKey());
        intent.putExtra("TASK_EXTRA", task.taskId);
        return PendingIntent.getBroadcast(CoreMediator.getContext(), 1, intent,
                0);
    }

    private void restartExecutor() {
        // Only runnables still waiting in the queue are cancelled here. Runnables that are already
        // running only get the interrupt from shutdownNow.
        AutoTestRunnable[] queuedArr = new AutoTestRunnable[taskQueue.size()];
        taskQueue.toArray(queuedArr);
        // connect internal interrupt where possible to terminate the active
        // runnable
        synchronized (this) {
            for (AutoTestRunnable runnable : queuedArr) {
                cancelWorker(runnable);
            }
        }
        // a shut down executor cannot be reused, therefore a new
        // executor is created
        executor.shutdownNow();
        // The new executor starts with an empty queue. Tasks drained by shutdownNow are dropped,
        // not carried over.
        initExecutor();
    }

    /**
     * Look for a running task that prevents new task initialization.
     * 
     * @return task or null
     */
    private AutoTask findBlockingTask() {
        // A task blocks from onTaskStarted, which sets running, until onTaskAborted or
        // onTaskFinished sets finished.
        if (config != null && config.tasks != null && !config.tasks.isEmpty()) {
            for (AutoTask task : config.tasks) {
                if (task.running && !task.finished) {
                    return task;
                }
            }
        }
        return null;
    }

    private void clearListeners() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
    }

    private void recordStop(AutoTask task) {
        // A stop also refreshes startTimestamp, so getState measures the time since the latest
        // start or stop of any task.
        startTimestamp = Clock.elapsedRealtime();
        PrefsEditor editor = new PrefsEditor();
        // The key is per task type, not per task. Tasks of the same type overwrite each other's
        // value.
        editor.putLong(task.type.toString() + stopTsKey, Clock.now());
        editor.applyChanges();
    }

    private void acquireWakeLock() {
        try {
            PowerProvider powerMan = DeviceInfo.getPowerProvider();
            // Any lock from an earlier call is released first. This keeps at most one lock held,
            // with each acquire matched by one release.
            releaseWakeLock();
            if (wakeLock == null) {
                wakeLock = powerMan.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK, "APC Sequence Wakelock");
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
            // If the power service fails, the error is logged and the scheduler runs on without a
            // lock; the caller is not aborted.
            CoreMediator.logException(e);
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Configure the auto test configuration. If an auto test sequence is marked active, the new
     * configuration gets {@code autostart} enabled, <br>
     * otherwise it inherits the flag of a current configuration with tasks.<br>
     * A running auto test is stopped first via {@link #stopAll(boolean)}.
     * 
     * @param config
     *            the new configuration
     */
    void setConfig(AutoTestConfig config) {
        if (config == null) {
            return;
        }
        // The previous session is stopped while this.config still points to the old config.
        // stopAll uses it to cancel the old alarms and release the old lock.
        stopAll(false);
        
        // keep autostart enabled while a sequence is marked active
        if (AppPrefs.isAutotestSequenceActive()) {
            config.autoStart = true;
        }
        // inherit the "continue" flag
        else if (this.config != null && !this.config.tasks.isEmpty()) {
            config.autoStart = this.config.autoStart;
        }
        // assign the new config
        this.config = config;
        this.config.save();

        // update the task logger
        taskLog.config = this.config;
    }

    /**
     * Called when a task execution has been aborted, i.e. cancelled or otherwise stopped before
     * finish.
     * 
     * @param task
     *            aborted task
     */
    @Override
    public void onTaskAborted(AutoTask task) {
        // Order matters here. Listeners see the task before it is marked finished, and the log
        // entry is built from details before reset().
        if (taskLog == null) {
            return;
        }
        if (task == null) {
            return;
        }
        // inform attached listeners
        notifyListeners(TaskListener.Event.TASK_ABORTED, task);
        task.finished = true;
        task.details.update(task);
        // add the entry into the log
        taskLog.addEntry(task.details);
        Logger.log("RO.AutoTestController", "task aborted - addLogEntry: "
                + task.details.toSemicolonText());
        task.reset();
        // In queued mode the chain advances only from onTaskAborted and onTaskFinished. If
        // neither runs for a task, no further alarm is set.
        if (config.queuedExecution) {
            scheduleNextTask(task);
        }
        recordStop(task);
        releaseForTask(task, config);
        if (resultListener != null) {
            resultListener.recordOutcome(task, TaskCounter.Outcome.FAIL);
        }
    }

    /**
     * Called when a task execution has successfully finished.
     * 
     * @param task
     *            finished task
     */
    @Override
    public void onTaskFinished(AutoTask task) {
        // These are the same steps as onTaskAborted, except the outcome is counted as SUCCESS.
        if (taskLog == null) {
            return;
        }
        if (task == null) {
            return;
        }
        // inform attached listeners
        notifyListeners(TaskListener.Event.TASK_FINISHED, task);
        task.finished = true;
        task.details.update(task);
        // add the entry into the log
        taskLog.addEntry(task.details);
        Logger.log("RO.AutoTestController", "task finished - addLogEntry: "
                + task.details.toSemicolonText());
        task.reset();
        if (config.queuedExecution) {
            scheduleNextTask(task);
        }
        recordStop(task);
        releaseForTask(task, config);
        if (resultListener != null) {
            resultListener.recordOutcome(task, TaskCounter.Outcome.SUCCESS);
        }
    }

    /**
     * Receives the intent when the task is to be started.
     * 
     * @param context
     *            the context
     * @param intent
     *            the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (!hasTaskAction(action)) {
                return;
            }
            Logger.log("RO.AutoTestController", "received intent: " + action);
            // Only intents built by createAlarmIntent carry this extra, so the default of 0 is
            // never read.
            if (!intent.hasExtra("TASK_EXTRA")) {
                return;
            }
            long targetTaskId = intent.getLongExtra("TASK_EXTRA", 0);
            AutoTask task = findTaskById(targetTaskId);
            if (task == null) {
                return;
            }

            // start not allowed
            if (!isAllowedAt(Clock.now())) {
                // The task is logged and counted as FAIL while the config is still in place.
                // stopAll(true) then drops the config, so no later alarm restarts the session.
                onTaskAborted(task);
                stopAll(true);
                return;
            }

            AutoTestRunnable runnable = null;
            // The lock is taken before the type switch, so also for UNDEFINED and unknown types,
            // which get no runnable.
            acquireForTask(task, config);
            switch (task.type) {
            case UNDEFINED:
                releaseForTask(task, config);
                break;
            case AUTOSPEEDTEST:
                task.details = new ImmediateTest(task);
                // A task that is already running or is blocked is logged as aborted, and no
                // runnable is created.
                if (!prepareTask(task)) {
                    onTaskAborted(task);
                } else {
                    runnable = new ThreadedTest(this, task);
                }
                break;
            case CALLEVENT:
                task.details = new CallTaskInfo(task);
                if (!prepareTask(task)) {
                    onTaskAborted(task);
                } else {
                    runnable = new WeakTaskHolder(this, task, taskLog);
                }
                break;
            case DATA_TRANSMISSION_TASK:
                task.details = new CallReport(task);
                if (!prepareTask(task)) {
                    onTaskAborted(task);
                } else {
                    runnable = new WeakConditionTaskHolder(this,
                            task);
                }
                break;
            default:
                task.details = new CallReport(task);
                releaseForTask(task, config);
                break;
            }
            
            // attach the runnable to the finishable task
            task.cancelHandle = runnable;
            // execute task
            if (runnable != null) {
                executor.execute(runnable);
            }
            if (!config.queuedExecution) {
                // Without queued execution, each trigger that passes the start check re-arms its
                // own task, whatever the outcome. Tasks therefore repeat every execPeriod
                // independently.
                scheduleDelayedAlarm(task);
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Remove the scheduled alarm for a certain task.
     * 
     * @param task alarm information
     */
    private void cancelAlarm(AutoTask task) {
        PendingIntent intent = createAlarmIntent(task);
        AlarmScheduler alarmManager = DeviceInfo.getAlarmScheduler();
        if (intent != null) {
            alarmManager.cancelAlarm(intent);
        }
        Logger.log("RO.AutoTestController", "canceled alarm for task: " + task.type.toString());
    }

    /**
     * Store the current time for a task type.
     * 
     * @param task task information
     */
    private void recordStart(AutoTask task) {
        startTimestamp = Clock.elapsedRealtime();
        PrefsEditor editor = new PrefsEditor();
        editor.putLong(task.type.toString() + startTsKey, Clock.now());
        editor.applyChanges();
    }

    /**
     * Set a delayed alarm for a task.
     * 
     * @param task the pending task that is to be stored and triggered by an alarm
     */
    private void scheduleDelayedAlarm(AutoTask task) {
        long delay = task.execPeriod;
        Clock.setAlarm(createAlarmIntent(task), delay); // start
        Logger.log("RO.AutoTestController", "alarm  for delayed event set");
    }

    /**
     * Unregister the single {@link BroadcastReceiver} of this class.
     */
    private void unregister() {
        try {
            if (context != null) {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, for example when stopAll runs before start. That case is logged and
                // ignored.
                context.unregisterReceiver(this);
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Schedule the task that follows the given one in a queued sequence.
     * 
     * @param task
     *            the finished task
     */
    private void scheduleNextTask(AutoTask task) {
        if (task == null || config == null || config.tasks == null
                || config.tasks.isEmpty()) {
            return;
        }
        List<AutoTask> tasks = config.tasks;
        // get the index of the old task in the list
        int index = tasks.indexOf(task);

        // determine the next task based on the reference task index
        if (index == tasks.size() - 1) {
            // After the last task the sequence wraps to the first, so a queued session loops until
            // it is stopped. With a one-task list, the same task is re-armed.
            scheduleDelayedAlarm(tasks.get(0));
        } else {
            scheduleDelayedAlarm(tasks.get(index + 1));
        }
    }

    /**
     * Remove stored timestamps for starting a task handler.
     */
    private void resetTimestamps() {
        // A value of 0 makes getState report NOT_INITIATED until the next start or stop event.
        startTimestamp = 0;
        PrefsEditor editor = new PrefsEditor();
        // Keys are cleared for every type, not only for the configured ones.
        for (TaskType type : TaskType.values()) {
            editor.putLong(type.toString() + startTsKey, 0);
            editor.putLong(type.toString() + stopTsKey, 0);
            editor.applyChanges();
        }
    }

    /**
     * Called when the task is about to start.
     * 
     * @param task
     *            class defining the task details
     */
    @Override
    public void onTaskStarted(AutoTask task) {
        if (task == null) {
            return;
        }
        // inform attached listeners
        notifyListeners(TaskListener.Event.TASK_STARTED, task);
        // From here the task blocks others in queued mode until onTaskAborted or onTaskFinished
        // sets finished.
        task.running = true;
        task.details.update(task);
        Logger.log("RO.AutoTestController",
                "task started: " + task.details.toSemicolonText());
        recordStart(task);
        if (resultListener != null) {
            resultListener.recordOutcome(task, TaskCounter.Outcome.ATTEMPT);
        }
    }

    /**
     * Activate the auto test.
     * 
     * @return true if auto test has been started
     */
    boolean start() {
        if (config == null) {
            return false;
        }
        if (!isAllowedAt(Clock.now())) {
            return false;
        }
        if (config.tasks == null) {
            return false;
        }
        List<AutoTask> tasks = config.tasks;
        if (tasks.isEmpty()) {
            return false;
        }
        // register the action key
        registerTaskActions(tasks);

        acquireIfNeeded(config);
        // initialize the alarm manager to trigger tasks
        if (config.queuedExecution) {
            // In queued mode only the first task is armed. The rest follow through
            // scheduleNextTask.
            scheduleDelayedAlarm(tasks.get(0));
        } else {
            for (AutoTask task : tasks) {
                scheduleDelayedAlarm(task);
            }
        }
        taskLog.setConfigSummary(config.describe());
        // This gives getState a base time and stores the current time as both start and stop for
        // each task type.
        for (AutoTask task : tasks) {
            recordStart(task);
            recordStop(task);
        }
        return true;
    }

    /**
     * Prepare the task for start.
     * 
     * @param task
     *            task information
     * @return true if it can be started immediately
     */
    private boolean prepareTask(AutoTask task) {
        boolean queued = (config != null && config.queuedExecution);

        if (task.running) {
            return false;
        }
        // Without queued execution tasks may overlap. Only a re-trigger of a task that is still
        // running is refused.
        if (!queued) {
            return true;
        }
        AutoTask blockingTask = findBlockingTask();
        if (blockingTask == null) {
            return true;
        }
        // The blocking task is recorded in the details for the log row, and the task state becomes
        // BLOCKED.
        task.details.category = blockingTask.type;
        task.details.sequence = blockingTask.taskId;
        task.state = TaskStatus.BLOCKED;
        return false;
    }

    /**
     * Clear all task configurations. Does not terminate an active task.
     */
    void reset() {
        if (config != null) {
            config.clear();
        }
        AppPrefs.setAutotestCfg("");
    }

    /**
     * Evaluate the state of the scheduler. <br>
     * One may use this to detect inoperative execution.
     * 
     * @return {@link State}
     */
    State getState() {
        if (config == null || startTimestamp == 0) {
            return State.NOT_INITIATED;
        }
        long runTime = config.getTotalDuration();
        long delta = Clock.elapsedRealtime() - startTimestamp;
        // Example: a total duration of 60000 gives a limit of 75000. Once 75000 or more has passed
        // since the last event, the state is SUSPENDED. abs also covers a base time later than
        // now.
        if (Math.abs(delta) >= (long) (runTime * 1.25F)) {
            return State.SUSPENDED;
        }
        return State.ONGOING;
    }

    /**
     * Access the event and its start log collected during execution.
     * 
     * @return log containing event start and finish results
     */
    TaskLog getTaskLog() {
        return taskLog;
    }

    /**
     * Handles the wakelock state depending on configuration.
     * 
     * @param config test configuration
     */
    private void acquireIfNeeded(AutoTestConfig config) {
        if (config.acquireWakelock) {
            acquireWakeLock();
        }
    }

    /**
     * Release the wakelock if the configuration requests one.
     * 
     * @param config test configuration
     */
    private void releaseIfNeeded(AutoTestConfig config) {
        if (config.acquireWakelock) {
            releaseWakeLock();
        }
    }

    /**
     * Misc actions to finish a task.
     * 
     * @param task
     *            task when terminated
     * @param config
     *            associated configuration
     */
    private void releaseForTask(AutoTask task, AutoTestConfig config) {
        if (task.whitelisted && !config.acquireWakelock) {
            releaseWakeLock();
        }
    }

    /**
     * Test if an autotest sequence is allowed to start because of its autostart flag, the location
     * of the device and the execution period. <br>
     * Use at every call where {@link #setConfig(AutoTestConfig)} passes a configuration which can
     * have this property defined.
     * 
     * @param now current time
     * @param lat latitude of the device, -1 if unknown
     * @param lon longitude of the device, -1 if unknown
     * @return false if start is forbidden
     */
    boolean isStartAllowed(long now, double lat, double lon) {
        if (config == null) {
            // Every refusal is logged with its reason under the tag "sar".
            taskLog.addEntry(new CallReport("sar", "empty config"));
            return false;
        }
        long endTimestamp = config.getEndTime();
        GeoBoxes.GeoBox bbox = null;
        // -1 marks an unknown position. In that case the area check is skipped rather than failed.
        if (config.hasBoundingArea() && lat != -1.0
                && lon != -1.0) {
            bbox = config.boundingArea;
        }
        // autoStart is checked before both area and time.
        if (!config.autoStart) {
            taskLog.addEntry(new CallReport("sar", "no autostart"));
            return false;
        }
        if (bbox != null && !GeoBoxes.containsPoint(lat, lon, bbox)) {
            taskLog.addEntry(new CallReport("sar",
                    "location fail lat: " + lat + " lon: " + lon));
            return false;
        }
        // The period applies only when both bounds are positive. Start is inclusive and end is
        // exclusive: for example, start 1000 and end 2000 allow now from 1000 to 1999.
        boolean timespanValid = config.startTimestamp > 0 && endTimestamp > 0;
        boolean valid = true;
        if (timespanValid) {
            valid = config.startTimestamp <= now && now < endTimestamp;
            if (!valid) {
                taskLog.addEntry(new CallReport("sar",
                        "out of execution period: " + DateFormatter.formatTimestamp(now)));
            }
        }
        // either no execution period was set or the specific span check is OK
        return !timespanValid || valid;
    }

    /**
     * Cancel everything.
     * @param force delete the current config to prevent restart
     */
    void stopAll(boolean force) {
        // When the config has no tasks, nothing is torn down, including the receiver and the
        // executor.
        if (config == null) {
            return;
        }
        List<AutoTask> tasks = config.tasks;
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        for (AutoTask task : tasks) {
            cancelAlarm(task);
        }
        // After this, no task broadcast reaches onReceive until start registers the receiver
        // again.
        unregister();
        clearListeners();
        if (force) {
            reset();
        }
        resetTimestamps();
        releaseIfNeeded(config);
        restartExecutor();
    }

    /**
     * Register the intent target for the tasks, which must be distinct for every one.
     * @param tasks tasks that will be registered
     */
    private void registerTaskActions(List<AutoTask> tasks) {
        // One filter holds every task key. Keys must differ, since hasTaskAction and the alarm
        // intents tell tasks apart by key alone.
        IntentFilter taskFilter = new IntentFilter();
        for (AutoTask task : tasks) {
            taskFilter.addAction(task.getKey());
        }
        if (context != null) {
            context.registerReceiver(this, taskFilter);
        }
    }

    /**
     * Cancel the task with whatever possible. Logs and consumes occurrences of
     * {@link Throwable}.
     * 
     * @param runnable runnable to cancel
     */
    private void cancelWorker(AutoTestRunnable runnable) {
        try {
            // Throwable is caught, not just Exception, so one failing runnable cannot stop the
            // loop in restartExecutor from cancelling the rest.
            runnable.cancel();
        } catch (Throwable throwable) {
            CoreMediator.logThrowable(throwable);
        }
    }

    private boolean hasTaskAction(String action) {
        if (config == null || config.tasks == null || config.tasks.isEmpty()) {
            return false;
        }
        for (AutoTask task : config.tasks) {
            if (task.getKey().equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find the target task defined by its id as used in the {@link Intent} extra.
     * 
     * @param taskId extra with {@link Intent}
     * @return the task or null
     */
    AutoTask findTaskById(long taskId) {
        if (config == null || config.tasks == null || config.tasks.isEmpty()) {
            return null;
        }
        for (AutoTask task : config.tasks) {
            // Returns the first task whose id matches.
            if (task.taskId == taskId) {
                return task;
            }
        }
        return null;
    }

    /**
     * Notify about the progress of a task.
     * 
     * @param task set of definitions that identify the task
     */
    @Override
    public void onTaskProgress(AutoTask task) {
        if (task != null) {
            notifyListeners(TaskListener.Event.TASK_PROGRESS, task);
        }
    }

    /**
     * Distribute the task start, finish, abortion and progress event to the listeners.
     * @param event the event that happened
     * @param task the task that is associated with the event
     */
    private void notifyListeners(TaskListener.Event event, AutoTask task) {
        // Each event goes to the callback of the same name.
        synchronized (listenerLock) {
            if (!listeners.isEmpty()) {
                for (TaskListener listener : listeners) {
                    switch (event) {
                    case TASK_ABORTED:
                        listener.onTaskAborted(task);
                        break;
                    case TASK_FINISHED:
                        listener.onTaskFinished(task);
                        break;
                    case TASK_PROGRESS:
                        listener.onTaskProgress(task);
                        break;
                    case TASK_STARTED:
                        listener.onTaskStarted(task);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Assign the counter of module results to the scheduler so it can update the data for each
     * started event.
     * 
     * @param counter
     *            result log
     */
    void setResultListener(TaskCounter counter) {
        resultListener = counter;
    }

    /**
     * Optional methods to acquire resources before start.
     * 
     * @param task
     *            given task
     * @param config
     *            associated configuration
     */
    private void acquireForTask(AutoTask task, AutoTestConfig config) {
        // A whitelisted task takes the lock even when the config does not ask for one.
        // releaseForTask releases it for exactly that combination.
        if (task.whitelisted) {
            acquireWakeLock();
        } else if (config.acquireWakelock) {
            acquireWakeLock();
        }
    }
}
