/*
 * A long-running Android service that owns the Monitor and holds back its start until runtime
 * permissions are granted. onCreate registers one ServiceEventReceiver for screen, battery,
 * referrer, background-restriction and widget update broadcasts. It then either builds the Monitor
 * or records a waiting-for-permissions state. onStartCommand, and a handler message posted by
 * onPermissionsGranted, both lead into processStartCommand, which moves the service to the active
 * state and starts optional tracking. The static instance, serviceState and monitor are shared by
 * these paths, and the static lock guards Monitor creation and activation. onDestroy undoes the
 * setup: it cancels the tick alarm, unregisters the receiver, clears the handler and stops the
 * Monitor.
 */
package com.tm.monitoring;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.widget.Toast;

import com.tm.corelib.ErrorReporter;
import com.tm.permissions.PermissionChecker;
import com.tm.storage.prefs.Settings2;
import com.tm.util.Config;
import com.tm.util.DebugStats;
import com.tm.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TMService extends Service implements Handler.Callback {

    /**
     * Class-wide lock, so Monitor creation and the switch to the active state run one at a time
     * for every caller, including the static permission callback path.
     */
    private static final Object lock = new Object();

    /**
     * Set only in onCreate when the service is not disabled, and cleared in onDestroy; the static
     * helpers treat null as not running.
     */
    private static TMService instance = null;

    /**
     * Created in onCreate with this service as callback, so it runs on the thread that created the
     * service; onPermissionsGranted posts to it instead of doing the work on the caller's thread.
     */
    private Handler handler;

    public static boolean isRunning() {
        return instance != null;
    }

    public static boolean isWaitingForPermissions() {
        return instance != null && instance.serviceState == RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS;
    }

    /**
     * serviceState values are: unspecified before setup or after destroy, waiting while
     * permissions are missing, and active once processStartCommand has ramped up.
     */
    private static final int RO_SERVICE_STATE_UNSPECIFIED = 0;

    private static final int RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS = 1;

    private static final int RO_SERVICE_STATE_ACTIVE = 2;

    /**
     * Internal monitor instance
     */
    private Monitor monitor;

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            if (Log.enabled)
                Log.debug("TMService", "onCreate");

            // When disabled, nothing is set up: instance stays null, no handler or receiver
            // exists, and onStartCommand will stop the service.
            if (!Settings2.isDisabled()) {
                instance = this;
                handler = new Handler(this);

                //Register with android system
                IntentFilter filter = new IntentFilter("com.tm.widget.SrvUpdate");
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                filter.addAction("com.android.vending.INSTALL_REFERRER");
                filter.addAction("android.net.conn.RESTRICT_BACKGROUND_CHANGED");

                this.registerReceiver(receiver, filter);
                AppCore.core.stats.startTime = System.currentTimeMillis();
                AppCore.core.stats.startCount++;
                
                // A non-forced permission check; if permissions are missing, the Monitor is
                // deferred until onPermissionsGranted or a later start command.
                if(PermissionChecker.checkPermissions(false)) {
                	if (Log.enabled)
                        Log.debug("TMService", "onCreate: Init monitor since permissions have been granted.");
                    
                    initMonitor();
                }else {
                    if (Log.enabled)
                        Log.debug("TMService", "onCreate: goto RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS => Skip init of monitor due to missing permissions.");
                    
                    serviceState = RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS;
                }
            }
        } catch (Exception ex) {
            AppCore.handleException(ex);
        }
    }
    
    /**
     * Creates and registers the Monitor at most once, because the null check sits under the lock;
     * repeated calls from onCreate, processStartCommand and handleMessage do nothing more. If the
     * app version changed, update message 6 is sent with flag true right after creation.
     */
    private void initMonitor() {
    	synchronized (lock) {
    		if (monitor == null) {
                monitor = new Monitor();
                AppCore.core.registerMonitor(monitor);
                if (AppCore.hasVersionChanged()) {
                    Log.info("RO.Monitor.Version", "version code changed: send message");
                    monitor.sendUpdate(true, 6);
                }
            }
		}
    }
    
    private int serviceState = RO_SERVICE_STATE_UNSPECIFIED;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY remains the result only when the service is disabled or an exception
        // escapes; both permission branches return START_STICKY.
        int result = START_NOT_STICKY;
        try {
            if (Log.enabled)
                Log.debug("TMService", "onStartCommand");

            if (Settings2.isDisabled())
                TMService.this.stopSelf();
            else {
            	if(PermissionChecker.checkPermissions(false)) {
                    processStartCommand(intent);
                    result = START_STICKY;
            	}else {
            		if (Log.enabled)
                        Log.debug("TMService", "onStartCommand: goto RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS => Skip processOnStartCommand due to missing permissions.");
                    
                    serviceState = RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS;
                    result = START_STICKY;
            	}
            }
        } catch (Exception ex) {
            AppCore.handleException(ex);
        }
        return result;
    }
    
    private void processStartCommand(Intent intent) {
    	synchronized (lock) {
    		// Runs only while the service is not yet active; once it is active, later calls change
    		// nothing, including calls whose intent carries a tick. If a Monitor exists but is
    		// stopped, the service stays out of the active state. handleMessage passes a null
    		// intent, which skips the tick handling.
    		if(serviceState != RO_SERVICE_STATE_ACTIVE) {
    			if(monitor == null) {
    				initMonitor();
    			}else if(monitor.stopped) {
    				return;
    			}
    			if (Log.enabled)
                    Log.debug("TMService", "onStartCommand: goto RO_SERVICE_STATE_ACTIVE => ramped up.");
                
    			serviceState = RO_SERVICE_STATE_ACTIVE;
                
                if (Config.debugMode)
                    messenger = new Messenger(new MonitorMessenger(TMService.this));

                // A tick intent carries the extra RO.AMTick, the same extra onDestroy puts in the
                // intent it builds to cancel the alarm; each tick is forwarded to the Monitor and
                // counted in the alarm stats.
                if (intent != null) {
                    try {

                        if (Config.debugStats) {
                            DebugStats.record(2);
                        }

                        //Tick
                        String s = intent.getStringExtra("com.tm.widget.idIntent");
                        if (s != null && s.equals("RO.AMTick")) {
                            if (TMService.this.monitor != null) {
                                TMService.this.monitor.onAmTick();
                            }

                            AppCore.core.stats.lastAlarmTime = System.currentTimeMillis();
                            AppCore.core.stats.alarmCount++;
                        }
                    } catch (Exception ex) {
                        // Failures in tick handling are only counted in the debug stats, so
                        // activation still continues.
                        if (Config.debugStats) {
                            DebugStats.record(3);
                        }
                    }
                }
    			
                AppCore.core.stats.activeCount++;

                //Only start tracking if tmplus is allowed
                if(AppCore.getSettings().getBoolean("core.flag.tmplus", false)) {
                    AppCore.core.startPlus(); 
                }
                
                // The tracker, if present, is started on each activation; onDestroy stops it
                // directly only when no Monitor exists.
                if (AppCore.core.tracker != null) 
                    AppCore.core.tracker.start();
    		}
    	}
    }
    
    /**
     * Created only in debug mode during activation; onBind returns its binder.
     */
    private Messenger messenger;
    
    /**
     * The only message code handleMessage acts on; other codes are ignored but still reported as
     * handled.
     */
    static private final int MSG_PERMISSION_GRANTED = 101;  

    @Override
    public boolean handleMessage(Message msg) {
    	try {
			switch (msg.what) {
	    		case MSG_PERMISSION_GRANTED:
            		if (Log.enabled)
                        Log.debug("TMService", "permissionsGrantedStartMonitorIfSuspended()");

	                // The state is checked without the lock and then again inside it, because
	                // another path may activate or destroy the service between posting the message
	                // and handling it.
	                if(TMService.instance != null && TMService.instance.serviceState == RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS)
	                {
		                synchronized (lock) {
		                    if (TMService.instance != null && TMService.instance.serviceState == RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS) { 
		                    	
                                // initMonitor runs first so that processStartCommand finds a
                                // Monitor and does not return early.
                                TMService.instance.initMonitor();
                                TMService.instance.processStartCommand(null);
		                    }
		                }
	                }
    			break;
	    		default:
    			break;
			}
    		
		} catch (Exception e) {
			ErrorReporter.handleException(e);
		}
        return true;
    }
    
    public static void onPermissionsGranted() {
    	try {
	    	if (Log.enabled)
	            Log.debug("TMService", "onPermissionsGrantedHandleStartMonitor()");
	
	        // Posts only while the service is waiting and has a live handler; if the service is
	        // active, not created or already destroyed, the call does nothing.
	        if(TMService.instance != null && TMService.instance.serviceState == RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS && TMService.instance.handler != null)
	        	TMService.instance.handler.sendEmptyMessage(MSG_PERMISSION_GRANTED);
    	} catch (Exception ex) {
            AppCore.handleException(ex);
        }
    }
    
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Reset first so that isRunning and isWaitingForPermissions report false and the
            // receiver handles only referrer broadcasts from here on.
            serviceState = RO_SERVICE_STATE_UNSPECIFIED;
            instance = null;

            try {
                //Remove AM
                Context ctx = getApplicationContext();
                AlarmManager s = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(ctx, TMService.class);
                intent.putExtra("com.tm.widget.idIntent", "RO.AMTick");
                // PendingIntent matching ignores extras, so a service intent for this class with
                // request code 0 equals any PendingIntent built the same way; cancelling it
                // removes an alarm set with that PendingIntent.
                PendingIntent pi = PendingIntent.getService(ctx, 0, intent, 0);
                if (pi != null)
                    s.cancel(pi);
            }catch(Exception ex) {
            	
            }
            
            if (Log.enabled)
                Log.debug("TMService", "onDestroy: goto RO_SERVICE_STATE_UNSPECIFIED");

            // unregisterReceiver throws if the receiver was never registered, as when the service
            // was disabled in onCreate; the exception is swallowed so that cleanup continues.
            try {
            	// unregister
            	TMService.this.unregisterReceiver(receiver);
            }catch(Exception ex) {
            	
            }

            try {
	            if (handler != null){
	                // Dropping the queued messages keeps a pending permission-granted message from
	                // running after destroy.
	                handler.removeCallbacksAndMessages(null);
	                handler = null;
	            }
            } catch (Exception ex) {
            }
            
            //Stop monitor in any way
            if (monitor != null) {
            	try {
            		// The Monitor is stopped through its own handler with message 18; only when
            		// there is no Monitor is the tracker stopped here directly.
            		monitor.handler.sendEmptyMessage(18);
            	}catch(Exception ex) {
            		
            	}
            	monitor = null;
            }else {
            	if (AppCore.core.tracker != null) 
                    AppCore.core.tracker.stop(); 
            }

            AppCore.core.stats.stopTime = System.currentTimeMillis();
            AppCore.core.stats.stopCount++;
        } catch (Exception ex) {
            AppCore.handleException(ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            // Outside debug mode null is returned, so binding is refused; if messenger was never
            // created, the call throws, the exception is handled, and null is returned as well.
            if (Config.debugMode) {
                Toast.makeText(getApplicationContext(), "binding", Toast.LENGTH_SHORT).show();
                return this.messenger.getBinder();
            }
        } catch (Exception ex) {
            AppCore.handleException(ex);
        }
        return null;
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
            if (Log.enabled)
                Log.debug("TMService", "TMService:onLowMemory()");
        } catch (Exception ex) {
            AppCore.handleException(ex);
        }
    }

    /**
     * A single instance per service, so the same object is registered in onCreate and unregistered
     * in onDestroy.
     */
    final ServiceEventReceiver receiver = new ServiceEventReceiver();

    final class ServiceEventReceiver extends BroadcastReceiver {

    	/**
    	 * elapsedRealtime of the last permission check made through requestThrottledUpdate; it
    	 * starts at 0.
    	 */
    	public long lastUpdate;
    	
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (Log.enabled)
                    Log.verbose("TMService", "OnReceive: " + action);

                // Referrer broadcasts are handled in every state and stored after URL decoding. A
                // missing extra is ignored. A malformed escape makes decode throw
                // IllegalArgumentException, which the outer catch handles, so nothing is stored.
                if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
                    String referrer = intent.getStringExtra("referrer");
                    if (referrer == null) {
                        return;
                    }

                    String ref = "malformed";
                    try {
                        ref = URLDecoder.decode(referrer, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    Settings2.setReferrer(ref);
                    Log.info(getClass().getSimpleName(), "referrer::" + ref);
                    return;

                } else if(serviceState == RO_SERVICE_STATE_WAITING_FOR_PERMISSIONS) {
                	// While the service waits, every other registered broadcast asks for a forced
                	// permission check, at most once per 2 seconds.
                	requestThrottledUpdate(true, 2000);
                	return;
                }else if(serviceState == RO_SERVICE_STATE_ACTIVE && monitor != null && !monitor.stopped) {
	                // Monitor callbacks run only while the service is active and its Monitor is
	                // running; in any other state these broadcasts are dropped. Battery changes
	                // also ask for a non-forced permission check, at most once per 20 seconds.
	                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
	                    TMService.this.monitor.onBatteryChanged(intent);
	                    requestThrottledUpdate(false, 20000);
	                    return;
	                } else if ("com.tm.widget.SrvUpdate".equals(action)) {
	                    // Widget update requests are forwarded as message 12 to the Monitor's
	                    // handler.
	                    TMService.this.monitor.handler.sendEmptyMessage(12);
	                    return;
	                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
	                    TMService.this.monitor.onScreenOff();
	                    return;
	                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
	                    TMService.this.monitor.onScreenOn();
	                    return;
	                }
	                else if ("android.net.conn.RESTRICT_BACKGROUND_CHANGED".equals(action)) {
	                    Monitor current = TMService.this.monitor;
	                    // networkMonitor may be absent, in which case the background-restriction
	                    // change is ignored.
	                    if (current.networkMonitor != null) {
	                        current.networkMonitor.refresh();
	                    }
	                }
                }
            } catch (Exception ex) {
                AppCore.handleException(ex);
            }
        }

        //interval in ms
        private void requestThrottledUpdate(boolean force, long interval){

            //In case interval is too short, force it up.
            if( interval < 2000 ) interval = 2000;

            // Elapsed realtime does not follow wall-clock changes. Example with interval 20000 and
            // lastUpdate 5000: at now 20000 the duration is 15000, not above the interval, so
            // nothing happens. At now 25001 it is 20001, so lastUpdate becomes 25001 and
            // permissions are checked. With lastUpdate at 0, the first call passes once uptime
            // exceeds the interval.
            long now = SystemClock.elapsedRealtime();
            long duration = Math.abs(now - lastUpdate);

            if(duration > interval) {
                lastUpdate = now;
                PermissionChecker.checkPermissions(force);
            }
        }
    }
}
