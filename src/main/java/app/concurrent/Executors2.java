package app.concurrent;

import android.os.Looper;

/**
 * The entry point for all scheduler objects.
 */
public class Executors2 {

    /**
     * Static holder only. The constructor throws, so even reflective instantiation fails.
     */
    private Executors2() {
        throw new IllegalStateException("No instances!");
    }

    // Main-thread executor instance
    static TaskExecutor mainExecutor;

    /**
     * Returns the main-thread executor to be executed on the application's main-thread.
     * @return  The main-thread executor instance
     */
    public static TaskExecutor getMainExecutor() {
        // Created under the class lock, so concurrent first calls share one executor. The field is
        // only set once in this class, which lets it be read after the lock.
        synchronized (Executors2.class) {
            if (mainExecutor == null) {
                mainExecutor = HandlerExecutor.fromLooper(Looper.getMainLooper());
            }
        }
        return mainExecutor;
    }

    // Calculation executor instance
    static TaskExecutor computationExecutor;

    /**
     * Returns the computation thread executor to be executed on a dedicated looper thread for
     * application operations.
     * @return  The application's main computation executor
     */
    public static TaskExecutor getComputationExecutor() {
        synchronized (Executors2.class) {
            if (computationExecutor == null) {
                // Each of these executors starts its own looper thread on first use, and this
                // class never quits it.
                computationExecutor = new HandlerExecutor(new MonitoredHandler("NPComputationThread"));
            }
        }
        return computationExecutor;
    }

    // IO executor instance
    static TaskExecutor ioExecutor;

    /**
     * Returns the I/O thread executor to be executed on a dedicated looper thread for I/O
     * operations.
     * @return  The application's I/O executor
     */
    public static TaskExecutor getIoExecutor() {
        synchronized (Executors2.class) {
            if (ioExecutor == null) {
                ioExecutor = new HandlerExecutor(new MonitoredHandler("NPIOThread"));
            }
        }
        return ioExecutor;
    }
}
