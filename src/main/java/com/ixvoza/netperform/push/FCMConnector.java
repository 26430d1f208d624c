package com.ixvoza.netperform.push;

import app.core.CoreMediator;
import app.prefs.PushPrefs;
import app.push.PushMessageHandler;

import com.tm.y.log.ApiLogger;
import com.ixvoza.netperform.NetPerformContext;

import java.util.Map;

public class FCMConnector {

    private static final PushMessageHandler forwarder = new PushMessageHandler();

    /**
     * Checks whether the message data contains the NetPerform push key.
     *
     * @param pushMessageData FCM message payload
     * @return true if the message data contains the key, false otherwise
     */
    static boolean hasNetPerformKey(Map<String, String> pushMessageData) {
    	// If the lookup throws, for example on a map that rejects the key, the key is treated as
    	// absent.
    	try {
    		return pushMessageData.containsKey(PushMessageHandler.getKey());
    	} catch (Exception e) {
			return false;
		}
    }
    /**
     * Notifies NetPerform about notification requests from the Firebase platform.
     *
     * @param pushMap Map containing the data from the remote message
     * @return true if the data was handled by NetPerform, false otherwise
     */
    public static boolean forwardRemoteMessageData(Map<String, String> pushMap) {

		// These early returns skip the API call log below.
		if (!CoreMediator.isInitialized() || NetPerformContext.isDisabledRemotely()) {
			return false;
		}

		long startTime = ApiLogger.now();
		boolean res = false;

		try {
			// Returns false, without handing anything on, when data collection is inactive, the
			// map is null, or the NetPerform key is missing.
			if (NetPerformContext.isDataCollectionActive()) {
				if (pushMap != null && hasNetPerformKey(pushMap)) {
					forwarder.handleMap(pushMap);
					res = true;
				}
			}
		}
		finally {
    		// Logged in finally so the call is recorded even if handleMap throws. In that case res
    		// is still false.
    		ApiLogger.log("FCMConnector", "forwardRemoteMessageData", "res="+res, startTime, ApiLogger.now());
		}

		return res;
	}
    
    /**
     * Stores the device's FCM instance ID for NetPerform.
     *
     * @param instanceId the registered FCM ID
     * @return true if the instance identifier was stored, false otherwise
     */
    public static boolean updateInstanceId(String instanceId) {

		if (!CoreMediator.isInitialized() ) {
			return false;
		}

		long startTime = ApiLogger.now();
		boolean res = false;
		
		try {
			// A null or empty ID leaves the stored ID unchanged and returns false.
			if (instanceId != null && !instanceId.isEmpty()) {
				PushPrefs.setFcmInstanceId(instanceId);
				res = true;
			}
		}
		finally {
    		ApiLogger.log("FCMConnector", "updateInstanceId", "res="+res, startTime, ApiLogger.now());
		}

		return res;
	}
}
