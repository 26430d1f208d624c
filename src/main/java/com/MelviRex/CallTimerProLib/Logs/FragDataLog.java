package com.MelviRex.CallTimerProLib.Logs;

import android.content.ContentValues;

import com.MelviRex.CallTimerProLib.dialogs.InsertRegistryDialog;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

import obvovio.calltimer.DataUnit;

/**
 * The data log: the device's data use of table data, by network.
 */
public class FragDataLog extends FragLog {

    @Override
    String getTableName() {
        return ChartDataProvider.getTable(UsageType.DATA);
    }

    @Override
    UsageType getLogType() {
        return UsageType.DATA;
    }

    @Override
    String getExtraKey() {
        return "extra_data_settings_changed";
    }

    @Override
    LogAdapter createLogAdapter() {
        return new LogAdapter(this);
    }

    @Override
    TopUsedLogAdapter createTopUsedAdapter() {
        return new TopUsedLogAdapter(this);
    }

    @Override
    void addEntry() {
        InsertRegistryDialog.show(this, R.id.action_insert_data);
    }

    @Override
    void deleteEntry() {
        FragCallLog.deleteRecord(this);
    }

    @Override
    int getSelectedPage() {
        return pager.getCurrentItem();
    }

    @Override
    int getPageCount() {
        return pagerAdapter.getCount();
    }

    /** A data record (action_insert_data): the amount in MB on network 1 (mobile) or 2 (Wi-Fi). */
    @Override
    public void onInsertRecord(int action, long date, int direction, int isroaming, String number, int duration) {
        if (action != R.id.action_insert_data) {
            super.onInsertRecord(action, date, direction, isroaming, number, duration);
        } else if (db != null) {
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("network", direction);
            values.put("bytes", duration * DataUnit.MB.getBytes());
            db.insert(getTableName(), values);
            refreshCurrent(true);
            notifyDataChanged();
            logAction("Agregar registros");
        }
    }
}
