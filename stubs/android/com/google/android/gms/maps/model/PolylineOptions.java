// Stand-in for Google Maps' PolylineOptions (play-services-maps needs Google Play services).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends each iterated point in order, for Polyline to copy.
 */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) {
            this.points.add(p);
        }
        return this;
    }
}
