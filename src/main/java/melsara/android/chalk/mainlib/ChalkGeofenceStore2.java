/*
 * Walks every list in ChalkData.getPointAllData and logs each point. Each point not marked invalid
 * becomes a SimpleGeofence keyed by its identifier, triggering on enter and exit, that never
 * expires. The map is built once in the constructor, and getSimpleGeofences hands out that same
 * map. The static chalkData field is reassigned by each constructor call.
 */
package melsara.android.chalk.mainlib;

import android.content.Context;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds the geofences from the point data held by ChalkData.
 * Points flagged as invalid are skipped.
 */
public class ChalkGeofenceStore2 {
    private static ChalkData chalkData;
    protected HashMap<String, SimpleGeofence> geofences;

    // The expiration interval of geofences, in milliseconds.
    private static final long GEOFENCE_EXPIRATION_IN_HOURS = 12;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 milliseconds.
     */
    public static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS =
            GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60 * 1000;

    /**
     * Construct the Geofence map from ChalkData's point data
     * @param context  the app context
     */
    public ChalkGeofenceStore2(Context context) {
        chalkData = MainActivity.chalkData;
        this.geofences = new HashMap<>();
        // With no ChalkData or no point data, the map stays empty rather than null.
        if (chalkData != null) {
            HashMap<String, ArrayList> pointAllData = chalkData.getPointAllData();
            if(pointAllData!=null) {
                Iterator it = pointAllData.keySet().iterator();
                while (it.hasNext()) {
                    String key=(String)it.next();
                    Iterator<HashMap<String, Object>> pit = pointAllData.get(key).iterator();
                    while (pit.hasNext()) {
                        HashMap values = pit.next();

                        // Logged before the invalid check, so skipped points still appear in the
                        // preference log.
                        MainActivity.preference_log(context, String.format("pointAllData %s (%f,%f) %fm invalid=%b",
                                (String) values.get("identifier"), (Double) values.get("latitude"),
                                (Double) values.get("longitude"), ((Double) values.get("range")).floatValue(),
                                (Boolean)values.get("invalid")));

                        // The test reduces to this: keep the point when it has no invalid key or
                        // that key maps to false. A point with invalid=true is skipped.
                        if (!values.containsKey("invalid") || (!values.containsKey("invalid") || !(Boolean)values.get("invalid"))) {
                            // Keyed by identifier across all groups, so a later point with the
                            // same identifier replaces an earlier one, and HashMap iteration order
                            // decides which one stays.
                            geofences.put(
                                    (String) values.get("identifier"),
                                    new SimpleGeofence(
                                            (String) values.get("identifier"),
                                            (Double) values.get("latitude"),
                                            (Double) values.get("longitude"),
                                            ((Double) values.get("range")).floatValue(),
                                            Geofence.NEVER_EXPIRE,
                                            Geofence.GEOFENCE_TRANSITION_ENTER |
                                                    Geofence.GEOFENCE_TRANSITION_EXIT
                                    )
                            );
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the stored map itself, not a copy, so a caller's changes affect this store.
     */
    public HashMap<String, SimpleGeofence> getSimpleGeofences() {
        return this.geofences;
    }
}
