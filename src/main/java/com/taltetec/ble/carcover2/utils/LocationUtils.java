/*
 * Reads the platform's cached last-known location without requesting updates, so the result can be
 * old, or null on a device that has no recent fix.
 */
package com.taltetec.ble.carcover2.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 系统定位
 */
public class LocationUtils {

    private LocationManager locationManager;

    private LocationUtils(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each call builds a new instance for the context given.
     */
    public static LocationUtils getInstance(Context context) {
        return new LocationUtils(context);
    }

    /**
     * The platform's last known location from GPS, else from the network; null without either.
     */
    @SuppressLint("MissingPermission")
    public Location showLocation() {
        // Without location permission the platform throws SecurityException; the lint check is
        // suppressed, so callers must hold the permission first.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }
}
