// Stand-in for Google Play services' FusedLocationProviderClient: the real one asks Google Play services for
// fused fixes. This one hands on to the device's android.location.LocationManager (which Robolectric drives):
// it listens to the fused provider when the device has one, otherwise to GPS and network, whatever the priority.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class FusedLocationProviderClient {
    /** Registrations by the caller's callback or listener, so any client can remove them, as with the real one. */
    private static final Map<Object, android.location.LocationListener> registered = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        listen(callback, request, l -> callback.onLocationResult(LocationResult.create(Collections.singletonList(l))), looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        stop(callback);
        return Tasks.forResult(null);
    }

    /** The newest fix any provider still holds, or null. */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : providers()) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        return Tasks.forResult(last);
    }

    /** The next fix; cancelling the token cancels the task and stops listening. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> source = token == null ? new TaskCompletionSource<>() : new TaskCompletionSource<>(token);
        Object key = new Object();
        listen(key, new LocationRequest.Builder(priority, 0).build(), l -> {
            stop(key);
            source.trySetResult(l);
        }, Looper.getMainLooper());
        if (token != null) {
            token.onCanceledRequested(() -> stop(key));
        }
        return source.getTask();
    }

    void listen(Object key, LocationRequest request, Consumer<Location> sink, Looper looper) {
        stop(key);
        android.location.LocationListener listener = sink::accept;
        for (String provider : providers()) {
            manager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, listener, looper);
        }
        synchronized (registered) {
            registered.put(key, listener);
        }
    }

    void stop(Object key) {
        android.location.LocationListener listener;
        synchronized (registered) {
            listener = registered.remove(key);
        }
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }

    private List<String> providers() {
        List<String> all = manager.getAllProviders();
        List<String> use = new ArrayList<>();
        if (all.contains(LocationManager.FUSED_PROVIDER)) {
            use.add(LocationManager.FUSED_PROVIDER);
            return use;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (all.contains(provider)) {
                use.add(provider);
            }
        }
        return use;
    }
}
