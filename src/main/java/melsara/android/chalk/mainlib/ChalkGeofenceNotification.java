/*
 * Builds and posts one status-bar notification whose tap opens openActivityClass.
 * displayNotification calls buildNotificaction, which stores the result in the notification field,
 * then posts it under the fixed NOTIFICATION_ID. Each post therefore replaces the one before. On
 * Android O and later, PRIMARY_CHANNEL is registered before each build; older versions use
 * NotificationCompat with default sound, vibration and lights.
 */
package melsara.android.chalk.mainlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ChalkGeofenceNotification {
    // identifier of this notification
    public static final int NOTIFICATION_ID = 20;
    /**
     * Used only on O and later. The older path passes a different channel id, which those versions
     * do not use.
     */
    public static final String PRIMARY_CHANNEL = "chalk_entry2";

    protected NotificationManager notificationManager;

    // activity opened when the notification is tapped
    public static Class<?> openActivityClass;
    protected Context context;

    // staged for display of notification
    protected Notification notification;

    public ChalkGeofenceNotification(Context context, Class<?> openActivityClass) {
        this.context = context;
        // The field is static, so each new instance sets the opened activity for all instances.
        this.openActivityClass = openActivityClass;

        notificationManager =
                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds and stages the notification.
     */
    protected void buildNotificaction(String title, String msg, Bitmap bg) {
        Log.d(MainActivity.TAG, "Error ChalkGeofenceNotification.buildNotificaction");
        // Creating and sending Notification
        Intent notificationIntent = new Intent(context, openActivityClass);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every build update one shared
        // PendingIntent; FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, notificationIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(PRIMARY_CHANNEL,
                            "自分の入退室通知",
                            NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists does not change its importance or behaviour,
            // so these settings apply only when the channel is first registered.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableVibration(true);
            // Registers the notification channel
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder =
                    new Notification.Builder(context.getApplicationContext(), PRIMARY_CHANNEL)
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setSmallIcon(R.drawable.icon)
                            .setLargeIcon(bg)
                            .setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            notification=builder.build();

        }else {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "chalk_entry")
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setSmallIcon(R.drawable.icon)
                            .setLargeIcon(bg)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            notification=builder.build();
        }
    }

    /**
     * Posts a notification in the notification bar.
     */
    public void displayNotification(String title, String msg, Bitmap bg) {
        Log.d(MainActivity.TAG, "Error ChalkGeofenceNotification.displayNotification");
        buildNotificaction(title, msg, bg);
        // The same id is used on every call, so a newer notification replaces an older one that is
        // still showing.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
