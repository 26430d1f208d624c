/*
 * Shows the coverage tool screen. It inflates its layout, installs the layout's toolbar as the
 * action bar and, on a fresh start, adds a fragment to the container. That fragment is built from
 * the country code returned by the application object. replaceFragment rebuilds the fragment from
 * the same code unless the activity is finishing.
 */
package com.MelviRex.CallTimerProLib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.MelviRex.CallTimerProLib.coverage.ToolCoverageFragments;
import com.gary.NoTePases.R;

public class ToolCoverageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_coverage);

        // Configurar Toolbar
        Toolbar appBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(appBar);
        f().a().a(true);
        f().a().b();

        // Comprobar fragmentos
        if (findViewById(R.id.fragment_container) != null) {
            // No reconstruir si se está restaurando de un estado anterior
            if (savedInstanceState == null) {
                // This is skipped when savedInstanceState is non-null, because the framework
                // restores the fragment already in the container and adding another would stack a
                // duplicate.
                d().a()
                        .a(R.id.fragment_container, ToolCoverageFragments.create(getAppConfig()))
                        .d();
            }
        }
    }

    public final void replaceFragment() {
        if (!isFinishing()) {
            d().a()
                    .a(ToolCoverageFragments.create(getAppConfig()))
                    .d();
        }
    }

    private String getAppConfig() {
        return ((CallTimerProApp) getApplicationContext()).getCountryIso(false);
    }

    /**
     * Botón de vuelta en la ActionBar.
     */
    @Override
    public final boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
