package app.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;
import app.prefs.PrefsEditor;
import app.system.api.AlarmScheduler;

import com.tm.netperform.ByteUtils;
import com.tm.netperform.IntentExtras;
import com.tm.netperform.Logger;
import com.tm.tasks.ActionDescription;
import com.tm.tasks.EventRule;
import com.tm.tasks.EventTask;
import com.tm.tasks.NotificationConfig;
import com.tm.tasks.RuleStore;
import com.ixvoza.netperform.event.NetPerformEvent;
import com.ixvoza.netperform.event.NetPerformEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * TMEventEngine responds to server tasks defining whether a notification should be displayed to the user.
 * Incoming events are checked against the rule of the matching task; validated events are passed to the
 * registered listeners, either at once or delayed by an alarm.
 */
public class EventEngine extends BroadcastReceiver implements Handler.Callback {
    /**
     * Every log line of this engine carries this tag.
     */
    private static final String TAG = "TMEventEngine";
    private static final String EVENT_TASK = "event_task";
    private static final String LOG_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss ZZZZ";
    private static final String TM_EVENT_DELAYED = "TM_EVENT_DELAYED";
    private static final String TM_EVENT_DELAYED_EXTRA = "TM_EVENT_DELAYED_EXTRA";
    /**
     * The lock is static, so all engines share it. notifyListeners walks the listener list only
     * while holding it, so code that changes the list needs the same lock.
     */
    private static final Object lock = new Object();
    private final ArrayList<NetPerformEventListener> listeners = new ArrayList<NetPerformEventListener>();
    private PowerManager.WakeLock wakeLock;
    private Handler handler;
    private RuleStore ruleStore;
    private List<NetPerformEvent> pendingEvents = new ArrayList<NetPerformEvent>();
    /**
     * Only msUntilHourWindow uses this calendar. That method resets the calendar to the current
     * time on every call, so no state carries over between calls.
     */
    private Calendar c;

    /**
     * The Handler is built with the calling thread's Looper, so this constructor has to run on a
     * thread that has one. The receiver registered here is what lets alarms from scheduleAlarm
     * reach onReceive.
     */
    EventEngine() {
        handler = new Handler(this);
        ruleStore = CoreMediator.getInstance().getRuleStore();
        c = Calendar.getInstance();
        c.setTimeInMillis(Clock.now());
        final IntentFilter filter = new IntentFilter();
        // This prefixed action string must match the one in onReceive and createAlarmIntent, or
        // delayed events are never delivered.
        filter.addAction(ByteUtils.prefixWithDeviceId(TM_EVENT_DELAYED));
        CoreMediator.getContext().registerReceiver(this, filter);
    }

    /**
     * Handles a time based event.
     * If the rule of the matching task is valid, the event is scheduled with
     * {@link EventEngine#scheduleEvent(EventTask, EventRule)} and, if the rule defines a retry delay,
     * the event is sent again after that delay.
     *
     * @param eventType {@link CallEvent} the received event.
     */
    private void handleTimeEvent(CallEvent eventType) {
        Logger.log(TAG, "handle time event: " + eventType.type.toString());

        // The ordinal is matched as text against the rule id. An event with ordinal 1 only finds a
        // task whose rule id is "1".
        final EventTask task = findTask(EVENT_TASK, eventType.typeOrdinal);
        if (task != null && task.enabled && task.active && !task.isExpired()) {
            Logger.log(TAG, "task received");
            Logger.log(TAG, "message transmitted");
            final EventRule rule = task.rule;
            if (checkRule(task, rule)) {
                Logger.log(TAG, "Event valid");
                scheduleEvent(task, rule);
                if (rule.retryDelay > 0) {
                    // Removing the old message first keeps at most one retry per event type in the
                    // queue. While that retry waits, sendEvent drops new time events of the same
                    // type.
                    handler.removeMessages(eventType.typeOrdinal);
                    // The retry delay is in seconds. A value of 300 becomes 300000 ms.
                    handler.sendEmptyMessageDelayed(eventType.typeOrdinal, rule.retryDelay * 1000L);
                    Logger.log(TAG, "Event retransmission");
                }
            }
        }
    }

