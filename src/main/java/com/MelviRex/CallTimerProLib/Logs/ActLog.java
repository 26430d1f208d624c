package com.MelviRex.CallTimerProLib.Logs;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.dialogs.NoticeDialog;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

/**
 * The log of one usage type (extra "e_pcat": call, SMS or data) with its chart pager, opened on
 * page "e_pp" (99: the current period) and chart "e_chart". The filters drawer picks the chart.
 */
public class ActLog extends AppCompatActivity implements ActLogInterface, NoticeDialog.DialogListener {
    DrawerLayout drawerLayout;
    private ChartType chartType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_log);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        final Intent intent = getIntent();
        UsageType type = UsageType.values()[intent.getIntExtra("e_pcat", UsageType.CALL.ordinal())];
        chartType = ChartType.values()[intent.getIntExtra("e_chart", ChartType.DAY.ordinal())];
        setTitle(getString(R.string.Logs) + " - " + type.getLabel(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView filters = (ListView) findViewById(R.id.lvFilters);
        filters.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                new String[]{getString(R.string.ChartTopUsed), getString(R.string.ChartDay), getString(R.string.ChartMonth)}));
        filters.setItemChecked(chartType.ordinal(), true);
        filters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                if (position != chartType.ordinal()) {
                    // The log opens again with the chart picked.
                    startActivity(new Intent(intent).putExtra("e_chart", position));
                    finish();
                }
            }
        });

        if (savedInstanceState == null) {
            Fragment log = type == UsageType.CALL ? new FragCallLog() : type == UsageType.SMS ? new FragSmsLog() : new FragDataLog();
            Bundle args = new Bundle();
            args.putInt("e_pp", intent.getIntExtra("e_pp", 99));
            log.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.flLogContainer, log, "FragLog").commit();
        }
    }

    boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.END);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The plan as it is stored now (a log reloads it when the plan changes). */
    @Override
    public PlanSettings getPlan() {
        return PlanSettings.load(getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE));
    }

    /** The log's notices (delete a record, delete the page's records) answer the log. */
    @Override
    public void onAction(int action) {
        ((FragLog) getSupportFragmentManager().findFragmentByTag("FragLog")).onAction(action);
    }

    @Override
    public void onCancel(int action) {
        ((FragLog) getSupportFragmentManager().findFragmentByTag("FragLog")).onCancel(action);
    }

    @Override
    public ChartType getChartType() {
        return chartType;
    }

    @Override
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
