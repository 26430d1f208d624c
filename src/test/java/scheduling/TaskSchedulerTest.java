package scheduling;

import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import app.core.CoreMediator;

import com.ixvoza.netperform.runtime.NetPerformJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The schedulers: jobs from API 26, alarms before; periodic work is re-armed, one-shot work is not. */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

    private final List<Integer> fired = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        startCore(config("http://127.0.0.1:9"));
    }

    /** The parameters the system hands a job service for the job. */
    public static JobParameters params(int jobId) {
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    private JobScheduler jobScheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void coreSchedulesItsPeriodicJobWithTheJobService() {
        JobInfo job = shadowOf(jobScheduler()).getPendingJob(1);
        assertTrue(job.isPeriodic());
        assertTrue(job.isPersisted());
        assertEquals(900000L, job.getIntervalMillis());
        assertEquals(NetPerformJobService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void jobsAreOneShotOrPeriodicAsAskedAndReachTheListener() {
        TaskScheduler scheduler = new JobServiceScheduler();
        scheduler.addAlarmListener(fired::add);
        scheduler.schedule(7, 60000L);
        scheduler.scheduleRepeating(8, 3600000L);

        JobInfo oneShot = shadowOf(jobScheduler()).getPendingJob(7);
        assertFalse(oneShot.isPeriodic());
        assertEquals(60000L, oneShot.getMinLatencyMillis());
        assertTrue(shadowOf(jobScheduler()).getPendingJob(8).isPeriodic());

        ((JobServiceScheduler) scheduler).onStartJob(params(7));
        assertEquals(List.of(7), fired);
        scheduler.cancel();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void oneShotAlarmReachesTheListenerOnce() {
        TaskScheduler scheduler = new AlarmScheduler();
        scheduler.addAlarmListener(fired::add);
        scheduler.schedule(5, 1000L);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idleMain();
        assertEquals(List.of(5), fired);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void repeatingAlarmIsSetAgainWhenItFires() {
        TaskScheduler scheduler = new AlarmScheduler();
        scheduler.addAlarmListener(fired::add);
        scheduler.scheduleRepeating(6, 1000L);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idleMain();
        assertEquals(List.of(6), fired);
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void anAlarmScheduledAgainAfterCancelReachesTheListenerWithItsId() {
        TaskScheduler scheduler = new AlarmScheduler();
        scheduler.addAlarmListener(fired::add);
        scheduler.schedule(5, 1000L);
        scheduler.cancel();
        assertNull(alarms().peekNextScheduledAlarm());
        scheduler.schedule(6, 1000L);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idleMain();
        assertEquals(List.of(6), fired);
        scheduler.cancel();
    }
}
