/*
 * start only creates an empty LocationCheckResult; the location test itself runs when that
 * result's getState is called, not when start runs. getResult calls finish and returns that
 * object, or null if start never ran.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

public class RecentLocationCheck extends Measurement implements DataProvider {
    public LocationCheckResult locationResult;

    @Override
    public void start(MeasurementContext context) {

        // The instruction is not read; each start replaces the previous result object.
        locationResult = new LocationCheckResult();
    }

    @Override
    public MeasurementResult getResult() {
        finish();
        return this.locationResult;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.CHECK_HAS_RECENT_LOCATION;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }
}
