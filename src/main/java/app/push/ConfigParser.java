/*
 * Turns a push payload string into a MeasurementConfig whose upload flag is set only when the
 * payload is valid JSON aimed at Android with upload_measurements equal to 1. Each exit returns a
 * config object, never null, so a null, empty, malformed or foreign payload leaves the flag false.
 */
package app.push;

import app.core.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigParser {

    MeasurementConfig parse(String data) {
        MeasurementConfig config = new MeasurementConfig();
        if (data != null) {
            if (data.length() != 0) {

                // get json object
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    CoreMediator.logException(e);
                    // Malformed JSON is logged and gives the default config, so the parse error
                    // never reaches the caller.
                    return config;
                }

                // check target os
                if (!isTargetingAndroid(jsonObject)) {
                    return config;
                }

                // check for upload parameter
                if (jsonObject.has("upload_measurements")) {
                    config.uploadMeasurements = jsonObject.optInt("upload_measurements", 0) == 1;
                }

                return config;
            }
        }
        return config;
    }

    private boolean isTargetingAndroid(JSONObject jsonObject) {
        // A missing "os" key counts as targeting Android; otherwise the test is a substring match,
        // so "android,ios" passes while "ios" does not.
        return !jsonObject.has("os") || (jsonObject.has("os") && jsonObject.optString("os").contains("android"));
    }
}
