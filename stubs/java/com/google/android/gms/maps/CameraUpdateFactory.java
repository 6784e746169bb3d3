// Stand-in for the Google Maps SDK (see README).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    /**
     * Needs no Maps initialization, unlike the SDK factory.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom, null); }
    public static CameraUpdate newCameraPosition(CameraPosition position) { return new CameraUpdate(null, 0f, position); }
}
