/*
 * Runs a started Android service that reacts to call-state intents (outgoing call, ringing,
 * off-hook, idle) and arms per-call alerts, hang-ups and redials. onStartCommand puts the service
 * in the foreground and passes outgoing, ringing and idle intents to a MessageHandler on a
 * HandlerThread. That handler calls handleIntent and stops the service when it returns true;
 * off-hook, cancel and periodic-alert actions run directly on the main thread. Call state, the
 * dialed number and the list of pending timer ids live in a separate preferences file wrapped by
 * the CallStateStore singleton, whose one editor all methods share and persist through
 * CallUtils.apply. Each timer is an exact alarm to CallTimerBR plus, on API 21 and up, two
 * JobScheduler jobs, and cancelAllAlarms removes them together.
 */
package com.MelviRex.CallTimerProLib.CallTimer;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.legacy.content.WakefulBroadcastReceiver;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MelviRex.CallTimerProLib.ActAdvancedSettings;
import com.MelviRex.CallTimerProLib.CallerIdRemover;
import com.MelviRex.CallTimerProLib.DialogAct.ActAirPlaneRedialDialog;
import com.MelviRex.CallTimerProLib.DialogAct.ActCountDownRedialDialog;
import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.usage.PlanManager.UsageTracker;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.lookup.NumberLookup.LookupException;
import com.MelviRex.CallTimerProLib.Utils.ads.CallAdsLoader;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.filter.CallFilter;
import com.MelviRex.CallTimerProLib.callerid.CallerIdLookup;
import com.MelviRex.CallTimerProLib.callerid.CallerIdManager;
import com.MelviRex.CallTimerProLib.usage.PlanManager.PlanLimits;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.CallTimerProLib.features.FeatureGate;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class CallTimerService extends Service {

    /**
     * Created in onCreate on the worker looper. Every intent passed through sendIntentMessage is
     * handled in order on that single thread, so outgoing, ringing and idle events never run at
     * the same time as each other.
     */
    private volatile MessageHandler messageHandler;
    /**
     * True between startForegroundMode and stopForegroundAndSelf. It is volatile because the main
     * thread sets it and the worker thread clears it when MessageHandler stops the service.
     */
    private volatile boolean isForeground;

    /**
     * Created in onCreate, so it posts to the main looper. The delayed caller-id overlay, its
     * removal broadcast and the service-state listener setup all run through it.
     */
    private Handler uiHandler;
    private CallLogObserver callLogObserver;
    private SharedPreferences preferences;
    private AppHelper errorReporter;
    /**
     * Looper of the worker HandlerThread. onDestroy quits it, so any intent messages still queued
     * at that point are dropped.
     */
    private volatile Looper workerLooper;
    /**
     * Stays null unless preference hangupMode_int was 1 when the service was created. The
     * airplane-mode check and the network-owner redial choice only apply in that mode, and a later
     * change to the preference takes effect only in a new service instance.
     */
    private CallTimerController hangupManager = null;

    @Override
    public void onCreate() {
        super.onCreate();

        errorReporter = AppHelper.getInstance(this);

        uiHandler = new Handler();

        //Proveedor de registros de llamadas
        callLogObserver = CallLogObserver.getInstance(this, uiHandler);
        callLogObserver.initialize();
        // Observes the whole call-log table without descendant notifications. onDestroy
        // unregisters this same observer, so the two calls must stay paired.
        callLogObserver.context.getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, false, callLogObserver);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getInt("hangupMode_int", 0) == 1) {
            hangupManager = CallTimerController.getInstance(this);
        }

        // One worker thread per service instance. Its looper is what MessageHandler runs on.
        HandlerThread thread = new HandlerThread("IntentService[CallTimerService]");
        thread.start();
        this.workerLooper = thread.getLooper();
        messageHandler = new MessageHandler(workerLooper);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        // Unregisters the observer, quits the worker looper and releases the controller. Scheduled
        // alarms and jobs are left in place, so timers set during a call still fire after the
        // service stops.
        super.onDestroy();

        callLogObserver.context.getContentResolver().unregisterContentObserver(callLogObserver);

        if (workerLooper != null) {
            workerLooper.quit();
        }

        if (hangupManager != null) {
            hangupManager.release();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start time only feeds the exit log text built at the end of this method.
        long start = System.currentTimeMillis();

        if(intent != null) {
            final String action = intent.getAction();
            if(action != null) {

                // Outgoing, ringing and idle follow one pattern: enter the foreground first, queue
                // the intent for the worker thread, then release any wake lock
                // WakefulBroadcastReceiver holds for this intent. The actual work happens later in
                // handleIntent.
                if (action.contentEquals("action_new_outgoing_call")) {

                    startForegroundMode();
                    sendIntentMessage(intent, startId);
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);

                } else if (action.contentEquals("action_phone_state_offhook")) {

                    // Only logs a mismatch between this event and TelephonyManager's current
                    // state; the branch goes on either way.
                    isCallStateCorrect(TelephonyManager.CALL_STATE_OFFHOOK);

                    // Guardar en preferencias estado TelephonyManager.CALL_STATE_OFFHOOK
                    CallStateStore callStateStore = CallStateStore.getInstance(this);
                    // Staged on the shared editor and persisted by the apply below, together with
                    // anything handleCallConnected stages. For direction 1 the caller-id overlay
                    // is asked to close; for direction 2 the connection checks run, guarded by
                    // kiocni so they happen once per call.
                    callStateStore.editor.putInt("klps", TelephonyManager.CALL_STATE_OFFHOOK);
                    // Dirección de la llamada: 1 entrante, 2 saliente
                    int callDirection = callStateStore.preferences.getInt("kcd", 0);

                    if (callDirection == 1) {
                        sendLocalBroadcast("actremcalid");
                    } else if (callDirection == 2) {
                        handleCallConnected();
                    }
                    CallUtils.apply(callStateStore.editor);

                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                    // An off-hook event alone does not keep the service alive. If no foreground
                    // work is in progress, this start request is stopped right away.
                    if (!this.isForeground) {
                        stopSelf(startId);
                    }

                } else if (action.contentEquals("action_state_ringing")) {

                    startForegroundMode();
                    sendIntentMessage(intent, startId);
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);

                } else if (action.contentEquals("action_phone_state_idle")) {

                    startForegroundMode();
                    sendIntentMessage(intent, startId);
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);

                } else if (action.contentEquals("action_cancel_all_alarms")) {

                    // Reached from both the foreground notification and the per-call alert
                    // notification. It cancels every recorded timer and the periodic alert, then
                    // stops the service for this start id.
                    this.cancelAllAlarms();
                    stopForegroundAndSelf(startId);

                } else if (action.contentEquals("action_cancel_alarm")) {

                    // Cancels a single timer by id, with 0 when the extra is missing. The service
                    // keeps running while other ids stay recorded.
                    final int hangupIntentPendingIntentId = intent.getIntExtra("hangup_intent_pending_intent_id", 0);

                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                    this.cancelAlarm(alarmManager, hangupIntentPendingIntentId);

                    if (!this.hasPendingAlarms()) {
                        stopForegroundAndSelf(startId);
                    }

                } else if (action.contentEquals("action_periodic_alert")) {

                    // The wake lock is created here, unacquired, and handed to HangupSoundAlert
                    // together with the bells sound URI and the main-thread handler.
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, action);
                    Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" +
                            R.raw.communication_double_bells);
                    HangupSoundAlert hangupSound = new HangupSoundAlert(this, preferences, wakeLock,
                            uiHandler, uri);
                    hangupSound.play();

                    // While a call is active the alert re-arms itself every 60 s. Example: with
                    // key_periodic_notifications at 300, the first bells ring 300 s after dialing,
                    // then every minute until the phone is idle.
                    if (CallUtils.getCallState(this) != TelephonyManager.CALL_STATE_IDLE) {
                        this.schedulePeriodicAlert(DateUtils.MINUTE_IN_MILLIS);
                    }

                    if (!this.hasPendingAlarms()) {
                        stopForegroundAndSelf(startId);
                    }

                }
                new StringBuilder("onStartCommand() EXIT ").append(action)
                        .append(" ").append(System.currentTimeMillis() - start).append("ms");
            }
        }

        // If the process is killed, the system does not recreate the service with a null intent.
        // Call state survives in the CallStateStore preferences instead.
        return START_NOT_STICKY;
    }

    /**
     * The start id rides in arg1 so MessageHandler can stop exactly this start request; the Intent
     * itself travels in obj.
     */
    private void sendIntentMessage(Intent intent, int startId) {

        Message message = messageHandler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        messageHandler.sendMessage(message);

    }

    /**
     * Guarded by isForeground, so repeated starts post the notification once. Tapping it sends
     * action_cancel_all_alarms. Its id also serves as the PendingIntent request code and is the
     * same id recordCallAndAlert notifies under to replace this placeholder text.
     */
    private void startForegroundMode() {

        if(!isForeground) {

            //Para poder cancelar las alarmas pendientes
            Intent appIntent = new Intent(this, CallTimerService.class);
            appIntent.setAction("action_cancel_all_alarms");
            PendingIntent appPendingIntent = PendingIntent.getService(this, R.id.notification_calltimer_active,
                    appIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ch_id_pe")
                    .setSmallIcon(R.drawable.ic_stat_notify_calltimer)
                    .setContentTitle(getString(R.string.appName))
                    .setContentText(getString(R.string.ellipses));
            notificationBuilder.setContentIntent(appPendingIntent);
            Notification notification = notificationBuilder.build();

            startForeground(R.id.notification_calltimer_active, notification);
            isForeground = true;

        }


    }

    private void stopForegroundAndSelf(int startId) {
        // stopSelfResult stops the service only if startId is the latest start request. The
        // foreground notification is removed and the flag cleared in any case, so the next
        // foreground action posts the notification again.
        stopSelfResult(startId);
        stopForeground(true);
        isForeground = false;
    }

    /*
     * Procesa en el hilo de trabajo los intents enviados desde onStartCommand.
     * Devuelve true si el servicio puede detenerse.
     */
    protected final boolean handleIntent(Intent intent) {
        new StringBuilder("onHandleIntent() ENTER mIsForeground = ").append(this.isForeground);

        boolean result = false;

        if(intent != null) {
            final String action = intent.getAction();
            if(action != null) {
                if (action.contentEquals("action_new_outgoing_call")) {

                    CallStateStore callStateStore = CallStateStore.getInstance(this);

                    // With the controller present and airplane mode on, the call is ended at once
                    // and a toast asks the user to call again. Nothing is recorded and no timer is
                    // armed for this call.
                    if ((hangupManager != null) && hangupManager.isAirplaneModeOn()) {

                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.toast_layout, null);

                        ImageView image = (ImageView) layout.findViewById(R.id.image);
                        image.setImageResource(R.drawable.ic_home);
                        TextView text = (TextView) layout.findViewById(R.id.text);
                        text.setText(R.string.RedialAirPlaneCallAgain); //Mostrar mensaje para llamar de nuevo

                        Toast toast = new Toast(this);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(layout);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();

                        CallTimerHelper.endCall(this);

                    } else {

                       // Timers from an earlier call are cleared only when the phone reports idle;
                       // if another call is still active, its timers are kept.
                       if(CallUtils.getCallState(this) == TelephonyManager.CALL_STATE_IDLE) {
                           this.cancelAllAlarms();
                       }

                        // Marcar en preferencias la llamada como saliente
                        callStateStore.editor.putInt("kcd", 2);

                        // Dropping kpna on any outgoing call closes the auto-answer window, so a
                        // later ring from that number is not answered automatically.
                        if(callStateStore.preferences.getString("kpna", "").length() > 0) {
                            callStateStore.editor.remove("kpna");
                        }

                        // -1 turns periodic alerts off. Any other value is seconds, e.g. 300 arms
                        // the first periodic alert 300000 ms after dialing.
                        int periodicSeconds = this.preferences.getInt("key_periodic_notifications", -1);
                        if(periodicSeconds != -1) {
                            schedulePeriodicAlert((long) (periodicSeconds * 1000));
                        }

                        // Guardar numero marcado
                        final String phoneNumber = getPhoneNumber(intent);
                        // kpnd is what handleCallConnected reads for secret codes and limit
                        // checks. Removing kiocni re-opens that method's once-per-call guard for
                        // this new call.
                        callStateStore.editor.putString("kpnd", phoneNumber);
                        callStateStore.editor.remove("kiocni");

                        // Applied before recording, so the off-hook handler already sees direction
                        // 2 and the new number.
                        CallUtils.apply(callStateStore.editor);

                        // Direction 2 marks the call as outgoing both for the call-log entry and
                        // for the caller-id overlay placement.
                        recordCallAndAlert(phoneNumber, 2, System.currentTimeMillis());
                        this.showCallerId(phoneNumber, 2);

                        if(CallUtils.shouldLoadAds(this)) {
                            CallAdsLoader.getInstance().load(this, null);
                        }

                    }

                    // When the feature gate is off, a listener is registered on the main thread
                    // 3.5 s after dialing. Its first service-state callback unregisters it and
                    // runs handleCallConnected; kiocni keeps the checks to once per call even if
                    // off-hook already ran them.
                    if (!FeatureGate.getInstance(this).isEnabled()) {
                        this.uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                telephonyManager.listen(new PhoneStateListener() {
                                    @Override
                                    public void onServiceStateChanged(ServiceState serviceState) {
                                        StringBuilder logStr = new StringBuilder("onServiceStateChanged() ");
                                        String state;
                                        // Only these four states are accepted; any other value
                                        // throws inside the callback.
                                        switch(serviceState.getState()) {
                                            case ServiceState.STATE_IN_SERVICE:
                                                state = "STATE_IN_SERVICE";
                                                break;
                                            case ServiceState.STATE_OUT_OF_SERVICE:
                                                state = "STATE_OUT_OF_SERVICE";
                                                break;
                                            case ServiceState.STATE_EMERGENCY_ONLY:
                                                state = "STATE_EMERGENCY_ONLY";
                                                break;
                                            case ServiceState.STATE_POWER_OFF:
                                                state = "STATE_POWER_OFF";
                                                break;
                                            default:
                                                throw new RuntimeException("Invalid service state");
                                        }
                                        logStr.append(state);

                                        // When the radio is not in service and the phone is
                                        // already idle, all timers are cancelled and the service
                                        // is stopped. handleCallConnected still runs afterwards in
                                        // every case.
                                        if (ServiceState.STATE_IN_SERVICE != serviceState.getState()) {
                                            final int callState = CallUtils.getCallState(CallTimerService.this);
                                            new StringBuilder("onServiceStateChanged() call state = ").append(CallUtils.callStateToString(callState));
                                            if(TelephonyManager.CALL_STATE_IDLE == callState) {
                                                CallTimerService.this.cancelAllAlarms();
                                                CallTimerService.this.stopSelf();
                                            }
                                        }
                                        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);

                                        CallTimerService.this.handleCallConnected();

                                    }
                                }, PhoneStateListener.LISTEN_SERVICE_STATE);

                            }
                        }, 3500);
                    }
                    // The worker stops the service only when no timer id is recorded, so a call
                    // with a running timer keeps the service alive until the idle event cancels
                    // it.
                    result = !CallTimerService.this.hasPendingAlarms();

                } else if (action.contentEquals("action_state_ringing")) {

                    // Mismatch is only logged; the ringing branch continues regardless.
                    isCallStateCorrect(TelephonyManager.CALL_STATE_RINGING);

                    String number = getPhoneNumber(intent);

                    boolean twiceRinging = false;
                    CallStateStore callStateStore = CallStateStore.getInstance(this);

                    // Repeat-ring check. If the stored state is already RINGING for an incoming
                    // call and the observer holds an entry for this number within the last 2
                    // seconds, the event is skipped. Example: a second ringing broadcast 800 ms
                    // after the first records nothing.
                    if (callStateStore.preferences.getInt("klps", 0) == TelephonyManager.CALL_STATE_RINGING &&
                            callStateStore.preferences.getInt("kcd", 0) == 1) {
                        final long currentTime = System.currentTimeMillis();
                        JSONArray array = callLogObserver.findCalls(number, currentTime - (2 * DateUtils.SECOND_IN_MILLIS), currentTime);
                        if (array.length() > 0) {
                            twiceRinging = true;
                            try {
                                new StringBuilder("CALL_STATE_RINGING received twice: ")
                                        .append(array.toString(1));
                            } catch (JSONException e) {
                                AppHelper.report(e);
                            }
                        }
                    }

                    if (!twiceRinging) {
                        callStateStore.editor.putInt("klps", TelephonyManager.CALL_STATE_RINGING);
                        callStateStore.editor.putInt("kcd", 1);

                        recordCallAndAlert(number, 1, System.currentTimeMillis());
                        this.showCallerId(number, 1);

                        //Si no ha excedido el límite de llamadas entonces es posible el auto-answer
                        if (!checkCallLimits(1, number)) {
                            //Comprobar el retraso del auto-answer
                            if (!TextUtils.isEmpty(number)) {
                                CallLogDatabase db = null;
                                try {
                                    // Reads l_m for the row whose l_a equals the number exactly.
                                    // Only the first row is used, and a value of 0 or less means
                                    // no auto-answer.
                                    String[] projection = new String[]{"l_m"};
                                    String selection = "l_a=?";
                                    String[] selectionArgs = new String[]{number};

                                    db = CallLogDatabase.open(this);
                                    Cursor c = db.query("l", projection, selection, selectionArgs, null, null, null);
                                    try {
                                        if (c != null && c.moveToFirst()) {
                                            int timeAutoAnswer = c.getInt(0);
                                            if (timeAutoAnswer > 0) {
                                                // Auto-answer window: kpna is the last incoming
                                                // number with a delay set, kidl the time of the last
                                                // idle transition. With l_m 30 and a hang-up at time
                                                // T, a ring from the same number
                                                // (PhoneNumberUtils.compare) before T + 30000 ms is
                                                // answered.
                                                String lastPhoneNumberActive = callStateStore.preferences.getString("kpna", "");
                                                long lastHangupTime = callStateStore.preferences.getLong("kidl", 0);
                                                long currentTime = System.currentTimeMillis();
                                                new StringBuilder("lastPhone ").append(lastPhoneNumberActive).
                                                        append(" currentTime ").append(currentTime).
                                                        append(" lastIdle ").append(lastHangupTime).
                                                        append( " autoAnswerTime ").append(timeAutoAnswer);
                                                // Contestar si el mismo número vuelve a llamar dentro del tiempo configurado
                                                if (currentTime < (lastHangupTime + (timeAutoAnswer * 1000)) &&
                                                        lastPhoneNumberActive.length() > 0 && PhoneNumberUtils.compare(number, lastPhoneNumberActive)) {
                                                    new CallTimerHelper();
                                                    CallTimerHelper.answerCall(this);

                                                    // Zeroing kidl closes the window, so the number is
                                                    // not answered again until another call ends and
                                                    // sets kidl anew.
                                                    callStateStore.editor.putLong("kidl", 0);
                                                }
                                                // Whenever a delay is set for this number it becomes
                                                // kpna, answered or not. handleCallEnded removes it
                                                // if the call ends while still ringing, so only a
                                                // call that went off-hook leaves the window open.
                                                callStateStore.editor.putString("kpna", number);

                                            }//timeAutoAnswer != 0
                                        }//cursor.moveToFirst
                                    } finally {
                                        if (c != null) {
                                            c.close();
                                        }
                                    }
                                } catch (DatabaseException e) {
                                    AppHelper.report(e);
                                } finally {
                                    if (db != null) {
                                        db.close();
                                    }
                                }
                            }
                        }

                        // Commits klps, kcd and any auto-answer changes together. In the
                        // repeat-ring case this block is skipped entirely.
                        CallUtils.apply(callStateStore.editor);
                    }
                    result = !CallTimerService.this.hasPendingAlarms();

                } else if (action.contentEquals("action_phone_state_idle")) {

                    // Returns false when TelephonyManager does not yet report idle, so a premature
                    // idle event does not stop the service.
                    result = this.handleCallEnded();

                } else {
                    // onStartCommand only queues the three actions handled above, so any other
                    // action reaching the worker throws.
                    throw new RuntimeException("Acci\u00f3n no soportada " + action);
                }
            } else {
                // Without an action, or without an intent, the service may stop only when no call
                // is in progress.
                result =  CallUtils.getCallState(this) == TelephonyManager.CALL_STATE_IDLE;
            }
        } else {
            result =  CallUtils.getCallState(this) == TelephonyManager.CALL_STATE_IDLE;
        }
        return result;
    }

    /**
     * Ends a call: cancels all timers, records the idle transition, asks for caller-id removal,
     * schedules a call-log refresh and starts any pending redial. It returns true so the worker
     * stops the service, and false without side effects when the phone is not yet idle.
     */
    private boolean handleCallEnded() {
        if(!isCallStateCorrect(TelephonyManager.CALL_STATE_IDLE)) {
            return false;
        }

        CallTimerService.this.cancelAllAlarms();

        CallStateStore callStateStore = CallStateStore.getInstance(this);

        // A stored RINGING state means the incoming call never went off-hook, because the off-hook
        // action writes OFFHOOK. Removing kpna then keeps a missed or rejected call from opening
        // the auto-answer window.
        if (callStateStore.preferences.getInt("klps", 0) == TelephonyManager.CALL_STATE_RINGING) {

            callStateStore.editor.remove("kpna"); // Tambien en handleCallConnected

        }

        callStateStore.editor.putInt("klps", TelephonyManager.CALL_STATE_IDLE);
        // kidl marks the start of the auto-answer window read in the ringing branch.
        callStateStore.editor.putLong("kidl", System.currentTimeMillis());

        // With kcd gone, a later off-hook event without a new direction neither broadcasts nor
        // runs the connection checks.
        callStateStore.editor.remove("kcd");

        CallUtils.apply(callStateStore.editor);

        // Same action the off-hook handler sends for incoming calls and showCallerId sends 7 s
        // after outgoing ones.
        sendLocalBroadcast("actremcalid");

        // Programar la actualización del registro de llamadas
        Intent updateCallLogIntent = new Intent("action_update_log", null, this,
                CallLogService.class);
        // The idle time travels as e_on_ch_ti. The fixed request code with FLAG_UPDATE_CURRENT
        // means back-to-back call ends replace one pending refresh rather than queuing several. It
        // fires 5 s after idle on the elapsed-realtime clock.
        updateCallLogIntent.putExtra("e_on_ch_ti",
                System.currentTimeMillis());
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this,
                R.id.updateCallLogPendingIntentId,
                updateCallLogIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        CallUtils.setExactAlarm(alarmManager,
                SystemClock.elapsedRealtime() + (5 * DateUtils.SECOND_IN_MILLIS),
                pendingIntent);

        // The redial number is consumed once. It is cleared before anything else, so a later idle
        // event does not redial again.
        String phoneNumberToRedial =
                this.preferences.getString("sp_redial_phone_number", null);

        if (phoneNumberToRedial != null) {

            CallUtils.apply(this.preferences
                    .edit()
                    .putString("sp_redial_phone_number", null));

            if (hangupManager != null) {
                int networkOwner = hangupManager.networkOwner;
                new StringBuilder("getMobileNetworkOwner ").append((networkOwner
                        == 0) ?
                        "MOBILE_NETWORK_OWNER_CTP" : "MOBILE_NETWORK_OWNER_USER");
                // networkOwner 1 opens the countdown dialog; any other value opens the
                // airplane-mode dialog.
                if (networkOwner == 1) {
                    startRedialDialog(phoneNumberToRedial, ActCountDownRedialDialog.class);
                } else {
                    startRedialDialog(phoneNumberToRedial, ActAirPlaneRedialDialog.class);
                }
            } else {
                // keyRedialDelay 0 (default 3) pauses the worker thread for 2 s, then dials at
                // once with ACTION_CALL and a URI-encoded number. Any other value opens the
                // countdown dialog, which receives the same delay as e_time.
                if (preferences.getInt("keyRedialDelay", 3) == 0) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(2000);
                    } catch (InterruptedException e) {
                        AppHelper.report(e);
                    }
                    Uri uri = Uri.parse("tel:" + Uri.encode(phoneNumberToRedial));
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    startRedialDialog(phoneNumberToRedial, ActCountDownRedialDialog.class);
                }
            }
        } else {
            // Without a redial the speaker flag is reset after the call. With a redial it stays
            // set, so the redialed call's alert setup in recordCallAndAlert turns the speaker on
            // again.
            boolean planSpeakerIsActive = this.preferences.getBoolean("is_call_speaker_on", false);
            if (planSpeakerIsActive) {
                CallUtils.apply(this.preferences
                        .edit()
                        .putBoolean("is_call_speaker_on", false));
            }
        }
        return true;
    }

    /**
     * Logs the call through the observer, then, if today is enabled, reads the alert rules for
     * this number from table l. When a rule yields an alert time, it posts the alert notification
     * and arms the timer through startCallTimer. The random requestId ties together the call-log
     * entry, the notification's cancel action and the timer id.
     */
    private void recordCallAndAlert(String phoneNumber, int callDirection, long callStartTime) {

        final Random generator = new Random(System.currentTimeMillis());
        final int requestId = generator.nextInt();
        //Registrar llamada, con callStartTime
        callLogObserver.addCall(phoneNumber, callStartTime, callDirection, requestId);

        // daysEnabledCallTimer is a 7-bit mask indexed by Calendar.DAY_OF_WEEK minus 1, and the
        // default 127 sets all seven bits. Example: day 1 tests bit 0 (value 1), day 7 tests bit 6
        // (value 64).
        int daysSettings = this.preferences.getInt("daysEnabledCallTimer",
                127);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean isCallTimerEnabledForDayOfWeek = ((daysSettings & (1 << (day - 1))) != 0);

        // Direction 0 is still logged above but never gets an alert.
        if(!isCallTimerEnabledForDayOfWeek || callDirection == 0) {
            return;
        }

        boolean isOutgoingCall = callDirection == 2;

        int timeAlertSeconds = 0;
        boolean redial = false;
        boolean hangup = false;
        int hangupDelaySeconds = 0;

        CallLogDatabase db = null;

        String alertEnabledColumn;
        String timeAlertColumn;
        String hangupColumn;
        String delayTimeHangupColumn;

        // Outgoing and incoming calls read different column sets from the same rows. The redial
        // column l_h is only honoured for outgoing calls.
        if (isOutgoingCall) {
            alertEnabledColumn = "l_f";
            timeAlertColumn = "l_g";
            hangupColumn = "l_k";
            delayTimeHangupColumn = "l_l";
        } else {
            alertEnabledColumn = "l_d";
            timeAlertColumn = "l_e";
            hangupColumn = "l_i";
            delayTimeHangupColumn = "l_j";
        }

        try {

            String selection;
            // Only rows whose alert-enabled column is 1 for this direction are scanned.
            selection = alertEnabledColumn + "=?";
            String[] selectionArgs = {"1"};
            String[] projection = {"l_a",
                    "l_c",
                    "l_h",
                    timeAlertColumn,
                    hangupColumn,
                    delayTimeHangupColumn};
            db = CallLogDatabase.open(this);
            Cursor c = db.query("l",
                    projection,
                    selection,
                    selectionArgs,
                    null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        final int callNumMinutesColIndex = c.getColumnIndexOrThrow("l_a");
                        final int callNamColIndex = c.getColumnIndexOrThrow("l_c");
                        final int timeAlertColIndex = c.getColumnIndexOrThrow(timeAlertColumn);
                        final int hangupOrRedialColIndex = c.getColumnIndexOrThrow(hangupColumn);
                        final int hangupDelayColIndex = c.getColumnIndexOrThrow(delayTimeHangupColumn);
                        final int redialColIndex = c.getColumnIndexOrThrow("l_h");

                        do {
                            String callNumMinutesCol = c.getString(callNumMinutesColIndex);
                            // An l_a of "-1" applies to every number, while a row for this number
                            // wins and ends the scan. Example: an all-numbers row of 120 s
                            // followed by this number's row of 300 s gives 300 s. If only
                            // all-numbers rows match, the first with a nonzero time is kept.
                            boolean isAllContacts = callNumMinutesCol.contentEquals("-1");
                            if (isAllContacts || PhoneNumberUtils.compare(phoneNumber, callNumMinutesCol)) {
                                if ((timeAlertSeconds == 0) || !isAllContacts) {
                                    timeAlertSeconds = c.getInt(timeAlertColIndex);
                                    hangup = (c.getLong(hangupOrRedialColIndex) == 1);
                                    hangupDelaySeconds = c.getInt(hangupDelayColIndex);
                                    if(isOutgoingCall) {
                                        redial = (c.getLong(redialColIndex) == 1);
                                    }
                                }
                                if (!isAllContacts) {
                                    // Nombre del contacto
                                    c.getString(callNamColIndex);
                                    break;
                                }
                            }
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    // A failure while reading rows is reported and logged. Values already taken
                    // from earlier rows are still used below.
                    CallUtils.log(AppHelper.report(e));
                } finally {
                    c.close();
                }
            }

            // A zero alert time means no rule matched, so neither a notification nor a timer is
            // set.
            if (timeAlertSeconds != 0) {

                // Title format: 125 s gives "2' 5'' ", followed in parentheses by the Hangup and
                // Redial labels, joined by " & " when both apply.
                int minutes = timeAlertSeconds / 60;
                int seconds = timeAlertSeconds % 60;

                final StringBuilder sb = new StringBuilder();
                sb.append(minutes).append("' ").append(seconds).append("'' ");

                if (redial || hangup) {
                    sb.append("(");
                    if (redial && hangup) {
                        sb.append(getString(R.string.Hangup)).
                                append(" & ").
                                append(getString(R.string.Redial));
                    } else if (hangup) {
                        sb.append(getString(R.string.Hangup));
                    } else if (redial) {
                        sb.append(getString(R.string.Redial));
                    }
                    sb.append(")");
                }

                // Tapping cancels every timer, and e_not_cod carries the request id. Using
                // requestId as the request code keeps this PendingIntent separate from the
                // foreground notification's.
                Intent appIntent = new Intent(this, CallTimerService.class);
                appIntent.setAction("action_cancel_all_alarms");
                appIntent.putExtra("e_not_cod", requestId);
                PendingIntent appPendingIntent = PendingIntent.getService(this, requestId,
                        appIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "ch_id_pe")
                        .setSmallIcon(R.drawable.ic_stat_notify_calltimer)
                        .setContentTitle(sb)
                        .setContentText(getString(R.string.CancelAlert));
                notificationBuilder.setContentIntent(appPendingIntent);
                Notification notification = notificationBuilder.build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Same id as the foreground notification, so this replaces its placeholder text
                // with the alert details instead of adding a second notification.
                notificationManager.notify(R.id.notification_calltimer_active, notification);

                final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // When is_call_speaker_on is set, the speakerphone is switched on 2 s later from a
                // java.util.Timer thread.
                if (preferences.getBoolean("is_call_speaker_on", false)) {
                    TimerTask waitForBluetoothAudioToConnectTask = new TimerTask() {
                        @Override
                        public void run() {
                            audioManager.setSpeakerphoneOn(true);
                        }
                    };
                    // Activar el altavoz tras 2 segundos
                    new Timer().schedule(waitForBluetoothAudioToConnectTask, 2000);
                }
                this.startCallTimer(requestId, phoneNumber, timeAlertSeconds, redial, hangup, hangupDelaySeconds);
            }

        } catch (DatabaseException e) {
            AppHelper.report(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Ajusta un alarm (mediante AlarmManager) para enviar un broadcast con los parámetros
     * pasados y la acción 'action_hangup_alarm'
     *
     * @hangupDelay en segundos.
     */
    private void startCallTimer(int pendingIntentId, String phoneNumber, int timeAlert, boolean redial, boolean hangup, int hangupDelay) {

        // The id is recorded and applied before anything is scheduled, so hasPendingAlarms and
        // cancelAllAlarms already see it.
        SharedPreferences.Editor prefsEditor = CallStateStore.getInstance(this)
                .addPendingId(pendingIntentId)
                .editor;
        CallUtils.apply(prefsEditor);

        boolean isAlertPlaySound = this.preferences.getBoolean(
                "volumenAlert", true);
        boolean isAlertVibrate = this.preferences.getBoolean(
                "vibrateAlert", true);
        // The stored value is multiplied by 500, so the default 3 becomes 1500, and it is passed
        // on as the vibration duration extra.
        int vibrateDurationSeconds = this.preferences.getInt(
                "vibrateDuration", 3) * 500;

        new StringBuilder("startCallTimer(): phoneNumber: ")
                .append(phoneNumber)
                .append(" redial= ")
                .append(redial)
                .append(" hangupEnabled= ")
                .append(hangup);
        new StringBuilder("startCallTimer(): timeAlert: ")
                .append(timeAlert)
                .append("s")
                .append("  hangupDelay ")
                .append(hangupDelay)
                .append("s")
                .append(" pendingIntentId=")
                .append(pendingIntentId);

        Intent intent = new Intent(this, CallTimerBR.class);

        intent.setAction("action_hangup_alarm");

        intent.putExtra("hangup_intent_sound_alert_enabled", isAlertPlaySound);

        intent.putExtra("hangup_intent_vibration_alert_enabled", isAlertVibrate);

        intent.putExtra("hangup_intent_vibration_duration", vibrateDurationSeconds);

        intent.putExtra("hangup_intent_redial_enabled", redial);
        intent.putExtra("hangup_intent_redial_phone_number", phoneNumber);

        intent.putExtra("hangup_intent_enabled", hangup);
        intent.putExtra("hangup_intent_delay_time", hangupDelay);
        intent.putExtra("hangup_intent_pending_intent_id", pendingIntentId);

        PendingIntent sender = PendingIntent.getBroadcast(this,
                pendingIntentId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        // Fires timeAlert seconds from now on the elapsed-realtime clock; e.g. 125 gives 125000
        // ms. The timer id as request code is what cancelAlarm later matches on.
        long triggerAtTime = SystemClock.elapsedRealtime() + (timeAlert * 1000);
        CallUtils.setExactAlarm(alarmManager, triggerAtTime, sender);

        if(Build.VERSION.SDK_INT >= 21) {
            // Programar además dos trabajos (dispositivo activo y en reposo) con los mismos parámetros

            PersistableBundle extras = new PersistableBundle();

            extras.putString("action", "action_hangup_alarm");

            /* PersistableBundle no admite booleanos en API 21 */
            extras.putInt("hangup_intent_sound_alert_enabled", isAlertPlaySound ? 1 : 0);

            extras.putInt("hangup_intent_vibration_alert_enabled", isAlertVibrate ? 1 : 0);

            extras.putInt("hangup_intent_vibration_duration", vibrateDurationSeconds);

            extras.putInt("hangup_intent_redial_enabled", redial ? 1 : 0);
            extras.putString("hangup_intent_redial_phone_number", phoneNumber);

            extras.putInt("hangup_intent_enabled", hangup ? 1 : 0);
            extras.putInt("hangup_intent_delay_time", hangupDelay);
            extras.putInt("hangup_intent_pending_intent_id", pendingIntentId);

            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

            extras.putString("JobType", "NOT IDLE TYPE");
            // Job ids are fixed (86 for this job, 85 for the idle one), so arming a new timer
            // replaces the jobs of any earlier timer, while the alarm stays per timer id. Each job
            // may start between timeAlert and timeAlert + 0.5 s; the second also requires the
            // device to be idle.
            JobInfo.Builder builder = new JobInfo.Builder(86,
                    new ComponentName(this,
                            CallTimerJobService.class));
            builder.setMinimumLatency(timeAlert * 1000)
                    .setOverrideDeadline((timeAlert * 1000) +
                            500)
                    .setPersisted(false)
                    .setExtras(extras);

            int jobIdNotIdle = jobScheduler.schedule(builder.build());

            extras.putString("JobType", "IDLE TYPE");

            builder = new JobInfo.Builder(85,
                    new ComponentName(this, CallTimerJobService.class));
            builder.setMinimumLatency(timeAlert * 1000)
                    .setOverrideDeadline((timeAlert * 1000) +
                            500)
                    .setPersisted(false)
                    .setRequiresDeviceIdle(true)
                    .setExtras(extras);

            int jobIdIdle = jobScheduler.schedule(builder.build());

            new StringBuilder("jobId (device NOT idle)= ").append(jobIdNotIdle)
                    .append(" jobId (device idle)= ").append(jobIdIdle);
        }
    }

    /**
     * Cancela todas las alarmas pendientes (entre ellas BroadCast y Servicios).
     */
    final void cancelAllAlarms() {

        // The id list is read before anything is cancelled. The periodic alert is cancelled even
        // when the list is empty.
        CallStateStore callStateStore = CallStateStore.getInstance(this);
        final JSONArray pendingIntentsArray = callStateStore.getPendingIds();

        new StringBuilder("cancelAllAlarms() ENTER pendingIntentsArray= ")
                .append(pendingIntentsArray.toString());

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this, CallTimerService.class);
        intent.setAction("action_periodic_alert");
        // Class, action and request code must match schedulePeriodicAlert so this resolves to the
        // same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(this, R.id.notification_periodic_alert,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

        int length = pendingIntentsArray.length();
        if (length > 0) {
            if (Build.VERSION.SDK_INT >= 21) {
                JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                new StringBuilder("cancelAllAlarms() pendingJobs: ")
                        .append(jobScheduler.getAllPendingJobs().toString());
                // cancelAll removes every job of this app, including the latest pair from
                // startCallTimer. It runs only when at least one timer id is recorded.
                jobScheduler.cancelAll();
            }

            // Each cancelAlarm call also removes its id from the stored list and applies it. The
            // loop walks the snapshot read at the start, so every id is visited once, and a
            // non-integer entry throws.
            for (int i = 0; i < length; i++) {
                try {
                    this.cancelAlarm(alarmManager, pendingIntentsArray.getInt(i));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

        }

        new StringBuilder("cancelAllAlarms() EXIT pendingIntentsArray= ")
                .append(pendingIntentsArray.toString());

    }

    /**
     *
     * @param hangupIntentPendingIntentId Identificador de la alarma que se va a cancelar.
     *
     * @param alarmManager AlarmManager creado con 'getSystemService(ALARM_SERVICE)' debe ser no nulo
     */
    private void cancelAlarm(AlarmManager alarmManager, int hangupIntentPendingIntentId) {

        // PendingIntent matching ignores extras, so a bare intent with the same class, action and
        // request code finds the alarm set by startCallTimer. Both the main alarm and the delayed
        // hang-up under this id are cancelled, then the id leaves the pending list.
        Intent intent = new Intent(this, CallTimerBR.class);

        intent.setAction("action_hangup_alarm");

        PendingIntent sender = PendingIntent.getBroadcast(this,
                hangupIntentPendingIntentId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(sender);

        //Cancelar el hangupdelay
        intent.setAction("action_hangup_after_delay");
        sender = PendingIntent.getBroadcast(this,
                hangupIntentPendingIntentId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(sender);

        //Eliminar de preferencias
        CallStateStore callStateStore = CallStateStore.getInstance(this);
        callStateStore.removePendingId(hangupIntentPendingIntentId);
        CallUtils.apply(callStateStore.editor);

    }

    /**
     * Compares the dialed number with two fixed codes. A match ends the call, opens advanced
     * settings in a new task kept out of recents, and returns true so handleCallConnected skips
     * the limit checks. The first code opens the class directly outside corporate mode or with
     * sp_ctp_emp_debug; the second needs both, through an implicit action.
     */
    private boolean handleSecretCode(String phoneNumber) {

        if (phoneNumber.contentEquals("#2871")
                && (!CallUtils.isCorporateMode(this)
                || preferences.getBoolean("sp_ctp_emp_debug", false))) {
            //Colgar la llamada
            CallTimerHelper.endCall(this);

            Intent actAdvancedSettingsIntent = new Intent(this, ActAdvancedSettings.class);
            actAdvancedSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(actAdvancedSettingsIntent);
            return true;
        } else if (phoneNumber.contentEquals("#2872")
                && CallUtils.isCorporateMode(this)
                && preferences.getBoolean("sp_ctp_emp_debug", false)) {
            //Colgar la llamada
            CallTimerHelper.endCall(this);
            Intent actAdvancedSettingsIntent = new Intent("com.MelviRex.CallTimerProLib.OPEN_ACT_ADVANCED_SETTINGS");
            actAdvancedSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(actAdvancedSettingsIntent);
            return true;
        }

        return false;

    }

    /*
     * La llamada fue aceptada por el destino.
     */
    final boolean handleCallConnected() {

        boolean checkFiltersAndLimits = true;
        CallStateStore callStateStore = CallStateStore.getInstance(this);

        // kiocni limits this to once per outgoing call: the outgoing path clears it and the first
        // caller sets it. The flag is only staged here and persists when the shared editor is next
        // applied. The result is true only when a secret code or checkCallLimits ended the call.
        if (!callStateStore.preferences.getBoolean("kiocni", false)) {
            callStateStore.editor.putBoolean("kiocni", true);
            String phoneNumber = callStateStore.preferences.getString("kpnd",
                    "");

            if (!handleSecretCode(phoneNumber)) {
                checkFiltersAndLimits = this.checkCallLimits(2, phoneNumber);
            }
        } else {
            checkFiltersAndLimits = false;
        }

        return checkFiltersAndLimits;

    }

    private boolean checkCallLimits(
            int callDirection,
            String phoneNumber) {

        // Corporate mode only. The result is true when this method ended the call, and false when
        // the call may go on, possibly with a hang-up timer armed.
        if(!CallUtils.isCorporateMode(this)) {
            return false;
        }

        CallFilter callFilter = new CallFilter(this);
        int filterResult = callFilter.check(UsageType.CALL.ordinal(),
                callDirection,
                phoneNumber);
        // Bit value 2 returns before bit value 1 is checked, so a result with both bits set lets
        // the call through.
        if ((filterResult & 2) > 0) {
            return false;
        }

        // Bit value 1 ends the call and posts the blacklist notification under the call-suspended
        // id.
        if ((filterResult & 1) > 0) {
            CallTimerHelper.endCall(this);
            String usageTypeString = UsageType.CALL.getLabel(this).toLowerCase(Locale.US);
            CallUtils.showNotification(this,
                    getString(R.string.CallSuspended),
                    getString(R.string.CallBlackList, usageTypeString),
                    R.id.notification_call_suspended_ctp_emp);
            return true;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        PlanManager planManager = PlanManager.create(UsageType.CALL, this, preferences);
        PlanLimits planLimits = planManager.getLimits(PlanSettings.load(PlanSettings.getStore(this)));

        UsageTracker usageTracker = null;

        try {
            usageTracker = planManager.openTracker(planLimits, null);
            long minutesLeft = usageTracker.getRemaining(phoneNumber,
                    callDirection, CallUtils.getNetworkInfo(this));
            // The remaining value is compared with key_call_charging_block, default 60. Suspending
            // needs a finite remaining value (anything below Long.MAX_VALUE) and
            // sp_ctp_emp_cut_data set.
            int minutesLeftThreshold = preferences.getInt("key_call_charging_block",
                    60);

            boolean suspendService =
                    (minutesLeft < Long.MAX_VALUE &&
                    this.preferences.getBoolean("sp_ctp_emp_cut_data", false));

            // Below the threshold, the call is either ended now when suspending, or only notified
            // about when notaftcallimit is set.
            if (minutesLeft < minutesLeftThreshold) {

                if (suspendService) {
                    CallTimerHelper.endCall(this);
                    String usageTypeString = UsageType.CALL.getLabel(this).toLowerCase(Locale.US);
                    CallUtils.showNotification(this,
                            getString(R.string.CallSuspended),
                            getString(R.string.ServiceSuspendedDialogContent, usageTypeString),
                            R.id.notification_call_suspended_ctp_emp);
                    return true;
                } else {
                    boolean notifyAfterCallLimit = this.preferences.getBoolean("notaftcallimit", false);
                    if (notifyAfterCallLimit) {
                        CallUtils.showLimitNotification(this, R.id.notification_call_limit_reached_ctp_emp,
                                getString(R.string.Calls) + ": " +
                                        getString(R.string.UsageReached));
                    }
                }


            } else {
                if(suspendService) {
                    // Limitar la duración de la llamada para que no sobrepase el más alto bloque
                    Random generator = new Random(System.currentTimeMillis());
                    int requestId = generator.nextInt();

                    // Otherwise a hang-up timer is set at the last whole block minus 30. Example:
                    // remaining 250 with block 60 gives 250 / 60 = 4, then 4 × 60 − 30 = 210 s,
                    // passed with hang-up on, redial off and no hang-up delay.
                    int timeAlertSeconds = ((int) (minutesLeft / minutesLeftThreshold))
                            * minutesLeftThreshold - 30;

                    new StringBuilder("checkFiltersAndLimits() Hang up if call duration is greater than ")
                            .append(timeAlertSeconds)
                            .append(" seconds");
                    startCallTimer(requestId,
                            phoneNumber,
                            timeAlertSeconds,
                            false, true, 0);

                }
            }

            return false;

        } catch (DatabaseException e) {
            AppHelper.report(e);
            return false;
        } finally {
            // The tracker is closed on every path, including the early returns and the database
            // error.
            if (usageTracker != null) {
                usageTracker.close();
            }
        }

    }

    /**
     * Normalizes the number extra. An empty or missing result becomes "UnknownNumber_" plus the
     * current time, so callers always get a non-empty string.
     */
    private static String getPhoneNumber(Intent intent) {
        String phoneNumber = CallUtils.normalizeNumber(intent.getStringExtra("extra_phone_number"));

        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "UnknownNumber_" + System.currentTimeMillis();
        }
        return phoneNumber;
    }

    private void startRedialDialog(String phoneNumber, Class<?> dialogActivity) {

        Intent dialogIntent = new Intent(this, dialogActivity);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        dialogIntent.putExtra("dialog_redial_number", phoneNumber);
        // The dialog receives the number and keyRedialDelay as e_time. The wake lock releases
        // itself after 5000 ms, so no release call is needed.
        dialogIntent.putExtra("e_time", preferences.getInt("keyRedialDelay", 3));
        startActivity(dialogIntent);

        // Mantener la CPU activa 5 segundos
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock redialCountdownWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "redial " + phoneNumber);
        redialCountdownWakeLock.acquire(5000);

    }

    private void sendLocalBroadcast(String action) {

        // Delivered only inside this process through LocalBroadcastManager.
        Intent localIntent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

    }

    private void showCallerId(final String phoneNumber, final int callDirection) {

        // Requires both the k_call_identifier preference and the CallerIdManager switch. The
        // lookup array is read by index: 0 caller type as an integer, 1 local, 2 provider, 3 name
        // or company. A null result shows nothing.
        if (this.preferences.getBoolean("k_call_identifier", false)) {
            if (!CallerIdManager.getInstance(this).isEnabled()) return;

            CallerIdLookup callerIdLookup = null;
            CallLogDatabase db = null;
            try {
                callerIdLookup = CallerIdLookup.open(this);
                db = CallLogDatabase.open(this);
                final String[] callerInfo = callerIdLookup.lookup(phoneNumber,
                        db);

                if (callerInfo != null) {
                    // Overlay window above other apps; it is not focusable and not touch-modal, so
                    // touches outside it still reach the call screen.
                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    final int sdk = Build.VERSION.SDK_INT;
                    if (sdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    } else if (sdk < Build.VERSION_CODES.LOLLIPOP) {
                        params.gravity = Gravity.TOP | Gravity.RIGHT;
                        params.x = getResources().getDimensionPixelSize(R.dimen.advanced_caller_id_margin);
                        params.y = getResources().getDimensionPixelSize(R.dimen.advanced_caller_id_margin);
                    } else {

                        // On newer systems an outgoing call always goes top-right with the corner
                        // margin. An incoming call is centred at the top only when the keyguard is
                        // not locked.
                        boolean isInKeyGuard = true;
                        if (callDirection == 1) {
                            KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            if (!myKM.isKeyguardLocked()) {
                                isInKeyGuard = false;
                            }
                        }

                        if (isInKeyGuard) {
                            params.gravity = Gravity.TOP | Gravity.RIGHT;
                            params.x = getResources().getDimensionPixelSize(R.dimen.advanced_caller_id_margin_top_right_gravity);
                            params.y = getResources().getDimensionPixelSize(R.dimen.advanced_caller_id_margin_top_right_gravity);
                        } else {
                            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            params.y = getResources().getDimensionPixelSize(R.dimen.advanced_caller_id_margin_top_center_horizontal_gravity);
                        }
                    }
                    // The view is added 1 s later on the main thread. The lookup and database are
                    // already closed by then; the runnable only uses the captured array.
                    this.uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            LayoutInflater inflater = (LayoutInflater)
                                    getSystemService(LAYOUT_INFLATER_SERVICE);
                            View contentView = inflater.inflate(R.layout.advanced_caller_id,
                                    null);
                            ((CallerIdRemover.CallerIdLayout) contentView).setCallerIdRemover(new CallerIdRemover(contentView));
                            // First line is "name/type", or the type alone when no name. Second
                            // line is "provider, local", with null parts shown empty and the line
                            // hidden when both are empty.
                            int callerType = Integer.parseInt(callerInfo[0]);
                            String callerType_string = CallUtils.getCallerTypeName(CallTimerService.this, callerType);

                            String name_or_company = callerInfo[3];
                            if (!TextUtils.isEmpty(name_or_company)) {
                                name_or_company += "/" + callerType_string;
                            } else {
                                name_or_company = callerType_string;
                            }

                            TextView tv1 = (TextView) contentView.findViewById(R.id.tv1);
                            tv1.setText(name_or_company);
                            String local = callerInfo[1];
                            String provider = callerInfo[2];
                            TextView tv2 = (TextView) contentView.findViewById(R.id.tv2);
                            if (TextUtils.isEmpty(local) && TextUtils.isEmpty(provider)) {
                                tv2.setVisibility(View.GONE);
                            } else {
                                tv2.setText(String.format("%s, %s",
                                        provider != null ? provider : "",
                                        local != null ? local : ""));
                            }

                            try {
                                final WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
                                window.addView(contentView, params);
                            } catch (Exception e) {
                                // A failed addView is reported and logged, not thrown, so the call
                                // handling goes on without the overlay.
                                CallUtils.log(AppHelper.report(e));
                            }
                        }
                    }, 1000);

                    // Outgoing overlays get a removal broadcast after 7 s. Incoming ones are
                    // closed by the off-hook and idle broadcasts.
                    if (callDirection == 2) {
                        this.uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                sendLocalBroadcast("actremcalid");

                            }
                        }, 7000);
                    }
                }
            } catch (LookupException e) {
                AppHelper.report(e);
            } catch (DatabaseException e) {
                AppHelper.report(e);
            } finally {
                if (callerIdLookup != null) {
                    callerIdLookup.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }

    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT means each call replaces the previous
     * periodic alarm, so at most one is pending. cancelAllAlarms cancels it using the same id and
     * action.
     */
    private void schedulePeriodicAlert(long delayMilliseconds) {

        final Intent intent = new Intent(this, CallTimerService.class);
        intent.setAction("action_periodic_alert");
        PendingIntent pendingIntent = PendingIntent.getService(this, R.id.notification_periodic_alert, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        long triggerAtTime = SystemClock.elapsedRealtime() + delayMilliseconds;
        CallUtils.setExactAlarm(alarmManager, triggerAtTime, pendingIntent);

    }

    /**
     * Ids leave the list only through cancelAlarm, so a timer whose alarm has already fired still
     * counts until it is cancelled.
     */
    private boolean hasPendingAlarms() {
        CallStateStore callStateStore = CallStateStore.getInstance(this);
        final JSONArray pendingIntentsArray = callStateStore.getPendingIds();

        return pendingIntentsArray.length() > 0;
    }

    // Comprueba que el estado del evento coincide con el estado actual de TelephonyManager
    private boolean isCallStateCorrect(int callState) {

        // Compares the expected state with what CallUtils.getCallState reports; a mismatch only
        // adds log text.
        int callStateTM = CallUtils.getCallState(this);
        boolean isCallStateCorrect = (callStateTM == callState);
        if (!isCallStateCorrect) {
            new StringBuilder("isCallStateCorrect() callStateCT=").append(CallUtils.callStateToString(callState))
                    .append(" callStateTM=")
                    .append(CallUtils.callStateToString(callStateTM));
        }
        return isCallStateCorrect;

    }

    // Estado de la llamada en curso y alarmas pendientes, guardados en preferencias propias
    private static final class CallStateStore {

        /**
         * Created lazily once per process and kept for its lifetime, holding the preferences of
         * the first context passed in.
         */
        private static CallStateStore instance;

        SharedPreferences preferences;
        /**
         * One editor shared by every caller. Staged changes from any method stay pending until
         * some method applies this editor, and that apply writes everything staged so far.
         */
        SharedPreferences.Editor editor;

        static CallStateStore getInstance(Context context){
            if (instance == null) {
                synchronized (CallLogObserver.class) {
                    if (instance == null) {
                        instance = new CallStateStore(context);
                    }
                }
            }

            return instance;
        }

        @SuppressLint("CommitPrefEdits")
        private CallStateStore(Context context){
            // A preferences file separate from the default preferences used by the service's own
            // settings.
            preferences = context.getSharedPreferences("com.MelviRex.CallTimerProLib.CallTimer.CallTimerService",
                    Context.MODE_PRIVATE);
            editor = preferences.edit();
        }

        /**
         * Appends without checking for duplicates. The change is only staged, so the caller must
         * apply the editor.
         */
        final CallStateStore addPendingId(int pendingIntentID) {

            String pendingIntentsStringArray =
                    preferences.getString("kpeinj_v2", "[]");
            JSONTokener tokener = new JSONTokener(pendingIntentsStringArray);
            try {
                JSONArray pendingIntentsJSONArray = (JSONArray) tokener.nextValue();
                pendingIntentsJSONArray.put(pendingIntentID);
                editor.putString("kpeinj_v2",
                        pendingIntentsJSONArray.toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return this;

        }

        /**
         * Drops every entry equal to the id and stages a write only when something was removed;
         * applying is up to the caller.
         */
        final CallStateStore removePendingId(int pendingIntentID) {

            String pendingIntentsStringArray =
                    preferences.getString("kpeinj_v2", "[]");
            JSONTokener tokener = new JSONTokener(pendingIntentsStringArray);
            try {
                JSONArray pendingIntentsJSONArray = (JSONArray) tokener.nextValue();
                JSONArray newArray = new JSONArray();
                int length = pendingIntentsJSONArray.length();
                for (int i = 0; i < length; i++) {
                    if (pendingIntentID != pendingIntentsJSONArray.getInt(i)) {
                        newArray.put(pendingIntentsJSONArray.getInt(i));
                    }
                }
                if (newArray.length() != length) {
                    editor.putString("kpeinj_v2",
                            newArray.toString());
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        /**
         * Parses the stored string on each call, with "[]" when nothing is stored. Content that is
         * not valid JSON throws a RuntimeException.
         */
        final JSONArray getPendingIds() {

            String pendingIntentsStringArray =
                    preferences.getString("kpeinj_v2", "[]");
            JSONTokener tokener = new JSONTokener(pendingIntentsStringArray);
            try {
                return (JSONArray) tokener.nextValue();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Runs on the worker looper. A true result from handleIntent stops the service for the start
     * id carried in arg1.
     */
    private final class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;

            if (CallTimerService.this.handleIntent(intent)) {
                stopForegroundAndSelf(msg.arg1);
            }
        }

    }

}
