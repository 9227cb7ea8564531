// Stand-in for Google Maps' Projection (play-services-maps needs Google Play services): Web Mercator with 256 dp
// tiles, the camera target at the centre of the map view.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final View view;
    private final LatLng target;
    private final float zoom;

    Projection(View view, LatLng target, float zoom) {
        this.view = view;
        this.target = target;
        this.zoom = zoom;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = worldSize(view, zoom);
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        return new Point((int) Math.round((x(location) - x(target)) * scale + width / 2.0),
                (int) Math.round((y(location) - y(target)) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = worldSize(view, zoom);
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        double x = x(target) + (point.x - width / 2.0) / scale;
        return new LatLng(latitude(y(target) + (point.y - height / 2.0) / scale), x * 360 - 180);
    }

    /** Width of the whole world in pixels at this zoom. */
    static double worldSize(View view, float zoom) {
        float density = view == null ? 1 : view.getResources().getDisplayMetrics().density;
        return 256 * density * Math.pow(2, zoom);
    }

    /** Mercator x and y as fractions of the world, 0 at the west edge and at the top. */
    static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
