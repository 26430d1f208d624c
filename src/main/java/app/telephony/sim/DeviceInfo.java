/*
 * Static power and screen queries, plus a per-instance display state that is kept both in a field
 * and in AppPrefs. isEnabled prefers the state given to setState and falls back to the power
 * check; isOn reads only the stored preference.
 */
package app.telephony.sim;

import android.annotation.TargetApi;
import android.view.Display;

import app.core.CoreMediator;
import app.event.monitor.DisplayStateObservable;
import app.prefs.AppPrefs;
import app.system.api.PowerProvider;

/** Screen state and display size queries */
public class DeviceInfo {

    private static final int sdkLevel = app.platform.services.DeviceInfo.getSdkVersion();
	private DisplayStateObservable.DisplayState state;

	/**
	 * On API level 20 or higher the result is the provider's interactive flag; below that it is
	 * the device-idle flag. Any exception, including a missing provider, yields false.
	 */
	public static boolean isBackgroundRestricted() {
        try {
			PowerProvider provider = app.platform.services.DeviceInfo.getPowerProvider();
            if (sdkLevel >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
				return isPowerSaveOn(provider); 
            }
            return provider.isDeviceIdleMode();
        }
        catch (Exception ex) {
            CoreMediator.logException(ex);
            return false;
        }
    }


    public static String getScreenSize() {
		
        Display display = app.platform.services.DeviceInfo.getDisplayProvider().getDisplay(Display.DEFAULT_DISPLAY);
        // Returns width and height joined by '#', e.g. "1080#1920".
        return display.getWidth() + "#" + display.getHeight();
    }
    
    
    public void setState(DisplayStateObservable.DisplayState state) {
		this.state = state;
		// The state is also stored so that isOn() can read it even on an instance where setState
		// was never called.
		AppPrefs.setDisplayState(state.getValue());
	}

	public boolean isEnabled() {
		return (state != null ? (state == DisplayStateObservable.DisplayState.STATE_ON) : isBackgroundRestricted());
	}

	public boolean isOn() {
		return (AppPrefs.getDisplayState() == DisplayStateObservable.DisplayState.STATE_ON.getValue());
	}

    @TargetApi(android.os.Build.VERSION_CODES.KITKAT_WATCH)
	private static boolean isPowerSaveOn(PowerProvider provider) {
		
		return provider.isInteractive();
	}
}
