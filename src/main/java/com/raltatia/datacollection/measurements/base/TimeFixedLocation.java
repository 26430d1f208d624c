/*
 * Copies an android Location into a plain Parcelable value whose time is on the elapsed-realtime
 * clock; it also carries the satellite count and the mock flag. writeToParcel and the Parcel
 * constructor handle the same ten fields in the same order, and CREATOR depends on that order to
 * rebuild instances.
 */
package com.raltatia.datacollection.measurements.base;

import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class TimeFixedLocation
        implements Parcelable {
    public double mAltitude = 0.0D;
    public float mBearing = 0.0F;
    public float mSpeed = 0.0F;
    /**
     * Milliseconds on the SystemClock.elapsedRealtime base.
     */
    public long mElapsedRealTimeMillis = 0L;
    public double mLatitude = 0L;
    public double mLongitude = 0L;
    public float mAccuracy = 0.0F;
    public String mProvider;
    /**
     * -1 means no satellite count was available.
     */
    public int mSatelliteCount = -1;
    public boolean mIsFromMockProvider;

    /**
     * Sets only the provider; the other fields keep their defaults, and mSatelliteCount stays -1.
     */
    public TimeFixedLocation(String provider)
    {
        this.mProvider = provider;
    }

    public double getLatitude()
    {
        return this.mLatitude;
    }

    public double getLongitude()
    {
        return this.mLongitude;
    }

    public String toString()
    {
        return "TimeFixedLocation{mProvider='" + this.mProvider + '\'' + ", mElapsedRealTimeMillis=" + this.mElapsedRealTimeMillis + ", mLatitude=" + this.mLatitude + ", mLongitude=" + this.mLongitude + ", mAltitude=" + this.mAltitude + ", mSpeed=" + this.mSpeed + ", mBearing=" + this.mBearing + ", mAccuracy=" + this.mAccuracy + ", mSatelliteCount=" + this.mSatelliteCount + ", mIsFromMockProvider=" + this.mIsFromMockProvider + '}';
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly; reordering one side shifts every
     * value read after that point.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.mProvider);
        dest.writeLong(this.mElapsedRealTimeMillis);
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
        dest.writeDouble(this.mAltitude);
        dest.writeFloat(this.mSpeed);
        dest.writeFloat(this.mBearing);
        dest.writeFloat(this.mAccuracy);
        dest.writeInt(this.mSatelliteCount);
        // The boolean is stored as the int 1 or 0.
        dest.writeInt(this.mIsFromMockProvider ? 1 : 0);
    }

    public TimeFixedLocation(Location location)
    {
        this.mProvider = location.getProvider();
        // From SDK 17 the fix's own timestamp is converted from nanoseconds, e.g. 5,000,000,000 ns
        // becomes 5000 ms; older SDKs stamp the time of the copy instead.
        if (Build.VERSION.SDK_INT >= 17) {
            this.mElapsedRealTimeMillis = TimeUnit.MILLISECONDS.convert(location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
        } else {
            this.mElapsedRealTimeMillis = SystemClock.elapsedRealtime();
        }
        this.mAccuracy = location.getAccuracy();
        this.mLatitude = location.getLatitude();
        this.mLongitude = location.getLongitude();
        this.mAltitude = location.getAltitude();
        this.mSpeed = location.getSpeed();
        this.mBearing = location.getBearing();
        // Below SDK 18 the mock flag stays false.
        if (Build.VERSION.SDK_INT >= 18) {
            this.mIsFromMockProvider = location.isFromMockProvider();
        }
        if (location.getExtras() != null) {
            // Reads the satellites extra and keeps -1 when the key is absent.
            this.mSatelliteCount = location.getExtras().getInt("satellites", -1);
        }
    }

    public TimeFixedLocation(Parcel in)
    {
        this.mProvider = in.readString();
        this.mElapsedRealTimeMillis = in.readLong();
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
        this.mAltitude = in.readDouble();
        this.mSpeed = in.readFloat();
        this.mBearing = in.readFloat();
        this.mAccuracy = in.readFloat();
        this.mSatelliteCount = in.readInt();
        // Any value other than 1 reads as false.
        this.mIsFromMockProvider = (in.readInt() == 1);
    }

    public static final Parcelable.Creator<TimeFixedLocation> CREATOR = new Parcelable.Creator()
    {
        public TimeFixedLocation createFromParcel(Parcel source)
        {
            return new TimeFixedLocation(source);
        }

        public TimeFixedLocation[] newArray(int size)
        {
            return new TimeFixedLocation[size];
        }
    };
}
