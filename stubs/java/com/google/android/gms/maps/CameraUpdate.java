// Stand-in for the Google Maps SDK (see README): a camera move, applied to the map's current position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final CameraPosition whole;

    CameraUpdate(LatLng target, float zoom, CameraPosition whole) { this.target = target; this.zoom = zoom; this.whole = whole; }

    CameraPosition apply(CameraPosition current) {
        return whole != null ? whole : new CameraPosition(target, zoom, current.tilt, current.bearing);
    }
}
