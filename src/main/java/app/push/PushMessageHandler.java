/*
 * Handles incoming push payloads from either a Bundle or a String map. The value under getKey() is
 * parsed by ConfigParser, and when it asks for an upload and data collection is active, a
 * measurement upload starts whose outcome the shared listener only logs. Any exception, including
 * one from a null bundle or map, is caught and logged.
 */
package app.push;

import android.os.Bundle;

import app.core.CoreMediator;

import com.tm.netperform.Logger;
import com.ixvoza.netperform.NetPerformContext;

import java.util.Map;

public class PushMessageHandler {

    private ConfigParser parser = new ConfigParser();

    /**
     * One listener serves every upload; each callback only writes a log line, so nothing here
     * reacts to a failed or skipped upload.
     */
    private NetPerformContext.MessageTransmissionListener listener = new NetPerformContext.MessageTransmissionListener() {
        @Override
        public void onTransmissionFailed(NetPerformContext.TransmissionFailedReason reason, String messageId) {
            Logger.log("PushMessageHandler", "onTransmissionFailed::" + reason.toString() + "::" + messageId);
        }

        @Override
        public void onTransmissionSkipped(long remainingIdleTime) {
            Logger.log("PushMessageHandler", "onTransmissionSkipped::remainingIdleTime::" + remainingIdleTime);
        }

        @Override
        public void onTransmissionSuccess() {
            Logger.log("PushMessageHandler", "onTransmissionSuccess");
        }
    };

    public void handleBundle(Bundle bundle) {
        try {
            uploadIfEnabled(parser.parse(bundle.getString(getKey())));
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    public void handleMap(Map<String, String> map) {
        try {
            uploadIfEnabled(parser.parse(map.get(getKey())));
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
    }

    private void uploadIfEnabled(MeasurementConfig config) {
        // Both conditions are required: a payload asking for an upload is ignored while data
        // collection is inactive.
        if (config.uploadMeasurements) {
            if (NetPerformContext.isDataCollectionActive()) {
                NetPerformContext.uploadMeasurements(listener);
            }
        }
    }

    public static String getKey() {
        return "netperform";
    }

}
