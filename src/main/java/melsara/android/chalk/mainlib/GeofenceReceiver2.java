/*
 * Turns geofence broadcasts into chat posts and local notifications. On each broadcast it reads
 * the shared ChalkData held by MainActivity, checks the event, and takes the logged-in username
 * from the me data. For each triggering geofence it scans every point list in the point data. For
 * each point whose identifier matches the fence's request id, it posts an entry or exit message to
 * the chat named by that list's key and may schedule a message. It then wakes the screen and shows
 * a notification, while dwell events are only logged. MainActivity.chalkData must be set before a
 * broadcast arrives.
 */
package melsara.android.chalk.mainlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GeofenceReceiver2 extends BroadcastReceiver {
    /**
     * Activity the notification opens. It is static, so each newly constructed receiver resets it
     * to MainActivity, and a value set elsewhere lasts only until the next instance is made.
     */
    public static Class<?> openActivityClass;
    ChalkData chalkData;

    public GeofenceReceiver2() {
        openActivityClass = MainActivity.class;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        MainActivity.preference_log(context, "GeofenceReceiver2 onReceive");
        // Read fresh from MainActivity's static field on every broadcast; if that field is still
        // null, the getMeData call below throws.
        chalkData = MainActivity.chalkData;

        SharedPreferences pref = context.getSharedPreferences("chalk", Context.MODE_PRIVATE);
        // The stored user is read only to be logged.
        final String user = pref.getString("user", null);

        MainActivity.preference_log(context, "GeofenceReceiver2 onReceive user " + user);

        // Runs before the event is parsed, so it also runs for events that end in an error or are
        // ignored.
        MainActivity.loginCheck();

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An error event carries no usable transition or fences, so nothing is posted or shown.
        if (geofencingEvent.hasError()) {
            Log.d(MainActivity.TAG, "Error GeofenceReceiver2 .onHandleIntent");
            return;
        }

        Log.d(MainActivity.TAG, "GeofenceReceiver2 : Transition -> "+geofencingEvent.getGeofenceTransition());
        MainActivity.preference_log(context,"GeofenceReceiver2 onReceive " + geofencingEvent.getGeofenceTransition() );

        int transition = geofencingEvent.getGeofenceTransition();
        // only entry, dwell and exit events are handled
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL || transition == Geofence.GEOFENCE_TRANSITION_EXIT ) {

            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();

            HashMap me = chalkData.getMeData();
            MainActivity.preference_log(context, "GeofenceReceiver2 me " + me);
            // The me data is Gson-parsed, so nested objects arrive as LinkedTreeMap. Without
            // AppUser.username there is no name to put in the messages, so the whole event is
            // dropped.
            if(me == null || me.get("AppUser") == null || ((LinkedTreeMap) me.get("AppUser")).get("username") == null){
                return;
            }
            String username = (String) ((LinkedTreeMap) me.get("AppUser")).get("username");
            MainActivity.preference_log(context, "GeofenceReceiver2 username " + username);

            // Each key must parse as an int, because it is passed as the chat id to post_message
            // and schedule_put_chatid; a non-numeric key throws NumberFormatException on a match.
            HashMap<String,ArrayList> point_all_data = chalkData.getPointAllData();

            for (Geofence geofence : geofences) {

                final String geo_reauestId = geofence.getRequestId();
                MainActivity.preference_log(context,"GeofenceReceiver2 geo_reauestId " + geo_reauestId);

                // Every list is scanned for every fence, so a point identifier found under two
                // keys posts to both chats.
                for ( String key : point_all_data.keySet() ) {
                    for(Iterator<HashMap> iterator = point_all_data.get(key).iterator(); iterator.hasNext();) {
                        HashMap item = iterator.next();
                        MainActivity.preference_log(context, "GeofenceReceiver2 key " + key + " point_reauestId " +
                                item.get("identifier"));

                        // Gson parses JSON numbers as Double, hence the cast; for example 3.0
                        // becomes 3 and selects the stamp branch below. These fields are read
                        // before the identifier check, so every point in the map, matching or not,
                        // must carry in_stamp_id and out_stamp_id, or the unboxing throws.
                        int in_stamp_data_id = ((Double) item.get("in_stamp_id")).intValue();
                        int out_stamp_data_id = ((Double) item.get("out_stamp_id")).intValue();
                        String site_name = (String) item.get("site_name");
                        String in_message = (String) item.get("in_message");
                        String out_message = (String) item.get("out_message");

                        if (item.get("identifier").equals(geo_reauestId)) {

                            if ( transition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                                MainActivity.preference_log(context,"ENTER " + site_name + " " + username);

                                Log.v("tag","ENTER " + site_name + " "  + username);
                                String msg;

                                // A positive stamp id posts a short stamp message with that id;
                                // zero or a negative id posts the text message with in_message and
                                // id 0.
                                if( in_stamp_data_id > 0 ) {
                                    msg = String.format("入[%s]%sさん", site_name, username);
                                    chalkData.post_message(msg, in_stamp_data_id, Integer.parseInt(key));
                                } else {
                                    msg = String.format("[%s]%sさん %s", site_name, username, in_message);
                                    chalkData.post_message(msg, 0, Integer.parseInt(key));
                                }

                                // Scheduling is opt-in per point; when the key is present, its
                                // value must be a Boolean.
                                if(item.containsKey("schedule") && (boolean)item.get("schedule") == true){
                                    msg = String.format("[%s]%sさん %s", site_name, username, in_message);
                                    chalkData.schedule_put_chatid(Integer.parseInt(key), 20, msg);
                                }

                                // The notification text always uses in_message, whichever post
                                // branch ran above.
                                String message = String.format("%sさん %s", username, in_message);

                                Bitmap image = null;
                                // picture_data holds Base64 image bytes. If they do not decode to
                                // an image, decodeByteArray returns null and the notification is
                                // shown without a picture.
                                if(item.containsKey("picture_data")) {
                                    byte[] b = Base64.decode((String) item.get("picture_data"), Base64.DEFAULT);
                                    image = BitmapFactory.decodeByteArray(b, 0, b.length);
                                }

                                // Wakes the screen just before the notification is displayed.
                                wakeUp(context);
                                ChalkGeofenceNotification chalkGeofenceNotification = new ChalkGeofenceNotification(context,openActivityClass);
                                chalkGeofenceNotification.displayNotification(site_name,message, image);

                            } else if ( transition == Geofence.GEOFENCE_TRANSITION_EXIT ) {
                                Log.v("tag","EXIT " + site_name + " " + username);
                                String msg;

                                MainActivity.preference_log(context,"EXIT " + site_name + " " + username);

                                // Exit follows the entry rules but uses out_stamp_id and
                                // out_message.
                                if( out_stamp_data_id > 0 ) {
                                    msg = String.format("出[%s]%sさん", site_name, username);
                                    chalkData.post_message(msg, out_stamp_data_id, Integer.parseInt(key));
                                } else {
                                    msg = String.format("[%s]%sさん %s", site_name, username, out_message);
                                    chalkData.post_message(msg, 0, Integer.parseInt(key));
                                }

                                if(item.containsKey("schedule") && (boolean)item.get("schedule") == true){
                                    msg = String.format("[%s]%sさん %s", site_name, username, out_message);
                                    chalkData.schedule_put_chatid(Integer.parseInt(key), 2, msg);
                                }

                                String message = String.format("%sさん %s", username, out_message);
                                Bitmap image = null;
                                if(item.containsKey("picture_data")) {
                                    byte[] b = Base64.decode((String) item.get("picture_data"), Base64.DEFAULT);
                                    image = BitmapFactory.decodeByteArray(b, 0, b.length);
                                }

                                wakeUp(context);
                                ChalkGeofenceNotification chalkGeofenceNotification = new ChalkGeofenceNotification(context,openActivityClass);
                                chalkGeofenceNotification.displayNotification(site_name,message, image);

                            } else if ( transition == Geofence.GEOFENCE_TRANSITION_DWELL ) {
                                // Dwell only logs; nothing is posted and no notification is shown.
                                final String msg = String.format("GEOFENCE_TRANSITION_DWELL[%s]%sさん", site_name, username);
                                MainActivity.preference_log(context,"DWELL " + site_name + " " + username);
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. ON_AFTER_RELEASE keeps it
     * on for a while after the release that follows at once. The 15000 ms timeout bounds how long
     * the lock could be held.
     */
    private void wakeUp(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                "melsara.android.chalk:tag"
        );
        wl.acquire(15000);
        wl.release();
    }

}
