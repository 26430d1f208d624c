package app.core;

import android.content.Context;
import android.os.Build;

import com.tm.netperform.Logger;

/**
 * The SDK's core hub: it holds the configuration, the collection state and the parts of the SDK,
 * and reports the errors they catch.
 */
public class CoreMediator {

    private static final String TAG = "RO.Core";

    static CoreMediator instance;

    private static Context context;

    public static CoreMediator getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static Context getContext() {
        return context;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /** Records a caught exception of the SDK. */
    public static void logException(Exception e) {
        Logger.error(TAG, e);
    }

    public static void logThrowable(Throwable t) {
        if (t instanceof Exception) {
            logException((Exception) t);
        } else {
            Logger.error(TAG, t);
        }
    }
}
