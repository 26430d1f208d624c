/*
 * Holds the time spent on one radio type in one connection state on one day; RatTrace merges
 * samples that are equal here by adding their durations.
 */
package app.radio.trace;

import app.net.NetworkTypes;

/**
 * Radio Access Technology (RAT) sample with its cumulative duration.
 */
public class RatSample
{
    public long timestamp   = 0L;
    public int radioType    = NetworkTypes.RadioType.UNKNOWN.getCode();
    public boolean connected= false;
    public long duration    = 0L;

    public NetworkTypes.CellGeneration getRadioType()
    {
        return NetworkTypes.getGeneration(this.radioType);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Duration is left out, so samples with the same day start, radio type and connection
        // state match whatever time they hold; hashCode uses the same three fields.
        if (obj instanceof RatSample)
        {
            RatSample other = (RatSample) obj;
            return  other.timestamp == this.timestamp &&
                    other.radioType == this.radioType &&
                    other.connected == this.connected;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        int result = (int) (this.timestamp ^ (this.timestamp >>> 32));
        result = (31 * result) + this.radioType;
        return (31 * result) + (this.connected ? 1 : 0);
    }

    void addDuration(RatSample other)
    {
        this.duration += other.duration;
    }
}
