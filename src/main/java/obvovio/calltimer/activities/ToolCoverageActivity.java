package obvovio.calltimer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.gary.NoTePases.R;

import obvovio.calltimer.fragments.MapCoverageFragment;

public class ToolCoverageActivity extends AppCompatActivity {

    private MapCoverageFragment coverageFragment;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * A saved "sp_cou_iso" wins. Otherwise the SIM country ISO is used, trimmed. An empty string
     * is returned when neither is known.
     */
    public String getCountryCode() {
        SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        String cc = prefs.getString("sp_cou_iso", "");
        // If countryCode is not set try to retrieve it from the SIM
        if (TextUtils.isEmpty(cc)) {
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            cc = mgr.getSimCountryIso();
            if (!TextUtils.isEmpty(cc)) {
                cc = cc.trim();
            } else {
                cc = "";
            }
        }
        return cc;
    }

    /**
     * Skipped while the activity is finishing. The same cached fragment instance is reused across
     * two separate transactions. If a restore left the field null, the fragment in the container
     * is used, or one is created here.
     */
    public void showCoverageFragment() {
        if (!isFinishing()) {
            if (coverageFragment == null) {
                coverageFragment = (MapCoverageFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container);
            }
            if (coverageFragment == null) {
                coverageFragment = MapCoverageFragment.newInstance(getCountryCode());
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.detach(coverageFragment);
            transaction.commitNow();

            transaction = getSupportFragmentManager().beginTransaction();
            transaction.attach(coverageFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_coverage);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (findViewById(R.id.fragment_container) != null) {

            // However, if we're being restored from a previous state,
            // then we don't need to do anything and should return or else
            // we could end up with overlapping fragments.
            if (savedInstanceState != null) {
                return;
            }
            // Kept in a field so showCoverageFragment reuses this instance. On restore the early
            // return leaves it null.
            coverageFragment = MapCoverageFragment.newInstance(getCountryCode());
            // Add the fragment to the fragment container
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, coverageFragment);
            transaction.commit();
        }
    }
}