    /**
     * Handles a redialing event.
     * The call duration and time span given with the event are checked against the rule of the matching task;
     * if it is valid, the event is scheduled with {@link EventEngine#scheduleEvent(EventTask, EventRule)}.
     *
     * @param eventType {@link CallEvent} the received event.
     */
    private void handleRedialEvent(CallEvent eventType) {
        Logger.log(TAG, "handle redial event: " + eventType.type.toString());
        // If the event has no extras, both values stay 0. A rule with a minCallDuration above 0
        // then rejects the event.
        int event_callDur = 0;
        int event_callTimeout = 0;

        final Bundle extras = eventType.extras;
        if (extras != null) {
            event_callDur = extras.getInt("CALL_DUR", 0);
            event_callTimeout = extras.getInt("CALL_TIMESPAN", 0);
        }

        final EventTask task = findTask(EVENT_TASK, eventType.typeOrdinal);

        if (task != null && task.enabled && task.active && !task.isExpired()) {
            final EventRule rule = task.rule;
            if (checkRedialWindow(task, rule, event_callDur, event_callTimeout)) {
                scheduleEvent(task, rule);
            }
        }
    }


    /**
     * Passes an Event to the event engine's message queue.
     * Events are queued and processed sequentially.
     *
     * @param event {@link CallEvent} the received event.
     */
    void sendEvent(final CallEvent event) {
        final Handler handler = this.handler;
        if (handler != null) {
            final Message message = new Message();
            message.what = event.typeOrdinal;

            Bundle extras = event.extras;
            if (extras != null) {
                message.setData(extras);
            }

            // At most one time event per type waits in the queue, and that includes the retry
            // queued by handleTimeEvent.
            if (event.type == CallEvent.EventType.TIME_EVENT && handler.hasMessages(event.typeOrdinal)) {
                return;
            }
            Logger.log(TAG, "Send event to engine: " + event.type.toString());
            handler.sendMessage(message);
        }
    }

