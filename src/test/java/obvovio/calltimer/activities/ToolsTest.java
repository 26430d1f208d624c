package obvovio.calltimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import obvovio.calltimer.fragments.CallerIdConfigFragment;
import obvovio.calltimer.fragments.CallerIdMainFragment;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    /** SIM country, phone-state permission and call screening as the caller-ID tool sees them. */
    private void phone(String simIso, boolean permission, boolean screening) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(simIso);
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        if (screening) {
            shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        }
    }

    private Fragment shown(ToolCallerIdActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void callerIdAsksForThePhonePermissionFirst() {
        phone("mx", false, true);
        Fragment fragment = shown(Robolectric.setupActivity(ToolCallerIdActivity.class));
        assertTrue(fragment instanceof CallerIdConfigFragment);
        assertEquals(app.getString(R.string.caller_id_permission_text), text(fragment, R.id.caller_id_config_text));
    }

    @Test
    public void callerIdConfigStoresTheAreaCodeThenShowsMain() {
        phone("mx", true, true);
        ToolCallerIdActivity activity = Robolectric.setupActivity(ToolCallerIdActivity.class);
        Fragment config = shown(activity);
        ((EditText) config.getView().findViewById(R.id.caller_id_area_code)).setText("55");
        config.getView().findViewById(R.id.caller_id_config_button).performClick();
        assertEquals(55, prefs().getInt("sp_tl_cl_id_cd", -1));
        Fragment main = shown(activity);
        assertTrue(main instanceof CallerIdMainFragment);
        // The number data is hidden, so the lookup stops at the database open.
        assertEquals(app.getString(R.string.caller_id_no_data), ((TextView) main.getView()).getText().toString());
    }

    @Test
    public void callerIdWithoutScreeningStaysOnConfig() {
        phone("co", true, false);
        ToolCallerIdActivity activity = Robolectric.setupActivity(ToolCallerIdActivity.class);
        assertEquals(app.getString(R.string.caller_id_screening_text), text(shown(activity), R.id.caller_id_config_text));
        activity.showFragment();
        assertTrue(shown(activity) instanceof CallerIdConfigFragment);
    }

    @Test
    public void callerIdOutsideTheNumberingCountriesShowsMain() {
        phone("de", true, true);
        Fragment main = shown(Robolectric.setupActivity(ToolCallerIdActivity.class));
        assertEquals(app.getString(R.string.caller_id_no_country), ((TextView) main.getView()).getText().toString());
    }

    private String coverageText() {
        ToolCoverageActivity activity = Robolectric.setupActivity(ToolCoverageActivity.class);
        return ((TextView) activity.findViewById(R.id.coverage_country)).getText().toString();
    }

    @Test
    public void coverageShowsTheStoredCountryElseTheSims() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("br");
        assertEquals("Coverage: Brazil", coverageText());
        prefs().edit().putString("sp_cou_iso", "co").commit();
        assertEquals("Coverage: Colombia", coverageText());
    }

    @Test
    public void hangUpSwitchIsSaved() {
        Switch mainSwitch = Robolectric.setupActivity(ToolHangUpActivity.class).findViewById(R.id.main_switch);
        assertFalse(mainSwitch.isChecked());
        mainSwitch.performClick();
        assertTrue(prefs().getBoolean("sp_hang_up_dialog_2", false));
        Switch again = Robolectric.setupActivity(ToolHangUpActivity.class).findViewById(R.id.main_switch);
        assertTrue(again.isChecked());
    }

    private RedialActivity redial() {
        Intent intent = new Intent(app, RedialActivity.class).putExtra("redialNumber", "5512345678");
        return Robolectric.buildActivity(RedialActivity.class, intent).setup().get();
    }

    @Test
    public void redialCallsAfterFiveSeconds() {
        RedialActivity activity = redial();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5512345678", call.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void redialCancelStopsTheCall() {
        RedialActivity activity = redial();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
