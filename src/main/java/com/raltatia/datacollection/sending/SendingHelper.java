package com.raltatia.datacollection.sending;

import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.exceptions.ClientConfig;
import com.raltatia.datacollection.measurements.MeasurementType;

import java.util.Locale;

public class SendingHelper {
    private static final long ONE_DAY = 86400000L;

    public Configuration configuration;

    /**
     * Whether a send is due, given the offsets from the last send at which the send window opens
     * and closes: inside the window, at any time once an open-ended window (start equal to end)
     * has opened, or when a whole day past the window's opening has gone without a send.
     */
    public boolean isInSendWindow(long lastSentTime, long windowStart, long windowEnd) {
        long elapsed = System.currentTimeMillis() - lastSentTime;
        if (elapsed < windowStart) {
            return false;
        }
        return windowStart == windowEnd || elapsed <= windowEnd || elapsed >= windowStart + ONE_DAY;
    }

    /**
     * The type's endpoint on the configured server, e.g. "http://127.0.0.1:8080/daily".
     */
    public String buildUrl(ClientConfig clientConfig, MeasurementType type) {
        return configuration.getServerUrl() + "/" + type.name().toLowerCase(Locale.US);
    }

    public static final class SendingHelperHolder {
        public static final SendingHelper instance = new SendingHelper();
    }
}
