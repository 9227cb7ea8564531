/*
 * Receives Firebase Cloud Messaging traffic for the chat app. New registration tokens are saved to
 * shared preferences, and each data message updates the open chat screens and may post a
 * notification. A message whose "chalk" JSON holds a peer_id is treated as a video call and uses
 * the "fcm_videochat" channel; other messages use "fcm_notify". Both notification paths build an
 * intent to openActivityClass that carries the chat id, plus the peer fields for calls, so tapping
 * it opens that screen with the data it needs.
 */
package melsara.android.chalk.mainlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService{
    static final String chalkUrl = MainActivity.chalkUrl;
    /**
     * The constructor sets this to MainActivity, and it is the target of every notification tap
     * intent. Because it is static, changing it affects later notifications from all instances.
     */
    public static Class<?> openActivityClass;
    private static String userAgent = MainActivity.getUserAgent();

    public MyFirebaseMessagingService(){
        super();
        openActivityClass = MainActivity.class;
    }


    @Override
    public void onNewToken(String token) {
        Log.d("tag", "Refreshed token: " + token);

        // The token goes into the private "FCM" preferences under "id", overwriting the previous
        // one, so the latest token can be read from there.
        SharedPreferences pref = getSharedPreferences("FCM", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("id", token);
        edit.apply();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("tag", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("tag", "Message data payload: " + remoteMessage.getData());

            boolean read_check = Boolean.parseBoolean(remoteMessage.getData().get("read"));
            String chat_id = remoteMessage.getData().get("chat_id");

            String title = remoteMessage.getData().get("title");

            String chalkJson = remoteMessage.getData().get("chalk");
            // Gson parses the "chalk" field into a raw HashMap, and a missing field yields null,
            // which leaves every peer value null. Peer values are cast to String, so they must be
            // JSON strings.
            HashMap chalk = new Gson().fromJson(chalkJson, HashMap.class);
            String body = remoteMessage.getData().get("body");
            String peer_id = null;
            String peer_name = null;
            String peer_to_id = null;
            String peer_to_name = null;
            String peer_type = null;
            if(chalk != null){
                if(chalk.containsKey("peer_id")) peer_id = (String)chalk.get("peer_id");
                if(chalk.containsKey("peer_name")) peer_name = (String)chalk.get("peer_name");
                if(chalk.containsKey("peer_to_id")) peer_to_id = (String)chalk.get("peer_to_id");
                if(chalk.containsKey("peer_to_name")) peer_to_name = (String)chalk.get("peer_to_name");
                if(chalk.containsKey("peer_type")) peer_type = (String)chalk.get("peer_type");
            }

            boolean videochat = false;
            String channelId = "fcm_notify";
            // A peer_id is the only thing that marks the message as a video call and selects the
            // call channel.
            if(peer_id != null){
                videochat = true;
                channelId = "fcm_videochat";
            }

            // While the main activity is up, the message goes to whichever screen is current. An
            // open chat is told the chat id and read flag, while the chat list reloads its data
            // and refreshes. In this case chat_id must be numeric text.
            if(MainActivity.activityStart){
                if(MainActivity.checkCurrentFragment("ChalkChat")){
                    ChalkChatFragment.activeRecieve(Integer.parseInt(chat_id), read_check);
                }else if(MainActivity.checkCurrentFragment("ChalkChatList")) {
                    MainActivity.chalkData.loadChatsData(false);
                    ChalkChatListFragment.refreshAction();
                }

                if(ChalkChatFragment.meshChatFragment != null) {
                    if(peer_id != null) ChalkChatFragment.meshChatFragment.busy_check(chat_id, peer_id, peer_name);
                }

                if(peer_id != null) MainActivity.skyway_recieve_play();
                else MainActivity.skyway_recieve_stop();

                // videochat and the call channel are set together, so in the foreground only call
                // messages raise a notification. A plain message notifies only when the activity
                // has not started.
                if(videochat){
                    if(channelId.equals("fcm_notify")){
                        showNotification(channelId, title, body, chat_id);
                    }else if(channelId.equals("fcm_videochat")){
                        vcNotification(channelId, title, body, chat_id, peer_id, peer_name, peer_to_id, peer_to_name, peer_type);
                    }
                }
            }else{
                // When the activity has not started, the screen is woken first and then the
                // notification for the chosen channel is posted.
                wakeUp();

                if(channelId.equals("fcm_notify")){
                    showNotification(channelId, title, body, chat_id);
                }else if(channelId.equals("fcm_videochat")){
                    vcNotification(channelId, title, body, chat_id, peer_id, peer_name, peer_to_id, peer_to_name, peer_type);
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("tag", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    private void showNotification(String channelId, String title, String text, String chat_id){
        NotificationManager nf = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent mainIntent = new Intent(this, openActivityClass);
        mainIntent.putExtra("chat_id", chat_id);
        // Extras do not distinguish PendingIntents, so request code 0 with FLAG_CANCEL_CURRENT
        // cancels any earlier message one; vcNotification uses request code 2, so a call's stays.
        PendingIntent contentIntent = PendingIntent.getActivity(this,0,mainIntent,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // The channel is created only if it is absent, so its name and settings come from the
        // first message that needs it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(nf.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, "メッセージ", NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableVibration(true);
                channel.enableLights(true);
                nf.createNotificationChannel(channel);
            }

            Notification n = new Notification.Builder(this, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .build();

            // With the fixed id 1, each new message notification replaces the previous one, while
            // call notifications use id 2 and stay separate.
            nf.notify(1,n);
        }
    }

    private void vcNotification(String channelId, String title, String text, String chat_id, String peer_id, String peer_name, String peer_to_id, String peer_to_name, String peer_type){
        NotificationManager nf = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent mainIntent = new Intent(this, openActivityClass);
        mainIntent.putExtra("chat_id", chat_id);
        mainIntent.putExtra("peer_id",peer_id);
        mainIntent.putExtra("peer_name",peer_name);
        mainIntent.putExtra("peer_to_id",peer_to_id);
        mainIntent.putExtra("peer_to_name",peer_to_name);
        mainIntent.putExtra("peer_type",peer_type);
        PendingIntent contentIntent = PendingIntent.getActivity(this,2,mainIntent,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(nf.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, "テレビ電話", NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableVibration(true);
                channel.enableLights(true);
                // The ringtone is attached only when the channel is created. An existing channel
                // keeps its sound, so changing this resource does not reach devices where the
                // channel already exists.
                channel.setSound(Uri.parse("android.resource://" + getApplication().getPackageName() + "/" + R.raw.ringtone02), new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                nf.createNotificationChannel(channel);
            }

            BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_name);

            Notification n = new Notification.Builder(this, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .build();

            nf.notify(2,n);
        }
    }

    /**
     * Acquiring the lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is released
     * right away, and ON_AFTER_RELEASE keeps the screen lit a little longer afterwards. The 15000
     * ms timeout only bounds the hold if release is never reached.
     */
    private void wakeUp(){
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE
                ,"melsara.android.chalk:tag");
        wakeLock.acquire(15000);
        wakeLock.release();

    }
}
