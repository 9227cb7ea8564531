/*
 * Holds one circular geofence's id, centre, radius, expiry duration and transition types in final
 * fields, and builds a Play services Geofence from them on demand in toGeofence. The getters
 * expose only id, centre and radius, so expiry and transition types leave this object only inside
 * the built Geofence.
 */
package melsara.android.chalk.mainlib;

import com.google.android.gms.location.Geofence;

/**
 * One circular geofence as stored by ChalkGeofenceStore2, turned into a Play services Geofence
 * when it is registered.
 */
public class SimpleGeofence {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionType;

    public SimpleGeofence(String id, double latitude, double longitude, float radius,
                          long expirationDuration, int transitionType) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Each call builds a new Geofence whose request id is the stored id, so a geofence reported by
     * Play services can be matched back to this object through getId.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expirationDuration)
                .build();
    }
}
