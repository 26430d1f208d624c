/*
 * Runs alarms through the platform JobScheduler, using each alarm id as a job id for
 * NetPerformJobService. When that service starts a job, this scheduler is told and fires the alarm
 * listeners with the job id. schedule builds a one-shot job with a minimum latency, and
 * scheduleRepeating builds a persisted periodic job. Both register this object with the service
 * first. cancel unregisters it and calls cancelAll on the scheduler.
 */
package scheduling;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;

import app.core.CoreMediator;
import app.platform.services.DeviceInfo;
import app.system.api.JobScheduler2;

import com.ixvoza.netperform.runtime.NetPerformJobService;

@SuppressLint("MissingPermission")
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class JobServiceScheduler extends TaskScheduler implements NetPerformJobService.JobServiceListener {

    @Override
    public void schedule(int alarmId, long delay) {
        NetPerformJobService.registerListener(this);
        final JobInfo.Builder jobBuilder = createJobBuilder(alarmId);
        jobBuilder.setMinimumLatency(delay);
        submitJob(jobBuilder.build());
    }

    @Override
    public void scheduleRepeating(int alarmId, long interval) {
        NetPerformJobService.registerListener(this);
        final JobInfo.Builder jobBuilder = createJobBuilder(alarmId);
        jobBuilder.setPeriodic(interval);
        // Persisted jobs survive a device reboot, which the platform allows only with the
        // RECEIVE_BOOT_COMPLETED permission.
        jobBuilder.setPersisted(true);
        submitJob(jobBuilder.build());
    }

    @Override
    public void onStartJob(JobParameters jobParams) {
        // The job id is the alarm id the job was built with, so listeners see the id passed to
        // schedule or scheduleRepeating.
        notifyAlarmListeners(jobParams.getJobId());
    }

    @Override
    public void onStopJob(JobParameters jobParams) {
        // stub method
    }

    private JobInfo.Builder createJobBuilder(int jobId) {
        ComponentName serviceName = new ComponentName(CoreMediator.getContext(), NetPerformJobService.class);
        return new JobInfo.Builder(jobId, serviceName);
    }

    private void submitJob(JobInfo job) {
        final JobScheduler2 jobService = DeviceInfo.getJobScheduler();
        // Any job already scheduled under this id is cancelled first, so the latest call's latency
        // or period wins.
        jobService.cancelJob(job.getId());
        jobService.scheduleJob(job);
    }

    @Override
    public void cancel() {
        NetPerformJobService.unregisterListener(this);
        DeviceInfo.getJobScheduler().cancelAll();
    }
}
