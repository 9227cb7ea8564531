package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.ogwork.gesturetransformableview.view.GestureTransformableImageView;

import org.apache.commons.io.FileUtils;

public class SkiMapFragment extends Fragment implements OnMapReadyCallback {

    private GoogleMap gMap;

    private ContentResolver contentResolver;
    private MediaPointAnnotation mediaPoint;        //直前にタップされたMediaのPlot
    private DateFormat formatter5;                  //ファイル名に使う日時形式
    private DateFormat formatter1;                  //JSONファイルに記述される日時形式
    private DateFormat formatter0;                  //JSONファイルに記述される日時形式
    private float hMargin;                          //高度の重複許可マージン
    private float dReset;                           //リセットとみなす距離
    private float tReset;                           //リセットとみなす時間
    private float hReset;                           //リセットとみなす高度差
    private float dFilter;                          //GPSフィルター距離
    private int gpsAccuracy;                        //GPS精度設定
    private int useMap;                             //使用するマップ設定
    private Gson mGson;
    private Gson maGson;

    SharedPreferences.Editor mEditor;
    SharedPreferences mPreferences;

    TileOverlay mapOverlay;
    private boolean network;

    private Activity mActivity;

    private class MediaPointAnnotation {
        MediaPointAnnotation(Marker marker) {
            // The marker carries its annotation as its tag, so a tapped marker leads back to it.
            this.marker = marker;
            marker.setTag(this);
        }
        public Marker marker;
        public HashMap info;    //保存済みならjsonのdictionaryオブジェクト
    }

    private class ServerMediaPointAnnotation extends MediaPointAnnotation {
        ServerMediaPointAnnotation(Marker marker) {
            super(marker);
        }
        public HashMap react;
        public HashMap data;
    }

    //JSONから日付オブジェクト復元
    private Date getDate(HashMap info) {
        Date result;
        try {
            // formatter1 is tried first and formatter0 only after it fails. The result is null
            // when neither parses, and callers must handle that.
            result = formatter1.parse((String)info.get("date"));
        } catch(ParseException ex) {
            try {
                result = formatter0.parse((String)info.get("date"));
            } catch (ParseException ex2) {
                result = null;
            }
        }
        return result;
    }

    //プロットリストの移動距離
    private double calcDistanceRoute(ArrayList states) {
        double dDistance = 0;
        for (int i = 1; i < states.size(); i++) {
            HashMap prevState = (HashMap)states.get(i - 1);
            HashMap state = (HashMap)states.get(i);

            Location locStart = new Location("");
            locStart.setLatitude(CommonClass.castDouble(prevState.get("latitude")));
            locStart.setLongitude(CommonClass.castDouble(prevState.get("longitude")));
            locStart.setAltitude(CommonClass.castDouble(prevState.get("altitude")));

            Location locEnd = new Location("");
            locEnd.setLatitude(CommonClass.castDouble(state.get("latitude")));
            locEnd.setLongitude(CommonClass.castDouble(state.get("longitude")));
            locEnd.setAltitude(CommonClass.castDouble(state.get("altitude")));

            //距離計算
            dDistance += CommonClass.calculateDistance3D(locStart, locEnd);
        }
        // The summed calculateDistance3D values are multiplied by 1000 here, while calcSpeedAvg
        // and calcSpeedMax use them unscaled. Fewer than two plots give 0.
        return dDistance * 1000;
    }

    //リスト開始ー終了地点の移動距離
    private double calcDistanceFromStart(HashMap prevState, HashMap state) {

        Location locStart = new Location("");
        locStart.setLatitude(CommonClass.castDouble(prevState.get("latitude")));
        locStart.setLongitude(CommonClass.castDouble(prevState.get("longitude")));
        locStart.setAltitude(CommonClass.castDouble(prevState.get("altitude")));

        Location locEnd = new Location("");
        locEnd.setLatitude(CommonClass.castDouble(state.get("latitude")));
        locEnd.setLongitude(CommonClass.castDouble(state.get("longitude")));
        locEnd.setAltitude(CommonClass.castDouble(state.get("altitude")));

        //距離計算
        return CommonClass.calculateDistance3D(locStart, locEnd) * 1000;
    }

    //リスト開始ー終了地点の標高差
    private double calcHeightFromStart(HashMap prevState, HashMap state) {
        // Positive when the end point is higher than the start.
        return CommonClass.castDouble(state.get("altitude"))
                - CommonClass.castDouble(prevState.get("altitude"));
    }

