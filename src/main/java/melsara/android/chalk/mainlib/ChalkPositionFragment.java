/*
 * Edits one saved location: its name, a radius picked from fixed metre steps, a message pair for
 * arriving and leaving (given as text or as a stamp pair), a schedule switch and a push picture.
 * The position comes from the device location, a map tap or a geocoded address. onCreate reads the
 * newInstance arguments, onCreateView fills the widgets from pointData, and onMapReady places a
 * red device marker, a green chosen marker and a radius circle, then asks each enabled location
 * provider for one update. The map tap, the current-position button and the address search all go
 * through selectMarkerUpdate and set selectMarkerFlag and positionChangeFlag, which saving checks
 * and reports. Saving packs the edited values into an Intent passed straight to the target
 * fragment's onActivityResult, then pops the back stack.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ChalkPositionFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ChalkPositionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChalkPositionFragment extends Fragment implements OnMapReadyCallback
        , NumberPicker.OnValueChangeListener {
    /**
     * Bundle keys under which newInstance stores its three arguments and onCreate reads them back.
     */
    private static final String ARG_POINT_DATA = "pointData";
    private static final String ARG_SELECT_INDEX = "selectIndex";
    private static final String ARG_TOP_BAR_TITLE = "topBarTitle";
    /**
     * Request code for the image picker started by the push picture button; onActivityResult
     * handles only this code, and only with RESULT_OK.
     */
    private static final int ChalkPhotoCode = 1004;
    /**
     * Passed with the storage permission request, which goes through the activity, so its answer
     * reaches the activity rather than this fragment's onRequestPermissionsResult (which handles
     * only code 0).
     */
    private static final int ChalkStoragePermissionCode = 1005;
    /**
     * Saved values of the point being edited. The keys read here are site_name, range, in_message,
     * out_message, in_stamp_id, out_stamp_id, schedule, latitude, longitude and identifier.
     */
    HashMap pointData;
    /**
     * A negative index means a new point. onMapReady then starts at a fixed default position with
     * no chosen marker, and update_location keeps moving the camera to the device.
     */
    int selectIndex;
    String topBarTitle;
    private Activity mActivity;
    private ImageView myImageView, siteImageView;
    private TextView inMessageTextView, outMessageTextView, messageTypeTextView;
    private TextView myTextView, siteTextView;
    private ImageView pushImageView;
    private EditText siteNameEditText;
    private SwitchCompat mapSelectSwitch, scheduleSwitch;
    /**
     * Base64 text of the push picture. It comes from the "picture_data" preference, the kw_debug
     * drawable or an image the user picks, and is sent as "pictureData" on save.
     */
    private String pushImageData;
    /**
     * mapTouch follows the map-select switch. positionChangeFlag turns true once any of the three
     * position paths moves the chosen marker, and is reported as "positionChange" on save.
     */
    private boolean mapTouch, positionChangeFlag;
    private Button currentSelectButton, rangeButton;
    private Button addressSelectButton, pushPictureSetButton;
    private Button messageSetButton;
    private Button saveButton, cancelButton;
    private Marker locationMarker, selectMarker;
    private Circle selectCircle;
    private GoogleMap mMap;
    private Bitmap locationIcon, selectIcon;
    /**
     * True while a chosen (green) marker exists. The save button refuses to finish while it is
     * false, so a new point needs a map tap, the current-position button or an address search
     * first.
     */
    private boolean selectMarkerFlag;
    NumberPickerDialog rangeSelectPickerDialog;
    /**
     * Radius labels, each a number followed by a single "m". getRadius, onValueChange and the save
     * handler get the metres by dropping that last character.
     */
    private ArrayList<String> rangeSelectArray;
    /**
     * Key pairs that StampAdapter matches against each stamp's "extra" JSON "key" to find in/out
     * stamp images; each entry becomes at most one list row.
     */
    private ArrayList<HashMap> stampSelectArray;
    /**
     * Shared between StampAdapter, which seeds it and replaces it on each row tap, and the "完了"
     * button of the stamp dialog, which copies it into the message views and stamp ids.
     */
    private HashMap stampSelectMap;
    NumberPickerDialog textSelectPickerDialog;
    /**
     * Text message pairs for arriving ("in") and leaving ("out"). Entry 0 is shown when pointData
     * has no saved message.
     */
    private ArrayList<HashMap> textSelectArray;
    /**
     * Stamp ids for the two messages. 0 for both means a text message; saving a text pair from the
     * picker resets both to 0.
     */
    private Double inStampId, outStampId;
    /**
     * The location listeners still waiting for their first fix; they go with the screen's view.
     */
    private LocationListener gpsListener, networkListener;

    /**
     * Set in onAttach from the host activity and cleared in onDetach; onButtonPressed calls it
     * only while it is set.
     */
    private OnFragmentInteractionListener mListener;

    public ChalkPositionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param pointData 地点データ
     * @param selectIndex 選択中の地点のインデックス
     * @param topBarTitle 選択マーカーのタイトル
     * @return A new instance of fragment ChalkPositionFragment.
     */
    public static ChalkPositionFragment newInstance(HashMap pointData, int selectIndex, String topBarTitle) {
        // A selectIndex below zero marks a new point; topBarTitle becomes the title of the green
        // chosen marker.
        ChalkPositionFragment fragment = new ChalkPositionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_POINT_DATA, pointData);
        args.putInt(ARG_SELECT_INDEX, selectIndex);
        args.putString(ARG_TOP_BAR_TITLE, topBarTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments pointData stays null, while onCreateView reads it without a check,
            // so instances are expected to come from newInstance.
            pointData = (HashMap) getArguments().getSerializable(ARG_POINT_DATA);
            selectIndex = getArguments().getInt(ARG_SELECT_INDEX);
            topBarTitle = getArguments().getString(ARG_TOP_BAR_TITLE);
        }
        // Kept for dialogs, the SharedPreferences read, background task callbacks and
        // onDestroyView, all of which use this reference instead of calling getActivity again.
        mActivity = getActivity();
        textSelectArray = new ArrayList<HashMap>()
        {{
            add(new HashMap<String,String>(){{put("in","おかえりなさい");put("out","いってらっしゃい");}});
            add(new HashMap<String,String>(){{put("in","お疲れさま");put("out","がんばってね");}});
            add(new HashMap<String,String>(){{put("in","お疲れさま");put("out","いってらっしゃい");}});
            add(new HashMap<String,String>(){{put("in","ご苦労さま");put("out","がんばろう");}});
            add(new HashMap<String,String>(){{put("in","おはようございます");put("out","おつかれさまでした");}});
            add(new HashMap<String,String>(){{put("in","出社(帰社)しました");put("out","退社(会社を出る)しました");}});
            add(new HashMap<String,String>(){{put("in","近くに到着");put("out","退席");}});
            add(new HashMap<String,String>(){{put("in","きたー\uD83D\uDC63");put("out","でたー\uD83D\uDCA8");}});
        }};
        rangeSelectArray = new ArrayList<String>(){{add("10m");add("25m");add("50m");add("100m");add("200m");add("300m");}};
        stampSelectArray = new ArrayList<HashMap>(){{
            add(new HashMap<String,String>(){{put("in","in01");put("out","out01");}});
            add(new HashMap<String,String>(){{put("in","in02");put("out","out02");}});
            add(new HashMap<String,String>(){{put("in","in03");put("out","out03");}});
            add(new HashMap<String,String>(){{put("in","in04");put("out","out04");}});
            add(new HashMap<String,String>(){{put("in","in05");put("out","out05");}});
        }};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chalk_position, container, false);

        siteNameEditText = view.findViewById(R.id.siteNameEditText);
        // site_name must be a String in pointData, since length() is called on it; an empty name
        // leaves the field blank for the user to fill.
        if (((String) pointData.get("site_name")).length() > 0) {
            siteNameEditText.setText((String) pointData.get("site_name"));
        }

        rangeButton = view.findViewById(R.id.rangeButton);
        // The range must be a floating-point value for the %.0f format; for example 50.0 becomes
        // "50m", which later parsing reads back as 50.
        rangeButton.setText(String.format("%.0fm", pointData.get("range")));
        rangeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A new picker dialog per click; "assign" carries the current label (for example
                // "50m") in the same form as the rangeSelectArray entries.
                rangeSelectPickerDialog = new NumberPickerDialog();

                // NumberPickerDialogにデータを渡す
                Bundle bundle = new Bundle();
                bundle.putSerializable("data",rangeSelectArray);
                bundle.putString("assign",rangeButton.getText().toString());
                // NumberPickerDialogが受け取るBundleを登録
                rangeSelectPickerDialog.setArguments(bundle);
                rangeSelectPickerDialog.setValueChangeListener(ChalkPositionFragment.this);
                // onValueChange handles pickers tagged "rangeSelect" by updating this button and
                // the circle radius.
                rangeSelectPickerDialog.show(getActivity().getSupportFragmentManager(),"rangeSelect");
            }
        });

        messageSetButton = view.findViewById(R.id.messageSetButton);
        messageSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button and the three message views all open the same chooser between stamp
                // and text.
                messageSetAction();
            }
        });
        inMessageTextView = view.findViewById(R.id.inMessageTextView);
        // A saved message wins; otherwise the first text pair fills the view.
        if (pointData.containsKey(("in_message"))) {
            inMessageTextView.setText((String) pointData.get("in_message"));
        } else {
            inMessageTextView.setText((String) textSelectArray.get(0).get("in"));
        }
        inMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageSetAction();
            }
        });
        outMessageTextView = view.findViewById(R.id.outMessageTextView);
        if (pointData.containsKey(("out_message"))) {
            outMessageTextView.setText((String) pointData.get("out_message"));
        } else {
            outMessageTextView.setText((String) textSelectArray.get(0).get("out"));
        }
        outMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageSetAction();
            }
        });
        // Missing ids default to 0, the value that marks a text message. Present ids must be
        // Double, because of the cast.
        if (pointData.containsKey("in_stamp_id")) {
            inStampId = (Double) pointData.get("in_stamp_id");
        } else {
            inStampId = new Double(0);
        }
        if (pointData.containsKey("out_stamp_id")) {
            outStampId = (Double) pointData.get("out_stamp_id");
        } else {
            outStampId = new Double(0);
        }
        messageTypeTextView = view.findViewById(R.id.messageTypeTextView);
        // The label reads as text only when both ids are 0; a non-zero id on either side shows the
        // stamp label.
        if (inStampId == 0 && outStampId == 0) {
            messageTypeTextView.setText("テキスト");
        } else {
            messageTypeTextView.setText("スタンプ");
        }
        messageTypeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageSetAction();
            }
        });

        scheduleSwitch = view.findViewById(R.id.scheduleSwitch);
        if (pointData.containsKey("schedule")) {
            // Without a saved value the switch keeps its layout default; a present value must be a
            // Boolean.
            scheduleSwitch.setChecked((Boolean) pointData.get("schedule"));
        }

        pushPictureSetButton = view.findViewById(R.id.pushPictureSetButton);
        pushPictureSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The document picker opens only with read permission; otherwise a dialog asks the
                // user to grant it and then tap again, since granting does not reopen the picker.
                if (ActivityCompat.checkSelfPermission(mActivity,android.Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent,ChalkPhotoCode);
                } else {
                    //アラートで説明してから許可ダイアログを聞く
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("許可したらもう1度タップしてください");
                    builder.setNegativeButton("アクセス許可ダイアログを開く", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(
                                    getActivity(),new String[]{
                                            android.Manifest.permission.READ_EXTERNAL_STORAGE},ChalkStoragePermissionCode);
                        }
                    });
                    builder.create().show();
                }
            }
        });
        pushImageView = view.findViewById(R.id.pushImageView);
        Boolean imageSet = false;
        // "picture_data" holds a Base64-encoded image.
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
        // The preference file "chalk" can hold a Base64 picture; it is decoded for display and its
        // text is kept unchanged as pushImageData.
        if (sharedPreferences.contains("picture_data")) {
            String imageDataString = sharedPreferences.getString("picture_data", null);
            if (!(imageDataString == null)) {
                byte[] imageData = Base64.decode(imageDataString, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                pushImageView.setImageBitmap(bitmap);
                pushImageData = imageDataString;
                imageSet = true;
            }
        }
        // With nothing stored, the kw_debug drawable is shown and encoded as PNG then Base64, so
        // pushImageData holds a picture even before the user picks one.
        if (!imageSet) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kw_debug);
            pushImageView.setImageBitmap(bitmap);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
            pushImageData = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        }

        // The map is added as a child fragment and reports back through onMapReady; until then
        // mMap, locationMarker and selectCircle are null, so handlers that use them rely on the
        // map being ready.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction mapFragmentTransaction = getChildFragmentManager().beginTransaction();
        mapFragmentTransaction.add(R.id.mapView, mapFragment);
        mapFragmentTransaction.commit();
        mapFragment.getMapAsync(this);

        currentSelectButton = view.findViewById(R.id.currentSelectButton);
        currentSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the chosen marker to the red marker's position, which is the device
                // location after the first update or the starting position before it. Turning the
                // switch off also stops map taps from moving the marker.
                mapTouch = false;
                mapSelectSwitch.setChecked(false);
                selectMarkerUpdate(locationMarker.getPosition());
                selectMarkerFlag = true;
                selectCircle.setCenter(locationMarker.getPosition());
                // The radius is re-read from the range button so the circle matches the label
                // shown there.
                selectCircle.setRadius(getRadius());
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationMarker.getPosition(), 15));
                positionChangeFlag = true;
            }
        });
        mapSelectSwitch = view.findViewById(R.id.mapSelectSwitch);
        // Checking the switch enables map taps and disables the current-position button;
        // unchecking does the reverse, so only one of the two can move the marker.
        mapSelectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    mapTouch = true;
                    currentSelectButton.setEnabled(false);
                } else {
                    mapTouch = false;
                    currentSelectButton.setEnabled(true);
                }
            }
        });
        // The change listener runs only on later changes, so the button state is synced once here
        // from the switch's current state.
        if (mapSelectSwitch.isChecked()) {
            currentSelectButton.setEnabled(false);
        } else {
            currentSelectButton.setEnabled(true);
        }
        myImageView = view.findViewById(R.id.myImageView);
        siteImageView = view.findViewById(R.id.siteImageView);
        myTextView = view.findViewById(R.id.myTextView);
        myTextView.setText("自分の位置");
        siteTextView = view.findViewById(R.id.siteTextView);
        siteTextView.setText("指定した位置");

        addressSelectButton = view.findViewById(R.id.addressSelectButton);
        // Asks for free text (address, facility name, postal code or coordinates) and geocodes it
        // on a background task.
        addressSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // EditTextのインスタンスを生成
                final EditText editText = new EditText(mActivity);
                // AlertDialogを生成してEditTextをセット
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setView(editText);
                builder.setTitle("住所を入力してください");
                builder.setMessage("施設名、郵便番号,緯度経度も有効です");
                builder.setPositiveButton("検索", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty entry shows a prompt instead of starting the task.
                        if (editText.getText().length() > 0) {
                            TextToLatlanTask textToLatlanTask = new TextToLatlanTask(mActivity, editText.getText().toString());
                            textToLatlanTask.execute();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setMessage("テキストを入力してください");
                            builder.setNeutralButton("閉じる", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {}
                            });
                            builder.create().show();
                        }
                    }
                });
                builder.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });
                builder.create().show();
            }
        });
        saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: first a non-empty site name, then a chosen position. Only
                // when both pass is the result built and the screen closed.
                if (siteNameEditText.getText().length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("地点名を入力してください");
                    builder.setNeutralButton("閉じる", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {}
                    });
                    builder.create().show();
                } else if (!selectMarkerFlag) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("場所を選択してください");
                    builder.setNeutralButton("閉じる", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {}
                    });
                    builder.create().show();
                } else {
                    // The label minus its trailing "m" gives the range; for example "100m" becomes
                    // 100.
                    String rangeSelectSt = rangeButton.getText().toString();
                    int range = new Integer(rangeSelectSt.substring(0,rangeSelectSt.length() - 1));
                    // The result goes to the fragment set as target, with its request code.
                    // Without a target, nothing is sent, but the screen still closes.
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null) {
                        Intent data = new Intent();
                        data.putExtra("selectIndex", selectIndex);
                        data.putExtra("LatLng", selectMarker.getPosition());
                        data.putExtra("range",range);
                        data.putExtra("siteName", siteNameEditText.getText().toString());
                        data.putExtra("in_message", inMessageTextView.getText().toString());
                        data.putExtra("out_message", outMessageTextView.getText().toString());
                        data.putExtra("in_stamp_id", inStampId);
                        data.putExtra("out_stamp_id", outStampId);
                        data.putExtra("schedule",scheduleSwitch.isChecked());
                        data.putExtra("pictureData", pushImageData);
                        // The identifier from pointData is passed back unchanged so the receiver
                        // can tell which point was edited.
                        data.putExtra("identifier",(String) pointData.get("identifier"));
                        data.putExtra("positionChange", positionChangeFlag);
                        // Calls the target's onActivityResult directly and synchronously, before
                        // the back stack is popped.
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                    }
                    getFragmentManager().popBackStack();
                }
            }
        });
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without sending anything, so all edits on this screen are dropped.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    /**
     * Forwards a Uri to the host activity when it is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Hides the host's bottom navigation while this screen is in front.
        MainActivity.getBotomNavigation().setVisibility(View.GONE);
        // Registers this instance in a static field of MainActivity while resumed; onPause clears
        // it again.
        MainActivity.chalkPositionFragment = this;
        // The screen title is the saved site name; edits to the name field do not change it.
        getActivity().setTitle((String) pointData.get("site_name"));
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.chalkPositionFragment = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that lacks OnFragmentInteractionListener throws immediately.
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
        mListener = null;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        // Dispatches on the picker's tag: "rangeSelect" updates the range, "textSelect" updates
        // the message texts, and any other tag is ignored.
        String tag = (String)numberPicker.getTag();
        if (numberPicker.getTag().equals("rangeSelect")) {
            // The picker value indexes rangeSelectArray; for example value 3 gives "100m", a
            // circle radius of 100.
            String rangeSt = rangeSelectArray.get(numberPicker.getValue());
            rangeButton.setText(rangeSt);
            int rangeInt = Integer.parseInt(rangeSt.substring(0,rangeSt.length() - 1));
            selectCircle.setRadius(rangeInt);
        } else if (numberPicker.getTag().equals("textSelect")) {
            // A chosen text pair replaces both messages and resets both stamp ids to 0, turning
            // the message type back to text.
            inMessageTextView.setText((String)textSelectArray.get(numberPicker.getValue()).get("in"));
            outMessageTextView.setText((String)textSelectArray.get(numberPicker.getValue()).get("out"));
            inStampId = new Double(0);
            outStampId = new Double(0);
            messageTypeTextView.setText("テキスト");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng position;
        mMap = googleMap;
        // Taps move the chosen marker only while the map-select switch is on; the circle is
        // re-centred but keeps its radius.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mapSelectSwitch.isChecked()) {
                    selectMarkerUpdate(latLng);
                    selectMarkerFlag = true;
                    selectCircle.setCenter(latLng);
                    positionChangeFlag = true;
                }
            }
        });
        // An existing point starts at its saved coordinates with the chosen marker shown; a new
        // point starts at a fixed default position with no chosen marker.
        if (selectIndex >= 0) {
            // The (double) casts from Object need latitude and longitude stored as Double values
            // in pointData.
            position = new LatLng((double) pointData.get("latitude"), (double) pointData.get("longitude"));
            selectMarkerFlag = true;
        } else {
            position = new LatLng(35.68409, 139.774497);
            selectMarkerFlag = false;
        }
        if (selectMarkerFlag) {
            selectMarkerUpdate(position);
        }
        // The red marker starts at the same position as the chosen one and is moved by
        // update_location once a location arrives.
        locationMarker = mMap.addMarker(new MarkerOptions()
                .position(position).title((String) pointData.get("site_name"))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        // The circle starts centred on the starting position, with the radius from the range
        // button label.
        selectCircle = mMap.addCircle(new CircleOptions()
                .center(position)
                .radius(getRadius())
                .strokeWidth(2));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));

        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // With neither provider enabled, the user is told to turn on location and no updates are
        // requested.
        if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            alert_show("位置情報取得エラー","設定＞位置情報を切り替えてください");
        }
        else {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {

                    // Fine-location updates with no minimum time or distance. The listener
                    // unregisters itself after its first callback, so each provider delivers one
                    // update.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0F, gpsListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            update_location(location);
                            CommonClass.log("GPS_PROVIDER onLocationChanged");
                            locationManager.removeUpdates(this);
                        }
                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            CommonClass.log(provider + " onStatusChanged");
                        }
                        @Override
                        public void onProviderEnabled(String provider) {
                            CommonClass.log(provider + " onProviderEnabled");
                        }
                        @Override
                        public void onProviderDisabled(String provider) {
                            CommonClass.log(provider + " onProviderDisabled");
                        }
                    });
                } else {
                    // The answer comes to onRequestPermissionsResult, which starts the updates
                    // once it is granted.
                    requestPermissions(new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION},0);
                }
            }
            // GPS and network can both be requested; each calls update_location once, and the
            // later one sets the red marker's final position.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0F, networkListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            update_location(location);
                            CommonClass.log("GPS_PROVIDER onLocationChanged");
                            locationManager.removeUpdates(this);
                        }
                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            CommonClass.log(provider + " onStatusChanged");
                        }
                        @Override
                        public void onProviderEnabled(String provider) {
                            CommonClass.log(provider + " onProviderEnabled");
                        }
                        @Override
                        public void onProviderDisabled(String provider) {
                            CommonClass.log(provider + " onProviderDisabled");
                        }
                    });
                } else {
                    // Uses request code 0 like the fine-location request, so
                    // onRequestPermissionsResult treats both the same way.
                    requestPermissions(new String[]{
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},0);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful pick from the document picker started with ChalkPhotoCode is handled.
        if (requestCode == ChalkPhotoCode && resultCode == Activity.RESULT_OK) {
            Uri returnUri = intent.getData();
            if (returnUri != null) {
                Bitmap bmp = null;
                try {
                    // A failed load is logged and leaves bmp null, so the previous picture and
                    // pushImageData stay as they were.
                    bmp = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), returnUri);
                } catch( IOException e ) {
                    e.printStackTrace();
                }
                if (bmp != null) {
                    pushImageView.setImageBitmap(bmp);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The picked image replaces pushImageData as PNG bytes in Base64 text, the
                    // same encoding used for the fallback drawable.
                    bmp.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                    pushImageData = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                }
            }
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A location permission granted while no updates run: the map is set up again, which
        // now starts them.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && mMap != null && gpsListener == null && networkListener == null) {
            // onMapReady adds a new red marker and circle, so the old ones are removed first; the
            // green marker needs no removal because selectMarkerUpdate replaces it.
            locationMarker.remove();
            selectCircle.remove();
            onMapReady(mMap);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters whichever listeners are still held. A listener that already got its update
        // has unregistered itself, and removing it again here does no harm.
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
        }
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
        }
        // Clearing both lets a recreated view and onRequestPermissionsResult see that no updates
        // are running.
        gpsListener = networkListener = null;
    }

    /**
     * 位置情報の更新
     * @param loc
     */
    private void update_location(Location loc){
        // Location callbacks are not on the UI thread here, so marker and camera changes are
        // posted to it.
        final LatLng latLng = new LatLng(loc.getLatitude(),loc.getLongitude());
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                locationMarker.setPosition(latLng);
                // The camera follows the device only for a new point; when editing, it stays on
                // the saved position.
                if (selectIndex < 0) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,15));
                }
            }
        });
    }

    public void onSupportNavigateUp() {
        // Closes the screen the same way the cancel button does, without sending a result.
        getFragmentManager().popBackStack();
    }

    /**
     * 住所または地点名からマーカーの緯度経度を割り出すクラス
     */
    private class TextToLatlanTask extends AsyncTask<Void, Integer, LatLng> {

        /**
         * The context for the Geocoder and the text to look up, both given at creation.
         */
        Context context;
        String text;

        public TextToLatlanTask(Context context, String text) {
            this.context = context;
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected LatLng doInBackground(Void... unused) {
            // Stays null when the geocoder finds nothing or fails, which makes onPostExecute do
            // nothing.
            LatLng result = null;
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> address;
            try {
                // 第一引数が住所または地点の文字列
                address = geocoder.getFromLocationName(text, 1);
                if (0 < address.size()) {
                    double d_lat = address.get(0).getLatitude();
                    double d_lng = address.get(0).getLongitude();
                    result = new LatLng(d_lat,d_lng);
                }
            } catch (IOException e) {
                // doInBackground runs off the UI thread, so the error dialog is posted to it; the
                // method still returns null afterwards.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle("エラー");
                        builder.setMessage(e.getLocalizedMessage() + " 位置情報が取得できていません");
                        builder.setNeutralButton("閉じる", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.create().show();
                    }
                });
            }
            return result;
        }

        @Override
        protected void onPostExecute(LatLng latLng) {
            // Runs on the UI thread and repeats the current-position button's steps for the
            // geocoded point, including re-reading the radius from the range button.
            if (latLng != null) {
                selectMarkerUpdate(latLng);
                selectMarkerFlag = true;
                selectCircle.setCenter(latLng);
                selectCircle.setRadius(getRadius());
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                positionChangeFlag = true;
            }
        }
    }

    /**
     * mapViewのマーカーを更新する
     * @param loc
     */
    private void selectMarkerUpdate(LatLng loc){
        // Removing the previous marker keeps at most one green chosen marker on the map.
        if (selectMarker != null) {
            selectMarker.remove();
        }
        selectMarker = mMap.addMarker(new MarkerOptions()
                .position(loc)
                .title(topBarTitle)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
    }

    /**
     * アラートの表示
     * @param message
     */
    private void alert_show(String message){
        // The single text becomes the dialog title, with a null message body.
        alert_show(message,null);
    }

    /**
     * アラートの表示
     * @param title
     * @param message
     */
    private void alert_show(String title, String message){

        // An informational dialog whose OK button only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {}
        });
        builder.create().show();
    }

    private void messageSetAction() {
        // Index 0 opens the stamp list and index 1 the text picker; index 2 has no case, so
        // choosing it just closes the chooser.
        final CharSequence[] items = {"スタンプ","テキスト","キャンセル"};
        final Activity actionActivity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("メッセージ設定");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: stampSelectAction(); break;
                    case 1: textSelectAction(); break;
                }
            }
        });
        builder.create().show();
    }

    private void textSelectAction() {
        // NumberPickerDialogに渡すデータ
        ArrayList list = new ArrayList();
        for (HashMap textMap : textSelectArray) {
            list.add(String.format("%s/%s",textMap.get("in"),textMap.get("out")));
        }
        // The current pair in the same "in/out" form as the list entries.
        String assignSt = String.format("%s/%s",
                inMessageTextView.getText(),outMessageTextView.getText());
        // NumberPickerDialogのインスタンス
        textSelectPickerDialog = new NumberPickerDialog();
        // NumberPickerDialogにデータを渡す
        Bundle bundle = new Bundle();
        bundle.putSerializable("data",list);
        bundle.putString("assign",assignSt);
        // NumberPickerDialogが受け取るBundleを登録
        textSelectPickerDialog.setArguments(bundle);

        textSelectPickerDialog.setValueChangeListener(ChalkPositionFragment.this);
        // The tag "textSelect" is the one onValueChange handles as a message-pair pick.
        textSelectPickerDialog.show(getActivity().getSupportFragmentManager(),"textSelect");
    }

    private void stampSelectAction() {
        // Building the adapter also seeds stampSelectMap, so it exists before "完了" can be pressed.
        StampAdapter stampAdapter = new StampAdapter();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("アイコンセットを選択してください");
        builder.setPositiveButton("完了", new DialogInterface.OnClickListener() {
            // Applies whatever stampSelectMap holds: the set chosen when the adapter was built, or
            // the last row tapped. With no set listed the message stays as it was.
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (!stampSelectMap.isEmpty()) {
                    inMessageTextView.setText((String) stampSelectMap.get("in_name"));
                    outMessageTextView.setText((String) stampSelectMap.get("out_name"));
                    inStampId = (Double) stampSelectMap.get("in_id");
                    outStampId = (Double) stampSelectMap.get("out_id");
                    messageTypeTextView.setText("スタンプ");
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Selection is handled by the row click listeners set in StampAdapter.getView, so the
        // dialog's own item listener is empty.
        builder.setAdapter(stampAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    private class StampAdapter extends BaseAdapter {

        /**
         * dataArray holds the in/out images shown per row; inStampArray and outStampArray hold the
         * matching stamp records at the same indexes; stampIndex is the highlighted row.
         */
        ArrayList<HashMap<String, Bitmap>> dataArray;
        ArrayList<HashMap> inStampArray, outStampArray;
        Integer stampIndex;

        StampAdapter() {
            // All stamp groups come from MainActivity's stamp data; each group is a list of stamp
            // records with keys such as "extra", "image", "name" and "id".
            HashMap<String,ArrayList<HashMap<String,String>>> stampMap = MainActivity.getStampData().stampMap;
            stampIndex = new Integer(0);
            dataArray = new ArrayList<HashMap<String, Bitmap>>();
            inStampArray = new ArrayList<HashMap>();
            outStampArray = new ArrayList<HashMap>();
            int index = 0;
            Log.v("tag","stampSelectArray=" + stampSelectArray.toString());
            // For each key pair, every group is searched for an in stamp and then, separately, for
            // an out stamp.
            for (HashMap selectMap : stampSelectArray) {
                Bitmap inStampBitmap = null, outStampBitmap = null;
                HashMap inMap = null, outMap = null;
                // The break ends only the scan of the current group; later groups are still
                // scanned, so a match in a later group replaces an earlier one.
                for (ArrayList<HashMap<String,String>> stampArray : stampMap.values()) {
                    for (HashMap<String,String> inMapSt : stampArray) {
                        String extra = inMapSt.get("extra");
                        // Only stamps whose "extra" JSON has "type" equal to "inout" and a "key"
                        // equal to the wanted key count as a match; records with no extra or the
                        // text "null" are skipped.
                        if (!(extra == null || extra.equals("null"))) {
                            Gson gson = new Gson();
                            HashMap extraMap = gson.fromJson(extra, HashMap.class);
                            if (!(extraMap == null)) {
                                if (extraMap.containsKey("type") && extraMap.get("type").equals("inout")) {
                                    if (extraMap.containsKey("key") && extraMap.get("key").equals(selectMap.get("in"))) {
                                        inStampBitmap = BitmapFactory.decodeFile(inMapSt.get("image"));
                                        inMap = inMapSt;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                for (ArrayList<HashMap<String,String>> stampArray : stampMap.values()) {
                    for (HashMap<String,String> outMapSt : stampArray) {
                        String extra = outMapSt.get("extra");
                        if (!(extra == null || extra.equals("null"))) {
                            Gson gson = new Gson();
                            HashMap extraMap = gson.fromJson(extra, HashMap.class);
                            if (!(extraMap == null)) {
                                if (extraMap.containsKey("type") && extraMap.get("type").equals("inout")) {
                                    if (extraMap.containsKey("key") && extraMap.get("key").equals(selectMap.get("out"))) {
                                        outStampBitmap = BitmapFactory.decodeFile(outMapSt.get("image"));
                                        outMap = outMapSt;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A pair is listed only when both images decoded, which keeps the three lists
                // parallel. For example, if the second key pair lacks an out image, row 1 shows
                // the third pair.
                if (inStampBitmap != null && outStampBitmap != null) {
                    HashMap<String,Bitmap> bitmapMap = new HashMap<String,Bitmap>();
                    bitmapMap.put("in_image",inStampBitmap);
                    bitmapMap.put("out_image",outStampBitmap);
                    dataArray.add(bitmapMap);
                    inStampArray.add(inMap);
                    outStampArray.add(outMap);
                }
                // stampIndex starts at 0 and moves to the row of the listed set whose in and out
                // names equal the texts currently shown. This is how the current stamp set is
                // preselected.
                if (inStampBitmap != null && outStampBitmap != null &&
                        inMap != null && inMap.containsKey("name") && inMap.get("name") != null &&
                        outMap != null && outMap.containsKey("name") && outMap.get("name") != null) {
                    if (inMessageTextView.getText().toString().equals(inMap.get("name")) &&
                            outMessageTextView.getText().toString().equals(outMap.get("name"))) {
                        // dataArray.size() - 1 is the index of the row just added, so stampIndex
                        // refers to list rows, not to stampSelectArray positions.
                        stampIndex = new Integer(dataArray.size() - 1);
                    }
                }
                index++;
            }
            Log.v("tag","inStampArray=" + inStampArray.toString());
            stampSelectMap = new HashMap();
            // With at least one listed set this seeds stampSelectMap, so "完了" applies the
            // preselected set even if no row is tapped. With none it stays empty.
            if (inStampArray.size() > 0) {
                // The seed comes from the preselected row; with no matching row, stampIndex stays
                // 0, so the first listed pair is seeded.
                stampSelectMap.put("in_name",inStampArray.get(stampIndex.intValue()).get("name"));
                stampSelectMap.put("out_name",outStampArray.get(stampIndex.intValue()).get("name"));
                // Stamp ids are stored as text and parsed to Double; for example "12" becomes
                // 12.0, the type saved as in_stamp_id.
                stampSelectMap.put("in_id",new Double((String)inStampArray.get(stampIndex.intValue()).get("id")));
                stampSelectMap.put("out_id",new Double((String)outStampArray.get(stampIndex.intValue()).get("id")));
            }
        }

        @Override
        public int getCount() {
            return dataArray.size();
        }

        @Override
        public HashMap<String, Bitmap> getItem(int position) {
            return dataArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled row view is reused as is; only images, background and click listener are
            // reset below.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.chalk_position_stamp_list_item, null);
            }

            HashMap<String, Bitmap> item = getItem(position);
            ImageView inImageView = convertView.findViewById(R.id.pictureImageView);
            inImageView.setImageBitmap(item.get("in_image"));
            ImageView outImageView = convertView.findViewById(R.id.outImageView);
            outImageView.setImageBitmap(item.get("out_image"));

            // Highlights the preselected row; rows bound later keep using stampIndex, which row
            // taps do not change.
            if (position == stampIndex) {
                convertView.setBackgroundColor(Color.parseColor("#CCCCCC"));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A tap replaces stampSelectMap with the tapped row's names and parsed ids;
                    // nothing changes on screen until "完了" is pressed.
                    stampSelectMap = new HashMap();
                    stampSelectMap.put("in_name",inStampArray.get(position).get("name"));
                    stampSelectMap.put("out_name",outStampArray.get(position).get("name"));
                    stampSelectMap.put("in_id",new Double((String)inStampArray.get(position).get("id")));
                    stampSelectMap.put("out_id",new Double((String)outStampArray.get(position).get("id")));
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Repaints the parent's current child views, highlighting the child
                            // whose index equals the tapped position and clearing the rest.
                            for (int index=0; index < parent.getChildCount(); index++) {
                                if (position == index) {
                                    parent.getChildAt(index).setBackgroundColor(Color.parseColor("#CCCCCC"));
                                } else {
                                    parent.getChildAt(index).setBackgroundColor(Color.TRANSPARENT);
                                }
                            }
                        }
                    });
                }
            });
            return convertView;
        }
    }

    /**
     * Reads the radius from the range button label by dropping its trailing "m"; for example "25m"
     * gives 25.
     */
    private int getRadius() {
        String radiusSt = rangeButton.getText().toString();
        String radiusStNumber = radiusSt.substring(0,radiusSt.length() - 1);
        return Integer.parseInt(radiusStNumber);
    }
}
