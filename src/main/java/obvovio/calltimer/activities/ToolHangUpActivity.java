/*
 * Toolbar screen with one switch that shows and edits the boolean "sp_hang_up_dialog_2" in the
 * app's shared preferences.
 */
package obvovio.calltimer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gary.NoTePases.R;

public class ToolHangUpActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        // Both the toolbar arrow and the up action go through onBackPressed, which closes this
        // screen.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_hang_up);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Switch mainSwitch = findViewById(R.id.main_switch);
        // The initial state is set before the listener is attached, so loading it does not write
        // the preference back.
        mainSwitch.setChecked(isHangUpDialogEnabled());
        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setHangUpDialogEnabled(isChecked);
            }
        });
    }

    private boolean isHangUpDialogEnabled() {
        SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        // Off by default until the user turns it on.
        return prefs.getBoolean("sp_hang_up_dialog_2", false);
    }

    private void setHangUpDialogEnabled(boolean checked) {
        SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the new value is visible to readers at
        // once.
        prefs.edit().putBoolean("sp_hang_up_dialog_2", checked).apply();
    }
}
