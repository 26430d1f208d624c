package obvovio.calltimer;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationManagerCompat;

/**
 * Static checks for the call features of the premium edition: the call-screening role (or, before
 * Android 10, being the default dialer), overlay, notifications, contacts, call log and SMS.
 * Where the code asks for the same check under several names, each name calls one body.
 */
public class CallScreeningChecker {

    public static boolean isDefaultDialer(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return telecomManager != null
                && context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    /**
     * The app may screen calls: it holds the call-screening role (Android 10+), or is the default
     * dialer on older versions.
     */
    public static boolean hasCallScreeningRole(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return isDefaultDialer(context);
        RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
        return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    public static boolean isEnabled(Context context) {
        return hasCallScreeningRole(context);
    }

    public static boolean isCallerIdAvailable(Context context) {
        return hasCallScreeningRole(context);
    }

    public static boolean hasOverlayPermission(Context context) {
        return PermissionChecker.canDrawOverlays(context);
    }

    public static boolean hasNotificationPermission(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean hasContactsPermission(Context context) {
        return PermissionChecker.hasContactsPermission(context);
    }

    /**
     * Everything the premium call features need: screening, overlay and notifications.
     */
    public static boolean isReady(Context context) {
        return hasCallScreeningRole(context) && hasOverlayPermission(context)
                && hasNotificationPermission(context);
    }

    /**
     * READ_CALL_LOG, which call tracking reads outgoing call durations with.
     */
    public static boolean canTrackCalls(Context context) {
        return PermissionChecker.hasCallLogPermission(context);
    }

    public static boolean hasPermission(Context context) {
        return canTrackCalls(context);
    }

    public static boolean canReadSms(Context context) {
        return PermissionChecker.isPermissionGranted(context, Manifest.permission.READ_SMS);
    }
}
