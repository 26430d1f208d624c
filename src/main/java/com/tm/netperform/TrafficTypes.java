package com.tm.netperform;

/**
 *  The system traffic uids are not known in normal SDK. They are well defined in the sources for Android.
 */
public class TrafficTypes {

    public static int[] systemUids() {
        return new int[] { 1013 /* Android Media Server */, 1019 /* DRM server */, -5 /*tethering traffic*/ };
    }

    public static String uidName(int uid) {
        if (uid > 10000) {
            return null;
        } else if (uid == 1013) {
            return "Android Media Server";
        } else if (uid == 1019) {
            return "DRM server";
        } else if (uid == -4) {
            return "uninstalled";
        } else if (uid == -5) {
            return "Tethering Traffic";
        } else {
            return UidNames.nameOf(uid);
        }
    }

    /**
     * Gets whether the label supplied to the method is a well known system app traffic label or not
     * @param uid The label of the app traffic to check
     * @return A boolean value signifying whether the app label supplied is of a System app or not
     */
    public static boolean isKnownSystemUid(int uid) {

        if (uid > 10000) {
            return false;
        }

        if (uid == 1013) {
            return true;
        } else if (uid == 1019) {
            return true;
        } else if (uid == -4) {
            return true;
        } else if (uid == -5) {
            return true;
        } else if (uid == 1) {
            return true;
        } else if (uid == 5) {
            return true;
        } else if (uid == 7) {
            return true;
        } else if (uid == 10) {
            return true;
        } else if (uid == 11) {
            return true;
        } else if (uid == 6) {
            return true;
        } else if (UidNames.names().get(uid) != null) {
            return true;
        }

        return false;
    }

    public static String labelForUid(String uid, int intval) {

        if (intval > 10000) {
            return uid;
        } else if (intval == 1013) {
            return "system.android.media";
        } else if (intval == 1019) {
            return "system.android.drm";
        } else if (intval == -4) {
            return "uninstalled";
        } else if (intval == -5) {
            return "Tethering Traffic";
        } else if (intval == 1) {
            return "Total Traffic";
        } else if (intval == 5) {
            return "Tethering WiFi";
        } else if (intval == 7) {
            return "Tethering USB";
        } else if (intval == 10) {
            return "Tethering Bluetooth";
        } else if (intval == 11) {
            return "Tethering";
        } else if (intval == 6) {
            return "System Traffic";
        } else {
            return UidNames.nameOf(intval);
        }
    }
}
