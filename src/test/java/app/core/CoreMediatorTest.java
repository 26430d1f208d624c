package app.core;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.encoding.Transmission;
import app.encoding.TransmissionListener;

import com.ixvoza.netperform.NetPerformStateListener;
import com.tm.netperform.PendingMessage;

import messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The core behind the config: collection start and stop, and the upload of the report. */
@RunWith(RobolectricTestRunner.class)
public class CoreMediatorTest {

    private MessageServer server;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private final NetPerformStateListener stateListener = new NetPerformStateListener() {
        @Override
        public void onStarted() {
            heard.add("started");
        }

        @Override
        public void onStopped() {
            heard.add("stopped");
        }

        @Override
        public void onPersonalizedStarted() {
            heard.add("personalized");
        }

        @Override
        public void onPersonalizedStopped() {
            heard.add("personalized stopped");
        }

        @Override
        public void onPersonalizationUpdated() {
            heard.add("personalization updated");
        }

        @Override
        public void onError(Error error) {
            heard.add("error " + error);
        }
    };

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
    public void startWithPermissionsMakesCollectionActiveAndStopEndsIt() {
        grantRequiredPermissions();

        CoreMediator.getInstance().startMonitoring(stateListener);
        idleMain();
        assertEquals(StateMachine.State.ACTIVE, CoreMediator.getEventDispatcher().getState());

        CoreMediator.getInstance().stop(stateListener);
        idleMain();
        assertEquals(StateMachine.State.INACTIVE, CoreMediator.getEventDispatcher().getState());
        assertEquals(List.of("started", "stopped"), heard);
    }

    @Test
    public void startWithoutPermissionsWaitsForThemAndReportsMissingPermissions() {
        CoreMediator.getInstance().startMonitoring(stateListener);
        idleMain();

        assertEquals(StateMachine.State.WAITING_FOR_PERMISSIONS, CoreMediator.getEventDispatcher().getState());
        assertEquals(List.of("error MISSING_PERMISSIONS"), heard);
    }

    @Test
    public void reportWithTheAppsDataReachesTheMessageServer() throws Exception {
        PendingMessage custom = new PendingMessage();
        custom.tag = "ext.trip";
        custom.payload = "42";
        custom.persist();

        CoreMediator.getInstance().sendReportWithCallback(uploadListener);

        assertTrue(await(() -> heard.contains("sent, config 7")));
        String message = server.messages.get(0);
        assertTrue(message, message.startsWith("NP{v{1}id{"));
        assertTrue(message, message.contains("ext.trip{NDI=}"));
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
