package com.ixvoza.netperform;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tm.core.SdkCore;
import com.tm.push.PushBundleChecker;
import com.tm.push.PushCommand;
import com.tm.push.PushMeasurementState;
import com.tm.settings.store.SettingsStore;
import com.tm.trace.api.ApiCallTracer;

import org.json.JSONObject;

/**
 * Class to add an Urban Airship user information and push communication to the SDK.
 *
 */
public class UAirshipConnector {

    /**
     * One shared state for all pushes, so every upload reuses the same listener.
     */
    private static PushMeasurementState measurementState = new PushMeasurementState();

    /**
     * Method to add an Urban Airship named user and channel to the NetPerform SDK.
     * @param channelId The Urban Airship application channel id.
     * @param namedUser The Urban Airship named user id. Can be {@code null} since it's optional.
     * @return True when identifiers were correctly set. False when not.
     */
    public static boolean updateUser(@NonNull String channelId, @Nullable String namedUser) {
        boolean res = false;
        // Before initialization, nothing is stored or traced and false is returned.
        if (SdkCore.isInitialized()) {
            long time = ApiCallTracer.currentTime();
            boolean valid = true;
            // A null channel id returns false without touching the settings.
            if (channelId != null) {
                boolean channelSet = false;
                try {
                    if (isValidIdentifier(channelId)) {
                        SettingsStore.setUAirshipChannelId(channelId);
                        channelSet = true;
                        // The named user is stored only after a valid channel id. A null or
                        // invalid named user is skipped silently and still yields true.
                        if (!(namedUser == null || !isValidIdentifier(namedUser))) {
                            SettingsStore.setUAirshipNamedUser(namedUser);
                        }
                    } else {
                        valid = false;
                    }
                } catch (Throwable th) {
                    // Records whether the channel id was stored before the failure, then rethrows.
                    ApiCallTracer.trace("UAConnector", "updateUser", "res=" + channelSet, time, ApiCallTracer.currentTime());
                    throw th;
                }
            } else {
                valid = false;
            }
            ApiCallTracer.trace("UAConnector", "updateUser", "res=" + valid, time, ApiCallTracer.currentTime());
            res = valid;
        }
        return res;
    }

    private static boolean isValidIdentifier(String id) {
        // Blankness is checked on the trimmed id, but the limit counts surrounding spaces. "   "
        // is rejected, while 126 letters plus two spaces (128) passes.
        return id.trim().length() > 0 && id.length() <= 128;
    }

    /**
     * Method to forward the received push bundle to the NetPerform SDK.
     * @param pushBundle Data bundle.
     * @return True when the NetPerform SDK received the push data.
     */
    public static boolean forwardPushBundle(@NonNull Bundle pushBundle) {
        boolean res = false;
        if (SdkCore.isInitialized() && !NetPerformContext.isDisabledRemotely()) {
            long time = ApiCallTracer.currentTime();
            try {
                if (NetPerformContext.isDataCollectionActive() && pushBundle != null && PushBundleChecker.isNetPerformPush(pushBundle)) {
                    PushMeasurementState state = measurementState;
                    try {
                        String payload = pushBundle.getString("netperform");
                        PushCommand command = new PushCommand();
                        if (payload != null && payload.length() != 0) {
                            JSONObject object = new JSONObject(payload);
                            // Only payloads without an os restriction or targeting android are handled
                            if ((!object.has("os") || object.optString("os").contains("android"))
                                    && object.has("upload_measurements")) {
                                // Only exactly 1 requests an upload. A missing or non-numeric
                                // value counts as 0.
                                if (object.optInt("upload_measurements", 0) == 1) {
                                    res = true;
                                }
                                command.uploadMeasurements = res;
                            }
                        }
                        if (command.uploadMeasurements) {
                            NetPerformContext.uploadMeasurements(state.uploadListener);
                        }
                    } catch (Exception e) {
                        SdkCore.handleException(e);
                    }
                    // Any recognised push returns true here, even when the payload is absent,
                    // malformed or does not request an upload. Parse errors are handed to the SDK
                    // and swallowed.
                    res = true;
                }
            } catch (Throwable th) {
                ApiCallTracer.trace("UAConnector", "forwardPushBundle", "res=false", time, ApiCallTracer.currentTime());
                throw th;
            }
            ApiCallTracer.trace("UAConnector", "forwardPushBundle", "res=" + res, time, ApiCallTracer.currentTime());
        }
        return res;
    }
}
