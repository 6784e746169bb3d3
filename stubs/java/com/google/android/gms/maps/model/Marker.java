// Stand-in for the Google Maps SDK (see README): a marker on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> onMap;
    private final MarkerOptions options;

    public Marker(List<Marker> onMap, MarkerOptions options) { this.onMap = onMap; this.options = options; }

    public LatLng getPosition() { return options.getPosition(); }
    public String getTitle() { return options.getTitle(); }
    /** The default marker's hue, or HUE_RED when none was given. */
    public float getHue() { return options.getIcon() == null ? BitmapDescriptorFactory.HUE_RED : options.getIcon().hue; }
    public void showInfoWindow() {}
    public void remove() { onMap.remove(this); }
}
