// Stand-in for the Google Maps Android API (it needs Google Play services, which no machine here has).
// Only the members this app calls; the map keeps what is added so that a run can read what was plotted.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;

    public Circle(List<Circle> owner) {
        this.owner = owner;
    }

    public void remove() { owner.remove(this); }
}
