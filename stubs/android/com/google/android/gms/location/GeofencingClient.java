// Stand-in for Google Play services' GeofencingClient: the real one has Google Play services watch the fences.
// This one keeps the fences and listens to the device's LocationManager through the stand-in
// FusedLocationProviderClient; when a fix enters or leaves fences it sends their PendingIntent with the
// transition and the fence ids, which GeofencingEvent.fromIntent reads back. Dwell is not reported.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        final int initialTrigger;
        final long expiresAt;
        Boolean inside;

        Fence(Geofence geofence, PendingIntent intent, int initialTrigger) {
            this.geofence = geofence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
            expiresAt = geofence.expirationMillis < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + geofence.expirationMillis;
        }
    }

    private final Context context;
    private final FusedLocationProviderClient locations;
    private final List<Fence> fences = new ArrayList<>();

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        locations = new FusedLocationProviderClient(context);
    }

    /** A fence with the id of one already added replaces it. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        for (Geofence g : request.geofences) {
            fences.removeIf(f -> f.geofence.requestId.equals(g.requestId));
            fences.add(new Fence(g, intent, request.initialTrigger));
        }
        locations.listen(this, new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 0).build(),
                this::check, Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    private void check(Location location) {
        fences.removeIf(f -> f.expiresAt <= SystemClock.elapsedRealtime());
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        float[] distance = new float[1];
        for (Fence f : fences) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    f.geofence.latitude, f.geofence.longitude, distance);
            boolean inside = distance[0] <= f.geofence.radius;
            // The first fix reports only what the initial trigger asks for; INITIAL_TRIGGER_ENTER/EXIT have the
            // same values as the ENTER/EXIT transitions.
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (f.inside == null) {
                transition &= f.initialTrigger;
            } else if (f.inside == inside) {
                transition = 0;
            }
            f.inside = inside;
            if ((transition & f.geofence.transitionTypes) != 0) {
                (inside ? entered : exited).computeIfAbsent(f.intent, k -> new ArrayList<>()).add(f.geofence.requestId);
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    private void send(Map<PendingIntent, ArrayList<String>> byIntent, int transition) {
        for (Map.Entry<PendingIntent, ArrayList<String>> e : byIntent.entrySet()) {
            Intent extras = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, e.getValue());
            try {
                e.getKey().send(context, 0, extras);
            } catch (PendingIntent.CanceledException gone) {
                // As with the real service, fences whose PendingIntent was cancelled are dropped.
                fences.removeIf(f -> f.intent == e.getKey());
            }
        }
    }
}
