package com.MelviRex.CallTimerProLib.DialogAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.MelviRex.CallTimerProLib.CallTimer.CallTimerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The redial after an auto hang-up: the countdown dialog dials the number once its seconds are
 * up and Cancel stops it; the airplane-mode dialog dials once the hang-up controller reports the
 * connection back.
 */
@RunWith(RobolectricTestRunner.class)
public class RedialTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextCall(long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static Intent redial(Class<?> dialog, int seconds) {
        return new Intent(RuntimeEnvironment.getApplication(), dialog)
                .putExtra("dialog_redial_number", "5550001").putExtra("e_time", seconds);
    }

    @Test
    public void countdownDialsAfterItsDelay() throws Exception {
        ActivityController<ActCountDownRedialDialog> activity =
                Robolectric.buildActivity(ActCountDownRedialDialog.class, redial(ActCountDownRedialDialog.class, 1)).setup();
        // Seconds 1 and 0 are shown a second apart: no call before that.
        assertNull(nextCall(500));
        Intent call = nextCall(5000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550001", call.getDataString());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void aRecreatedCountdownDialsOnce() throws Exception {
        ActivityController<ActCountDownRedialDialog> activity =
                Robolectric.buildActivity(ActCountDownRedialDialog.class, redial(ActCountDownRedialDialog.class, 2)).setup();
        activity.recreate();
        // Seconds 2, 1, 0 take 3 s; the old screen's countdown would dial a second time.
        assertEquals("tel:5550001", nextCall(8000).getDataString());
        assertNull(nextCall(5000));
    }

    @Test
    public void cancelStopsTheCountdown() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_call_speaker_on", true).commit();
        ActivityController<ActCountDownRedialDialog> activity =
                Robolectric.buildActivity(ActCountDownRedialDialog.class, redial(ActCountDownRedialDialog.class, 0)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.get().isFinishing());
        assertNull(nextCall(2500));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_call_speaker_on", true));
    }

    @Test
    public void airplaneDialogDialsOnceTheConnectionIsBack() throws Exception {
        CallTimerController controller = CallTimerController.getInstance(app);
        controller.hangUp();
        assertEquals(0, controller.networkOwner);
        ActivityController<ActAirPlaneRedialDialog> activity =
                Robolectric.buildActivity(ActAirPlaneRedialDialog.class, redial(ActAirPlaneRedialDialog.class, 3)).setup();
        Intent call = nextCall(1000);
        assertEquals("tel:5550001", call.getDataString());
        assertTrue(activity.get().isFinishing());
        assertEquals(1, controller.networkOwner);
        controller.release();
    }
}
