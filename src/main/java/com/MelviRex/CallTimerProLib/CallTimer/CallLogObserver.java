package com.MelviRex.CallTimerProLib.CallTimer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.hangupdialog.HangUpDialogReceiver;
import com.MelviRex.util.AppHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls the call timer has seen start and that still wait for their row in the system call
 * log (a JSON list in its own preferences), and the store of matched calls (calls_v2). A change
 * of the system call log starts the matching at once; a saved call goes on to the post-call
 * summary.
 */
public class CallLogObserver extends ContentObserver {

    public static final String KEY_PHONE_NUMBER = "number";
    public static final String KEY_TIME_START = "start";
    public static final String KEY_CALL_TYPE = "type";
    public static final String KEY_PENDING_INTENT_ID = "pending_intent_id";

    private static CallLogObserver instance;

    public final Context context;
    private final SharedPreferences preferences;

    private CallLogObserver(Context context, Handler handler) {
        super(handler);
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("com.MelviRex.CallTimerProLib.CallTimer.CallLogObserver",
                Context.MODE_PRIVATE);
    }

    public static synchronized CallLogObserver getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new CallLogObserver(context, handler);
        }
        return instance;
    }

    /** Opens the call store once, so its schema exists before the first call ends. */
    public void initialize() {
        try {
            CallLogDatabase.open(context).close();
        } catch (DatabaseException e) {
            AppHelper.report(e);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        if (getPendingCalls().length() > 0) {
            Intent intent = new Intent("action_update_log", null, context, CallLogService.class);
            intent.putExtra("e_on_ch_ti", System.currentTimeMillis());
            context.startService(intent);
        }
    }

    /** A call that started: number, start time, direction (1 incoming, 2 outgoing) and its alarm id. */
    public synchronized void addCall(String phoneNumber, long timeStart, int callType, int pendingIntentId) {
        try {
            JSONObject call = new JSONObject();
            call.put(KEY_PHONE_NUMBER, phoneNumber);
            call.put(KEY_TIME_START, timeStart);
            call.put(KEY_CALL_TYPE, callType);
            call.put(KEY_PENDING_INTENT_ID, pendingIntentId);
            save(getPendingCalls().put(call));
        } catch (JSONException e) {
            AppHelper.report(e);
        }
    }

    /** The pending calls, oldest first. */
    public synchronized JSONArray getPendingCalls() {
        try {
            return new JSONArray(preferences.getString("pending_calls", "[]"));
        } catch (JSONException e) {
            AppHelper.report(e);
            return new JSONArray();
        }
    }

    /** Pending calls of the number that started between the two times (inclusive). */
    public synchronized JSONArray findCalls(String phoneNumber, long from, long to) {
        JSONArray found = new JSONArray();
        JSONArray calls = getPendingCalls();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i);
            long start = call.optLong(KEY_TIME_START);
            if (start >= from && start <= to && PhoneNumberUtils.compare(phoneNumber, call.optString(KEY_PHONE_NUMBER))) {
                found.put(call);
            }
        }
        return found;
    }

    /** A call that started after the hang-up being matched is still going on: it waits. */
    public boolean isCallHandled(ContentResolver contentResolver, JSONObject call, long timeEnd) {
        return call.optLong(KEY_TIME_START) > timeEnd;
    }

    /** Keeps, on the pending call, the number and answered time the system log gave it. */
    public synchronized void updatePendingCall(String phoneNumber, String logPhoneNumber, long durationMs, int pendingIntentId) {
        JSONArray calls = getPendingCalls();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i);
            if (call.optInt(KEY_PENDING_INTENT_ID) == pendingIntentId) {
                try {
                    call.put("log_number", logPhoneNumber);
                    call.put("duration", durationMs);
                } catch (JSONException e) {
                    AppHelper.report(e);
                }
            }
        }
        save(calls);
    }

    /** Stores a matched call and hands it on to the post-call summary. */
    public void saveCall(long durationAnswerMs, long durationDialMs, long date, long dateWeek, String phoneNumber, int callType) {
        CallLogDatabase db = null;
        try {
            db = CallLogDatabase.open(context);
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("date_week", dateWeek);
            values.put("date_end", date + durationAnswerMs);
            values.put("number", phoneNumber);
            values.put("direction", callType);
            values.put("duration_answer", durationAnswerMs);
            values.put("duration_dial", durationDialMs);
            db.sqlite.insertWithOnConflict("calls_v2", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (DatabaseException e) {
            AppHelper.report(e);
            return;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        Intent summary = new Intent(context, HangUpDialogReceiver.class);
        summary.putExtra("durationAnswerMs", durationAnswerMs);
        summary.putExtra("durationDialMs", durationDialMs);
        summary.putExtra("phoneNumber", phoneNumber);
        summary.putExtra("direction", callType);
        context.sendBroadcast(summary);
    }

    /** Drops the pending call that started at the time. */
    public synchronized void deleteCall(long timeStart) {
        JSONArray calls = getPendingCalls();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < calls.length(); i++) {
            if (calls.optJSONObject(i).optLong(KEY_TIME_START) != timeStart) {
                kept.put(calls.optJSONObject(i));
            }
        }
        save(kept);
    }

    private void save(JSONArray calls) {
        preferences.edit().putString("pending_calls", calls.toString()).commit();
    }
}
