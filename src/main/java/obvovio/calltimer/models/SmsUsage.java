/*
 * Wraps a message count against an optional limit and derives a percentage, bar progress and "used
 * / limit" text.
 */
package obvovio.calltimer.models;

import java.text.DecimalFormat;

public class SmsUsage
{
    private long currentUsage;
    private long limit;
    private boolean isLimitSet;

    public SmsUsage(boolean isLimitSet,long limit, long currentUsage)
    {
        this.isLimitSet = isLimitSet;
        this.limit = limit;
        this.currentUsage = currentUsage;
    }

    public long getCurrentUsage()
    {
        return currentUsage;
    }

    public long getLimit()
    {
        return limit;
    }

    public String getPercentageFormatted()
    {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(1);
        return decimalFormat.format(getUsedPercentage()) + "%";
    }

    public int getProgress()
    {
        // The cast truncates toward zero, so 33.3 percent gives progress 33.
        return (int) getUsedPercentage();
    }
    public String getUsageFormatted()
    {
        return String.valueOf(currentUsage) + " / " + String.valueOf(limit);
    }
    public double getUsedPercentage()
    {
        if(isLimitSet)
        {
            // 5 of 15 gives 33.33…, shown as "33.3%". With no limit set the result is 0, and a
            // zero limit that is set gives infinity or NaN.
            return (currentUsage * 100.0) / limit;
        }
        else
        {
            return 0;
        }
    }

    public boolean isLimitSet()
    {
        return isLimitSet;
    }
}
