package app.platform.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import app.system.api.LocationProvider;

import java.util.List;

/**
 * {@link LocationProvider} on the platform's LocationManager (the caller holds the location
 * permission the provider needs).
 */
@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
class LocationDataProvider implements LocationProvider {

    private final LocationManager manager;

    LocationDataProvider(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public GpsStatus getGpsStatus(GpsStatus gpsStatus) {
        return manager.getGpsStatus(gpsStatus);
    }

    @Override
    public Location getLastKnownLocation(String provider) {
        return manager.getLastKnownLocation(provider);
    }

    @Override
    public List<String> getAllProviders() {
        return manager.getAllProviders();
    }

    @Override
    public void addGpsStatusListener(GpsStatus.Listener listener) {
        manager.addGpsStatusListener(listener);
    }

    @Override
    public void removeLocationUpdates(LocationListener listener) {
        manager.removeUpdates(listener);
    }

    @Override
    public void requestLocationUpdates(String provider, long minTime, float minDistance,
                                       LocationListener locationListener) {
        manager.requestLocationUpdates(provider, minTime, minDistance, locationListener,
                Looper.getMainLooper());
    }

    @Override
    public void removeGpsStatusListener(GpsStatus.Listener listener) {
        manager.removeGpsStatusListener(listener);
    }

    @Override
    public boolean isProviderEnabled(String provider) {
        return manager.isProviderEnabled(provider);
    }
}
