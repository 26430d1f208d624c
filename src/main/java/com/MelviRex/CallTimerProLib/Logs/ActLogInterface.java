package com.MelviRex.CallTimerProLib.Logs;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;

/**
 * What a log page asks of the activity that hosts it.
 */
public interface ActLogInterface {
    PlanSettings getPlan();

    ChartType getChartType();

    boolean isTablet();
}
