/*
 * Holds one phase of a call: cell samples, start and end timestamps, mobile rx/tx byte counters,
 * start and end signal values, device reports, a network status, RIL timestamps and the mrab flag.
 * The end counters and signal begin equal to the start ones, so a segment written before anything
 * is closed shows no change. serialize writes either the "start" or the "end" section as tagged
 * "Key{value}" groups, and a caller writes them in separate calls.
 */
package app.calllog;

import com.tm.netperform.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class CallSegment
{
    private ArrayList<CellSample> records;

    private long startTimestamp;
    private long endTimestamp;

    private long startRxBytes;
    private long endRxBytes;
    private long startTxBytes;
    private long endTxBytes;

    private int startSignal;
    private int endSignal;

    private StringBuilder deviceInfo;
    private StringBuilder endInfo;

    private int networkStatus;

    private List<Long> rilTimestamps;

    private boolean mrab = false;

    /**
     * Copies the given samples, so samples added later are not written into the caller's list; a
     * null list gives an empty segment. Both timestamps are -1 until set.
     */
    CallSegment(long rxBytes, long txBytes, List<CellSample> records, int signalStrength, StringBuilder deviceInfo, int networkStatus)
    {
        this.records = new ArrayList<>();

        if (records != null)
        {
            this.records.addAll(records);
        }

        this.startTimestamp = -1L;
        this.endTimestamp = -1L;
        this.startRxBytes = rxBytes;
        this.endRxBytes = rxBytes;
        this.startTxBytes = txBytes;
        this.endTxBytes = txBytes;
        this.startSignal = signalStrength;
        this.endSignal = signalStrength;
        this.deviceInfo = deviceInfo;
        this.endInfo = null;
        this.networkStatus = networkStatus;
        this.rilTimestamps = new ArrayList<>();
        this.mrab = false;
    }

    public void setMrab(boolean mrab)
    {
        this.mrab = mrab;
    }

    public long getEndTimestamp()
    {
        return this.endTimestamp;
    }

    public int getDurationSeconds()
    {
        // Rounds the millisecond span to seconds. Example: start 10000 and end 12500 give 2.5,
        // which rounds to 3; two unset timestamps (-1) give 0.
        return Math.round(((float) (this.endTimestamp - this.startTimestamp)) / 1000.0f);
    }

    public long getStartRxBytes()
    {
        return this.startRxBytes;
    }

    public long getStartTxBytes()
    {
        return this.startTxBytes;
    }

    public int getStartSignal()
    {
        return this.startSignal;
    }

    public StringBuilder getDeviceInfo()
    {
        return this.deviceInfo;
    }

    public long getStartTimestamp()
    {
        return this.startTimestamp;
    }

    public void setEndTimestamp(long endTimestamp)
    {
        this.endTimestamp = endTimestamp;
    }

    public void setEndRxBytes(long endRxBytes)
    {
        this.endRxBytes = endRxBytes;
    }

    public void setEndTxBytes(long endTxBytes)
    {
        this.endTxBytes = endTxBytes;
    }

    public void setStartTimestamp(long startTimestamp)
    {
        this.startTimestamp = startTimestamp;
    }

    public void setEndSignal(int endSignal)
    {
        this.endSignal = endSignal;
    }

    public void setEndInfo(StringBuilder endInfo)
    {
        this.endInfo = endInfo;
    }

    public void addRecord(CellSample record)
    {
        this.records.add(record);
    }

    public void addRilTimestamp(Long ts)
    {
        this.rilTimestamps.add(ts);
    }

    // Writes the "start" or "end" section of the segment
    protected void serialize(StringBuilder buffer, String section)
    {
        if (section.equals("start"))
        {

            buffer.append("Ts{");

            buffer.append(DateFormatter.formatTimestamp(this.startTimestamp));
            buffer.append("}");

            buffer.append("RBs{");
            buffer.append(this.startRxBytes);
            buffer.append("}");

            buffer.append("TBs{");
            buffer.append(this.startTxBytes);
            buffer.append("}");

            buffer.append("STs{");
            buffer.append(this.startSignal);
            buffer.append("}");

            if (this.deviceInfo != null) {
                buffer.append("Ws{");
                buffer.append(this.deviceInfo);
                buffer.append("}");
            }

            buffer.append("WS{");
            buffer.append(this.networkStatus);
            buffer.append("}");

            for (CellSample ele : this.records)
            {
                ele.appendTo(buffer);
            }

            // Writes the CCT group only when timestamps exist, each followed by '|', e.g.
            // "CCT{t1|t2|}".
            if (this.rilTimestamps.size() > 0)
            {
                buffer.append("CCT{");

                for (Long ts : this.rilTimestamps)
                {
                    buffer.append(DateFormatter.formatTimestamp(ts));
                    buffer.append("|");
                }

                buffer.append("}");
            }

            // Interruption flag
            buffer.append("MRAB{");
            buffer.append(this.mrab ? "1" : "0");
            buffer.append("}");

        }
        else if (section.equals("end"))
        {

            buffer.append("Te{");
            buffer.append(DateFormatter.formatTimestamp(this.endTimestamp));
            buffer.append("}");

            buffer.append("RBe{");
            buffer.append(this.endRxBytes);
            buffer.append("}");

            buffer.append("TBe{");
            buffer.append(this.endTxBytes);
            buffer.append("}");

            buffer.append("STe{");
            buffer.append(this.endSignal);
            buffer.append("}");

            // The We group appears only after closeTicket or another caller has set an end report.
            if (this.endInfo != null)
            {
                buffer.append("We{");
                buffer.append(this.endInfo);
                buffer.append("}");
            }
        }
    }
}
