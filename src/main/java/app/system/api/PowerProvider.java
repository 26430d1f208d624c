/*
 * Abstracts power queries such as interactive, screen, idle and power-save states and
 * whitelisting, plus wake lock creation.
 */
package app.system.api;

import android.os.PowerManager;

public interface PowerProvider {
    PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag);

    boolean isInteractive();

    boolean isPowerSaveWhitelisted(String packageName);

    boolean isDeviceIdleMode();

    boolean isPowerSaveMode();

    boolean isScreenOn();

    boolean isLowPowerMode();
}
