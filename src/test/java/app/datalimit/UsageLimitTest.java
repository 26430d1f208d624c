package app.datalimit;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import app.core.CdrRecord;
import app.core.CoreMediator;
import app.prefs.AppPrefs;

import com.tm.netperform.DateFormatter;

import messageserver.MessageServer;

import obvovio.calltimer.TestSmsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrafficStats;

/** Usage limits: SMS counted from the phone's SMS provider, calls and data from the stored usage. */
@RunWith(RobolectricTestRunner.class)
public class UsageLimitTest {

    private MessageServer server;

    @Before
    public void setUp() throws Exception {
        server = new MessageServer(0, 7);
        startCore(config(server.url()));
        grantRequiredPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JSONObject smsLimit(long id, int warnPercent, int limit) throws Exception {
        return new JSONObject().put("type", 2).put("loc", 0).put("bs", 1)
                .put("startts", DateFormatter.startOfDay(System.currentTimeMillis())).put("id", id)
                .put("warnperc", warnPercent).put("dir", 0).put("limit", limit);
    }

    private static JSONObject stored(int index) throws Exception {
        return new JSONArray(AppPrefs.getLimitsSms()).getJSONObject(index);
    }

    @Test
    public void smsCallsAndDataOverTheirWarningShareOrTheirWholeAreAnnounced() throws Exception {
        TestSmsStore.install();
        // 3 sent: over 20 % of 10 (warning only), over the whole of 2 (limit reached, warning off)
        AppPrefs.setLimitsSms(new JSONArray().put(smsLimit(11, 20, 10)).put(smsLimit(12, 0, 2)).toString());
        // 120 s of outgoing calls: the whole of 2 minutes; 5500 mobile bytes: over 50 % of 10000
        AppPrefs.setLimitsVoice(new JSONArray().put(smsLimit(21, 0, 2).put("type", 1)).toString());
        AppPrefs.setLimitsData(new JSONArray().put(smsLimit(31, 50, 0).put("type", 0).put("dir", 2).put("lim", 10000)).toString());
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(100);
        CoreMediator.getInstance().startMonitoring(null);
        idleMain();
        ShadowTrafficStats.setTotalRxBytes(6000);
        ShadowTrafficStats.setTotalTxBytes(600);
        CoreMediator.getState().storeRecords(new CdrRecord[] {new CdrRecord(System.currentTimeMillis(), 1, 0, 120)});

        for (int i = 0; i < 3; i++) {
            ContentValues sms = new ContentValues();
            sms.put("date", System.currentTimeMillis());
            sms.put("type", 2);
            sms.put("body", "hello");
            RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), sms);
        }
        Thread.sleep(5);
        CoreMediator.getInstance().runScheduledTask();

        assertTrue(await(() -> AppPrefs.getLimitsSms().contains("\"limitreached\":1")
                && AppPrefs.getLimitsVoice().contains("\"limitreached\":1") && AppPrefs.getLimitsData().contains("\"warnreached\":1")));
        assertEquals(1, stored(0).getInt("warnreached"));
        assertEquals(0, stored(0).getInt("limitreached"));
        assertEquals(0, stored(1).getInt("warnreached"));
        assertTrue(ShadowLog.getLogsForTag("RO.Usage").stream().anyMatch(l -> l.msg.equals("warning: SmsLimit 11")));
        assertTrue(ShadowLog.getLogsForTag("RO.Usage").stream().anyMatch(l -> l.msg.equals("limit reached: SmsLimit 12")));
        assertTrue(ShadowLog.getLogsForTag("RO.Usage").stream().anyMatch(l -> l.msg.equals("limit reached: VoiceLimit 21")));
        assertTrue(ShadowLog.getLogsForTag("RO.Usage").stream().anyMatch(l -> l.msg.equals("warning: DataLimit 31")));
        assertEquals(0, new JSONArray(AppPrefs.getLimitsData()).getJSONObject(0).getInt("limitreached"));
    }
    private static SmsLimit limit(int warnPercent, int limit, long startTs) throws Exception {
        SmsLimit sms = new SmsLimit();
        sms.fromJson(smsLimit(1, warnPercent, limit).put("startts", startTs).put("off", 0));
        return sms;
    }

    @Test
    public void warningFromItsShareLimitFromTheWholeEachClearedWhenUsageFallsBelow() throws Exception {
        UsageLimitManager manager = new UsageLimitManager();
        SmsLimit sms = limit(80, 500, DateFormatter.startOfDay(System.currentTimeMillis()));
        assertFalse(manager.updateWarning(sms, 399, 500));
        assertTrue(manager.updateWarning(sms, 400, 500));
        assertFalse(manager.updateWarning(sms, 450, 500));
        assertFalse(manager.updateLimit(sms, 499, 500));
        assertTrue(manager.updateLimit(sms, 500, 500));
        assertTrue(sms.warnReached && sms.limitReached);
        // a new count below the share clears both flags
        assertTrue(manager.updateWarning(sms, 100, 500));
        assertTrue(manager.updateLimit(sms, 100, 500));
        assertFalse(sms.warnReached || sms.limitReached);
        // no warning share, and a limit of 0 (exhausted), never announce
        SmsLimit noShare = limit(0, 500, sms.getStartTs());
        assertFalse(manager.updateWarning(noShare, 500, 500));
        SmsLimit exhausted = limit(80, 0, sms.getStartTs());
        assertFalse(manager.updateWarning(exhausted, 10, 0) || manager.updateLimit(exhausted, 10, 0));
    }

    @Test
    public void anEndedPeriodStartsAgainTheDayAfterItsEndWithItsFlagsCleared() throws Exception {
        UsageLimitManager manager = new UsageLimitManager();
        long start = DateFormatter.startOfDay(System.currentTimeMillis() - 40 * 86400000L);
        SmsLimit ended = limit(80, 500, start);
        ended.warnReached = true;
        ended.limitReached = true;
        long end = ended.getEndTs();
        assertTrue(manager.resetIfPeriodEnded(ended));
        assertEquals(DateFormatter.startOfDay(end + 86400000L), ended.getStartTs());
        assertFalse(ended.warnReached || ended.limitReached);
        assertFalse(manager.resetIfPeriodEnded(limit(80, 500, DateFormatter.startOfDay(System.currentTimeMillis()))));
    }
}
