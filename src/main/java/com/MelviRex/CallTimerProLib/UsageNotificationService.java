/*
 * Keeps an ongoing data-usage notification in the foreground and reschedules itself one minute
 * ahead on every start. Each onStartCommand reloads preferences and plan settings into fields and
 * may start NetPerform collection. When the usage notification preference is on, it runs
 * UsageFetchTask, which computes the data period, the usage in it, the percentage of the rule 3
 * limit and a days-left text on a background thread. The task stores these in the service's
 * fields, and onPostExecute turns them into RemoteViews for the foreground notification.
 * getBillingDay reads the preferences field, so onStartCommand must run before the task.
 */
package com.MelviRex.CallTimerProLib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.MelviRex.CallTimerProLib.CallTimer.CallTimerJobService;
import com.MelviRex.CallTimerProLib.Logs.ActLog;
import com.MelviRex.CallTimerProLib.Logs.PeriodCalculator;
import com.MelviRex.CallTimerProLib.Logs.PeriodType;
import com.MelviRex.CallTimerProLib.Logs.UsagePeriod;
import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.Utils.BillingUtils;
import com.MelviRex.CallTimerProLib.Utils.RuleQuery;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.usage.UsageCalculator;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformStateListener;

import java.util.Locale;

/**
 * Servicio que mantiene activo y refresca cada minuto la notificación de “consumo de datos
 * este mes”, en caso de que el usuario lo haya marcado en ajustes.
 */
public class UsageNotificationService extends Service {

    /**
     * Reloaded from preferences on every start, and read by UsageFetchTask for the plan type,
     * start date and usage formatting.
     */
    private PlanSettings planSettings;
    private SharedPreferences preferences;
    /**
     * The background step writes this as usage*100/limit (for example 750 used of 1000 gives 75),
     * and onPostExecute reads it for the progress bar.
     */
    private int usagePercent;
    /**
     * usageText and daysText are filled in the background step and placed into the two text views
     * of the notification layout; daysText stays null for plan types other than 1 and 2.
     */
    private String usageText;
    private String daysText;
    private RemoteViews notificationViews;

    public UsageNotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Cargar las preferencias de usuario
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Cargar la configuración de plan
        planSettings = PlanSettings.fromPreferences(preferences);

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            ComponentName serviceComponent = new ComponentName(this, CallTimerJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
            builder.setPeriodic(60000L);
        }

