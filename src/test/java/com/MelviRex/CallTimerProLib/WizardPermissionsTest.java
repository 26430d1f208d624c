package com.MelviRex.CallTimerProLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.gary.NoTePases.R;

import obvovio.calltimer.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The permissions screen asks for location first, then sends the user to usage access, and ends
 * with RESULT_OK once both are granted.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardPermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void asksLocationThenUsageAccess() {
        TestSupport.usageAccess(app, false);
        ActivityController<WizardPermissionsActivity> controller =
                Robolectric.buildActivity(WizardPermissionsActivity.class).setup();
        WizardPermissionsActivity screen = controller.get();
        screen.findViewById(R.id.configure_button).performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(screen).getNextStartedActivity(); // the system's permission request

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.pause().resume();
        screen.findViewById(R.id.configure_button).performClick();
        Intent usage = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.settings.Settings$UsageAccessSettingsActivity", usage.getComponent().getClassName());

        TestSupport.usageAccess(app, true);
        controller.pause().resume();
        screen.findViewById(R.id.close_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
