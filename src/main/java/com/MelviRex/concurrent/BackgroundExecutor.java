package com.MelviRex.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The older screens' one background executor. Backed by java.util.concurrent until the network
 * SDK's app.concurrent.Executors2 is in the build.
 */
public final class BackgroundExecutor implements Executor {

    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

    private final Executor executor = Executors.newSingleThreadExecutor();

    public static BackgroundExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
