package usage.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.CdrRecord;
import app.traffic.LocationTraffic.Place;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call's records: calls, duration and dropped, per direction (call-log type) and place. */
@RunWith(RobolectricTestRunner.class)
public class BucketBuilderTest {

    private static final long TS = 1700000000000L;
    private final BucketBuilder builder = new BucketBuilder();

    private static void assertRecords(List<CdrRecord> records, int... typeDirectionValue) {
        assertEquals(typeDirectionValue.length / 3, records.size());
        for (int i = 0; i < records.size(); i++) {
            CdrRecord record = records.get(i);
            assertEquals(new CdrRecord(TS, typeDirectionValue[3 * i], typeDirectionValue[3 * i + 1], 0), record);
            assertEquals(typeDirectionValue[3 * i + 2], record.value);
        }
    }

    @Test
    public void eachPlaceAndDirectionHasItsOwnRecords() {
        // incoming (type 1) and outgoing (type 2) elsewhere, at home, at work, roaming
        assertRecords(builder.bucketsFor(TS, 10, 1, Place.SPENT_OUT), 0, 1, 1, 1, 1, 10);
        assertRecords(builder.bucketsFor(TS, 95, 2, Place.HOME), 5, 0, 1, 6, 0, 95);
        assertRecords(builder.bucketsFor(TS, 40, 1, Place.WORK), 8, 1, 1, 9, 1, 40);
        assertRecords(builder.bucketsFor(TS, 20, 2, Place.ROAMING), 11, 0, 1, 12, 0, 20);
        // a missed call (type 3) is one dropped record
        assertRecords(builder.bucketsFor(TS, 0, 3, Place.WORK), 10, 1, 1);
        // other call types, and a call without a time, give none
        assertTrue(builder.bucketsFor(TS, 30, 5, Place.HOME).isEmpty());
        assertTrue(builder.bucketsFor(0, 30, 1, Place.HOME).isEmpty());
    }
}