        // Comprobar e iniciar NetPerform
        if (!NetPerformContext.isDisabledRemotely() && !NetPerformContext.isDataCollectionActive()) {
            // NetPerform is started only when it is not disabled remotely and not already
            // collecting, so the per-minute restarts do not start it again while it runs; the
            // listener callbacks take no action.
            NetPerformContext.start(new NetPerformStateListener() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onStopped() {
                // La captura de datos se ha desactivado
                }

                @Override
                public void onPersonalizedStarted() {
                // La captura de datos de personalización se ha activado
                }

                @Override
                public void onPersonalizedStopped() {
                // La captura de datos de personalización se ha desactivado
                }

                @Override
                public void onPersonalizationUpdated() {
                // Los datos de personalización se han actualizado
                }

                @Override
                public void onError(final Error error) {
                    }
            });
        }

        // Si se ha marcado el ajuste, consultar y actualizar los valores de la notificación.
        if (preferences.getBoolean("sp_usage_notification", true)) {
            // The preference defaults to true when unset. The alarm below is set either way, so
            // the service keeps waking each minute even with the notification turned off.
            new UsageFetchTask().execute();
        }

        // Configurar el siguiente disparo de actualización.
        Intent intentService = new Intent(this, UsageNotificationService.class);
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so setting the alarm replaces the pending one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this,
                86, intentService, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set() is inexact and may be batched, so setExact keeps the one-minute
        // cadence; ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() +
                            60000L /* 1 min */, pendingIntent
            );
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() +
                            60000L /* 1 min */, pendingIntent
            );
        }

        // START_STICKY asks the system to recreate the service after it is killed; the incoming
        // intent is never read, so a null intent on restart changes nothing.
        return Service.START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Obtiene el día de facturación del tipo de consumo especificado, o el predeterminado si
     * no hay ninguno configurado.
     *
     * @param category tipo de consumo.
     * @return el día de facturación.
     */
    private int getBillingDay(final UsageType category) {

        // Día de facturación base.
        final PlanSettings settings = PlanSettings.fromPreferences(preferences);
        // Parses PlanSettings again from the preferences field instead of using planSettings, so
        // preferences must already be loaded by onStartCommand.
        int day = settings.getBillingDay(category);
        // Zero means no billing day is configured for this category, so the default is used; a
        // stored 15 would be returned as is.
        if (day == 0) {
            day = BillingUtils.getDefaultBillingDay();
        }

        return day;
    }

    /**
     * Lee las reglas de límites de consumo desde la base de datos.
     *
     * @return un array con los límites de las reglas 1, 2 y 3, en ese orden; -1 si son ilimitadas.
     */
    private long[] readUsageLimits() {

        // Crear el array con los valores por defecto
        long[] limits = new long[3];

        // Consultar
        CallLogDatabase db = null;
        try {
            db = CallLogDatabase.getInstance(this);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        // Only rules flagged with rule_mostrar_consumo = 1 are returned, in RuleQuery's sort
        // order; the id is aliased to _id, the column read below.
        Cursor c = db.query("rule",
                new String[]{"rule_id as _id", "rule_nombre", "rule_categoria", "rule_limite", "rule_ilimitado"},
                String.format(Locale.US, "%s=?", "rule_mostrar_consumo"),
                new String[]{"1"}, null, RuleQuery.getSortOrder(), null
        );

        // Recorrer y rellenar
        while (c.moveToNext()) {
            // Ids 1, 2 and 3 fill slots 0, 1 and 2, and any other id is ignored. A slot with no
            // matching row stays 0, and an unlimited rule stores -1; for example rule 3 with
            // rule_ilimitado = 1 gives limits[2] = -1 whatever rule_limite holds.
            final int ID = (int) c.getLong(c.getColumnIndex("_id"));
            switch (ID) {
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

        c.close();

        return limits;
    }

    /**
     * Subclase que consulta los periodos y consumos de datos.
     */
    private final class UsageFetchTask extends AsyncTask {

        private long dataBillDate;
        private long limit;
        private long usage;

        private UsageCalculator usageCalculator;


        @Override
        protected Object doInBackground(final Object[] params) {

            // Obtener los periodos de consumo
            long dataUsageStart = 0;
            long dataUsageEnd = 0;
            // Type 2 plans measure from the plan start date up to now. Other types use the monthly
            // periods computed from the data billing day, taking the start of the first and of the
            // second returned period as the bounds.
            if (planSettings.getType() == 2) {
                dataUsageStart = planSettings.getStartDate();
                dataUsageEnd = System.currentTimeMillis();
            } else {
                final int dataBillDay = getBillingDay(UsageType.DATA);
                final PeriodCalculator calculator = new PeriodCalculator();
                calculator.setBillingDay(dataBillDay);
                final long[][] periods = calculator.getPeriods(PeriodType.MONTH, 99);
                dataUsageStart = periods[0][0];
                dataUsageEnd = periods[1][0];
            }

            long[][] ranges = new long[2][2];
            ranges[0][0] = dataUsageStart;
            ranges[0][1] = dataUsageEnd;

            // Calcular el consumo mensual y el rango de fechas
            UsagePeriod period = null;
            period = new UsagePeriod(ranges[0][0], ranges[0][1]);

            // Obtener el consumo guardado en la base de datos
            usageCalculator = new UsageCalculator(UsageNotificationService.this);
            usage = usageCalculator.getUsage(3, UsageType.DATA.ordinal(),
                    period.start, period.end
            );

            // Obtener y convertir el límite de consumo del usuario
            final long[] limits = readUsageLimits();

            // The data limit comes from slot 2, which is rule 3 in readUsageLimits.
            limit = limits[2];
            // The guard covers both -1 (unlimited) and 0 (no rule row). With long arithmetic and
            // integer division, 999 used of 1000 gives 99, not 100.
            if (limit > 0) {
                usagePercent = (int) (usage * 100 / limit);
            } else {
                usagePercent = 0;
            }

            // Convertir los datos a string
            final UsageCalculator.UsageSummary usageSummary = usageCalculator.formatUsage(planSettings,
                    usage, limit, false, UsageType.DATA.ordinal(), 0, 2, true
            );

            final String data = usageSummary.value;
            final String dataUnit = usageSummary.unit;
            usageText = getString(
                    R.string.UsageUsed, String.format(Locale.US, "%s %s", data, dataUnit)
            );

            // Determinar cuándo vence el plan
            String plan = null;
            final int type = planSettings.getType();
            // Type 2 shows the time remaining until the plan end date, and type 1 shows the days
            // until the next billing day; any other type leaves plan null.
            if (type == 2) {
                // Fin del plan
                dataBillDate = BillingUtils.getPlanEndDate(planSettings);
                plan = BillingUtils.getRemainingText(
                        UsageNotificationService.this, dataBillDate
                );
            } else if (type == 1) {
                // Fecha de facturación
                final int dataBillDay = getBillingDay(null);
                final int[] dateDays = BillingUtils.getBillingDays(dataBillDay);
                final int currentDay = dateDays[0];
                final int nextDay = dateDays[1];
                // This is the difference of the two entries from getBillingDays. For example 14
                // and 15 give 1 and the tomorrow text, while 14 and 20 give 6, which is formatted
                // into BillDateInXdays.
                final int days = nextDay - currentDay;
                if (days == 1) {
                    plan = getString(R.string.BillDateTomorrow);
                } else {
                    plan = String.format(Locale.US,
                            getString(R.string.BillDateInXdays), days
                    );
                }
            }
            daysText = plan;

            return null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Actualizar la sección de datos en la notificación
            Notification notification;
            final Intent intent = new Intent(UsageNotificationService.this, ActLog.class);
            // Tapping opens ActLog in a fresh task with the DATA ordinal in both extras;
            // FLAG_UPDATE_CURRENT refreshes those extras on an existing PendingIntent with request
            // code 0.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("e_pcat", UsageType.DATA.ordinal());
            intent.putExtra("rule_id", UsageType.DATA.ordinal());
            final PendingIntent pendingIntent = PendingIntent.getActivity(UsageNotificationService.this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT
            );
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.data_usage);
            notificationViews = new RemoteViews(getPackageName(), R.layout.notification_data_usage);
            notificationViews.setImageViewResource(R.id.notification_data_usage_icon, R.drawable.data_usage);
            notificationViews.setProgressBar(R.id.notification_data_usage_bar, 100, usagePercent, false);
            notificationViews.setTextViewText(R.id.notification_data_usage_text, usageText);
            notificationViews.setTextViewText(R.id.notification_days_text, daysText);

            // Colocar el RemoteViews como notificación
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    UsageNotificationService.this, (byte) 0)
                    .a(R.drawable.ic_data_usage);
            builder.g = bitmap;
            builder.d = pendingIntent;
            builder.b(Notification.FLAG_ONGOING_EVENT);
            builder.C = 1;
            builder.j = NotificationCompat.PRIORITY_MIN;
            builder.L.contentView = notificationViews;
            notification = builder.a();
            // Reusing id 86 makes each run replace the same foreground notification instead of
            // posting a new one.
            startForeground(86, notification);
        }
    }
}
