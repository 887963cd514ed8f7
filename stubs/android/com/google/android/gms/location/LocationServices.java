/*
 * Stand-in for Play services' LocationServices (the fused location provider is a device service of
 * Play services): hands out a client over Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
