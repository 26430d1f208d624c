package com.raltatia.datacollection.network;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.raltatia.datacollection.AppContextHolder;

/**
 * A utility which registers a {@link BroadcastReceiver} with the application context.
 */
public class BroadcastUtil {
    /**
     * Registers a given {@link BroadcastReceiver} in an {@link IntentFilter} for given actions.
     *
     * @param receiver the receiver which should be automatically associated with given match actions
     * @param actions  a list of actions you want to have associated with the receiver
     */
    public static void registerActions(BroadcastReceiver receiver, String... actions) {
        // With no actions the filter is empty, yet the receiver is still registered.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }

        // AppContextHolder.context must be set before this call. The receiver stays registered on
        // the application context until it is unregistered there.
        AppContextHolder.context.registerReceiver(receiver, filter);
    }
}
