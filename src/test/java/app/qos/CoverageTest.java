package app.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.core.NetPerformTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import messageserver.MessageServer;

/** Time in service and outages of the active SDK. */
@RunWith(RobolectricTestRunner.class)
public class CoverageTest {

    private MessageServer server;
    private ShadowTelephonyManager phone;
    private CoreMediator core;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        server = new MessageServer(0, 7);
        NetPerformTestSupport.grantRequiredPermissions();
        core = NetPerformTestSupport.startCore(NetPerformTestSupport.config(server.url()));
        core.startMonitoring(null);
        NetPerformTestSupport.idleMain();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serviceState(int state) throws InterruptedException {
        ServiceState serviceState = ServiceStateBuilder.newBuilder().setVoiceRegState(state).build();
        phone.setServiceState(serviceState);
        NetPerformTestSupport.idleMain();
        assertTrue(NetPerformTestSupport.await(() -> core.getServiceState() != null
                && core.getServiceState().getState() == state));
        // the core's listener is the first of the state's listeners: the outage tracker reads the
        // clock after it, in the same task, so the clock moves only once that task has ended
        awaitComputation();
    }

    /** Lets the tasks the SDK's computation thread has now run first. */
    private static void awaitComputation() throws InterruptedException {
        AtomicBoolean passed = new AtomicBoolean();
        Executors2.getComputationExecutor().schedule(() -> passed.set(true));
        assertTrue(NetPerformTestSupport.await(passed::get));
    }

    /** The report the SDK sends now (the opt-in message goes to the same server). */
    private String report() throws InterruptedException {
        core.sendReportWithCallback(null);
        assertTrue(NetPerformTestSupport.await(() -> server.messages.stream().anyMatch(m -> m.contains("ses{ptt"))));
        return server.messages.stream().filter(m -> m.contains("ses{ptt")).findFirst().get();
    }

    @Test
    public void timeInServiceAndAnOutageEpisodeAreBookedAndReported() throws Exception {
        serviceState(ServiceState.STATE_IN_SERVICE);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        serviceState(ServiceState.STATE_OUT_OF_SERVICE);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        serviceState(ServiceState.STATE_IN_SERVICE);

        // 10 of 13 minutes in service
        assertEquals(76.92, core.getNetworkDetails().getOnlinePercentage(), 0.01);

        // the outage (over 2 minutes) is written 10 s after its end: loss of service, then back
        awaitComputation();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        awaitComputation();
        String r = report();
        assertTrue(r, r.matches(".*Ser\\{FSL\\{.*\\}FS\\{.*"));
    }

    @Test
    public void anOutageOfTwoMinutesOrLessIsNotReported() throws Exception {
        serviceState(ServiceState.STATE_IN_SERVICE);
        serviceState(ServiceState.STATE_OUT_OF_SERVICE);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        serviceState(ServiceState.STATE_IN_SERVICE);
        awaitComputation();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        awaitComputation();
        String r = report();
        assertFalse(r, r.contains("Ser{"));
    }

    @Test
    // the SDK's clock follows Robolectric's, so the day changes
    @Config(instrumentedPackages = "app.net.info")
    public void theDayIsStoredInQosDaysWhenTheNextDayBegins() throws Exception {
        serviceState(ServiceState.STATE_IN_SERVICE);
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        serviceState(ServiceState.STATE_OUT_OF_SERVICE);
        report();

        TreeMap<Integer, QosCounters> days = new TreeMap<>();
        CoreMediator.getState().load(days);
        assertEquals(1, days.size());
    }

    @Test
    public void theTimeBeforeTheTrackerStartsIsNotBooked() throws Exception {
        // the phone has been in service an hour before the tracker starts
        serviceState(ServiceState.STATE_IN_SERVICE);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        QosTracker tracker = new QosTracker();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        tracker.onServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_OUT_OF_SERVICE).build());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        tracker.snapshotState();
        // 10 of 20 minutes in service
        assertEquals(50.0, tracker.getOnlinePercentage(), 0.01);
    }
}
