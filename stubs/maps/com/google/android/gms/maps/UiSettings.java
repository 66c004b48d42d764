// Stand-in for the Google Maps Android API (it needs Google Play services, which no machine here has).
// Only the members this app calls; the map keeps what is added so that a run can read what was plotted.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Every setter ignores its argument, unlike the real map's settings.
     */
    public void setAllGesturesEnabled(boolean enabled) {}
    public void setZoomControlsEnabled(boolean enabled) {}
    public void setCompassEnabled(boolean enabled) {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
    public void setMapToolbarEnabled(boolean enabled) {}
}
