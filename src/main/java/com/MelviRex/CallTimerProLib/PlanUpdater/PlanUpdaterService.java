/*
 * Receives broadcast and alarm actions one at a time on the IntentService worker thread and
 * dispatches them by action string. The work covers building caller-id numbering tables, posting a
 * monthly usage summary, refreshing SMS and data counters, and reacting to boot, shutdown, date
 * and time changes. Each intent with an action is handled under a partial wake lock. The service
 * reschedules itself through AlarmManager pending intents; scheduleDateChangeAlarm also runs
 * runMaintenance, which resets rule alert flags, purges old rows and arms the monthly
 * notification. State that must survive between runs, such as the last network type, the last
 * elapsedRealtime reading and notification counters, lives in the default shared preferences.
 */
package com.MelviRex.CallTimerProLib.PlanUpdater;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.MelviRex.CallTimerProLib.ActMonthlyNotification;
import com.MelviRex.CallTimerProLib.CallTimer.CallTimerHelper;
import com.MelviRex.CallTimerProLib.CallTimerProApp;
import com.MelviRex.CallTimerProLib.Logs.UsageLog;
import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.ContactResolver;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.WidgetProvider.WidgetProviderBase;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.callerid.CallerIdManager;
import com.MelviRex.CallTimerProLib.callerid.CallerIdManager.PhoneConfigResult;
import com.MelviRex.CallTimerProLib.usage.DataUsageProvider;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageCalculator;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import obvovio.calltimer.activities.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PlanUpdaterService extends IntentService {
    /**
     * Divisor for the day of the month: the location prompt is only considered on days divisible
     * by 4, that is days 4, 8, 12 and so on up to 28.
     */
    private static final int LOCATION_NF_DIAS = 4;
    /**
     * Raised only while createTables runs, so other components can see that a numbering-table
     * build is in progress; the finally block below always lowers it again. It is a plain static
     * field with no synchronization.
     */
    public static boolean nnpUpdateRunning = false;

    private AppHelper database;
    private SharedPreferences preferences;
    /**
     * Set after a location prompt is posted. While set, the next qualifying run skips posting and
     * clears it instead. It lives only as long as this service instance.
     */
    private boolean locationNotified;

    public PlanUpdaterService() {
        super("PlanUpdaterService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With redelivery on, a process killed mid-intent gets the service restarted and the most
        // recent intent delivered again, so an interrupted handler runs again.
        setIntentRedelivery(true);
        database = AppHelper.getInstance(this);
        // Holds all the cross-run state read and written by the handlers below.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is nothing to dispatch, and completeWakefulIntent below is not
        // reached either.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Intents with no action skip every handler but still reach completeWakefulIntent at the
        // end.
        if (action != null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The partial wake lock keeps the CPU running for the whole handler; the outer finally
            // releases it even when a handler throws.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlanUpdaterService");
            wakeLock.acquire();
            try {
                // Actions are compared with contentEquals; the first matching branch wins and
                // unknown actions do nothing.
                if (action.contentEquals("action_create_nnp_tables")) {
                    boolean forceNNPUpdate = intent.getBooleanExtra("e_force_nnp_update", false);
                    PhoneConfigResult phoneConfig = CallerIdManager.getConfig(this);

                    // The build runs only when caller id is supported and either the config
                    // reports that an update is needed or the sender forced it with
                    // e_force_nnp_update.
                    if (phoneConfig.isSupported() && (phoneConfig.needsUpdate() || forceNNPUpdate)) {
                        //Solo hacemos la actualizacion si hace falta o si se fuerza
                        boolean pnnSuccess = false;
                        try {
                            nnpUpdateRunning = true;
                            // The time createTables takes, in milliseconds, is sent as a timing
                            // hit only when the build succeeds.
                            long start = System.currentTimeMillis();
                            pnnSuccess = phoneConfig.createTables();
                            long duration = System.currentTimeMillis() - start;
                            if (pnnSuccess) {
                                //Enviamos los datos a UA
                                CallTimerProApp.getTracker()
                                        .send(new com.google.android.gms.analytics.HitBuilders.TimingBuilder()
                                                .setCategory("Performance")
                                                .setValue(duration)
                                                .setVariable("Crear tablas de numeraci\u00f3n")
                                                .build());
                                // Widgets are redrawn only after a successful build.
                                WidgetProviderBase.updateWidgets(this);
                            }
                        } finally {
                            // Runs even if createTables throws: the running flag is cleared and
                            // action_update_nnp_tables is broadcast locally with e_pnn_success,
                            // which stays false on failure, so listeners always hear the outcome.
                            nnpUpdateRunning = false;
                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
                            Intent pnnDone = new Intent("action_update_nnp_tables");
                            pnnDone.putExtra("e_pnn_success", pnnSuccess);
                            broadcastManager.sendBroadcast(pnnDone);
                        }
                    }
                } else if (action.contentEquals("action_fire_monthly_notification")) {
                    //Contactos y Aplicaciones mas usadas
                    Intent monthlyNotificationActivity = new Intent(this, ActMonthlyNotification.class);

                    // Asks for the top two call entries from the same day last month up to the
                    // start of today; only the first is used.
                    List<UsageLog.UsageEntry> contactEntries = PlanManager.getProvider(UsageType.CALL, this, preferences).getTopEntries(endOfPreviousMonth(), startOfToday(), 2);
                    UsageLog.UsageEntry topContact = contactEntries.size() > 0 ? contactEntries.get(0) : null;

                    ArrayList<Integer> networkTypes = new ArrayList<Integer>();
                    // The data query is limited to a list holding the single network type 3.
                    networkTypes.add(3);

                    // Only the single top app for that network type over the same window is
                    // requested.
                    List<UsageLog.UsageEntry> appEntries = ((DataUsageProvider) PlanManager.getProvider(UsageType.DATA, this, preferences)).getTopEntries(networkTypes, endOfPreviousMonth(), startOfToday(), 1, true);
                    UsageLog.UsageEntry topApp = appEntries.size() > 0 ? appEntries.get(0) : null;

                    // Keys stored earlier decide which message this notification gets: a top
                    // contact or app equal to the stored key is not announced again.
                    String lastTopContact = preferences.getString("k_last_top_contact", null);
                    String lastTopApp = preferences.getString("k_last_top_app", null);

                    String notificationTitle = TimeUtils.formatDateRange(this, endOfPreviousMonth(), startOfToday());
                    String notificationText;

                    // Slots are ordered CALL, SMS, DATA, and -1 means unlimited, or that the rule
                    // table could not be read.
                    long[] limits = loadRuleLimits();

                    UsageCalculator usageCalculator = new UsageCalculator(this);
                    // Usage slots line up with the limits array: index 0 uses rule 1 with CALL,
                    // index 1 rule 2 with SMS, and index 2 rule 3 with DATA, each over the same
                    // one-month window.
                    long[] usages = new long[3];
                    usages[0] = usageCalculator.getUsage(1, UsageType.CALL.ordinal(), PlanUpdaterService.endOfPreviousMonth(), PlanUpdaterService.startOfToday());
                    usages[1] = usageCalculator.getUsage(2, UsageType.SMS.ordinal(), PlanUpdaterService.endOfPreviousMonth(), PlanUpdaterService.startOfToday());
                    usages[2] = usageCalculator.getUsage(3, UsageType.DATA.ordinal(), PlanUpdaterService.endOfPreviousMonth(), PlanUpdaterService.startOfToday());

                    // When there is no entry, the extras are still written as a zero amount and a
                    // null key, so the activity always finds each extra.
                    if (topApp != null) {
                        monthlyNotificationActivity.putExtra("k_last_top_app_amount", topApp.amount);
                        monthlyNotificationActivity.putExtra("k_last_top_app", topApp.key);
                    } else {
                        monthlyNotificationActivity.putExtra("k_last_top_app_amount", 0);
                        monthlyNotificationActivity.putExtra("k_last_top_app", (String) null);
                    }

                    if (topContact != null) {
                        monthlyNotificationActivity.putExtra("k_last_top_contact", topContact.key);
                        monthlyNotificationActivity.putExtra("k_last_top_contact_amount", topContact.amount);
                    } else {
                        monthlyNotificationActivity.putExtra("k_last_top_contact", (String) null);
                        monthlyNotificationActivity.putExtra("k_last_top_contact_amount", 0);
                    }

                    // Message priority is a new top contact, else a new top app, else any limit
                    // exceeded, else the default text. A key equal to the stored one falls through
                    // to the next case.
                    if (topContact != null && !topContact.key.equals(lastTopContact)) {
                        //Enviamos el contacto mas usado de  este mes
                        ContactResolver.ContactInfo contactInfo = new ContactResolver(this).resolve(topContact.key);
                        notificationText = String.format(Locale.US, getString(R.string.MonthlyNotificationContentContact), contactInfo.name);
                    } else if (topApp != null && !topApp.key.equals(lastTopApp)) {
                        //Enviamos la aplicacion mas usada de este mes
                        String appLabel = CallUtils.getAppLabel(this, getPackageManager(), topApp.key);
                        notificationText = String.format(Locale.US, getString(R.string.MonthlyNotificationContentApp), appLabel);
                    } else if ((usages[0] > limits[0] && limits[0] != -1) || (usages[1] > limits[1] && limits[1] != -1) || (usages[2] > limits[2] && limits[2] != -1)) {
                        notificationText = getString(R.string.MonthlyNotificationContentExceeded);
                    } else {
                        notificationText = getString(R.string.MonthlyNotificationContentDefault);
                    }

                    monthlyNotificationActivity.putExtra("k_limits", limits);
                    monthlyNotificationActivity.putExtra("k_usages", usages);
                    monthlyNotificationActivity.putExtra("k_daterange", notificationTitle);

                    // The task stack holds the activity intent plus its declared parent
                    // activities.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this).addNextIntentWithParentStack(monthlyNotificationActivity);
                    // An empty builder would give an empty intent array and intents[0] would fail
                    // below, so the error is raised here with its cause.
                    if (stackBuilder.getIntentCount() == 0) {
                        throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
                    }
                    Intent[] intents = stackBuilder.getIntents();
                    // Only the root intent gets the new-task, clear-task and task-on-home flags,
                    // so tapping the notification replaces any existing task with this fresh
                    // stack.
                    intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    // Request code 0; the extras change every month, so the pending intent is updated.
                    PendingIntent resultPendingIntent = PendingIntent.getActivities(this, 0, intents, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "ch_id_pe")
                            .setSmallIcon(R.drawable.ic_stat_notify_calltimer)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationText);

                    mBuilder.setContentIntent(resultPendingIntent);
                    // DEFAULT_ALL asks for the default sound, vibration and lights.
                    mBuilder.setDefaults(Notification.DEFAULT_ALL);
                    NotificationCompat.Builder note = mBuilder.setAutoCancel(true);
                    Notification notification = note.build();
                    // FLAG_SHOW_LIGHTS is added to the built Notification itself, after the
                    // builder is done.
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    NotificationManager notificationManger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // With the fixed id 1, a later monthly notification replaces one that is still
                    // showing.
                    notificationManger.notify(1, notification);


                } else if (action.contentEquals("action_sched_new_date_intent")) {
                    // efdaup marks the update as forced, so updateData refreshes data even when
                    // the network type has not changed; re-arming the alarm afterwards also runs
                    // maintenance.
                    intent.putExtra("efdaup", true);
                    updateData(intent);
                    scheduleDateChangeAlarm();
                } else if (action.contentEquals(Intent.ACTION_DATE_CHANGED) || action.contentEquals(Intent.ACTION_TIME_CHANGED)) {
                    // A clock change moves the next midnight, so the daily alarm is re-armed from
                    // the new time; this also runs maintenance before the widgets are redrawn.
                    scheduleDateChangeAlarm();
                    WidgetProviderBase.updateWidgets(this);
                } else if (action.contentEquals(Intent.ACTION_SHUTDOWN)) {
                    //Al apagarse el equipo, volcamos el consumo al contador.
                    intent.putExtra("efdaup", true);
                    // The forced update flushes usage before power off. The event below carries
                    // ev_parametro 0 here and 1 on boot, and reaches only receivers holding the
                    // app's permission.
                    updateData(intent);
                    //Avisamos al modulo de monitoreo de eventos del cambio de estado de energia
                    if (CallUtils.usingCallTimerService(this)) {
                        Intent eh = new Intent("com.MelviRex.CallTimerProLib.ACTION_NEW_EVENT");
                        eh.putExtra("ev_nombre", "ev_power_state_changed");
                        eh.putExtra("ev_prioridad", "1");
                        eh.putExtra("ev_parametro", "0");
                        sendBroadcast(eh, "com.MelviRex.CallTimerProLib.permission.RECEIVE_INTENTS_FROM_CTP");
                    }
                } else if (action.contentEquals("action_update_first_time")) {
                    (new FirstTimeUpdater(this)).run();
                    // FirstTimeUpdater runs to completion first; then the same SMS, data and alarm
                    // steps as on boot follow. appFlavour 2 is passed here and on boot, while
                    // action_update_sms uses CallUtils.getAppType.
                    startSmsUpdate(2);
                    updateData(intent);
                    //Schedule a runMaintenance.
                    scheduleDateChangeAlarm();
                } else if (action.contentEquals(Intent.ACTION_BOOT_COMPLETED)) {
                    //Al iniciar, actualizar SMS y datos e iniciar servicio de llamada si es necesario.
                    startSmsUpdate(2);
                    // Unlike action_sched_new_date_intent, no efdaup extra is set here, so the
                    // data update is forced only if updateData sees a type change or a reboot.
                    updateData(intent);
                    //Schedule a runMaintenance.
                    scheduleDateChangeAlarm();

                    if (CallUtils.usingCallTimerService(this)) {

                        Intent eh = new Intent("com.MelviRex.CallTimerProLib.ACTION_NEW_EVENT");
                        eh.putExtra("ev_nombre", "ev_power_state_changed");
                        eh.putExtra("ev_prioridad", "1");
                        eh.putExtra("ev_parametro", "1");
                        sendBroadcast(eh, "com.MelviRex.CallTimerProLib.permission.RECEIVE_INTENTS_FROM_CTP");
                        // The call timer service is started only when usingCallTimerService
                        // reports it is in use, right after the power event is sent.
                        CallUtils.launchCallTimerService(this);
                    }
                } else if (action.contentEquals("action_update_sms")) {
                    // Each periodic SMS alarm lands here; startSmsUpdate re-arms the next one.
                    startSmsUpdate(CallUtils.getAppType(this));
                } else if (action.contentEquals("action_update_data") || action.contentEquals(ConnectivityManager.CONNECTIVITY_ACTION) || action.contentEquals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    // Explicit data updates and network change broadcasts share one path.
                    // updateData filters out the connectivity events that bring no change.
                    updateData(intent);
                }
            } finally {
                wakeLock.release();
            }
        }
        // Releases the wake lock held by a WakefulBroadcastReceiver that started this intent; it
        // returns false for intents started any other way.
        boolean intentWithWakeLock = WakefulBroadcastReceiver.completeWakefulIntent(intent);
        new StringBuilder("onHandleIntent() EXIT intentWithWakeLock=").append(intentWithWakeLock).append("\n");
    }

    /**
     * Reads rules 1, 2 and 3 into a three-slot array where the index is the rule id minus one. A
     * row with rule_ilimitado = 1 gives -1, any other its rule_limite. Only rows with
     * rule_mostrar_consumo = 1 are read, and a missing rule leaves its slot at 0. Example: rows
     * (1, limit 500) and (3, ilimitado) give {500, 0, -1}.
     */
    private long[] loadRuleLimits() {

        final long[] limits = new long[3];

        CallLogDatabase db = null;
        try {
            // If open throws, db stays null; the query task then fails, and the wait below turns
            // that failure into all -1 limits.
            db = CallLogDatabase.open(this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        // The _id alias lets the loop read the rule id under that name.
        final String[] columns = new String[]{
                "rule_id as _id",
                "rule_nombre",
                "rule_categoria",
                "rule_limite",
                "rule_ilimitado"};
        final String selection = String.format(Locale.US, "%s=?", "rule_mostrar_consumo");
        final String[] selectionArgs = new String[]{"1"};
        final String orderBy = CallUtils.getRuleOrderBy();
        // A final copy, so the anonymous Runnable can capture it.
        final CallLogDatabase ruleDb = db;

        final ExecutorService service = Executors.newSingleThreadExecutor();
        // The query runs on a separate single thread, and task.get() blocks until it finishes. If
        // the query fails or the wait is interrupted, every limit is returned as -1 (unlimited).
        Future<?> task = service.submit(new Runnable() {
            @Override
            public void run() {

                Cursor c = ruleDb.query("rule",
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        orderBy,
                        null);

                try {
                DatabaseUtils.dumpCursorToString(c);

                // Rule ids other than 1, 2 and 3 fall through the switch and are ignored.
                while (c.moveToNext()) {
                    int rule_id = (int) c.getLong(c.getColumnIndex("_id"));
                    switch (rule_id) {
                        case 1:
                            if (c.getInt(c.getColumnIndex("rule_ilimitado")) == 1) {
                                limits[0] = -1;
                            } else {
                                limits[0] = c.getLong(c.getColumnIndex("rule_limite"));
                            }
                            break;
                        case 2:
                            if (c.getInt(c.getColumnIndex("rule_ilimitado")) == 1) {
                                limits[1] = -1;
                            } else {
                                limits[1] = c.getLong(c.getColumnIndex("rule_limite"));
                            }
                            break;
                        case 3:
                            if (c.getInt(c.getColumnIndex("rule_ilimitado")) == 1) {
                                limits[2] = -1;
                            } else {
                                limits[2] = c.getLong(c.getColumnIndex("rule_limite"));
                            }
                            break;
                    }
                }
                } finally {
                    // The cursor is closed even when a column lookup throws.
                    c.close();
                }
            }
        });
        //Esperamos a que la consulta termine antes de devolver los limites
        try {
            task.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            // Slots already filled are discarded: every slot becomes -1, so no limit can count as
            // exceeded in the monthly message.
            Arrays.fill(limits, -1);
        } finally {
            // The executor and the database are released whether the query succeeded or not; db is
            // null only when open failed.
            service.shutdown();
            if (db != null)
                db.close();
        }
        return limits;
    }

    /**
     * Daily housekeeping, run on every scheduleDateChangeAlarm call. It may post the location
     * prompt, resets rule alert flags on the data and plan start days, arms the monthly
     * notification, deletes rows older than sp_save_plan_logs months, closes yesterday's data day,
     * vacuums the database, deletes backup files and redraws the widgets.
     */
    private void runMaintenance() {

        //TIP Comunicacion si hay nueva funciones disponibles.
        boolean location = false;
        // Counts location prompts already shown; once it reaches 4 no more are posted.
        int locationNotificationCounter = preferences.getInt("k_location_counter", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The runtime permission check exists only from Android M; older versions count as
            // granted, so they never get the prompt.
            location = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        } else {
            location = true;
        }
        if (!location && locationNotificationCounter < 4) {
            // Calendar.DATE is the day of the month, 1 to 31.
            int dia = Calendar.getInstance().get(Calendar.DATE);
            if ((dia % LOCATION_NF_DIAS) == 0 && !locationNotified) {
                // notify location
                locationNotified = true;
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("location_not", true);
                PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "ch_id_pe")
                        .setSmallIcon(R.drawable.ic_stat_notify_calltimer)
                        .setContentTitle("Nueva función")
                        .setContentText("Mapa de cobertura");
                builder.setContentIntent(pintent);
                NotificationCompat.Builder n = builder.setAutoCancel(true);
                n.setSound(defaultSound);
                // setLights sets the lights flag when both LED times are non-zero, as they are here.
                n.setLights(Color.YELLOW, 3000, 3000);
                n.setVibrate(new long[]{1000, 1000, 300, 1000, 300});
                // 1 and 2 are NotificationCompat's public visibility and maximum priority values.
                n.setVisibility(1);
                n.setPriority(2);
                NotificationManager notificationManger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Id 86 keeps this prompt apart from the monthly notification's id 1.
                notificationManger.notify(86, n.build());
                // The pre-increment stores the new count, so 2 becomes 3.
                preferences.edit().putInt("k_location_counter", ++locationNotificationCounter).apply();
            } else {
                locationNotified = false;
            }
        }

        CallLogDatabase db = null;
        try {
            db = CallLogDatabase.open(this);
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);
            PlanSettings plan = PlanSettings.get(PlanSettings.getStore(this));
            // A null type gives the first day that is compared below for the CALL and SMS rules.
            int firstDayOfPeriod = plan.getFirstDay((UsageType) null);
            //Si es el dia de inicio del plan de datos, repose el flag rule_last_alert para permitir nuevos avisos
            if (plan.getFirstDay(UsageType.DATA) == day) {
                // Rules are matched by rule_categoria, which holds the UsageType ordinal.
                String[] whereArgs = new String[]{String.valueOf(UsageType.DATA.ordinal())};
                ContentValues values = new ContentValues();
                values.put("rule_last_alert", 0);
                values.put("rule_extra_limit", 0);
                db.update("rule", values, "rule_categoria" + "=?", whereArgs);
                // Data is switched back on only when this preference says it was disabled; an
                // error is reported without stopping maintenance.
                if (preferences.getBoolean("plan_data_is_3g_disabled", false)) {
                    //El flag indica que se deshabilito el trafico de datos. Ahora lo re habilitamos.
                    try {
                        CallTimerHelper.setDataEnabled(this, true);
                    } catch (Exception ex) {
                        AppHelper.reportException(ex);
                    }
                }
            }
            //Si es el comienzo de periodo del plan, repose los flags rule_last_alert tambien para permitir nuevos avisos
            if (firstDayOfPeriod == day) {
                // Both the CALL and SMS categories are reset in a single update through the two
                // placeholders.
                String whereClause = String.format(Locale.US, "%s in (?,?)", "rule_categoria");
                String[] whereArgs = new String[]{
                        String.valueOf(UsageType.CALL.ordinal()),
                        String.valueOf(UsageType.SMS.ordinal())};
                ContentValues values = new ContentValues();
                values.put("rule_last_alert", 0);
                values.put("rule_extra_limit", 0);
                db.update("rule", values, whereClause, whereArgs);

                //Programar notificacion mensual
                if (preferences.getBoolean("k_monthly_notification_fired", false) == false) {
                    Intent intent = new Intent(this, PlanUpdaterService.class);
                    intent.setAction("action_fire_monthly_notification");
                    // With a fixed request code and FLAG_UPDATE_CURRENT, any pending monthly alarm
                    // is replaced rather than added to.
                    PendingIntent pending = PendingIntent.getService(this, R.id.pending_intent_schedule_monthly_notification, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    CallUtils.commit(preferences.edit().putBoolean("k_monthly_notification_fired", true));
                    Calendar cal2 = Calendar.getInstance();
                    // Noon today; when maintenance runs after noon the time is already past, and
                    // AlarmManager delivers a past alarm right away.
                    cal2.set(Calendar.HOUR_OF_DAY, 12);
                    cal2.set(Calendar.MINUTE, 0);
                    cal2.set(Calendar.SECOND, 0);
                    long AlertTime = cal2.getTimeInMillis();
                    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // RTC alarms do not wake the device, so a sleeping phone gets this one when it
                    // next wakes.
                    alarmMgr.set(AlarmManager.RTC, AlertTime, pending);
                }
            } else {
                CallUtils.commit(preferences.edit().putBoolean("k_monthly_notification_fired", false));
            }

            //Borrar datos antiguos
            cal.add(Calendar.MONTH, (-1) * preferences.getInt("sp_save_plan_logs", 3));
            // cal was moved back sp_save_plan_logs months, 3 by default, and rows dated at or
            // before that instant are deleted. Example: run at 10:00 on day 15 of month M with the
            // default, the cutoff is 10:00 on day 15 of month M-3.
            String whereClause = String.format(Locale.US, "%s<=?", "date");
            String[] whereArgs = new String[]{String.valueOf(cal.getTimeInMillis())};
            db.delete("calls_v2", whereClause, whereArgs);
            db.delete("sms_v3", whereClause, whereArgs);
            // The same cutoff is applied through deleteBetween, starting from time 0.
            db.deleteBetween(0, cal.getTimeInMillis());

            // cal is reset to now and moved back one day, so closeDay gets yesterday.
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.DAY_OF_MONTH, -1);
            DataUpdater.getInstance(this).closeDay(cal);

            // VACUUM rebuilds the SQLite file, reclaiming the space freed by the deletes.
            db.sqlite.execSQL("vacuum");

            //Borrar Backups viejos
            File externalDir = getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is not available, and the
            // backup cleanup is then skipped.
            if (externalDir != null) {
                File backupDir = new File(externalDir, "backup");
                if (backupDir.exists()) {
                    File files[] = backupDir.listFiles();
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
            //Actualiza el widget.
            WidgetProviderBase.updateWidgets(this);
        } catch (DatabaseException e) {
            // A database failure skips the remaining steps; the finally block still closes db if
            // it was opened.
            AppHelper.reportException(e);
        } finally {
            if (db != null)
                db.close();
        }
    }


    /**
     * Refreshes SMS counts synchronously, arms the next action_update_sms fifteen minutes from now
     * with two minutes of slack, then starts SmsService. appFlavour is passed straight through to
     * updateFromSms.
     */
    private void startSmsUpdate(int appFlavour) {
        //Periodicamente se va a correr SMS Service para mantener la base de datos de los sms actualizada.
        SmsReader smsCounter = new SmsReader(this);
        smsCounter.updateFromSms(appFlavour, false, null);
        scheduleNextUpdate("action_update_sms", R.id.pending_intent_update_sms, AlarmManager.INTERVAL_FIFTEEN_MINUTES, 120000L);
        Intent intent = new Intent(this, SmsService.class);
        startService(intent);
    }

    /**
     * Chooses whether and how to update data usage by comparing the current network type with the
     * one saved in splastactnet, and detects a reboot by comparing elapsedRealtime with the value
     * saved in splasttiinse. It then re-arms or cancels the periodic action_update_data alarm,
     * depending on whether the current type is 1 or 2.
     */
    private void updateData(Intent intent) {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        int lastNetType = preferences.getInt("splastactnet", -1);
        // No active network is recorded as -1; any other type is normalized by CallUtils first.
        int currentNetType = networkInfo != null ? CallUtils.normalizeNetworkType(networkInfo.getType()) : -1;
        new StringBuilder("updateData() lastNetType = ").append(lastNetType)
                .append(" currentNetType = ").append(currentNetType)
                .append(" netType changed = ").append(lastNetType != currentNetType);

        //Reiniciar el sistema para DataUpdater.
        //Cuando el telefono se reinicia el contador se pone a cero, si esto se detecta podemos asumir que el telefono fue reiniciado.
        long lastPhoneStart = preferences.getLong("splasttiinse", -1);
        long currentPhoneStart = SystemClock.elapsedRealtime();
        SharedPreferences.Editor editor = preferences.edit();
        // elapsedRealtime restarts from zero at boot, so a reading below the saved one means a
        // reboot. Example: saved 900000000 and now 60000 take this branch.
        if (currentPhoneStart < lastPhoneStart) {
            lastNetType = -1; //Forzar la actualizacion de datos.
            // The new type is saved now, while the local lastNetType of -1 still steers the
            // branches below.
            editor.putInt("splastactnet", currentNetType);
            //Reiniciamos la tabla de offsets
            try {
                CallLogDatabase db = CallLogDatabase.open(this);
                try {
                    ContentValues values = new ContentValues();
                    values.put("o_d", 0);
                    values.put("o_c", 0);
                    // With no where clause, o_d and o_c are zeroed in every row of table o.
                    db.update("o", values, null, null);
                } finally {
                    db.close();
                }
            } catch (DatabaseException dbe) {
                AppHelper.reportException(dbe);
            }
            WidgetProviderBase.updateWidgets(this); //Actualizo el widget.
        } else if (lastNetType != currentNetType) {
            editor.putInt("splastactnet", currentNetType);
        }
        // The reading is saved on every run so that the next call can detect the next reboot.
        editor.putLong("splasttiinse", currentPhoneStart);
        CallUtils.commit(editor);
        // The first branch runs when the previous type was 1 or 2, or nothing was known (-1) and
        // the current type is 1 or 2.
        if (lastNetType == 1 || lastNetType == 2 || (lastNetType == -1 && (currentNetType == 1 || currentNetType == 2))) {
            String action = intent.getAction();
            // The types can match only when no reboot was seen, so repeated network broadcasts
            // with an unchanged type return here, before the alarm below is re-armed.
            if (lastNetType == currentNetType && action != null && (action.contentEquals(ConnectivityManager.CONNECTIVITY_ACTION) || action.contentEquals(WifiManager.NETWORK_STATE_CHANGED_ACTION))) {
                //Ignoramos eventos de conectividad si el tipo de red no cambio.
                return;
            }
            // The update is forced when the type changed or the sender set efdaup.
            boolean forceDataUpdate = lastNetType != currentNetType || intent.getBooleanExtra("efdaup", false);
            // Usage is attributed to the previous network when it was 1 or 2, else to the current
            // one. Example: last 2 and current -1 give 2; last -1 and current 1 give 1.
            int period = (lastNetType == 1 || lastNetType == 2) ? lastNetType : currentNetType;
            DataUpdater.getInstance(this).update(period, forceDataUpdate);
            // After a connectivity broadcast, type 1 asks DataUpdater for a refresh, and any other
            // type sends UPDATE_USAGE with data_table_updated to holders of the app's permission.
            if (action.contentEquals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (currentNetType == 1) {
                    DataUpdater.requestRefresh(this);
                } else {
                    Intent broadcastIntent = new Intent("com.MelviRex.CallTimerProLib.UPDATE_USAGE");
                    broadcastIntent.putExtra("data_table_updated", true);
                    sendBroadcast(broadcastIntent, "com.MelviRex.CallTimerProLib.permission.RECEIVE_INTENTS_FROM_CTP");
                }
            }
        } else if (currentNetType == -1 && (lastNetType == 1 || lastNetType == 2 || lastNetType == -1)) {
            //Sin red antes ni ahora: no hay nada que actualizar.
        } else {
            //Corre data updater.
            DataUpdater.getInstance(this).update();
        }
        // On type 1 or 2 the next action_update_data is re-armed, with its period read from
        // k_damouppe (two minutes by default) for type 1 or k_dawiuppe (five minutes by default)
        // for type 2, and one minute of slack.
        if (currentNetType == 1 || currentNetType == 2) {
            final String dataPeriodPref;
            final long defaultPeriod;
            if (currentNetType == 1) {
                dataPeriodPref = "k_damouppe";
                defaultPeriod = 120000L;
            } else {
                dataPeriodPref = "k_dawiuppe";
                defaultPeriod = 300000L;
            }
            //Solo consumos para wi-fi y 3g
            scheduleNextUpdate("action_update_data", R.id.pending_intent_update_data, preferences.getLong(dataPeriodPref, defaultPeriod), 60000L);
        } else {
            Intent intent2 = new Intent(this, PlanUpdaterService.class);
            intent2.setAction("action_update_data");
            // This uses the same action and request code as scheduleNextUpdate, so it matches the
            // pending data alarm and cancels it while there is no type 1 or 2 network.
            PendingIntent pending = PendingIntent.getService(this, R.id.pending_intent_update_data, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmMgr.cancel(pending);
        }

    }

    //Programa la proxima actualizacion periodica
    private void scheduleNextUpdate(String intent, int intentExtraName, long updatePeriod, long windowSlack) {
        new StringBuilder("scheduleNextUpdate() action=").append(intent).append(" updatePeriod=").append(updatePeriod);
        // The intent parameter is the action string and intentExtraName is the request code; with
        // FLAG_UPDATE_CURRENT the same PendingIntent is reused, so setting the alarm replaces any
        // earlier one for that action.
        Intent intent2 = new Intent(this, PlanUpdaterService.class);
        intent2.setAction(intent);
        PendingIntent pending = PendingIntent.getService(this, intentExtraName, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The time is relative to elapsedRealtime, so clock changes do not move it;
        // ELAPSED_REALTIME alarms do not wake the device.
        long alertTime = SystemClock.elapsedRealtime() + updatePeriod;
        // Before KitKat set is exact; from KitKat on, setWindow lets the system deliver anywhere
        // from alertTime to alertTime plus windowSlack, so alarms can be batched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //The ELAPSED_REALTIME Alarm Type does not wake up the phone.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME, alertTime, pending);
        } else {
            //KITKAT:
            alarmMgr.setWindow(AlarmManager.ELAPSED_REALTIME, alertTime, windowSlack, pending);
        }
    }

    /**
     * Arms a daily repeating RTC alarm for action_sched_new_date_intent at 00:00:05 tomorrow, then
     * runs maintenance at once. A fixed request code with FLAG_UPDATE_CURRENT means each call
     * replaces the existing daily alarm rather than adding another. Example: called at 15:20, the
     * first alarm comes at 00:00:05 the next day and then every 24 hours.
     */
    private void scheduleDateChangeAlarm() {
        Intent intent = new Intent(this, PlanUpdaterService.class);
        intent.setAction("action_sched_new_date_intent");
        PendingIntent pending = PendingIntent.getService(this, R.id.pending_intent_new_date, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 5);
        long alertTime = cal.getTimeInMillis();
        alarmMgr.setRepeating(AlarmManager.RTC, alertTime, AlarmManager.INTERVAL_DAY, pending);
        // Maintenance runs on every call, so boot, first-time setup, clock changes and the date
        // alarm all trigger it.
        runMaintenance();

    }

    /**
     * Today's 00:00:00 in the default time zone, used as the end of the one-month window for the
     * monthly notification.
     */
    private static long startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    //El mismo dia del mes anterior a las 00:00:00.
    private static long endOfPreviousMonth() {
        Calendar cal = Calendar.getInstance();
        // Calendar.add clamps the day when last month is shorter: on day 31 of a month that
        // follows a 30-day month, the result is day 30.
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

}
