package com.ixvoza.netperform.push;

import android.os.Bundle;

import app.core.CoreMediator;
import app.prefs.PushPrefs;
import app.push.PushMessageHandler;

import com.tm.y.log.ApiLogger;
import com.ixvoza.netperform.NetPerformContext;

public class UAirshipConnector {

    private static final PushMessageHandler forwarder = new PushMessageHandler();

    /**
     * Forwards a {@link Bundle push message} to NetPerform.
     *
     * @param pushBundle push message
     * @return boolean indicating if the given push bundle was handled by NetPerform; false otherwise
     */
    public static boolean forwardPushBundle(Bundle pushBundle) {

        // These early returns skip the API call log below.
        if (!CoreMediator.isInitialized() || NetPerformContext.isDisabledRemotely()) {
            return false;
        }

        long startTime = ApiLogger.now();
        boolean res = false;

        try {
            if (NetPerformContext.isDataCollectionActive()) {
                // Returns false unless data collection is active and the bundle carries the push
                // key.
                if (pushBundle != null && hasPushKey(pushBundle)) {
                    forwarder.handleBundle(pushBundle);
                    res = true;
                }
            }
        }
        finally {
            ApiLogger.log("UAConnector", "forwardPushBundle", "res="+res, startTime, ApiLogger.now());
        }

        return res;
    }

    /**
     * Stores the channel id and, if valid, the named user id.
     *
     * @param channelId the registered channel id
     * @param namedUserId the named user id, might be null
     * @return true if the data was registered, false otherwise
     */
    public static boolean updateUser(String channelId, String namedUserId) {

        if (!CoreMediator.isInitialized()) {
            return false;
        }

        long startTime = ApiLogger.now();
        boolean res = false;

        try {
            // Returning from inside try still runs the finally block, so a rejected channel id is
            // logged with res=false.
            if (channelId == null || !isValidUserId(channelId)) {
                return false;
            }

            PushPrefs.setUaChannelId(channelId);
            // The result is true once the channel id is stored, even if the named user id is then
            // rejected.
            res = true;

            // A null or invalid named user id is ignored, and any previously stored named user
            // stays in place.
            if (namedUserId != null && isValidUserId(namedUserId)) {
                PushPrefs.setUaNamedUser(namedUserId);
            }
        }
        finally {
            ApiLogger.log("UAConnector", "updateUser", "res="+res, startTime, ApiLogger.now());
        }

        return res;
    }

    static boolean hasPushKey(Bundle bundle) {

        try {
            // Counts as present only when a String is stored under the key. Other value types make
            // getString return null.
            return bundle.getString(PushMessageHandler.getKey()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isValidUserId(String userId) {

        // Rejects blank ids. The limit applies to the untrimmed length: " a " is accepted as is,
        // while 129 characters are rejected.
        return userId.trim().length() > 0 && userId.length() <= 128;
    }
}
