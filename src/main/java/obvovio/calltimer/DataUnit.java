package obvovio.calltimer;

/**
 * Decimal data units (1 KB = 1000 bytes), as the plan screen converts 1.5 GB to 1500 MB.
 */
public enum DataUnit {
    KB(1000L),
    MB(1000L * 1000),
    GB(1000L * 1000 * 1000);

    private final long bytes;

    DataUnit(long bytes) {
        this.bytes = bytes;
    }

    /**
     * Bytes in one unit.
     */
    public long getBytes() {
        return bytes;
    }

    /**
     * What a byte count is divided by to show it in this unit.
     */
    public long getDivisor() {
        return getBytes();
    }

    /**
     * The largest unit of which the count holds at least one; KB below that.
     */
    public static DataUnit forBytes(long bytes) {
        if (bytes >= GB.bytes) return GB;
        if (bytes >= MB.bytes) return MB;
        return KB;
    }
}
