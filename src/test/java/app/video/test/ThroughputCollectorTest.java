package app.video.test;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * The throughput calculation methods over twenty 250 ms samples of 1..20 kB: the average takes
 * all of them; "skip best 10, worst 40" leaves out the fastest tenth of the time and keeps the
 * next half; "skip best 10, worst 30" keeps the next 60 %.
 */
@RunWith(RobolectricTestRunner.class)
public class ThroughputCollectorTest {

    private static int speed(ThroughputCalculationMethod method) throws Exception {
        ThroughputCollector collector = new ThroughputCollector(new Handler(Looper.getMainLooper()), 1, method, true);
        ReflectionHelpers.callInstanceMethod(collector, "reset");
        ThroughputCollector.SampleBuffer[] buffers = ReflectionHelpers.getField(collector, "buffers");
        long t0 = 1_000_000L;
        for (int i = 1; i <= 20; i++) {
            buffers[0].addSample(t0 + 250L * (i - 1), t0 + 250L * i, 1000 * i);
        }
        for (int i = 1; i <= 20; i++) {
            ReflectionHelpers.callInstanceMethod(collector, "reportSample",
                    ReflectionHelpers.ClassParameter.from(int.class, 5 * i));
        }
        return collector.getSpeed();
    }

    @Test
    public void eachMethodKeepsItsShareOfTheSamples() throws Exception {
        // 210 kB in 5 s
        assertEquals(210_000 * 8 / 5000, speed(ThroughputCalculationMethod.AVERAGE));
        // 18..9 kB in 2.5 s
        assertEquals(135_000 * 8 / 2500, speed(ThroughputCalculationMethod.SKIP_BEST10_WORST40));
        // 18..7 kB in 3 s
        assertEquals(150_000 * 8 / 3000, speed(ThroughputCalculationMethod.SKIP_BEST10_WORST30));
    }

    @Test
    public void streamsFinishingTogetherEndTheRunOnce() throws Exception {
        ThroughputCollector collector = new ThroughputCollector(new Handler(Looper.getMainLooper()), 1,
                ThroughputCalculationMethod.AVERAGE, true);
        ReflectionHelpers.setField(collector, "pendingTasks", 200_000);
        Thread[] streams = new Thread[4];
        for (int t = 0; t < streams.length; t++) {
            streams[t] = new Thread(() -> {
                for (int i = 0; i < 50_000; i++) {
                    collector.onTaskFinished(0, "");
                }
            });
            streams[t].start();
        }
        for (Thread stream : streams) {
            stream.join();
        }
        // the last one to finish queues the end marker: no count is lost
        ArrayBlockingQueue<Integer> queue = ReflectionHelpers.getField(collector, "messageQueue");
        assertEquals(1, queue.size());
    }
}
