/*
 * Describes a set of package names that share a data limit, with an unlimited flag, and can be
 * passed between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the fields in the same order: limit, then package list, then flag. A Parcel is read back
 * in sequence, and CREATOR is how the platform reaches that constructor.
 */
package obvovio.calltimer.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.gary.NoTePases.R;

import obvovio.calltimer.DataUnit;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FreeAppsModel implements Parcelable
{
    private boolean unlimitedData;
    private long dataLimit;
    /**
     * Assigned as given, so the caller's list and this model see the same changes.
     */
    private ArrayList<String> packages;

    public FreeAppsModel(long dataLimit, ArrayList<String> packages, boolean unlimitedData)
    {
        this.dataLimit = dataLimit;
        this.packages = packages;
        this.unlimitedData = unlimitedData;
    }

    public long getDataLimit()
    {
        return dataLimit;
    }
    public String getDataLimitFormated(Context context)
    {
        if(unlimitedData)
        {
            // An unlimited model shows the localized unlimited string in place of a size.
            return context.getResources().getString(R.string.unlimited);
        }
        DataUnit dataUnit = DataUnit.forBytes(dataLimit);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format((double)dataLimit / (double)dataUnit.getDivisor())+dataUnit.name();
    }
    public ArrayList<String> getPackages()
    {
        return packages;
    }
    public boolean isUnlimitedData()
    {
        return unlimitedData;
    }

    public void setDataLimit(long dataLimit)
    {
        this.dataLimit = dataLimit;
    }

    public void setPackages(ArrayList<String> packages)
    {
        this.packages = packages;
    }

    public void setUnlimitedData(boolean unlimitedData)
    {
        this.unlimitedData = unlimitedData;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong( this.dataLimit);
        dest.writeStringList(this.packages);
        // The boolean is written as one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte((byte) (this.unlimitedData ? 1 : 0));
    }

    protected FreeAppsModel(Parcel in)
    {
        this.dataLimit = in.readLong();
        // createStringArrayList builds a new list from what writeStringList stored, so the
        // restored model does not share the sender's list.
        this.packages = in.createStringArrayList();
        this.unlimitedData = in.readByte() != 0;
    }

    public static final Creator<FreeAppsModel> CREATOR = new Creator<FreeAppsModel>()
    {
        @Override
        public FreeAppsModel createFromParcel(Parcel source)
        {
            return new FreeAppsModel(source);
        }

        @Override
        public FreeAppsModel[] newArray(int size)
        {
            return new FreeAppsModel[size];
        }
    };
}
