// Stand-in for the Google Maps SDK's GoogleMap (see README): it keeps its markers, camera and padding, and
// click() delivers a tap from the run as a gesture start and a map click, as a finger on the real map would.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private final int[] padding = new int[4];
    private boolean myLocation;
    private OnCameraMoveStartedListener moveStarted;
    private OnMapClickListener click;

    GoogleMap() {}

    public UiSettings getUiSettings() { return uiSettings; }
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom;
    }
    public int[] getPadding() { return padding.clone(); }
    public boolean isMyLocationEnabled() { return myLocation; }
    /**
     * Needs no location permission, unlike the SDK, which throws SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { moveStarted = l; }
    public void setOnMapClickListener(OnMapClickListener l) { click = l; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(markers, options);
        markers.add(m);
        return m;
    }
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public void moveCamera(CameraUpdate update) { camera = update.apply(camera); }
    /**
     * The camera jumps at once and onFinish runs before returning, unlike the SDK, which animates
     * over durationMs and calls back later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (moveStarted != null) moveStarted.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        camera = update.apply(camera);
        if (callback != null) callback.onFinish();
    }
    public CameraPosition getCameraPosition() { return camera; }

    public void click(LatLng point) {
        if (moveStarted != null) moveStarted.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        if (click != null) click.onMapClick(point);
    }
}
