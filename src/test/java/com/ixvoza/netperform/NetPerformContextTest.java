package com.ixvoza.netperform;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.awaitIo;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.core.CoreMediator;
import app.net.info.Clock;

import com.ixvoza.netperform.data.DataCollector;

import messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's facade behind the config: start and stop, the stored state, the upload with the app's data. */
@RunWith(RobolectricTestRunner.class)
public class NetPerformContextTest {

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

    private final NetPerformContext.MessageTransmissionListener uploadListener =
            new NetPerformContext.MessageTransmissionListener() {
                @Override
                public void onTransmissionSuccess() {
                    heard.add("uploaded");
                }

                @Override
                public void onTransmissionFailed(NetPerformContext.TransmissionFailedReason reason, String message) {
                    heard.add("upload failed " + reason);
                }

                @Override
                public void onTransmissionSkipped(long waitingTime) {
                    heard.add("skipped, wait " + (waitingTime > 0));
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

    private void startCollection() {
        grantRequiredPermissions();
        NetPerformContext.start(stateListener);
        idleMain();
    }

    @Test
    public void startMakesCollectionActiveAndStopEndsIt() {
        startCollection();
        assertTrue(NetPerformContext.isDataCollectionActive());
        assertTrue(NetPerformContext.isOptedIn());

        NetPerformContext.stop(stateListener);
        idleMain();

        assertFalse(NetPerformContext.isDataCollectionActive());
        assertFalse(NetPerformContext.isOptedIn());
        assertEquals(List.of("started", "stopped"), heard);
    }

    @Test
    public void aStopBeforeAnyChoiceIsKeptWhenTheConfigOptsInAutomatically() throws Exception {
        NetPerformContext.stop(null);
        startCore(config(server.url()).put("core.flag.optin.auto", 1));

        assertFalse(NetPerformContext.isOptedIn());
    }

    @Test
    public void startWithoutPermissionsEndsInMissingPermissions() {
        NetPerformContext.start(stateListener);
        idleMain();

        assertFalse(NetPerformContext.isDataCollectionActive());
        assertEquals(List.of("error MISSING_PERMISSIONS"), heard);
    }

    @Test
    public void userIdIsKeptUntilAResetWhichNeedsActiveCollection() {
        String id = NetPerformContext.getUserID();
        assertEquals(id, NetPerformContext.getUserID());
        NetPerformContext.UserIdChangeListener idListener = new NetPerformContext.UserIdChangeListener() {
            @Override
            public void onUserIDChanged(String userID) {
                heard.add("id " + userID);
            }

            @Override
            public void onError(Error error) {
                heard.add("id error " + error);
            }
        };
        NetPerformContext.resetUserId(idListener);
        assertEquals(List.of("id error INACTIVE"), heard);

        startCollection();
        NetPerformContext.resetUserId(idListener);

        String newId = NetPerformContext.getUserID();
        assertNotEquals(id, newId);
        assertEquals(List.of("id error INACTIVE", "started", "id " + newId), heard);
    }

    @Test
    public void personalizedStartKeepsThePhoneNumberAndAnUpdateReplacesIt() {
        grantRequiredPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        NetPerformContext.startPersonalized(stateListener, "+491701234567");
        idleMain();
        assertTrue(NetPerformContext.isPersonalized());
        assertEquals("+491701234567", CoreMediator.getInstance().getConnectionState().getMsisdn());

        NetPerformContext.updatePhoneNumber(stateListener, "+491707654321");

        assertEquals("+491707654321", CoreMediator.getInstance().getConnectionState().getMsisdn());
        assertEquals(List.of("personalized", "personalization updated"), heard);
    }

    @Test
    public void uploadSendsTheReportToTheMessageServerAtMostEveryFifteenMinutes() throws Exception {
        startCollection();
        // the opt-in goes to the server first
        assertTrue(await(() -> server.messages.size() == 1));
        assertTrue(server.messages.get(0).contains("OptInOut{1|"));
        // its answer, handled after the server has it, sets the time of the last upload
        assertTrue(awaitIo());
        CoreMediator.getSettings().setLocationTime(Clock.now() - 16 * 60 * 1000);
        assertTrue(DataCollector.addCustomDataToNextMessage("trip", "42"));

        NetPerformContext.uploadMeasurements(uploadListener);
        assertTrue(await(() -> heard.contains("uploaded")));
        NetPerformContext.uploadMeasurements(uploadListener);

        assertEquals(2, server.messages.size());
        assertTrue(server.messages.get(1).startsWith("NP{v{1}id{" + NetPerformContext.getUserID() + "}"));
        assertTrue(server.messages.get(1).contains("ext.trip{NDI=}"));
        assertEquals(List.of("started", "uploaded", "skipped, wait true"), heard);
    }
}
