package com.raltatia.datacollection.measurements.phonestate;

import static com.raltatia.datacollection.SdkTestSupport.await;
import static com.raltatia.datacollection.SdkTestSupport.freshSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurement;
import com.raltatia.datacollection.routines.RoutineManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateMonitorsTest {
    private Application app;

    @Before
    public void setUp() {
        app = freshSdk();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void signalAndServiceStateChangesAreRecordedWithTheirTime() throws Exception {
        RoutineManager.RoutineManagerHolder.instance.run("periodic");
        assertTrue(await(() -> !SignalStrengthMonitor.SignalStrengthMonitorHolder.INSTANCE.listeners.isEmpty()
                && !ServiceStateMonitor.ServiceStateMonitorHolder.INSTANCE.listeners.isEmpty()));

        long before = System.currentTimeMillis();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_EMERGENCY_ONLY);
        shadowOf(tm).setServiceState(serviceState);
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())).build());
        assertTrue(await(() -> SignalStrengthMeasurement.defaultSignalInfo.signalStrength != null));
        long after = System.currentTimeMillis();

        RoutineManager.RoutineManagerHolder.instance.run("periodic");

        Cursor signal = MeasurementDatabase.db.rawQuery("SELECT GSM_SIGNAL_STRENGTH, SIGNAL_TIME FROM signal_strength ORDER BY _id DESC", null);
        assertTrue(signal.moveToFirst());
        assertEquals(20, signal.getInt(0));
        assertTrue(signal.getLong(1) >= before && signal.getLong(1) <= after);
        signal.close();
        Cursor service = MeasurementDatabase.db.rawQuery("SELECT SS_STATE, SS_TIME FROM service_state ORDER BY _id DESC", null);
        assertTrue(service.moveToFirst());
        assertEquals(ServiceState.STATE_EMERGENCY_ONLY, service.getInt(0));
        assertTrue(service.getLong(1) >= before && service.getLong(1) <= after);
        service.close();
    }
}
