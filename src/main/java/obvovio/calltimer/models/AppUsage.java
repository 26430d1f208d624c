/*
 * Holds one app's name, package, uid and icon with its upload, download and total byte counts, and
 * turns each count into readable text. The formatters share one recipe. DataUnit.forBytes chooses
 * a unit for the count, the count is divided by that unit's divisor, and at most two fraction
 * digits are kept before the unit name is appended. Instances sort by app name.
 */
package obvovio.calltimer.models;

import android.graphics.drawable.Drawable;

import obvovio.calltimer.DataUnit;

import java.text.DecimalFormat;

public class AppUsage implements Comparable<AppUsage>
{
    private String appName;
    private String packageName;
    private int uid;
    private Drawable icon;
    private long uploadDataUsage;
    private long downloadDataUsage;
    /**
     * Stored on its own; nothing here keeps it equal to upload plus download.
     */
    private long totalDataUsage;

    /**
     * Copies the icon, name and all three counters but not packageName or uid, so the receiver
     * keeps its own identity.
     */
    public void copyInfoValues(AppUsage otherModel)
    {
        this.icon = otherModel.getIcon();
        this.appName = otherModel.getAppName();
        this.uploadDataUsage = otherModel.getUploadDataUsage();
        this.downloadDataUsage = otherModel.getDownloadDataUsage();
        this.totalDataUsage = otherModel.getTotalDataUsage();
    }
    public String getAppName()
    {
        return appName;
    }

    public String getDownDataUsageFormatted()
    {
        DataUnit dataUnit = DataUnit.forBytes(downloadDataUsage);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        // The unit name follows the number with no space, unlike the total formatter below.
        return decimalFormat.format((double)downloadDataUsage / (double)dataUnit.getDivisor())+dataUnit.name();
    }

    public long getDownloadDataUsage()
    {
        return downloadDataUsage;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public long getTotalDataUsage()
    {
        return totalDataUsage;
    }

    public String getTotalDataUsageFormatted()
    {
        DataUnit dataUnit = DataUnit.forBytes(totalDataUsage);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        // The total puts a space before the unit name.
        return decimalFormat.format((double)totalDataUsage / (double)dataUnit.getDivisor())+" "+dataUnit.name();
    }

    public int getUid()
    {
        return uid;
    }

    public String getUpDataUsageFormatted()
    {
        DataUnit dataUnit = DataUnit.forBytes(uploadDataUsage);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double)uploadDataUsage / (double)dataUnit.getDivisor())+dataUnit.name();
    }

    public long getUploadDataUsage()
    {
        return uploadDataUsage;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }



    public void setDownloadDataUsage(long downloadDataUsage)
    {
        this.downloadDataUsage = downloadDataUsage;
    }

    public void setIcon(Drawable icon)
    {
        this.icon = icon;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public void setTotalDataUsage(long totalDataUsage)
    {
        this.totalDataUsage = totalDataUsage;
    }

    public void setUid(int uid)
    {
        this.uid = uid;
    }

    public void setUploadDataUsage(long uploadDataUsage)
    {
        this.uploadDataUsage = uploadDataUsage;
    }

    @Override
    public int compareTo(AppUsage o)
    {
        // Case-sensitive name ordering; a null appName on this item throws NullPointerException.
        return this.appName.compareTo(o.getAppName());
    }
}
