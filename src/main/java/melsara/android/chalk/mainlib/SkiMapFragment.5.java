package melsara.android.chalk.mainlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import androidx.annotation.DrawableRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkiMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Stores itself as the marker's tag so a click on the marker can find its annotation and info.
     */
    private class MediaPointAnnotation {
        public Marker marker;
        public HashMap info;
        MediaPointAnnotation(Marker marker) {
            this.marker = marker;
            marker.setTag(this);
        }
    }

    /**
     * Adds the raw server record and the reaction summary, with count and optional react_id, to a
     * media point.
     */
    private class ServerMediaPointAnnotation extends MediaPointAnnotation {
        public HashMap data;
        public HashMap react;
        ServerMediaPointAnnotation(Marker marker) {
            super(marker);
        }
    }


    /**
     * Tagged onto its marker like media points, so a resort marker click can read resortId.
     */
    private class ResortPointAnnotation {
        public Marker marker;
        private int resortId;
        ResortPointAnnotation(Marker marker) {
            this.marker = marker;
            marker.setTag(this);
        }
    }

    private Activity mActivity;
    private Fragment mFragment;
    SharedPreferences mPreferences;
    SharedPreferences.Editor mEditor;
    private Gson mGson, maGson;
    private FusedLocationProviderClient fusedLocationClient;
    private DateFormat formatter0, formatter3, formatter5;
    private String userAgent;
    private boolean develop;
    private String chalkUrl;
    private LocationCallback plotLocationCallback;
    private LinearLayout plotLinearLayout;
    private GoogleMap gMap;
    private ArrayList resortInfos;
    private boolean recording;
    private ArrayList<MediaPointAnnotation> mediaAnnotations;
    private ArrayList<ResortPointAnnotation> resortAnnotations;
    private Button recordButton;
    static PopupWindow mediaPopupWindow;
    private boolean serverMediaFlag;
    private ArrayList<HashMap> serverMediaData;
    private MediaPointAnnotation mediaPoint;
    private boolean reactJson;
    private final GoogleMap.OnMarkerClickListener markerClickListener;

    private SkiMediaAccessory mediaAccessory;


    /**
     * Turns recording off: the flag is saved to preferences first, then location updates, the
     * my-location layer and the plot service are torn down, and the button is shown in its stopped
     * state.
     */
    private void recordingOff() {

        recording = false;

        mEditor.putBoolean("recording", recording);
        mEditor.apply();

        if(plotLocationCallback != null) {
            fusedLocationClient.removeLocationUpdates(plotLocationCallback);
            plotLocationCallback = null;
        }

        // setMyLocationEnabled throws a SecurityException when no location permission is held, so
        // the layer is turned off only when fine or coarse permission is granted.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(gMap != null) {
                gMap.setMyLocationEnabled(false);
                gMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }

        Intent intent = new Intent(mActivity, SkiPlotLocationService.class);
        // The plot service is stopped only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.stopService(intent);
        }

        recordButton.setText("停止中");
        recordButton.setBackgroundColor(Color.GRAY);
    }

    /**
     * Stopping is always allowed while recording. Starting needs purpose mode 1 or a selected
     * resort; otherwise only an alert is shown.
     */
    private void recordAction() {
        if(MainActivity.skiCommonData.purposeToggleSelect == 1 || recording || MainActivity.skiCommonData.selectedResort != 0) {
            if(recording) {
                recordingOff();
            } else {
                recordingOn();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("スキーモードでスキー場が未選択です。");
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
    }

    /**
     * Closes any open media popup, then requires purpose mode 1 or a selected resort, then
     * location permission, before fetching a location for a new media point.
     */
    private void mediaAction(View view) {

        if (mediaPopupWindow != null) {
            mediaPopupWindow.dismiss();
            mediaPopupWindow = null;
        }

        if(!(MainActivity.skiCommonData.purposeToggleSelect == 1 || MainActivity.skiCommonData.selectedResort != 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("スキーモードでスキー場が未選択です。");
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
            return;
        }

        if (!(ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("権限の位置情報を許可にしてください");
            builder.setPositiveButton("設定に移動", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        } else {

            CancellationTokenSource source = new CancellationTokenSource();
            // Handed to the progress dialog so it can cancel the pending current-location request.
            Runnable cancelCallback = source::cancel;
            CommonProgressDialog dialog = new CommonProgressDialog(R.layout.dialog_progress_location, getActivity().getSupportFragmentManager(), cancelCallback);
            dialog.appear();

            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            // Set only by the current-location listener. The timeout task reads it so that a fix
            // that already arrived suppresses the last-location fallback.
            AtomicBoolean delivered = new AtomicBoolean(false);
            // Falls back to the last known location when no current location arrives within 5 seconds
            ScheduledFuture<?> future = executorService.schedule(() -> {
                if (!delivered.get()) {
                    // Cancelling the token makes getCurrentLocation finish as canceled, so its
                    // success listener does not also deliver a location after the fallback starts.
                    source.cancel();

                    fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                        dialog.dismiss();
                        if (location != null) {
                            long ageMs = System.currentTimeMillis() - location.getTime();

                            // 5 * 60 * 1000 = 300000 ms, five minutes. An older last fix is only
                            // logged, and no media location is set.
                            if (ageMs < 5 * 60 * 1000) {
                                update_media_location(location, view);
                            } else {
                                Log.v("tag", "Last location too old (" + ageMs + " ms)");
                            }
                        } else {
                            Log.v("tag", "Last location is null");
                        }
                    });
                }
            }, 5, TimeUnit.SECONDS);

            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, source.getToken()).addOnSuccessListener(location -> {
                if (delivered.compareAndSet(false, true)) {
                    // Stops the pending fallback so the last known location is not fetched after a
                    // fresh fix.
                    future.cancel(true);
                    dialog.dismiss();
                    if (location != null) {

                        update_media_location(location, view);

                    } else {
                        Log.v("tag", "Current location returned null");
                    }
                }
            }).addOnCanceledListener(() -> Log.v("tag", "getCurrentLocation canceled"));
        }
    }

    /**
     * Item 0 clears serverMediaFlag, so markers come from locally saved pictures. Item 1 sets it,
     * so markers come from serverMediaData. Item 2 opens the timeline web page and adds it to the
     * back stack.
     */
    private void serverMediaAction(View view) {

        PopupMenu popupMenu = new PopupMenu(mActivity, view);
        popupMenu.getMenu().add(0, 0, 0, "自分の投稿(地図)");
        popupMenu.getMenu().add(0, 1, 0, "公開された投稿(地図)");

        popupMenu.getMenu().add(0, 2, 0, "公開された投稿(タイムライン)");

        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 0 -> {
                        serverMediaFlag = false;
                        updateServerMediaStatus();
                        branchMedias(false);
                    }
                    case 1 -> {
                        serverMediaFlag = true;
                        updateServerMediaStatus();
                        branchMedias(false);
                    }
                    case 2 -> {
                        Fragment fragment = ChalkWebFragment.newInstance(String.format("%s/skiing_pictures", chalkUrl), "投稿タイムライン", 1, null, null, null, null);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.content, fragment);
                        ft.addToBackStack(null);
                        ft.commit();
                    }

                    default -> {
                    }
                }
                return true;
            }
        });
    }

    /**
     * Mode 0 shows the plot controls. Mode 1 hides them and drops the saved resort. Any other
     * value is only saved. Both edits go out in the single apply below.
     */
    private void purposeValueChanged(int newValue) {

        mEditor.putInt("purpose_mode", newValue);

        if(newValue == 0) {
            plotLinearLayout.setVisibility(View.VISIBLE);
        } else if(newValue == 1) {
            mEditor.remove("selected_resort");
            plotLinearLayout.setVisibility(View.INVISIBLE);
        }

        mEditor.apply();

        drawResorts();

        // The plot log is reloaded before the title and plots are redrawn, so both use the new
        // mode.
        MainActivity.skiCommonData.allDayPlots = getPlotLog();

        updateNavigationTitle();

        drawPlots();
    }

    private void plotValueChanged(int newPlotIndex) {
        drawPlots();
    }

    /**
     * Shows the video in a full-screen popup with a close button in the top-right corner. Playback
     * starts once the player is prepared.
     */
    public void mediaVideoPlayAction(Uri contentUri, View view) {

        PopupWindow mPopupWindow = new PopupWindow(mActivity);
        RelativeLayout relativeLayout = new RelativeLayout(mActivity);

        VideoView videoView = new VideoView(mActivity);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false leaves the error unhandled, so VideoView's default error
                // handling applies.
                return false;
            }
        });
        videoView.setVideoURI(contentUri);
        videoView.requestFocus();
        relativeLayout.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button button = new Button(mActivity);

        button.setText("❌");
        button.setBackgroundResource(R.drawable.popup_close_button);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // 8 dp converted to pixels for the current density, e.g. 16 px at density 2.0.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mActivity.getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);
        // A square button 40 dp on each side, e.g. 80 x 80 px at density 2.0.
        params.height = params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mActivity.getResources().getDisplayMetrics());
        relativeLayout.addView(button, params);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        mPopupWindow.setContentView(relativeLayout);
        mPopupWindow.getContentView().setBackgroundColor(Color.WHITE);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.showAtLocation(mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
    }

    /**
     * Fetches reactions of one type for a post. post_id and type travel in option so the callback
     * knows which post and type it received.
     */
    private void reactIndexAction(int postId, int typeValue) {

        String urlString = String.format("%susers_reactions_api/index.json?model=%s&foreign_key=%d&reaction_type_id=%d", chalkUrl, "SkiingPicture", postId, typeValue);
        Connect5Class connect5Class = new Connect5Class(urlString, mFragment, "reactIndexLoaded");
        connect5Class.userAgent = userAgent;
        HashMap option = new HashMap();
        option.put("post_id", postId);
        option.put("type", typeValue);
        connect5Class.outputClass = JSONArray.class;
        connect5Class.option = option;
        connect5Class.outputError = true;
        connect5Class.request();
    }

    /**
     * count is the number of reactions returned. reactId is the id of the first entry whose
     * user_id equals its AppUser id; -1 means none, and then react_id is left out. reactJson is
     * cleared on success and on error.
     */
    public void reactIndexLoaded(JSONArray output, Object option, String error) {
        if(error == null) {
            HashMap option_ = (HashMap) option;
            ArrayList reactData = mGson.fromJson(output.toString(), ArrayList.class);
            int count = reactData.size();
            int reactId = -1;
            for(Object reactData_ : reactData) {
                LinkedTreeMap oneReact = (LinkedTreeMap) reactData_;
                LinkedTreeMap reactData_2 = (LinkedTreeMap) oneReact.get("UsersReaction");
                LinkedTreeMap appUserData = (LinkedTreeMap) oneReact.get("AppUser");

                if(reactData_2.get("user_id").equals(appUserData.get("id"))) {
                    reactId = (int) reactData_2.get("id");
                    break;
                }
            }

            HashMap react = new HashMap();
            react.put("count", count);

            if(reactId >= 0) {
                react.put("react_id", reactId);
            }

            // Only type 100 updates the selected point, which must then be a
            // ServerMediaPointAnnotation.
            if((int) option_.get("type") == 100) {
                ((ServerMediaPointAnnotation) mediaPoint).react = react;

                // The count label is set on the UI thread because this callback is not assumed to
                // run on it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaAccessory.goodCountTextView.setText(String.format("%d" , react.get("count")));
                    }
                });
            }
        }
        reactJson = false;
    }

    /**
     * After a successful add, the index is reloaded so the count and react_id reflect the server.
     * reactJson stays true until a callback clears it.
     */
    private void reactAddAction(int postId, int typeValue) {

        String urlString = String.format("%susers_reactions_api/add.json", chalkUrl);
        Connect5Class connect5Class = new Connect5Class(urlString, SkiMapFragment.this, "reactAddLoaded");
        Map<String, Object> postMap = new LinkedHashMap<String, Object>();
        postMap.put("model", "SkiingPicture");
        postMap.put("foreign_key", postId);
        postMap.put("reaction_type_id", typeValue);
        connect5Class.postMap = postMap;
        connect5Class.contentType = "application/x-www-form-urlencoded";
        connect5Class.userAgent = userAgent;
        HashMap option = new HashMap();
        option.put("post_id", postId);
        option.put("type", typeValue);
        connect5Class.option = option;
        connect5Class.request();
        reactJson = true;
    }

    public void reactAddLoaded(JSONObject output, Object option, String error) {
        if(error == null) {
            HashMap option_ = (HashMap) option;
            reactIndexAction((int) option_.get("post_id"), (int) option_.get("type"));
        }
        reactJson = false;
    }


    /**
     * The reaction id goes in the URL path, and the request is sent as POST with no body fields.
     */
    private void reactDeleteAction(int postId, int typeValue, int reactId) {

        String urlString = String.format("%susers_reactions_api/delete/%d.json", chalkUrl, reactId);
        Connect5Class connect5Class = new Connect5Class(urlString, this, "reactDeleteLoaded");
        connect5Class.requestMethod = "POST";
        connect5Class.userAgent = userAgent;
        HashMap option = new HashMap();
        option.put("post_id", postId);
        option.put("type", typeValue);
        connect5Class.option = option;
        connect5Class.request();
        reactJson = true;
    }

    public void reactDeleteLoaded(JSONObject output, Object option, String error) {
        if(error == null) {
            HashMap option_ = (HashMap) option;
            reactIndexAction((int) option_.get("post_id"), (int) option_.get("type"));
        }
        reactJson = false;
    }

    /**
     * Removes every media marker before redrawing. Local pictures come from the "pictures"
     * preference as JSON, and a missing key gives an empty list. Server points come from
     * serverMediaData.
     */
    private void drawMedias(boolean selectLast) {

        for(MediaPointAnnotation mediaAnnotation : mediaAnnotations) {
            mediaAnnotation.marker.remove();
        }
        mediaAnnotations.clear();

        MediaPointAnnotation lastPoint = null;

        if(!serverMediaFlag) {
            String prefKey = String.format("%s", "pictures");
            String str = mPreferences.getString(prefKey, null);

            ArrayList pictures;
            if (str != null) {
                pictures = maGson.fromJson(str, ArrayList.class);
            } else {
                pictures = new ArrayList();
            }
            for (int i = 0; i < pictures.size(); i++) {
                HashMap picture = (HashMap) pictures.get(i);

                Date date;
                try {
                    date = formatter5.parse((String) picture.get("date"));

                    String date2 = formatter3.format(date);
                    // Amounts to: draw only when no date is selected or the picture's date equals
                    // it.
                    if (!(MainActivity.skiCommonData.selectedDate == null || (MainActivity.skiCommonData.selectedDate != null && date2.equals(MainActivity.skiCommonData.selectedDate)))) {
                        // 選択日じゃない
                        // 当日・他日ともに選択日以外は表示しない
                        continue;
                    }

                    Marker pointAnnotation = gMap.addMarker(new MarkerOptions().position(new LatLng(CommonClass.castDouble(picture.get("latitude")), CommonClass.castDouble(picture.get("longitude")))));

                    MediaPointAnnotation pointAnnotation2 = new MediaPointAnnotation(pointAnnotation);

                    HashMap pictureInfo = (HashMap) picture;
                    pointAnnotation2.info = pictureInfo;

                    mediaAnnotations.add(pointAnnotation2);
                    // Set only when the final list entry passes the date filter. If it is filtered
                    // out, nothing is selected.
                    if(i == pictures.size() - 1) {
                        // last item annotation pickup
                        lastPoint = pointAnnotation2;
                    }

                } catch (ParseException e) {
                    // A picture with an unparseable date aborts the whole redraw instead of being
                    // skipped.
                    throw new RuntimeException(e);
                }
            }
        } else {
            for(HashMap data : serverMediaData) {
                try {
                    // Hue 120 gives server points green markers, unlike the default markers used
                    // for local pictures.
                    ServerMediaPointAnnotation pointAnnotation = new ServerMediaPointAnnotation(gMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(120)).position(new LatLng(Double.parseDouble((String) data.get("lat")), Double.parseDouble((String) data.get("lng"))))));

                    pointAnnotation.marker.setTitle((String) data.get("place"));

                    String type = "text";
                    ArrayList pictures = (ArrayList) data.get("pictures");
                    // A post with at least one picture is shown as an image; otherwise it is shown
                    // as text.
                    if(pictures.size() > 0) {
                        type = "image";
                    }

                    // The server's created time is converted from formatter0 to formatter5, so
                    // info["date"] has the same format as local pictures.
                    String date = formatter5.format(formatter0.parse((String) data.get("created")));

                    HashMap info = new HashMap();
                    info.put("type", type);
                    info.put("date", date);
                    info.put("resort", data.get("place"));
                    info.put("latitude", data.get("lat"));
                    info.put("longitude", data.get("lng"));
                    info.put("altitude", data.get("alt"));
                    info.put("comment", data.get("comment"));
                    pointAnnotation.info = info;
                    pointAnnotation.data = data;


                    mediaAnnotations.add(pointAnnotation);

                } catch (ParseException e) {
                    throw new RuntimeException(e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

        }

        // lastPoint is set only for local pictures, so server data never auto-selects a point.
        if(selectLast && lastPoint != null) {
            // Calls the listener directly, the same as if the marker were tapped.
            markerClickListener.onMarkerClick(lastPoint.marker);
        }
    }

    /**
     * Draws a drawable, such as a vector, into an ARGB_8888 bitmap at its intrinsic size for use
     * as a marker icon. createBitmap throws if that width or height is not positive.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, @DrawableRes int drawableResId) {
        Drawable background = ContextCompat.getDrawable(context, drawableResId);
        background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Removes all resort markers. New ones are drawn only in purpose mode 0, which leaves the map
     * empty of resorts in mode 1.
     */
    private void drawResorts() {

        for(ResortPointAnnotation resortAnnotation : resortAnnotations) {
            resortAnnotation.marker.remove();
        }
        resortAnnotations.clear();

        if(MainActivity.skiCommonData.purposeToggleSelect == 0) {

            for(HashMap resortInfo : (ArrayList<HashMap>) resortInfos) {

                // Resorts flagged develop are shown only when develop is on.
                if(!develop && (boolean) resortInfo.get("develop")) {
                    continue;
                }

                double latitude1, longitude1, latitude2, longitude2;
                latitude1 = CommonClass.castDouble(resortInfo.get("latitude1"));
                longitude1 = CommonClass.castDouble(resortInfo.get("longitude1"));
                latitude2 = CommonClass.castDouble(resortInfo.get("latitude2"));
                longitude2 = CommonClass.castDouble(resortInfo.get("longitude2"));

                // Marker at the center of the resort's bounds
                Marker pointAnnotation = gMap.addMarker(new MarkerOptions().position(new LatLng((latitude1+latitude2)/2, (longitude1+longitude2)/2)).icon(BitmapDescriptorFactory.defaultMarker(300)));

                ResortPointAnnotation resortAnnotation = new ResortPointAnnotation(pointAnnotation);
                resortAnnotation.resortId = (int) resortInfo.get("id");
                resortAnnotation.marker.setTitle((String) resortInfo.get("name"));

                resortAnnotations.add(resortAnnotation);
            }
        }
    }

}