    //リスト開始ー終了地点の移動時間
    private float calcTimeFromStart(HashMap prevState, HashMap state) {
        Date dateStart = getDate(prevState);
        Date dateEnd = getDate(state);

        if (dateStart == null || dateEnd == null) {
            // An unparsable date at either end gives 0 seconds. A start later than the end gives a
            // negative time.
            return 0;
        } else {
            return (dateEnd.getTime() - dateStart.getTime()) / 1000.0f;
        }
    }

    //プロットのリスト平均速度
    private double calcSpeedAvg(ArrayList states) {
        double dAvgSpeed = 0;
        double dDistance = 0;
        for (int i = 1; i < states.size(); i++) {
            HashMap prevState = (HashMap)states.get(i - 1);
            HashMap state = (HashMap)states.get(i);

            Location locStart = new Location("");
            locStart.setLatitude(CommonClass.castDouble(prevState.get("latitude")));
            locStart.setLongitude(CommonClass.castDouble(prevState.get("longitude")));
            locStart.setAltitude(CommonClass.castDouble(prevState.get("altitude")));

            Location locEnd = new Location("");
            locEnd.setLatitude(CommonClass.castDouble(state.get("latitude")));
            locEnd.setLongitude(CommonClass.castDouble(state.get("longitude")));
            locEnd.setAltitude(CommonClass.castDouble(state.get("altitude")));

            //距離計算
            dDistance += CommonClass.calculateDistance3D(locStart, locEnd);
        }

        // states must hold at least one element, because get(0) throws on an empty list.
        Date dateStart = getDate((HashMap)states.get(0));
        Date dateEnd = getDate((HashMap)Iterables.getLast(states, null));
        if (dateStart != null && dateEnd != null) {
            float fSeconds = (dateEnd.getTime() - dateStart.getTime()) / 1000.0f;      //秒

            if (fSeconds > 0) {
                // Distance per hour over the whole span from the first to the last plot, pauses
                // included. Example: a sum of 1.5 over 600 seconds gives 1.5 / (600 / 3600) = 9.0.
                // A zero or negative span, or an unparsable first or last date, leaves 0.
                dAvgSpeed = dDistance / (fSeconds / 3600.0f);
            }
        }
        return dAvgSpeed;
    }

    //プロットのリスト最大速度
    private double calcSpeedMax(ArrayList states) {
        double dMaxSpeed = 0;
        for (int i = 1; i < states.size(); i++) {
            HashMap prevState = (HashMap)states.get(i - 1);
            HashMap state = (HashMap)states.get(i);

            Location locStart = new Location("");
            locStart.setLatitude(CommonClass.castDouble(prevState.get("latitude")));
            locStart.setLongitude(CommonClass.castDouble(prevState.get("longitude")));
            locStart.setAltitude(CommonClass.castDouble(prevState.get("altitude")));

            Location locEnd = new Location("");
            locEnd.setLatitude(CommonClass.castDouble(state.get("latitude")));
            locEnd.setLongitude(CommonClass.castDouble(state.get("longitude")));
            locEnd.setAltitude(CommonClass.castDouble(state.get("altitude")));

            //速度計算
            double dDistance = CommonClass.calculateDistance3D(locStart, locEnd);

            // A segment with an unparsable date or a non-positive duration is skipped, and the
            // scan goes on with the next one.
            Date dateStart = getDate(prevState);
            Date dateEnd = getDate(state);
            if (dateStart != null && dateEnd != null) {
                float fSeconds = (dateEnd.getTime() - dateStart.getTime()) / 1000.0f;      //秒

                if (fSeconds > 0) {
                    double dSpeed = dDistance / (fSeconds / 3600.0f);
                    if (dSpeed > dMaxSpeed) {
                        dMaxSpeed = dSpeed;
                    }
                }
            }
        }
        return dMaxSpeed;
    }

    private void skiSettingDidSave() {
        updateSetting();
    }

    private void updateSetting() {
        // The defaults apply when a key has never been saved.
        hMargin = mPreferences.getFloat("height_margin", 5.0f);
        dReset = mPreferences.getFloat("reset_distance", 0.0f);
        tReset = mPreferences.getFloat("reset_time", 10.0f);
        hReset = mPreferences.getFloat("reset_height", 0.0f);
        dFilter = mPreferences.getFloat("gps_filter", 0.0f);
        gpsAccuracy = mPreferences.getInt("gps_accuracy", 1);
        useMap = mPreferences.getInt("use_map", 0);

        // Resorts are drawn only when no resort is selected and the map is ready. Plots and media
        // are redrawn either way.
        if (MainActivity.skiCommonData.selectedResort == 0 && gMap != null) {
            drawResorts();     //スキー場描画
        }
        drawPlots();            //全プロット描画
        branchMedias(false);    //マップ上へのMediasの配置

    }

