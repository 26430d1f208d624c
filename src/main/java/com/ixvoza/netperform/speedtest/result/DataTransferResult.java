package com.ixvoza.netperform.speedtest.result;

/**
 * The result of a data transfer task which is either HTTP Download or HTTP Upload.
 */
public class DataTransferResult extends TaskResult {
    /**
     * Zero or below means not measured for all three fields. The getter and toString report such
     * values as absent.
     */
    private double throughput;
    private double throughputAverage;
    private double throughputBest50;

    /**
     * Get measured throughput.
     *
     * @return Throughput in kbit/s. If the value was not measured, returns {@code null}.
     */
    public Double getThroughput() {
        // Boxed so that an unmeasured value (0 or below) surfaces as null instead of 0.
        return throughput > 0 ? throughput : null;
    }

    /**
     * Set the measured throughput.
     *
     * @param throughput Throughput in kbit/s.
     */
    public void setThroughput(double throughput) {
        this.throughput = throughput;
    }

    /**
     * Set the modified average throughput.
     *
     * @param throughput Throughput in kbit/s.
     */
    public void setThroughputAverage(double throughput) {
        throughputAverage = throughput;
    }

    /**
     * Set the modified throughput of the best 50 percent.
     *
     * @param throughput Throughput in kbit/s.
     */
    public void setThroughputBest50(double throughput) {
        throughputBest50 = throughput;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("DataTransferResult: ");

        // Prints throughputAverage under this label. The value returned by getThroughput is not
        // part of the output.
        sb.append("Throughput [KBits]: ");
        if (throughputAverage > 0)
            sb.append(throughputAverage);
        else
            sb.append("N/A");

        sb.append(", ");

        sb.append("Throughput best 50 [KBits]: ");
        if (throughputBest50 > 0)
            sb.append(throughputBest50);
        else
            sb.append("N/A");

        return sb.toString();
    }
}
