// Stand-in for Google Maps' TileProvider (play-services-maps needs Google Play services): supplies the tile for
// x, y at a zoom level, or NO_TILE when there is none.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
