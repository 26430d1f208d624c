/*
 * Reports whether any running service belongs to one of the package names in the core settings.
 * The result is true when the check is disabled, the list is null or empty, no running service
 * matches, or the lookup throws (the exception is logged and the loop is abandoned). It is false
 * only on a match.
 */
package app.core;

import android.app.ActivityManager;

import app.platform.services.DeviceInfo;

public abstract class BackgroundChecker {


    /**
     * Checks if no service of the configured packages is running.
     *
     * @return {@code true} if no such running service is found
     */
    public static boolean isNoBlockingServiceRunning() {
        final CoreConfig conf = CoreMediator.getAppSettings();
        if (conf.isBlockingCheckDisabled()) {
            return true;
        }
        final String[] transPackages = conf.getTransPackages();
        if (transPackages !=null && transPackages.length > 0) {
            try {
                for (final ActivityManager.RunningServiceInfo info :
                        DeviceInfo.getActivityManager().getRunningServices(Integer.MAX_VALUE)) {
                    for (final String transPackage : transPackages) {
                        if (transPackage.equals(info.service.getPackageName())) {
                            return false;
                        }
                    }
                }
            } catch (final Exception e) {
                CoreMediator.logException(e);
            }
        }

        return true;
    }
}
