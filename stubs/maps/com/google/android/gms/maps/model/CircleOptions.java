// Stand-in for the Google Maps Android API (it needs Google Play services, which no machine here has).
// Only the members this app calls; the map keeps what is added so that a run can read what was plotted.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    /**
     * Each setter drops its value, unlike the real options.
     */
    public CircleOptions center(LatLng center) { return this; }

    public CircleOptions radius(double radius) { return this; }

    public CircleOptions fillColor(int color) { return this; }

    public CircleOptions strokeColor(int color) { return this; }

    public CircleOptions strokeWidth(float width) { return this; }
}
