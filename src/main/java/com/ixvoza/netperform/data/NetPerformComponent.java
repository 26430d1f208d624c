/*
 * Holds one process-wide version string and version code in static fields, starting at "" and -1.
 * hasInfo turns true once updateComponentInfo stores a non-empty version or a code other than -1.
 * That method rejects a null version through Preconditions before changing either field.
 */
package com.ixvoza.netperform.data;

import com.tm.netperform.Preconditions;
import com.ixvoza.netperform.NetPerformException;

public class NetPerformComponent {
    private static String version = "";
    private static int versionCode = -1;

    public static String getVersion() {
        return version;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static boolean hasInfo() {
        return !version.isEmpty() || versionCode != -1;
    }

    public static void updateComponentInfo(final String version, final int versionCode) throws NetPerformException {
        Preconditions.requireNonNull(version, "version");
        NetPerformComponent.version = version;
        NetPerformComponent.versionCode = versionCode;
    }
}
