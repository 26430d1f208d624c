package app.platform.services;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import app.system.api.PowerProvider;

/**
 * {@link PowerProvider} on the platform's PowerManager.
 */
class PowerDataProvider implements PowerProvider {

    private final PowerManager powerManager;

    PowerDataProvider(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
        return powerManager.newWakeLock(levelAndFlags, tag);
    }

    @Override
    public boolean isInteractive() {
        return powerManager.isInteractive();
    }

    @Override
    public boolean isPowerSaveWhitelisted(String packageName) {
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    public boolean isDeviceIdleMode() {
        return powerManager.isDeviceIdleMode();
    }

    @Override
    public boolean isPowerSaveMode() {
        return powerManager.isPowerSaveMode();
    }

    @Override
    public boolean isScreenOn() {
        return powerManager.isInteractive();
    }

    /** The light doze mode (readable from API 33 on; false before). */
    @Override
    public boolean isLowPowerMode() {
        return Build.VERSION.SDK_INT >= 33 && powerManager.isDeviceLightIdleMode();
    }
}
