// Stand-in for Google Maps' CameraPosition (play-services-maps needs Google Play services): where the stand-in
// GoogleMap's camera points, so a run can read back what moveCamera/animateCamera did.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
