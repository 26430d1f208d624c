package app.radio.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import app.core.CoreMediator;
import app.core.NetPerformTestSupport;

import com.tm.netperform.Database;
import com.tm.netperform.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The time per radio technology adds up per day, technology and state, once per row in the store. */
@RunWith(RobolectricTestRunner.class)
public class RatTraceTest {

    @Test
    public void samplesOfOneDayAndTechnologyAddUpAndAreStoredOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        NetPerformTestSupport.grantRequiredPermissions();
        CoreMediator core = NetPerformTestSupport.startCore(NetPerformTestSupport.config("http://127.0.0.1:9"));
        core.startMonitoring(null);
        NetPerformTestSupport.idleMain();
        Database db = CoreMediator.getState();

        RatTrace trace = new RatTrace();
        trace.recordSample(true);
        Thread.sleep(300);
        trace.recordSample(true);
        Thread.sleep(300);
        trace.recordSample(false);
        Thread.sleep(300);
        trace.recordSample(false);
        for (int round = 0; round < 2; round++) {
            assertTrue(trace.isReady());
            trace.handle(db);
        }

        long today = DateFormatter.startOfDay(System.currentTimeMillis());
        long connected = -1;
        long notConnected = -1;
        int lteRows = 0;
        List<RatSample> entries = RatTrace.getEntries(1);
        for (RatSample entry : entries) {
            if (entry.radioType == TelephonyManager.NETWORK_TYPE_LTE) {
                lteRows++;
                assertEquals(today, entry.timestamp);
                if (entry.connected) {
                    connected = entry.duration;
                } else {
                    notConnected = entry.duration;
                }
            }
        }
        // two samples of 300 ms while active, one after the state changed to inactive
        assertEquals(2, lteRows);
        assertTrue(String.valueOf(connected), connected >= 600 && connected < 900);
        assertTrue(String.valueOf(notConnected), notConnected >= 300 && notConnected < 600);
    }
}
