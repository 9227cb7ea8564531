// Stand-in for Google Play services' old FusedLocationProviderApi (play-services-location needs Google Play
// services): hands on to the stand-in FusedLocationProviderClient of the GoogleApiClient's context.
package com.google.android.gms.location;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        new FusedLocationProviderClient(client.getContext()).listen(listener, request, listener::onLocationChanged, Looper.getMainLooper());
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        new FusedLocationProviderClient(client.getContext()).stop(listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
