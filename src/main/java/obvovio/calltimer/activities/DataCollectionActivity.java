/*
 * Settings screen with one switch for data collection. The switch starts from the stored
 * "sp_dat_col_" flag and is on when no value is stored. Each change is first written back to that
 * flag and then passed on: e_2.b is called when the switch turns on, e_2.c when it turns off.
 */
package obvovio.calltimer.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gary.NoTePases.R;
import com.raltatia.datacollection.e_2;
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;

public class DataCollectionActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide animation on leaving; the up arrow also reaches here through
        // onSupportNavigateUp.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate so the opening transition uses the custom enter and exit
        // animations.
        overridePendingTransition(R.anim.enter, R.anim.exit);
        setContentView(R.layout.activity_data_collection);

        TextView content_textview = findViewById(R.id.content);
        // Lets links inside the content text be tapped.
        content_textview.setMovementMethod(LinkMovementMethod.getInstance());

        Switch dataSwitch = findViewById(R.id.data_switch);
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
        dataSwitch.setChecked(prefs.getBoolean("sp_dat_col_", true));

        dataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is true if the switch is in the On position

                // Store current storage preferences
                prefs.edit().putBoolean("sp_dat_col_", isChecked).apply();

                // Enable/disable data collection
                if(isChecked) {
                    // If the SDK has not been initialised, the exception is only printed; the
                    // stored preference keeps the new value even though the call did not succeed.
                    try {
                        e_2.b(getApplicationContext());
                    } catch (SdkNotInitialisedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        e_2.c(getApplicationContext());
                    } catch (SdkNotInitialisedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
