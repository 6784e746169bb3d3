// Stand-in for the Google Maps SDK (see README).
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * The compass starts off here, while the SDK enables it by default.
     */
    private boolean zoomControls, compass, myLocationButton = true;

    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
}
