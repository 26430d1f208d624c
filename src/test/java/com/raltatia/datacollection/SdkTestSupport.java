package com.raltatia.datacollection;

import android.app.Application;

import com.raltatia.datacollection.executor.ThreadPool;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.routines.RoutineManager;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The SDK as a test starts it, and the waits for what runs in its background. */
public class SdkTestSupport {

    /**
     * The test's application as the SDK's context, a new measurement database and no routine state.
     */
    public static Application freshSdk() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        if (MeasurementDatabase.instance != null) {
            MeasurementDatabase.instance.close();
        }
        MeasurementDatabase.instance = null;
        RoutineManager.RoutineManagerHolder.instance.reset();
        return app;
    }

    /**
     * Waits until the condition holds, 30 s at most; whether it holds.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Lets the routines that a test's events started end, so none runs into the next test.
     */
    public static void awaitRoutines() throws InterruptedException {
        ThreadPoolExecutor pool = ThreadPool.getInstance().executor;
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }
}
