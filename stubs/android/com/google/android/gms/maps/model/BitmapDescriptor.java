// Stand-in for Google Maps' BitmapDescriptor (play-services-maps needs Google Play services): a marker image,
// either a default pin of some hue or a bitmap. Nothing draws it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final float hue;
    final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }
}
