/*
 * Empty class; SpeedTestResult's constructor creates one and does not keep it.
 */
package speedtest.history;

class ResultMarker {
}
