package app.platform.services;

import android.content.Context;
import android.os.PowerManager;

import app.system.api.PowerProvider;

/**
 * {@link PowerProvider} on the platform's PowerManager.
 */
@SuppressWarnings("deprecation")
class PowerDataProvider implements PowerProvider {

    private final PowerManager manager;

    PowerDataProvider(Context context) {
        manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
        return manager.newWakeLock(levelAndFlags, tag);
    }

    @Override
    public boolean isInteractive() {
        return manager.isInteractive();
    }

    @Override
    public boolean isPowerSaveWhitelisted(String packageName) {
        return manager.isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    public boolean isDeviceIdleMode() {
        return manager.isDeviceIdleMode();
    }

    @Override
    public boolean isPowerSaveMode() {
        return manager.isPowerSaveMode();
    }

    @Override
    public boolean isScreenOn() {
        return manager.isScreenOn();
    }

    @Override
    public boolean isLowPowerMode() {
        return manager.isPowerSaveMode();
    }
}
