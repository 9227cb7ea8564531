/*
 * Forwards each broadcast location fix to MainActivity.skiCommonData for filtering and storage,
 * then asks the map fragment to redraw its plots when one is registered. The data is updated first
 * so that the redraw includes the new point.
 */
package melsara.android.chalk.mainlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

public class SkiMapPlotLocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, android.content.Intent intent)
    {
        Location location = intent.getExtras().getParcelable("location");

        MainActivity.skiCommonData.update_plot_location(location);

        // 同時に描画関数も呼び出す
        if(MainActivity.skiMapFragment != null) {
            MainActivity.skiMapFragment.drawPlots();
        }
    }
}
