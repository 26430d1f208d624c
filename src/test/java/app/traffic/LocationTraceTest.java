package app.traffic;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.core.CoreMediator;

import messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location trace ("LocT"): fixes from the location tracker, filtered, into the report. */
@RunWith(RobolectricTestRunner.class)
public class LocationTraceTest {

    private MessageServer server;

    @Before
    public void setUp() throws Exception {
        server = new MessageServer(0, 7);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Location fix(String provider, long time, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setAccuracy(accuracy);
        return location;
    }

    private LocationTrace startActive(boolean persistent) throws Exception {
        startCore(config(server.url()).put("core.locations.persistent", persistent ? 1 : 0));
        grantRequiredPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CoreMediator.getInstance().startMonitoring(null);
        idleMain();
        return CoreMediator.getCore().getLocationTracker();
    }

    @Test
    public void aNetworkFixRequestedByTheCoreGoesIntoTheReport() throws Exception {
        LocationTrace trace = startActive(true);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        CoreMediator.getInstance().startCellTracking(1);
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1_000_000L, 52.5, 40f));
        idleMain();

        assertEquals(1, trace.getTraceSize());
        assertEquals(52.5, CoreMediator.getInstance().getEnvironment().getLastLocation().getLatitude(), 0.0);
        CoreMediator.getInstance().sendReportWithCallback(null);
        // longitude and latitude in millionths of a degree, time, in hex; then the cell
        assertTrue(await(() -> server.messages.stream()
                .anyMatch(m -> m.contains("LocT{l{x{cc77c0#3211620#f4240#2#40}c{"))));
    }

    @Test
    public void fixesTooCloseInTimeAndPlaceAreDroppedUnlessMoreAccurate() throws Exception {
        LocationTrace trace = startActive(false);
        // the start's opt-in report takes the buffered trace with it: wait until it is out
        assertTrue(await(() -> server.messages.size() == 1));
        trace.addLocation(fix("gps", 1_000_000L, 52.5, 40f));
        // 10 s later: neither the 55 s gap nor the 10 min age is reached
        trace.addLocation(fix("gps", 1_010_000L, 52.6, 40f));
        assertEquals(1, trace.getTraceSize());
        // twice as accurate as the last accepted fix and a bit more
        trace.addLocation(fix("gps", 1_020_000L, 52.5, 19f));
        // 60 s later but only about 1 m away
        trace.addLocation(fix("gps", 1_080_000L, 52.50001, 19f));
        assertEquals(2, trace.getTraceSize());
        // 60 s later and 1 km away; then one far too inaccurate
        trace.addLocation(fix("gps", 1_140_000L, 52.51, 19f));
        trace.addLocation(fix("gps", 2_000_000L, 53.0, 5000f));
        assertEquals(3, trace.getTraceSize());
        // of the providers' last fixes, the freshest is the best
        trace.addLocation(fix("network", 1_500_000L, 52.4, 100f));
        assertEquals(2_000_000L, trace.getBestLocation().getTime());
    }

    @Test
    public void fixesCutOffFromAReportStayForTheNextOne() throws Exception {
        LocationTrace trace = startActive(false);
        assertTrue(await(() -> server.messages.size() == 1));
        trace.addLocation(fix("gps", 1_000_000L, 52.5, 40f));
        trace.addLocation(fix("gps", 1_140_000L, 52.51, 40f));
        // a report with content already takes only the first fix
        StringBuilder report = new StringBuilder("ses{}");
        trace.writeTrace(report, true);
        assertEquals(1, trace.getTraceSize());
        StringBuilder next = new StringBuilder("ses{}");
        trace.writeTrace(next, true);
        assertTrue(next.toString(), next.toString().contains("LocT{v{5}l{"));
        assertEquals(0, trace.getTraceSize());
    }
}
