package com.MelviRex.CallTimerProLib.PlanUpdater;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.MelviRex.CallTimerProLib.CallTimer.EngineState;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

/** The data log: bytes between readings against the network, across a reboot, merged per day. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdaterTest {

    @Test
    public void bytesSinceTheLastReadingCountAcrossARebootAndADayIsMergedPerNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EngineState.reset();
        ReflectionHelpers.setStaticField(DataUpdater.class, "instance", null);
        DataUpdater updater = DataUpdater.getInstance(app);
        ShadowTrafficStats.setTotalTxBytes(0);

        ShadowTrafficStats.setTotalRxBytes(1000);
        updater.update(1, true);                 // the first reading only starts counting
        ShadowTrafficStats.setTotalRxBytes(1500);
        updater.update(1, false);                // 500 on mobile
        ShadowTrafficStats.setTotalRxBytes(200);
        updater.update(2, false);                // the counters restarted: 200 on Wi-Fi
        updater.update(2, false);                // nothing moved, not forced: no row
        updater.update();                        // no network: nothing counted

        CallLogDatabase db = CallLogDatabase.open(app);
        Cursor rows = db.query("data", new String[]{"network", "bytes"}, null, null, null, "_id", null);
        assertEquals(2, rows.getCount());
        rows.close();

        updater.closeDay(Calendar.getInstance());
        rows = db.query("data", new String[]{"network", "bytes"}, null, null, null, "network", null);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(500, rows.getLong(1));
        rows.moveToNext();
        assertEquals(200, rows.getLong(1));
        rows.close();
    }
}
