package com.MelviRex.CallTimerProLib;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.CoreMediator;
import app.core.NetPerformTestSupport;

import com.google.android.gms.analytics.ExceptionReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the network SDK's start stops at the hidden config and the app goes on. */
@RunWith(RobolectricTestRunner.class)
public class CallTimerProAppTest {

    @Test
    public void startReachesTheSdkWhichHasNoConfigAndTheAppGoesOn() {
        CallTimerProApp app = (CallTimerProApp) RuntimeEnvironment.getApplication();
        NetPerformTestSupport.clearCore();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

        app.onCreate();

        // no config asset: the facade's loader fails and no core is made
        assertNull(CoreMediator.getInstance());
        assertTrue(CallTimerProApp.getTracker() != null);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != before);
    }
}
