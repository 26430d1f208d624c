/*
 * Routes telephony broadcasts to CallTimerService and runs the timed hang-up sequence. Phone-state
 * and outgoing-call broadcasts are turned into service actions and started as wakeful services. An
 * "action_hangup_alarm" broadcast that arrives during an active call saves redial data, plays a
 * sound and vibrates under one wake lock. It then schedules the hang-up three ways: two
 * JobScheduler jobs and an exact alarm back to this receiver. "action_hangup_after_delay" ends the
 * call with the configured mode, then asks CallTimerService to cancel the alarm.
 */
package com.MelviRex.CallTimerProLib.CallTimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import androidx.legacy.content.WakefulBroadcastReceiver;
import android.telephony.TelephonyManager;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.util.AppHelper;

public class CallTimerBR extends WakefulBroadcastReceiver {
    private AppHelper dbHelper;

    /**
     * Detiene la vibración y libera el wake lock cuando termina la duración de la vibración
     */
    final class VibrationAlarm implements Runnable {
        Vibrator vibrator;
        Handler handler;
        PowerManager.WakeLock wakeLock;
        int vibrationDuration;

        /**
         * The duration is in milliseconds and defaults to 1500 when the extra is absent.
         * "vibrator" is the system service name for the Vibrator.
         */
        VibrationAlarm(Context context, PowerManager.WakeLock wakeLock, Handler handler, Intent intent) {
            this.wakeLock = wakeLock;
            this.handler = handler;
            this.vibrationDuration = intent.getIntExtra("hangup_intent_vibration_duration", 1500);
            this.vibrator = (Vibrator) context.getSystemService("vibrator");
            new StringBuilder("vibration duration ").append(this.vibrationDuration);
        }

