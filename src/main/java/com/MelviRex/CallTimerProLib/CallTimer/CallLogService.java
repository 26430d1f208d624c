/*
 * Reconciles calls the app has tracked as pending with the system call log, then stores each match
 * and removes it from the pending list. An "action_update_log" intent carries the hang-up time.
 * The service walks the pending calls from CallLogObserver and builds one selection per call. It
 * runs that selection first against the local "calls_v2" table, to exclude dates already stored,
 * and then against the system call log. The first log row found feeds updatePendingCall, saveCall
 * and deleteCall on the same observer, so the observer's pending list and storage are the shared
 * state.
 */
package com.MelviRex.CallTimerProLib.CallTimer;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intents are handled one at a time on the IntentService worker thread. Each one reprocesses the
 * whole pending list, not only the call that just ended.
 */
public class CallLogService extends IntentService {
    private AppHelper dbHelper;
    private Handler handler;

    public CallLogService() {
        super("CallLogService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Si el servicio se destruye, se reinicia con el último intent que se entregó
        setIntentRedelivery(true);
        // A Service's onCreate runs on the main thread, so this Handler is bound to the main
        // looper. It is passed on to CallLogObserver.getInstance.
        this.dbHelper = AppHelper.getInstance(this);
        this.handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        // Only the "action_update_log" action is processed. A null intent or any other action is
        // ignored.
        if (action == null || !action.contentEquals("action_update_log")) return;

        // The hang-up time defaults to the current time when the extra is absent. It drives both
        // the dial-duration check and the 24-hour expiry below.
        long timeEndCtp = intent.getLongExtra("e_on_ch_ti", System.currentTimeMillis());
        CallLogObserver callLogObserver = CallLogObserver.getInstance(this, handler);
        // Both queries use the observer's context, not this service's.
        final ContentResolver contentResolver = callLogObserver.context.getContentResolver();
        try {
            // Recorro las llamadas pendientes de la más nueva a la más vieja y busco cada una en el log del
            // contentProvider dentro de un rango de tiempo alrededor de su inicio.
            JSONArray callArray = callLogObserver.getPendingCalls();
            int arraySize = callArray.length();
            // An empty pending list returns before any database is opened.
            if (arraySize <= 0) return;

            for (int i = arraySize-1; i >= 0; i--) {

                JSONObject call = (JSONObject) callArray.get(i);
                // La llamada más nueva puede que ya esté resuelta
                if (i == arraySize-1) {
                    // Only the last element is checked with isCallHandled. Every other pending
                    // call always goes through the lookup.
                    if (callLogObserver.isCallHandled(contentResolver, call, timeEndCtp)) continue;
                }

                String jPhoneNumberCtp;
                long jTimeStartCtp;
                int jCallTypeCtp;
                int jPendingIntentId;
                try {
                    jPhoneNumberCtp = call.getString(CallLogObserver.KEY_PHONE_NUMBER);
                    jTimeStartCtp = call.getLong(CallLogObserver.KEY_TIME_START);
                    jCallTypeCtp = call.getInt(CallLogObserver.KEY_CALL_TYPE);
                    jPendingIntentId = call.getInt(CallLogObserver.KEY_PENDING_INTENT_ID);
                } catch (JSONException e) {
                    AppHelper.handleException(e);
                    continue;
                }

                final StringBuilder selectionBuilts = new StringBuilder();
                long jTimeStartCtpAfter, jTimeStartCtpBefore;
                // The time window is ±10 s around the recorded start for outgoing calls and ±13 s
                // for all other types. For example, an outgoing start of 1,000,000 ms gives "date
                // between 990000 and 1010000".
                if (jCallTypeCtp == CallLog.Calls.OUTGOING_TYPE) {
                    // Seleccionar salientes
                    selectionBuilts.append("(%s in(?))");
                    jTimeStartCtpAfter = jTimeStartCtp+10000L;
                    jTimeStartCtpBefore = jTimeStartCtp-10000L;
                } else {
                    // Seleccionar entrantes y perdidas
                    selectionBuilts.append("(%s not in(?))");
                    jTimeStartCtpAfter = jTimeStartCtp+13000L;
                    jTimeStartCtpBefore = jTimeStartCtp-13000L;
                }
                selectionBuilts.append(" and (date between ? and ?)");
                final List<String> selectionArgsList = new ArrayList<>();
                // The argument order must match the placeholders: the outgoing type code, then the
                // window start, then the window end.
                selectionArgsList.add(String.valueOf(CallLog.Calls.OUTGOING_TYPE));
                selectionArgsList.add(String.valueOf(jTimeStartCtpBefore));
                selectionArgsList.add(String.valueOf(jTimeStartCtpAfter));

                // Obtener date de llamadas que estén en el log local para excluirlas
                CallLogDatabase callLogDb = null;
                try {
                    callLogDb = CallLogDatabase.getInstance(callLogObserver.context);
                    // Finds locally stored calls of the same direction inside the window. Their
                    // dates are then excluded from the system-log query, so a call already saved
                    // is not matched again.
                    Cursor cursorTemp = callLogDb.query(
                            "calls_v2",
                            new String[]{"number", "date"},
                            String.format(selectionBuilts.toString(), "direction"),
                            selectionArgsList.toArray(new String[selectionArgsList.size()]),
                            null, null, null);
                    if (cursorTemp != null) {
                        try {
                            if (cursorTemp.moveToFirst())
                            {
                                final int callDateColumnIndex = cursorTemp.getColumnIndexOrThrow("date");
                                // This mutates the shared selection before the system-log query is
                                // built. For two local rows, " and ( date not in(?,?))" is
                                // appended, and both dates are added to the arguments in the same
                                // order.
                                selectionBuilts.append(" and ( date not in(");
                                do {
                                    selectionBuilts.append("?");
                                    if (!cursorTemp.isLast())
                                        selectionBuilts.append(",");
                                    else
                                    {
                                        selectionBuilts.append("))");
                                    }
                                    selectionArgsList.add(cursorTemp.getString(callDateColumnIndex));
                                } while(cursorTemp.moveToNext());
                            }
                        } catch (Throwable throwable) {
                            // The cursor is closed on any failure before rethrowing; on success it
                            // is closed at the end instead. A rethrown non-database exception
                            // reaches the outer catch, which skips this call.
                            cursorTemp.close();
                            throw throwable;
                        }

                        cursorTemp.close();
                    }
                } catch (DatabaseException e) {
                    // If the local query fails, the call is still looked up in the system log,
                    // just without the exclusion clause.
                    AppHelper.handleException(e);
                } finally {
                    if (callLogDb != null) {
                        callLogDb.close();
                    }
                }

                try
                {
                    {
                        new StringBuilder("updateOldCalls() pendingIntentId=").append(jPendingIntentId)
                                .append(" timeStartCtp=").append(jTimeStartCtp)
                                .append(" timeStartCtpBefore=").append(jTimeStartCtpBefore)
                                .append(" timeStartCtpAfter=").append(jTimeStartCtpAfter);
                    }

                    {
                        final String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
                        final String selection = String.format(selectionBuilts.toString(), CallLog.Calls.TYPE);
                        // Sorting by date descending makes the first row the most recent log entry
                        // in the window.
                        Cursor localCallCursor = contentResolver.query(
                                CallLog.Calls.CONTENT_URI,
                                new String[]{
                                        CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE},
                                selection,
                                selectionArgs, "date desc");
                        {
                            new StringBuilder("updateOldCalls() selection= ").append(CallUtils.formatSelection(selection, selectionArgs));
                        }

                        if (localCallCursor != null)
                        {
                            try
                            {
                                // The row count is kept to flag an ambiguous match when more than
                                // one log entry falls in the window.
                                int callsCount = localCallCursor.getCount();
                                // Only the first row is used, even when several rows match.
                                if (localCallCursor.moveToFirst())
                                {
                                    final int numberColumnIndex = localCallCursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER);
                                    final int durationColumnIndex = localCallCursor.getColumnIndexOrThrow(CallLog.Calls.DURATION);
                                    final int dateColumnIndex = localCallCursor.getColumnIndexOrThrow(CallLog.Calls.DATE);
                                    final int typeColumnIndex = localCallCursor.getColumnIndexOrThrow(CallLog.Calls.TYPE);

                                    final String logPhoneNumber = CallUtils.normalizePhoneNumber(localCallCursor.getString(numberColumnIndex));
                                    final int logCallType = localCallCursor.getInt(typeColumnIndex);
                                    // Missed calls count as 0 ms. Otherwise the log's duration in
                                    // seconds is converted to milliseconds, so 45 s becomes 45,000
                                    // ms.
                                    long llamadaDurationLogMs = logCallType == CallLog.Calls.MISSED_TYPE
                                            ? 0
                                            : localCallCursor.getLong(durationColumnIndex) * 1000L;
                                    long jTimeStartLog = localCallCursor.getLong(dateColumnIndex);
                                    // The end value comes from TimeUtils.getWeek applied to the
                                    // log start, and it is stored as the call's end time in
                                    // saveCall.
                                    long jTimeEndLog = TimeUtils.getWeek(Calendar.getInstance(), jTimeStartLog);
                                    {
                                        final long diffCtpBefore = jTimeStartLog - jTimeStartCtpBefore;
                                        final long diffCtpAfter = jTimeStartCtpAfter - jTimeStartLog;
                                        new StringBuilder("updateOldCalls() diff timeStartCtpBefore=").append(diffCtpBefore / 1000.0F).append("s")
                                                .append(", diff timeStartCtpAfter=").append(diffCtpAfter / 1000.0F).append("s");

                                        new StringBuilder("updateOldCalls() phoneNumber='").append(jPhoneNumberCtp).append("' logPhoneNumber='").append(logPhoneNumber).append("'");
                                    }

                                    callLogObserver.updatePendingCall(jPhoneNumberCtp, logPhoneNumber, llamadaDurationLogMs, jPendingIntentId);

                                    long diffTimeHangUpCtpLog;
                                    // For an answered outgoing call, the dial-to-hang-up span is
                                    // hang-up time minus pending start. It is replaced by the
                                    // answered duration when several rows matched, or when the
                                    // span is shorter than that duration or more than 120,000 ms
                                    // longer. Example: answered 60,000 ms with a span of 200,000
                                    // ms exceeds 180,000, so 60,000 is used.
                                    if (llamadaDurationLogMs > 0 && jCallTypeCtp == CallLog.Calls.OUTGOING_TYPE) {
                                        diffTimeHangUpCtpLog = timeEndCtp - jTimeStartCtp;
                                        if (callsCount > 1 || diffTimeHangUpCtpLog < llamadaDurationLogMs || diffTimeHangUpCtpLog > llamadaDurationLogMs + 120000L) {
                                            new StringBuilder("updateOldCalls() Something went wrong: durationDialMs= ").append(diffTimeHangUpCtpLog)
                                                    .append("  durationAnswerMs= ").append(llamadaDurationLogMs);
                                            diffTimeHangUpCtpLog = llamadaDurationLogMs;
                                        }
                                    } else {
                                        diffTimeHangUpCtpLog = llamadaDurationLogMs;
                                    }
                                    // The save uses the log's start time and normalized number but
                                    // the pending call's own type.
                                    callLogObserver.saveCall(llamadaDurationLogMs, diffTimeHangUpCtpLog, jTimeStartLog, jTimeEndLog, logPhoneNumber, jCallTypeCtp);

                                    // The pending entry is removed by its start time only after it
                                    // has been saved.
                                    callLogObserver.deleteCall(jTimeStartCtp);
                                } else {
                                    // With no match, the entry is kept for a later run unless the
                                    // hang-up time is more than 24 h (86,400,000 ms) after its
                                    // start. After that it is dropped.
                                    if (timeEndCtp > jTimeStartCtp + 86400000L) {
                                        // Ninguna llamada seleccionada está en el log
                                        new StringBuilder("updateOldCalls() La llamada de la fecha ").append(jTimeStartCtp).append(" no se encontró y va a ser borrada");
                                        callLogObserver.deleteCall(jTimeStartCtp);
                                    }
                                }
                            } finally {
                                localCallCursor.close();
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A failure for one call is logged and the loop moves on to the next, older
                    // call.
                    CallUtils.logError(AppHelper.handleException(ex));
                }

            }
        } catch (JSONException e) {
            // A JSONException while reading the list itself ends the whole run; the remaining
            // calls wait for the next intent.
            AppHelper.handleException(e);
        }
    }

}
