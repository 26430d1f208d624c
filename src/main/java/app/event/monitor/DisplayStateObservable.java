/*
 * Reports screen-on and screen-off broadcasts to DisplayStateListener callbacks, together with the
 * default display's current state. The first listener registers a receiver for ACTION_SCREEN_ON
 * and ACTION_SCREEN_OFF, and the last one removes it. Each broadcast is handed to the computation
 * executor, which reads the display state and calls onDisplayStateOn or onDisplayStateOff on a
 * snapshot of the listeners.
 */
package app.event.monitor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;

import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.platform.services.DeviceInfo;
import app.system.api.DisplayProvider;

import com.tm.netperform.Logger;

import java.util.List;

public class DisplayStateObservable extends BroadcastMonitor<DisplayStateListener> {

    private DisplayProvider displayManager;

    /**
     * Mirrors the integer states of Display.getState in declaration order.
     */
    public enum DisplayState {
        STATE_UNKNOWN(0),
        STATE_OFF(1),
        STATE_ON(2),
        STATE_DOZE(3),
        STATE_DOZE_SUSPEND(4);

        private final int value;

        DisplayState(int value) {
            this.value = value;
        }

        /**
         * Any value outside 0 to 4 falls to STATE_UNKNOWN; for example, 7 yields STATE_UNKNOWN,
         * the same result as 0.
         */
        public static DisplayState fromInt(int value) {
            switch (value) {
                case 0:  return STATE_UNKNOWN;
                case 1:  return STATE_OFF;
                case 2:  return STATE_ON;
                case 3:  return STATE_DOZE;
                case 4:  return STATE_DOZE_SUSPEND;
                default: return STATE_UNKNOWN;
            }
        }

        public int getValue() {
            return this.value;
        }
    }

    DisplayStateObservable(Context context) {
        super(context);
        // The provider is fetched only on API 17 and later. Below that, displayManager stays null
        // and getDisplayState always returns STATE_UNKNOWN.
        if (DeviceInfo.getSdkVersion() >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayManager = DeviceInfo.getDisplayProvider();
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.KITKAT_WATCH)
    private DisplayState getDisplayState() {
        // Display.getState exists from API 20, so both the version check and a non-null provider
        // are needed before the call. A missing default display also gives STATE_UNKNOWN.
        if (DeviceInfo.getSdkVersion() >= android.os.Build.VERSION_CODES.KITKAT_WATCH
            && displayManager != null) {
            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                return DisplayState.fromInt(display.getState());
            }
        }
        return DisplayState.STATE_UNKNOWN;
    }

    @Override
    public void handleBroadcast(Context context, final Intent intent) {
        try {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // The null checks above run before scheduling, so getAction in the task is non-null.
            // Actions other than screen on or off produce no callbacks.
            Executors2.getComputationExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        notifyDisplayState(true);
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        notifyDisplayState(false);
                    }
                }
            });
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }
    }

    @Override
    void onLastListenerRemoved() {
        Logger.log(tag, "Unregister RODisplayStateChangedListener");
        unregisterReceiver();
    }

    @Override
    void onFirstListenerAdded() {
        Logger.log(tag, "Register RODisplayStateChangedListener");
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenFilter);
    }

    protected void notifyDisplayState(boolean state) {
        List<DisplayStateListener> listeners = getListeners();
        // The state is read once per broadcast, so every listener gets the same value even if the
        // display changes during delivery.
        DisplayState displayState = getDisplayState();

        for (DisplayStateListener listener : listeners) {
            if (state) {
                listener.onDisplayStateOn(displayState);
            } else {
                listener.onDisplayStateOff(displayState);
            }
        }
    }
}
