package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SkiMapFragment extends Fragment implements OnMapReadyCallback {

    private Activity mActivity = null;
    SharedPreferences mPreferences;
    SharedPreferences.Editor mEditor;

    private GoogleMap gMap;
    private SkiOfflineMap offlineMap;

    private ImageButton networkButton;
    private boolean network;

    private int plotToggleSelect;
    private boolean develop;

    static Polygon areaPolygon = null;

    private ArrayList resortInfos;

    private Gson mGson;
    private Gson maGson; // Gson for ArrayList
    private float density;
    private float hMargin;
    private float tReset;
    private boolean serverMediaFlag;
    private ArrayList<HashMap> serverMediaData;

    private ImageButton serverMediaButton;
    private Button dayButton; //表示用

    private DateFormat formatter2, formatter3, formatter4;

    private ArrayList<ResortPointAnnotation> resortAnnotations;
    private ArrayList<PlotPolyline> plotsOverlays;
    private ArrayList<StatePlotAnnotation> plotAnnotations;

    private boolean showPinMode;

    private String chalkUrl;


    // =============================================================================================

    /**
     * リゾートアノテーションクラス
     */
    private class ResortPointAnnotation {
        private int resortId;
        public Marker marker;

        ResortPointAnnotation(Marker marker) {
            this.marker = marker;
            // The tag lets code that holds only the Marker get this wrapper back through getTag.
            this.marker.setTag(this);
        }
    }

    /**
     * プロットポリラインクラス
     */
    private class PlotPolyline {
        public Polyline polyline;

        PlotPolyline(Polyline polyline) {
            this.polyline = polyline;
            // Polylines are tagged with the class name string rather than the wrapper.
            this.polyline.setTag(getClass().getSimpleName());
        }
    }

    /**
     * 状態プロットアノテーションクラス
     */
    private class StatePlotAnnotation {
        public Marker marker;

        StatePlotAnnotation(Marker marker) {
            this.marker = marker;
            this.marker.setTag(this);
        }
    }

    /**
     * 画像非同期取得＆設定タスククラス
     */
    public static class ImageSetTask extends AsyncTask<Object, Void, Bitmap> {
        String urlString;
        String indexPath;
        ImageView imageView;

        /**
         * params must be, in order: URL string, index, ImageView. On IOException the result is
         * null, and onPostExecute leaves the view unchanged.
         */
        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bmp = null;
            try {
                this.urlString = (String) params[0];
                this.indexPath = (String) params[1];
                this.imageView = (ImageView) params[2];
                URL url = new URL(urlString);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setDoInput(true);
                urlConn.connect();
                bmp = BitmapFactory.decodeStream(urlConn.getInputStream());
            } catch (IOException e) {
                return bmp;
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            if (bmp != null) {
                // The cache key is the URL tail from the last "/" with the slash included.
                // setUserIcon reads the cache with the same key, so both must be derived the same
                // way.
                MainActivity.chalkData.profile_save(bmp, urlString.substring(urlString.lastIndexOf("/")));
                imageView.setImageBitmap(bmp);
            }
        }
    }

    // =============================================================================================

    public void drawPlots() {
        // The map is not ready yet. The overlay lists are left as they are until a later call.
        if (gMap == null) {
            return;
        }

        // 全てのプロットポリラインを削除
        for (PlotPolyline aPolyline : plotsOverlays) {
            aPolyline.polyline.remove();
        }
        plotsOverlays.clear();
        // プロットアノテーションを削除
        for (StatePlotAnnotation aPin : plotAnnotations) {
            aPin.marker.remove();
        }
        plotAnnotations.clear();

        // purposeToggleSelect 0 with develop set cycles plotToggleSelect 0→1, 1→2, anything
        // else→0. Without develop it always shows descents (2). Every other purpose shows the
        // whole track (0). So toggleSelect is always 0, 1 or 2, and colors below is never null.
        int toggleSelect;
        if (MainActivity.skiCommonData.purposeToggleSelect != 1) {
            if (MainActivity.skiCommonData.purposeToggleSelect == 0) {
                if (develop) {
                    toggleSelect = plotToggleSelect == 0 ? 1 : (plotToggleSelect == 1 ? 2 : 0);
                } else {
                    toggleSelect = 2;
                }
            } else {
                toggleSelect = 0;
            }
        } else {
            toggleSelect = 0;
        }

        // 登り用の色
        ArrayList<Integer> colorsBlue = new ArrayList<>();
        colorsBlue.add(Color.parseColor("#1D3CD6"));
        colorsBlue.add(Color.parseColor("#0000DD"));
        colorsBlue.add(Color.parseColor("#1D86D6"));
        colorsBlue.add(Color.parseColor("#1DABD6"));
        colorsBlue.add(Color.parseColor("#1DD0D6"));
        colorsBlue.add(Color.parseColor("#1DD6B7"));
        colorsBlue.add(Color.parseColor("#1DD692"));
        colorsBlue.add(Color.parseColor("#1DD66D"));
        colorsBlue.add(Color.parseColor("#1DD648"));
        colorsBlue.add(Color.parseColor("#1DD624"));
        // 滑り台用の色
        ArrayList<Integer> colorsRed = new ArrayList<>();
        colorsRed.add(Color.parseColor("#D71D3B"));
        colorsRed.add(Color.parseColor("#D61D61"));
        colorsRed.add(Color.parseColor("#D61D86"));
        colorsRed.add(Color.parseColor("#D61DAB"));
        colorsRed.add(Color.parseColor("#D61DD0"));
        colorsRed.add(Color.parseColor("#B71DD6"));
        colorsRed.add(Color.parseColor("#921DD6"));
        colorsRed.add(Color.parseColor("#6D1DD6"));
        colorsRed.add(Color.parseColor("#481DD6"));
        colorsRed.add(Color.parseColor("#241DD6"));
        // 全体用の色
        ArrayList<Integer> colorsGreen = new ArrayList<>();
        colorsGreen.add(Color.parseColor("#3CD61D"));
        colorsGreen.add(Color.parseColor("#61D61D"));
        colorsGreen.add(Color.parseColor("#86D61D"));
        colorsGreen.add(Color.parseColor("#ABD61D"));
        colorsGreen.add(Color.parseColor("#D0D61D"));
        colorsGreen.add(Color.parseColor("#D6B71D"));
        colorsGreen.add(Color.parseColor("#D6921D"));
        colorsGreen.add(Color.parseColor("#D66D1D"));
        colorsGreen.add(Color.parseColor("#D6481D"));
        colorsGreen.add(Color.parseColor("#D6241D"));

        ArrayList<HashMap> plotList = getPlotList();
        for (String date : MainActivity.skiCommonData.allDayPlots.keySet()) {
            ArrayList plots = MainActivity.skiCommonData.allDayPlots.get(date);
            // プロットの記録日に対応する色配列のインデクスを調べる
            int colorIndex = -1;
            // getPlotList is sorted newest first, so the newest logged day gets the first colour
            // of each palette. A day missing from plot.list, or past the tenth entry, uses the
            // last colour.
            for (int i = 0; i < plotList.size(); i++) {
                if (plotList.get(i).get("date").equals(date)) {
                    colorIndex = i;
                    break;
                }
            }
            ArrayList<Integer> colors;
            if (toggleSelect == 0) { // 全体用
                colors = colorsGreen;
            } else if (toggleSelect == 1) { // 登り用
                colors = colorsBlue;
            } else if (toggleSelect == 2) { // 滑り台用
                colors = colorsRed;
            } else {
                colors = null;
            }

            int color;
            // 日付に対応する色が存在すればそれを用いる
            if (colorIndex >= 0 && colorIndex < colors.size()) {
                color = colors.get(colorIndex);
            } else { // 存在しなければ最後尾を色を用いる
                color = Iterables.getLast(colors, null);
            }

            if (toggleSelect == 0) { // 全体用の場合
                // One polyline covers the whole day, even when plots is empty; in that case it has
                // no points.
                int count = plots.size();

                // 1日の座標を全部追加する
                ArrayList<LatLng> points = new ArrayList<>(count);
                {
                    int index;
                    for (index = 0; index < count; index++) {
                        HashMap aPlot = (HashMap) plots.get(index);
                        points.add(new LatLng(CommonClass.castDouble(aPlot.get("latitude")),
                                CommonClass.castDouble(aPlot.get("longitude"))));
                        // 各プロットにピンを追加
                        if (showPinMode) {
                            // The bracketed number is the plot's position within the day, starting
                            // at 0.
                            String title = String.format("[%d]%s ", index, formatter4.format(getDate(aPlot)));
                            String snippet = String.format("%.2fm",
                                    CommonClass.castDouble(aPlot.get("altitude")));
                            StatePlotAnnotation anAnnotation = new StatePlotAnnotation(gMap.addMarker(new MarkerOptions().position(points.get(index)).icon(BitmapDescriptorFactory.defaultMarker(30))));
                            anAnnotation.marker.setTitle(title);
                            anAnnotation.marker.setSnippet(snippet);
                            plotAnnotations.add(anAnnotation);
                        }
                    }
                }
                // Width is given in dp and scaled by density to pixels. State runs below use 5 dp
                // so they stand out from the 3 dp full track.
                PlotPolyline anPolyline = new PlotPolyline(gMap.addPolyline(new PolylineOptions().color(color).width(3 * density).addAll(points)));
                plotsOverlays.add(anPolyline);

            } else if (plots.size() > 0) {   // 登り用、滑り台用の時

                // 切れ目の入った配列にする
                ArrayList<ArrayList<HashMap>> segPlots = makeStatePlots(toggleSelect, plots);
                for (ArrayList aSegPlot : segPlots) {
                    int count = aSegPlot.size();
                    // 2つ以上の座標を持つ状態プロット線ならば描画する
                    if (count > 1) {
                        HashMap stPlot = (HashMap) aSegPlot.get(0);
                        HashMap endPlot = (HashMap) Iterables.getLast(aSegPlot, null);

                        // ポリラインを追加
                        ArrayList<LatLng> segPoints = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            HashMap subPlot = (HashMap) aSegPlot.get(i);
                            segPoints.add(new LatLng(CommonClass.castDouble(subPlot.get("latitude")),
                                    CommonClass.castDouble(subPlot.get("longitude"))));
                        }
                        {
                            int subColor;
                            if (colorIndex >= 0 && colorIndex < colors.size()) {
                                subColor = colors.get(colorIndex);
                            } else {
                                subColor = Iterables.getLast(colors, null);
                            }
                            PlotPolyline anPolyline = new PlotPolyline(gMap.addPolyline(new PolylineOptions().color(subColor).width(5 * density).addAll(segPoints)));
                            plotsOverlays.add(anPolyline);
                        }
                        if (showPinMode) {
                            String title;
                            // With one day selected, the title shows the run's time span. With all
                            // days, the title shows the date and the time span moves to the start
                            // of the snippet.
                            if (MainActivity.skiCommonData.selectedDate != null) {
                                title = String.format("%s-%s",
                                        formatter4.format(getDate(stPlot)), formatter4.format(getDate(endPlot)));
                            } else {
                                title = formatter2.format(getDate(stPlot));
                            }
                            // 計算値のセット
                            String subtitle = null;
                            {
                                StringBuilder subtitle_builder = new StringBuilder();
                                if (MainActivity.skiCommonData.selectedDate == null) {
                                    subtitle_builder.append(String.format("%s-%s", formatter4.format(getDate(stPlot)), formatter4.format(getDate(endPlot))));
                                }
                                subtitle_builder.append(String.format("直線距離:%.1fm\n", calcDistanceFromStart(stPlot, endPlot)));
                                subtitle_builder.append(String.format("移動距離:%.1fm\n", calcDistanceRoute(aSegPlot)));
                                // abs keeps descents positive, so climbs and descents read the
                                // same way.
                                subtitle_builder.append(String.format("高低差:%.1fm\n", Math.abs(calcHeightFromStart(stPlot, endPlot))));
                                subtitle_builder.append(String.format("平均速度:%.1fkm/h\n", calcSpeedAvg(aSegPlot)));
                                subtitle_builder.append(String.format("最高速度:%.1fkm/h", calcSpeedMax(aSegPlot)));
                                subtitle = subtitle_builder.toString();
                            }
                            StatePlotAnnotation anAnnotation = new StatePlotAnnotation(gMap.addMarker(new MarkerOptions().position(segPoints.get(0)).icon(BitmapDescriptorFactory.defaultMarker(30))));
                            anAnnotation.marker.setTitle(title);
                            anAnnotation.marker.setSnippet(subtitle);
                            plotAnnotations.add(anAnnotation);
                        }
                    }
                }
            }
        }
    }

    // 状態プロットの分割
    private ArrayList makeStatePlots(int toggleSelect, ArrayList<HashMap> plots) {
        // Splits one day's plots into runs that climb (toggleSelect 1) or descend (toggleSelect
        // 2). The list must not be empty, because index 0 is read before the loop; drawPlots calls
        // this only when plots.size() > 0. Each run is a new list of copied plots, so trimming a
        // run never touches the day's stored list.
        ArrayList<ArrayList<HashMap>> segPlots = new ArrayList<>();

        int stIndex = 0;
        // HashMap.clone is a shallow copy: the map is new, but its values are shared with the
        // stored plot.
        HashMap pre_plot = (HashMap) plots.get(0).clone();
        boolean aFlag = true;   // 状態プロットの開始フラグ
        int nowIndex = -1;      // 状態が続き始めたインデクス
        int deIndex = -1;       // 状態プロットから逸脱したインデクス

        // プロットが2つ以上あれば計算を始める
        int deflectCount = 0;
        // Equal altitudes match neither branch below, so they leave nowIndex, deIndex and
        // deflectCount as they are. They are still appended while a run is open.
        for (int i = 1; i < plots.size(); i++) {
            HashMap aPlot = (HashMap) plots.get(i).clone();
            // hash値取得
            double val1 = CommonClass.castDouble(aPlot.get("altitude"));
            double val2 = CommonClass.castDouble(pre_plot.get("altitude"));
            if (((toggleSelect == 1) && (val2 < val1)) || ((toggleSelect == 2) && (val2 > val1))) {
                // 状態プロット：逸脱フラグをリセット
                if (nowIndex < 0) {
                    // nowIndex keeps the first step of the current trend. It is reset only when a
                    // run actually opens.
                    nowIndex = i;
                }
                deIndex = -1;
                deflectCount = 0;
            } else if (((toggleSelect == 1) && (val2 > val1)) || ((toggleSelect == 2) && (val2 < val1))) {
                // 状態プロットから逸脱
                if (deIndex < 0) {
                    // deIndex is the first plot of the current deviation streak. It stays set
                    // until the next step in the wanted direction clears it.
                    deIndex = i;
                }
                if (deIndex >= 0) {
                    // Measures the time from the start of the deviation streak, not from the
                    // previous plot. The run is closed only after the reversal has lasted longer
                    // than tReset.
                    float diff = calcTimeFromStart(plots.get(deIndex), aPlot);
                    if (diff > tReset) {
                        // Deviating plots seen within tReset were appended to the open run. They
                        // are cut back off its tail, so a closed run ends at its last plot in the
                        // wanted direction. Equal-altitude plots in the streak are not counted, so
                        // they are not removed.
                        if (deflectCount > 0) {
                            ArrayList curSegPlots = Iterables.getLast(segPlots, null);
                            if (curSegPlots != null) {
                                // 最新配列から逸脱分を削除
                                if (deflectCount <= curSegPlots.size()) {
                                    curSegPlots.subList(curSegPlots.size() - deflectCount, curSegPlots.size()).clear();
                                    // リプレースする
                                    segPlots.set(segPlots.size() - 1, curSegPlots);
                                }
                            }
                            deflectCount = 0;
                        }
                        // After a reset, plot i becomes the new baseline. The plot that caused the
                        // reset is not appended, because its difference from itself is 0 and never
                        // exceeds hMargin.
                        aFlag = true; // 状態プロットを開始に強制する
                        stIndex = i; // 状態プロットの開始位置を記憶する
                    } else {
                        deflectCount++;
                    }
                }
            }

            // When aFlag is false, a run is open and every plot is appended, including short
            // reversals counted in deflectCount.
            if (aFlag == false) {
                // すでに開始していれば配列に追加する
                ArrayList<HashMap> curSegPlots = Iterables.getLast(segPlots, null);
                curSegPlots.add(aPlot);
                segPlots.set(segPlots.size() - 1, curSegPlots);
            } else {
                // The margin is measured from the baseline stIndex, not from the previous plot.
                // Example: toggleSelect 1, hMargin 10, baseline at 1000 m, then 1004, 1008, 1012.
                // The run opens at 1012, because 12 > 10, and holds only that plot at first.
                val2 = CommonClass.castDouble(((HashMap) plots.get(stIndex)).get("altitude"));
                if (((toggleSelect == 1) && (val1 - val2 > hMargin)) || ((toggleSelect == 2) && (val2 - val1 > hMargin))) {
                    // hMarginを超えれば状態プロットを開始する
                    stIndex = nowIndex;
                    nowIndex = -1;
                    ArrayList<HashMap> curSegPlots = new ArrayList<>();
                    curSegPlots.add(aPlot);
                    segPlots.add(curSegPlots);

                    aFlag = false;
                }
            }
            pre_plot = aPlot;
        }
        return segPlots;
    }

    private void showSelectResort(HashMap amtjJSONResort) {
        if (gMap == null) {
            return;
        }

        drawMedias(false);

        updateNavigationTitle();

        // 選択したリゾートのエリア範囲に移動
        double val1 = CommonClass.castDouble(amtjJSONResort.get("latitude1"));
        double val2 = CommonClass.castDouble(amtjJSONResort.get("longitude1"));
        double val3 = CommonClass.castDouble(amtjJSONResort.get("latitude2"));
        double val4 = CommonClass.castDouble(amtjJSONResort.get("longitude2"));
        ArrayList<LatLng> coords = new ArrayList<>(4);
        coords.add(new LatLng(val1, val2));
        coords.add(new LatLng(val1, val4));
        coords.add(new LatLng(val3, val4));
        coords.add(new LatLng(val3, val2));

        // スキー場を表す四角形
        // 南西と北東の地図上の位置を表す緯度経度を指定します。
        MainActivity.skiCommonData.areaRect = new LatLngBounds(coords.get(2), coords.get(0));

        // Leaves 20 px of padding between the area and the map edge.
        gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(MainActivity.skiCommonData.areaRect, 20));

        // そこにポリゴンを描画
        areaPolygon = gMap.addPolygon(new PolygonOptions().strokeColor(Color.CYAN).strokeWidth(3 * density)
                .add(coords.get(0), coords.get(1), coords.get(2), coords.get(3)));
        // オーバレイからリゾートを削除
        for (ResortPointAnnotation anResort : resortAnnotations) {
            anResort.marker.remove();
        }
        resortAnnotations.clear();

    }

    private void setUserIcon(HashMap context, ImageView imageView) {
        // プロフィール取得
        String urlString = String.format("%sassets/default_icon/%s", chalkUrl, ((LinkedTreeMap) context.get("AppUser")).get("id"));
        // プロフィールアイコン取得
        ArrayList icons = (ArrayList) context.get("Icon");
        if (icons.size() > 0) {
            LinkedTreeMap aIcon = (LinkedTreeMap) icons.get(0);
            if (aIcon.containsKey("paths") && aIcon.get("paths") instanceof LinkedTreeMap) {
                // サムネイルURL設定
                String thumb = (String) ((LinkedTreeMap) aIcon.get("paths")).get("thumbnail");
                if (thumb != null) {
                    urlString = thumb;
                }
            }
        }
        // A cached copy is shown at once. The download below still always runs and replaces it
        // when it succeeds.
        Bitmap bmp = MainActivity.chalkData.profile_load(urlString.substring(urlString.lastIndexOf("/")));
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        }
        // 非同期で画像のダウンロード
        new ImageSetTask().execute(urlString, ((LinkedTreeMap) context.get("AppUser")).get("id"), imageView);
    }

    private HashMap getResortById(int id) {
        // リゾートを特定
        for (Object anAny : resortInfos) {
            HashMap amtjJSONResort = (HashMap) anAny;
            // Returns the first resort whose id matches, or null when none does.
            if (((int) amtjJSONResort.get("id")) == id) {
                return amtjJSONResort;
            }
        }
        return null;
    }

    private void changeNetwork(boolean netFlag) {
        network = netFlag;
        if (!netFlag) {
            // オフラインにする時、地図ファイルの有無をチェックする
            if (offlineMap.countFiles() < offlineMap.countAll()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setTitle("地図をダウンロードしますか？");
                alert.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining reverts to online and saves that state, so the app never stays
                        // offline without maps.
                        network = true;
                        updateNetworkStatus();
                        skiSettingChangeMap();
                    }
                });
                alert.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ダウンロード開始
                        offlineMap.downloadMap();
                    }
                });
                AlertDialog ad = alert.create();
                ad.show();
            } else {
                updateNetworkStatus();
                skiSettingChangeMap();
            }
        } else {
            updateNetworkStatus();
            skiSettingChangeMap();
        }
    }

    private void updateNetworkStatus() {
        // Saves the flag first so it survives a restart, then updates the button icon.
        mEditor.putBoolean("network", network);
        mEditor.apply();
        if (network) {
            networkButton.setImageResource(R.drawable.sf_network24);
        } else {
            networkButton.setImageResource(R.drawable.sf_network_slash24);
        }
    }

    /*
     * 1日の標高プロットの日付の記録と保存
     */
    private void setPlotLogByDate(Date date, ArrayList plots) {
        // The key uses the same formatter3 date string that plot.list stores and getPlotLog reads
        // back. A different format would orphan the saved plots.
        String key = String.format("plot.%s", formatter3.format(date));
        String jsonString = mGson.toJson(plots);

        // 標高プロットの保存
        mEditor.putString(key, jsonString);

        // ログデータリストの更新
        ArrayList plotList = null;
        // plot.list may hold bare date strings or maps with a "date" entry. Both are turned into
        // maps so later code can read "date" uniformly.
        String listString = mPreferences.getString("plot.list", null);
        if (listString != null) {
            ArrayList<Object> list = maGson.fromJson(listString, ArrayList.class);
            plotList = new ArrayList<>();
            for (Object obj : list) {
                if (obj instanceof String) {
                    // History may contain String objects: add to keep consistency.
                    HashMap context = new HashMap();
                    context.put("date", obj);
                    plotList.add(context);
                } else if (obj instanceof Map) {
                    plotList.add(obj);
                }
            }
        }
        if (plotList == null) {
            plotList = new ArrayList<>();
        }

        {
            boolean exists = false;
            String logDate = formatter3.format(date);

            // リストに同じ日付のログデータがあるかチェック
            for (Object amDate : plotList) {
                if (((HashMap) amDate).get("date").equals(logDate)) {
                    exists = true;
                    break;
                }
            }
            // なければ新しい日付データをリストに入れる
            if (!exists) {
                HashMap amDate = new HashMap();
                amDate.put("date", logDate);
                plotList.add(amDate);
            }
        }

        // リストの保存
        listString = mGson.toJson(plotList);
        mEditor.putString("plot.list", listString);
        // A single apply commits both the plots and the updated list.
        mEditor.apply();
    }

    // getPlotLog: 標高プロット全て
    @SuppressWarnings("unchecked")
    private HashMap getPlotLog() {
        // 全てのログデータを格納する
        HashMap allDayPlots = new HashMap();

        ArrayList<HashMap> plotList;
        // With a date selected, that date is always present in the result, mapped to an empty list
        // when nothing was saved. In All Days mode, only dates with saved data are included.
        if (MainActivity.skiCommonData.selectedDate != null) {
            // 選択日付のログデータを読み込む
            String aKey = String.format("plot.%s", MainActivity.skiCommonData.selectedDate);
            String jsonString = mPreferences.getString(aKey, null);
            ArrayList plots = new ArrayList();
            if (jsonString != null) {
                plots = maGson.fromJson(jsonString, ArrayList.class);
            }
            allDayPlots.put(MainActivity.skiCommonData.selectedDate, plots);
        } else {
            // 日付リストを取得する
            plotList = getPlotList();
            // 日付リストを使い、ログデータを次々に読み込む
            for (HashMap amDate : plotList) {
                String date = (String) amDate.get("date");

                // ログデータを取り出す
                String aKey = String.format("plot.%s", date);
                String jsonString = mPreferences.getString(aKey, null);
                if (jsonString != null) {
                    ArrayList<ArrayList> plots = maGson.fromJson(jsonString, ArrayList.class);
                    allDayPlots.put(date, plots);
                }
            }
        }
        return allDayPlots;
    }

    private ArrayList getPlotList() {
        String listString = mPreferences.getString("plot.list", null);
        if (listString != null) {
            // ログデータリストを取得する
            ArrayList<Object> list = maGson.fromJson(listString, ArrayList.class);
            ArrayList plotList = new ArrayList<>();
            for (Object obj : list) {
                if (obj instanceof String) {
                    // History may contain String objects: add to keep consistency.
                    HashMap context = new HashMap();
                    context.put("date", obj);
                    plotList.add(context);
                } else if (obj instanceof Map) {
                    plotList.add(obj);
                }
            }
            // 日付リストを降順に並べる
            Collections.sort(plotList, new Comparator<HashMap>() {
                @Override
                public int compare(HashMap t1, HashMap t2) {
                    return ((String) t2.get("date")).compareTo((String) t1.get("date"));
                }
            });
            return plotList;
        } else {
            // With no plot.list saved, an empty list is returned, never null.
            return new ArrayList<HashMap>();
        }
    }

    private void updateServerMediaStatus() {
        if (serverMediaFlag) {
            serverMediaButton.setImageResource(R.drawable.sf_person_2_fill24);
        } else {
            serverMediaButton.setImageResource(R.drawable.sf_person_2_slash_fill24);
        }
    }

    private void branchMedias(boolean aFlag) {
        // In server mode the media list is reset and fetched through media_server_list. Otherwise
        // the server data is dropped and local media are drawn right away.
        if (serverMediaFlag) {
            serverMediaData = new ArrayList<>();
            media_server_list();
        } else {
            // アノテーション描画
            serverMediaData = null;
            drawMedias(aFlag);
        }
    }

    private void updateDayLabel() {
        String dateString = null;
        if (MainActivity.skiCommonData.selectedDate != null) {
            // If selectedDate fails to parse with formatter3, dateString stays null and the button
            // receives null.
            try {
                Date date = formatter3.parse(MainActivity.skiCommonData.selectedDate);
                dateString = formatter2.format(date);
            } catch (ParseException e) {
                // ignored
            }
        } else {
            dateString = "All Days";
        }
        dayButton.setText(dateString);
    }
}
