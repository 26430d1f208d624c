/*
 * Notifies ServiceListener callbacks when subscriptions change, on API 22 and later. The first
 * listener registers the platform OnSubscriptionsChangedListener through the subscription
 * provider. It also schedules a task that runs the core mediator's scheduled task five minutes
 * later. The last listener cancels that task and removes the platform listener.
 */
package app.event.monitor;

import android.annotation.TargetApi;
import android.telephony.SubscriptionManager;

import app.concurrent.Cancelable;
import app.concurrent.Executors2;
import app.core.CoreMediator;
import app.platform.services.DeviceInfo;
import app.system.api.SubscriptionProvider;

import java.util.concurrent.TimeUnit;

public class SubscriptionObservable extends ListenerObservable<ServiceListener> {

    private SubscriptionManager.OnSubscriptionsChangedListener subscriptionsListener;

    private Cancelable pollTask;

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
    SubscriptionObservable() {
        // Below API 22, subscriptionsListener stays null. The register and unregister paths repeat
        // the version check before using it.
        if (DeviceInfo.getSdkVersion() < android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
            return;
        }
        subscriptionsListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
            @Override
            public void onSubscriptionsChanged() {
                notifySubscriptionChanged();
            }
        };
    }

    /**
     * Keeps the returned handle in pollTask so that unregisterSubscriptionListener can cancel it.
     * Each first-listener event overwrites the handle.
     */
    private void startPolling() {
        pollTask = Executors2
                .getComputationExecutor()
                .scheduleDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CoreMediator.getInstance().runScheduledTask();
                    }
                }, 5, TimeUnit.MINUTES);
    }

    @TargetApi(22)
    private void registerSubscriptionListener() {
        // The check > 21 is the same API 22 threshold as the constructor's, so
        // subscriptionsListener is non-null here. The task is scheduled even when the provider is
        // null.
        if (DeviceInfo.getSdkVersion() > 21) {
            SubscriptionProvider provider = DeviceInfo.getSubscriptionProvider();
            if (provider != null) {
                provider.addSubscriptionsListener(subscriptionsListener);
            }
            startPolling();
        }
    }

    @TargetApi(22)
    private void unregisterSubscriptionListener() {
        // The handle is not cleared after cancel, so a second teardown cancels the same task
        // again.
        if (pollTask != null) {
            pollTask.cancel();
        }

        if (DeviceInfo.getSdkVersion() > 21) {
            SubscriptionProvider provider = DeviceInfo.getSubscriptionProvider();
            if (provider != null) {
                provider.removeSubscriptionsListener(subscriptionsListener);
            }
        }
    }

    @Override
    void onFirstListenerAdded() {
        registerSubscriptionListener();
    }

    @Override
    void onLastListenerRemoved() {
        unregisterSubscriptionListener();
    }

    /**
     * Called directly from the platform callback, without the executor hop the phone-state
     * observables use.
     */
    protected void notifySubscriptionChanged() {
        for (ServiceListener listener : getListeners()) {
            listener.onUpdate();
        }
    }
}
