/*
 * Runs one automated phone-call task. onStart checks permission and battery, registers a broadcast
 * receiver, applies volume settings and schedules start and stop broadcasts through pending
 * intents. The start broadcast checks the current call and service state and then dials the MO
 * number. A phone-state broadcast answers a ringing call from a listed MT number and schedules the
 * stop, and the stop broadcast hangs up and reports success. Service and call state arrive through
 * listeners added in the constructor and removed in onStop, and are kept in fields that the
 * receiver reads. Dialing and hanging up happen only on SDK 26 or lower; newer versions abort the
 * task.
 */
package app.autotest;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import app.autotest.CallConfig.CallType;
import app.core.CoreMediator;
import app.core.battery.BatteryStatus;
import app.event.monitor.CallStateListener;
import app.event.monitor.ServiceStateListener;
import app.event.monitor.TelephonyObservers;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.system.api.ResourceCounter;
import com.tm.netperform.Logger;

/**
 * Phone call initiator.
 * It accepts incoming calls regardless of platform supporting
 */
public class CallGenerator implements TaskWorkerCallback, ServiceStateListener, CallStateListener {
    /**
     * Ticket of the most recent outgoing call. It is static, so every instance shares it and
     * getLastCall can read it, and it is attached to both the call-start and call-end events.
     */
    private static CallTicket lastCall;

    private TaskLog callback;

    private CallConfig callConfig;

    private String[] mtNumbers;
    private String moNumber;

    private IntentFilter filter;

    private Context context;
    private TaskListener listener;
    private PendingIntent startIntent;
    private PendingIntent stopIntent;
    private final CallReceiver receiver = new CallReceiver();

    /**
     * Call length in milliseconds, derived at construction from the configured MO or MT duration
     * in seconds; for example, 30 becomes 30000.
     */
    private long durationMs;

