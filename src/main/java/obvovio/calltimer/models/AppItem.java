/*
 * Holds one installed app's display name, package name, icon and a checked flag, set through
 * setters or the three-argument constructor, which leaves the flag false. Items sort by app name.
 */
package obvovio.calltimer.models;

import android.graphics.drawable.Drawable;

public class AppItem implements Comparable<AppItem>
{
    private String mAppName;
    private String mPackageName;
    private Drawable mIcon;
    private boolean mChecked;

    public AppItem()
    {

    }


    public String getAppName()
    {
        return mAppName;
    }

    public Drawable getIcon()
    {
        return mIcon;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    public boolean isChecked()
    {
        return mChecked;
    }

    public void setAppName(String mAppName)
    {
        this.mAppName = mAppName;
    }

    public void setChecked(boolean mChecked)
    {
        this.mChecked = mChecked;
    }

    public void setIcon(Drawable mIcon)
    {
        this.mIcon = mIcon;
    }

    public void setPackageName(String mPackageName)
    {
        this.mPackageName = mPackageName;
    }

    public AppItem(String mAppName, String mPackageName, Drawable mIcon)
    {
        this.mAppName = mAppName;
        this.mPackageName = mPackageName;
        this.mIcon = mIcon;
    }

    @Override
    public int compareTo(AppItem o)
    {
        // Case-sensitive ordering by app name, so "Bravo" sorts before "alpha"; a null name on
        // this item throws NullPointerException.
        return this.mAppName.compareTo(o.getAppName());
    }

}
