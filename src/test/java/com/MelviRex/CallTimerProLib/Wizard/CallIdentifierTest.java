package com.MelviRex.CallTimerProLib.Wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The caller-ID screen takes the area code as the number plan checks it, with the overlay
 * permission, and turns the caller ID on.
 */
@RunWith(RobolectricTestRunner.class)
public class CallIdentifierTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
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

    @Test
    public void callerIdTakesACheckedAreaCode() {
        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putString("sp_cou_iso", "mx").apply();
        ShadowSettings.setCanDrawOverlays(true);
        ActCallIdentifier screen = Robolectric.buildActivity(ActCallIdentifier.class).setup().get();
        assertEquals(screen.getString(R.string.CallerIdSample1), ((TextView) screen.findViewById(R.id.tv1)).getText().toString());
        screen.findViewById(R.id.btnAccept1).performClick();
        AlertDialog areaCode = dialog(screen, "LadaDialog");
        edit(areaCode.getWindow().getDecorView()).setText("99");
        areaCode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(screen.getString(R.string.InvalidAreaCode), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("k_call_identifier", false));

        edit(areaCode.getWindow().getDecorView()).setText("81");
        areaCode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("k_call_identifier", false));
        assertEquals(81, app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).getInt("sp_tl_cl_id_cd", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
