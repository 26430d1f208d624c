package com.raltatia.datacollection.network;

/**
 * Shared guard that network calls check before and after they block.
 */
public class ThreadGuard {
    public static final class ThreadGuardHolder {
        public static final ThreadGuard instance = new ThreadGuard();
    }
}
