package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;

import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.core.NetPerformTestSupport;
import app.radio.trace.RatSample;
import app.radio.trace.RatTrace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messageserver.MessageServer;

/** Signal levels per network class, the QoNC index and the time per radio technology of the active SDK. */
@RunWith(RobolectricTestRunner.class)
public class SignalTraceTest {

    private MessageServer server;
    private ShadowTelephonyManager phone;

    @After
    public void tearDown() {
        server.stop();
    }

    private void signal(int rssi) throws InterruptedException {
        CellSignalStrengthGsm gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build();
        phone.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(gsm)).build());
        NetPerformTestSupport.idleMain();
        awaitComputation();
    }

    private static void awaitComputation() throws InterruptedException {
        AtomicBoolean passed = new AtomicBoolean();
        Executors2.getComputationExecutor().schedule(() -> passed.set(true));
        assertTrue(NetPerformTestSupport.await(passed::get));
    }

    private static void broadcast(String action) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        NetPerformTestSupport.idleMain();
        awaitComputation();
    }

    @Test
    public void levelsWhileTheScreenIsOnBecomeHistogramsQoncAndTimePerTechnology() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        ReflectionHelpers.setStaticField(SignalStrengthTrace.class, "instance", null);
        server = new MessageServer(0, 7);
        NetPerformTestSupport.grantRequiredPermissions();
        CoreMediator core = NetPerformTestSupport.startCore(NetPerformTestSupport.config(server.url()));
        core.startMonitoring(null);
        NetPerformTestSupport.idleMain();

        broadcast(Intent.ACTION_SCREEN_ON);
        signal(-81);
        Thread.sleep(2100);
        signal(-95);
        broadcast(Intent.ACTION_SCREEN_OFF);
        core.sendReportWithCallback(null);
        // the report (the opt-in is the server's first message)
        assertTrue(NetPerformTestSupport.await(() -> server.messages.size() == 2));

        // the report's store holds the seconds per level of the network class (2G on a mobile
        // connection of the test: "mobile LTE" as the connection's subtype names it)
        HashMap<String, SignalHistogram> histograms = new HashMap<>();
        CoreMediator.getState().restoreHistograms(histograms, 0);
        assertEquals(Integer.valueOf(2), histograms.get("mobile LTE").counts.get(-81));

        // QoNC: the logistic weight of -81 dBm for that class (slope -0.17, offset -18)
        assertEquals(100.0 / (Math.exp(-0.17 * -81 - 18) + 1), SignalStrengthTrace.getInstance().computeQoNC(), 0.01);

        // the time on the network is booked per day and radio technology
        long onEdge = 0;
        for (RatSample entry : RatTrace.getEntries(1)) {
            if (entry.radioType == TelephonyManager.NETWORK_TYPE_EDGE && entry.connected) {
                onEdge += entry.duration;
            }
        }
        assertTrue(String.valueOf(onEdge), onEdge >= 2000 && onEdge < 60000);
    }
}
