// Stand-in for the Google Maps Android API (it needs Google Play services, which no machine here has).
// Only the members this app calls; the map keeps what is added so that a run can read what was plotted.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private String title;
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        title = options.title;
        position = options.position;
        icon = options.icon;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public LatLng getPosition() { return position; }

    /** The default marker's hue, or NaN for a bitmap icon or none. */
    public float getHue() { return icon == null ? Float.NaN : icon.hue; }

    /**
     * The real Marker offers no way to read its icon.
     */
    public boolean hasBitmapIcon() { return icon != null && icon.bitmap != null; }

    public void remove() { owner.remove(this); }
}
