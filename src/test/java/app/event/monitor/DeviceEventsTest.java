package app.event.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.core.NetPerformTestSupport;
import app.core.power.IdleState;
import app.core.power.PowerSaveState;
import app.event.roaming.RoamingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Device events reach the listeners registered through the core's TelephonyObservers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    private Application app;
    private TelephonyObservers observers;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NetPerformTestSupport.startCore(NetPerformTestSupport.config("http://127.0.0.1:9"));
        observers = CoreMediator.getInstance().getRequestCache();
    }

    private int receiversFor(String action) {
        int count = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) {
                count++;
            }
        }
        return count;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        NetPerformTestSupport.idleMain();
    }

    @Test
    public void batteryScreenPackagePowerRoamingAndWifiReachTheirListenersWhileRegistered() throws Exception {
        BatteryListener battery = intent -> heard.add("battery " + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        assertEquals(0, receiversFor(Intent.ACTION_BATTERY_CHANGED));
        observers.addListener(battery);
        assertEquals(1, receiversFor(Intent.ACTION_BATTERY_CHANGED));
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        assertTrue(heard.contains("battery 42"));

        observers.addListener(new DisplayStateListener() {
            @Override
            public void onDisplayStateOn(DisplayStateObservable.DisplayState state) {
                heard.add("screen on");
            }

            @Override
            public void onDisplayStateOff(DisplayStateObservable.DisplayState state) {
                heard.add("screen off");
            }
        });
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(NetPerformTestSupport.await(() -> heard.contains("screen on")));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(NetPerformTestSupport.await(() -> heard.contains("screen off")));

        observers.addListener(new IntentListener() {
            @Override
            public void onIntentReceived(Intent intent) {
                heard.add("removed " + intent.getData().getSchemeSpecificPart());
            }

            @Override
            public void onIntentCleared(Intent intent) {
                heard.add("added " + intent.getData().getSchemeSpecificPart());
            }
        });
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.one")));
        send(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:org.example.two")));
        assertTrue(heard.contains("added org.example.one"));
        assertTrue(heard.contains("removed org.example.two"));

        observers.addListener(new PowerStateListener() {
            @Override
            public void onIdleModeChanged(IdleState v) {
                heard.add("doze " + v);
            }

            @Override
            public void onPowerSaveChanged(PowerSaveState v) {
                heard.add("power save " + v);
            }
        });
        PowerManager power = app.getSystemService(PowerManager.class);
        shadowOf(power).setIsPowerSaveMode(true);
        send(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(power).setIsInteractive(false);
        shadowOf(power).setIsDeviceIdleMode(true);
        send(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        assertTrue(heard.contains("power save ACTIVE"));
        assertTrue(heard.contains("doze ACTIVE"));

        observers.addListener((RoamingStateListener) state -> heard.add("roaming " + state));
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);
        send(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertTrue(heard.contains("roaming " + RoamingInfo.RoamingState.ROAMING));

        observers.addListener(new WifiListener() {
            @Override
            public void onNetworkStateChanged(NetworkInfo info) {
                heard.add("wifi " + info.getState());
            }

            @Override
            public void onWifiStateChanged(int value) {
                heard.add("wifi state " + value);
            }

            @Override
            public void onScanResultsAvailable(List<ScanResult> results) {
            }

            @Override
            public void onRssiChanged(int value) {
            }
        });
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
        assertTrue(heard.contains("wifi state " + WifiManager.WIFI_STATE_ENABLED));
        assertTrue(heard.contains("wifi CONNECTED"));

        observers.addListener((VolteStateListener) (timestamp, name) -> heard.add("volte " + name + " " + timestamp));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.ro.tmc.volte.ssc")
                .putExtra("EXTRA_VOLTE_SSI", "IMS").putExtra("EXTRA_VOLTE_TIMESTAMP", 1234L));
        NetPerformTestSupport.idleMain();
        assertTrue(heard.contains("volte IMS 1234"));

        // the roaming observable still listens to the battery: the last listener stops it
        observers.removeListener(battery);
        assertEquals(1, receiversFor(Intent.ACTION_BATTERY_CHANGED));
        observers.clearAll();
        assertEquals(0, receiversFor(Intent.ACTION_BATTERY_CHANGED));
        heard.clear();
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 43));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void anAudioModeChangeAfterTheFirstCheckReachesTheListener() {
        observers.addListener((AudioModeListener) mode -> heard.add("mode " + mode));
        Looper computation = Executors2.getComputationExecutor().getHandler().getLooper();
        shadowOf(computation).idleFor(Duration.ofMillis(100));
        assertTrue(heard.contains("mode " + AudioManager.MODE_NORMAL));

        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        shadowOf(computation).idleFor(Duration.ofMillis(100));
        assertTrue(heard.contains("mode " + AudioManager.MODE_IN_CALL));
        observers.clearAll();
    }
}
