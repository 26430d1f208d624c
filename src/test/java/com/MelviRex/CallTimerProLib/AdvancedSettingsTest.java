package com.MelviRex.CallTimerProLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.MelviRex.CallTimerProLib.DialogAct.InvalidLicenseDialogAct;
import com.MelviRex.CallTimerProLib.PlanUpdater.PlanUpdaterService;
import com.MelviRex.CallTimerProLib.dialogs.InputDialog;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The advanced settings (the screen the secret code opens): SIM country and carrier, the update
 * periods typed in seconds and kept in milliseconds, the numbering-plan reset, the data-usage
 * test, and a licence check that ends in the licence dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private ActAdvancedSettings open() {
        return Robolectric.buildActivity(ActAdvancedSettings.class).setup().get();
    }

    private static String text(ActAdvancedSettings act, int row) {
        return ((TextView) act.findViewById(row).findViewById(R.id.tvText2)).getText().toString();
    }

    private static AlertDialog typePeriod(ActAdvancedSettings act, int row, String seconds) {
        act.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((InputDialog) act.getSupportFragmentManager()
                .findFragmentByTag("UpdateDataPeriodDialog")).getDialog();
        findEdit(dialog).setText(seconds);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static EditText findEdit(AlertDialog dialog) {
        android.view.View v = dialog.getWindow().getDecorView();
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(v);
        while (!views.isEmpty()) {
            android.view.View next = views.poll();
            if (next instanceof EditText) return (EditText) next;
            if (next instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) next).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) next).getChildAt(i));
                }
            }
        }
        return null;
    }

    @Test
    public void showsSimInfoAndSavesUpdatePeriods() {
        prefs.edit().putString("ksimco", "mx").putString("ksimop", "334020").apply();
        ActAdvancedSettings act = open();
        assertEquals("mx 334020", text(act, R.id.simCountryAndCarrier));
        assertEquals(act.getString(R.string.UpdateDataUsage, 120), text(act, R.id.mobileDataUpdatePeriod));

        typePeriod(act, R.id.mobileDataUpdatePeriod, "60");
        assertEquals(60000L, prefs.getLong("k_damouppe", 0));
        assertEquals(act.getString(R.string.UpdateDataUsage, 60), text(act, R.id.mobileDataUpdatePeriod));
        AlertDialog wifi = typePeriod(act, R.id.wiFiUpdatePeriod, "90");
        assertEquals(90000L, prefs.getLong("k_dawiuppe", 0));
        assertFalse(wifi.isShowing());
    }

    @Test
    public void periodInputIsBounded() {
        ActAdvancedSettings act = open();
        // Empty: refused, the dialog stays open and nothing is stored.
        AlertDialog dialog = typePeriod(act, R.id.mobileDataUpdatePeriod, "");
        assertTrue(dialog.isShowing());
        assertFalse(prefs.contains("k_damouppe"));
        // At most four digits are taken.
        EditText input = findEdit(dialog);
        input.setText("123456");
        assertEquals("1234", input.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1234000L, prefs.getLong("k_damouppe", 0));
    }

    @Test
    public void resetsTheNumberingPlanAndTestsDataUsage() {
        ActAdvancedSettings act = open();
        act.findViewById(R.id.numberingNationaPlan).performClick();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(PlanUpdaterService.class.getName(), update.getComponent().getClassName());
        assertEquals("action_create_nnp_tables", update.getAction());
        assertTrue(update.getBooleanExtra("e_force_nnp_update", false));

        act.findViewById(R.id.testDataUsage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void licenceValidationEndsInTheRefusalDialog() throws Exception {
        ActAdvancedSettings act = open();
        act.findViewById(R.id.validateLicence).performClick();
        Intent refusal = null;
        for (int i = 0; i < 100 && refusal == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            refusal = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(refusal);
        assertEquals(InvalidLicenseDialogAct.class.getName(), refusal.getComponent().getClassName());
    }
}
