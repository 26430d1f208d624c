/*
 * Abstracts location access: last known fixes, the provider list and whether a provider is
 * enabled, update requests and removal through a LocationListener, and GPS status listeners and
 * snapshots.
 */
package app.system.api;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

import java.util.List;

public interface LocationProvider {

    GpsStatus getGpsStatus(GpsStatus gpsStatus);

    Location getLastKnownLocation(String provider);

    List<String> getAllProviders();

    void addGpsStatusListener(GpsStatus.Listener listener);

    void removeLocationUpdates(LocationListener listener);

    /**
     * minTime and minDistance are passed along with the provider name as the update thresholds.
     */
    void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener locationListener);

    void removeGpsStatusListener(GpsStatus.Listener listener);

    boolean isProviderEnabled(String provider);
}
