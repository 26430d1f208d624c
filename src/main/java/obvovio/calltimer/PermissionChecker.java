package obvovio.calltimer;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * Static checks of the runtime permissions, usage access (AppOps) and the overlay permission.
 * Where the code asks for the same check under several names, each name calls one body.
 */
public class PermissionChecker {

    private static final String[] CALL_PERMISSIONS = {
            Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS};

    static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Usage access (Settings, "Usage access"), which NetworkStatsManager needs for per-app data.
     */
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return isPermissionGranted(context, Manifest.permission.PACKAGE_USAGE_STATS);
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean hasUsageStatsAccess(Context context) {
        return hasUsageAccess(context);
    }

    public static boolean canTrackUsage(Context context) {
        return hasUsageAccess(context);
    }

    public static boolean hasPermission(Context context) {
        return hasUsageAccess(context);
    }

    /**
     * READ_PHONE_STATE.
     */
    public static boolean hasPhonePermission(Context context) {
        return isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return hasPhonePermission(context);
    }

    public static boolean hasCallLogPermission(Context context) {
        return isPermissionGranted(context, Manifest.permission.READ_CALL_LOG);
    }

    public static boolean hasContactsPermission(Context context) {
        return isPermissionGranted(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * The permissions free-number tracking needs: call log and outgoing calls.
     */
    public static String[] getCallPermissions() {
        return CALL_PERMISSIONS.clone();
    }

    public static boolean hasCallPermissions(Context context) {
        for (String permission : CALL_PERMISSIONS) {
            if (!isPermissionGranted(context, permission)) return false;
        }
        return true;
    }

    /**
     * May draw over other apps (granted at install below Android 6).
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean isGranted(Context context) {
        return canDrawOverlays(context);
    }
}
