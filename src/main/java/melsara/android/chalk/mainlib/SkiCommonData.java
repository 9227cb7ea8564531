/*
 * Holds ski-tracking state reached through MainActivity and records location fixes.
 * update_plot_location filters each fix against the selected resort's bounds and appends an
 * accepted fix to nowPlots. It mirrors that list into allDayPlots when selectedDate equals
 * nowDate, then persists it. Persistence goes to the ski preferences: the day's whole list as JSON
 * under plot.yyyyMMdd, plus a plot.list index of days. nowPlots and allDayPlots are not created
 * here, so callers must assign them before the first update.
 */
package melsara.android.chalk.mainlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SkiCommonData {
    public int selectedResort = 0;
    public int purposeToggleSelect = 0;

    public String selectedDate = null;
    public String nowDate = null;
    public Location plotLocation = null;
    public ArrayList nowPlots;
    public HashMap<String,ArrayList> allDayPlots;
    public LatLngBounds areaRect = null;

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    private Gson mGson = new Gson();
    /**
     * Gson type used to read plot.list as a generic list whose elements may be strings or maps.
     */
    private Type mListType = new TypeToken<ArrayList<Object>>(){}.getType();

    /**
     * Per-fix timestamp format; SS prints the millisecond field with at least two digits, so 5 ms
     * becomes 05 and 123 ms becomes 123.
     */
    private DateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
    /**
     * Day format that names both the per-day preference key and the entries in plot.list.
     */
    private DateFormat formatter3 = new SimpleDateFormat("yyyyMMdd");

    SkiCommonData(Context context) {
        this.mPreferences = context.getSharedPreferences("ski", Context.MODE_PRIVATE);
        // One editor is kept and reused, and its changes are committed by apply in
        // setPlotLogByDate.
        this.mEditor = mPreferences.edit();
    }

    public void update_plot_location(Location location) {
        // The latest location is stored even when the filter below rejects it.
        this.plotLocation = location;

        // リゾート選択中はエリア外の位置をプロットしない
        boolean isPlot = true;
        // Bounds filtering applies only when a resort is selected (selectedResort is not 0) and
        // purposeToggleSelect is not 1, and it then requires areaRect to be set. For example,
        // selectedResort 3 with toggle 0 drops a fix outside areaRect, while toggle 1 keeps it.
        if(purposeToggleSelect != 1 && selectedResort != 0)
        {
            LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
            isPlot = areaRect.contains(pos);
        }
        if(isPlot)
        {
            HashMap map = new HashMap();
            map.put("latitude", location.getLatitude());
            map.put("longitude", location.getLongitude());
            map.put("altitude", location.getAltitude());
            map.put("date", formatter1.format(new Date(location.getTime())));
            nowPlots.add(map);

            if(selectedDate != null)
            {
                if(selectedDate.equals(nowDate))
                {
                    // Stores the same list object, so later additions to nowPlots also appear
                    // here.
                    allDayPlots.put(selectedDate,nowPlots);
                }
            }

            // SharedPreferencesに保存していく
            setPlotLogByDate(new Date(location.getTime()),nowPlots);

        }

    }

    /**
     * Rewrites the complete plot list for the day of the fix, then makes sure that day appears
     * once in plot.list. The day comes from the fix time, not from selectedDate.
     */
    private void setPlotLogByDate( Date date, ArrayList plots ) {

        String dateString = formatter3.format(date);
        String key = String.format("plot.%s", dateString);
        String value = mGson.toJson(plots);

        mEditor.putString(key, value);

        String currentListString = mPreferences.getString("plot.list", null);
        ArrayList<HashMap<String, Object>> currentList = null;
        if (currentListString != null) {
            // Index entries may be bare day strings or maps. Both are normalized to maps with a
            // date entry, and any other element is dropped.
            ArrayList currentListRaw = (ArrayList) mGson.fromJson(currentListString, mListType);
            currentList = new ArrayList<HashMap<String, Object>>();
            for (Object buff : currentListRaw) {
                if (buff instanceof String) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("date", buff);
                    currentList.add(map);
                } else if (buff instanceof Map) {
                    currentList.add(new HashMap<String, Object>((Map) buff));
                }
            }
        }
        if (currentList == null) {
            currentList = new ArrayList<HashMap<String, Object>>();
        }

        // Adds the day only if it is absent, so repeated fixes on one day keep a single index
        // entry.
        boolean flag = false;
        for (HashMap<String, Object> buff : currentList) {
            if (buff.get("date").equals(dateString)) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("date", dateString);
            currentList.add(map);
        }
        value = mGson.toJson(currentList);
        mEditor.putString("plot.list", value);
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so the next read of plot.list sees this value.
        mEditor.apply();
    }
}
