package com.tm.speedtest.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.Collection;

/**
 * The result of one HTTP transfer of a network test (the connection-setup test's download and the
 * video tests' downloads): connection latency, times, bytes, network type and the result code
 * with its error text (0 = passed). It is handed to the measuring core in a Message, so it is
 * Parcelable.
 */
public class TransferResult implements Parcelable {

    public static final Parcelable.Creator<TransferResult> CREATOR = new Parcelable.Creator<TransferResult>() {
        @Override
        public TransferResult createFromParcel(Parcel in) {
            TransferResult r = new TransferResult();
            r.resultCode = in.readInt();
            r.errorDetails = in.readString();
            r.networkType = in.readInt();
            r.latency = in.readLong();
            r.startTime = in.readLong();
            r.endTime = in.readLong();
            r.byteCount = in.readInt();
            return r;
        }

        @Override
        public TransferResult[] newArray(int size) {
            return new TransferResult[size];
        }
    };

    int resultCode = 0;
    String errorDetails = "";
    int networkType = -1;
    long latency = 0;
    long startTime = 0;
    long endTime = 0;
    int byteCount = 0;
    String host = "";
    Collection<InetAddress> addresses;

    public TransferResult() {
    }

    public TransferResult(int networkType, long startTime, long latency, long endTime, int byteCount) {
        this.networkType = networkType;
        this.startTime = startTime;
        this.latency = latency;
        this.endTime = endTime;
        this.byteCount = byteCount;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails == null ? "" : errorDetails;
    }

    public int getNetworkType() {
        return networkType;
    }

    /** Connection setup time in ms; 0 when no connection was made. */
    public long getLatency() {
        return latency;
    }

    /**
     * Share of the transfer lost, in percent: 100 when it failed or never started, 0 when it
     * passed (a connection on this machine may take 0 ms).
     */
    public int getLoss() {
        return resultCode == 0 && startTime > 0 ? 0 : 100;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** 0 when the transfer passed, else the code of the stage that failed. */
    public int getResultCode() {
        return resultCode;
    }

    public int getByteCount() {
        return byteCount;
    }

    /** The server's address as resolved (not sent on in a Message). */
    public void setHost(String host) {
        this.host = host;
    }

    /** The device's addresses during the transfer (not sent on in a Message). */
    public void setAddresses(Collection<InetAddress> addresses) {
        this.addresses = addresses;
    }

    public String getSummary() {
        return "rc{" + resultCode + "}err{" + errorDetails + "}nt{" + networkType + "}lat{" + latency
                + "}st{" + startTime + "}et{" + endTime + "}b{" + byteCount + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(errorDetails);
        dest.writeInt(networkType);
        dest.writeLong(latency);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(byteCount);
    }
}
