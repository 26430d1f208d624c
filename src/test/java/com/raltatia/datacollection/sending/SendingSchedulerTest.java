package com.raltatia.datacollection.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.network.LocalPrefs;
import com.raltatia.datacollection.network.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SendingSchedulerTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit().putBoolean("sdk_enabled", true).apply();
        SendingScheduler.lastCheckTime = 0;
        SendingScheduler.lastSentTime = 0;
        SendingScheduler.randomOffset = 46800000;
    }

    @Test
    public void windowStartsAtTheNextDayBoundaryLessTheOffset() {
        assertEquals(169200000L, SendingScheduler.computeWindowStart(100000000L, HOUR));
        assertEquals(DAY + DAY - HOUR, SendingScheduler.computeWindowStart(DAY, HOUR));
    }

    @Test
    public void sendWindowOpensAtItsStartAndClosesAtItsEndUnlessADayOverdue() {
        SendingHelper helper = new SendingHelper();
        long now = System.currentTimeMillis();
        assertFalse(helper.isInSendWindow(now - 2 * HOUR, 3 * HOUR, 19 * HOUR));
        assertTrue(helper.isInSendWindow(now - 4 * HOUR, 3 * HOUR, 19 * HOUR));
        assertFalse(helper.isInSendWindow(now - 20 * HOUR, 3 * HOUR, 19 * HOUR));
        assertTrue(helper.isInSendWindow(now - 28 * HOUR, 3 * HOUR, 19 * HOUR));
        assertTrue(helper.isInSendWindow(now - 20 * HOUR, 3 * HOUR, 3 * HOUR));
    }

    @Test
    public void noSendWithinAnHourOfTheLastCheckNorWhileTheSdkIsOff() {
        SendingStore store = new SendingStore();
        Configuration config = new Configuration("http://127.0.0.1:1");
        store.setLastCheckTime(MeasurementDispatcher.SendMode.DAILY, System.currentTimeMillis() - HOUR / 2);
        assertFalse(SendingScheduler.shouldSend(config, store));

        SendingScheduler.lastCheckTime = 0;
        store.setLastCheckTime(MeasurementDispatcher.SendMode.DAILY, 0);
        LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit().putBoolean("sdk_enabled", false).apply();
        assertFalse(SendingScheduler.shouldSend(config, store));
    }

    @Test
    public void randomOffsetIsKeptAndNextSendIsWithinADay() {
        int offset = SendingScheduler.getRandomOffset();
        assertTrue(offset >= -12 * HOUR && offset < 12 * HOUR);
        SendingScheduler.randomOffset = 46800000;
        assertEquals(offset, SendingScheduler.getRandomOffset());
        long wait = SendingScheduler.msUntilNextSend(System.currentTimeMillis());
        assertTrue(wait >= 0 && wait <= DAY);
    }

    @Test
    public void hmacIsHexOfHmacSha256UnderTheKey() {
        // RFC 4231, test case 2
        assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
                NetworkUtils.hmacSha256Hex("what do ya want for nothing?".getBytes(StandardCharsets.UTF_8), "Jefe"));
    }
}
