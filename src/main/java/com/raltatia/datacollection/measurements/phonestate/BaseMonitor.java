/*
 * Base for monitors that attach a PhoneStateListener to each subscription's TelephonyManager on a
 * dedicated HandlerThread. Subclasses supply the listener, the listen flags, the name and a
 * cleanup hook. The running flag makes repeated start or stop calls do nothing. start posts
 * listener registration to the handler thread. stop quits that thread, unregisters every listener
 * and calls onListenerRemoved for each manager.
 */
package com.raltatia.datacollection.measurements.phonestate;

import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContextHolder;
import com.raltatia.datacollection.network.SubscriptionTelephonyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseMonitor implements Monitor {
    /**
     * Managers that have a registered listener. Registration and removal both synchronize on this
     * map.
     */
    public final Map<TelephonyManager, PhoneStateListener> listeners = new HashMap<>();
    /**
     * Replaced with the provider's list on each start.
     */
    public List<TelephonyManager> managers = new ArrayList<>();
    public HandlerThread handlerThread;

    public final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * The constructor already calls getMonitorName, so a subclass must be able to answer it before
     * its own fields are initialized.
     */
    public BaseMonitor() {
        this.startThread();
    }

    public final void startThread() {
        this.handlerThread = new HandlerThread(getMonitorName());
        this.handlerThread.start();
    }

    /**
     * Returns the listener to register on the given manager, or null to skip it.
     */
    public abstract PhoneStateListener createListener(TelephonyManager tm);

    public abstract void onListenerRemoved(TelephonyManager telephonyManager);

    /**
     * Flags passed to {@link TelephonyManager#listen} for this monitor.
     */
    public abstract int getListenFlags();

    /**
     * Name of this monitor, also used to label its handler thread.
     */
    public abstract String getMonitorName();


    @Override
    public void start() {
        if (this.running.compareAndSet(false, true)) {
            this.managers = SubscriptionTelephonyProvider.Holder.INSTANCE.getTelephonyManagers(AppContextHolder.context);
            // After stop quits and clears the thread, a new thread is needed
            // before listeners can be posted.
            if (this.handlerThread == null || this.handlerThread.getLooper() == null) {
                // the previous thread was quit; start a fresh one
                this.handlerThread = new HandlerThread(getMonitorName());
                this.handlerThread.start();
            }
            // Listeners are built inside the posted task, on the handler thread.
            // PhoneStateListener's no-arg constructor ties its callbacks to that thread's looper.
            Handler handler = new Handler(this.handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (BaseMonitor.this.listeners) {
                    // If stop ran between posting and execution, nothing is registered.
                    if (!BaseMonitor.this.running.get()) {
                        return;
                    }
                    for (TelephonyManager telephonyManager : BaseMonitor.this.managers) {
                        PhoneStateListener listener = createListener(telephonyManager);
                        if (listener != null) {
                            telephonyManager.listen(listener, getListenFlags());
                            BaseMonitor.this.listeners.put(telephonyManager, listener);
                        }
                    }
                    }
                }
            });
        } else {
            getMonitorName();
        }
    }

    @Override
    public void stop() {
        if (this.running.compareAndSet(true, false)) {
            if (this.handlerThread != null) {
                // quit discards messages not yet delivered, so a registration still queued is
                // dropped rather than run after stop.
                this.handlerThread.quit();
                this.handlerThread = null;
            }

            // Holding the lock keeps a registration already in progress from adding listeners
            // while they are being removed.
            synchronized (this.listeners) {
            for (Map.Entry<TelephonyManager, PhoneStateListener> tmlPair : this.listeners.entrySet()) {
                TelephonyManager key = tmlPair.getKey();
                PhoneStateListener value = tmlPair.getValue();
                if (key != null && value != null) {
                    key.listen(value, PhoneStateListener.LISTEN_NONE);
                }
                if (key != null) {
                    onListenerRemoved(key);
                }
            }
            this.listeners.clear();
            }
        } else {
            getMonitorName();
        }
    }
}
