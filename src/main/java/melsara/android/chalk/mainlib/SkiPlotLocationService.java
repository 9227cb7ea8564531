/*
 * Foreground service that requests fused location updates and forwards each fix to
 * SkiMapPlotLocationReceiver as an explicit broadcast, with the Location in the "location" extra.
 * onCreate prepares the client, wake lock and callback. Each start command builds a request from
 * its "interval" and "priority" extras, registers the callback if fine location is granted, and
 * moves the service to the foreground with a low-importance notification. onDestroy releases the
 * wake lock if it is held and removes the updates.
 */
package melsara.android.chalk.mainlib;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

public class SkiPlotLocationService extends Service {
    private Context mContext;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        mContext = this;

        NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
        if ( notificationManager == null ) {
            Log.d(MainActivity.TAG, "NotificationManager not available");
            // Returning here leaves the client, wake lock and callback null; the null checks in
            // onDestroy allow for that.
            return;
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melsara.android.chalk.ski:tag");

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // One result can hold a batch of fixes; each one is broadcast separately, in the
                // order given.
                for (Location l : locationResult.getLocations()){
                   Log.v("LocationService", "Lat: " + l.getLatitude() + ", Lng: " + l.getLongitude());
                    // Naming the receiver class makes this an explicit broadcast, so it is not
                    // subject to the Android 8 limits on implicit broadcasts.
                    var intent = new Intent(mContext, SkiMapPlotLocationReceiver.class);
                    intent.putExtra("location", l);
                    mContext.sendBroadcast(intent);
                }
            }
        };
    }

    /**
     * Called on every start command; creating a channel whose id already exists does not add a
     * second channel.
     */
    private Notification createNotification() {

        final String channel_id = "ski_plot_location";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_name = "スキー経路";
            NotificationChannel channel = new NotificationChannel(channel_id, channel_name
                    , NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        return new NotificationCompat.Builder(this, channel_id)
                .setContentTitle("スキー経路")
                .setContentText("")
                .setSmallIcon(R.drawable.icon)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the system killed the service passes no intent: the defaults apply.
        if (intent == null) {
            intent = new Intent();
        }

        // The interval is in milliseconds, and the default of 0 asks for updates as often as the
        // provider can deliver them.
        int interval = intent.getIntExtra("interval", 0);
        int priority = intent.getIntExtra("priority", Priority.PRIORITY_BALANCED_POWER_ACCURACY);

        var locationRequest = new LocationRequest.Builder(priority, interval).build();

        // Without fine location permission, no updates are requested, but the service still moves
        // to the foreground.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Updates arrive on the main thread. Requesting again with the same callback replaces
            // the earlier request rather than adding another, so repeated start commands keep only
            // the latest settings.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Reusing notification id 1 means later start commands replace the notification
            // instead of adding more.
            startForeground(1, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(1, createNotification());
        }

        // START_STICKY lets the system recreate the service after killing it, and the restart can
        // pass a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start commands.
        return null;
    }

}
