package melsara.android.chalk.mainlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Hosts the ski map with resort, plot and media markers, and is notified through
 * OnMapReadyCallback when the map is ready.
 */
public class SkiMapFragment extends Fragment implements OnMapReadyCallback {

    CommonProgressDialog mapIndicator;
    ConnectProgressDialog uploadIndicator;


    private Activity mActivity;
    private Fragment mFragment;
    SharedPreferences mPreferences;
    SharedPreferences.Editor mEditor;
    private Gson mGson;
    private Gson maGson;
    private Gson mhGson;
    private ContentResolver contentResolver;

    private static String userName;
    private  static final String userNameP = "userName";
    private static String userId;
    private static final String userIdP = "userId";

    private boolean develop;
    private int gpsAccuracy = 0;

    private String userAgent;
    private String chalkUrl;

    private SkiOfflineMap offlineMap;
    private ArrayList resortInfos;

    private int useMap;
    private boolean showPinMode;
    private boolean network;


    private static SkiMapPlotLocationReceiver skiMapReceiver;


    private float hReset;
    private float hMargin;
    private float dReset;
    private float dFilter;
    private float tReset;

    /**
     * Static, so one popup reference is shared by every instance of this fragment.
     */
    static PopupWindow mediaPopupWindow;

    private ArrayList<StatePlotAnnotation> plotAnnotations;
    private boolean recording;
    private FusedLocationProviderClient fusedLocationClient;
    private boolean recordFirst;
    private LocationCallback plotLocationCallback;
    private boolean uploadJson;
    private boolean reactJson;


    private HashMap meData;

    private Marker locationMarker;

    private boolean serverMediaFlag;
    private ImageButton serverMediaButton;
    private ArrayList mediaData;
    private ArrayList<HashMap> serverMediaData;

    private ImageButton pinButton;
    private ImageButton shareButton;
    private ImageButton appiButton;
    private Button areaButton;
    private ImageButton mediaButton;
    private ImageButton networkButton;
    private Button recordButton;
    private Button copyrightButton;
    private Button dayButton;
    private ArrayList<ResortPointAnnotation> resortAnnotations;
    private ArrayList<MediaPointAnnotation> mediaAnnotations;
    private ArrayList<PlotPolyline> plotsOverlays;

    private boolean imageTapFlag;


    private int plotToggleSelect;

    TileOverlay mapOverlay;

    private boolean settingFlag;

    private SkiMediaAccessory mediaAccessory;

    private ConstraintLayout bottomContainerLayout;
    private LinearLayout plotLinearLayout;
    private LinearLayout purposeLinearLayout;
    private ToggleButton plotUpToggleButton;
    private ToggleButton plotDownToggleButton;
    private ToggleButton purposeSkiToggleButton;
    private ToggleButton purposeObserveToggleButton;

    LatLngBounds saveRegion;
    private ConstraintLayout skiMapRootLayout;
    private ConstraintLayout topContainerLayout;




    Marker selectedAnnotation;
    private LatLng mediaMarkerLocation;
    private Location mediaLocation;
    private String mediaText;

    private Uri videoUri;
    private Uri cameraUri;
    private float density;
    private Bitmap videoImage;

    private DateFormat formatter0;
    private DateFormat formatter1;
    private DateFormat formatter2;
    private DateFormat formatter3;
    private DateFormat formatter4;
    private DateFormat formatter5;
    private DateFormat formatter6;


    private GoogleMap gMap;
    static Polygon areaPolygon;

    private final int skiInputCode = 1000;

    private ConnectProgressDialog upload;

    private OnFragmentInteractionListener mListener;

