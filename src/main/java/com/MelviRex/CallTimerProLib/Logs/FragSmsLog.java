package com.MelviRex.CallTimerProLib.Logs;

import com.MelviRex.CallTimerProLib.dialogs.InsertRegistryDialog;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

/**
 * The SMS log: the counted messages of table sms_v3.
 */
public class FragSmsLog extends FragLog {

    @Override
    String getTableName() {
        return ChartDataProvider.getTable(UsageType.SMS);
    }

    @Override
    UsageType getLogType() {
        return UsageType.SMS;
    }

    @Override
    String getExtraKey() {
        return "extra_sms_settings_changed";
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
        InsertRegistryDialog.show(this, R.id.action_insert_sms);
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
}
