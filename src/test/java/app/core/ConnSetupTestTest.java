package app.core;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import messageserver.MessageServer;
import speedtestserver.SpeedTestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The connection-setup test: when it is due (here the server's mobile task sets a 1 s interval),
 * the core's periodic task has it fetch the config's test URL from a local server, and its latency
 * and result go to the database and the report.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnSetupTestTest {

    private final SpeedTestServer target = new SpeedTestServer(0, 0);
    private final MessageServer server = new MessageServer(0, 7);

    public ConnSetupTestTest() throws Exception {
    }

    @After
    public void tearDown() {
        target.stop();
        server.stop();
    }

    private static int storedRows() {
        try (Cursor c = CoreMediator.getState().getReadableDatabase()
                .rawQuery("SELECT latency, loss, network_type FROM conn_setup", null)) {
            return c.getCount();
        } catch (RuntimeException noTableYet) {
            return 0;
        }
    }

    @Test
    public void dueTestDownloadsFromTheLocalServerAndStoresItsLatency() throws Exception {
        CoreMediator core = startCore(config(server.url()).put("core.conntest.url", target.url() + "/latency"));
        grantRequiredPermissions();
        core.startMonitoring(null);
        idleMain();
        core.getRuleStore().addTask(new JSONObject().put("type", "mobile_task").put("id", 3).put("interval", 1000));

        core.runScheduledTask();
        assertTrue(await(() -> target.latencyRequests.get() == 1));
        // the download task posts its result 3 s after it finished
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            return storedRows() == 1;
        }));

        try (Cursor c = CoreMediator.getState().getReadableDatabase()
                .rawQuery("SELECT latency, loss FROM conn_setup", null)) {
            c.moveToFirst();
            assertTrue(c.getLong(0) >= 0);
            assertEquals(0, c.getInt(1));
        }
        core.sendReport("");
        assertTrue(await(() -> server.messages.stream().anyMatch(m -> m.contains("conn{v{2}rc{0}"))));
        String report = server.messages.stream().filter(m -> m.contains("conn{v{2}")).findFirst().get();
        assertTrue(report, report.contains("tsk{3#1000#3600000#0}"));
    }
}