    private void skiSettingChangeMap() {
        //MAPを変える
        if (gMap == null)
            return;

        // The previous overlay is removed first so layers from earlier settings do not stack.
        if (mapOverlay != null) {
            mapOverlay.remove();
        }

        // Offline with a resort selected, that resort's tiles replace the base map. Otherwise
        // useMap 0 selects the general tile layer. In any other case the map type is left as it
        // was.
        if (!network && MainActivity.skiCommonData.selectedResort != 0) {
            // With MAP_TYPE_NONE no base tiles are drawn beneath the overlay.
            gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            TileProvider tileProvider = new OSMTileProvider(mActivity, false, MainActivity.skiCommonData.selectedResort);

            TileOverlayOptions tileOptions = new TileOverlayOptions();
            // zIndex -1 draws these tiles beneath overlays with a higher zIndex.
            tileOptions.zIndex(-1);
            mapOverlay = gMap.addTileOverlay(tileOptions.tileProvider(tileProvider));
        } else if (useMap == 0) {
            gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            TileProvider tileProvider = new OSMTileProvider(mActivity, true, 0);

            TileOverlayOptions tileOptions = new TileOverlayOptions();
            tileOptions.zIndex(-1);
            mapOverlay = gMap.addTileOverlay(tileOptions.tileProvider(tileProvider));
        }
    }

    //画像サイズをフィットさせる
    private Bitmap resize_image(Bitmap image, float maxSize) {
        float width = image.getWidth();
        float height = image.getHeight();
        float resizeScale;
        Matrix rotateMatrix = new Matrix();

        if (width > maxSize || height > maxSize) {
            if (width < height) {
                resizeScale = maxSize / height;
            } else {
                // Landscape and square images are turned 90 degrees so the long side ends up
                // vertical. Example: 4000x3000 with maxSize 1024 gives scale 0.256 and a 768x1024
                // result.
                rotateMatrix.postRotate(90);
                resizeScale = maxSize / width;
            }
            rotateMatrix.postScale(resizeScale, resizeScale);
            return Bitmap.createBitmap(image, 0, 0, (int)width, (int)height, rotateMatrix, false);
        }

        // Within maxSize the input bitmap itself is returned, not a new one.
        return  image;
    }

    //メディアファイルのパス
    private String makeMediaPath(int type, String filePrefix, int itemNo) {
        String outDirName = mActivity.getFilesDir() + "/ski";
        String extendName = null;
        String outFileName = null;

        if (type == 0) {
            extendName = "jpg";
            // A negative itemNo selects the single-item names pic or mov without an index;
            // otherwise the index is appended. Example: type 0, prefix P, item 2 gives <files
            // dir>/ski/imageP-2.jpg. Only types 0 and 1 set a file name.
            if (itemNo < 0) {
                outFileName = String.format("pic%s.%s", filePrefix, extendName);
            } else {
                outFileName = String.format("image%s-%d.%s", filePrefix, itemNo, extendName);
            }
        } else if(type == 1) {
            extendName = "mp4";
            if (itemNo < 0) {
                outFileName = String.format("mov%s.%s", filePrefix, extendName);
            } else {
                outFileName = String.format("video%s-%d.%s", filePrefix, itemNo, extendName);
            }
        }

        return outDirName + '/' + outFileName;
    }

    private String makeMediaPath2(String filePath) {
        String outDirName = mActivity.getFilesDir() + "/ski";
        // Only the last path segment is kept, so a bare file name and a full path both resolve
        // into the ski folder.
        String outFileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        return outDirName + '/' + outFileName;
    }

