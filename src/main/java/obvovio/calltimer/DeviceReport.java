package obvovio.calltimer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The device report put at the top of a feedback mail: app version, Android version, device and
 * network operator. (models.DeviceInfo is the consent record kept in the database.)
 */
public class DeviceReport {

    private final Context context;

    public DeviceReport(Context context) {
        this.context = context;
    }

    public String getDeviceInfo() {
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return "App version: " + version
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nOperator: " + tm.getNetworkOperatorName()
                + "\nLanguage: " + Locale.getDefault();
    }
}
