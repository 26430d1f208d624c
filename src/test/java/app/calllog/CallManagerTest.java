package app.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import app.concurrent.Executors2;
import app.core.CdrRecord;
import app.core.CoreMediator;
import app.core.NetPerformTestSupport;
import app.net.info.Clock;

import com.MelviRex.CallTimerProLib.CallTimer.TestCallLog;

import com.ixvoza.netperform.event.NetPerformEvent;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import messageserver.MessageServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Calls as the phone reports them become tickets (CaTv2), call records and redial events. */
@RunWith(RobolectricTestRunner.class)
// the SDK's clock follows Robolectric's, so a call's wall time and time since boot pass together
@Config(instrumentedPackages = "app.net.info")
public class CallManagerTest {

    private ShadowTelephonyManager phone;
    private MessageServer server;
    private CoreMediator core;

    @Before
    public void setUp() throws Exception {
        // the phone's clock at today's date
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        Application app = RuntimeEnvironment.getApplication();
        phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setSimCountryIso("de");
        server = new MessageServer(0, 7);
        NetPerformTestSupport.grantRequiredPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        TestCallLog.install();
        core = NetPerformTestSupport.startCore(NetPerformTestSupport.config(server.url()));
        core.startMonitoring(null);
        NetPerformTestSupport.idleMain();
        awaitComputation();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the tasks the SDK's computation thread has now run first. */
    private static void awaitComputation() throws InterruptedException {
        AtomicBoolean passed = new AtomicBoolean();
        Executors2.getComputationExecutor().schedule(() -> passed.set(true));
        assertTrue(NetPerformTestSupport.await(passed::get));
    }

    private void callState(int state, String number) throws InterruptedException {
        phone.setCallState(state, number);
        NetPerformTestSupport.idleMain();
        awaitComputation();
    }

    private static void later(long seconds) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        NetPerformTestSupport.idleMain();
        awaitComputation();
    }

    /** The report the SDK sends now. */
    private String report() throws InterruptedException {
        server.messages.clear();
        core.sendReportWithCallback(null);
        assertTrue(NetPerformTestSupport.await(() -> server.messages.stream().anyMatch(m -> m.startsWith("NP{"))));
        return server.messages.stream().filter(m -> m.startsWith("NP{")).findFirst().get();
    }

    /** An outgoing call of the given length, logged by the dialler; the wall time it began. */
    private long outgoingCall(String number, int seconds) throws InterruptedException {
        long start = Clock.now();
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        later(seconds);
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        TestCallLog.add(number, start, seconds, CallLog.Calls.OUTGOING_TYPE);
        return start;
    }

    @Test
    public void incomingCallBecomesTicketWithItsSegmentsInTheUploadAndCallRecords() throws Exception {
        long start = Clock.now();
        callState(TelephonyManager.CALL_STATE_RINGING, "+49301234567");
        later(5);
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "+49301234567");
        later(30);
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        TestCallLog.add("+49301234567", start, 30, CallLog.Calls.INCOMING_TYPE);

        // the call has ended: the ticket with its pre- and in-call segments
        String ticket = report();
        assertTrue(ticket, ticket.contains("CaTv2{T{Tabs{"));
        assertTrue(ticket, ticket.matches(".*Pre\\{Ts\\{[^}]+\\}RBs\\{-?\\d+\\}TBs\\{-?\\d+\\}STs\\{-?\\d+\\}WS\\{\\d+\\}CR\\{.*"));
        assertTrue(ticket, ticket.matches(".*In\\{Ts\\{.*SIt\\{v\\{1\\}.*Te\\{.*"));
        assertTrue(ticket, ticket.contains("du{30}"));

        // a second later the ticket is done with the call log's entry of the call
        later(2);
        String trace = report();
        assertTrue(trace, trace.contains("TCRL{"));
        assertTrue(trace, trace.contains("du{30}ty{1}nh{" + CallLogEntry.hashOf("+49301234567") + "}"));
        assertTrue(trace, trace.contains("CT{1}"));

