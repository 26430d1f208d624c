package app.platform.services;

import android.os.Build;

import app.core.CoreMediator;
import app.system.api.ConnectivityProvider;
import app.system.api.DisplayProvider;
import app.system.api.PackageProvider;
import app.system.api.PowerProvider;
import app.system.api.SubscriptionProvider;

/**
 * The SDK's access to the platform: each system service behind the interface of app.system.api
 * that the SDK reads it through.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static PackageProvider getPackageProvider() {
        return new PackageDataProvider(CoreMediator.getContext());
    }

    public static DisplayProvider getDisplayProvider() {
        return new DisplayDataProvider(CoreMediator.getContext());
    }

    public static ConnectivityProvider getConnectivityProvider() {
        return new ConnectivityDataProvider(CoreMediator.getContext());
    }

    public static PowerProvider getPowerProvider() {
        return new PowerDataProvider(CoreMediator.getContext());
    }

    public static SubscriptionProvider getSubscriptionProvider() {
        return new SubscriptionDataProvider(CoreMediator.getContext());
    }
}
