package com.MelviRex.CallTimerProLib.Logs;

/**
 * What the log's chart pages show (the filters drawer picks one, extra "e_chart" carries its
 * ordinal): the numbers used most in a billing period (a pie), the usage of each day of a billing
 * period, or the usage of each of six billing periods (bars).
 */
public enum ChartType {
    TOP_USED,
    DAY,
    MONTH
}
