package com.raltatia.datacollection.sending;

import android.content.SharedPreferences;

import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload times per send mode and the result of the last upload, kept in the SDK's preferences.
 */
public class SendingStore {

    public SharedPreferences prefs() {
        return LocalPrefs.LocalPrefsHolder.instance.getPreferences();
    }

    public long getLastCheckTime(MeasurementDispatcher.SendMode mode) {
        return prefs().getLong("last_check_time_" + mode, 0);
    }

    public void setLastCheckTime(MeasurementDispatcher.SendMode mode, long time) {
        prefs().edit().putLong("last_check_time_" + mode, time).apply();
    }

    public long getLastSentTime(MeasurementDispatcher.SendMode mode) {
        return prefs().getLong("last_sent_time_" + mode, 0);
    }

    public void clearLastSentTime(MeasurementDispatcher.SendMode mode) {
        prefs().edit().remove("last_sent_time_" + mode).apply();
    }

    public class UploadResult {
        public final MeasurementDispatcher.SendMode mode;
        public long bytesSent;
        public final List<Integer> responseCodes = new ArrayList<>();
        public long durationMs;
        public long timestamp;
        public int count;

        public UploadResult(MeasurementDispatcher.SendMode mode) {
            this.mode = mode;
        }

        public void handleResponseBody(int responseCode) {
            responseCodes.add(responseCode);
        }

        public boolean isSuccess() {
            for (int code : responseCodes) {
                if (NetworkUtils.isSuccessCode(code)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Records this result; an accepted upload becomes the last send and its rows are dropped.
         */
        public void save() {
            try {
                JSONObject json = new JSONObject()
                        .put("bytesSent", bytesSent)
                        .put("responseCodes", new JSONArray(responseCodes))
                        .put("durationMs", durationMs)
                        .put("timestamp", timestamp)
                        .put("count", count);
                prefs().edit().putString("last_upload_result", json.toString()).apply();
            } catch (JSONException ignored) {
            }
            if (isSuccess()) {
                prefs().edit().putLong("last_sent_time_" + mode, timestamp).apply();
                MeasurementDatabase.getInstance().deleteRead();
            }
        }
    }
}
