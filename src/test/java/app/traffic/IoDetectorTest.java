package app.traffic;

import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.concurrent.Executors2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The sensor detector: proximity and light for 10 s after a trigger, then its report. */
@RunWith(RobolectricTestRunner.class)
public class IoDetectorTest {

    @Test
    public void aTriggerReportsToItsListenerAfterTheTenSecondWindow() throws Exception {
        startCore(config("http://127.0.0.1:9"));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        List<Message> heard = new ArrayList<>();
        Handler listener = new Handler(Looper.getMainLooper(), msg -> heard.add(Message.obtain(msg)));

        IoDetector detector = new IoDetector(RuntimeEnvironment.getApplication());
        detector.addListener("call", listener, 42);
        detector.triggerDetection("call");
        Looper computation = Executors2.getComputationExecutor().getHandler().getLooper();
        shadowOf(computation).idle();
        assertTrue(shadowOf(sensors).hasListener(detector, proximity));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[]{0f}).setTimestamp(1_000_000_000L).build());

        shadowOf(computation).idleFor(Duration.ofSeconds(9));
        idleMain();
        assertEquals(0, heard.size());
        shadowOf(computation).idleFor(Duration.ofSeconds(1));
        idleMain();
        assertEquals(1, heard.size());
        assertEquals(42, heard.get(0).what);
        assertTrue(String.valueOf(heard.get(0).obj), String.valueOf(heard.get(0).obj).startsWith("io{v{1}det{"));
        assertTrue(!shadowOf(sensors).hasListener(detector));
    }
}
