// Stand-in for the Google Maps Android API (it needs Google Play services, which no machine here has).
// Only the members this app calls; the map keeps what is added so that a run can read what was plotted.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Either a default marker of a hue, or a bitmap. */
public final class BitmapDescriptor {
    /**
     * Readable here; the real descriptor exposes neither.
     */
    public final float hue;
    public final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }
}
