/*
 * Toolbar screen whose switch starts or stops UsageNotificationService and records the choice
 * under "sp_tool_not_act", which defaults to true. The switch shows only the stored flag; it does
 * not check whether the service is actually running.
 */
package obvovio.calltimer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.gary.NoTePases.R;

import obvovio.calltimer.services.UsageNotificationService;

public class ToolNotificationActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_notification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Switch mainSwitch = findViewById(R.id.main_switch);
        // Set before the listener is attached, so the initial value neither starts nor stops the
        // service.
        mainSwitch.setChecked(isNotificationEnabled());
        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The service is started or stopped first and the flag saved afterwards, so both
                // follow every toggle.
                if (isChecked) {
                    startUsageNotification();
                } else {
                    stopUsageNotification();
                }
                setNotificationEnabled(isChecked);
            }
        });
    }

    private void startUsageNotification() {
        Intent startIntent = new Intent(this, UsageNotificationService.class);
        // ContextCompat calls startForegroundService on API 26 and later and startService before
        // that; the service must then call startForeground promptly.
        ContextCompat.startForegroundService(ToolNotificationActivity.this, startIntent);
    }

    private void stopUsageNotification() {
        Intent startIntent = new Intent(this, UsageNotificationService.class);
        // The same explicit intent identifies the service to stop; stopping a service that is not
        // running has no effect.
        stopService(startIntent);
    }

    private boolean isNotificationEnabled() {
        SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        // Defaults to true, so the switch shows as on before the user has ever changed it.
        return prefs.getBoolean("sp_tool_not_act", true);
    }

    private void setNotificationEnabled(boolean checked) {
        SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("sp_tool_not_act", checked).apply();
    }
}