    public SkiMapFragment() {
        // Required empty public constructor
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class StatePlotAnnotation {
        public Marker marker;

        StatePlotAnnotation(Marker marker) {
            this.marker = marker;
            // The marker's tag points back at its wrapper, so the click listener can recover the
            // annotation from the Marker alone. Code that reads a tag must expect one of these
            // wrapper types, not raw data.
            marker.setTag(this);
        }
    }

    private class ResortPointAnnotation {
        private int resortId;
        public Marker marker;

        ResortPointAnnotation(Marker marker) {
            this.marker = marker;
            marker.setTag(this);
        }
    }

    private class MediaPointAnnotation {
        public Marker marker;
        public HashMap info;

        MediaPointAnnotation(Marker marker) {
            this.marker = marker;
            marker.setTag(this);
        }
    }

    private class PlotPolyline {
        public Polyline polyline;

        PlotPolyline(Polyline polyline) {
            this.polyline = polyline;
            // Polylines are tagged with the class's simple name as a String, not with the wrapper
            // object, so a polyline tag cannot be cast back to PlotPolyline.
            polyline.setTag(this.getClass().getSimpleName());
        }
    }


    /**
     * The subclass still passes "instanceof MediaPointAnnotation", so the click listener first
     * treats both kinds as media and then tells them apart with exact getClass() checks. A new
     * subclass would match neither exact check and would get only the shared part of the popup.
     */
    private class ServerMediaPointAnnotation extends MediaPointAnnotation {

        public HashMap data;
        public HashMap react;

        ServerMediaPointAnnotation(Marker marker) {
            super(marker);
        }
    }

    public static class ImageSetTask extends AsyncTask<Object, Void, Bitmap> {

        String urlString;
        String indexPath;

        ImageView imageView;

        /**
         * Expects exactly three params in this order: the URL string, the index path string and
         * the ImageView to fill. The fields are set here and read back in onPostExecute.
         */
        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap;
            try {
                //URLを取得
                urlString = (String)params[0];
                indexPath = (String)params[1];
                imageView = (ImageView)params[2];
                //URL文字列をもとにURLオブジェクトを生成
                URL imageUrl = new URL( urlString );

                //接続
                HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                //レスポンスボディをダウンロードするには
                //setDoInputを使う
                connection.setDoInput(true);
                connection.connect();

                //ダウンロードしたデータを取り出す準備
                InputStream input = connection.getInputStream();

                //ダウンロードしたデータを画像に変換
                bitmap = BitmapFactory.decodeStream(input);

                return bitmap;
            } catch (IOException e) {
                // Any IOException yields null, and onPostExecute then does nothing. A stream that
                // BitmapFactory cannot decode also yields null and takes the same path.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            if (image != null) {
                // The saved name keeps the leading slash. For example, ".../icons/u1.png" is
                // stored as "/u1.png". The image is saved and shown only when a bitmap was
                // decoded.
                MainActivity.chalkData.profile_save(image, urlString.substring(urlString.lastIndexOf("/")));
                imageView.setImageBitmap(image);
            }
        }
    }

    private final GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {

            if (marker.getTag() instanceof MediaPointAnnotation) {
                // Only one media popup is kept open. The previous one is dismissed before the next
                // is built.
                if (mediaPopupWindow != null) {
                    mediaPopupWindow.dismiss();
                    mediaPopupWindow = null;
                }

                mediaPoint = (MediaPointAnnotation) marker.getTag();
                HashMap info = mediaPoint.info;
                Projection projection = gMap.getProjection();
                mediaMarkerLocation = marker.getPosition();
                Point point = projection.toScreenLocation(mediaMarkerLocation);
                View view = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapView2)).getView();
                mediaAccessory = new SkiMediaAccessory(mActivity, (SkiMapFragment)mFragment);
                // The name and icon default to the signed-in user from meData. The server branch
                // below overwrites the name with the poster's.
                mediaAccessory.userTextView.setText((String)((LinkedTreeMap)meData.get("AppUser")).get("username"));
                try {
                    // A date that formatter5 cannot parse is rethrown unchecked, so it ends the
                    // click handler instead of being skipped.
                    Date date = formatter5.parse((String) mediaPoint.info.get("date"));
                    String dateString = formatter6.format(date);
                    mediaAccessory.dateTextView.setText(dateString);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                setUserIcon(meData, mediaAccessory.userImageView);

                // Only a plain local media marker hides the server label. A
                // ServerMediaPointAnnotation leaves it as the layout has it.
                if (marker.getTag().getClass() == MediaPointAnnotation.class) {
                    mediaAccessory.serverTextView.setVisibility(View.INVISIBLE);
                }
                mediaAccessory.contentTextView.setText((String)info.get("comment"));

                if (mediaAccessory.contentTextView.getText().length() > 0) {
                    Rect rect = new Rect();
                    mediaAccessory.contentTextView.getPaint().getTextBounds(mediaAccessory.contentTextView.getText().toString(), 0, mediaAccessory.contentTextView.getText().length(), rect);
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mediaAccessory.contentTextView.getLayoutParams();
                    // Sizes the comment view to the measured text height times density. For
                    // example, bounds 20 high at density 2.0 give a height of 40.
                    layoutParams.height = (int)(rect.height() * density);
                    mediaAccessory.contentTextView.setLayoutParams(layoutParams);
                } else {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mediaAccessory.contentTextView.getLayoutParams();
                    // An empty comment, or a null one shown as empty, collapses the view to height
                    // 0.
                    layoutParams.height = 0;
                    mediaAccessory.contentTextView.setLayoutParams(layoutParams);
                }

                mediaAccessory.goodCountTextView.setVisibility(View.INVISIBLE);
                mediaAccessory.goodImageButton.setVisibility(View.INVISIBLE);

                if (marker.getTag().getClass() == MediaPointAnnotation.class) {

                    // Only the first entry of "contents" is shown, and a missing or empty list
                    // collapses the image view.
                    if (info.containsKey("contents") && !((ArrayList)info.get("contents")).isEmpty()) {
                        HashMap dic = (HashMap)((ArrayList)info.get("contents")).get(0);
                        String fPath2 = makeMediaPath2((String) dic.get("data"));
                        if (dic.get("type").equals("image")) {

                            // When the file is missing, no image or tap handler is set, but the
                            // play button is still hidden.
                            if (new File(fPath2).exists()) {
                                mediaAccessory.contentImageView.setImageBitmap(BitmapFactory.decodeFile(fPath2));
                                mediaAccessory.contentImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        popImageView(fPath2);
                                    }
                                });
                            }
                            mediaAccessory.videoPlayButton.setVisibility(View.INVISIBLE);
                        } else if (dic.get("type").equals("video")) {
                            String tPath2 = makeMediaPath2((String) dic.get("thumb"));
                            // For video, the thumbnail file decides whether the player URI and
                            // anchor are set. The play button is shown either way, with no URI
                            // when the thumbnail is missing.
                            if (new File(tPath2).exists()) {
                                mediaAccessory.contentImageView.setImageBitmap(BitmapFactory.decodeFile(tPath2));
                                Uri uri = Uri.parse(fPath2);
                                mediaAccessory.uri = uri;
                                View anchorView = mActivity.findViewById(R.id.container);
                                mediaAccessory.anchorView = anchorView;
                            }
                            mediaAccessory.videoPlayButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mediaAccessory.contentImageView.getLayoutParams();
                        layoutParams.height = 0;
                        mediaAccessory.contentImageView.setLayoutParams(layoutParams);
                    }

