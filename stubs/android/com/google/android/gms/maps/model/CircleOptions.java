// Stand-in for Google Maps' CircleOptions (play-services-maps needs Google Play services).
package com.google.android.gms.maps.model;

/**
 * The fields are package-visible so that Circle can copy the centre and radius.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth = 10;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