        // the core's periodic task turns it into call records: one incoming call of 30 s, at home elsewhere
        core.runScheduledTask();
        CdrRecord[] records = core.getNeighbourCells();
        assertEquals(2, records.length);
        assertEquals(new CdrRecord(start, 0, 1, 1), records[0]);
        assertEquals(1, records[0].value);
        assertEquals(30, records[1].value);
        assertEquals(1, records[1].type);

        // a minute after the call the post-call segment closes the ticket
        later(60);
        String post = report();
        assertTrue(post, post.matches(".*Post\\{Ts\\{.*STt\\{v\\{1\\}.*Te\\{.*"));
    }

    @Test
    public void theFirstCallsTicketIsClassifiedAndAnEarlierLoggedCallCounted() throws Exception {
        // a slow classifier: the background task runs 300 ms late
        ShadowPausedAsyncTask.overrideExecutor(CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));
        TestCallLog.add("015112345678", Clock.now() - 3_600_000L, 17, CallLog.Calls.INCOMING_TYPE);
        outgoingCall("0301234567", 8);
        later(2);
        String trace = report();
        assertTrue(trace, trace.contains("du{8}ty{2}nh{" + CallLogEntry.hashOf("0301234567") + "}nr{0301232345}pf{+49-30}sc{1}lt{0}}"));

        // the earlier incoming call of 17 s and this outgoing one of 8 s, each counted and timed
        core.runScheduledTask();
        CdrRecord[] records = core.getNeighbourCells();
        assertEquals(4, records.length);
        assertEquals(17, records[1].value);
    }

    @Test
    public void callToTheSameNumberSoonAfterIsARedialWithDurationAndTimespan() throws Exception {
        List<NetPerformEvent> delivered = new CopyOnWriteArrayList<>();
        core.getEventEngine().addListener(delivered::add);
        core.getRuleStore().addTask(new JSONObject()
                .put("type", "event_task").put("id", "redial")
                .put("rule", new JSONObject().put("id", "1").put("startHour", 0).put("endHour", 24)
                        .put("maxCallDuration", 10).put("maxCallTimespan", 60))
                .put("notification", new JSONObject().put("kind", "notif").put("title", "Call quality")
                        .put("content", "{\"qnn\":1}").put("action", "open")));

        outgoingCall("0301234567", 8);
        later(2);
        later(20);
        outgoingCall("0301234567", 40);
        later(2);
        String trace = report();
        assertTrue(trace, trace.contains("TR{22}"));
        assertEquals(1, delivered.size());

        // another number is no redial
        later(10);
        outgoingCall("015112345678", 20);
        later(2);
        trace = report();
        assertFalse(trace, trace.contains("TR{"));
        assertEquals(1, delivered.size());
    }

    @Test
    public void callTheLogDoesNotHoldIsCountedOnceFromItsTicket() throws Exception {
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        later(12);
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        later(2);
        later(60);

        core.runScheduledTask();
        CdrRecord[] records = core.getNeighbourCells();
        // one outgoing call (direction 0) of 12 s
        assertEquals(2, records.length);
        assertEquals(1, records[0].value);
        assertEquals(0, records[0].direction);
        assertEquals(12, records[1].value);
    }

    @Test
    public void aTicketTakenBeforeItClosesIsNotCountedAgain() throws Exception {
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        later(12);
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        later(2);
        core.runScheduledTask();
        later(60);
        core.runScheduledTask();
        // still the one outgoing call of 12 s
        assertEquals(2, core.getNeighbourCells().length);
    }

    @Test
    public void twoCallsBeforeAReportBothReachIt() throws Exception {
        outgoingCall("0301234567", 8);
        later(2);
        outgoingCall("015112345678", 20);
        later(2);
        String r = report();
        assertTrue(r, r.contains("du{8}") && r.contains("du{20}"));
    }
}
