package com.ixvoza.netperform.speedtest.result;

/**
 * The result of the website task.
 */
public class WebsiteResult extends TaskResult {
    private int delay;

    /**
     * Get time of the loading process.
     *
     * @return Loading time in seconds. If the value was not measured, returns {@code null}.
     */
    public Double getLoadingTimeSeconds() {
        // Converts milliseconds to seconds in double, so 1500 gives 1.5. A value of 0 or below
        // gives null.
        return delay > 0 ? (delay / 1000.0) : null;
    }

    public void setDelay(int milliseconds) {
        delay = milliseconds;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("WebsiteResult: ");

        sb.append("LoadingTime [s]: ");
        if (delay > 0)
            sb.append(delay / 1000.0);
        else
            sb.append("N/A");

        return sb.toString();
    }
}