    private void save_dataList(ArrayList contents, String comment, Location location) {
        String outFilePre = formatter5.format(new Date());

        ArrayList mediaItems = new ArrayList<>();
        if (contents != null && !contents.isEmpty()) {
            for (int i = 0; i < contents.size(); i++) {
                HashMap content = (HashMap)contents.get(i);
                String type = (String)content.get("type");
                Uri uri = Uri.parse((String)content.get("content"));

                if (type.equals("image")) {
                    String outFileName = makeMediaPath(0, outFilePre, i);

                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);
                        Bitmap resizedBitmap = resize_image(bitmap, 1024.0f);
                        FileOutputStream outStream = new FileOutputStream(outFileName);
                        // Images are stored as JPEG at quality 80, and any side over 1024 pixels
                        // is scaled down first.
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                        outStream.flush();
                        outStream.close();

                        bitmap.recycle();
                        resizedBitmap.recycle();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    HashMap record = new HashMap();
                    record.put("type", "image");
                    // The record stores only the bare file name. makeMediaPath2 rebuilds the full
                    // path when the file is shown or deleted.
                    record.put("data", outFileName.substring(outFileName.lastIndexOf('/') + 1));
                    mediaItems.add(record);
                } else if (type.equals("video")){
                    try {
                        InputStream inputStream = contentResolver.openInputStream(uri);

                        String outFileName = makeMediaPath(1, outFilePre, i);
                        FileOutputStream outStream = new FileOutputStream(outFileName);

                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = inputStream.read(buf)) != -1) {
                            outStream.write(buf, 0, len);
                        }
                        inputStream.close();
                        outStream.close();

                        //サムネイル作成
                        String thumbFileName = makeMediaPath(0, outFilePre, i);
                        // The thumbnail takes the image file name for the same index i. Index i
                        // belongs to this one content item, so the thumbnail cannot overwrite an
                        // image saved in the same call.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(outFileName, MediaStore.Video.Thumbnails.MICRO_KIND);
                        FileOutputStream outStream2 = new FileOutputStream(thumbFileName);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream2);
                        outStream2.flush();
                        outStream2.close();

                        // The video record is added only after both the copy and the thumbnail
                        // have been written.
                        HashMap record = new HashMap();
                        record.put("type", "video");
                        record.put("data", outFileName.substring(outFileName.lastIndexOf('/') + 1));
                        record.put("thumb", thumbFileName.substring(thumbFileName.lastIndexOf('/') + 1));
                        mediaItems.add(record);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("stamp")) {
                    HashMap record = new HashMap();
                    record.put("type", "stamp");
                    // A stamp keeps the content string as is, and no file is written.
                    record.put("data", content.get("content"));
                    mediaItems.add(record);
                }
            }
        }

        ArrayList pictures = null;
        // All saved media share one JSON array under the "pictures" key. It is read whole,
        // appended to and written back whole, and apply() writes asynchronously.
        String picturesJson = mPreferences.getString("pictures", null);
        if (picturesJson != null) {
            pictures = maGson.fromJson(picturesJson, ArrayList.class);
        } else {
            pictures = new ArrayList();
        }
        HashMap record = new HashMap();
        pictures.add(record);
        record.put("contents", mediaItems);
        // outFilePre doubles as the record's date, which delete_media uses to find the record.
        record.put("date", outFilePre);
        record.put("resort", MainActivity.skiCommonData.selectedResort);
        record.put("latitude", location.getLatitude());
        record.put("longitude", location.getLongitude());
        record.put("altitude", location.getAltitude());
        record.put("comment", comment);

        String json = mGson.toJson(pictures);
        mEditor.putString("pictures", json);
        mEditor.apply();
    }

    private boolean save_image(Bitmap image, String comment, Location location) {
        String outFilePre = formatter5.format(new Date());
        boolean result = true;

        // A null image writes no file, but the record is still saved and true is returned.
        if (image != null) {
            String outFileName = makeMediaPath(0, outFilePre, 0);

            try {
                FileOutputStream outStream = new FileOutputStream(outFileName);
                image.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                outStream.flush();
                outStream.close();
            } catch (IOException e) {
                result = false;
            }
        }

        if (result) {
            ArrayList pictures = null;
            String picturesJson = mPreferences.getString("pictures", null);
            if (picturesJson != null) {
                pictures = maGson.fromJson(picturesJson, ArrayList.class);
            } else {
                pictures = new ArrayList();
            }
            HashMap record = new HashMap();
            pictures.add(record);
            record.put("type", "image");
            record.put("date", outFilePre);
            record.put("resort", MainActivity.skiCommonData.selectedResort);
            record.put("latitude", location.getLatitude());
            record.put("longitude", location.getLongitude());
            record.put("altitude", location.getAltitude());
            record.put("comment", comment);

            String json = mGson.toJson(pictures);
            mEditor.putString("pictures", json);
            mEditor.apply();
        }

        return result;
    }

    private boolean save_video(URL videoUrl, String comment, Location location) {
        String outFilePre = formatter5.format(new Date());
        boolean result = true;

        // A null videoUrl copies no file, but the record is still saved.
        if (videoUrl != null) {
            try {
                FileInputStream inputStream = new FileInputStream(videoUrl.getPath());
                String outFileName = makeMediaPath(1, outFilePre, 0);

                FileUtils.copyInputStreamToFile(inputStream, new File(outFileName));
            } catch (IOException e) {
                result = false;
            }
        }

        if (result) {
            ArrayList pictures = null;
            String picturesJson = mPreferences.getString("pictures", null);
            if (picturesJson != null) {
                pictures = maGson.fromJson(picturesJson, ArrayList.class);
            } else {
                pictures = new ArrayList();
            }
            HashMap record = new HashMap();
            pictures.add(record);
            record.put("type", "video");
            record.put("date", outFilePre);
            record.put("resort", MainActivity.skiCommonData.selectedResort);
            record.put("latitude", location.getLatitude());
            record.put("longitude", location.getLongitude());
            record.put("altitude", location.getAltitude());
            record.put("comment", comment);

            String json = mGson.toJson(pictures);
            mEditor.putString("pictures", json);
            mEditor.apply();
        }

        return result;
    }

    /**
     * Always returns true, since no file is written.
     */
    private boolean save_stamp(int type, String comment, Location location) {
        String outFilePre = formatter5.format(new Date());

        ArrayList pictures = null;
        String picturesJson = mPreferences.getString("pictures", null);
        if (picturesJson != null) {
            pictures = maGson.fromJson(picturesJson, ArrayList.class);
        } else {
            pictures = new ArrayList();
        }
        HashMap record = new HashMap();
        pictures.add(record);
        record.put("type", "stamp");
        record.put("date", outFilePre);
        record.put("resort", MainActivity.skiCommonData.selectedResort);
        record.put("latitude", location.getLatitude());
        record.put("longitude", location.getLongitude());
        record.put("altitude", location.getAltitude());
        record.put("stamp", type);
        record.put("comment", comment);

        String json = mGson.toJson(pictures);
        mEditor.putString("pictures", json);
        mEditor.apply();

        return true;
    }

    /**
     * Requires mediaPoint and its info to be set.
     */
    private void delete_media() {
        ArrayList pictures = null;
        String picturesJson = mPreferences.getString("pictures", null);
        if (picturesJson != null) {
            pictures = maGson.fromJson(picturesJson, ArrayList.class);
        } else {
            pictures = new ArrayList();
        }

        int iDel = -1;
        for (int i = 0; i < pictures.size(); i++) {
            HashMap record = (HashMap)pictures.get(i);
            // The "date" string, formatted from the save time, is the only key tying a map point
            // to its stored record. The loop does not stop at a match, so when two records share a
            // date the last one is the one removed.
            if (mediaPoint.info.get("date").equals(record.get("date"))) {
                iDel = i;
            }
        }

        if (iDel >= 0) {
            HashMap info = (HashMap)pictures.get(iDel);
            // Only records with a "contents" list have their files removed here. The record itself
            // is removed whenever a date matches.
            if (info.containsKey("contents")) {     //polymorphic item
                for (Object oItem : (ArrayList)info.get("contents")) {
                    HashMap record = (HashMap)oItem;
                    if (record.containsKey("data")) {
                        String image_file_name = makeMediaPath2((String)record.get("data"));
                        File fp = new File(image_file_name);
                        if (fp.exists()) {
                            fp.delete();
                        }
                    }
                    if (record.containsKey("thumb")) {      //video file thumb
                        String image_file_name = makeMediaPath2((String)record.get("thumb"));
                        File fp = new File(image_file_name);
                        if (fp.exists()) {
                            fp.delete();
                        }
                    }
                }
            }

            pictures.remove(iDel);

            String json = mGson.toJson(pictures);
            mEditor.putString("pictures", json);
            mEditor.apply();
        }
    }

    private void show_picture(View view) {
        if (this.mediaPoint instanceof MediaPointAnnotation) {
            HashMap info = this.mediaPoint.info;

            // Only the first content item is shown, and only when it is an image. Records without
            // contents use the pic<date>.jpg name.
            if (info.containsKey("contents") && ((ArrayList)info.get("contents")).size() > 0) {     //polymorphic item
                HashMap content = (HashMap)((ArrayList)info.get("contents")).get(0);
                if (content.get("type").equals("image")){
                    String image_file_name = makeMediaPath2((String)content.get("data"));
                    popImageView(image_file_name);
                }
            } else {        //first member
                String image_file_name = makeMediaPath(0, (String)info.get("date"), -1);
                popImageView(image_file_name);
            }
        } else if (this.mediaPoint instanceof ServerMediaPointAnnotation){
            HashMap data = ((ServerMediaPointAnnotation)this.mediaPoint).data;
            if (((ArrayList)data.get("pictures")).size() > 0) {
                // Opens the full-size path of the first server picture. An empty list does
                // nothing.
                HashMap picture = ((HashMap)((ArrayList)data.get("pictures")).get(0));
                HashMap paths = (HashMap)picture.get("paths");
                String fullImagePath = (String)paths.get("full");
                (new MediaDownloadTask()).execute(fullImagePath);
            }
        }
    }

    private void popImageView(String path) {
        PopupWindow mPopupWindow;

        mPopupWindow = new PopupWindow(mActivity);
        RelativeLayout layout = new RelativeLayout(mActivity);

        GestureTransformableImageView imageView = new GestureTransformableImageView(mActivity, 5);
        // Zooming out stops at the original scale.
        imageView.setLimitScaleMin(1.0f);
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        layout.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(mActivity);
        closeButton.setText("\u274C");
        closeButton.setBackgroundResource(R.drawable.popup_close_button);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The 8dp margin and the 40dp button size are converted to pixels. At density 3.0 that is
        // 24 and 120 pixels.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mActivity.getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, margin, margin, margin);
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mActivity.getResources().getDisplayMetrics());
        layoutParams.height = layoutParams.width = width;
        layout.addView(closeButton, layoutParams);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        mPopupWindow.setContentView(layout);
        mPopupWindow.getContentView().setBackgroundColor(Color.BLACK);
        // Being focusable lets the back key dismiss the popup as well as the close button.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.showAtLocation(mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
    }

    private String getPlotsDate() {
        ArrayList<HashMap> allPlots = (ArrayList)MainActivity.skiCommonData.allDayPlots.get(MainActivity.skiCommonData.selectedDate);

        // Gives the date of the first plot of the selected day, or null when the day has none.
        if (allPlots.size() > 0) {
            HashMap part = allPlots.get(0);
            return (String)part.get("date");
        } else {
            return null;
        }
    }

    //プロットをJSON化
    private String plotsToJson(String modeString) {
        // Returns null when the selected day has no plots, when the mode is neither "All" nor
        // "Down", or when no segment qualifies.
        String plotString = null;

        ArrayList<HashMap> allPlots = (ArrayList)MainActivity.skiCommonData.allDayPlots.get(MainActivity.skiCommonData.selectedDate);

        if (allPlots.size() > 0) {
            ArrayList plots = new ArrayList();

            if (modeString.equals("All")) {
                plots.addAll(allPlots);
            } else if (modeString.equals("Down")) {
                ArrayList<ArrayList> statePlots = makeStatePlots(2, allPlots);

                for (ArrayList states : statePlots) {
                    // Segments with fewer than two plots are skipped, since they have no span to
                    // measure.
                    if (states.size() > 1) {
                        HashMap first = (HashMap)states.get(0);
                        HashMap last = (HashMap)Iterables.getLast(states, null);
                        HashMap savePlot = new HashMap();
                        plots.add(savePlot);
                        savePlot.put("start", formatter0.format(getDate(first)));
                        savePlot.put("goal", formatter0.format(getDate(last)));

                        // straight_distance is the direct distance from first to last plot, and
                        // route_distance is the sum over every step. Both are scaled by 1000.
                        savePlot.put("straight_distance", calcDistanceFromStart(first, last));
                        savePlot.put("route_distance", calcDistanceRoute(states));
                        savePlot.put("height", calcHeightFromStart(first, last));
                        // These keys, spelling included, are the field names of the output JSON.
                        // Renaming one changes the output.
                        savePlot.put("avarage_speed", calcSpeedAvg(states));
                        savePlot.put("max_speed", calcSpeedMax(states));
                    }
                }
            }
            if (!plots.isEmpty()) {
                plotString = mGson.toJson(plots);
            }
        }

        return plotString;
    }
}
