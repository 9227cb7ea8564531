/*
 * Builds the list of map tile paths that cover a resort's bounding box at zoom levels 5 to 19. It
 * can then download the missing tiles into app storage, count how many are on disk, or delete them
 * after the user confirms. The list is made once, in the constructor; counting, downloading and
 * deleting all walk that same list under the resort's folder. Results reach the caller through
 * ResultCallback on the UI thread: true after a complete download, false after a failed download
 * or a delete.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SkiOfflineMap {

    private Activity mActivity;
    /**
     * Raw map that must hold an "id" and Double values for latitude1, longitude1, latitude2 and
     * longitude2; a missing coordinate makes the unboxing in makeFiles throw.
     */
    private HashMap resort;
    private ArrayList<String> mapFiles;
    private final ResultCallback mEndAction;
    private String mapPath;

    public interface ResultCallback
    {
        public void onResult(boolean isDownload);
    }

    public SkiOfflineMap(Activity activity, HashMap resort, ResultCallback endAction) {
        mActivity = activity;
        this.resort = resort;
        mEndAction = endAction;
        mapFiles = new ArrayList<String>();
        // The path ends with a slash, so a relative tile path such as "5/28/11.png" can be
        // appended directly.
        mapPath = activity.getFilesDir() + String.format("/ski_map/%s/", resort.get("id"));
        makeFiles();
    }

    /**
     * Only checks whether each file exists, so a tile that is still being written already counts;
     * compared with countAll, this gives download progress.
     */
    public int countFiles() {
        int cnt = 0;
        for (String file :  mapFiles) {
            String path = mapPath + file;
            File f = new File(path);
            if (f.exists()) cnt++;
        }
        return cnt;
    }

    public int countAll() { return mapFiles.size(); }

    /**
     * Does nothing below API 26. Tiles already on disk are skipped, so a later call resumes. The
     * callback fires with true only after every tile has been fetched, and with false when a
     * download fails.
     */
    public void downloadMap() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String userAgent = null;
            try {
                PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                String version = pInfo.versionName;
                int versionCode = pInfo.versionCode;
                // For example, versionName "1.2" with versionCode 12 gives "CHALK/1.2 Android/12";
                // if the package lookup fails, userAgent stays null and no header is set.
                userAgent = String.format("CHALK/%s Android/%d", version, versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }
            final String user = userAgent;
            // AsyncTask.execute runs on the shared serial executor, so overlapping calls run one
            // after another, and the later call skips tiles the earlier one saved.
            AsyncTask.execute(()-> {
                try {
                    for (String file :  mapFiles) {
                        String path = mapPath + file;
                        File f = new File(path);
                        if (f.exists()) continue;
                        // Creates the zoom and x folders, such as ".../5/28/", the first time a
                        // tile in them is saved.
                        File d = f.getParentFile();
                        if (!d.exists()) d.mkdirs();
                        URL url = new URL(MainActivity.tileUrl + file);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setDoInput(true);
                        if (user != null) con.setRequestProperty("User-Agent", user);
                        con.connect();
                        // HttpURLConnection throws an IOException here for an error status such as
                        // 404; the remaining tiles are then not attempted.
                        InputStream ins = con.getInputStream();
                        FileOutputStream fos = new FileOutputStream(f);
                        byte buf[] = new byte[1024];
                        int len;
                        try {
                            while ((len = ins.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                        } catch (IOException e) {
                            // A partly written tile is removed, so the next download fetches it again.
                            fos.close();
                            f.delete();
                            throw e;
                        }
                        ins.close();
                        fos.close();
                    }
                    if (mEndAction != null) mActivity.runOnUiThread(() -> mEndAction.onResult(true));
                } catch (MalformedURLException e) {

                } catch (IOException e) {
                    // A failed download leaves the map incomplete: the callback gets false, as after a delete.
                    if (mEndAction != null) mActivity.runOnUiThread(() -> mEndAction.onResult(false));
                }
            });
        }
    }

    /**
     * For each zoom, x runs from the tile of longitude2 to that of longitude1, and y from the tile
     * of latitude1 to that of latitude2. Because x grows eastward and y grows southward, point 1
     * must be the north-east corner and point 2 the south-west; if they are swapped, that zoom
     * adds no tiles. Each level adds (x1-x0+1)*(y1-y0+1) tiles, roughly four times as many as the
     * level before.
     */
    private void makeFiles() {
        double sLat, sLon, eLat, eLon;
        int x0, x1, y0, y1;

        sLat = (Double)resort.get("latitude1");
        sLon = (Double)resort.get("longitude1");
        eLat = (Double)resort.get("latitude2");
        eLon = (Double)resort.get("longitude2");

        for (int zoom = 5; zoom <= 19; zoom++) {
            x0 = convertXTile(eLon, zoom);
            x1 = convertXTile(sLon, zoom);
            y0 = convertYTile(sLat, zoom);
            y1 = convertYTile(eLat, zoom);
            for (int i = x0; i <= x1; i++) {
                for (int j = y0; j <= y1; j++) {
                    // The same "zoom/x/y.png" string serves as both the URL suffix and the path on
                    // disk.
                    String file = String.format("%d/%d/%d.png", zoom, i, j);
                    mapFiles.add(file);
                }
            }
        }
    }

    public void deleteMap() {
        // If no tile is on disk, no dialog is shown and the callback is not made.
        if (countFiles() > 0) {
            final String title = String.format("ダウンロード済みの地図を削除しますか？");
            String cancel = "キャンセル";
            String ok = "はい";
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title);
            builder.setNegativeButton(cancel, null);
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the tile files are removed; the folders under mapPath are left in
                    // place.
                    for (String file : mapFiles) {
                        String path = mapPath + file;
                        File f = new File(path);
                        f.delete();
                    }
                    // The dialog's click handler already runs on the UI thread, so runOnUiThread
                    // calls the callback at once.
                    if (mEndAction != null) mActivity.runOnUiThread(() -> mEndAction.onResult(false));
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();


        }
    }

    // Web Mercator tile index of a longitude at the given zoom level
    int convertXTile(double lon, int zoom) {
        // The cast truncates. For example, longitude 139.7 at zoom 5 gives 319.7/360*32 = 28.4,
        // which becomes tile 28.
        return (int) ((lon + 180) / 360 * Math.pow(2, zoom));
    }
    // Web Mercator tile index of a latitude at the given zoom level
    int convertYTile(double lat, int zoom) {
        // For example, latitude 45 at zoom 5 gives ln(1 + 1.4142) = 0.8814; then (1 -
        // 0.8814/π)/2*32 = 11.5, which becomes tile 11. Latitude 0 gives 16, the middle row.
        return (int)((1 - Math.log(Math.tan(degToRadian(lat)) + 1 / Math.cos(degToRadian(lat))) / Math.PI) / 2 * Math.pow(2, zoom));
    }
    double degToRadian(double deg) {
        return deg * Math.PI / 180 ;
    }
}
