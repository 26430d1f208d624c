package app.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import app.core.NetPerformTestSupport;
import app.prefs.AppPrefs;

import com.MelviRex.CallTimerProLib.CallTimer.TestCallLog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogTrackerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NetPerformTestSupport.grantRequiredPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        NetPerformTestSupport.startCore(NetPerformTestSupport.config("http://127.0.0.1:9"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
    }

    @Test
    public void callLogNumbersAreClassifiedForTheSimRegionMaskedAndReported() throws Exception {
        AtomicReference<HashMap<Long, CallLogEntry>> reported = new AtomicReference<>();
        CallLogTracker tracker = new CallLogTracker() {
            @Override
            public void report(HashMap<Long, CallLogEntry> classified) {
                reported.set(classified);
                super.report(classified);
            }
        };
        TestCallLog.install();
        TestCallLog.add("030 1234567", 1700000000000L, 95, CallLog.Calls.OUTGOING_TYPE);
        TestCallLog.add("+1 650-253-0000", 1700000600000L, 40, CallLog.Calls.INCOMING_TYPE);
        tracker.loadCallLog(true);

        assertTrue(NetPerformTestSupport.await(() -> reported.get() != null));
        assertEquals(2, reported.get().size());
        StringBuilder b = new StringBuilder();
        tracker.appendTo(b, null);
        String text = b.toString();
        // national fixed line from Germany, number masked; the US number is international
        assertTrue(text, text.contains("du{95}ty{2}nh{" + CallLogEntry.hashOf("030 1234567") + "}nr{030 1232345}pf{+49-30}sc{1}lt{0}}"));
        assertTrue(text, text.contains("du{40}ty{1}nh{" + CallLogEntry.hashOf("+1 650-253-0000") + "}nr{+1 650-253-2345}pf{+1-650}sc{0}lt{2}}"));
        // the newest entry is the last seen one; a call matches the entry stamped in its window
        assertEquals(1700000600000L, (long) AppPrefs.getLastCallLogAppend());
        assertEquals(95, tracker.findEntryForCall(1700000005000L, 1700000100000L).getDuration());
        assertNull(tracker.findEntryForCall(1700000100000L, 1700000500000L));
    }
}
