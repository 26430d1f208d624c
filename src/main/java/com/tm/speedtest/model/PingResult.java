package com.tm.speedtest.model;

import app.video.test.PingTask;

/**
 * The result of one ICMP ping run (the system ping's summary): the host, the round-trip times in
 * ms (min, average, the average of the best three; -1 when the run gave none), the packet loss in percent and the result
 * code with its error text (0 = passed).
 */
public class PingResult {
    private final String host;
    private final int resultCode;
    private final String errorDetails;
    private final double min;
    private final double average;
    private final double trimmed;
    private final int loss;
    private PingTask.PingTargetType targetType;

    public PingResult(String host, int resultCode, String errorDetails, double min, double average, double trimmed, int loss) {
        this.host = host;
        this.resultCode = resultCode;
        this.errorDetails = errorDetails;
        this.min = min;
        this.average = average;
        this.trimmed = trimmed;
        this.loss = loss;
    }

    public void setTargetType(PingTask.PingTargetType targetType) {
        this.targetType = targetType;
    }

    public String getHost() {
        return host;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public double getMin() {
        return min;
    }

    public double getAverage() {
        return average;
    }

    public double getTrimmed() {
        return trimmed;
    }

    public int getLoss() {
        return loss;
    }
}
