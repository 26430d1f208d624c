package app.platform.services;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.core.CoreMediator;
import app.system.api.AlarmScheduler;
import app.system.api.ConnectivityProvider;
import app.system.api.DeviceState;
import app.system.api.DisplayProvider;
import app.system.api.JobScheduler2;
import app.system.api.LocationProvider;
import app.system.api.NetworkStatsProvider;
import app.system.api.PackageProvider;
import app.system.api.PowerProvider;
import app.system.api.ResourceCounter;
import app.system.api.SensorProvider;
import app.system.api.SubscriptionProvider;
import app.system.api.TelephonyProvider;
import app.system.api.WifiSource;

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

    /** The default SIM's telephony. */
    public static TelephonyProvider getTelephonyProvider() {
        Context context = CoreMediator.getContext();
        return new TelephonyDataProvider(context,
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** The telephony of the default data subscription. */
    public static TelephonyProvider getDataProvider() {
        return getTelephonyProvider().forSubscription(SubscriptionManager.getDefaultDataSubscriptionId());
    }

    /** The telephony of the default voice subscription. */
    public static TelephonyProvider getVoiceProvider() {
        return getTelephonyProvider().forSubscription(SubscriptionManager.getDefaultVoiceSubscriptionId());
    }

    /** The telephony of the default SMS subscription. */
    public static TelephonyProvider getSmsProvider() {
        return getTelephonyProvider().forSubscription(SubscriptionManager.getDefaultSmsSubscriptionId());
    }

    public static WifiSource getWifiSource() {
        return new WifiDataProvider(CoreMediator.getContext());
    }

    /** The audio mode and stream volumes. */
    public static ResourceCounter getResourceCounter() {
        return new AudioDataProvider(CoreMediator.getContext());
    }

    /** Whether mobile data is switched off. */
    public static boolean isDataBlocked() {
        return getConnectivityProvider().getNetworkStateSource() == NetworkStates.DataState.DISABLED;
    }

    public static LocationProvider getLocationProvider() {
        return new LocationDataProvider(CoreMediator.getContext());
    }

    public static SensorProvider getSensorProvider() {
        return new SensorDataProvider(CoreMediator.getContext());
    }

    public static NetworkStatsProvider getNetworkStatsProvider() {
        return new NetworkStatsDataProvider(CoreMediator.getContext());
    }

    public static AlarmScheduler getAlarmScheduler() {
        return new AlarmDataProvider(CoreMediator.getContext());
    }

    public static JobScheduler2 getJobScheduler() {
        return new JobDataProvider(CoreMediator.getContext());
    }

    /** The phone as a test call drives it (battery, dialing, ending a call). */
    public static DeviceState getDeviceState() {
        return new DeviceStateProvider(CoreMediator.getContext());
    }
}