        @Override
        public final void run() {
            // Removing its own callback keeps a second post from running it again. The release
            // here balances the wake-lock acquire done just before vibrating in onReceive.
            this.handler.removeCallbacks(this);
            this.vibrator.cancel();
            wakeLock.release();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.dbHelper = AppHelper.getInstance(context);

        // A broadcast without an action would make contentEquals throw, so every intent routed
        // here is expected to carry one.
        final String intentAction = intent.getAction();
        final Intent callTimerServiceIntent = new Intent(context, CallTimerService.class);
        // It stays null when the phone state is none of ringing, idle or off-hook, and the service
        // is then started with a null action.
        String callTimerServiceAction = null;

        if (intentAction.contentEquals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
            final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            callTimerServiceIntent.putExtra("state", state);

            // The EXTRA_STATE extra must be present, since contentEquals is called on it directly.
            if (state.contentEquals(TelephonyManager.EXTRA_STATE_RINGING)) {
                callTimerServiceAction = "action_state_ringing";
                callTimerServiceIntent.putExtra("extra_phone_number",intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
                callTimerServiceIntent.putExtra("extra_call_direction", "extra_incoming_call");
            } else if (state.contentEquals(TelephonyManager.EXTRA_STATE_IDLE)) {
                callTimerServiceAction = "action_phone_state_idle";
            } else if (state.contentEquals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                callTimerServiceAction = "action_phone_state_offhook";
            }

            callTimerServiceIntent.setAction(callTimerServiceAction);
            // WakefulBroadcastReceiver keeps a wake lock held until the started service releases
            // it with completeWakefulIntent.
            startWakefulService(context, callTimerServiceIntent);
        }
        else if (intentAction.contentEquals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            callTimerServiceIntent.putExtra("extra_phone_number",intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            callTimerServiceIntent.putExtra("extra_call_direction", "extra_outgoing_call");
            callTimerServiceIntent.setAction("action_new_outgoing_call");
            startWakefulService(context, callTimerServiceIntent);
        }
        else if (intentAction.contentEquals("action_hangup_alarm")) {
            // The whole alert-and-schedule sequence is skipped if the call has already ended.
            int callState = CallUtils.getCallState(context);
            {
                new StringBuilder("callState = ").append(CallUtils.callStateToString(callState));
            }

            if (callState != TelephonyManager.CALL_STATE_IDLE)
            {
                final Handler handler = new Handler();
                // One partial wake lock, tagged with the action, is shared by the sound alert and
                // the vibration.
                final PowerManager.WakeLock wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, intentAction);

                // @ Rediscado
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // The redial, sound, vibration and hang-up features all default to enabled when
                // their extras are missing.
                final boolean isRedialEnabled = intent.getBooleanExtra("hangup_intent_redial_enabled", true);
                if (isRedialEnabled) {
                    final String phoneNumber = intent.getStringExtra("hangup_intent_redial_phone_number");
                    SharedPreferences.Editor spEditor = sp.edit();
                    spEditor.putString("sp_redial_phone_number", phoneNumber);
                    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // The speaker state is read now, while the call is still active, and is stored
                    // together with the number to redial.
                    final boolean isCallSpeakerOn = audioManager.isSpeakerphoneOn();
                    spEditor.putBoolean("is_call_speaker_on", isCallSpeakerOn);
                    CallUtils.applyChanges(spEditor);
                }

                // @ Sonido
                if (intent.getBooleanExtra("hangup_intent_sound_alert_enabled", true)) {
                    final String soundUriString = sp.getString("ringtone", "");
                    final Uri uriSound = Uri.parse(soundUriString);
                    // HangupSoundAlert receives the same wake lock and handler as the vibration.
                    HangupSoundAlert hsa = new HangupSoundAlert(context, sp, wakeLock, handler, uriSound);
                    hsa.play();
                }

                // @ Vibrar
                if (intent.getBooleanExtra("hangup_intent_vibration_alert_enabled", true)) {
                    final Runnable vibrationAlarm = new VibrationAlarm(context, wakeLock, handler, intent);
                    // Acquiring before vibrating ensures the release in VibrationAlarm.run has a
                    // matching acquire.
                    wakeLock.acquire();
                    ((VibrationAlarm) vibrationAlarm).vibrator.vibrate(((VibrationAlarm) vibrationAlarm).vibrationDuration);
                    ((VibrationAlarm) vibrationAlarm).handler.postDelayed(vibrationAlarm, ((VibrationAlarm) vibrationAlarm).vibrationDuration);
                }

                // @ Agendar un broadcast para colgar después del delay...
                // ... y además un JobService para hacer lo mismo
                final boolean isHangupEnabled = intent.getBooleanExtra("hangup_intent_enabled", true);
                if (isHangupEnabled) {
                    // A missing delay means 0 s, so the job may run at once with a 1,000 ms
                    // deadline and the alarm fires immediately.
                    final int delaySecs = intent.getIntExtra("hangup_intent_delay_time", 0);
                    final int pendingIntentId = intent.getIntExtra("hangup_intent_pending_intent_id", 0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        {
                            new StringBuilder("onReceive() isPowerSaveMode= ").append(powerManager.isPowerSaveMode());
                        }

                        PersistableBundle extras = new PersistableBundle();
                        extras.putString("action", "action_hangup_after_delay");
                        extras.putInt("hangup_intent_pending_intent_id", pendingIntentId);
                        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        // cancelAll removes every pending job of this app, not only jobs 87 and
                        // 88.
                        final boolean isPrevJob = !jobScheduler.getAllPendingJobs().isEmpty();
                        if (isPrevJob) {
                            jobScheduler.cancelAll();
                        }
                        // Job 87 has no idle requirement and job 88 requires an idle device, both
                        // with the same extras. For a 30 s delay each gets a 30,000 ms minimum
                        // latency and a 31,000 ms deadline.
                        JobInfo.Builder builder = new JobInfo.Builder(87, new ComponentName(context, CallTimerJobService.class));
                        builder.setMinimumLatency(delaySecs * 1000)
                                .setOverrideDeadline((delaySecs * 1000) + 1000)
                                .setPersisted(false)
                                .setExtras(extras)
                                .setRequiresDeviceIdle(false);
                        final int jId = jobScheduler.schedule(builder.build());

                        {
                            JobInfo.Builder builder2 = new JobInfo.Builder(88, new ComponentName(context, CallTimerJobService.class));
                            builder2.setMinimumLatency(delaySecs * 1000)
                                    .setOverrideDeadline((delaySecs * 1000) + 1000)
                                    .setPersisted(false)
                                    .setExtras(extras)
                                    .setRequiresDeviceIdle(true);
                            final int jId2 = jobScheduler.schedule(builder2.build());

                            {
                                new StringBuilder("onReceive() jobId (device NOT idle)= ").append(jId)
                                        .append(" jobId (device idle)= ").append(jId2);
                            }
                        }

                    }

                    // The exact alarm is scheduled on every API level, in addition to the jobs. It
                    // uses elapsed real time, so wall-clock changes do not shift it.
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    long when = SystemClock.elapsedRealtime() + delaySecs * 1000;
                    Intent hangupDelayed = new Intent(context, CallTimerBR.class);
                    hangupDelayed.setAction("action_hangup_after_delay");
                    hangupDelayed.putExtra("hangup_intent_pending_intent_id", pendingIntentId);
                    hangupDelayed.putExtra("alarm_type_id", 84);
                    // The request code is the pending-intent id. With FLAG_UPDATE_CURRENT, a
                    // second schedule for the same id reuses the existing PendingIntent and
                    // replaces its extras. The 84 type id is read back only in the after-delay
                    // branch.
                    PendingIntent hangupDelayedPendingIntent = PendingIntent.getBroadcast(context, pendingIntentId, hangupDelayed, PendingIntent.FLAG_UPDATE_CURRENT);
                    CallUtils.setExactAlarm(alarmManager, when, hangupDelayedPendingIntent);

                    {
                        new StringBuilder("onReceive() Agendar delay para colgado en ").append(delaySecs).append(" sec");
                    }

                }
            }
        }
        else if (intentAction.contentEquals("action_hangup_after_delay")) {
            int callState = CallUtils.getCallState(context);
            {
                new StringBuilder("onReceive() callState= ").append(CallUtils.callStateToString(callState));
            }

            // Several triggers, from two jobs and the alarm, can deliver this action. Any that
            // arrive after the call has gone idle do nothing.
            if (callState != TelephonyManager.CALL_STATE_IDLE) {

                // Preferencias
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Mode 1 hangs up through CallTimerController. Any other value, including the
                // default 0, uses CallTimerHelper.endCall.
                final int hangupMode = sp.getInt("hangupMode_int", 0);

                // Hang up!

                // Modo de colgado configurado
                final boolean isHangup2_0 = (hangupMode == 1);
                if (isHangup2_0)
                {
                    final CallTimerController callTimerController = CallTimerController.getInstance(context);
                    callTimerController.setRestOfCall(false);
                    callTimerController.hangUp();
                } else {
                    CallTimerHelper.endCall(context);
                    int jCallStateTest = callState;
                    // The callState checked here was read before endCall. A call that was still
                    // ringing gets a second endCall 1,300 ms later.
                    if (jCallStateTest == TelephonyManager.CALL_STATE_RINGING) {
                        // Si el teléfono sigue sonando, vuelvo a colgar después de un momento
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                CallTimerHelper.endCall(context);
                            }
                        }, 1300);
                    }
                }

                // Cancel sent alarm

                int pendingIntentId = intent.getIntExtra("hangup_intent_pending_intent_id", 0);
                int alarmTypeId = intent.getIntExtra("alarm_type_id", 0);
                {
                    new StringBuilder("onReceive() alarmTypeId=").append(alarmTypeId)
                            .append(" pendingIntentId=").append(pendingIntentId);
                }

                // The service intent built at the top is reused here and started with
                // startService, not as a wakeful service.
                callTimerServiceIntent.setAction("action_cancel_alarm");
                callTimerServiceIntent.putExtra("hangup_intent_pending_intent_id", pendingIntentId);
                context.startService(callTimerServiceIntent);

            }
        }

    }

}
