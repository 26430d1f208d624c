package com.raltatia.datacollection.schedules.monitors;

import static com.raltatia.datacollection.SdkTestSupport.await;
import static com.raltatia.datacollection.SdkTestSupport.awaitRoutines;
import static com.raltatia.datacollection.SdkTestSupport.freshSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.network.LocalPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorReceiversTest {
    private Application app;

    @After
    public void tearDown() throws InterruptedException {
        awaitRoutines();
    }

    @Before
    public void setUp() {
        app = freshSdk();
        LocalPrefs.LocalPrefsHolder.instance.getPreferences().edit().putBoolean("sdk_enabled", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The value of column in the first row of table that the routine for trigger stored, waiting
     * for that routine (and for the table's columns, which are added after the table is created);
     * -1 when it never ran.
     */
    private int awaitRoutine(String table, String column, String trigger) throws InterruptedException {
        int[] value = {-1};
        await(() -> {
            Cursor cursor = MeasurementDatabase.getInstance().getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{table});
            boolean exists = cursor.moveToFirst();
            cursor.close();
            if (exists) {
                try {
                    cursor = MeasurementDatabase.db.rawQuery("SELECT " + column + " FROM " + table + " WHERE TRIGGER = ?", new String[]{trigger});
                } catch (SQLiteException columnsNotAddedYet) {
                    return false;
                }
                if (cursor.moveToFirst()) {
                    value[0] = cursor.getInt(0);
                }
                cursor.close();
            }
            return value[0] != -1;
        });
        return value[0];
    }

    @Test
    public void callStartAndEndAreRecordedWithTheirParameters() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));

        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, awaitRoutine("call_parameters", "CALL_STATE", "CALL_STARTED"));
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, awaitRoutine("call_parameters", "CALL_NETWORK_TYPE", "CALL_STARTED"));
        assertTrue(awaitRoutine("call_in_out", "_id", "CALL_STARTED") > 0);

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));

        assertEquals(TelephonyManager.CALL_STATE_IDLE, awaitRoutine("call_parameters", "CALL_STATE", "CALL_ENDED"));
        assertTrue(awaitRoutine("call_in_out", "_id", "CALL_ENDED") > 0);
    }

    @Test
    public void intensiveDataTransferIsFlaggedOnAndOffAndRunsItsRoutine() throws Exception {
        broadcast(new Intent(IntensiveDataTransferReceiver.ACTION_ON));
        assertTrue(IntensiveDataTransferReceiver.intensiveTransferActive.get());
        assertTrue(awaitRoutine("time", "_id", "INTENSIVE_DATA_TRANSFER_ON") > 0);

        broadcast(new Intent(IntensiveDataTransferReceiver.ACTION_OFF));
        assertFalse(IntensiveDataTransferReceiver.intensiveTransferActive.get());
        assertTrue(awaitRoutine("time", "_id", "INTENSIVE_DATA_TRANSFER_OFF") > 0);
    }
}
