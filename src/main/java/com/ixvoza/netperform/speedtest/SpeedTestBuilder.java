package com.ixvoza.netperform.speedtest;

import android.content.Context;

import app.speedtest.engine.SpeedTestConfig;

/**
 * Provides a possibility to configure your speed test before you start the first test using a
 * SpeedTestBuilder object. The constructor requires a reference to a
 * {@link SpeedTestListener} object for the callbacks and a
 * {@link android.content.Context} object.<br>
 * The Builder provides two kinds of methods, enablers and setters, which influence
 * the test. Enabling a test means it will be active and run when the speed test is started.
 * Inversely: if you disable a test, it will not be run.<br>
 *
 * <p>Cancel an ongoing test with {@link SpeedTest#cancelSpeedtest()}.</p>
 */
public class SpeedTestBuilder {
    /**
     * build() passes this config object itself, so every SpeedTest built from one builder receives
     * the same instance. Setters called after build() change the config field, but cannot schedule
     * tasks, since the task list is fixed in the SpeedTest constructor.
     */
    private final SpeedTestListener listener;
    private final SpeedTestConfig config;
    private final Context context;

    /**
     * Creates a new builder.
     * @param context Android related {@link android.content.Context} object.
     * @param listener Notification delegate field to get in contact with the library user.
     * @throws IllegalArgumentException when one of the parameters is null
     */
    public SpeedTestBuilder(Context context, SpeedTestListener listener) {
        // Both parameters are checked here, and the fields are final.
        if (context == null)
            throw new IllegalArgumentException("Parameter context must not be null.");
        if (listener == null)
            throw new IllegalArgumentException("Parameter listener must not be null.");

        this.context = context;
        this.listener = listener;

        // Engine defaults, with video then always switched off.
        config = PerformanceTest.defaultConfig();

        configureDefaults();
    }

    private void configureDefaults() {
        config.setVideo(false);
    }

    /**
     * <p>Builds and returns a configured {@link SpeedTest} object.</p>
     * Throws a {@link NullPointerException} if any members of this builder are null.
     *
     * @return A new and configured {@link SpeedTest} object.
     * @throws NullPointerException on  invalid null objects
     */
    public SpeedTest build() {
        if (this.context == null)
            throw new NullPointerException("Invalid null object: 'context'.");

        if (this.listener == null)
            throw new NullPointerException("Invalid null object: 'listener'.");

        if (this.config == null)
            throw new NullPointerException("Invalid null object: 'stConfig'.");

        // Each call creates a new test, and each test runs only once.
        return new SpeedTest(context, listener, config);
    }

    /**
     * Returns a value of the enum SpeedTestThroughputCalculationMethod depending on the
     * configuration of this builder.
     * @return Throughput calculation method.
     */
    public ThroughputCalculationMethod getSpeedTestThroughputCalculationMethod() {
        // Converts the integer kept in the config back to the enum.
        return ThroughputCalculationMethod.fromInteger(config.getTputMethod());
    }

    /**
     * Returns true if the test of download speed will be run when a test is started.
     * @return True if download speed test is enabled otherwise false.
     */
    public boolean isDownloadEnabled() {
        return config.isDl();
    }

    /**
     * Returns true if http ping test will be run when a test is started.
     * @return True if http ping test is enabled otherwise false.
     */
    public boolean isPingHttpEnabled() {
        return config.isHttPing();
    }

    /**
     * Returns true if ICMP ping test will be run when a test is started.
     * @return True if ICMP ping test is enabled otherwise false.
     */
    public boolean isPingIcmpEnabled() {
        return config.isPing();
    }

    /**
     * Returns true if upload speed test will be run when a test is started.
     */
    public boolean isUploadEnabled() {
        return config.isUl();
    }

    /**
     * Returns true if the webpage download test will be run when a test is started.
     */
    public boolean isWebPageTestEnabled() {
        return config.isWeb();
    }

    /**
     * If set to true, download speed test will be run when a test is started.
     * If set to false, download speed test will not be run when a test is started.
     * @param dl True if the download speed test is enabled otherwise false.
     */
    public void setDownloadEnabled(boolean dl) {
        config.setDl(dl);
    }

    /**
     * If set to true, http ping test will be run when a test is started.
     * If set to false, http ping test will not be run when a test is started.
     * @param httpPing True, if http ping test will be run otherwise false.
     */
    public void setPingHttpEnabled(boolean httpPing) {
        config.setHttPing(httpPing);
    }

    /**
     * If set to true, ICMP ping test will be run when a test is started.
     * If set to false, ICMP ping test will not be run when a test is started.
     * @param ping True if the ICMP ping test is enabled otherwise false.
     */
    public void setPingIcmpEnabled(boolean ping) {
        config.setPing(ping);
    }

    /**
     * Determines the method for calculating throughput.
     * @param tpcm Throughput calculation method.
     */
    public void setSpeedTestThroughputCalculationMethod(
                                ThroughputCalculationMethod tpcm) {
        // tpcm must not be null, since it is converted before it is stored.
        config.setTputMethod(tpcm.toInteger());
    }

    /**
     * If set to true, upload speed test will be run when a test is started.
     * If set to false, upload speed test will not be run when a test is started.
     * @param ul True if the upload speed test is enabled otherwise false.
     */
    public void setUploadEnabled(boolean ul) {
        config.setUl(ul);
    }

    /**
     * If set to true, webpage download test will be run when a test is started.
     * If set to false, webpage download test will not be run when a test is started.
     * @param web True if the webpage download test is enabled otherwise false.
     */
    public void setWebPageTestEnabled(boolean web) {
        config.setWeb(web);
        // The forced-web flag always follows the web flag. isWebPageTestEnabled reads only the web
        // flag.
        config.setForcedWeb(web);
    }
}
