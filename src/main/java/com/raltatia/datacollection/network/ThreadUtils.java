package com.raltatia.datacollection.network;

import android.content.Context;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.AppContextHolder;

public class ThreadUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * True while the SDK is switched off (see e_2.b and e_2.c).
     */
    public static boolean isDisabled() {
        return AppContextHolder.context == null || !LocalPrefs.LocalPrefsHolder.instance.getPreferences().getBoolean("sdk_enabled", false);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The traffic moved from the first sample to the second.
     */
    public static TrafficSample diff(TrafficSample from, TrafficSample to) {
        return new TrafficSample(to.downloadedBytes - from.downloadedBytes, to.uploadedBytes - from.uploadedBytes);
    }

    public static char[] bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            hex[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return hex;
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return -1;
        }
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static boolean isHttps(String url) {
        return url != null && url.startsWith("https");
    }
}
