// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps needs Google Play services).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Descriptors here only record a hue or a bitmap; nothing ever draws them.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_MAGENTA = 300.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(Float.NaN, image);
    }
}