    /**
     * Processes the queued events.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            // msg.what is used as an index into the enum values, so it must be a valid ordinal. An
            // out-of-range value throws, and the catch below logs it.
            CallEvent.EventType type = CallEvent.EventType.values()[msg.what];
            // getData never returns null; it creates an empty Bundle when no data was set.
            final Bundle extras = msg.getData();

            switch (type) {
                case TIME_EVENT:
                    handleTimeEvent(new CallEvent(type, extras));
                    break;
                case REDIALING_EVENT:
                    handleRedialEvent(new CallEvent(type, extras));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
        // Returning false also hands the message to Handler.handleMessage. That method does
        // nothing for a plain Handler.
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals(ByteUtils.prefixWithDeviceId(TM_EVENT_DELAYED)) &&
                    intent.hasExtra(TM_EVENT_DELAYED_EXTRA)) {

                Logger.log(TAG, "received alarm");

                // The wake lock keeps the CPU running while listeners handle the alarm broadcast.
                acquireWakeLock();

                final NetPerformEvent event = (NetPerformEvent) IntentExtras.getExtra(intent, TM_EVENT_DELAYED_EXTRA);
                notifyListeners(event);
                releaseWakeLock();
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    private void scheduleEvent(final EventTask task, final EventRule rule) {
        final NetPerformEvent event = buildEvent(task.notification);
        if (event != null) {
            // The delay is the larger of the wait until the hour window and the rule delay. For
            // example, at 07:30 with a 9–17 window and a 30 minute delay, the window wait is
            // 5400000 ms and the rule delay is 1800000 ms, so 5400000 ms is used. Only a time
            // inside the window combined with delayMinutes 0 delivers at once.
            final long delayForDay = msUntilHourWindow(rule.startHour, rule.endHour);
            final long max = Math.max(delayForDay, rule.delayMinutes * 60000L);

            Logger.log(TAG, "delayForDay: " + delayForDay + " max: " + max + " rule.delay: " + rule.delayMinutes);
            if (max > 0) {
                scheduleAlarm(event, max);
                // The event is kept so that unregister can cancel its alarm. The contains check
                // relies on the event's equals.
                if (!pendingEvents.contains(event)) {
                    pendingEvents.add(event);
                }
            } else {
                // releaseWakeLock below is also called when no lock was taken; it only releases a
                // lock that is not null.
                if (CoreMediator.getEventDispatcher().getState() == StateMachine.State.ACTIVE) {
                    acquireWakeLock();
                }
                notifyListeners(event);
                releaseWakeLock();
            }
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Returns the first enabled task of the given type whose rule id equals the decimal form of
     * id, or null if there is none. Every listed task must have a non-null taskType and rule.
     */
    private EventTask findTask(final String tag, final int id) {
        if (ruleStore != null) {
            final List<EventTask> tasks = ruleStore.getTasks(Clock.now());
            if (!tasks.isEmpty()) {
                for (EventTask task : tasks) {
                    if (task != null && task.taskType.equals(tag) && task.enabled && task.rule.id.equals(String.valueOf(id))) {
                        return task;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any earlier lock is released first, so this engine holds at most one partial wake lock at a
     * time.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = DeviceInfo.getPowerProvider().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TMEventEngine Wakelock");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Sets a one shot alarm that broadcasts the event after the given delay.
     *
     * @param event   the {@link NetPerformEvent} to process
     * @param timeout the milliseconds until the event will be processed.
     */
    private void scheduleAlarm(final NetPerformEvent event, final long timeout) {
        final PendingIntent pintent = createAlarmIntent(event);
        Clock.setAlarm(pintent, timeout);
    }

    /**
     * Checks the event counters of a task against its rule.
     *
     * @param task the task whose counters are checked
     * @param rule The specific {@link EventRule} data set
     * @return true, if the rule has been validated.
     */
    private boolean checkRule(EventTask task, EventRule rule) {
        // The event counter must reach maxEvents; only then does the ro counter advance. Example
        // with maxEvents 3 and roLimit 2: events 1 and 2 fail, and event 3 passes with the ro
        // count at 1. Events 4 and 5 fail. Event 6 reaches the ro limit, so the task is reset and
        // the event fails. Both counters are stored in prefs under the task's countPrefix.
        boolean eventOk = checkEventCountReached(task.countPrefix, rule.maxEvents);

        boolean eventRoValid = false;

        if (eventOk) {
            eventRoValid = checkRoEventCount(task.countPrefix, rule.roLimit);
        }

        // With roLimit 1, the task is reset on every call, even when the event count was not
        // reached.
        if (eventRoValid || rule.roLimit == 1) {
            task.reset();
        }

        return (eventOk && !eventRoValid);
    }

    /**
     * Creates the broadcast that delivers a delayed event.
     *
     * @param event the event carried by the broadcast
     * @return the broadcast {@link PendingIntent}
     */
    private PendingIntent createAlarmIntent(final NetPerformEvent event) {
        final String id = ByteUtils.prefixWithDeviceId(TM_EVENT_DELAYED);
        final Intent intent = IntentExtras.putExtra(new Intent(id), TM_EVENT_DELAYED_EXTRA, event);

        // PendingIntent matching ignores extras, so the request code taken from the event's hash
        // keeps events apart. This is why unregister can cancel an alarm from a newly built intent.
        // FLAG_UPDATE_CURRENT replaces the extra of an existing PendingIntent. API 31 and later require
        // a mutability flag; nothing fills this intent in later, so it is immutable.
        return PendingIntent.getBroadcast(CoreMediator.getContext(), event.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Checks if the event has occurred the required number of times.
     * The counter is stored and reset once the required number is reached.
     *
     * @param prefix prefix of the stored counter
     * @param max    the amount of times events should occur to be validated.
     * @return true if the events happen the correct amount of times.
     */
    private boolean checkEventCountReached(final String prefix, final int max) {
        // With a max of 0 or 1, every event passes and the stored count is left untouched.
        final String key = prefix + "_tmEventCount";
        if (max <= 1) {
            return true;
        }

        boolean valid;
        int count = AppPrefs.getInt(key, 0);
        count++;

        // With a max of 3, the stored count goes 1, 2, and then on the third event resets to 0 and
        // passes.
        if (count < max) {
            valid = false;
        } else {
            valid = true;
            count = 0;
        }

        final PrefsEditor editor = new PrefsEditor();
        editor.putInt(key, count);
        editor.applyChanges();

        return valid;
    }

    /**
     * Checks a redialing event against the call limits of the rule and the event counters of the task.
     *
     * @param task            the task whose counters are checked
     * @param rule            the rule holding the call limits
     * @param event_callDur   Duration of the last phone call.
     * @param event_callRetry Time span until the redial attempt.
     * @return true if the event is valid.
     */
    private boolean checkRedialWindow(EventTask task, EventRule rule, int event_callDur, int event_callRetry) {
        // All limits are inclusive. Counters only advance for events that pass these limits.
        final boolean timesCorrect = event_callDur >= rule.minCallDuration &&
                event_callDur <= rule.maxCallDuration &&
                event_callRetry <= rule.maxCallTimespan;
        if (!timesCorrect) {
            return false;
        }
        boolean eventOk = checkEventCountReached(task.countPrefix, rule.maxEvents);
        boolean eventRoValid = false;
        if (eventOk) {
            eventRoValid = checkRoEventCount(task.countPrefix, rule.roLimit);
        }

        if (eventRoValid || rule.roLimit == 1) {
            task.reset();
        }

        return (timesCorrect && eventOk && !eventRoValid);
    }

    private void notifyListeners(NetPerformEvent event) {
        // Listeners run on the calling thread while the lock is held.
        synchronized (lock) {
            for (final NetPerformEventListener listener : listeners) {
                listener.onValidatedEvent(event);
            }
        }
    }

    /**
     * Returns true when the limit is reached. A limit of 1 or less never fires and stores nothing.
     */
    private boolean checkRoEventCount(final String prefix, final int max_ro) {
        final String key = prefix + "_roEventCount";
        if (max_ro <= 1) {
            return false;
        }
        boolean valid;
        int count = AppPrefs.getInt(key, 0);
        count++;
        if (count < max_ro) {
            valid = false;
        } else {
            count = 0;
            valid = true;
        }

        final PrefsEditor editor = new PrefsEditor();
        editor.putInt(key, count);
        editor.applyChanges();
        return valid;
    }

    /**
     * The window runs from startHour:00 to endHour:00 today, and both ends count as open. For
     * example, at 18:20 with a 9–17 window, the result is the wait until 09:00 tomorrow: 52800000
     * ms.
     */
    private long msUntilHourWindow(final int startHour, final int endHour) {
        long delayForDay;
        final SimpleDateFormat sdf = new SimpleDateFormat(LOG_TIME_FORMAT);
        long currentTime = Clock.now();
        c.setTimeInMillis(currentTime);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);

        Logger.log(TAG, "current: " + sdf.format(c.getTime()));
        c.set(Calendar.HOUR_OF_DAY, startHour);
        long startTime = c.getTimeInMillis();
        Logger.log(TAG, "start hour: " + sdf.format(c.getTime()));
        c.set(Calendar.HOUR_OF_DAY, endHour);
        long endTime = c.getTimeInMillis();
        Logger.log(TAG, "end hour: " + sdf.format(c.getTime()));

        if (currentTime <= endTime && currentTime >= startTime) {
            return 0;
        } else if (currentTime < startTime) {
            delayForDay = Math.abs(startTime - currentTime);
        } else {
            // The calendar still holds endHour at this point, so the start hour has to be set
            // again before moving to the next day.
            c.set(Calendar.HOUR_OF_DAY, startHour);
            c.add(Calendar.DAY_OF_YEAR, 1);
            delayForDay = Math.abs(c.getTimeInMillis() - currentTime);
        }

        return delayForDay;
    }

    /**
     * Builds a notification from server encoded text data.
     *
     * @param notification the notification text and metadata.
     * @return Initialized NetPerformEvent
     */
    private NetPerformEvent buildEvent(NotificationConfig notification) {
        NetPerformEvent event = null;
        // Only the "notif" kind produces an event. For any other kind, null is returned and
        // scheduleEvent does nothing. kind must not be null.
        if (notification != null && notification.kind.equals("notif")) {
            event = new NetPerformEvent();
            event.setType(NetPerformEvent.Type.NOTIFICATION);
            event.setNotificationTickerText(notification.tickerText);
            event.setNotificationTitle(notification.title);
            event.setNotificationSummary(notification.summary);
            event.setEventContent(notification.content);
            event.setNotificationToneEnabled(notification.toneEnabled);

            final ActionDescription actionDescription = notification.actionDescription;
            if (actionDescription != null) {
                event.setNotificationActionDescription(actionDescription);
            }
        }
        return event;
    }

    void unregister() {
        Logger.log(TAG, "unregister event engine");
        // Queued messages are removed per type; all pending alarms are cancelled afterwards and
        // pendingEvents is emptied.
        for (final CallEvent.EventType type : CallEvent.EventType.values()) {
            if (handler != null && handler.hasMessages(type.ordinal())) {
                handler.removeMessages(type.ordinal());

                Logger.log(TAG, "remove event from message queue: " + type.toString());
            }
        }
        if (!pendingEvents.isEmpty()) {
            for (final NetPerformEvent event : pendingEvents) {
                PendingIntent pintent = createAlarmIntent(event);

                AlarmScheduler alarm = DeviceInfo.getAlarmScheduler();
                if (pintent != null) {
                    alarm.cancelAlarm(pintent);
                }
                Logger.log(TAG, "canceled alarm for event: " + event.getType().toString());
            }
            pendingEvents.clear();
        }
        try {
            CoreMediator.getContext().unregisterReceiver(this);
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    /**
     * Registers a listener for validated events; adding the same listener twice has no effect.
     */
    public void addListener(NetPerformEventListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }
}
