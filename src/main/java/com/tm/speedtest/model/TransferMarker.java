package com.tm.speedtest.model;

/**
 * A marker a stored speed-test result can be given ({@code SpeedTestResult.attachMarker}, which
 * keeps none), so it holds nothing.
 */
public class TransferMarker {
}
