package com.ixvoza.netperform.speedtest.result;

/**
 * The result of the ping task.
 */
public class PingResult extends TaskResult {
    /**
     * All delays treat 0 as not measured. A value must be above 0 to be returned, so a delay of
     * exactly 0 ms reads as absent.
     */
    private double averageDelayBest3of5Millis;
    private double averageDelayMillis;
    private double minDelayMillis;

    /**
     * Get average delay of the best three of five measured requests.
     *
     * @return Delay in milliseconds. If the value was not measured, returns {@code null}.
     */
    public Double getAverageDelayBest3of5Millis() {
        return averageDelayBest3of5Millis > 0 ? averageDelayBest3of5Millis : null;
    }

    /**
     * Get average delay of the measured requests.
     *
     * @return Delay in milliseconds. If the value was not measured, returns {@code null}.
     */
    public Double getAverageDelayMillis() {
        return averageDelayMillis > 0 ? averageDelayMillis : null;
    }

    /**
     * Get minimal delay of the measured requests.
     *
     * @return Delay in milliseconds. If the value was not measured, returns {@code null}.
     */
    public Double getMinDelayMillis() {
        return minDelayMillis > 0 ? minDelayMillis : null;
    }

    /**
     * The setters accept any value. Zero or negative values are later reported as null or N/A.
     */
    public void setAverageDelayBest3of5Millis(double millis) {
        averageDelayBest3of5Millis = millis;
    }

    public void setAverageDelayMillis(double millis) {
        averageDelayMillis = millis;
    }

    public void setMinDelayMillis(double millis) {
        minDelayMillis = millis;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Prints the minimum, the average and the best 3 of 5 in that order, with N/A for any
        // value not above 0.
        sb.append("PingResult: ");

        sb.append("Min [ms]: ");
        if (minDelayMillis > 0)
            sb.append(minDelayMillis);
        else
            sb.append("N/A");

        sb.append(", ");

        sb.append("Avg [ms]: ");
        if (averageDelayMillis > 0)
            sb.append(averageDelayMillis);
        else
            sb.append("N/A");

        sb.append(", ");

        sb.append("Best 3 of 5 [ms]: ");
        if (averageDelayBest3of5Millis > 0)
            sb.append(averageDelayBest3of5Millis);
        else
            sb.append("N/A");

        return sb.toString();
    }
}
