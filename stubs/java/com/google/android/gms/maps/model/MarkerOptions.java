// Stand-in for the Google Maps SDK (see README).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    /**
     * A null position is simply stored in this stub, unlike the Maps SDK, which throws
     * IllegalArgumentException.
     */
    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public BitmapDescriptor getIcon() { return icon; }
}
