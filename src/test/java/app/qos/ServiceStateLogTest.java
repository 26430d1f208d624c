package app.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The service-state log keeps the last 100 changes at least a second apart. */
public class ServiceStateLogTest {

    @Test
    public void changesUnderASecondApartAreDroppedAndTheOldestIsOverwrittenOnceFull() {
        ServiceStateLog log = new ServiceStateLog();
        log.add(0x1000, 0);
        log.add(0x1000 + 999, 1);
        assertEquals("v{1}ss{1000|0}", log.serialize());

        for (int i = 1; i <= 100; i++) {
            log.add(0x1000 + i * 1000L, i % 3);
        }
        String written = log.serialize();
        assertEquals(100, written.split("ss\\{").length - 1);
        // the 101st change took the place of the first
        assertTrue(written, written.startsWith("v{1}ss{" + Long.toHexString(0x1000 + 100 * 1000L) + "|1}"));
        assertTrue(written, written.endsWith("ss{" + Long.toHexString(0x1000 + 99 * 1000L) + "|0}"));
    }
}
