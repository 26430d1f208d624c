package com.MelviRex.CallTimerProLib.Logs;

/**
 * The usage log's entries.
 */
public class UsageLog {

    /** The usage of one number (calls, SMS) or one app (data). */
    public static class UsageEntry {
        public final String key;
        public final long amount;

        public UsageEntry(String key, long amount) {
            this.key = key;
            this.amount = amount;
        }
    }
}
