/*
 * Started service that tracks the device's location through a GoogleApiClient and registers the
 * stored geofences. onStart builds the client and connects, and onConnected then starts fused
 * location updates. Unless ChalkData.geofencesAlreadyRegistered is set, it also registers every
 * fence from ChalkGeofenceStore2 with a PendingIntent aimed at GeofenceReceiver2. Each changed fix
 * is rebroadcast inside the app as latitude and longitude extras. The registration flag is a
 * static shared with GeolocationService2: it is set as soon as the add request is issued and
 * cleared again in onResult if the request fails.
 */
package melsara.android.chalk.mainlib;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;

public class GeolocationService1 extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<Status> {

    public static Class<?> openActivityClass;

    /**
     * Location timing in milliseconds: a fix is requested about every 10 s, but fixes obtained for
     * other requesters are accepted as often as every 1 s.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    private PendingIntent mPendingIntent;
    private Context mContext;
    private ChalkData chalkData;
    /**
     * Static, so the last fix outlives a single service instance within the process;
     * onLocationChanged compares each new fix against it.
     */
    private static Location lastLocation;

    public GeolocationService1() {
        openActivityClass = MainActivity.class;
    }

    @Override
    public void onStart(Intent intent, int startid) {

        // The application context is kept for registerGeofences and logging, which run later from
        // callbacks.
        mContext = getApplicationContext();
        chalkData = MainActivity.chalkData;

        // initialize
        buildGoogleApiClient();
        // Work continues asynchronously in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onStart has already built the client; only a connected client is disconnected.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    protected void registerGeofences() {

        if(ChalkData.geofencesAlreadyRegistered == true)
            return;

        Log.d(MainActivity.TAG, "Registering Geofences");

        ChalkGeofenceStore2 geofenceStorage = new ChalkGeofenceStore2(mContext);
        HashMap<String, SimpleGeofence> simpleGeofences = geofenceStorage.getSimpleGeofences();

        // With no stored fences nothing is requested and the flag stays false, so a later call
        // checks the store again.
        if(simpleGeofences.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // No initial-trigger bits are set, so adding a fence does not fire an event just
            // because the device is already inside it.
            builder.setInitialTrigger(0);

            for (Map.Entry<String, SimpleGeofence> entry : simpleGeofences.entrySet()) {
                SimpleGeofence sGf = entry.getValue();
                Geofence gf = sGf.toGeofence();
                builder.addGeofence(gf);
            }
            GeofencingRequest request = builder.build();

            mPendingIntent = requestPendingIntent();

            try {
                // The outcome arrives later in onResult; the flag is set below as soon as the
                // request is issued.
                LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, request, mPendingIntent).setResultCallback(this);
            } catch (SecurityException securityException) {
                // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                securityException.printStackTrace();
                // Nothing was registered: the flag stays false, so a later call tries again.
                return;
            }
            ChalkData.geofencesAlreadyRegistered = true;
        }
    }

    private PendingIntent requestPendingIntent() {
        // Reuses the cached intent; otherwise it builds a broadcast to GeofenceReceiver2 with
        // request code 0. FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and
        // replaces its extras.
        if (null != mPendingIntent) {
            return mPendingIntent;
        } else {
            Intent intent = new Intent(this, GeofenceReceiver2.class);
            return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }


    /**
     * This broadcast carries latitude, longitude and done=1, and goes to this app's own receivers
     * only.
     */
    public void broadcastLocationFound(Location location) {

        MainActivity.preference_log(mContext,"sendBroadcast " + location.getLatitude() +"," +location.getLongitude() );

        Intent updateIntent = new Intent(".geolocation.service");
        updateIntent.putExtra("latitude",location.getLatitude());
        updateIntent.putExtra("longitude",location.getLongitude());
        updateIntent.putExtra("done", 1);
        updateIntent.setPackage(getPackageName());
        sendBroadcast(updateIntent);
    }

    protected void startLocationUpdates() {
        // A missing or disconnected client is rebuilt, which also recreates mLocationRequest.
        if( mGoogleApiClient == null ){
            buildGoogleApiClient();
        } else if( mGoogleApiClient.isConnected() == false ){
            buildGoogleApiClient();
        }
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,mLocationRequest,this);
        } catch (SecurityException e){
            e.printStackTrace();
        }

        if(ChalkData.geofencesAlreadyRegistered == false)
            registerGeofences();
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,this);
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(MainActivity.TAG, "Connected to GoogleApiClient");
        // Updates and geofences can only be requested on a connected client, so both start here.
        startLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // The first fix is only stored, not broadcast. Later fixes are broadcast only when
        // latitude or longitude differs exactly. For example, (35.0, 139.0) followed by the same
        // point sends nothing, and a following (35.0001, 139.0) sends one broadcast.
        if( lastLocation != null ) {
            if ( newLocation.getLatitude() != lastLocation.getLatitude() || newLocation.getLongitude() != lastLocation.getLongitude() ) {

                Log.d(MainActivity.TAG,"new location : " + newLocation.getLatitude() + ", "+ newLocation.getLongitude() +". "+newLocation.getAccuracy() );
                broadcastLocationFound(newLocation);
            }
        }
        lastLocation = newLocation;

    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(MainActivity.TAG, "Connection suspended");
        // Reconnects at once; onConnected then runs startLocationUpdates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The failure is only logged and no retry is made.
        Log.i(MainActivity.TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * Creates a client with this service as its callbacks and resets the location request;
     * synchronized so two callers cannot interleave the two assignments.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(MainActivity.TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    }

    @Override
    public void onResult(Status status) {
        // A failure clears the flag so the next registerGeofences tries again, and a long toast
        // shows the error key.
        if (!status.isSuccess()) {

            ChalkData.geofencesAlreadyRegistered = false;
            String errorMessage = getErrorString(this,status.getStatusCode());
            Toast.makeText( getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Maps the three known geofence status codes to fixed key-like strings; any other code gives
     * unknown_geofence_error.
     */
    public static String getErrorString(Context context, int errorCode) {
        Resources mResources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "geofence_not_available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "geofence_too_many_geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "geofence_too_many_pending_intents";
            default:
                return "unknown_geofence_error";
        }
    }
}
