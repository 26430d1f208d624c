/*
 * Hosts the caller ID tool and shows one of two fragments, chosen by a mode computed from
 * permissions, caller ID availability and the numbering scheme. Modes 0, 1 and 2 pick
 * CallerIdConfigFragment; any other value, which here can only be 3, picks CallerIdMainFragment.
 * onCreate must set prefs and numbering before computeCallerIdMode runs, because that method reads
 * both. showFragment recomputes the mode and swaps the fragment, while onResume only refreshes the
 * stored mode.
 */
package obvovio.calltimer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gary.NoTePases.R;

import obvovio.calltimer.CallScreeningChecker;
import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.Numbering.NumberingFactory;
import obvovio.calltimer.fragments.CallerIdConfigFragment;
import obvovio.calltimer.fragments.CallerIdMainFragment;

public class ToolCallerIdActivity extends AppCompatActivity {
    private int callerIdMode;
    private SharedPreferences prefs;
    private NumberingFactory.BaseNumbering numbering;

    /**
     * Later checks override earlier ones: a missing phone-state permission always gives 0;
     * otherwise enabled area-code numbering with no stored code gives 1; else availability gives 2
     * or 3. Example: permission held, caller ID available, area-code numbering with no code
     * stored, so 3 becomes 1.
     */
    private int computeCallerIdMode() {
        int mode;
        if (!CallScreeningChecker.isCallerIdAvailable(this)) {
            mode = 2;
        } else {
            mode = 3;
        }
        if (numbering.isEnabled() && numbering.isAreaCodeBased() && !isCallerIdSet()) {
            mode = 1;
        }
        if (!PermissionChecker.hasPhoneStatePermission(this)) {
            return 0;
        }
        return mode;
    }

    private boolean isCallerIdSet() {
        if (!numbering.isAreaCodeBased()) {
            return true;
        }
        // -1 means no stored code; any other value, including 0, counts as set.
        int code = prefs.getInt("sp_tl_cl_id_cd", -1);
        if (code == -1) {
            return false;
        }
        return true;
    }

    /**
     * Shows the fragment for the current mode, as onCreate does. The new fragment takes the
     * container's place.
     */
    public void showFragment() {
        callerIdMode = computeCallerIdMode();
        Fragment fragment;
        if (callerIdMode != 2 && callerIdMode != 0 && callerIdMode != 1) {
            fragment = CallerIdMainFragment.newInstance();
        } else {
            fragment = CallerIdConfigFragment.newInstance();
        }

        // Put the fragment into the fragment container
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_caller_id);
        Fragment fragment;
        prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        numbering = NumberingFactory.createNumbering(this);
        this.callerIdMode = computeCallerIdMode();

        if (callerIdMode != 2 && callerIdMode != 0 && callerIdMode != 1) {
            fragment = CallerIdMainFragment.newInstance();
        } else {
            fragment = CallerIdConfigFragment.newInstance();
        }

        // The fragment is added only when the layout contains the container.
        if (findViewById(R.id.fragment_container) != null) {

            // However, if we're being restored from a previous state,
            // then we don't need to do anything and should return or else
            // we could end up with overlapping fragments.
            if (savedInstanceState != null) {
                return;
            }

            // Add the fragment to the fragment container
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ToolCallerIdActivity", "onPause: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates the field only; the displayed fragment stays the same until showFragment is
        // called.
        this.callerIdMode = computeCallerIdMode();
        Log.d("ToolCallerIdActivity", "onResume: ");
    }
}
