/*
 * Tracks the mobile data state through restrict-background change callbacks. The constructor
 * registers this object with the request cache and then refreshes once, so the state is filled in
 * before the first callback arrives. Below API level 24 the state stays UNKNOWN, and both
 * isDataEnabled and isConnected return false.
 */
package app.telephony.sim;

import android.annotation.TargetApi;
import android.os.Build;

import app.core.CoreMediator;
import app.event.monitor.RestrictBackgroundListener;
import app.platform.services.DeviceInfo;
import app.platform.services.NetworkStates;
import app.system.api.ConnectivityProvider;

public class MobileDataMonitor implements RestrictBackgroundListener {

	private NetworkStates.DataState state = NetworkStates.DataState.UNKNOWN;

	
	public MobileDataMonitor() {
		registerListener();
		onRestrictBackgroundChanged();
	}
	
	
	private void registerListener() {
		CoreMediator.getInstance().getRequestCache().addListener(this);
	}
	
	public int getState() {
		return state.getValue();
	}

	@TargetApi(Build.VERSION_CODES.N)
	public boolean isDataEnabled() {
		try {
			if(DeviceInfo.getSdkVersion() < Build.VERSION_CODES.N) {
				return false;
			}
			return (DeviceInfo.getConnectivityProvider().isActiveNetworkMetered() && 
					state == NetworkStates.DataState.ENABLED);
		}
		catch(Exception ex) {
			CoreMediator.logException(ex);		
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.N)
	public boolean isConnected() {
		try {
			if(DeviceInfo.getSdkVersion() < Build.VERSION_CODES.N) {
				return false;
			}
			ConnectivityProvider cp = DeviceInfo.getConnectivityProvider();
			if(cp != null) {
				return cp.isActiveNetworkMetered();
			}
		}
		catch(Exception ex) {
			CoreMediator.logException(ex);		
		}
		return false;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.N)
	public void onRestrictBackgroundChanged() {
		try {
			if(DeviceInfo.getSdkVersion() < Build.VERSION_CODES.N) {
				return;
			}
			ConnectivityProvider cp = DeviceInfo.getConnectivityProvider();
			if(cp != null) {
				state = cp.getNetworkStateSource();
			}
		}
		catch(Exception ex) {
			CoreMediator.logException(ex);		
		}
	}
}
