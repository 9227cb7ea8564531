package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SkiMapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Static, so shared by every instance. A non-null userName replaces the navigation title, and
     * a non-null userId turns off recording and resort restore in onMapReady.
     */
    private static String userId;
    private static String userName;

    private Activity mActivity;
    private Fragment mFragment;

    private GoogleMap gMap;
    private boolean network;
    private boolean develop;

    CommonProgressDialog mapIndicator;

    private SkiOfflineMap offlineMap;
    private final GoogleMap.OnMarkerClickListener markerClickListener;

    LatLngBounds saveRegion;

    private boolean reactJson;

    private boolean recordFirst;
    private boolean recording;

    private boolean serverMediaFlag;

    private Gson mGson;
    SharedPreferences mPreferences;
    SharedPreferences.Editor mEditor;

    private DateFormat formatter1; // for json
    private DateFormat formatter2; // for display
    private DateFormat formatter3; // for compare

    private String chalkUrl;

    /**
     * Attaches itself as the marker's tag, so map listeners can recover it with getTag(). resortId
     * stays 0 unless assigned.
     */
    private class ResortPointAnnotation {
        public Marker marker;
        private int resortId;

        ResortPointAnnotation(Marker m) {
            marker = m;
            m.setTag(this);
        }
    }

    private class ServerMediaPointAnnotation extends MediaPointAnnotation {
        public HashMap data;
        public HashMap react;

        ServerMediaPointAnnotation(Marker m) {
            super(m);
        }
    }

    private LatLng mediaMarkerLocation;
    private MediaPointAnnotation mediaPoint;

    private LinearLayout plotLinearLayout;
    private ToggleButton plotUpToggleButton;
    private ToggleButton plotDownToggleButton;

    private ToggleButton purposeSkiToggleButton;
    private ToggleButton purposeObserveToggleButton;

    private Location mediaLocation;

    private int plotToggleSelect;


    /**
     * Stores the fix as plotLocation every time, but appends it to nowPlots only while recording.
     * In ski mode (purpose 0) with a resort selected, a fix outside that resort's areaRect is not
     * recorded. Purpose 1 and "no resort" (selectedResort 0) skip the area check.
     */
    private void update_plot_location(Location l) {
        MainActivity.skiCommonData.plotLocation = l;

        boolean plotFlag = true;
        if (MainActivity.skiCommonData.purposeToggleSelect != 1 &&
                MainActivity.skiCommonData.selectedResort != 0) {
            LatLng location = new LatLng(MainActivity.skiCommonData.plotLocation.getLatitude(),
                    MainActivity.skiCommonData.plotLocation.getLongitude());

            if (!MainActivity.skiCommonData.areaRect.contains(location)) {
                plotFlag = false;
            }
        }

        if (this.recording && plotFlag) {
            HashMap plot = new HashMap();
            plot.put("latitude", MainActivity.skiCommonData.plotLocation.getLatitude());
            plot.put("longitude", MainActivity.skiCommonData.plotLocation.getLongitude());
            plot.put("altitude", MainActivity.skiCommonData.plotLocation.getAltitude());
            plot.put("date", formatter1.format(new Date(MainActivity.skiCommonData.plotLocation.getTime())));

            MainActivity.skiCommonData.nowPlots.add(plot);
            // allDayPlots points at the live nowPlots list only while the selected day is today,
            // so today's entry updates with each new point and other days' entries are left alone.
            if (MainActivity.skiCommonData.selectedDate != null &&
                    MainActivity.skiCommonData.selectedDate.equals(MainActivity.skiCommonData.nowDate)) {
                MainActivity.skiCommonData.allDayPlots.put(MainActivity.skiCommonData.selectedDate, MainActivity.skiCommonData.nowPlots);
            }

            this.drawPlots();
            // The log is saved under the fix's own timestamp, not under selectedDate.
            this.setPlotLogByDate(new Date(MainActivity.skiCommonData.plotLocation.getTime()), MainActivity.skiCommonData.nowPlots);
        }
    }

    /**
     * In ski mode a media point outside areaRect only gets an alert. Unlike plotting, this check
     * does not depend on a resort being selected. Otherwise the input screen opens with request
     * code 1000, targeted at mFragment.
     */
    private void update_media_location(Location l, View rootView) {
        this.mediaLocation = l;

        LatLng coord = new LatLng(this.mediaLocation.getLatitude(), this.mediaLocation.getLongitude());

        if (MainActivity.skiCommonData.purposeToggleSelect != 1 && !MainActivity.skiCommonData.areaRect.contains(coord)) {
            AlertDialog.Builder alertDeviceLocationDlg = new AlertDialog.Builder(this.mActivity);
            alertDeviceLocationDlg.setTitle("スキーモードでエリア範囲外です。");
            alertDeviceLocationDlg.setNegativeButton("閉じる", null);
            alertDeviceLocationDlg.create().show();
        } else {
            SkiInputFragment modalFragment = SkiInputFragment.newInstance();
            modalFragment.setTargetFragment(mFragment, 1000);

            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content, modalFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void alertdialog() {
        AlertDialog.Builder DiarogStart = new AlertDialog.Builder(mActivity);
        DiarogStart.setTitle("");
        DiarogStart.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        DiarogStart.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        DiarogStart.create().show();
    }

    private void appiAction(View v) {
        PopupMenu popup = new PopupMenu(this.mActivity, v);

        popup.getMenu().add(0, 0, 0, "APPIDESIGN");
        popup.getMenu().add(0, 1, 0, "APPI SKI Ranking");
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        // The tapped item's title is reused as the web page title.
                        CommonWebFragment webFragment0 = CommonWebFragment.newInstance("https://appi.design", (String) item.getTitle(),  true, false);
                        webFragment0.setTargetFragment(mFragment, 0);

                        FragmentTransaction transaction0 = getFragmentManager().beginTransaction();
                        transaction0.replace(R.id.content, webFragment0);
                        transaction0.addToBackStack(null);
                        transaction0.commit();
                        break;
                    case 1:
                        CommonWebFragment webFragment1 = CommonWebFragment.newInstance("https://appi.design/appi/rankings", (String) item.getTitle(),  true, false);
                        webFragment1.setTargetFragment(mFragment, 0);

                        FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
                        transaction1.replace(R.id.content, webFragment1);
                        transaction1.addToBackStack(null);
                        transaction1.commit();
                        break;
                    case 2:
                        ChalkWebFragment webFragment2 = ChalkWebFragment.newInstance(String.format("%s/hotels", SkiMapFragment.this.chalkUrl), "ホテル一覧", 1, null, null, null, null);

                        FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
                        transaction2.replace(R.id.content, webFragment2);
                        transaction2.addToBackStack(null);
                        transaction2.commit();
                }

                return true;
            }
        });
    }

    /**
     * Three paths. For local media not yet published (no "upload" key), only the device copy is
     * deleted. For local media that is published, the upload id is read as a numeric String. For
     * server media (serverMediaFlag), mediaPoint must be a ServerMediaPointAnnotation and is only
     * unpublished.
     */
    public void mediaDeleteAction() {
        if (!this.serverMediaFlag) {
            if (!this.mediaPoint.info.containsKey("upload")) {
                AlertDialog.Builder deleteOnDeviceDlg = new AlertDialog.Builder(this.mActivity);
                deleteOnDeviceDlg.setTitle("デバイスから削除しますか？");
                deleteOnDeviceDlg.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                deleteOnDeviceDlg.setPositiveButton("削除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete_media();

                        // Nulling the shared popup stops the camera-move and map-click listeners
                        // from updating a dismissed window.
                        if (mediaPopupWindow != null) {
                            mediaPopupWindow.dismiss();
                            mediaPopupWindow = null;
                        }

                        branchMedias(false);
                    }
                });
                deleteOnDeviceDlg.create().show();
            } else {
                AlertDialog.Builder deleteOnServerDlg = new AlertDialog.Builder(this.mActivity);
                deleteOnServerDlg.setTitle("デバイスから削除と公開停止しますか？");
                deleteOnServerDlg.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                deleteOnServerDlg.setPositiveButton("削除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // true is passed only here, where the dialog also offers removal from the
                        // device. The other unpublish calls pass false.
                        media_server_delete(Integer.parseInt((String) mediaPoint.info.get("upload")), true);
                    }
                });
                deleteOnServerDlg.create().show();
            }
        } else {
            AlertDialog.Builder deleteOnServerDlg = new AlertDialog.Builder(this.mActivity);
            deleteOnServerDlg.setTitle("公開停止しますか？");
            deleteOnServerDlg.setMessage("管理者向け機能");
            deleteOnServerDlg.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            deleteOnServerDlg.setPositiveButton("公開停止", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ServerMediaPointAnnotation annotation = (ServerMediaPointAnnotation) mediaPoint;
                    media_server_delete(Integer.parseInt((String) annotation.data.get("id")), false);
                }
            });
            deleteOnServerDlg.create().show();
        }
    }

    /**
     * Publishing requires stored login cookies in "chalk.share". Without them it shows a login
     * prompt and returns. Media already holding an "upload" key is offered unpublishing instead.
     */
    public void mediaUploadAction() {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("chalk.share", Activity.MODE_PRIVATE);
        String cookies = sharedPreferences.getString("cookies", null);
        if (cookies == null) {
            AlertDialog.Builder uploadCheckDlg = new AlertDialog.Builder(this.mActivity);
            uploadCheckDlg.setTitle("ログインしてください。");
            uploadCheckDlg.setNegativeButton("閉じる", null);
            uploadCheckDlg.create().show();

            return;
        }

        if (!this.mediaPoint.info.containsKey("upload")) {
            AlertDialog.Builder uploadCheckDlg = new AlertDialog.Builder(this.mActivity);
            uploadCheckDlg.setTitle("公開しますか？");
            uploadCheckDlg.setNegativeButton("いいえ", null);
            uploadCheckDlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    media_upload1(mediaPoint.info, null);
                }
            });
            uploadCheckDlg.create().show();
        } else {
            AlertDialog.Builder uploadDlg = new AlertDialog.Builder(this.mActivity);
            uploadDlg.setTitle("公開停止しますか？");
            uploadDlg.setNegativeButton("いいえ", null);
            uploadDlg.setPositiveButton("公開停止", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    media_server_delete(Integer.parseInt((String) mediaPoint.info.get("upload")), false);
                }
            });
            uploadDlg.create().show();
        }
    }

    /**
     * Does nothing while reactJson is set. Only valid when mediaPoint is a
     * ServerMediaPointAnnotation. A "react_id" in react means the reaction already exists, so the
     * dialog offers removal instead of adding.
     */
    private void mediaGoodAction() {
        if (this.reactJson) {
            return;
        }

        ServerMediaPointAnnotation annotation = (ServerMediaPointAnnotation) this.mediaPoint;
        HashMap dic = annotation.data;
        HashMap react = annotation.react;

        int mediaId = (Integer) dic.get("id");
        if (!react.containsKey("react_id")) {
            AlertDialog.Builder reactAddDlg = new AlertDialog.Builder(this.mActivity);
            reactAddDlg.setTitle("「いいね」しますか？");
            reactAddDlg.setNegativeButton("いいえ", null);
            reactAddDlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reactAddAction((Integer) dic.get("id"), 100);
                }
            });
            reactAddDlg.create().show();
        } else {
            AlertDialog.Builder reactDeleteDlg = new AlertDialog.Builder(this.mActivity);
            reactDeleteDlg.setTitle("「いいね」取り消しますか？");
            reactDeleteDlg.setNegativeButton("いいえ", null);
            reactDeleteDlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reactDeleteAction((Integer) dic.get("id"), 100, (Integer) react.get("react_id"));
                }
            });
            reactDeleteDlg.create().show();
        }
    }

    /**
     * A non-null userName always takes precedence. For a purpose other than 0 or 1 the title is
     * left unchanged. With selectedResort > 0, getResortById must return a map with a "name".
     */
    private void updateNavigationTitle() {
        if (userName != null) {

            this.mActivity.setTitle(String.format("%sの投稿", userName));

            return;
        }

        if (MainActivity.skiCommonData.purposeToggleSelect == 0) {
            if (MainActivity.skiCommonData.selectedResort > 0) {
                HashMap resort = this.getResortById(MainActivity.skiCommonData.selectedResort);
                this.mActivity.setTitle((String) resort.get("name"));
            } else {
                this.mActivity.setTitle("スキー");
            }
        } else if (MainActivity.skiCommonData.purposeToggleSelect == 1) {
            this.mActivity.setTitle("観光");
        }
    }

    private void plotDeleteAction() {
        String title = null;

        try {
            // If selectedDate does not parse with formatter3, the dialog is shown with a null
            // title.
            title = String.format("%sの移動ログをデバイスから削除しますか？", this.formatter2.format(this.formatter3.parse(MainActivity.skiCommonData.selectedDate)));
        } catch (ParseException ignored) {}

        AlertDialog.Builder plotDeleteDlg = new AlertDialog.Builder(this.mActivity);
        plotDeleteDlg.setTitle(title);
        plotDeleteDlg.setNegativeButton("キャンセル", null);
        plotDeleteDlg.setPositiveButton("削除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String listKey;
                String jsonKey = String.format("plot.%s", MainActivity.skiCommonData.selectedDate);
                // The per-day key and the list entry are both removed before the single apply()
                // below, so they are written together.
                mEditor.remove(jsonKey);

                listKey = String.format("plot.list");
                ArrayList<HashMap> plotLogList = getPlotList();
                int deleteIndex = -1;
                for (int index=0; index<plotLogList.size(); index++) {
                    HashMap plotLog = plotLogList.get(index);
                    if (plotLog.get("date").equals(MainActivity.skiCommonData.selectedDate)) {
                        deleteIndex = index;
                        break;
                    }
                }
                // The list is rewritten only when a matching entry exists. The per-day key is
                // removed either way. Only the first entry with that date is dropped.
                if (deleteIndex >= 0) {
                    plotLogList.remove(deleteIndex);

                    String listJson = mGson.toJson(plotLogList);
                    mEditor.putString(listKey, listJson);
                }
                mEditor.apply();

                // After deletion the view falls back to today. The date string comes from
                // formatter3, the same format used for the "plot.<date>" keys and list dates.
                MainActivity.skiCommonData.selectedDate = formatter3.format(new Date());
                MainActivity.skiCommonData.allDayPlots = getPlotLog();

                drawPlots();
                updateDayLabel();

                AlertDialog.Builder plotDeleteSuccessDlg = new AlertDialog.Builder(mActivity);
                plotDeleteSuccessDlg.setTitle("削除しました");
                plotDeleteSuccessDlg.setNegativeButton("閉じる", null);
                plotDeleteSuccessDlg.create().show();
            }
        });
        plotDeleteDlg.create().show();
    }

    /**
     * Order matters. Listeners are attached before drawResorts and recording restore, so markers
     * and the popup respond at once. updateSetting runs before the stored modes are read.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.gMap = googleMap;

        this.saveRegion = new LatLngBounds(new LatLng(29.86547350193625, 129.33105449999994), new LatLng(47.408810498063715, 146.03027349999996));

        this.gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(this.saveRegion, 0));

        this.gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mediaPopupWindow != null) {
                    mediaPopupWindow.dismiss();
                    mediaPopupWindow = null;
                }
            }
        });

        // keep the media popup attached to its marker while the camera moves
        this.gMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                if (mediaPopupWindow != null) {
                    // Popup position = map view's on-screen origin + marker's projected offset
                    // inside the map. E.g. view at (0, 200) and marker at (150, 300) gives (150,
                    // 500). The -1 width and height keep the popup's current size.
                    // mediaMarkerLocation must be set whenever mediaPopupWindow is non-null.
                    Point mediaPoint = gMap.getProjection().toScreenLocation(mediaMarkerLocation);
                    int[] location = new int[2];
                    SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapView2);
                    mapFragment.getView().getLocationOnScreen(location);
                    mediaPopupWindow.update(location[0] + mediaPoint.x, location[1] + mediaPoint.y, -1, -1);
                    mediaPopupWindow.getContentView().setVisibility(View.VISIBLE);
                }
            }
        });

        this.gMap.setOnMarkerClickListener(this.markerClickListener);

        this.gMap.setOnInfoWindowClickListener(marker -> {
            if (marker.getTag() instanceof ResortPointAnnotation) {
                ResortPointAnnotation point = (ResortPointAnnotation) marker.getTag();
                HashMap resort = this.getResortById(point.resortId);

                mEditor.putInt("selected_resort", (Integer) resort.get("id"));
                mEditor.apply();

                MainActivity.skiCommonData.selectedResort = (Integer) resort.get("id");
                // Unlike the startup restore path, this passes no callback, so the indicator and
                // network status are not touched here.
                offlineMap = new SkiOfflineMap(mActivity, resort, null);

                this.showSelectResort(resort);
            }
        });

        this.updateSetting();

        this.develop = CommonClass.getDefaultBoolValueByKey(this.mActivity, "ski", "developer_mode", false, false);

        // purpose_mode is read and written straight back, so the stored value always matches what
        // the toggles show.
        MainActivity.skiCommonData.purposeToggleSelect = CommonClass.getDefaultIntValueByKey(this.mActivity, "ski", "purpose_mode", 0, true);
        if (MainActivity.skiCommonData.purposeToggleSelect == 0) {
            purposeSkiToggleButton.setChecked(true);
            purposeSkiToggleButton.setBackgroundColor(Color.WHITE);
            purposeObserveToggleButton.setChecked(false);
            purposeObserveToggleButton.setBackgroundColor(Color.LTGRAY);
        } else if (MainActivity.skiCommonData.purposeToggleSelect == 1) {
            purposeObserveToggleButton.setChecked(true);
            purposeObserveToggleButton.setBackgroundColor(Color.WHITE);
            purposeSkiToggleButton.setChecked(false);
            purposeSkiToggleButton.setBackgroundColor(Color.LTGRAY);

            // The plot controls are only hidden here for mode 1. Mode 0 leaves their visibility as
            // it is.
            plotLinearLayout.setVisibility(View.INVISIBLE);
        }
        mEditor.putInt("purpose_mode", MainActivity.skiCommonData.purposeToggleSelect);
        mEditor.apply();

        // Each time the map is ready, the plot toggle resets to the down button (plotToggleSelect
        // 1) regardless of earlier state.
        this.plotToggleSelect = 1;
        plotUpToggleButton.setChecked(false);
        plotUpToggleButton.setBackgroundColor(Color.LTGRAY);
        plotDownToggleButton.setChecked(true);
        plotDownToggleButton.setBackgroundColor(Color.WHITE);

        this.drawResorts();

        // recordFirst is set before either recordingOn or recordingOff runs, so both see it true.
        recordFirst = true;
        // While userId is set, recording never resumes and no stored resort is restored.
        // selectedResort becomes 0 and offlineMap null.
        if (userId == null && this.mPreferences.getBoolean("recording", false)) {
            this.recordingOn();
        } else {
            this.recordingOff();
        }

        if (userId == null && this.mPreferences.contains("selected_resort")) {
            MainActivity.skiCommonData.selectedResort = this.mPreferences.getInt("selected_resort", 0);

            HashMap resort = this.getResortById(MainActivity.skiCommonData.selectedResort);
            // The callback is posted to the UI thread because it dismisses a dialog and updates
            // views. A true offlineMapFlag means network is treated as off.
            offlineMap = new SkiOfflineMap(mActivity, resort, offlineMapFlag -> mActivity.runOnUiThread(() -> {
                if (mapIndicator != null) {
                    mapIndicator.dismiss();
                    mapIndicator = null;
                }

                if (offlineMapFlag) {
                    network = false;
                } else {
                    network = true;
                }

                updateNetworkStatus();
                skiSettingChangeMap();
            }));
            this.showSelectResort(resort);
        } else {
            MainActivity.skiCommonData.selectedResort = 0;
            offlineMap = null;

            this.updateNavigationTitle();
        }

        // Network mode is applied last and defaults to on when nothing is stored.
        changeNetwork(CommonClass.getDefaultBoolValueByKey(this.mActivity, "ski", "network", true, true));
    }

    public void onSupportNavigateUp() {
        this.getFragmentManager().popBackStack();
    }

    /**
     * Static, so one popup is shared across instances. Each dismissal also sets it to null, and
     * listeners test for null before use.
     */
    static PopupWindow mediaPopupWindow;
}
