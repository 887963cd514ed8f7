/*
 * Stand-in for Google Maps' CameraUpdate (the map renderer needs Play services on a device): the
 * target and zoom that the camera moves to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
