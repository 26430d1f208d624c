package com.raltatia.datacollection.device;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Process;

import com.raltatia.datacollection.AppContextHolder;

/**
 * What the SDK may read on this device, from the permissions the app holds.
 */
public class DeviceCapabilities {
    public final PermissionChecker permissionChecker = new PermissionChecker();

    public boolean hasPermission(String permission) {
        return permissionChecker.checkPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasExplicitNetworkStatePermission() {
        return hasPermission(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public boolean canReadPhoneState() {
        return hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public boolean isLocationAvailable() {
        return isHighAccuracyAvailable() || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean isHighAccuracyAvailable() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Cell info needs a location permission.
     */
    public boolean isCellInfoAvailable() {
        return isLocationAvailable();
    }

    /**
     * The connected network and its scan results need the Wi-Fi state and a location permission.
     */
    public boolean isWifiAvailable() {
        return hasPermission(Manifest.permission.ACCESS_WIFI_STATE) && isLocationAvailable();
    }

    public boolean isAvailable() {
        return isLocationAvailable();
    }

    public static class PermissionChecker {
        public int checkPermission(String permission) {
            return AppContextHolder.context.checkPermission(permission, Process.myPid(), Process.myUid());
        }
    }

    public static final class LocationAvailabilityHolder {
        public static final DeviceCapabilities INSTANCE = new DeviceCapabilities();
    }
}
