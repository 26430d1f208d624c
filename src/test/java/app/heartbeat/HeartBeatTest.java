package app.heartbeat;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.CoreMediator;
import app.core.StateMachine;
import app.prefs.AppPrefs;

import messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The heartbeat behind its activation codes: without a valid stored code the core's activation is
 * refused and nothing is sent; the server's trial code and the expiry check end it, with a
 * deactivation heartbeat to the server the config names.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {

    private MessageServer server;

    /** The code a server sends to end the heartbeat (the monitor's own constant). */
    private static long trialCode() throws Exception {
        Field field = HeartBeatMonitor.class.getDeclaredField("TRIAL_CODE");
        field.setAccessible(true);
        return field.getLong(null);
    }

    private CoreMediator start(long configId) throws Exception {
        Field instance = HeartBeatMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new MessageServer(0, configId);
        CoreMediator core = startCore(config(server.url()));
        grantRequiredPermissions();
        core.startMonitoring(null);
        idleMain();
        return core;
    }

    /** The heartbeats among the messages the server got (collection's start sends its opt-in). */
    private List<String> heartbeats() {
        return server.messages.stream().filter(m -> m.startsWith("hb{")).collect(Collectors.toList());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withoutAValidCodeTheHeartbeatStaysOff() throws Exception {
        CoreMediator core = start(7);
        HeartBeatMonitor monitor = HeartBeatMonitor.peekInstance();

        assertEquals(HeartBeatMonitor.ActivationResult.FAILED_INVALID_CODE, monitor.activate());
        HeartBeatMonitor.activateWithCode(12345L);
        assertFalse(HeartBeatMonitor.isAnyValidCode(12345L));
        core.runScheduledTask();
        idleMain();

        assertSame(monitor, HeartBeatMonitor.peekInstance());
        assertFalse(AppPrefs.isHeartBeatState());
        assertEquals(StateMachine.State.ACTIVE, CoreMediator.getEventDispatcher().getState());
        assertTrue(heartbeats().isEmpty());
    }

    @Test
    public void serverTrialCodeAndExpiryEndTheHeartbeat() throws Exception {
        long trialCode = trialCode();
        start(trialCode);

        new HeartBeatSender(new HeartBeatData()).sendHeartbeat();
        assertTrue(await(() -> HeartBeatPrefs.getActivationCode() == trialCode));
        assertTrue(heartbeats().get(0), heartbeats().get(0).startsWith("hb{v{1}state{0}"));
        assertFalse(AppPrefs.isHeartBeatState());

        HeartBeatMonitor.peekInstance().checkExpiry();
        assertNull(HeartBeatMonitor.peekInstance());
        assertTrue(await(() -> heartbeats().size() == 2));
        assertTrue(heartbeats().get(1), heartbeats().get(1).startsWith("hb{v{1}state{0}aTs{0}deATs{"));
    }
}