    private AutoTask task;
    /**
     * Starts as a new ServiceState and is replaced by onServiceStateChanged; dialing requires it
     * to report STATE_IN_SERVICE.
     */
    private ServiceState serviceState = new ServiceState();
    /**
     * Last value from onCallStateChanged, used by handleCallState when the device's own reading is
     * not positive.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Requires task.callConfig to be set and task.details to be a CallTaskInfo, because both are
     * dereferenced and cast without checks. Stores the numbers for the chosen call type in the
     * details, builds the receiver filter and the start and stop pending intents, and registers
     * for call and service state updates, which onStop removes.
     */
    CallGenerator(TaskListener li, AutoTask t, TaskLog ac) {
        this.context = CoreMediator.getContext();
        this.task = t;
        this.listener = li;
        this.callback = ac;
        callConfig = task.callConfig;
        CallType callType = this.callConfig.getCallType();
        long msDur = callType == CallType.MO_CALL
                ? callConfig.getMoDuration() : callConfig.getMtDuration();
        durationMs = msDur * 1000; //from sec to ms
        mtNumbers = this.callConfig.getMtNumbers();
        moNumber = this.callConfig.getMoNumber();
        ((CallTaskInfo) task.details).numbers = callType ==
                CallType.MO_CALL ? new String[]{moNumber} : mtNumbers;
        // A single receiver handles phone-state changes as well as the app-defined start,
        // forced-start and stop actions.
        this.filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        this.filter.addAction("com.tm.qos.Callgenerator.start.force");
        this.filter.addAction("com.tm.qos.Callgenerator.start");
        this.filter.addAction("com.tm.qos.Callgenerator.stop");
        Intent startIntent = new Intent("com.tm.qos.Callgenerator.start");
        startIntent.setPackage(context.getPackageName());
        // Only the start intent carries the task id and start timestamp. They are read now, so
        // later changes to the details are not carried.
        putTaskExtras(startIntent);
        // Both pending intents use request code 1, but their different actions keep them distinct;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent.
        this.startIntent = PendingIntent.getBroadcast(context, 1, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stopIntent = new Intent("com.tm.qos.Callgenerator.stop");
        stopIntent.setPackage(context.getPackageName());
        this.stopIntent = PendingIntent.getBroadcast(context, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        TelephonyObservers r = CoreMediator.getInstance().getRequestCache();
        r.addListener((CallStateListener) this);
        r.addListener((ServiceStateListener) this);
        Logger.log("RO.CallGenerator", "CallGenerator(Context _ctx) called ");
    }//end method

    /**
     * Cancel call, finish the task.
     */
    private void abortCall() {
        // A failed unregister is tolerated because the receiver may never have been registered or
        // may already have been removed.
        try {
            this.context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {
            //it is ok to be unregistered in some scenarios,
            //do nothing and continue
        }
        if (task != null && this.listener != null) {
            task.state = TaskStatus.RUN_CONDITION_FAILED;
            this.listener.onTaskAborted(task);
        }
    }

    /**
     * Returns PASSED unless the CALL_PHONE permission is missing or the battery is below the
     * configured limit while not charging by AC, USB or wireless. A limit of -1 skips the battery
     * check. Example: limit 20, level 15 and unplugged gives FAILED_REASON_BATTERY_LEVEL; the same
     * level on USB power gives PASSED.
     */
    private TaskResult checkPreconditions() {
        if(!Clock.hasPermission(Manifest.permission.CALL_PHONE)){
            return TaskResult.FAILED_PERMISSION_REQUIRED;
        }
        int battLim = -1;
        if (this.callConfig != null) {
            battLim = this.callConfig.getBatteryLimit();
        }
        if (battLim == -1) {
            return TaskResult.PASSED;
        }

        BatteryStatus policy = CoreMediator.getInstance().getPolicy();
        int ps = policy.getPlugged();
        int bl = policy.getLevel();

        if (bl < battLim) {
            return (ps != BatteryManager.BATTERY_PLUGGED_AC
                    && ps != BatteryManager.BATTERY_PLUGGED_USB
                    && ps != BatteryManager.BATTERY_PLUGGED_WIRELESS)
                    ? TaskResult.FAILED_REASON_BATTERY_LEVEL
                    : TaskResult.PASSED;
        }
        return TaskResult.PASSED;
    }

    private void applyCallSettings() {
        // Each code in rcd is updated in array order with the same level and a third argument of
        // 0.
        ResourceCounter c = DeviceInfo.getResourceCounter();
        int rcd[] = {4, 8, 3, 5, 2, 1, 0};
        // muted calls set the level 0 on every listed channel
        int mute = 5;
        if (this.callConfig != null && this.callConfig.isMuted()) {
            mute = 0;
        }
        for (int i : rcd) {
            c.update(i, mute, 0);
        }
    }//end method

    /**
     * Stop call.
     */
    private void endCall() {
        // Hanging up happens only on SDK 26 or lower; above that the task is aborted instead.
        // Before the hang-up, the end time and battery level go into the details, and progress and
        // a call-end event are reported so listeners see the final values.
        if (DeviceInfo.getSdkVersion() <= 26) {
            if (task != null && task.details != null && task.details instanceof CallTaskInfo) {
                CallTaskInfo d = (CallTaskInfo) task.details;
                d.endTime = Clock.now();
                d.batteryEnd = DeviceInfo.getDeviceState().getBatteryLevel();
            }
            if (this.listener != null && task != null) {
                this.listener.onTaskProgress(task);
            }
            if (this.callback != null) {
                this.callback.logEvent(new CallEvent(CallEvent.EventType.APC_INVOKE_CALL_END, Clock.now(), lastCall));
            }
            DeviceInfo.getDeviceState().endCall();
        } else {
            abortCall();
            Logger.log("RO.CallGenerator", "Not able to end the call due to required SDK version");
        }
    }

    /**
     * Add task ID and TaskStart extras.
     */
    private void putTaskExtras(Intent intent) {
        intent.putExtra("CALL_INTENT_EXTRA_TASK_ID", task.taskId);
        intent.putExtra("CALL_INTENT_EXTRA_TASK_START_TS", task.details.startTime);
    }

    /**
     * With a null intent the ticket keeps its defaults. Otherwise it is marked AUTOMATIC, and a
     * missing extra yields 0 for the task id or the start time.
     */
    private CallTicket parseCallInfo(Intent intent) {
        CallTicket ticket = new CallTicket();
        if (intent != null) {
            ticket.type = CallTicket.TicketType.AUTOMATIC;
            ticket.taskId = intent.hasExtra("CALL_INTENT_EXTRA_TASK_ID")
                    ? intent.getLongExtra("CALL_INTENT_EXTRA_TASK_ID", 0) : 0;
            ticket.taskInit = intent.hasExtra("CALL_INTENT_EXTRA_TASK_START_TS")
                    ? intent.getLongExtra("CALL_INTENT_EXTRA_TASK_START_TS", 0) : 0;
        }
        return ticket;
    }//end method

    /**
     * Call has been completed successfully.
     */
    private void completeCall() {
        // Unregisters the receiver first so that no later broadcast reaches this instance. It then
        // marks success, notifies the listener and removes the state listeners through onStop.
        try {
            this.context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {
        }
        task.state = TaskStatus.SUCCESS;
        if (this.listener != null) {
            this.listener.onTaskFinished(task);
        }
        onStop();
    }//end method

    /**
     * Decides the outcome of the scheduled start. Example: the device reports 0 (idle) while the
     * listener last saw CALL_STATE_OFFHOOK, so the listener value is used and the task aborts.
     * With both idle and the service in service, the MO number is dialed; any other case aborts.
     */
    private void handleCallState(Intent intent) {
        int servState = this.serviceState.getState();
        int call_state = this.callState;
        int device_state = DeviceInfo.getTelephonyProvider().getCallState();
        // a positive value from the device takes precedence over the listener's call state
        if ((device_state > 0 ? device_state : call_state) != TelephonyManager.CALL_STATE_IDLE) {
            abortCall();
        } else if (servState == ServiceState.STATE_IN_SERVICE) {
            startOutgoing(this.moNumber, intent);
        } else {
            abortCall();
        }
    }

    /**
     * Acts only on RINGING broadcasts. For each configured MT number equal to the incoming number,
     * it sends a headset-hook key-up media-button broadcast and sets an exact wake-up alarm that
     * fires the stop intent durationMs later. A number listed twice repeats both.
     */
    private void answerIncomingCall(Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            for (String mtNumber : this.mtNumbers) {
                if (number.equals(mtNumber)) {
                    Intent button4Event = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                    button4Event.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                    this.context.sendOrderedBroadcast(button4Event, null);
                    DeviceInfo.getAlarmScheduler().setExact(AlarmManager.RTC_WAKEUP,
                            Clock.now() + durationMs, this.stopIntent);
                    Logger.log("RO.CallGenerator", "Accepted incoming call");
                }//end if,number is correct
            }//end for, numbers
        }//end if (incoming call)
    }

    /**
     * Cancellation goes through endCall, so it follows the same SDK rule as a normal stop.
     */
    @Override
    public void onCancel() {
        endCall();
    }

    public static CallTicket getLastCall() {
        return lastCall;
    }

    /**
     * Removes the call and service state listeners added in the constructor; the broadcast
     * receiver is not unregistered here.
     */
    @Override
    public void onStop() {
        TelephonyObservers r = CoreMediator.getInstance().getRequestCache();
        r.removeListener((CallStateListener) this);
        r.removeListener((ServiceStateListener) this);
    }//end method

    /**
     * On failed preconditions the task gets RUN_CONDITION_FAILED with the reason in task.result
     * and is reported aborted, without registering anything.
     */
    @Override
    public void onStart() {
        // check task conditions and permissions
        TaskResult result = checkPreconditions();
        if (result != TaskResult.PASSED) {
            if (task != null) {
                task.state = TaskStatus.RUN_CONDITION_FAILED;
                task.result = result;
                if (this.listener != null) {
                    this.listener.onTaskAborted(task);
                }
            }
            return;
        }
        try {
            // RECEIVER_NOT_EXPORTED exists from API 33, so it is passed only there, keeping the
            // receiver private to the app.
            if (DeviceInfo.getSdkVersion() >= 33) {
                this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.context.registerReceiver(receiver, filter);
            }
        } catch (IllegalArgumentException ignore) {
        }
        if (this.startIntent != null) {
            //schedule call start.
            try {
                applyCallSettings();
                // The stop alarm's argument exceeds the start alarm's by durationMs. onTaskStarted
                // is reported only after both alarms are set, and any failure here marks
                // INNER_EXCEPTION and aborts the task.
                Clock.setAlarm(this.startIntent,1);
                Clock.setAlarm(this.stopIntent,durationMs+1);
                if (this.listener != null) {
                    this.listener.onTaskStarted(task);
                }
            } catch (Exception e) {
                CoreMediator.logException(e);
                task.state = TaskStatus.INNER_EXCEPTION;
                if (this.listener != null) {
                    this.listener.onTaskAborted(task);
                }
            }
        }
    }//end onStart()

    /**
     * Start outgoing call.
     */
    private void startOutgoing(String number, Intent intent) {
        // On SDK 26 or lower it first saves a ticket built from the start intent's extras as the
        // static lastCall. It then records start time and battery in the details, logs a
        // call-start event and reports progress before dialing. Newer versions abort.
        if (DeviceInfo.getSdkVersion() <= 26) {
            CallTicket ticket = this.parseCallInfo(intent);
            CallTicket.save(ticket);
            lastCall = ticket;
            if (task != null && task.details != null && task.details instanceof CallTaskInfo) {
                CallTaskInfo d = (CallTaskInfo) task.details;
                d.startTime = Clock.now();
                d.batteryStart = DeviceInfo.getDeviceState().getBatteryLevel();
            }
            if (this.callback != null) {
                this.callback.logEvent(new CallEvent(CallEvent.EventType.APC_INVOKE_CALL_START, Clock.now(), lastCall));
            }
            if (this.listener != null && task != null) {
                this.listener.onTaskProgress(task);
            }
            DeviceInfo.getDeviceState().dial(number);
            Logger.log("RO.CallGenerator", "Started outgoing call, end in: " + durationMs / 1000 + " sec");
        } else {
            abortCall();
            Logger.log("RO.CallGenerator", "Not able to start the call due to required SDK version");
        }
    }//end method

    @Override
    public void onServiceStateChanged(ServiceState state) {
        // A null state is replaced with a new ServiceState, so handleCallState can read it without
        // a null check.
        if (state == null) {
            state = new ServiceState();
        }
        this.serviceState = state;
    }//end onServiceStateChanged

    @Override
    public void onCallStateChanged(int state, String number) {
        this.callState = state;
    }//end method

    final class CallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.log("RO.CallGenerator",
                        "CallReceiver: " + intent.getAction() + " ServiceState: " + serviceState.getState() + " CallState: " + callState);
                // A null action becomes empty, falls to the default code -1 and is ignored.
                final String action = intent.getAction() != null ? intent.getAction() : "";
                int code;
                switch (action) {
                    case "com.tm.qos.Callgenerator.start":
                        code = 1;
                        break;
                    case "com.tm.qos.Callgenerator.start.force":
                        code = 2;
                        break;
                    case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                        code = 0;
                        break;
                    case "com.tm.qos.Callgenerator.stop":
                        code = 3;
                        break;
                    default:
                        code = -1;
                        break;
                }//end switch
                // Code 0 answers incoming calls, 1 checks state before dialing, 2 dials without
                // the state check, and 3 hangs up and completes. Exceptions are logged, so a
                // failing broadcast does not propagate out of onReceive.
                switch (code) {
                    case 0:
                        answerIncomingCall(intent);
                        break;
                    case 1:
                        handleCallState(intent);
                        break;
                    case 2:
                        startOutgoing(moNumber, intent);
                        break;
                    case 3:
                        // endCall runs first, so the end time and battery are recorded before
                        // completeCall reports the task finished.
                        endCall();
                        completeCall();
                        Logger.log("RO.CallGenerator", "Ended call");
                        break;
                    default: //do nothing
                        break;
                }//end switch
            } catch (Exception e) {
                CoreMediator.logException(e);
            }
        }//end method

    }//end class
}//end class
