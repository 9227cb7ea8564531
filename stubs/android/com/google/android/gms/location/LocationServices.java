// Stand-in for Google Play services' LocationServices (play-services-location needs Google Play services): gives
// the stand-in clients, which hand on to the device's LocationManager.
// API is only a key that GoogleApiClient.Builder.addApi (real, play-services-base) accepts: it builds no client,
// so connecting a GoogleApiClient with it still needs Google Play services. Only GeolocationService1, which the
// app starts below Android 8, takes that path.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<Api.Client>());
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
