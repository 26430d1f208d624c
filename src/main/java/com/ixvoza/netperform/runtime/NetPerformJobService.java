package com.ixvoza.netperform.runtime;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import app.concurrent.Executors2;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link JobService} that forwards job start and stop events to registered {@link JobServiceListener listeners}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetPerformJobService extends JobService {

	/**
	 * Callbacks run on the computation executor while the listener lock is held.
	 */
	public interface JobServiceListener {
		void onStartJob(JobParameters params);
		void onStopJob(JobParameters params);
	}

	private static final Object lock = new Object();
	private static List<JobServiceListener> listeners = new ArrayList<>();

	/**
	 * Registers a {@link JobServiceListener listener} callback for events related to jobs in this service.
	 *
	 * @param listener non-null listener object
	 */
	public static void registerListener(JobServiceListener listener) {

		synchronized (lock) {
			// Duplicate registrations are ignored, so each listener is called once per event.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Unregisters a listener.
	 *
	 * @param listener non-null listener object
	 */
	public static void unregisterListener(JobServiceListener listener) {

		synchronized (lock) {
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

	@Override
	public boolean onStartJob(final JobParameters params) {

		// Work moves off the main thread. Returning true tells the system the job keeps running
		// until jobFinished is called.
		Executors2.getComputationExecutor().schedule(new Runnable() {
			@Override
			public void run() {

				notifyStartListeners(params);

				// the job is done and is not rescheduled
				jobFinished(params, false);
			}
		});

		return true;
	}

	@Override
	public boolean onStopJob(final JobParameters params) {

		Executors2.getComputationExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				notifyStopListeners(params);
			}
		});

		// False asks the system not to reschedule the stopped job. Stop listeners run
		// asynchronously, possibly after this returns.
		return false;
	}

	private void notifyStartListeners(JobParameters params) {

		// The list is iterated under the lock. A listener that registers or unregisters from its
		// own callback would modify the list mid-iteration and throw
		// ConcurrentModificationException.
		synchronized (lock) {
			if (!listeners.isEmpty()) {
				for (JobServiceListener listener : listeners) {
					listener.onStartJob(params);
				}
			}
		}
	}

	private void notifyStopListeners(JobParameters params) {

		synchronized (lock) {
			if (!listeners.isEmpty()) {
				for (JobServiceListener listener : listeners) {
					listener.onStopJob(params);
				}
			}
		}
	}
}
