package obvovio.calltimer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import obvovio.calltimer.DataUnit;
import obvovio.calltimer.adapters.FreeAppSelectAdapter;
import obvovio.calltimer.models.AppItem;
import obvovio.calltimer.models.FreeAppsModel;

/**
 * Builds one free-app group: the launchable apps to pick from and the group's data limit (MB or
 * GB, or unlimited). Returns RESULT_OK with the group as a FreeAppsModel under extra "model".
 */
public class FreeAppsConfigActivity extends AppCompatActivity {

    private final HashSet<String> selectedPackages = new HashSet<>();

    private EditText limitInput;

    private CheckBox unlimitedCheckbox;

    private DataUnit limitUnit = DataUnit.MB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_apps_config);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        limitInput = findViewById(R.id.group_limit_qty);
        unlimitedCheckbox = findViewById(R.id.group_checkbox_unlimited);
        unlimitedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                limitInput.setEnabled(!isChecked);
            }
        });

        final View unitContainer = findViewById(R.id.group_limit_unit_container);
        final TextView unitText = findViewById(R.id.group_limit_unit);
        unitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(FreeAppsConfigActivity.this, unitContainer);
                menu.getMenuInflater().inflate(R.menu.menu_drop_data_options, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        unitText.setText(menuItem.getTitle());
                        limitUnit = menuItem.getItemId() == R.id.gb ? DataUnit.GB : DataUnit.MB;
                        return true;
                    }
                });
                menu.show();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.free_apps_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FreeAppSelectAdapter(this, loadApps(), selectedPackages));

        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGroup();
            }
        });
    }

    /**
     * Apps with a launcher entry, sorted by name.
     */
    private ArrayList<AppItem> loadApps() {
        PackageManager packageManager = getPackageManager();
        ArrayList<AppItem> apps = new ArrayList<>();
        for (ApplicationInfo ai : packageManager.getInstalledApplications(0)) {
            if (packageManager.getLaunchIntentForPackage(ai.packageName) == null) {
                continue;
            }
            apps.add(new AppItem(ai.loadLabel(packageManager).toString(), ai.packageName,
                    ai.loadIcon(packageManager)));
        }
        Collections.sort(apps);
        return apps;
    }

    private void saveGroup() {
        if (selectedPackages.isEmpty()) {
            Toast.makeText(this, R.string.free_apps_select_one, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean unlimited = unlimitedCheckbox.isChecked();
        long limitBytes = 0;
        if (!unlimited) {
            String input = limitInput.getText().toString();
            float amount;
            try {
                amount = input.isEmpty() ? 0 : Float.parseFloat(input);
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (!(amount > 0)) {
                Toast.makeText(this, R.string.frag_plan_invalid_data_amount, Toast.LENGTH_SHORT).show();
                return;
            }
            limitBytes = (long) (amount * limitUnit.getBytes());
        }
        FreeAppsModel model = new FreeAppsModel(limitBytes, new ArrayList<>(selectedPackages), unlimited);
        Intent result = new Intent();
        result.putExtra("model", model);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
