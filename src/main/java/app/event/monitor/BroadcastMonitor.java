/*
 * Base for monitors that turn Android broadcasts into listener callbacks. The constructor wraps
 * one BroadcastReceiver that hands every received intent to the subclass's handleBroadcast.
 * Subclasses attach and detach it through registerReceiver and unregisterReceiver, usually from
 * their first and last listener hooks.
 */
package app.event.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract class BroadcastMonitor<Listener> extends ListenerObservable<Listener> {
    protected BroadcastReceiver receiver;
    protected Context context;

    BroadcastMonitor(Context context) {
        super();
        // A single receiver object per monitor, so the object unregistered is the same one that
        // was registered.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(context, intent);
            }
        };
        this.context = context;
    }

    /**
     * A null filter or a null context makes registration a no-op.
     */
    void registerReceiver(IntentFilter intentFilter) {
        if (intentFilter == null) {
            return;
        }
        /* Register listener */
        if (context != null) {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Swallowing the exception makes a call with nothing registered, or a second call, harmless.
     */
    void unregisterReceiver() {
        try {
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException ex) {
            // receiver was not registered
        }
    }

    public abstract void handleBroadcast(Context context, Intent intent);
}
