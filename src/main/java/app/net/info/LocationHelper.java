package app.net.info;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import app.core.CoreMediator;
import app.flags.FeatureFlags;
import app.platform.services.DeviceInfo;
import app.system.api.LocationProvider;
import app.system.api.TelephonyProvider;

import com.tm.netperform.Logger;

import java.util.Date;
import java.util.List;

public class LocationHelper {

    private static final int TWO_MINUTES_MS = 1000 * 60 * 2;

    /**
     * Determine the provider type for a given location
     *
     * @param location Location to determine the provider for
     * @return Provider type (1 without provider, 2 network, 3 gps, 4 passive, 5 fused,
     * 0 any other provider)
     */
    public static byte getProviderType(Location location) {
        // The location must not be null.
        if (location.getProvider() == null) {
            return 1;
        } else if (location.getProvider().equals("network")) {
            return 2;
        } else if (location.getProvider().equals("gps")) {
            return 3;
        } else if (location.getProvider().equals("passive")) {
            return 4;
        } else if (location.getProvider().equals("fused")) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Determines the best locations by checking all possible sources and choosing the best
     * based on provider type and age of the location.<br>
     * If no enabled provider type is available <code>null</code> will me returned.
     *
     * @return Best location
     */
    public static Location getBestLocation() {
        final FeatureFlags flags = CoreMediator.getFeatureFlags();
        // With all three location flags off, no location is returned even if one exists.
        if (!flags.getLocationGpsEnabled() && !flags.getLocationWifiEnabled()
                && !flags.getLocationCellEnabled()) {
            return null;
        }

        Location location = CoreMediator.getInstance().getEnvironment().getLastLocation();
        Location locationBuffered = getLastKnownLocation();
        // The environment location is kept only when it beats the last known fix. Otherwise the
        // buffered fix is returned, which may itself be null.
        if (!isBetterLocation(location, locationBuffered)) {
            location = locationBuffered;
        }

        return location;
    }

    /**
     * Returns the most recent location from all available providers
     *
     * @return Best location by age, <code>null</code> if no location is available
     */
    private static Location getLastKnownLocation() {
        final LocationProvider locationProvider = DeviceInfo.getLocationProvider();
        if (locationProvider == null) {
            return null;
        }
        Location location = null;
        final List<String> providers = locationProvider.getAllProviders();
        // Picks the newest fix by timestamp among providers allowed by the feature flags, ignoring
        // accuracy. A provider that throws is logged and skipped.
        for (String provider : providers) {
            try {
                final Location loc = locationProvider.getLastKnownLocation(provider);
                final boolean isAvailable = loc != null && isProviderEnabled(loc.getProvider());
                if (isAvailable) {
                    Logger.log(LocationHelper.class,
                            "getLastKnownLocation[prv=" + provider + "]: " + new Date(loc.getTime()));

                    if (location == null || loc.getTime() > location.getTime()) {
                        location = loc;
                    }
                } else {
                    Logger.log(LocationHelper.class, "getLastKnownLocation[prv=" + provider + "]: null");
                }
            } catch (Exception ex) {
                CoreMediator.logException(ex);
                Logger.log(LocationHelper.class, "getLastKnownLocation[prv=" + provider + "]: " + ex.toString());
            }
        }
        return location;
    }

    /**
     * Determines the best possible country code based on a geocoded location or the current network
     * operator.
     *
     * @return Country code based on location or operator, <code>null</code> if no country code was found.
     */
    public static String getCountryCode() {
        String countryCode = null;

        final Location location = getBestLocation();
        if (location != null) {
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();

            // Any geocoder failure leaves the country code null, so the telephony fallback below
            // is used. The fallback also runs when the address has no country code.
            try {
                Geocoder geocoder = new Geocoder(CoreMediator.getContext());
                List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
                if (list != null && list.size() > 0) {
                    Address address = list.get(0);
                    if (address != null) {
                        countryCode = address.getCountryCode();
                    }
                }
            } catch (Exception ex) {
                // Cannot get current country with this location
            }
        }

        // Fall back to the telephony provider on missing country
        if (countryCode == null) {
            try {
                TelephonyProvider tp = DeviceInfo.getTelephonyProvider();
                if (tp != null) {
                    countryCode = tp.getNetworkCountryIso();
                }
            } catch (Exception ex) {
                CoreMediator.logException(ex);
            }
        }
        return countryCode;
    }

    /**
     * Determine the age of a given location.
     *
     * @param location Location
     * @return Age in seconds
     */
    public static long getLocationAgeSeconds(Location location) {
        long locationAge = 0;
        if (location != null) {
            long currentTimeMillis = Clock.now();
            long locationTime = location.getTime();
            // abs makes a timestamp in the future count as a positive age. Example: 90500 ms gives
            // 90 s. A null location gives 0.
            locationAge = Math.abs(currentTimeMillis - locationTime) / 1000;
        }
        return locationAge;
    }
    /**
     * Determines if the given provided is enabled in the settings.<br>
     * A passive or missing provider is allowed if either GPS or WiFi location is enabled.
     *
     * @param provider Location provider name to check
     * @return <code>true</code> if the provider is enabled, else <code>false</code>.
     */
    public static boolean isProviderEnabled(String provider) {
        final FeatureFlags flags = CoreMediator.getFeatureFlags();
        final Boolean gpsEnabled = flags.getLocationGpsEnabled();
        final Boolean wifiEnabled = flags.getLocationWifiEnabled();
        // A null or passive provider passes if either GPS or Wi-Fi location is enabled. Names
        // other than gps and network, such as fused, always pass. The cell flag is not consulted
        // here.
        if (provider == null || provider.equals("passive")) {
            return gpsEnabled || wifiEnabled;
        } else if (provider.equals("gps")) {
            return gpsEnabled;
        } else if (provider.equals("network")) {
            return wifiEnabled;
        }

        return true;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new
     * one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null && currentBestLocation == null) {
            return false;
        } else if (location != null && currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        } else if (location == null && currentBestLocation != null) {
            return false;
        }

        try {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();

            // Time outweighs accuracy: a fix more than two minutes newer always wins, and one more
            // than two minutes older always loses.
            if (timeDelta > TWO_MINUTES_MS) {
                // If it's been more than two minutes since the current location, use the new
                // location
                // because the user has likely moved
                return true;
            } else if (timeDelta < -1 * TWO_MINUTES_MS) {
                // If the new location is more than two minutes older, it must be worse
                return false;
            }

            float locAcc = location.getAccuracy();
            float currentBestAcc = currentBestLocation.getAccuracy();

            final boolean hasAccuracy =
                    location.hasAccuracy() && locAcc > 0;
            final boolean currentBestHasAccuracy =
                    currentBestLocation.hasAccuracy() && currentBestAcc > 0;

            if (!hasAccuracy && !currentBestHasAccuracy) {
                // Location has no accuracy information
                return (timeDelta > 0);
            } else if (hasAccuracy && !currentBestHasAccuracy) {
                return true;
            } else if (!hasAccuracy) {
                return false;
            }

            // A smaller radius is better. The new fix wins when its accuracy is below a quarter of
            // the current one. The difference is truncated toward zero, so with a current accuracy
            // of 40 m, a new one of 9 m wins, 10.5 m ties and falls back to time, and 20 m loses.
            int accuracyDelta = (int) (locAcc - (currentBestAcc / 4.0f));
            if (accuracyDelta < 0) {
                return true;
            } else if (accuracyDelta == 0) {
                return timeDelta > 0;
            }
        } catch (Exception ex) {
            CoreMediator.logException(ex);
        }

        // Reached after an accuracy loss or any exception.
        return false;
    }
}
