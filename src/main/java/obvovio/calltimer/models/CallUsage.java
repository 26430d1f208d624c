/*
 * Wraps a call count against an optional limit and derives a percentage, bar progress and text
 * from them.
 */
package obvovio.calltimer.models;

import java.text.DecimalFormat;

public class CallUsage
{
    private long currentUsage;
    private long callLimit;
    private boolean isLimitSet;

    public CallUsage(boolean isLimitSet,long callLimit, long currentUsage)
    {
        this.isLimitSet = isLimitSet;
        this.callLimit = callLimit;
        this.currentUsage = currentUsage;
    }

    public long getCallLimit()
    {
        return callLimit;
    }

    public long getCurrentUsage()
    {
        return currentUsage;
    }
    public String getPercentageFormatted()
    {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(1);
        return decimalFormat.format(getUsedPercentage()) + "%";
    }
    public int getProgress()
    {
        return (int) getUsedPercentage();
    }
    public String getUsageFormatted()
    {
        // Both values are divided by 60 with integer division, so 125 and 600 show as "2 / 10".
        return String.valueOf(currentUsage/60) + " / " + String.valueOf(callLimit/60);
    }
    public double getUsedPercentage()
    {
        if(isLimitSet)
        {
            // Floating-point division: 90 of 360 gives 25.0. A zero limit gives infinity, or NaN
            // when usage is also zero, and with no limit set the result is 0.
            return (currentUsage * 100.0) / callLimit;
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
