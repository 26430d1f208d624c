package app.traffic.data;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import app.core.CoreMediator;

import messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

/** Per-app and device traffic into the report ("AppUsage"). */
@RunWith(RobolectricTestRunner.class)
public class TrafficRecorderTest {

    private MessageServer server;

    @Before
    public void setUp() throws Exception {
        server = new MessageServer(0, 7);
        startCore(config(server.url()));
        grantRequiredPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theDevicesMobileBytesGoIntoTheReportAsAnHourlyBucket() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(100);
        CoreMediator.getInstance().startMonitoring(null);
        idleMain();
        assertTrue(await(() -> server.messages.size() == 1));

        ShadowTrafficStats.setTotalRxBytes(6000);
        ShadowTrafficStats.setTotalTxBytes(600);
        // the screen goes off: the entry of the bytes so far is complete
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        CoreMediator.getInstance().sendReportWithCallback(null);

        assertTrue(await(() -> server.messages.size() == 2));
        String report = server.messages.get(1);
        // the mobile query (type 0): the device's bytes as one bucket of the hour
        assertTrue(report, report.contains("AppUsage{version{1}queries{query{type{0}"));
        assertTrue(report, report.contains("app{uid{1}name{Total Traffic}package{Total Traffic}"
                + "buckets{bucket{rx{5000}tx{500}startTs{"));
    }
}
