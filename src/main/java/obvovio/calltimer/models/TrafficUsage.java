/*
 * Accumulates total, rx and tx byte counts, starting from the constructor values and adding the
 * three values of each addUsage call.
 */
package obvovio.calltimer.models;

public class TrafficUsage
{
    private long totalUsage;
    private long rxUsage;
    private long txUsage;

    public TrafficUsage(long totalUsage, long rxUsage, long txUsage)
    {
        this.totalUsage = totalUsage;
        this.rxUsage = rxUsage;
        this.txUsage = txUsage;
    }

    public void addUsage(long totalUsage, long rxUsage, long txUsage)
    {
        // The three sums are kept independently; nothing checks that the total equals rx plus tx.
        this.totalUsage += totalUsage;
        this.rxUsage += rxUsage;
        this.txUsage += txUsage;
    }

    public long getRxUsage()
    {
        return rxUsage;
    }

    public long getTotalUsage()
    {
        return totalUsage;
    }

    public long getTxUsage()
    {
        return txUsage;
    }


}
