package app.core;

import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.ixvoza.netperform.event.NetPerformEvent;
import com.ixvoza.netperform.runtime.NetPerformJobService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server event tasks: an event whose task rule holds (hour window, call limits, event count)
 * becomes a NetPerformEvent for the listener, at once or by the delayed-event alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class EventEngineTest {

    private final List<NetPerformEvent> delivered = new CopyOnWriteArrayList<>();
    private CoreMediator core;

    @Before
    public void setUp() throws Exception {
        core = startCore(config("http://127.0.0.1:9"));
        core.getEventEngine().addListener(delivered::add);
    }

    /** A task for the event type (0 time, 1 redial) with the given rule and a notification. */
    private void addTask(int eventType, JSONObject rule) throws Exception {
        core.getRuleStore().addTask(new JSONObject()
                .put("type", "event_task").put("id", "task" + eventType)
                .put("rule", rule.put("id", String.valueOf(eventType)))
                .put("notification", new JSONObject().put("kind", "notif").put("title", "Coverage survey")
                        .put("content", "{\"qnn\":1}").put("action", "open")));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private void redial(int callDuration, int timespan) {
        Bundle extras = new Bundle();
        extras.putInt("CALL_DUR", callDuration);
        extras.putInt("CALL_TIMESPAN", timespan);
        core.addEvent(new CallEvent(CallEvent.EventType.REDIALING_EVENT, extras));
        idleMain();
    }

    @Test
    public void periodicJobSendsTheTimeEventOfATaskInsideItsWindow() throws Exception {
        addTask(0, new JSONObject().put("startHour", 0).put("endHour", 24));
        NetPerformJobService service = Robolectric.buildService(NetPerformJobService.class).create().get();

        service.onStartJob(scheduling.TaskSchedulerTest.params(1));
        assertTrue(NetPerformTestSupport.await(() -> !delivered.isEmpty()));

        NetPerformEvent event = delivered.get(0);
        assertEquals(NetPerformEvent.Type.NOTIFICATION, event.getType());
        assertEquals("Coverage survey", event.getNotificationTitle());
    }

    @Test
    public void eventOutsideTheHourWindowComesByAlarmAtTheWindowStart() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        addTask(1, new JSONObject().put("startHour", (hour + 1) % 24).put("endHour", (hour + 1) % 24 + 1));

        redial(30, 60);
        assertTrue(delivered.isEmpty());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        long delay = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(delay > 0 && delay <= 3600000L);
        alarms().fireAlarm(alarm);
        idleMain();
        assertEquals(1, delivered.size());
        assertEquals("Coverage survey", delivered.get(0).getNotificationTitle());
        assertTrue(delivered.get(0).getNotificationActionDescription() != null);
    }

    @Test
    public void redialOutsideTheCallLimitsIsDropped() throws Exception {
        addTask(1, new JSONObject().put("startHour", 0).put("endHour", 24)
                .put("minCallDuration", 10).put("maxCallDuration", 120).put("maxCallTimespan", 300));

        redial(5, 60);
        redial(30, 600);
        assertTrue(delivered.isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());

        redial(120, 300);
        assertEquals(1, delivered.size());
    }

    @Test
    public void ruleWaitsForItsNumberOfEvents() throws Exception {
        addTask(1, new JSONObject().put("startHour", 0).put("endHour", 24).put("maxEvents", 3));

        redial(30, 60);
        redial(30, 60);
        assertTrue(delivered.isEmpty());
        redial(30, 60);
        assertEquals(1, delivered.size());
    }
}
