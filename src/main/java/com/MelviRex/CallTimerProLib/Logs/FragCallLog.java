package com.MelviRex.CallTimerProLib.Logs;

import com.MelviRex.CallTimerProLib.dialogs.InsertRegistryDialog;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

/**
 * The call log: the matched calls of table calls_v2.
 */
public class FragCallLog extends FragLog {

    @Override
    String getTableName() {
        return ChartDataProvider.getTable(UsageType.CALL);
    }

    @Override
    UsageType getLogType() {
        return UsageType.CALL;
    }

    @Override
    String getExtraKey() {
        return "extra_call_settings_changed";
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
        InsertRegistryDialog.show(this, R.id.action_insert_call);
    }

    @Override
    void deleteEntry() {
        deleteRecord(this);
    }

    @Override
    int getSelectedPage() {
        return pager.getCurrentItem();
    }

    @Override
    int getPageCount() {
        return pagerAdapter.getCount();
    }

    /** Deletes the record picked in the list (selectedLogPosition) and tells the listeners. */
    static void deleteRecord(FragLog log) {
        if (log.db != null && log.selectedLogPosition >= 0 && log.selectedLogPosition < log.currentAdapter.getCount()) {
            long date = log.currentAdapter.getDate(log.selectedLogPosition);
            log.db.delete(log.getTableName(), "date=?", new String[]{String.valueOf(date)});
            log.refreshCurrent(true);
            log.notifyDataChanged();
        }
    }
}
