package com.MelviRex.CallTimerProLib.Wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The caller ID's area code is taken only as the user's country's number plan splits it off a
 * number; a refused code leaves the stored one as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaCodeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

    @Test
    public void areaCodeIsCheckedAgainstTheNumberPlan() {
        prefs.edit().putString("sp_cou_iso", "mx").apply();
        assertTrue(CallUtils.saveAreaCode(context, "55", null));
        assertEquals(55, prefs.getInt("sp_tl_cl_id_cd", -1));
        // Mexico City's code is two digits, other codes three: "555" and "99" are no codes there.
        assertFalse(CallUtils.saveAreaCode(context, "555", null));
        assertFalse(CallUtils.saveAreaCode(context, "99", null));
        assertFalse(CallUtils.saveAreaCode(context, "055", null));
        assertFalse(CallUtils.saveAreaCode(context, "", null));
        assertEquals(55, prefs.getInt("sp_tl_cl_id_cd", -1));
        assertTrue(CallUtils.saveAreaCode(context, "999", null));
        assertEquals(999, prefs.getInt("sp_tl_cl_id_cd", -1));

        // A country whose plan takes no area code (or that has no plan) takes none.
        prefs.edit().putString("sp_cou_iso", "co").apply();
        assertFalse(CallUtils.saveAreaCode(context, "1", null));
        prefs.edit().putString("sp_cou_iso", "fr").apply();
        assertFalse(CallUtils.saveAreaCode(context, "33", null));
    }
}
