package com.raltatia.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.telephony.SubscriptionManager;

import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.exceptions.ClientConfig;
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.network.ThreadUtils;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.sending.DailyPayload;
import com.raltatia.datacollection.sending.SendingCoreService;
import com.raltatia.datacollection.sending.SendingScheduler;
import com.raltatia.datacollection.sending.SendingStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.HashSet;
import java.util.Set;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionSdkTest {
    private Application app;
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.freshSdk();
        SendingScheduler.lastCheckTime = 0;
        SendingScheduler.lastSentTime = 0;
        server = new UploadServer(0, "client-1", "secret-key");
        ClientConfig.instance = new ClientConfig("client-1", "secret-key");
        ConfigurationManager.getInstance().setConfig(new Configuration(server.url()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Set<Integer> pendingJobs() {
        Set<Integer> ids = new HashSet<>();
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            ids.add(job.getId());
        }
        return ids;
    }

    @Test
    public void startSchedulesCollectionAndUploadAndStopCancelsThem() throws Exception {
        String id = e_2.a(app);
        assertTrue(id.matches("\\d+_[0-9A-Za-z]{8}"));
        assertEquals(id, e_2.a(app));

        e_2.b(app);
        assertTrue(pendingJobs().contains(RoutineService.JOB_ID));
        assertTrue(pendingJobs().contains(-1930356100));
        assertFalse(ThreadUtils.isDisabled());

        e_2.c(app);
        assertTrue(pendingJobs().isEmpty());
        assertTrue(ThreadUtils.isDisabled());
    }

    @Test
    public void withoutClientConfigStartAndStopThrow() {
        ClientConfig.instance = new ClientConfig("", "");
        assertThrows(SdkNotInitialisedException.class, () -> e_2.b(app));
        assertThrows(SdkNotInitialisedException.class, () -> e_2.c(app));
        assertTrue(pendingJobs().isEmpty());
    }

    private void batteryAt(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void routineRecordsTheMeasurements() {
        batteryAt(42);
        assertTrue(RoutineManager.RoutineManagerHolder.instance.run("periodic") > 10);

        Cursor battery = MeasurementDatabase.db.rawQuery("SELECT BT_LEVEL, TRIGGER FROM battery", null);
        assertTrue(battery.moveToFirst());
        assertEquals(42, battery.getInt(0));
        assertEquals("periodic", battery.getString(1));
        battery.close();
        for (String table : new String[]{"time", "screen_on_off", "wifi_on_off", "data_usage", "system_status", "signal_strength", "service_state"}) {
            Cursor rows = MeasurementDatabase.db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            rows.moveToFirst();
            assertEquals(table, 1, rows.getInt(0));
            rows.close();
        }
    }

    private void runDailyJob() throws Exception {
        e_2.b(app);
        SendingCoreService service = Robolectric.buildService(SendingCoreService.class).get();
        new SendingCoreService.JobSendTask(service).doInBackground(new JobParameters[]{null});
    }

    @Test
    public void dailyJobUploadsPendingMeasurementsSignedAndWaitsForNextWindow() throws Exception {
        batteryAt(42);
        RoutineManager.RoutineManagerHolder.instance.run("periodic");

        runDailyJob();

        assertEquals(1, server.bodies.size());
        assertEquals("/daily", server.paths.get(0));
        JSONObject payload = new JSONObject(server.bodies.get(0));
        assertEquals(42, payload.getJSONObject("measurements").getJSONArray("battery").getJSONObject(0).getInt("BT_LEVEL"));
        assertNotNull(payload.getJSONObject("measurements").getJSONArray("core"));
        assertEquals(e_2.a(app), payload.getJSONObject("device").getString("DEVICE_ID_TIME"));
        assertEquals("client-1", payload.getJSONObject("device").getString("CLIENT_CODE"));
        JSONObject result = new JSONObject(new SendingStore().prefs().getString("last_upload_result", null));
        assertEquals(200, result.getJSONArray("responseCodes").getInt(0));
        Cursor left = MeasurementDatabase.db.rawQuery("SELECT COUNT(*) FROM battery", null);
        left.moveToFirst();
        assertEquals(0, left.getInt(0));
        left.close();
        assertTrue(pendingJobs().contains(-1930356100));

        runDailyJob();
        assertEquals(1, server.bodies.size());
    }

    @Test
    public void dailyPayloadSendsTheDataSimsOperatorCodeWithTheMncsLeadingZero() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("310").setMnc("026").buildSubscriptionInfo());

        assertEquals("310026", new DailyPayload().toJson().getJSONObject("device").getString("TOS_SB_NETWORK_ID"));
    }

    @Test
    public void uploadWithWrongKeyIsRejectedAndKeepsTheRows() throws Exception {
        ClientConfig.instance = new ClientConfig("client-1", "wrong-key");
        RoutineManager.RoutineManagerHolder.instance.run("periodic");

        runDailyJob();

        assertEquals(0, server.bodies.size());
        assertEquals(1, server.rejected);
        JSONObject result = new JSONObject(new SendingStore().prefs().getString("last_upload_result", null));
        assertEquals(401, result.getJSONArray("responseCodes").getInt(0));
        Cursor left = MeasurementDatabase.db.rawQuery("SELECT COUNT(*) FROM time", null);
        left.moveToFirst();
        assertEquals(1, left.getInt(0));
        left.close();
    }
}
