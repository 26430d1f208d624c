/*
 * Groups AppUsage records under one shared data limit and sums their totals. getGroupUsage gives
 * the plain sum. getTotalGroupUsage gives only the part above the limit, and 0 when the group is
 * unlimited or within its limit. The Formatted variants scale these values through DataUnit. The
 * unlimited flag and the limit are set after construction and read on every call, so results
 * follow the latest setters.
 */
package obvovio.calltimer.models;

import android.content.Context;

import com.gary.NoTePases.R;

import obvovio.calltimer.DataUnit;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FreeAppsGroup {
    /**
     * Created empty in the constructor; getFreeAppsList hands out this same list, so changes made
     * by callers affect the sums.
     */
    private ArrayList<AppUsage> freeAppsList;
    private long dataLimit;
    private boolean unlimitedData;

    public FreeAppsGroup() {
        freeAppsList = new ArrayList<>();
    }

    public void addModel(AppUsage appUsage)
    {
        freeAppsList.add(appUsage);
    }

    public long getDataLimit() {
        return dataLimit;
    }

    public String getDataLimitFormated(Context context) {
        // Unlimited groups show the localized unlimited string instead of a size.
        if (unlimitedData) {
            return context.getResources().getString(R.string.unlimited);
        }
        DataUnit dataUnit = DataUnit.forBytes(dataLimit);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double) dataLimit / (double) dataUnit.getDivisor()) + dataUnit.name();
    }

    public ArrayList<AppUsage> getFreeAppsList() {
        return freeAppsList;
    }

    public long getGroupUsage() {
        long totalUsage = 0;
        for (AppUsage appUsage : freeAppsList) {
            totalUsage += appUsage.getTotalDataUsage();
        }
        return totalUsage;
    }

    public String getGroupUsageFormatted() {
        long totalUsage = getGroupUsage();
        DataUnit dataUnit = DataUnit.forBytes(totalUsage);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double) totalUsage / (double) dataUnit.getDivisor()) + dataUnit.name();
    }

    public long getTotalGroupUsage() {
        if (unlimitedData) {
            return 0;
        }

        long totalUsage = 0;
        for (AppUsage appUsage : freeAppsList) {
            totalUsage += appUsage.getTotalDataUsage();
        }
        // Only usage beyond the limit counts: apps using 300 and 500 against a limit of 600 give
        // 200, while a limit of 1000 gives -200, which is clamped to 0.
        totalUsage = totalUsage - dataLimit;

        if (totalUsage < 0) {
            totalUsage = 0;
        }
        return totalUsage;

    }

    public String getTotalGroupUsageFormatted() {
        long totalUsage = getTotalGroupUsage();
        DataUnit dataUnit = DataUnit.forBytes(totalUsage);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        // Unlike getGroupUsageFormatted, this puts a space before the unit name.
        return decimalFormat.format((double) totalUsage / (double) dataUnit.getDivisor()) + " " + dataUnit.name();
    }

    public boolean isUnlimitedData() {
        return unlimitedData;
    }

    public void setDataLimit(long dataLimit) {
        this.dataLimit = dataLimit;
    }

    public void setUnlimitedData(boolean unlimitedData) {
        this.unlimitedData = unlimitedData;
    }

}
