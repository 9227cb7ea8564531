// Stand-in for Google Maps' TileOverlay (play-services-maps needs Google Play services): draws nothing, keeps its
// provider; remove() takes it out of the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private final float zIndex;

    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        this.owner = owner;
        this.tileProvider = options.tileProvider;
        this.zIndex = options.zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Stand-in only: the provider, so a run can ask it for tiles the way the renderer would. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void remove() {
        owner.remove(this);
    }
}
