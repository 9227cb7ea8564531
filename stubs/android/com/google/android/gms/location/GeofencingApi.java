// Stand-in for Google Play services' old GeofencingApi (play-services-location needs Google Play services):
// hands on to the stand-in GeofencingClient of the GoogleApiClient's context.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class GeofencingApi {
    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        new GeofencingClient(client.getContext()).addGeofences(request, intent);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
