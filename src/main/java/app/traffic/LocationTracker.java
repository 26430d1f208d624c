/*
 * Listens for Android location fixes, keeps the latest one from an enabled provider and forwards
 * it to the core's location trace. startUpdates or startProviderUpdates register this listener
 * with the device location provider. onLocationChanged stores each fix and unregisters the
 * listener once a fix ends the search. Exceptions from the provider are logged through
 * CoreMediator rather than thrown.
 */
package app.traffic;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.core.CoreMediator;
import app.core.RoMonitor;
import app.net.info.LocationHelper;
import app.net.info.NetworkHelper;
import app.platform.services.DeviceInfo;
import app.system.api.LocationProvider;

public class LocationTracker implements LocationListener {
    
    private Location lastLocation = null;
    /**
     * Set by startUpdates; while false, any fix stops the updates after it is handled.
     */
    private boolean gpsEnabled = false;

    public LocationTracker(Context contect) {
        super();
    }

    /**
     * @return the lastLocation
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    public void stopUpdates() {
	    try {
            DeviceInfo.getLocationProvider().removeLocationUpdates(this);
	    } catch (Exception e) {
	        CoreMediator.logException(e);
	    }
    }

	@Override
	public void onLocationChanged(Location pLocation) {
		try {
		    // Stops when GPS was not requested or the fix is not from the network provider. A
		    // network fix ends the search only when its reported accuracy is 100 metres or better;
		    // otherwise GPS keeps running.
		    if (!gpsEnabled || pLocation == null || !"network".equals(pLocation.getProvider())) {
		        stopUpdates();
		    }
			else if (pLocation.hasAccuracy() && pLocation.getAccuracy() <= 100.0F) {
                stopUpdates();
            }
			// The fix is still stored and forwarded after stopUpdates, as long as its provider is
			// enabled.
			if (pLocation != null && LocationHelper.isProviderEnabled(pLocation.getProvider())) {
			    lastLocation = pLocation;
			    RoMonitor core = CoreMediator.getCore();
			    if (core != null) {
			        LocationTrace tracker = core.getLocationTracker();
			        if (tracker != null) {
		                tracker.addLocation(pLocation);
	                }
	            }
	        }
	    } catch (Exception e) {
	        CoreMediator.logException(e);
	    }
	}

	public void startUpdates(int pProvider) {
        try {
            LocationProvider location = DeviceInfo.getLocationProvider();
            // Bit 1 selects network and bit 2 GPS. For example, pProvider 3 with both enabled and
            // Wi-Fi connected requests only network and leaves gpsEnabled false.
            boolean isNetworkEnabled = (pProvider & 1) != 0 && location.isProviderEnabled("network");
            boolean isGpsEnabled = (pProvider & 2) != 0 && location.isProviderEnabled("gps");
            if (isNetworkEnabled && NetworkHelper.isWifiConnected()) {
                isGpsEnabled = false;
            }
            gpsEnabled = isGpsEnabled;
            if (isNetworkEnabled) {
                location.requestLocationUpdates("network", 0L, 0.0F, this);
            }
            if (isGpsEnabled) {
                location.requestLocationUpdates("gps", 0L, 0.0F, this);
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
			
	}

	/**
     * Clears the last location and requests updates from the given provider if it is enabled.
     */
    public void startProviderUpdates(final String pProvider) {
        lastLocation = null;
        try {
            LocationProvider location = DeviceInfo.getLocationProvider();
            if(location.isProviderEnabled(pProvider)){
                location.requestLocationUpdates(pProvider, 0L, 0.0F, this);
            }
        } catch (Exception e) {
            CoreMediator.logException(e);
        }
            
    }

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	
}
