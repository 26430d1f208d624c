package app.flags;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;

import app.prefs.AppPrefs;

import com.tm.netperform.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the SDK may do on this device: the permissions it needs (granted and declared in the
 * manifest), usage access, and whether the device is online.
 */
public class PermissionChecker {

    /** Runtime permissions without which nothing is collected. */
    static final String[] REQUIRED = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Runtime permissions personalized collection needs as well. */
    static final String[] OPTIONAL = {Manifest.permission.ACCESS_FINE_LOCATION};

    /** Permissions the manifest must declare. */
    static final String[] DECLARED = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    private final Context context;
    private final FeatureFlags flags;
    private List<String> missing = new ArrayList<>();

    public PermissionChecker(Context context, FeatureFlags flags) {
        this.context = context;
        this.flags = flags;
    }

    private boolean isGranted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Looks again which required permissions are not granted. */
    public void checkPermissions() {
        List<String> notGranted = new ArrayList<>();
        for (String permission : REQUIRED) {
            if (!isGranted(permission)) {
                notGranted.add(permission);
            }
        }
        missing = notGranted;
    }

    public List<String> getMissingPermissions() {
        checkPermissions();
        return missing;
    }

    public boolean hasRequiredPermissions() {
        return getMissingPermissions().isEmpty();
    }

    public boolean hasOptionalPermissions() {
        for (String permission : OPTIONAL) {
            if (!isGranted(permission)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the SDK may collect: the required permissions are granted. */
    public boolean isAvailable() {
        return hasRequiredPermissions();
    }

    /** Whether the device has a connected network. */
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    private List<String> getDeclaredPermissions() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions == null ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            return new ArrayList<>();
        }
    }

    public boolean hasManifestDeclarations() {
        return getDeclaredPermissions().containsAll(Arrays.asList(DECLARED));
    }

    /** Whether the manifest declares the usage access the app-usage features read through. */
    public boolean hasUsageAccessDeclaration() {
        return getDeclaredPermissions().contains(Manifest.permission.PACKAGE_USAGE_STATS);
    }

    public boolean hasServiceDeclarations() {
        return hasManifestDeclarations();
    }

    public boolean isUsageAccessGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Whether a feature the config enables reads app usage (and so needs usage access). */
    public boolean needsUsageAccess(boolean appsOnly) {
        boolean apps = flags.isDataAppsMobileEnabled() || flags.isDataAppsWifiEnabled();
        return appsOnly ? apps : apps || flags.getAppsUsageEnabled();
    }

    public void logManifestPermissions() {
        for (String permission : getDeclaredPermissions()) {
            Logger.log("RO.Permissions", "declared: " + permission);
        }
    }

    /**
     * Whether the per-app byte counters are read through NetworkStats (usage access) rather than
     * TrafficStats: the stored answer, or the given default while none is stored.
     */
    public boolean isEnabled(boolean defaultValue) {
        Boolean required = AppPrefs.getUsageAccessRequired();
        return required == null ? defaultValue : required;
    }

    /** Whether NetworkStats answers per app: usage access is granted. */
    public boolean isMobileAvailable() {
        return isUsageAccessGranted();
    }

    /**
     * TrafficStats showed the own app's bytes but no other app's (API 23): from now on the per-app
     * counters need usage access.
     */
    public void refresh() {
        AppPrefs.setUsageAccessRequired(true);
    }
}
