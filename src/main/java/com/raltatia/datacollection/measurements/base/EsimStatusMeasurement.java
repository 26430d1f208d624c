/*
 * Fills an EsimInfo from the platform eUICC service when start runs; getResult marks the
 * measurement finished and returns it. On API levels below 28 neither value is read, so
 * esimEnabled is false and osVersion keeps its initial value. The context comes from
 * AppContextHolder.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.os.Build;
import android.telephony.euicc.EuiccInfo;
import android.telephony.euicc.EuiccManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.measurements.Measurement;
import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.interfaces.DataProvider;
import com.raltatia.datacollection.measurements.interfaces.MeasurementResult;

public class EsimStatusMeasurement extends Measurement implements DataProvider {

    public EsimInfo esimInfo;

    @Override
    public MeasurementType getType() {
        return MeasurementType.ESIM_STATUS;
    }

    @Override
    public MeasurementResult getResult() {
        finish();

        return esimInfo;
    }

    @Override
    public void start(MeasurementContext measurementContext) {
        // A new object is made on each start, so a result already handed out keeps its old values.
        esimInfo = new EsimInfo();
        Context context = AppContextHolder.context;
        boolean isEnabled = isEsimEnabled(context);
        esimInfo.esimEnabled = isEnabled;
        String osVersion = "";
        // EuiccManager and EuiccInfo exist from API 28, and this guard keeps older systems from
        // calling them.
        if (Build.VERSION.SDK_INT >= 28) {
            EuiccManager euiccManager = (EuiccManager) context.getSystemService(
                    Context.EUICC_SERVICE);
            // A missing service or a null EuiccInfo leaves osVersion at its initial value.
            if (euiccManager != null) {
                EuiccInfo euiccInfo = euiccManager.getEuiccInfo();
                if (euiccInfo != null) {
                    osVersion = euiccInfo.getOsVersion();
                }
            }
        }
        esimInfo.osVersion = osVersion;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    /**
     * Looks up EUICC_SERVICE separately from start. It returns false when the API level is below
     * 28 or the service is absent.
     */
    public boolean isEsimEnabled(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 28) {
            EuiccManager euiccManager = (EuiccManager) context.getSystemService(
                    Context.EUICC_SERVICE);
            if (euiccManager != null) {
                result = euiccManager.isEnabled();
            }
        }

        return result;
    }

}
