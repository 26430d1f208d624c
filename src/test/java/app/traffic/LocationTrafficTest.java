package app.traffic;

import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.cell.CellLocationInfo;
import app.core.CoreMediator;
import app.prefs.PrefsEditor;
import app.radio.trace.TrafficCounters;

import com.tm.netperform.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.TreeMap;

/** Traffic booked per place: the home Wi-Fi (by its access point) and elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrafficTest {

    private static long mobileRxToday(LocationTraffic.Place place) {
        long now = System.currentTimeMillis();
        TreeMap<Long, TrafficCounters> days = CoreMediator.getInstance().getCollector()
                .getTraffic(place, DateFormatter.startOfDay(now), now);
        long sum = 0;
        for (TrafficCounters day : days.values()) {
            sum += day.mobileRx;
        }
        return sum;
    }

    @Test
    public void bytesGoToTheOtherPlacesUntilTheHomeAccessPointIsOnThenHome() throws Exception {
        startCore(config("http://127.0.0.1:9"));
        grantRequiredPermissions();
        PrefsEditor prefs = new PrefsEditor();
        prefs.putString("loctraffic.bssid_home", "02:00:00:00:01:00");
        prefs.applyChanges();
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setBSSID("02:00:00:00:01:00");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        ShadowTrafficStats.setTotalRxBytes(1000);
        CoreMediator.getInstance().startMonitoring(null);
        idleMain();

        ShadowTrafficStats.setTotalRxBytes(3000);
        CoreMediator.getInstance().refreshSettings();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idleMain();
        assertEquals(LocationTraffic.Place.HOME, CoreMediator.getInstance().getCollector().getPlace());
        ShadowTrafficStats.setTotalRxBytes(8000);
        CoreMediator.getInstance().refreshSettings();

        assertEquals(2000, mobileRxToday(LocationTraffic.Place.SPENT_OUT));
        assertEquals(5000, mobileRxToday(LocationTraffic.Place.HOME));
        assertEquals(0, mobileRxToday(LocationTraffic.Place.WORK));
    }
    @Test
    public void aCellChangeOffWifiIsPlacedByTheNewCell() throws Exception {
        startCore(config("http://127.0.0.1:9"));
        grantRequiredPermissions();
        PrefsEditor prefs = new PrefsEditor();
        prefs.putString("loctraffic.servingcells_home", "12#34|");
        prefs.applyChanges();
        CoreMediator.getInstance().startMonitoring(null);
        idleMain();
        LocationTraffic collector = CoreMediator.getInstance().getCollector();

        collector.onIdleModeChanged(CellLocationInfo.fromString("12#34"));
        assertEquals(LocationTraffic.Place.HOME, collector.getPlace());
        collector.onIdleModeChanged(CellLocationInfo.fromString("56#78"));
        assertEquals(LocationTraffic.Place.SPENT_OUT, collector.getPlace());
    }
}
