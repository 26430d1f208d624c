package com.raltatia.datacollection.sending;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.deviceinfo.AppInfoFiller;
import com.raltatia.datacollection.measurements.deviceinfo.DeviceInfo;
import com.raltatia.datacollection.measurements.deviceinfo.ParameterProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The daily upload: the device fields (with the parameters: permissions, roaming, operators,
 * location, ...), the app fields and every stored measurement row.
 */
public class DailyPayload {

    public JSONObject toJson() {
        try {
            JSONObject device = new JSONObject();
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            for (DeviceInfo.DeviceInfoKey key : DeviceInfo.DeviceInfoKey.values()) {
                device.put(key.getName(), deviceInfo.getValue(key));
            }
            ParameterProvider parameters = new ParameterProvider();
            for (ParameterProvider.ParameterKey key : ParameterProvider.ParameterKey.values()) {
                device.put(key.getName(), parameters.getValue(key));
            }
            JSONObject app = new JSONObject();
            ContentValues appValues = AppInfoFiller.fillValues(new ContentValues());
            for (String key : appValues.keySet()) {
                app.put(key, appValues.get(key));
            }
            return new JSONObject()
                    .put("device", device)
                    .put("app", app)
                    .put("measurements", MeasurementDatabase.getInstance().readAll());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
