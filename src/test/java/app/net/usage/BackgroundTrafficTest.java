package app.net.usage;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertTrue;

import app.core.CoreMediator;

import messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

/** Background traffic: mobile bytes per network and hour ("BGCT"). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTrafficTest {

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
    public void mobileBytesSinceTheStartAreBookedToTheHourAndReported() throws Exception {
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(100);
        CoreMediator.getInstance().startMonitoring(null);
        idleMain();

        ShadowTrafficStats.setMobileRxBytes(6000);
        ShadowTrafficStats.setMobileTxBytes(600);
        CoreMediator.getInstance().runScheduledTask();
        CoreMediator.getInstance().sendReportWithCallback(null);

        assertTrue(await(() -> server.messages.stream()
                .anyMatch(m -> m.matches(".*BGCT\\{v\\{3\\}e\\{dt\\{\\d+\\}e\\{h\\{\\d+\\}t\\{5000#500\\}c\\{.*"))));
    }
}
