package app.autotest;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.core.CoreMediator;
import app.prefs.AppPrefs;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformStateListener;

import messageserver.MessageServer;
import netperformtestserver.NetPerformTestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Auto tests through the core's AutoTestManager: a queued sequence of a speed test, a data
 * transmission and a test call runs task by task as its alarms go off, each task counted and
 * logged; a task stops on its battery limit (unless charging) and its transmission delay, a
 * sequence on its time window and area.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTestTest {

    private final NetPerformTestServer target = new NetPerformTestServer(0, 100);
    private final MessageServer server = new MessageServer(0, 7);
    private AutoTestManager manager;

    public AutoTestTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        startCore(config(server.url()));
        grantRequiredPermissions();
        NetPerformContext.start(new NetPerformStateListener() {
            public void onStarted() {
            }

            public void onStopped() {
            }

            public void onPersonalizedStarted() {
            }

            public void onPersonalizedStopped() {
            }

            public void onPersonalizationUpdated() {
            }

            public void onError(Error error) {
            }
        });
        idleMain();
        manager = CoreMediator.getCore().getSleepTracker();
        battery(80, 0);
    }

    @After
    public void tearDown() {
        manager.stopAll(true);
        target.stop();
        server.stop();
    }

    private static void battery(int level, int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static void fireNextAlarm() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idleMain();
    }

    private static int count(String outcome, long taskId) {
        return AppPrefs.getInt2("CNT_" + outcome + "_" + taskId, 0);
    }

    private static JSONObject task(int type, long id) throws Exception {
        return new JSONObject().put("core.auto.cfg.task.type", type).put("core.auto.cfg.task.id", id)
                .put("core.auto.cfg.task.exeper", 1000).put("core.auto.cfg.task.to", 120);
    }

    private JSONObject speedTest(long id) throws Exception {
        return task(TaskType.AUTOSPEEDTEST.getCode(), id).put("core.auto.cfg.task.st", new JSONObject()
                .put("tm.core.st.flag.dl", 1)
                .put("tm.core.st.flag.httping", 1)
                .put("core.st.urls", new JSONArray().put("0;" + target.url() + ";1;DE"))
                .put("core.st.ping.http.url", target.url() + "/favicon.ico")
                .put("core.st.dl.file.cell.etc", "/testfolder/testvec_100M.bin")
                .put("core.st.dl.mb.max.cell.etc", 20));
    }

    private static AutoTestConfig sequence(JSONObject... tasks) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject t : tasks) {
            list.put(t);
        }
        return new AutoTestConfig(new JSONObject().put("core.auto.cfg.id", 1).put("core.auto.cfg.autostart", 1)
                .put("core.auto.cfg.seq.queued", 1).put("core.auto.cfg.seq.tasks", list));
    }

    @Test
    public void aQueuedSequenceRunsTaskByTaskOnItsAlarms() throws Exception {
        AutoTestConfig config = sequence(speedTest(11), task(TaskType.DATA_TRANSMISSION_TASK.getCode(), 13),
                task(TaskType.CALLEVENT.getCode(), 12));
        manager.startWithConfig(config);
        assertEquals(AutoTestScheduler.State.ONGOING, manager.getState());

        fireNextAlarm();
        assertTrue(await(() -> count("SUCCESS", 11) == 1));
        assertEquals(1, count("ATTEMPT", 11));
        assertEquals(2, target.downloadRequests.get());
        assertEquals(5, target.pageRequests.get());

        fireNextAlarm();
        assertTrue(await(() -> count("SUCCESS", 13) == 1));
        assertTrue(server.messages.stream().anyMatch(m -> m.startsWith("ATCFG{v{4}")));

        // the test call needs CALL_PHONE, which the app was not given
        fireNextAlarm();
        assertTrue(await(() -> count("FAIL", 12) == 1));
        assertEquals(TaskResult.FAILED_PERMISSION_REQUIRED, config.tasks.get(2).result);

        // each finished task is in the log the next report carries
        CoreMediator.getInstance().sendReport("");
        assertTrue(await(() -> server.messages.stream().anyMatch(m -> m.contains("LOGAT{e"))));
    }

    @Test
    public void aTestCallDueDuringAnotherCallEndsItsTaskOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        manager.startWithConfig(sequence(task(TaskType.CALLEVENT.getCode(), 52)));
        // the task starts; the call's start alarm goes off while the line is busy
        fireNextAlarm();
        assertTrue(await(() -> count("ATTEMPT", 52) == 1));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tm.qos.Callgenerator.start")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        idleMain();
        assertTrue(await(() -> count("FAIL", 52) > 0));
        assertEquals(1, count("FAIL", 52));
    }

    @Test
    public void aCallTasksMtNumbersSurviveTheStoredConfig() throws Exception {
        JSONObject call = new JSONObject().put("core.call.gen", 1)
                .put("core.call.mt.num", new JSONArray().put("600111222").put("600333444"));
        manager.startWithConfig(sequence(task(TaskType.CALLEVENT.getCode(), 51).put("core.auto.cfg.task.call", call)));
        AutoTestConfig stored = new AutoTestConfig();
        assertTrue(stored.load());
        assertArrayEquals(new String[]{"600111222", "600333444"}, stored.tasks.get(0).callConfig.getMtNumbers());
    }

    @Test
    public void anAutoSpeedTestPlaysItsVideoToTheEnd() throws Exception {
        // Robolectric's player fetches nothing: it plays the media it is told of (3 s) by the clock
        String video = target.url() + "/video.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(3000, 200));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        int[] position = new int[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        JSONObject st = speedTest(41).getJSONObject("core.auto.cfg.task.st").put("tm.core.st.flag.dl", 0)
                .put("tm.core.st.flag.httping", 0).put("tm.core.st.flag.video", 1).put("core.st.video.url", video);
        manager.startWithConfig(sequence(speedTest(41).put("core.auto.cfg.task.st", st)));
        fireNextAlarm();
        // the engine's 709 (video ended) moves the test on well before the video's 30 s timeout
        assertTrue(await(() -> {
            if (player[0] != null && player[0].getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED) {
                position[0] = player[0].getCurrentPositionRaw();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return count("SUCCESS", 41) == 1;
        }));
        assertEquals(3000, position[0]);
        assertEquals(0f, player[0].getLeftVolume(), 0f);
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void tasksAndSequencesStopOnTheirConditions() throws Exception {
        // below its battery limit and not charging: the speed test does not run
        battery(20, 0);
        AutoTestConfig low = sequence(speedTest(21).put("core.auto.cfg.task.st",
                speedTest(21).getJSONObject("core.auto.cfg.task.st").put("core.st.auto.battlimit", 50)));
        manager.startWithConfig(low);
        fireNextAlarm();
        assertTrue(await(() -> count("FAIL", 21) == 1));
        assertEquals(TaskResult.FAILED_REASON_BATTERY_LEVEL, low.tasks.get(0).result);
        assertEquals(0, target.downloadRequests.get());
        manager.stopAll(true);

        // charging lifts the battery limit; a data transmission within its delay of the last one waits
        battery(20, BatteryManager.BATTERY_PLUGGED_USB);
        JSONObject limit = new JSONObject().put("core.data.battlimit", 50);
        AutoTestConfig data = sequence(task(TaskType.DATA_TRANSMISSION_TASK.getCode(), 31).put("core.auto.cfg.task.data", limit),
                task(TaskType.DATA_TRANSMISSION_TASK.getCode(), 32).put("core.auto.cfg.task.data",
                        new JSONObject(limit.toString()).put("core.auto.data.conn.trans.delay", 3_600_000L)));
        manager.startWithConfig(data);
        fireNextAlarm();
        assertTrue(await(() -> count("SUCCESS", 31) == 1));
        fireNextAlarm();
        assertTrue(await(() -> count("FAIL", 32) == 1));
        assertEquals(TaskResult.FAILED_DATA_TRANS_DELAY, data.tasks.get(1).result);
        manager.stopAll(true);

        // a sequence before its time window does not start
        AutoTestConfig later = new AutoTestConfig.ConfigBuilder(new JSONObject()
                .put("core.auto.cfg.seq.tasks", new JSONArray().put(speedTest(23))))
                .setAutoStart(true).setStartTimestamp(System.currentTimeMillis() + 3_600_000L).setDuration(30).build();
        manager.startWithConfig(later);
        assertEquals(AutoTestScheduler.State.NOT_INITIATED, manager.getState());

        // nor does one outside its area
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        AutoTestConfig elsewhere = new AutoTestConfig.ConfigBuilder(new JSONObject()
                .put("core.auto.cfg.seq.tasks", new JSONArray().put(speedTest(22))))
                .setAutoStart(true).setLatCenter(48.1).setLonCenter(11.6).setLatRadius(0.5).setLonRadius(0.5).build();
        manager.startWithConfig(elsewhere);
        assertEquals(AutoTestScheduler.State.NOT_INITIATED, manager.getState());
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