                    // The mere presence of the "upload" key selects the stacked icon tinted
                    // #E91E63. Without the key the icon is the plain one tinted #03A9F4 and the
                    // server label is hidden.
                    if (mediaPoint.info.containsKey("upload")) {
                        mediaAccessory.uploadButton.setImageResource(R.drawable.sf_square_and_arrow_up_on_square_fill24);
                        mediaAccessory.uploadButton.setColorFilter(Color.parseColor("#E91E63"), PorterDuff.Mode.SRC_IN);

                    } else {
                        mediaAccessory.serverTextView.setVisibility(View.INVISIBLE);
                        mediaAccessory.uploadButton.setImageResource(R.drawable.sf_square_and_arrow_up_fill24);
                        mediaAccessory.uploadButton.setColorFilter(Color.parseColor("#03A9F4"), PorterDuff.Mode.SRC_IN);
                    }
                    mediaAccessory.uploadButton.setVisibility(View.VISIBLE);
                    mediaAccessory.deleteButton.setVisibility(View.VISIBLE);
                } else if (marker.getTag().getClass() == ServerMediaPointAnnotation.class) {
                    ServerMediaPointAnnotation serverMediaPoint = (ServerMediaPointAnnotation) marker.getTag();
                    HashMap data = serverMediaPoint.data;

                    mediaAccessory.userTextView.setText((String)data.get("username"));
                    try {
                        Date date = formatter0.parse((String) data.get("created"));
                        String dateString = formatter6.format(date);
                        mediaAccessory.dateTextView.setText(dateString);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }

                    // Both branches read "pictures" as a list, so server data must carry that key
                    // whenever it is opened here. With files, the thumbnail comes from pictures[0]
                    // and the playable URL from files[0].paths.video.
                    if (data.containsKey("files") && ((ArrayList)data.get("files")).size() > 0) {
                        if (!((ArrayList)data.get("pictures")).isEmpty()) {
                            ImageSetTask task = new ImageSetTask();
                            // The index path is passed empty. Only the URL and the target view
                            // matter for this call.
                            task.execute((String)((HashMap)((HashMap)((ArrayList)data.get("pictures")).get(0)).get("paths")).get("thumbnail"), "", mediaAccessory.contentImageView);

                            HashMap dic = (HashMap)((ArrayList)data.get("files")).get(0);
                            String videoUrl = (String) ((HashMap) dic.get("paths")).get("video");
                            Uri uri = Uri.parse(videoUrl);
                            mediaAccessory.uri = uri;

                            View anchorView = mActivity.findViewById(R.id.container);
                            mediaAccessory.anchorView = anchorView;

                            mediaAccessory.videoPlayButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!((ArrayList)data.get("pictures")).isEmpty()) {
                            HashMap picture = (HashMap)((ArrayList)data.get("pictures")).get(0);
                            ImageSetTask task = new ImageSetTask();
                            task.execute((String)((HashMap)picture.get("paths")).get("thumbnail"), "",  mediaAccessory.contentImageView);

                            mediaAccessory.contentImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The full-size image is fetched only when the thumbnail is
                                    // tapped, not when the popup opens.
                                    String url = (String) ((HashMap) picture.get("paths")).get("full");
                                    MediaDownloadTask task = new MediaDownloadTask();
                                    task.execute(url);
                                }
                            });

                            mediaAccessory.videoPlayButton.setVisibility(View.INVISIBLE);
                        } else {
                            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mediaAccessory.contentImageView.getLayoutParams();
                            layoutParams.height = 0;
                            mediaAccessory.contentImageView.setLayoutParams(layoutParams);
                        }
                    }
                    mediaAccessory.uploadButton.setVisibility(View.INVISIBLE);
                }
                // A width of 200 is scaled to pixels, so at density 3.0 the popup is 600 wide. It
                // is not focusable, so the map keeps getting touches.
                mediaPopupWindow = new PopupWindow(mediaAccessory.view, (int)(200 * density), ViewGroup.LayoutParams.WRAP_CONTENT, false);
                // The projection point is relative to the map view, which is why that view is the
                // anchor. The popup's top-left corner sits on the marker.
                mediaPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, point.x, point.y);
            } else {

                // A new adapter is installed on every tap of a non-media marker. A null
                // getInfoWindow keeps the default frame, and a null getInfoContents keeps the
                // default contents, so only plot markers get the bold title and gray snippet.
                gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        LinearLayout linearLayout;
                        if (marker.getTag() instanceof StatePlotAnnotation) {
                            linearLayout = new LinearLayout(mActivity);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);

                            TextView titleView = new TextView(mActivity);
                            titleView.setTextColor(Color.BLACK);
                            titleView.setGravity(Gravity.CENTER);
                            titleView.setTypeface(null, Typeface.BOLD);
                            titleView.setText(marker.getTitle());

                            TextView snippetView = new TextView(mActivity);
                            snippetView.setTextColor(Color.GRAY);
                            snippetView.setText(marker.getSnippet());

                            linearLayout.addView(titleView);
                            linearLayout.addView(snippetView);

                            return linearLayout;
                        } else {
                            return null;
                        }
                    }
                });
            }
            // Returning false keeps the map's default marker handling, which moves the camera to
            // the marker and opens its info window. This happens for media markers as well as for
            // the others.
            return false;

        }
    };
    /**
     * Holds the last tapped media annotation, set by the click listener.
     */
    private MediaPointAnnotation mediaPoint;



    /**
     * Launchers are registered as field initializers, so registration happens before the fragment
     * is created, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String[]> plotRequestPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            isGranted -> {
                // Either fine or coarse location is enough to start recording. From API 29 a
                // refusal opens a dialog that leads to the app's settings page. Below 29 a refusal
                // does nothing.
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    if (Boolean.TRUE.equals(isGranted.get(Manifest.permission.ACCESS_FINE_LOCATION)) ||
                            Boolean.TRUE.equals(isGranted.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        recordingStart();
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                        dialog.setTitle("位置情報の権限が許可されていません。");
                        dialog.setMessage("アプリ起動中以外も滑走ログを記録したい場合は、位置情報の権限を常に許可にしてください");
                        dialog.setPositiveButton("設定に移動", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + mActivity.getPackageName()));
                                mActivity.startActivity(intent);
                            }
                        });

                        dialog.create().show();
                    }
                } else {
                    if (Boolean.TRUE.equals(isGranted.get(Manifest.permission.ACCESS_FINE_LOCATION)) ||
                            Boolean.TRUE.equals(isGranted.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        recordingStart();
                    }
                }
            }
    );

    private final ActivityResultLauncher<Intent> photoResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK saves anything. cameraUri, mediaText and mediaLocation must
                    // already be set before the camera is launched.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Each capture replaces mediaData with a list holding just this one item.
                        mediaData = new ArrayList();

                        HashMap dic = new HashMap();
                        dic.put("type", "image");
                        dic.put("content", cameraUri);
                        mediaData.add(dic);

                        save_dataList(mediaData, mediaText, mediaLocation);
                        branchMedias(true);
                    }
                }
            }
            );

    private final ActivityResultLauncher<Intent> videoResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        mediaData = new ArrayList();

                        HashMap dic = new HashMap();
                        dic.put("type", "video");
                        // videoUri must already point at the recorded file before launch. The
                        // entry is saved with the text and location captured at that time.
                        dic.put("content", videoUri);
                        mediaData.add(dic);

                        save_dataList(mediaData, mediaText, mediaLocation);
                        branchMedias(true);
                    }
                }
            }
    );

}
