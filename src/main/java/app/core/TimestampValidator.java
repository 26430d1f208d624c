package app.core;

/**
 * validate the input arguments
 *
 */
public class TimestampValidator
{
    /**
     * Validates start and stop arguments using following rules:
     * <ul>
     * <li>start and stop have to be in a positive range</li>
     * <li>the stop timestamp should be bigger then the start timestamp</li>
     * </ul>
     *
     * @param pStart start timestamp
     * @param pStop stop timestamp
     * @throws IllegalArgumentException if any rule error occurs, with a descriptive message.
     */
    static void checkTimestamps(final long pStart, final long pStop)
    {
        // Collects every broken rule, so one exception lists them all.
        String errors = "";

        if (pStart <= 0)
        {
            errors += "start timestamp have to be in a positive range; ";
        }
        if (pStop <= 0)
        {
            errors += "stop timestamp have to be in a positive range; ";
        }
        // Equal timestamps are rejected as well: start 5 with stop 5 fails.
        if (pStop <= pStart)
        {
            errors += "stop timestamp should be bigger than the start timestamp; ";
        }
        // Each rule adds a long message, so any length above 1 means at least one rule failed.
        if (errors.length() > 1)
        {
            throw new IllegalArgumentException("Invalid timestamps " + errors);
        }
    }
}
