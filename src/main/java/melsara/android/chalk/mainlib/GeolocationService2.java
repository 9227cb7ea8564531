/*
 * Service whose job is to register the stored geofences with the GeofencingClient while it briefly
 * runs in the foreground. Each onStartCommand creates a notification channel where needed and
 * enters the foreground with a location-type notification. It then registers every fence from
 * ChalkGeofenceStore2 unless ChalkData.geofencesAlreadyRegistered is set, and afterwards leaves
 * the foreground and removes the notification. Fence events go as broadcasts to GeofenceReceiver2.
 * The registration flag is a static shared with GeolocationService1: it is set once the add call
 * is issued and cleared later by the failure listener.
 */
package melsara.android.chalk.mainlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

//this service handles geofences
public class GeolocationService2 extends Service
{
    GeofencingClient geofencingClient;
    private Context mContext;
    private ChalkData chalkData;
    private PendingIntent mPendingIntent;
    /**
     * Channel id; creating a channel that already exists keeps the importance chosen the first
     * time.
     */
    public static final String PRIMARY_CHANNEL = "chalk_entry";
    public static Class<?> openActivityClass;
    public static final int NOTIFICATION_ID = 20;

    public GeolocationService2()
    {
        openActivityClass = MainActivity.class;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mContext = getApplicationContext();
        chalkData = MainActivity.chalkData;

        MainActivity.preference_log(mContext, "GeolocationService2 onStartCommand1");

        // Overwritten in both branches below.
        Notification notification = new Notification();

        // foreground service に必要な通知設定を行う
        // PendingIntentを作成
        PendingIntent notificatioIntent = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), openActivityClass),PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );


        // From Android O a notification needs a channel; IMPORTANCE_NONE with secret lockscreen
        // visibility keeps this one out of sight. The tap intent is attached only in the pre-O
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL,
                    "入退室地点登録",
                    NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                    .setSmallIcon(R.drawable.icon)
                    .setTicker("")
                    .setAutoCancel(true)
                    .setContentTitle("")
                    .setContentText("chalk")
                    .build();

        } else {
            notification = new NotificationCompat.Builder(this)
                    .setContentIntent(notificatioIntent)
                    .setSmallIcon(R.drawable.icon)
                    .setTicker("")
                    .setAutoCancel(true)
                    .setContentTitle("")
                    .setContentText("chalk")
                    .build();
        }

        // FLAG_ONGOING_EVENT stops the user from dismissing the notification while the service is
        // in the foreground.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;


        // From Android Q the location foreground-service type is passed explicitly. The
        // notification id is the startId, which is at least 1 for each start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(startId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
        else {
            startForeground(startId, notification);
        }

        MainActivity.preference_log(mContext, "GeolocationService2 onStartCommand2");

        // Skipped when an earlier start, or GeolocationService1, has already set the flag.
        if(ChalkData.geofencesAlreadyRegistered == false){
            MainActivity.preference_log(mContext, "GeolocationService2 onStartCommand3");
            registerGeofences();
        }

        // Leaves the foreground and removes the notification right after registration is started;
        // the add task completes later on its own.
        stopForeground(true);

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again with a null intent. The intent is not read here, so a restart just
        // retries registration.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MainActivity.preference_log(mContext, "GeolocationService2 onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    /**
     * Builds one request from all stored fences, logging each one's id, centre and radius in
     * metres.
     */
    protected void registerGeofences() {

        MainActivity.preference_log(mContext, "GeolocationService2 registerGeofences1");

        if(ChalkData.geofencesAlreadyRegistered == true) {
            MainActivity.preference_log(this.mContext, "GeolocationService2 registerGeofences1a");
            return;
        }
        MainActivity.preference_log(this.mContext, "GeolocationService2 registerGeofences2");

        ChalkGeofenceStore2 geofenceStorage = new ChalkGeofenceStore2(this.mContext);
        HashMap<String, SimpleGeofence> simpleGeofences = geofenceStorage.getSimpleGeofences();


        // With no stored fences nothing is requested and the flag stays false, so a later start
        // checks the store again.
        if(simpleGeofences.size() > 0) {
            MainActivity.preference_log(this.mContext, "GeolocationService2 registerGeofences3");

            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // No initial-trigger bits are set, so adding a fence does not fire an event just
            // because the device is already inside it.
            builder.setInitialTrigger(0);

            for (Map.Entry<String, SimpleGeofence> entry : simpleGeofences.entrySet()) {
                SimpleGeofence sGf = entry.getValue();
                Geofence gf = sGf.toGeofence();
                MainActivity.preference_log(this.mContext, String.format("addGeofence %s (%f,%f) %fm", sGf.getId(), sGf.getLatitude(), sGf.getLongitude(), sGf.getRadius()) );
                builder.addGeofence(gf);
            }
            GeofencingRequest request = builder.build();

            mPendingIntent = requestPendingIntent();

            // A client is obtained on each registration from this service's context.
            geofencingClient = LocationServices.getGeofencingClient(this);

            try {
                // The result arrives later. A failure clears the flag set below, so a later start
                // registers again.
                Task<Void> task = geofencingClient.addGeofences(request, mPendingIntent);
                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Success only logs, because the flag was already set when the call was
                        // issued.
                        MainActivity.preference_log(mContext, "GeolocationService2 onSuccess");
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MainActivity.preference_log(mContext, "GeolocationService2 onFailure " + e.getLocalizedMessage() );
                        ChalkData.geofencesAlreadyRegistered = false;
                    }
                });

            } catch (SecurityException securityException) {
                MainActivity.preference_log(this.mContext, "GeolocationService2 SecurityException");
                // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                securityException.printStackTrace();
                // Nothing was registered: the flag stays false, so a later start tries again.
                return;
            }
            MainActivity.preference_log(this.mContext, "GeolocationService2 registerGeofences4");
            ChalkData.geofencesAlreadyRegistered = true;
        }
    }

    /**
     * Returns the intent cached by this instance; otherwise it builds one for GeofenceReceiver2
     * with request code 0.
     */
    private PendingIntent requestPendingIntent() {

        MainActivity.preference_log(mContext, "GeolocationService2 requestPendingIntent1");

        if (null != mPendingIntent) {
            return mPendingIntent;
        } else {

            MainActivity.preference_log(mContext, "GeolocationService2 requestPendingIntent2");

            Intent intent = new Intent(this, GeofenceReceiver2.class);

            // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same receiver and
            // request code before creating a new one, so one issued earlier for that pair stops
            // working.
            return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

}
