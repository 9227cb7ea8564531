/*
 * Supplies map tiles to a Google Maps tile overlay from one of two sources chosen at construction.
 * In online mode getTile reads a tile from the cache directory when it exists. Otherwise it
 * downloads the tile with getBitmapFromURL, re-encodes it as PNG and returns it, then writes the
 * same bytes to the cache on a background thread. In offline mode it reads only stored tiles under
 * the files directory, keyed by resort id.
 */
package melsara.android.chalk.mainlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class OSMTileProvider implements TileProvider {

    private final String TAG = "tag";
    private final boolean mOnline;
    private final int mResortId;
    private final String tempDir;   // cache OSM map tiles retrieved over internet
    private final String fileDir;   // use OSM map tiles stored in the app's files
    private final Context mContext;

    public OSMTileProvider(Context context, boolean online, int resortId) {
        mOnline = online;
        mResortId = resortId;
        mContext = context;
        // Kept as a format template that getTile fills with zoom then x to get the tile folder,
        // e.g. zoom 15 and x 17000 give .../osm_cache/15/17000.
        tempDir = mContext.getCacheDir() + "/osm_cache/" + "%d/%d";
        // Filled with resort id, zoom and x, e.g. resort 3, zoom 15, x 17000 and y 11000 resolve
        // to .../ski_map/3/15/17000/11000.png.
        fileDir = mContext.getFilesDir() + "/ski_map/" + "%d/%d/%d";
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Starts as NO_TILE, the map library's "no tile here" value, so every failed or skipped
        // path returns it unchanged.
        Tile tile = NO_TILE;
        if (mOnline) {
            File tileFile = new File(String.format(tempDir, zoom, x), String.format("%d.png", y));
            if (tileFile.exists()) {
                try {
                    try (FileInputStream fis = new FileInputStream(tileFile)) {
                        tile = new Tile(256, 256, IOUtils.toByteArray(fis));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (zoom < 19) {
                // Only reached when no cached file exists and zoom is below 19; at zoom 19 and
                // above nothing is downloaded and NO_TILE is returned.
                CommonClass.log("getBitmapFromURL");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bitmap = getBitmapFromURL(x, y, zoom);
                if (bitmap != null) {
                    // The PNG bytes in stream serve both as the returned tile and as the content
                    // of the cache file written below.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    tile = new Tile(256, 256, stream.toByteArray());
                    // save tile to file
                    AsyncTask.execute(() -> {
                        // Runs on AsyncTask's shared executor, so getTile returns without waiting
                        // for the disk write.
                        File dir = new File(String.format(tempDir, zoom, x));
                        boolean success;
                        if (!dir.exists()) {
                            success = dir.mkdirs();
                        } else {
                            success = true;
                        }
                        if (success) {
                            File file = new File(String.format(tempDir, zoom, x), String.format("%d.png", y));
                            try {
                                stream.writeTo(new FileOutputStream(file));
                            } catch (IOException e) {
                                // The tile is still shown; a partly written cache file is dropped.
                                e.printStackTrace();
                                file.delete();
                            }
                        }
                    });
                }
            }
        } else {
            // Offline reads apply no zoom limit; a tile absent from the stored set throws inside
            // the try and leaves NO_TILE.
            File tileFile = new File(String.format(fileDir, mResortId, zoom, x), String.format("%d.png", y));
            try {
                try (FileInputStream fis = new FileInputStream(tileFile)) {
                    tile = new Tile(256, 256, IOUtils.toByteArray(fis));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tile;
    }

    // gets an image from the URL
    public Bitmap getBitmapFromURL(int x, int y, int zoom) {
        HttpURLConnection connection = null;
        String userAgent = null;
        try {
            // Builds a User-Agent from the app's version name and code; if the package lookup
            // fails the request goes out without one.
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            userAgent = String.format("CHALK/%s Android/%d", packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            // Appends zoom/x/y.png to MainActivity.tileUrl, e.g. zoom 15, x 17000, y 11000 add
            // 15/17000/11000.png.
            URL url = new URL(String.format("%s%d/%d/%d.png", MainActivity.tileUrl, zoom, x, y));
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for a body it cannot decode, which getTile treats like a
            // failed download.
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.d(TAG, "exception when retrieving bitmap from internet" + e.toString());
        }
        // Reached after an IOException, including an HTTP error status, which getInputStream
        // reports by throwing.
        return null;
    }
}
