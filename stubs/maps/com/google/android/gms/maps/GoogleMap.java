// Stand-in for the Google Maps Android API (it needs Google Play services, which no machine here has).
// Only the members this app calls; the map keeps what is added so that a run can read what was plotted.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private LatLng cameraTarget;

    public UiSettings getUiSettings() { return uiSettings; }

    /**
     * Does nothing here, while the real map turns on its my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {}

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    /**
     * Always 21 here; the real map's maximum depends on map type and place.
     */
    public float getMaxZoomLevel() { return 21f; }

    /** What a tap on the marker does: the app's listener, if one is set. */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public LatLng getCameraTarget() { return cameraTarget; }
}
