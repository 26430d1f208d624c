package app.video.test;

/**
 * Abstract network task that runs on a thread and can be cancelled.
 */
public abstract class NetworkTask implements Runnable {

	/**
	 * Cancels the task's operations. Any operations and threads fulfilling the task might be
	 * cancelled or halted by this.
	 */
	public abstract void cancel();
}
