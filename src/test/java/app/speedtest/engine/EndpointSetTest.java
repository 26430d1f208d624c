package app.speedtest.engine;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import speedtestserver.SpeedTestServer;

/**
 * Server selection: the entry whose id range holds the network's country code (MCC) wins over
 * the unbounded one; a service's "copy" entry takes the base server's address; a ping server
 * without an address falls back to the config's HTTP ping URL; [SERVER_IDX] becomes one of the
 * entry's servers. The engine's HTTP ping asks the config's HTTP ping URL and times its answers.
 */
@RunWith(RobolectricTestRunner.class)
public class EndpointSetTest {

    private SpeedTestConfig config;

    @Before
    public void setUp() throws Exception {
        startCore(config("http://127.0.0.1:9"));
        config = new SpeedTestConfig();
        config.setUrls(new String[] {"0;http://any.test;1;ANY", "262262;http://de[SERVER_IDX].test;3;DE"});
        config.setHttpUrl("http://ping.test/favicon.ico");
    }

    private static void networkOperator(String code) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkOperator(code);
    }

    @Test
    public void theNetworksCountryPicksTheServerElseTheUnboundedOne() {
        networkOperator("26201");
        Endpoint german = new EndpointSet(config).getDownlinkEndpoint();
        assertEquals("DE", german.getLabel());
        assertTrue(german.getUrl(), german.getUrl().matches("http://de[123]\\.test"));

        networkOperator("31026");
        EndpointSet other = new EndpointSet(config);
        assertEquals("ANY", other.getUplinkEndpoint().getLabel());
        assertEquals("http://any.test", other.getUplinkEndpoint().getUrl());
    }

    @Test
    public void serviceListsCopyTheBaseAndPingFallsBackToTheConfigUrl() {
        networkOperator("31026");
        Bundle lists = new Bundle();
        lists.putStringArray("speedtest_server_url", new String[] {"0;http://base.test;1;BASE"});
        lists.putStringArray("speedtest_server_url_uplink", new String[] {"0;copy;1;UP"});
        lists.putStringArray("speedtest_server_url_ping", new String[] {"0;;1;PING"});
        EndpointSet set = new EndpointSet(config);
        set.loadFromBundle(lists);

        assertEquals("http://base.test", set.getDownlinkEndpoint().getUrl());
        assertEquals("UP", set.getUplinkEndpoint().getLabel());
        assertEquals("http://base.test", set.getUplinkEndpoint().getUrl());
        assertEquals("http://ping.test/favicon.ico", set.getPingEndpoint().getUrl());
    }

    @Test
    public void theHttpPingAsksTheConfiguredAddressAndTimesItsAnswers() throws Exception {
        SpeedTestServer server = new SpeedTestServer(0, 30);
        config.setUrls(new String[] {"0;" + server.url() + ";1;ANY"});
        config.setHttpUrl(server.url() + "/latency");
        SpeedTestEngine engine = SpeedTestEngine.create(RuntimeEnvironment.getApplication(), config);
        List<Integer> events = new CopyOnWriteArrayList<>();
        engine.setListener((what, arg1, data) -> events.add(what));
        engine.runStep(0);
        engine.runStep(6);
        assertTrue(await(() -> events.contains(312)));
        server.stop();
        assertEquals(5, server.latencyRequests.get());
        assertTrue(String.valueOf(engine.getDelayMin()), engine.getDelayMin() >= 30);
    }
}
