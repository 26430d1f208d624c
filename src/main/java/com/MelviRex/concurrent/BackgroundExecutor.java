package com.MelviRex.concurrent;

import java.util.concurrent.Executor;

import app.concurrent.Executors2;

/**
 * The older screens' one background executor: their tasks run on the network SDK's I/O thread.
 */
public final class BackgroundExecutor implements Executor {

    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

    public static BackgroundExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        Executors2.getIoExecutor().schedule(runnable);
    }
}
