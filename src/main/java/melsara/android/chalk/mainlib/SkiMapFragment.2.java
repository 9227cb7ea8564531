package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SkiMapFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SkiMapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SkiMapFragment extends Fragment
        implements OnMapReadyCallback{

    /**
     * These are static, so the values outlive the instance and are shared by every SkiMapFragment.
     * A null userId means the user's own data is shown; a non-null one switches the screen to
     * viewing another user.
     */
    private static  String userId;
    private static  String userName;

    private OnFragmentInteractionListener mListener;

    private FusedLocationProviderClient 	fusedLocationClient;

    private Activity mActivity;
    private Fragment mFragment;
    private ContentResolver contentResolver;
    SharedPreferences mPreferences;
    SharedPreferences.Editor mEditor;

    private ConstraintLayout skiMapRootLayout, topContainerLayout, bottomContainerLayout;

    private Button recordButton, dayButton, areaButton;
    private ImageButton pinButton, appiButton, networkButton, mediaButton, serverMediaButton, shareButton;
    private Button copyrightButton;

    static PopupWindow mediaPopupWindow;

    private LinearLayout purposeLinearLayout;
    private ToggleButton purposeObserveToggleButton, purposeSkiToggleButton;

    // 日時
    private DateFormat formatter0, formatter1, formatter2, formatter3, formatter4, formatter5, formatter6;

    // 送信中ダイアログ
    ConnectProgressDialog uploadIndicator;
    private Location mediaLocation;

    // データ取得用
    // 自分のデータ
    private HashMap meData;

    // サーバーのデータ
    private ArrayList<HashMap> serverMediaData;

    // アップローダーURL
    private String chalkUrl;

    // 外部から送信された座標のレシーバ
    private static SkiMapPlotLocationReceiver skiMapReceiver;
    private boolean imageTapFlag;

    // UserAgent
    private String userAgent;

    // Pin
    private ArrayList resortInfos;
    private ArrayList<ResortPointAnnotation> resortAnnotations;
    private boolean develop;
    // flag
    private boolean serverMediaFlag;
    // Media
    private ArrayList<MediaPointAnnotation> mediaAnnotations;

    // Plot
    private LinearLayout plotLinearLayout;
    private ToggleButton plotUpToggleButton, plotDownToggleButton;
    // 0 = up, 1 = down
    private int plotToggleSelect;
    private ArrayList<PlotPolyline> plotsOverlays; // 実際のポリライン配列
    // StatePlotAnnotation
    private ArrayList<StatePlotAnnotation> plotAnnotations;

    // density
    private float density;

    private Gson mGson;
    private Gson maGson;
    private Gson mhGson;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SkiMapFragment.
     */
    public static SkiMapFragment newInstance(String id, String name) {
        // The bundle keys must match the ones read back in onCreate.
        SkiMapFragment fragment = new SkiMapFragment();
        Bundle args = new Bundle();
        args.putString("userId", id);
        args.putString("userName", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the static userId and userName keep whatever an earlier instance
        // stored.
        if (getArguments() != null) {
            userId = getArguments().getString("userId");
            userName = getArguments().getString("userName");
        }
        // Activity取得
        mActivity = getActivity();
        // Fragment取得
        mFragment = this;
        // cacheはクリアしておく
        try {
            // The osm_cache folder is emptied on every creation; an IOException stops creation
            // with a RuntimeException.
            FileUtils.deleteDirectory(new File(getActivity().getCacheDir() + "/osm_cache"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // 解像度取得
        density = mActivity.getResources().getDisplayMetrics().density;

        mGson = new Gson();
        // maGson and mhGson route top-level ArrayList and HashMap through MapDeserializer
        // respectively; onActivityResult depends on maGson for the returned data list.
        maGson =  new GsonBuilder()
                .registerTypeAdapter(ArrayList.class, new MapDeserializer())
                .create();
        mhGson =  new GsonBuilder()
                .registerTypeAdapter(HashMap.class, new MapDeserializer())
                .create();

        // preference
        mPreferences = mActivity.getSharedPreferences("ski", Context.MODE_PRIVATE);
        // One editor is kept and reused; apply() writes asynchronously.
        mEditor = mPreferences.edit();

        // contentResolver
        contentResolver = mActivity.getContentResolver();

        // バックキーを無効に
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                //何もしない
            }
        };
        // The callback is bound to this fragment's lifecycle, so the back key is swallowed only
        // while the fragment is at least started and is released when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ski_map, container, false);

        // menu操作
        setHasOptionsMenu(true);

        skiMapRootLayout = (ConstraintLayout)v.findViewById(R.id.skiMapRootLayout);
        topContainerLayout = (ConstraintLayout)v.findViewById(R.id.topContainerLayout);
        bottomContainerLayout = (ConstraintLayout)v.findViewById(R.id.bottomContainerLayout);

        // Buttons
        recordButton = (Button)v.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               recordAction();
            }
        });

        areaButton = (Button)v.findViewById(R.id.areaButton);
        areaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                areaAction();
            }
        });

        networkButton = (ImageButton)v.findViewById(R.id.networkButton);
        networkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkAction(v);
            }
        });

        mediaButton = (ImageButton)v.findViewById(R.id.mediaButton);
        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaAction(v);
            }
        });

        serverMediaButton = (ImageButton)v.findViewById(R.id.serverMediaButton);
        serverMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverMediaAction(v);
            }
        });

        copyrightButton = (Button)v.findViewById(R.id.copyrightButton);
        copyrightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright"));
                startActivity(intent);
            }
        });

        pinButton = (ImageButton)v.findViewById(R.id.pinButton);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinAction(v);
            }
        });

        appiButton = (ImageButton)v.findViewById(R.id.appiButton);
        appiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appiAction(v);
            }
        });

        shareButton = (ImageButton)v.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAction(v);
            }
        });

        // 日付ボタン
        dayButton = (Button)v.findViewById(R.id.dayButton);
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dayAction(v);
            }
        });

        // Linear
        purposeLinearLayout = (LinearLayout)v.findViewById(R.id.purposeLinearLayout);

        // Toggle
        purposeSkiToggleButton = (ToggleButton)v.findViewById(R.id.purposeSkiToggleButton);
        purposeSkiToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                // purposeToggleSelect is 0 when the ski button is selected and 1 when the observe
                // button is; it lives in MainActivity.skiCommonData, so the choice is shared
                // beyond this fragment.
                if (MainActivity.skiCommonData.purposeToggleSelect == 1){
                    if (b){
                        // 選択中に設定
                        MainActivity.skiCommonData.purposeToggleSelect = 0;
                        buttonView.setBackgroundColor(Color.WHITE);
                        // The selection index is changed before the other button is unchecked, so
                        // that button's listener sees the new index and only turns itself grey
                        // instead of checking itself again.
                        purposeObserveToggleButton.setChecked(false);
                        purposeValueChanged(0);
                    } else {
                        // 選択できない色
                        buttonView.setBackgroundColor(Color.LTGRAY);
                    }
                } else {
                   if (!b){
                       // Tapping the button that is already selected would uncheck it; checking it
                       // again keeps exactly one purpose selected. The call this triggers arrives
                       // with b true, reaches this branch again and does nothing.
                       buttonView.setChecked(!b);
                   }
                }
            }
        });

        purposeObserveToggleButton = (ToggleButton)v.findViewById(R.id.purposeObserveToggleButton) ;
        purposeObserveToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                if (MainActivity.skiCommonData.purposeToggleSelect == 0){
                    if (b){
                        // 選択中に設定
                        MainActivity.skiCommonData.purposeToggleSelect = 1;
                        buttonView.setBackgroundColor(Color.WHITE);
                        // Same ordering as the ski button: the index is already 1, so the ski
                        // listener only greys its button.
                        purposeSkiToggleButton.setChecked(false);
                        purposeValueChanged(1);
                    } else {
                        // 選択できない色
                        buttonView.setBackgroundColor(Color.LTGRAY);
                    }
                } else {
                    if (!b){
                        // Re-checks the selected observe button so the purpose can never end up
                        // with neither button on.
                        buttonView.setChecked(!b);
                    }
                }
            }
        });

        // Linear
        plotLinearLayout = (LinearLayout)v.findViewById(R.id.plotLinearLayout);

        // Toggle
        plotUpToggleButton = (ToggleButton)v.findViewById(R.id.plotUpToggleButton);
        plotUpToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                if (plotToggleSelect == 1){
                    if (b){
                        // 選択中に設定
                        plotToggleSelect = 0;
                        buttonView.setBackgroundColor(Color.WHITE);
                        // plotToggleSelect is set first so the down button's listener takes the
                        // grey branch rather than re-checking itself.
                        plotDownToggleButton.setChecked(false);
                        plotValueChanged(0);
                    } else {
                        // 選択できない色
                        buttonView.setBackgroundColor(Color.LTGRAY);
                    }
                } else {
                    if (!b){
                        // Keeps the selected plot direction checked when it is tapped a second
                        // time.
                        buttonView.setChecked(!b);
                    }
                }
            }
        });

        plotDownToggleButton = (ToggleButton)v.findViewById(R.id.plotDownToggleButton);
        plotDownToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                if (plotToggleSelect == 0){
                    if (b){
                        // 選択中に設定
                        plotToggleSelect = 1;
                        buttonView.setBackgroundColor(Color.WHITE);
                        plotUpToggleButton.setChecked(false);
                        plotValueChanged(1);
                    } else {
                        // 選択できない色
                        buttonView.setBackgroundColor(Color.LTGRAY);
                    }
                } else {
                    if (!b){
                        buttonView.setChecked(!b);
                    }
                }
            }
        });

        // デフォルトの消去
        if (userId != null){
            // bottom containerを隠す
            bottomContainerLayout.setVisibility(View.INVISIBLE);
            areaButton.setVisibility(View.INVISIBLE);
            recordButton.setVisibility(View.INVISIBLE);

            // mapを全体に広げる
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(skiMapRootLayout);
            // The bottom container is only invisible, not gone, so the map's bottom is tied to the
            // parent to cover it.
            constraintSet.connect(R.id.mapView2, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.applyTo(skiMapRootLayout);

            // clone() replaces the earlier constraints, so the same set can be reused for the top
            // container.
            constraintSet.clone(topContainerLayout);
            // dayButtonをrecordButtonの位置に
            constraintSet.clear(R.id.dayButton, ConstraintSet.START);
            constraintSet.clear(R.id.areaButton, ConstraintSet.END);
            // Margins are in pixels: 8dp times density, e.g. 8 × 2.75 = 22 after truncation.
            constraintSet.connect(R.id.dayButton, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (int)(8.f*density));
            constraintSet.clear(R.id.dayButton, ConstraintSet.END);
            constraintSet.clear(R.id.recordButton, ConstraintSet.START);
            // With both sides tied to the parent, dayButton is centred in the top container in
            // place of the hidden buttons.
            constraintSet.connect(R.id.dayButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int)(8.f*density));
            constraintSet.applyTo(topContainerLayout);
        }

        // 地図フラグメントを追加
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        // The map is added through the activity's fragment manager into mapView2. commit() runs
        // asynchronously, and onMapReady on this fragment is called once the map is ready.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        fragmentTransaction.add(R.id.mapView2, supportMapFragment);

        fragmentTransaction.commit();

        supportMapFragment.getMapAsync(this);

        // PlotInfoディレクトリ
        File plotInfoDirectory = new File(mActivity.getFilesDir() + "/ski");
        if (!plotInfoDirectory.exists()) {
            plotInfoDirectory.mkdir();
        }
        File plotInfoDirectory2 = new File(mActivity.getFilesDir() + "/ski");
        if (!plotInfoDirectory2.exists()) {
            plotInfoDirectory2.mkdir();
        }

        // アップローダーURL
        chalkUrl = MainActivity.chalkUrl;
        userAgent = MainActivity.getUserAgent();

        // 送信中ダイアログ
        uploadIndicator = ConnectProgressDialog.newInstance(R.layout.dialog_progress_cloud, getActivity().getSupportFragmentManager());

        // PinMode
        updateShowPinMode(false);

        resortInfos = new ArrayList();
        if (userId == null){
            HashMap info = new HashMap();
            info.put("id", 1);
            info.put("develop", false);
            info.put("name", "安比高原スキー場");
            info.put("latitude1", 40.005130);
            info.put("longitude1", 140.997680);
            info.put("latitude2", 39.976730);
            info.put("longitude2", 140.937600);
            // The clone is added, not info itself, so the list entry does not change if the map is
            // modified later.
            resortInfos.add(info.clone());

            HashMap info2 = new HashMap();
            info2.put("id", 2);
            info2.put("develop", true);
            info2.put("name", "Example Lab(株)");
            info2.put("latitude1", 35.670640642857);
            info2.put("longitude1", 139.4833476289923);
            info2.put("latitude2", 35.66930884939238);
            info2.put("longitude2", 139.4809456189873);
            resortInfos.add(info2.clone());

            // info2 is reused: every key is overwritten before the next clone, and each clone is a
            // shallow copy taken at add time, so entries 2 to 4 stay distinct. Adding info2 itself
            // would make all three entries show the last values written.
            info2.put("id", 3);
            info2.put("develop", true);
            info2.put("name", "におの浜");
            info2.put("latitude1", 35.00591259660105);
            info2.put("longitude1", 135.89037284494958);
            info2.put("latitude2", 35.003399214956914);
            info2.put("longitude2", 135.87972983935674);
            resortInfos.add(info2.clone());

            info2.put("id", 4);
            info2.put("develop", true);
            info2.put("name", "世田谷新町");
            info2.put("latitude1", 35.629383451784385);
            info2.put("longitude1", 139.656374286159);
            info2.put("latitude2", 35.623488230170835);
            info2.put("longitude2", 139.6492932541696);
            resortInfos.add(info2.clone());
        }


        // Annotations
        resortAnnotations = new ArrayList<ResortPointAnnotation>();
        mediaAnnotations = new ArrayList<MediaPointAnnotation>();
        plotsOverlays = new ArrayList<PlotPolyline>();
        plotAnnotations = new ArrayList<StatePlotAnnotation>();


        // 日時
        formatter0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
        formatter2 = new SimpleDateFormat("yyyy年MM月dd日");
        formatter3 = new SimpleDateFormat("yyyyMMdd");
        formatter4 = new SimpleDateFormat("HH:mm:ss");
        formatter5 = new SimpleDateFormat("yyyyMMddHHmmss");
        formatter6 = new SimpleDateFormat("M/d HH:mm");

        // Me
        meData = (HashMap) MainActivity.chalkData.getMeData().clone();

        // SelectedDate
        if (userId == null){
            // Dates are keyed as yyyyMMdd strings. Own data starts on today; another user's data
            // starts with no date until one is chosen.
            MainActivity.skiCommonData.selectedDate = formatter3.format(new Date());
        } else {
            MainActivity.skiCommonData.selectedDate = null;
        }

        // NowDate
        MainActivity.skiCommonData.nowDate = formatter3.format(new Date());

        // ServerMedia
        serverMediaData = null;

        // ServerMediaのSwitch
        if (userId == null){
            // Server media is shown from the start when viewing another user; the flag must be set
            // before updateServerMediaStatus reads it.
            serverMediaFlag = false;
        } else {
            serverMediaFlag = true;
        }

        updateServerMediaStatus();

        // dayButtonのsetText
        updateDayLabel();

        // PlotInfo
        MainActivity.skiCommonData.allDayPlots = getPlotLog();
        // Has to run after selectedDate is set; nowPlots is the allDayPlots entry for that date
        // key.
        MainActivity.skiCommonData.nowPlots = MainActivity.skiCommonData.allDayPlots.get(MainActivity.skiCommonData.selectedDate);

        // 画像タップのロックを解除
        imageTapFlag = false;

        // 座標受取
        skiMapReceiver = new SkiMapPlotLocationReceiver();
        IntentFilter skiMapFilter = new IntentFilter();
        mActivity.registerReceiver(skiMapReceiver, skiMapFilter);

        // GPS取得
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);

        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The bottom navigation is hidden for as long as this screen is shown.
        MainActivity.getBotomNavigation().setVisibility(View.GONE);

        // 現在フラグメント
        MainActivity.skiMapFragment = this;

        getActivity().setTitle("スキー");
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.skiMapFragment = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement OnFragmentInteractionListener, otherwise attaching
        // throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // リスナの参照の保持を削除
        mListener = null;

        // The popup is held in a static field, so it is dismissed and released here to keep it
        // from outliving this fragment.
        if (mediaPopupWindow != null){
            mediaPopupWindow.dismiss();
            mediaPopupWindow = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions ,grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    // タッチしたときの反応
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // スキーデバッグ
        if (item.getItemId() == R.id.ski_debug){
            final EditText editText = new EditText(mActivity);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            new AlertDialog.Builder(mActivity)
                    .setView(editText)
                    .setTitle("解析用移動ログダウンロード")
                    .setMessage("データIDを入力してください")
                    .setNegativeButton("キャンセル", null)
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int dataId = 0;
                            // Empty input sends data ID 0; the key listener accepts digits only.
                            if (editText.getText().length() > 0){
                                dataId = Integer.parseInt(editText.getText().toString());
                            }
                            plots_server_all_list("download_plots", dataId);
                        }
                    })
                    .create()
                    .show();
        } else if (item.getItemId() == R.id.ski_develop){
            String title = "開発者モードON";
            String message = "OFFにしますか？";

            // The dialog text describes the current state; the mode changes only when the user
            // confirms.
            if (develop) {
                title = "開発者モードON";
                message = "OFFにしますか？";
            } else {
                title = "開発者モードOFF";
                message = "ONにしますか？";
            }

            new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton("いいえ", null)
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            develop = !develop;
                            // The new mode is stored under "developer_mode".
                            mEditor.putBoolean("developer_mode", develop);
                            mEditor.apply();
                        }
                    })
                    .create()
                    .show();
        } else if (item.getItemId() == R.id.ski_all_upload){
            // 全PlotInfo送信用
            // 日付が選ばれていないと無効
            if (MainActivity.skiCommonData.selectedDate != null){
                new AlertDialog.Builder(mActivity)
                        .setTitle("アップロードしますか？")
                        .setNegativeButton("いいえ", null)
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                plots_upload("All");
                            }
                        })
                        .create()
                        .show();
            } else {
                new AlertDialog.Builder(mActivity)
                        .setTitle("日付を選択してください")
                        .setNegativeButton("閉じる", null)
                        .create()
                        .show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 送信はせずに登録のみ

        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // 結果を取得
                String resultString = data.getStringExtra("text");
                // maGson is used so that the list goes through MapDeserializer.
                ArrayList pData = maGson.fromJson(data.getStringExtra("data_list"), ArrayList.class);
                save_dataList(pData, resultString, mediaLocation);
                branchMedias(true);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
