package com.tm.netperform;

import android.util.SparseArray;

/**
 * Names of the platform's fixed system uids (below the first app uid, 10000), as the platform
 * names them.
 */
public final class UidNames {

    private static final SparseArray<String> NAMES = new SparseArray<>();

    static {
        NAMES.put(0, "root");
        String[] system = {"system", "radio", "bluetooth", "graphics", "input", "audio", "camera", "log",
                "compass", "mount", "wifi", "adb", "install", "media", "dhcp", "sdcard_rw", "vpn",
                "keystore", "usb", "drm", "mdnsr", "gps", null, "media_rw", "mtp", null, "drmrpc", "nfc",
                "sdcard_r", "clat", "loop_radio", "mediadrm", "package_info"};
        for (int i = 0; i < system.length; i++) {
            if (system[i] != null) {
                NAMES.put(1000 + i, system[i]);
            }
        }
        NAMES.put(2000, "shell");
    }

    private UidNames() {
    }

    /** The system uids by number. */
    public static SparseArray<String> names() {
        return NAMES;
    }

    /** The name of a system uid, or null for an unnamed one. */
    public static String nameOf(int uid) {
        return NAMES.get(uid);
    }
}
