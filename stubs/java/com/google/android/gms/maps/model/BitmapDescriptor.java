// Stand-in for the Google Maps SDK (see README): only default markers, told apart by hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) { this.hue = hue; }
}
