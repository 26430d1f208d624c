package com.MelviRex.CallTimerProLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.MelviRex.CallTimerProLib.DialogAct.InvalidLicenseDialogAct;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The debug screen: it alone sets the caller-ID delays; its licence check is refused by the
 * licence server and ends in the licence dialog, whose Buy opens the store.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static EditText edit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void setsTheCallerIdDelays() {
        ActDebug debug = Robolectric.buildActivity(ActDebug.class).setup().get();
        TextView output = (TextView) debug.findViewById(R.id.delayOutput).findViewById(R.id.tvText2);
        assertEquals("1000 ms", output.getText().toString());
        debug.findViewById(R.id.delayOutput).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((InputDialog) debug.getSupportFragmentManager()
                .findFragmentByTag("AdvancedCallerIdDelay")).getDialog();
        edit(dialog.getWindow().getDecorView()).setText("1500");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1500, prefs.getInt("kadcaidoutde", 0));
        assertEquals("1500 ms", output.getText().toString());
        assertEquals(1000, prefs.getInt("kadcaidinde", 1000));
    }

    @Test
    public void licenceCheckEndsInTheRefusalDialog() throws Exception {
        ActDebug debug = Robolectric.buildActivity(ActDebug.class).setup().get();
        debug.findViewById(R.id.validateLicence).performClick();
        Intent refusal = null;
        for (int i = 0; i < 100 && refusal == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            refusal = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(refusal);
        assertEquals(InvalidLicenseDialogAct.class.getName(), refusal.getComponent().getClassName());

        InvalidLicenseDialogAct dialog = Robolectric.buildActivity(InvalidLicenseDialogAct.class, refusal).setup().get();
        assertEquals(dialog.getString(R.string.LicenseErrorMsgWorld),
                ((TextView) dialog.findViewById(R.id.tvDialogContent)).getText().toString());
        dialog.findViewById(R.id.tvAccept).performClick();
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id=com.MelviRex.CallTimerPro"));
        assertTrue(dialog.isFinishing());
    }
}
