package app.core;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.encoding.Transmission;
import app.encoding.TransmissionListener;

import messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The upload's error path: a busy server is asked three times, then the report waits for the retry. */
@RunWith(RobolectricTestRunner.class)
public class CoreMediatorTest {

    private MessageServer server;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private final TransmissionListener uploadListener = new TransmissionListener() {
        @Override
        public void onTransmissionStart(Transmission transmission) {
        }

        @Override
        public void onTransmissionResponse(Transmission transmission) {
            heard.add("sent, config " + transmission.getResponse().optLong("config"));
        }

        @Override
        public void onTransmissionFailed(Transmission transmission) {
            heard.add("failed " + transmission.getErrorMessage());
        }

        @Override
        public void onConfigReceived(long configId) {
        }

        @Override
        public void onServerTime(long time) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new MessageServer(0, 7);
        startCore(config(server.url()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadTriesThreeTimesThenFailsAndRetrySendsTheSameReport() throws Exception {
        server.unavailable = 2;
        CoreMediator.getInstance().sendReportWithCallback(uploadListener);
        assertTrue(await(() -> heard.contains("sent, config 7")));
        assertEquals(2, server.refused);

        server.unavailable = 3;
        CoreMediator.getInstance().sendReportWithListener("mark{1}", uploadListener);
        assertTrue(await(() -> heard.contains("failed HTTP 503")));
        assertEquals(5, server.refused);
        CoreMediator.getInstance().scheduleRetry();

        assertTrue(await(() -> server.messages.size() == 2));
        assertTrue(server.messages.get(1).contains("mark{1}"));
    }
}
