/*
 * Carries the single upload flag produced by ConfigParser, false by default.
 */
package app.push;

class MeasurementConfig {
    boolean uploadMeasurements = false;
}
