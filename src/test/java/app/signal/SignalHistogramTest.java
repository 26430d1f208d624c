package app.signal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Seconds per dBm bin, and the histogram's quality from how its time is spread. */
public class SignalHistogramTest {

    private static SignalHistogram histogram(int... dbmAndSeconds) {
        SignalHistogram histogram = new SignalHistogram();
        for (int i = 0; i < dbmAndSeconds.length; i += 2) {
            histogram.addCount(dbmAndSeconds[i], dbmAndSeconds[i + 1], 0);
        }
        return histogram;
    }

    @Test
    public void binsAddUpPerLevelAndTheQualityFollowsTheSpread() {
        SignalHistogram histogram = histogram(-81, 1000, -95, 50, -81, 950);
        assertEquals(Integer.valueOf(1950), histogram.counts.get(-81));
        assertEquals(Integer.valueOf(50), histogram.counts.get(-95));
        // over 95 % at one level, over 30 minutes in all
        assertEquals(5, histogram.getQualityLevel());
        // over 95 % at one level, 5 to 30 minutes
        assertEquals(0, histogram(-81, 600, -95, 10).getQualityLevel());
        // no level dominates
        assertEquals(1, histogram(-81, 600, -95, 600).getQualityLevel());
        // under 5 minutes in all
        assertEquals(3, histogram(-81, 299).getQualityLevel());
    }
}
