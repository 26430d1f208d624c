/*
 * Carries precomputed progress and percentage values with a total byte count. An unlimited flag
 * overrides both progress and percentage to 100, and the total is formatted with a unit chosen by
 * DataUnit.
 */
package obvovio.calltimer.models;

import obvovio.calltimer.DataUnit;

import java.text.DecimalFormat;

public class DataUsage
{
    private boolean isUnlimited;
    private int progress;
    private double percentage;
    private long totalDataUsed;

    public DataUsage(boolean isUnlimited,int progress, double percentage, long totalDataUsed)
    {
        this.isUnlimited = isUnlimited;
        this.progress = progress;
        this.percentage = percentage;
        this.totalDataUsed = totalDataUsed;
    }

    public double getPercentage()
    {
        // Unlimited plans report 100 whatever percentage was stored, so the bar shows as full.
        if(isUnlimited)
        {
            return 100;
        }
        return percentage;
    }

    public String getPercentageFormatted()
    {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(1);
        // At most one fraction digit, so 42.37 becomes "42.4%".
        return decimalFormat.format(getPercentage()) + "%";
    }

    public int getProgress()
    {
        if(isUnlimited)
        {
            return 100;
        }
        return progress;
    }
    public String getTotalDataUsageFormatted()
    {
        DataUnit dataUnit = DataUnit.forBytes(totalDataUsed);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double)totalDataUsed / (double)dataUnit.getDivisor())+" "+dataUnit.name();
    }

    /**
     * The long is widened to float, which keeps about seven significant digits, so large byte
     * counts come back rounded.
     */
    public float getTotalDataUsed()
    {
        return totalDataUsed;
    }

    public boolean isUnlimited()
    {
        return isUnlimited;
    }

    /**
     * The float argument is widened into the double field.
     */
    public void setPercentage(float percentage)
    {
        this.percentage = percentage;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public void setTotalDataUsed(long totalDataUsed)
    {
        this.totalDataUsed = totalDataUsed;
    }
}
