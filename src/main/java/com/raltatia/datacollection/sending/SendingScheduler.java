/*
 * Decides when the daily upload may run and how long to wait until the next send window.
 * shouldSend returns false within an hour of the stored last check time. Otherwise it recovers the
 * last send time from the SendingStore or from the install time, and derives a window start
 * aligned to 24-hour boundaries and shifted by a per-install random offset. It then asks
 * SendingHelper whether the send should happen. The state lives in static fields shared by every
 * caller in the process.
 */
package com.raltatia.datacollection.sending;

import android.content.Context;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.network.ThreadUtils;

import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;

public class SendingScheduler {
    private static final int ONE_HOUR = 3600000;
    private static final int EIGHT_HOURS = 28800000;
    private static final int TWELVE_HOURS = 43200000;
    private static final int TWENTY_FOUR_HOURS = 86400000;
    private static final int TWO_DAYS = 172800000;
    /**
     * This sentinel means that no offset has been chosen yet. At 13 hours it lies outside the
     * random range of -12 h to just under +12 h, so it never matches a real offset.
     */
    private static final int NO_OFFSET = 46800000;
    public static long lastCheckTime = 0L;
    public static long lastSentTime = 0L;
    /**
     * Starting at the sentinel forces the first getRandomOffset call to load or create the stored
     * value.
     */
    public static Integer randomOffset = NO_OFFSET;

    public static synchronized boolean shouldSend(final Configuration config, final SendingStore db) {
        if (ThreadUtils.isDisabled()) {
            return false;
        } else {
            long offset;
            // 0 means not loaded. The stored DAILY check time is fetched again until a non-zero
            // value is cached.
            if (lastCheckTime == 0) {
                lastCheckTime = db.getLastCheckTime(MeasurementDispatcher.SendMode.DAILY);
            }

            // Example: with the last check at 10:00, any call before 11:00 returns false.
            if (System.currentTimeMillis() < lastCheckTime + ONE_HOUR) {
                return false;
            } else {
                if (lastSentTime == 0) {
                    lastSentTime = db.getLastSentTime(MeasurementDispatcher.SendMode.DAILY);
                }

                if (lastSentTime == 0) {
                    // Without a stored time, start from two days before installation
                    long firstInstallTime = 0L;
                    Context context = AppContextHolder.context;
                    try {
                        String packageName = context.getPackageName();
                        firstInstallTime = context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
                    } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                    }
                    // If the package lookup fails, firstInstallTime stays 0 and lastSentTime
                    // becomes -172800000, two days before the epoch.
                    lastSentTime = firstInstallTime - TWO_DAYS;
                } else if (lastSentTime > System.currentTimeMillis()) {
                    db.clearLastSentTime(MeasurementDispatcher.SendMode.DAILY);
                }

                offset = config.isRandomOffsetEnabled() ? getRandomOffset() : 0L;
                // Example: a last send 1 h after a day boundary with offset 0 gives a window at
                // the next boundary, so timeUntilWindowStart is 23 h.
                long windowStart = computeWindowStart(lastSentTime, offset);
                long timeUntilWindowStart = windowStart - lastSentTime;

                boolean shouldSend;
                // Mode 2 passes the window start as both bounds. Any other mode passes an end 16 h
                // (24 h minus 8 h) later, for example 23 h and 39 h in the case above.
                if (config.getSendingWindowMode() == 2) {
                    SendingHelper helper = SendingHelper.SendingHelperHolder.instance;
                    helper.configuration = config;
                    shouldSend = helper.isInSendWindow(lastSentTime, timeUntilWindowStart, timeUntilWindowStart);
                } else {
                    long endWindowLength = timeUntilWindowStart + TWENTY_FOUR_HOURS - EIGHT_HOURS;
                    SendingHelper helper = SendingHelper.SendingHelperHolder.instance;
                    helper.configuration = config;
                    shouldSend = helper.isInSendWindow(lastSentTime, timeUntilWindowStart, endWindowLength);
                }

                // On a positive result, lastSentTime becomes now, and a timer clears it after 10 s
                // so that the next call reloads it from the store.
                if (shouldSend) {
                    lastSentTime = System.currentTimeMillis();
                    Timer checkTimer = new Timer();
                    checkTimer.schedule(new ResetTimerTask(checkTimer), 10000);
                }
                String shouldSendTxt = "shouldSend() returned: " + shouldSend;
                return shouldSend;
            }
        }
    }

    /**
     * Rounds lastTimestamp up to the next multiple of 24 h, subtracts randomOffset, and adds a day
     * if the result falls before lastTimestamp. Example: last = 30 h with offset 4 h gives 48 − 4
     * = 44 h. Offset 20 h gives 28 h, which is earlier than 30 h, so the result is 52 h. An exact
     * multiple is not rounded up.
     */
    public static long computeWindowStart(long lastTimestamp, long randomOffset) {
        long windowStart = (long) Math.ceil((double) lastTimestamp / TWENTY_FOUR_HOURS) * TWENTY_FOUR_HOURS - randomOffset;
        if (windowStart < lastTimestamp) {
            windowStart += TWENTY_FOUR_HOURS;
        }
        return windowStart;
    }

    /**
     * Passing the zone offset as the shift aligns the window to local midnight. The result is that
     * midnight minus one hour plus the random offset, measured from currentTimestamp and adjusted
     * by at most one day each way. Example: in UTC at 22:00 with offset 3 h, the target is 02:00,
     * so it returns 4 h.
     */
    public static long msUntilNextSend(long currentTimestamp) {
        TimeZone local = TimeZone.getDefault();
        int timezoneOffset = local.getOffset(System.currentTimeMillis());
        long windowStart = computeWindowStart(currentTimestamp, timezoneOffset);

        long whereToStart = ONE_HOUR;
        long windowMsUntil = (windowStart - currentTimestamp) - whereToStart + getRandomOffset();
        if (windowMsUntil < 0) {
            windowMsUntil += TWENTY_FOUR_HOURS;
        }

        if (windowMsUntil > TWENTY_FOUR_HOURS) {
            windowMsUntil -= TWENTY_FOUR_HOURS;
        }

        return windowMsUntil;
    }

    /**
     * Returns the per-install offset in [-12 h, +12 h). On first use it is loaded from
     * preferences; if none is stored, it is drawn at random and persisted so later processes reuse
     * the same value.
     */
    public static int getRandomOffset() {
        Integer toReturn = randomOffset;
        // The null check comes first because toReturn == NO_OFFSET unboxes the Integer to compare
        // it with an int.
        if (toReturn == null || toReturn == NO_OFFSET) {
            int storedOffset = LocalPrefs.LocalPrefsHolder.instance.getPreferences().getInt("pref_random_12_hour_offset", NO_OFFSET);
            randomOffset = storedOffset;

            if (storedOffset == NO_OFFSET) {
                randomOffset = new Random().nextInt(TWENTY_FOUR_HOURS) - TWELVE_HOURS;
                LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit().putInt("pref_random_12_hour_offset", randomOffset).apply();
            }
        }
        return randomOffset;
    }
}
