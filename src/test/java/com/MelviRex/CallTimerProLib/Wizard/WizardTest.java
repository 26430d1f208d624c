package com.MelviRex.CallTimerProLib.Wizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The onboarding: the intro names the user's carrier and opens the wizard (also when skipping it
 * is confirmed); the plan wizard, as its intent starts it: intro, the permissions step, the plan (its rules set
 * up and a limit given in the limits step), the free numbers, and the caller ID with an area code
 * (a wrong one refused); it ends with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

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

    private Intent nextActivity() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void wizardWalksItsPagesToTheEnd() throws Exception {
        // A first run: no rules yet (the app database is kept by the process across tests).
        CallLogDatabase.getInstance(app).delete("rule", null, null);
        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putString("sp_cou_iso", "mx").apply();
        ActivityController<ActWizard> controller = Robolectric.buildActivity(ActWizard.class).setup();
        ActWizard wizard = controller.get();
        assertNotNull(wizard.getSupportFragmentManager().findFragmentByTag("FragIntro"));

        // Without contacts, calls and SMS the intro leads to the permissions step.
        wizard.findViewById(R.id.btnWizardNext).performClick();
        idle();
        PermissionsFragment permissions = (PermissionsFragment) wizard.getSupportFragmentManager()
                .findFragmentByTag(PermissionsFragment.TAG);
        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS};
        wizard.findViewById(R.id.btnWizardNext).performClick();
        assertArrayEquals(asked, shadowOf(wizard).getLastRequestedPermission().requestedPermissions);
        shadowOf(wizard).getNextStartedActivity(); // the system's permission request
        shadowOf(app).grantPermissions(asked);
        permissions.onRequestPermissionsResult(1, asked, new int[4]);
        idle();
        WizardFragment steps = (WizardFragment) wizard.getSupportFragmentManager().findFragmentByTag("FragWizard");
        assertEquals(wizard.getString(R.string.WizardPlanTitle),
                ((TextView) wizard.findViewById(R.id.tvWizardTitle)).getText().toString());

        // A plan with limits: its rules are set up, then the limits step.
        wizard.findViewById(R.id.btnWizardNext).performClick();
        dialog(wizard, "NoticeDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent limitsIntent = nextActivity();
        assertEquals(ActPlanLimits.class.getName(), limitsIntent.getComponent().getClassName());
        ActPlanLimits limits = Robolectric.buildActivity(ActPlanLimits.class, limitsIntent).setup().get();
        ListView list = (ListView) limits.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        list.getChildAt(0).performClick();
        AlertDialog limitDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        edit(limitDialog.getWindow().getDecorView()).setText("300");
        limitDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(list).populateItems();
        assertEquals("300 " + limits.getString(R.string.Minutes),
                ((TextView) list.getChildAt(0).findViewById(R.id.tvText2)).getText().toString());
        limits.findViewById(R.id.tvAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(limits).getResultCode());
        steps.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("Plan", steps.state.plan.getLogName());

        // No free numbers; then the caller ID asks for the area code.
        wizard.findViewById(R.id.btnWizardNext).performClick();
        dialog(wizard, "NoticeDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        wizard.findViewById(R.id.btnWizardNext).performClick();
        AlertDialog areaCode = dialog(wizard, "LadaDialog");
        edit(areaCode.getWindow().getDecorView()).setText("555");
        areaCode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(wizard.getString(R.string.InvalidAreaCode), ShadowToast.getTextOfLatestToast());
        assertTrue(areaCode.isShowing());
        edit(areaCode.getWindow().getDecorView()).setText("33");
        areaCode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(33, app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).getInt("sp_tl_cl_id_cd", -1));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("k_call_identifier", false));
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    public void introNamesTheCarrierAndOpensTheWizard() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ksimop", "334020").apply();
        ActIntro intro = Robolectric.buildActivity(ActIntro.class).setup().get();
        assertEquals(intro.getString(R.string.IntroDescription2mx),
                ((TextView) intro.findViewById(R.id.tvDescription2)).getText().toString());
        intro.findViewById(R.id.btnStart).performClick();
        assertEquals(ActWizard.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        ActIntro skipped = Robolectric.buildActivity(ActIntro.class).setup().get();
        skipped.onBackPressed();
        dialog(skipped, "ConfirmDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActWizard.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
    }
}
