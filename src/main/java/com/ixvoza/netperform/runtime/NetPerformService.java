/*
 * Keeps the SDK state machine moving from inside an Android service. The service registers as a
 * listener on the controller returned by CoreMediator.getEventDispatcher() and requests ACTIVATE
 * five seconds after each entry into WAITING_FOR_PERMISSIONS. A battery broadcast receiver also
 * pushes the machine: it activates at once while waiting, and while ACTIVE it rechecks
 * connectivity at most every 20 seconds. Each lifecycle callback is recorded through the job
 * scheduler, and a static flag tracks whether a carrier-service intent currently holds a binding.
 */
package com.ixvoza.netperform.runtime;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.core.CoreMediator;
import app.core.StateController;
import app.core.StateMachine;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;
import app.radio.trace.ServiceTraceRecorder;

/**
 * Service that listens to the SDK state machine and watches battery change broadcasts to re-check the
 * permission state.
 */
public class NetPerformService extends Service implements StateMachine.StateListener {

	/**
     * A receiver to watch for battery events and react appropriately when battery changes occur.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final class BatteryChangeReceiver extends BroadcastReceiver {

        /**
         * Clock time of the last connectivity check; it starts at 0, so the first check runs as
         * soon as now exceeds the interval.
         */
        long lastCheckTime;

        private void checkPermissionState(long delta) {
            // Floors the interval at 2000 ms: 20000 stays 20000, while 500 becomes 2000.
            long timeDelta = (delta < 2000) ? 2000 : delta;

            long now = Clock.now();
            // Math.abs also lets a clock that jumps backwards by more than the interval trigger a
            // check.
            if (Math.abs(now - lastCheckTime) > timeDelta) {
            	lastCheckTime = now;

                if (!CoreMediator.getConnectivity().isConnected()) {
					manager.requestState(StateMachine.Event.NO_PERMISSIONS);
				} else {
					manager.requestState(StateMachine.Event.ACTIVATE);
				}
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The controller may have been null when onCreate ran, so each broadcast retries
                // getting it.
                initManager();
            	
            	String action = intent.getAction();
	
				// While waiting, any received broadcast activates without throttling; while
				// ACTIVE, only battery-changed broadcasts lead to the throttled check.
				if (manager != null && manager.getState() == StateMachine.State.WAITING_FOR_PERMISSIONS) {
					manager.requestState(StateMachine.Event.ACTIVATE);
				} else if (manager != null && manager.getState() == StateMachine.State.ACTIVE) {
					if (action != null) {
						if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
							checkPermissionState(20 * 1000);
						}
					}
				}
            } catch (Exception e) {
                CoreMediator.logException(e);
            }
        }
    };

	/**
	 * Both callbacks do nothing; bind() passes BIND_AUTO_CREATE, which creates the service if it
	 * is not running.
	 */
	private static ServiceConnection carrierConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// nothing to do
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// nothing to do
		}
	};
    /**
     * Static so isCarrierCarrierServiceBound can be read without an instance; onBind and onUnbind
     * update it only for carrier-service intents.
     */
    private static boolean carrierBound;

    private final Handler handler = new Handler();
    private final BatteryChangeReceiver batteryReceiver = new BatteryChangeReceiver();

    private StateController manager;
    /**
     * Posted only from onEnter, which fires only after initManager added this listener, so manager
     * is set when it runs.
     */
    private Runnable activateTask = new Runnable() {
    	@Override
		public void run() {
			manager.requestState(StateMachine.Event.ACTIVATE);
		}
	};

	public static void bind(Context context) {
    	Intent intent = new Intent(context, NetPerformService.class);
    	context.bindService(intent, carrierConnection, Context.BIND_AUTO_CREATE);
    }

	private void scheduleActivation() {

    	// Removing first keeps at most one pending task, so activation fires 5000 ms after the
    	// latest entry into the waiting state.
    	handler.removeCallbacks(activateTask);
    	handler.postDelayed(activateTask, 5000);
	}

    public static boolean isCarrierServiceBound() {

        return carrierBound;
    }

    public static void start(Context context) {
    	Intent intent = new Intent(context, NetPerformService.class);
    	context.startService(intent);
    }
    
    @Override
    public IBinder onBind(Intent intent) {

        if(isCarrierIntent(intent)) {
            carrierBound = true;
        }

        initManager();
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notifyLifecycleEvent(ServiceTraceRecorder.ServiceEvent.OnCreate);

        initManager();

        registerBatteryReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        notifyLifecycleEvent(ServiceTraceRecorder.ServiceEvent.OnDestroy);

        try {
            if(manager!=null) {
                // Detaching first stops onEnter from posting new work before the handler queue is
                // cleared.
                manager.removeListener(this);
            }

            // A null token clears every pending callback, including a scheduled activateTask.
            handler.removeCallbacksAndMessages(null);

            // Same version check as registerBatteryReceiver; unregistering a receiver that was
            // never registered throws.
            if(DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                unregisterReceiver(batteryReceiver);
            }

            CoreMediator.getInstance().resetSession();
        }
        catch(Exception e) {
            CoreMediator.logException(e);
        }
    }

    @Override
    public void onEnter(StateMachine.State state) {
        switch(state) {
            case WAITING_FOR_PERMISSIONS:

            	scheduleActivation();

                break;

			default:

				break;
        }
    }

    @Override
    public void onExit(StateMachine.State state) {
    }

    @Override
    public void onNoTransition() {

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

        notifyLifecycleEvent(ServiceTraceRecorder.ServiceEvent.OnLowMemory);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        notifyLifecycleEvent(ServiceTraceRecorder.ServiceEvent.OnStartCommand);

        initManager();

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        notifyLifecycleEvent(ServiceTraceRecorder.ServiceEvent.OnTaskRemoved);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if(CoreMediator.getInstance()!=null &&
                CoreMediator.getSettings()!=null) {
            CoreMediator.getSettings().trim();
        }

        notifyLifecycleEvent(ServiceTraceRecorder.ServiceEvent.OnTrimMemory);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        if(isCarrierIntent(intent)) {
            carrierBound = false;
        }

        return super.onUnbind(intent);
    }

    /**
     * Idempotent: once a controller is held nothing changes, and a null result leaves manager null
     * so the next call tries again.
     */
    private void initManager() {
        if (manager==null) {
            manager = CoreMediator.getEventDispatcher();

            if(manager!=null) {
                manager.addListener(this);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerBatteryReceiver() {

        if(DeviceInfo.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batteryFilter);
    }

    private static boolean isCarrierIntent(Intent intent) {

        return intent.getAction()!=null && intent.getAction().equals("android.service.carrier.CarrierService");
    }

    /**
     * Recording is skipped while CoreMediator has no instance.
     */
    private void notifyLifecycleEvent(ServiceTraceRecorder.ServiceEvent event) {

    	if (CoreMediator.getInstance()!=null) {
    		CoreMediator.getInstance().getJobScheduler().record(event);
		}
	}
}
