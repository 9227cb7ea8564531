/*
 * Drives a map screen that draws resort areas, per-day GPS tracks and geotagged media posts,
 * records tracks through a foreground location service, and publishes tracks and media to the
 * chalkUrl server. Shared screen state lives in MainActivity.skiCommonData: the selected day,
 * resort and mode, the loaded tracks and the resort rectangle. Tracks, media records and settings
 * persist as JSON in the "ski" SharedPreferences. onCreateView builds the controls and loads the
 * tracks, then onMapReady restores mode, recording, resort and network in that order; most drawing
 * needs gMap, which only onMapReady sets. Server replies arrive in the public *Loaded method whose
 * name each Connect5Class request is given.
 */
package melsara.android.chalk.mainlib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import jp.ogwork.gesturetransformableview.view.GestureTransformableImageView;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkiMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Dismissed and cleared by the callback of the offline map helper built for the resort
     * restored in onMapReady.
     */
    CommonProgressDialog mapIndicator;
    /**
     * Cloud progress dialog made in onCreateView and toggled only through upload_indicator; plot
     * uploads, the plot list download, media uploads and server deletes show it, and their Loaded
     * callbacks or early exits hide it.
     */
    ConnectProgressDialog uploadIndicator;


    /**
     * Captured in onCreate and used as the Context for dialogs, menus, preferences and files, so
     * callbacks that reach it expect the fragment to still be attached.
     */
    private Activity mActivity;
    /**
     * Always this fragment; passed as target and callback owner to child fragments and to
     * Connect5Class requests.
     */
    private Fragment mFragment;
    /**
     * The "ski" preferences. mEditor is the single editor all writes here go through, and each
     * write ends with apply().
     */
    SharedPreferences mPreferences;
    SharedPreferences.Editor mEditor;
    /**
     * mGson writes JSON and reads reaction lists. maGson, with MapDeserializer registered for
     * ArrayList, reads the stored and received JSON arrays, and mhGson, with it registered for
     * HashMap, reads the server's object replies. The casts of parsed elements to HashMap
     * elsewhere rely on these adapters, since plain Gson yields LinkedTreeMap values.
     */
    private Gson mGson;
    private Gson maGson;
    private Gson mhGson;
    private ContentResolver contentResolver;

    /**
     * Static, set from the newInstance arguments in onCreate. A non-null userId means another
     * user's map: recording is hidden, no resorts are listed, it opens on all days with server
     * posts, and the server list is filtered by that id.
     */
    private static String userName;
    private  static final String userNameP = "userName";
    private static String userId;
    private static final String userIdP = "userId";

    /**
     * Developer mode, read from "developer_mode" in onMapReady and flipped from the options menu.
     * It shows resorts flagged develop, lets the climb/descent toggle choose the track colouring
     * in drawPlots, and picks the place label for uploads made without a resort.
     */
    private boolean develop;
    private int gpsAccuracy = 0;

    private String userAgent;
    private String chalkUrl;

    /**
     * Offline tile helper for the selected resort. It is non-null only while a resort is selected,
     * and changeNetwork(false) and the map-delete menu item call into it.
     */
    private SkiOfflineMap offlineMap;
    /**
     * Resort maps with keys id, develop, name and the corners latitude1/longitude1 and
     * latitude2/longitude2. The list is filled only on the user's own map, so getResortById
     * returns null elsewhere.
     */
    private ArrayList resortInfos;

    /**
     * The "use_map" setting. 0 shows the general tile layer and other values the normal base map,
     * unless an offline resort map takes over.
     */
    private int useMap;
    private boolean showPinMode;
    /**
     * True while online tiles are used; updateNetworkStatus persists it as "network" and sets the
     * button icon to match.
     */
    private boolean network;


    private static SkiMapPlotLocationReceiver skiMapReceiver;


    /**
     * Track-splitting settings loaded by updateSetting. makeStatePlots reads hMargin, the metres
     * of climb or drop needed before a run starts (default 5), and tReset, the seconds of contrary
     * movement that end a run (default 10).
     */
    private float hReset;
    private float hMargin;
    private float dReset;
    private float dFilter;
    private float tReset;

    /**
     * Static, so one media popup exists at a time. Opening a new one or tapping the map first
     * dismisses and nulls the old one, and onDetach closes it.
     */
    static PopupWindow mediaPopupWindow;

    /**
     * Orange pins for track points or segments, rebuilt by drawPlots; plotsOverlays holds the
     * matching polylines.
     */
    private ArrayList<StatePlotAnnotation> plotAnnotations;
    /**
     * Whether update_plot_location keeps incoming fixes; mirrored in the "recording" preference so
     * onMapReady can resume recording after a restart.
     */
    private boolean recording;
    private FusedLocationProviderClient fusedLocationClient;
    private boolean recordFirst;
    /**
     * Set by getDeviceLocation and unregistered by recordingOff, which nulls it so a second stop
     * does nothing.
     */
    private LocationCallback plotLocationCallback;
    /**
     * reactJson is true while a like add or delete is in flight, and mediaGoodAction ignores taps
     * until a reaction callback clears it. uploadJson is set by the upload and list requests and
     * cleared by their callbacks.
     */
    private boolean uploadJson;
    private boolean reactJson;


    /**
     * Shallow copy of the signed-in profile, read as a map whose "AppUser" holds username and id
     * and whose "Icon" list may hold a thumbnail path.
     */
    private HashMap meData;

    private Marker locationMarker;

    /**
     * false shows the device's own records from "pictures"; true shows server posts from
     * serverMediaData. It starts true only on another user's map, and serverMediaAction switches
     * it.
     */
    private boolean serverMediaFlag;
    private ImageButton serverMediaButton;
    private ArrayList mediaData;
    /**
     * Null while device records are shown, an empty list while the server list is being fetched,
     * and the parsed post list once mediaServerListLoaded runs.
     */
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


    /**
     * 0 picks climbs and 1 descents for the developer colouring in drawPlots; onMapReady starts it
     * at 1.
     */
    private int plotToggleSelect;

    /**
     * The tile overlay currently standing in for the base map, removed before skiSettingChangeMap
     * adds another.
     */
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

    /**
     * Fixed overview bounds set in onMapReady; areaAction sends the camera back to them.
     */
    LatLngBounds saveRegion;
    private ConstraintLayout skiMapRootLayout;
    private ConstraintLayout topContainerLayout;




    Marker selectedAnnotation;
    /**
     * Position of the marker whose popup is open; the camera-move listener keeps the popup pinned
     * to it.
     */
    private LatLng mediaMarkerLocation;
    /**
     * Fix used for the next media record. update_media_location sets it before the input screen
     * opens, and the save paths read it when the result comes back.
     */
    private Location mediaLocation;
    private String mediaText;

    private Uri videoUri;
    private Uri cameraUri;
    /**
     * Display density; dp sizes such as the popup width and line widths are multiplied by it.
     */
    private float density;
    private Bitmap videoImage;

    /**
     * formatter0 handles server timestamps, formatter1 track point times, formatter2 shown dates,
     * formatter3 the yyyyMMdd day keys, formatter4 times of day, formatter5 media record stamps
     * and file prefixes, and formatter6 the popup date.
     */
    private DateFormat formatter0;
    private DateFormat formatter1;
    private DateFormat formatter2;
    private DateFormat formatter3;
    private DateFormat formatter4;
    private DateFormat formatter5;
    private DateFormat formatter6;


    private GoogleMap gMap;
    /**
     * Static outline of the selected resort, drawn by showSelectResort.
     */
    static Polygon areaPolygon;

    /**
     * Request code given to SkiInputFragment as its target request; onActivityResult handles only
     * results carrying it.
     */
    private final int skiInputCode = 1000;

    private ConnectProgressDialog upload;

    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed forwards to it when present.
     */
    private OnFragmentInteractionListener mListener;

    public SkiMapFragment() {
        // Required empty public constructor
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Wraps a track pin and stores itself as the marker tag, so the click listener and info window
     * adapter can tell marker kinds apart by the tag's class.
     */
    private class StatePlotAnnotation {
        public Marker marker;

        StatePlotAnnotation(Marker marker) {
            this.marker = marker;
            marker.setTag(this);
        }
    }

    /**
     * Resort marker tag; resortId is what the info window click passes to getResortById.
     */
    private class ResortPointAnnotation {
        private int resortId;
        public Marker marker;

        ResortPointAnnotation(Marker marker) {
            this.marker = marker;
            marker.setTag(this);
        }
    }

    /**
     * Media marker tag; info is the record map the popup reads, with keys such as date, comment,
     * contents and upload.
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
     * Holds a track polyline. Unlike the marker wrappers, its tag is the class name string rather
     * than the wrapper itself.
     */
    private class PlotPolyline {
        public Polyline polyline;

        PlotPolyline(Polyline polyline) {
            this.polyline = polyline;
            polyline.setTag(this.getClass().getSimpleName());
        }
    }


    /**
     * Server post marker. data is the raw post and react the like summary that reactIndexLoaded
     * fills. Code that must treat it differently tests the exact class, because it also passes
     * instanceof MediaPointAnnotation.
     */
    private class ServerMediaPointAnnotation extends MediaPointAnnotation {

        public HashMap data;
        public HashMap react;

        ServerMediaPointAnnotation(Marker marker) {
            super(marker);
        }
    }

    /**
     * Downloads a bitmap, caches it through profile_save and shows it in an ImageView. The params
     * are the URL, a second String and the ImageView, in that order.
     */
    public static class ImageSetTask extends AsyncTask<Object, Void, Bitmap> {

        String urlString;
        String indexPath;

        ImageView imageView;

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
                // Any IOException yields null, so onPostExecute leaves the view unchanged.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            if (image != null) {
                // Runs on the UI thread. The cache key keeps the leading slash: for a URL ending
                // in /abc.png it is "/abc.png", the same key setUserIcon passes to profile_load.
                MainActivity.chalkData.profile_save(image, urlString.substring(urlString.lastIndexOf("/")));
                imageView.setImageBitmap(image);
            }
        }
    }

    /**
     * Media markers open a custom PopupWindow built from SkiMediaAccessory. Every other marker
     * falls through to the map's info window, with an adapter installed here for track pins.
     */
    private final GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {

            if (marker.getTag() instanceof MediaPointAnnotation) {
                // The previous popup is closed first, so only one media popup is ever open.
                if (mediaPopupWindow != null) {
                    mediaPopupWindow.dismiss();
                    mediaPopupWindow = null;
                }

                // Kept in the field so the popup's buttons (delete, upload, like, picture) act on
                // this point later.
                mediaPoint = (MediaPointAnnotation) marker.getTag();
                HashMap info = mediaPoint.info;
                Projection projection = gMap.getProjection();
                mediaMarkerLocation = marker.getPosition();
                // Marker position in pixels inside the map view. The popup is placed there
                // relative to that view, and later camera moves shift it.
                Point point = projection.toScreenLocation(mediaMarkerLocation);
                View view = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapView2)).getView();
                // A fresh accessory per tap; the field keeps it so reactIndexLoaded can update its
                // like count.
                mediaAccessory = new SkiMediaAccessory(mActivity, (SkiMapFragment)mFragment);
                // Defaults come from the user's own profile and the record's yyyyMMddHHmmss date,
                // and the server branch below overwrites both. drawMedias gives server points a
                // date in the same format, so this parse works for them too.
                mediaAccessory.userTextView.setText((String)((LinkedTreeMap)meData.get("AppUser")).get("username"));
                try {
                    Date date = formatter5.parse((String) mediaPoint.info.get("date"));
                    String dateString = formatter6.format(date);
                    mediaAccessory.dateTextView.setText(dateString);
                } catch (ParseException e) {
                    // An unparseable record date is rethrown as a RuntimeException.
                    throw new RuntimeException(e);
                }
                // Shows the cached icon at once and refreshes it in the background.
                setUserIcon(meData, mediaAccessory.userImageView);

                // Exact class check: only device records hide the server label.
                if (marker.getTag().getClass() == MediaPointAnnotation.class) {
                    mediaAccessory.serverTextView.setVisibility(View.INVISIBLE);
                }
                mediaAccessory.contentTextView.setText((String)info.get("comment"));

                // Sizes the comment view from the text's measured bounds scaled by density. Bounds
                // 20 px high on a 3.0 density screen give a height of 60.
                if (mediaAccessory.contentTextView.getText().length() > 0) {
                    Rect rect = new Rect();
                    mediaAccessory.contentTextView.getPaint().getTextBounds(mediaAccessory.contentTextView.getText().toString(), 0, mediaAccessory.contentTextView.getText().length(), rect);
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mediaAccessory.contentTextView.getLayoutParams();
                    layoutParams.height = (int)(rect.height() * density);
                    mediaAccessory.contentTextView.setLayoutParams(layoutParams);
                } else {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mediaAccessory.contentTextView.getLayoutParams();
                    layoutParams.height = 0;
                    mediaAccessory.contentTextView.setLayoutParams(layoutParams);
                }

                // Like count and button start hidden for every media marker, and nothing in this
                // listener shows them.
                mediaAccessory.goodCountTextView.setVisibility(View.INVISIBLE);
                mediaAccessory.goodImageButton.setVisibility(View.INVISIBLE);

                if (marker.getTag().getClass() == MediaPointAnnotation.class) {

                    // Only the first content item is previewed. Its file sits under files/ski,
                    // named by the item's stored "data" file name.
                    if (info.containsKey("contents") && !((ArrayList)info.get("contents")).isEmpty()) {
                        HashMap dic = (HashMap)((ArrayList)info.get("contents")).get(0);
                        String fPath2 = makeMediaPath2((String) dic.get("data"));
                        if (dic.get("type").equals("image")) {

                            // A missing image file leaves the preview empty and untappable;
                            // tapping an existing one opens it full screen.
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
                            // For video the preview is the saved thumbnail, and the accessory
                            // receives the file URI and the anchor view it plays from.
                            String tPath2 = makeMediaPath2((String) dic.get("thumb"));
                            if (new File(tPath2).exists()) {
                                mediaAccessory.contentImageView.setImageBitmap(BitmapFactory.decodeFile(tPath2));
                                mediaAccessory.uri = Uri.parse(fPath2);
                                mediaAccessory.anchorView = mActivity.findViewById(R.id.container);
                            }
                            mediaAccessory.videoPlayButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Records without contents, such as the older single-type records, get no
                        // preview area.
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mediaAccessory.contentImageView.getLayoutParams();
                        layoutParams.height = 0;
                        mediaAccessory.contentImageView.setLayoutParams(layoutParams);
                    }

                    // An "upload" key marks the record as published. The button's icon and colour
                    // show that state, and mediaUploadAction reads the same key to choose publish
                    // or unpublish.
                    if (mediaPoint.info.containsKey("upload")) {
                        mediaAccessory.uploadButton.setImageResource(R.drawable.sf_square_and_arrow_up_on_square_fill24);
                        mediaAccessory.uploadButton.setColorFilter(Color.parseColor("#E91E63"), PorterDuff.Mode.SRC_IN);

                    } else {
                        // Unpublished records also hide the server label.
                        mediaAccessory.serverTextView.setVisibility(View.INVISIBLE);
                        mediaAccessory.uploadButton.setImageResource(R.drawable.sf_square_and_arrow_up_fill24);
                        mediaAccessory.uploadButton.setColorFilter(Color.parseColor("#03A9F4"), PorterDuff.Mode.SRC_IN);
                    }
                    mediaAccessory.uploadButton.setVisibility(View.VISIBLE);
                    mediaAccessory.deleteButton.setVisibility(View.VISIBLE);
                } else if (marker.getTag().getClass() == ServerMediaPointAnnotation.class) {
                    // Server posts replace the user and date with the post's own username and
                    // created timestamp.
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

                    // A post with files is shown as a video, with the thumbnail from the first
                    // picture and the playback URL from the first file's paths.video. This branch
                    // sets nothing when the post has no pictures.
                    if (data.containsKey("files") && ((ArrayList)data.get("files")).size() > 0) {
                        if (!((ArrayList)data.get("pictures")).isEmpty()) {
                            ImageSetTask task = new ImageSetTask();
                            task.execute((String)((HashMap)((HashMap)((ArrayList)data.get("pictures")).get(0)).get("paths")).get("thumbnail"), "", mediaAccessory.contentImageView);

                            HashMap dic = (HashMap)((ArrayList)data.get("files")).get(0);
                            String videoUrl = (String) ((HashMap) dic.get("paths")).get("video");
                            mediaAccessory.uri = Uri.parse(videoUrl);

                            mediaAccessory.anchorView = mActivity.findViewById(R.id.container);

                            mediaAccessory.videoPlayButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Picture-only post: the thumbnail loads asynchronously, and a tap
                        // downloads the full image with the WebView cookies and shows it.
                        if (!((ArrayList)data.get("pictures")).isEmpty()) {
                            HashMap picture = (HashMap)((ArrayList)data.get("pictures")).get(0);
                            ImageSetTask task = new ImageSetTask();
                            task.execute((String)((HashMap)picture.get("paths")).get("thumbnail"), "",  mediaAccessory.contentImageView);

                            mediaAccessory.contentImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String url = (String) ((HashMap) picture.get("paths")).get("full");
                                    MediaDownloadTask task = new MediaDownloadTask();
                                    task.execute(url);
                                }
                            });

                            mediaAccessory.videoPlayButton.setVisibility(View.INVISIBLE);
                        } else {
                            // A post with neither files nor pictures collapses the image area.
                            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mediaAccessory.contentImageView.getLayoutParams();
                            layoutParams.height = 0;
                            mediaAccessory.contentImageView.setLayoutParams(layoutParams);
                        }
                    }
                    // Server posts cannot be published from this popup.
                    mediaAccessory.uploadButton.setVisibility(View.INVISIBLE);
                }
                // Width 200 dp and wrapped height. Not focusable, so touches keep reaching the map
                // while it is open.
                mediaPopupWindow = new PopupWindow(mediaAccessory.view, (int)(200 * density), ViewGroup.LayoutParams.WRAP_CONTENT, false);
                mediaPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, point.x, point.y);
            } else {

                // The adapter is set on each non-media tap and answers the default info window.
                // Track pins get a bold centred title above a grey snippet; returning null for
                // other markers keeps the default contents.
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
            // false lets the map do its default handling, centring on the marker and showing its
            // info window, for every marker kind.
            return false;

        }
    };
    /**
     * Last tapped media point, shared by the popup actions and the reaction callbacks; it can be a
     * ServerMediaPointAnnotation.
     */
    private MediaPointAnnotation mediaPoint;



    /**
     * Either location permission is enough to start recording. On Android 10 and later a refusal
     * shows a dialog leading to the app's settings; on older versions a refusal is silent.
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private final ActivityResultLauncher<String[]> plotRequestPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            isGranted -> {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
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

    /**
     * A successful camera return turns cameraUri into a one-item image list, saves it as a record
     * at mediaLocation, and redraws with the new record selected.
     */
    private final ActivityResultLauncher<Intent> photoResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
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

    /**
     * Same as photoResult, for a recorded video held in videoUri.
     */
    private final ActivityResultLauncher<Intent> videoResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        mediaData = new ArrayList();

                        HashMap dic = new HashMap();
                        dic.put("type", "video");
                        dic.put("content", videoUri);
                        mediaData.add(dic);

                        save_dataList(mediaData, mediaText, mediaLocation);
                        branchMedias(true);
                    }
                }
            }
    );

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SkiMapFragment.
     */
    public static SkiMapFragment newInstance(String id, String name) {
        // Null arguments give the user's own map; an id gives another user's read-only map, titled
        // with the name.
        SkiMapFragment fragment = new SkiMapFragment();
        Bundle args = new Bundle();
        args.putString("userId", id);
        args.putString("userName", name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets up everything that needs no views: the arguments, the Gson readers, the preferences and
     * the back handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
            // The osm_cache directory under the cache dir is wiped on every creation.
            // FileUtils.deleteDirectory returns quietly when it does not exist, and any other
            // failure is rethrown.
            FileUtils.deleteDirectory(new File(getActivity().getCacheDir() + "/osm_cache"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // 解像度取得
        density = mActivity.getResources().getDisplayMetrics().density;

        mGson = new Gson();
        maGson =  new GsonBuilder()
                .registerTypeAdapter(ArrayList.class, new MapDeserializer())
                .create();
        mhGson =  new GsonBuilder()
                .registerTypeAdapter(HashMap.class, new MapDeserializer())
                .create();

        // preference
        mPreferences = mActivity.getSharedPreferences("ski", Context.MODE_PRIVATE);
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
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Binds every control, reshapes the layout for another user's map, adds the map fragment and
     * loads stored state; onMapReady later finishes the setup that needs the map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ski_map, container, false);

        // menu操作
        setHasOptionsMenu(true);

        skiMapRootLayout = v.findViewById(R.id.skiMapRootLayout);
        topContainerLayout = v.findViewById(R.id.topContainerLayout);
        bottomContainerLayout = v.findViewById(R.id.bottomContainerLayout);

        // Buttons
        recordButton = v.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               recordAction();
            }
        });

        areaButton = v.findViewById(R.id.areaButton);
        areaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                areaAction();
            }
        });

        networkButton = v.findViewById(R.id.networkButton);
        networkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkAction(v);
            }
        });

        mediaButton = v.findViewById(R.id.mediaButton);
        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaAction(v);
            }
        });

        serverMediaButton = v.findViewById(R.id.serverMediaButton);
        serverMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverMediaAction(v);
            }
        });

        copyrightButton = v.findViewById(R.id.copyrightButton);
        copyrightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright"));
                startActivity(intent);
            }
        });

        pinButton = v.findViewById(R.id.pinButton);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinAction(v);
            }
        });

        appiButton = v.findViewById(R.id.appiButton);
        appiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appiAction(v);
            }
        });

        shareButton = v.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAction(v);
            }
        });

        // 日付ボタン
        dayButton = v.findViewById(R.id.dayButton);
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dayAction(v);
            }
        });

        // Linear
        purposeLinearLayout = v.findViewById(R.id.purposeLinearLayout);

        // Toggle
        purposeSkiToggleButton = v.findViewById(R.id.purposeSkiToggleButton);
        // The two purpose toggles behave as radio buttons keyed on
        // skiCommonData.purposeToggleSelect. Checking the unselected one switches the mode,
        // unchecks the other and reloads. Unchecking the selected one is undone by
        // setChecked(true), and that re-entry lands in the branch that does nothing.
        purposeSkiToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                if (MainActivity.skiCommonData.purposeToggleSelect == 1){
                    if (b){
                        // 選択中に設定
                        MainActivity.skiCommonData.purposeToggleSelect = 0;
                        buttonView.setBackgroundColor(Color.WHITE);
                        purposeObserveToggleButton.setChecked(false);
                        purposeValueChanged(0);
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

        purposeObserveToggleButton = v.findViewById(R.id.purposeObserveToggleButton) ;
        // Mirror of the ski toggle. From mode 0, tapping this sets mode 1; unchecking the ski
        // toggle then re-enters its listener with mode 1 and b false, which only greys it, and
        // purposeValueChanged(1) redraws for observe mode.
        purposeObserveToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                if (MainActivity.skiCommonData.purposeToggleSelect == 0){
                    if (b){
                        // 選択中に設定
                        MainActivity.skiCommonData.purposeToggleSelect = 1;
                        buttonView.setBackgroundColor(Color.WHITE);
                        purposeSkiToggleButton.setChecked(false);
                        purposeValueChanged(1);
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

        // Linear
        plotLinearLayout = v.findViewById(R.id.plotLinearLayout);

        // Toggle
        plotUpToggleButton = v.findViewById(R.id.plotUpToggleButton);
        // The same radio pattern for climb and descent, keyed on plotToggleSelect and ending in
        // plotValueChanged.
        plotUpToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                if (plotToggleSelect == 1){
                    if (b){
                        // 選択中に設定
                        plotToggleSelect = 0;
                        buttonView.setBackgroundColor(Color.WHITE);
                        plotDownToggleButton.setChecked(false);
                        plotValueChanged(0);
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

        plotDownToggleButton = v.findViewById(R.id.plotDownToggleButton);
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
            constraintSet.connect(R.id.mapView2, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.applyTo(skiMapRootLayout);

            constraintSet.clone(topContainerLayout);
            // dayButtonをrecordButtonの位置に
            constraintSet.clear(R.id.dayButton, ConstraintSet.START);
            constraintSet.clear(R.id.areaButton, ConstraintSet.END);
            constraintSet.connect(R.id.dayButton, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (int)(8.f*density));
            constraintSet.clear(R.id.dayButton, ConstraintSet.END);
            constraintSet.clear(R.id.recordButton, ConstraintSet.START);
            constraintSet.connect(R.id.dayButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int)(8.f*density));
            constraintSet.applyTo(topContainerLayout);
        }

        // 地図フラグメントを追加
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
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

        // Only the user's own map gets resorts. Each entry is added as a clone, so reusing info2
        // for the later entries leaves the earlier ones unchanged; a shallow HashMap.clone
        // suffices because the values are numbers, booleans and strings.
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
            serverMediaFlag = false;
        } else {
            serverMediaFlag = true;
        }

        updateServerMediaStatus();

        // dayButtonのsetText
        updateDayLabel();

        // PlotInfo
        MainActivity.skiCommonData.allDayPlots = getPlotLog();
        MainActivity.skiCommonData.nowPlots = MainActivity.skiCommonData.allDayPlots.get(MainActivity.skiCommonData.selectedDate);

        // 画像タップのロックを解除
        imageTapFlag = false;

        // 座標受取: the service's explicit broadcasts reach the receiver declared in the manifest

        // GPS取得
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);

        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Each resume shows the action bar with an up arrow, hides the bottom navigation and registers
     * this fragment in MainActivity.skiMapFragment; onPause clears that reference.
     */
    @Override
    public void onResume(){
        super.onResume();

        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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

    /**
     * The host must implement OnFragmentInteractionListener; any other context makes attach throw.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * The popup field is static, so it is closed here instead of keeping a window of a detached
     * fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // リスナの参照の保持を削除
        mListener = null;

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
        inflater.inflate(R.menu.menu_ski_map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // タッチしたときの反応
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // スキーデバッグ
        if (item.getItemId() == R.id.ski_debug){
            // Developer download. The field takes digits only, an empty entry becomes id 0, and
            // plots_server_all_list fetches every server log and copies the one with that id.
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
                            if (editText.getText().length() > 0){
                                dataId = Integer.parseInt(editText.getText().toString());
                            }
                            plots_server_all_list("download_plots", dataId);
                        }
                    })
                    .create()
                    .show();
        } else if (item.getItemId() == R.id.ski_develop){
            // Both branches below replace these defaults, so the dialog states the current mode
            // and offers its opposite; the flip is saved as "developer_mode".
            String title = "開発者モードON";
            String message = "OFFにしますか？";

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
                // Publishing the raw track needs one selected day, because plotsToJson reads the
                // allDayPlots entry for selectedDate.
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

        // Every item also goes to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Result from SkiInputFragment through the target fragment: "text" is the comment and
     * "data_list" a JSON array of content entries. They are saved as one record at mediaLocation,
     * then the newest record is selected, which opens its popup.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 送信はせずに登録のみ

        if (requestCode == skiInputCode) {
            if (resultCode == Activity.RESULT_OK) {
                // 結果を取得
                String resultString = data.getStringExtra("text");
                ArrayList pData = maGson.fromJson(data.getStringExtra("data_list"), ArrayList.class);
                save_dataList(pData, resultString, mediaLocation);
                branchMedias(true);
            }
        }
    }

    /**
     * Called with each new fix. In ski mode with a resort selected, fixes outside areaRect are
     * dropped; in observe mode or with no resort every fix counts. A kept fix becomes a {latitude,
     * longitude, altitude, date} map with a formatter1 date.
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

            // getPlotLog may since have replaced the list in allDayPlots, so on today's view
            // nowPlots is put back under today's key before drawing.
            MainActivity.skiCommonData.nowPlots.add(plot);
            if (MainActivity.skiCommonData.selectedDate != null &&
                    MainActivity.skiCommonData.selectedDate.equals(MainActivity.skiCommonData.nowDate)) {
                MainActivity.skiCommonData.allDayPlots.put(MainActivity.skiCommonData.selectedDate, MainActivity.skiCommonData.nowPlots);
            }

            this.drawPlots();
            // Saved under the day of the fix's own time, so a fix taken on day D lands in plot.D
            // and gives that day a plot.list entry.
            this.setPlotLogByDate(new Date(MainActivity.skiCommonData.plotLocation.getTime()), MainActivity.skiCommonData.nowPlots);
        }
    }

    /**
     * In ski mode a media point outside areaRect only gets an alert. Unlike plotting, this check
     * does not depend on a resort being selected. Otherwise the input screen opens with request
     * code skiInputCode, targeted at mFragment.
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
            // The input screen reports back through onActivityResult with skiInputCode; it
            // replaces this fragment in R.id.content and is put on the back stack.
            modalFragment.setTargetFragment(mFragment, skiInputCode);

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

    /**
     * Each entry opens CommonWebFragment in R.id.content on the back stack, titled with the item
     * text and targeting this fragment with request code 0.
     */
    private void appiAction(View v) {
        PopupMenu popup = new PopupMenu(this.mActivity, v);

        popup.getMenu().add(Menu.NONE, 0, Menu.NONE, "APPIDESIGN");
        popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "APPI SKI Ranking");
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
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
     * Three cases. An unpublished device record is deleted locally after confirmation. A published
     * one is unpublished on the server, with device deletion requested. On the server list only
     * unpublishing is offered. Published ids are stored as Strings, hence parseInt.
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

                        if (mediaPopupWindow != null) {
                            mediaPopupWindow.dismiss();
                            mediaPopupWindow = null;
                        }

                        branchMedias(false);
                    }
                });
                deleteOnDeviceDlg.create().show();
            } else {
                // Passing true makes mediaServerDeleteLoaded also delete the device record and its
                // files once the server confirms.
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
                        media_server_delete(Integer.parseInt((String) mediaPoint.info.get("upload")), true);
                    }
                });
                deleteOnServerDlg.create().show();
            }
        } else {
            // In server mode mediaPoint is a server point, so the post's own id is used and
            // nothing on the device is deleted.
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
     * A stored "cookies" value in the "chalk.share" preferences is taken to mean signed in;
     * without it only a login prompt appears.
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
                    // A single upload. The null list makes media_upload1 show the indicator itself
                    // and makes mediaUploadLoaded stop after this record.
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
     * Works on server points only, and react must already hold the summary from reactIndexLoaded.
     * A "react_id" entry means this user has already reacted, so the tap offers removal; 100 is
     * the reaction type both calls pass and reactIndexLoaded matches.
     */
    private void mediaGoodAction() {
        if (this.reactJson) {
            return;
        }

        ServerMediaPointAnnotation annotation = (ServerMediaPointAnnotation) this.mediaPoint;
        HashMap dic = annotation.data;
        HashMap react = annotation.react;

        // The server's id is a numeric String, read as media_server_delete's callers read it.
        int mediaId = Integer.parseInt((String) dic.get("id"));
        if (!react.containsKey("react_id")) {
            AlertDialog.Builder reactAddDlg = new AlertDialog.Builder(this.mActivity);
            reactAddDlg.setTitle("「いいね」しますか？");
            reactAddDlg.setNegativeButton("いいえ", null);
            reactAddDlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reactAddAction(mediaId, 100);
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
                    reactDeleteAction(mediaId, 100, (Integer) react.get("react_id"));
                }
            });
            reactDeleteDlg.create().show();
        }
    }

    /**
     * Another user's name takes precedence. Otherwise ski mode shows the selected resort's name or
     * a generic title, and observe mode a fixed one.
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

    /**
     * Offered only from shareAction's menu while a day is selected. Confirming removes plot.<day>
     * and that day's plot.list entry in one apply, storing the list in getPlotList's newest-first
     * order, then returns to today and redraws. A failed parse leaves the title null.
     */
    private void plotDeleteAction() {
        String title = null;

        try {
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
                if (deleteIndex >= 0) {
                    plotLogList.remove(deleteIndex);

                    String listJson = mGson.toJson(plotLogList);
                    mEditor.putString(listKey, listJson);
                }
                mEditor.apply();

                // The view falls back to today, so the deleted day is not left selected.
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
     * Finishes setup in a fixed order: camera and listeners, settings (updateSetting draws tracks
     * and media), developer and purpose modes, the plot toggle, resorts, recording, the saved
     * resort, and last the network mode, which needs the offlineMap built by the resort step.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.gMap = googleMap;

        // Fixed overview bounds with zero padding; areaAction returns to them.
        this.saveRegion = new LatLngBounds(new LatLng(29.86547350193625, 129.33105449999994), new LatLng(47.408810498063715, 146.03027349999996));

        this.gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(this.saveRegion, 0));

        // Tapping empty map closes the media popup.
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
                    Point mediaPoint = gMap.getProjection().toScreenLocation(mediaMarkerLocation);
                    int[] location = new int[2];
                    SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapView2);
                    mapFragment.getView().getLocationOnScreen(location);
                    // getLocationOnScreen gives the map view's offset, and -1 for width and height
                    // keeps the popup's size while it moves.
                    mediaPopupWindow.update(location[0] + mediaPoint.x, location[1] + mediaPoint.y, -1, -1);
                    mediaPopupWindow.getContentView().setVisibility(View.VISIBLE);
                }
            }
        });

        this.gMap.setOnMarkerClickListener(this.markerClickListener);

        // Tapping a resort's info window selects it, saves it as "selected_resort" and zooms to it
        // through showSelectResort.
        this.gMap.setOnInfoWindowClickListener(marker -> {
            if (marker.getTag() instanceof ResortPointAnnotation) {
                ResortPointAnnotation point = (ResortPointAnnotation) marker.getTag();
                HashMap resort = this.getResortById(point.resortId);

                mEditor.putInt("selected_resort", (Integer) resort.get("id"));
                mEditor.apply();

                MainActivity.skiCommonData.selectedResort = (Integer) resort.get("id");
                // As on the startup restore path, a finished download switches the map offline.
                offlineMap = new SkiOfflineMap(mActivity, resort, offlineMapFlag -> mActivity.runOnUiThread(() -> {
                    network = !offlineMapFlag;
                    updateNetworkStatus();
                    skiSettingChangeMap();
                }));

                this.showSelectResort(resort);
            }
        });

        // Runs before develop is loaded, so its drawResorts sees the default false; drawResorts
        // runs again below once develop is known.
        this.updateSetting();

        this.develop = CommonClass.getDefaultBoolValueByKey(this.mActivity, "ski", "developer_mode", false, false);

        // The mode is set before the toggles, so the listeners that setChecked fires take their
        // already-selected branches and only recolour; purposeValueChanged is not called. Observe
        // mode also hides the climb/descent row.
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

            plotLinearLayout.setVisibility(View.INVISIBLE);
        }
        mEditor.putInt("purpose_mode", MainActivity.skiCommonData.purposeToggleSelect);
        mEditor.apply();

        // Descent is forced on every map load; as with the purpose toggles, the listeners fired
        // here only recolour.
        this.plotToggleSelect = 1;
        plotUpToggleButton.setChecked(false);
        plotUpToggleButton.setBackgroundColor(Color.LTGRAY);
        plotDownToggleButton.setChecked(true);
        plotDownToggleButton.setBackgroundColor(Color.WHITE);

        this.drawResorts();

        // Recording resumes only on the user's own map, and only when it was on last time;
        // otherwise recordingOff resets the service, the state and the button label.
        recordFirst = true;
        if (userId == null && this.mPreferences.getBoolean("recording", false)) {
            this.recordingOn();
        } else {
            this.recordingOff();
        }

        // A saved resort is restored without an info window tap. Its helper's callback also closes
        // mapIndicator and sets network to the opposite of the flag it reports.
        if (userId == null && this.mPreferences.contains("selected_resort")) {
            MainActivity.skiCommonData.selectedResort = this.mPreferences.getInt("selected_resort", 0);

            HashMap resort = this.getResortById(MainActivity.skiCommonData.selectedResort);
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
            // No resort: offlineMap stays null, which forces online mode below.
            MainActivity.skiCommonData.selectedResort = 0;
            offlineMap = null;

            this.updateNavigationTitle();
        }

        // Network mode is applied last and defaults to on when nothing is stored; offline maps
        // need a resort, so without one (another user's map, observe mode) the map is online.
        changeNetwork(offlineMap == null || CommonClass.getDefaultBoolValueByKey(this.mActivity, "ski", "network", true, true));
    }

    /**
     * Pops the back stack of the fragment manager this fragment belongs to.
     */
    public void onSupportNavigateUp() {
        this.getFragmentManager().popBackStack();
    }

	/**
	 * Calendar decorator that gives the listed days the circle background. The days are copied
	 * into a HashSet for lookups, and a missing drawable decorates nothing.
	 */
	public class BackgroundDecorator implements DayViewDecorator
	{
		private final Drawable drawable_2;
		private final HashSet<CalendarDay> dates;

		public BackgroundDecorator(Context context, Collection<CalendarDay> dates)
		{
			drawable_2 = ContextCompat.getDrawable(context, R.drawable.circle_background);
			this.dates = new HashSet<>(dates);
		}

		@Override
		public boolean shouldDecorate(@NonNull CalendarDay day)
		{
			return dates.contains(day);
		}

		@Override
		public void decorate(@NonNull DayViewFacade view)
		{
			if (drawable_2 != null) {
				view.setBackgroundDrawable(drawable_2);
			}
		}
	}


	/**
	 * Builds the share menu for the selected day: delete (0) always; publish (1), or overwrite (1)
	 * plus unpublish (2), unless the day came from another user ("others"); and a bulk publish (3)
	 * of that day's unpublished media. With all days selected none of these items are added.
	 */
	private void shareAction(View view)
	{
		if (MainActivity.skiCommonData.selectedDate != null) {
			try {
				Date dt = formatter3.parse(MainActivity.skiCommonData.selectedDate);
				String dateText = formatter2.format(dt);
			} catch (ParseException e) {
			}
		}
		// Collects unpublished device records for the selected day, or for every day when none is
		// selected. Record dates are yyyyMMddHHmmss, so formatting them through formatter3 gives
		// their day key.
		ArrayList uploadArray = new ArrayList();
		String keyText = String.format("pictures");
		String json = mPreferences.getString(keyText, null);
		ArrayList medias;
		if (json != null) {
			medias = maGson.fromJson(json, ArrayList.class);
		} else {
			medias = new ArrayList();
		}
		for (int i = 0; i < medias.size(); i++) {
			HashMap map = (HashMap) medias.get(i);
			Date date2 = null;
			try {
				date2 = formatter5.parse((String) map.get("date"));
			} catch (ParseException e) {
			}
			String dateText = formatter3.format(date2);
			if (MainActivity.skiCommonData.selectedDate == null ||
					(MainActivity.skiCommonData.selectedDate != null && dateText.equals(MainActivity.skiCommonData.selectedDate))) {
				if (!map.containsKey("upload")) {
					uploadArray.add(map);
				}
			}
		}

		PopupMenu popup = new PopupMenu(mActivity, view);
		if (MainActivity.skiCommonData.selectedDate != null) {
			// Only the first plot.list entry for the day is checked for "upload" and "others".
			Iterator iterator = getPlotList().iterator();
			boolean upload = false;
			boolean others = false;
			while (iterator.hasNext()) {
				HashMap map = (HashMap) iterator.next();
				if (map.get("date").equals(MainActivity.skiCommonData.selectedDate)) {
					if (map.containsKey("upload")) {
						upload = true;
					}
					if (map.containsKey("others")) {
						others = true;
					}
					break;
				}
			}
			popup.getMenu().add(Menu.NONE, 0, Menu.NONE, "端末の移動ログ削除");
			if (!others) {
				if (upload) {
					popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "滑走ログの上書き公開");
					popup.getMenu().add(Menu.NONE, 2, Menu.NONE, "滑走ログの公開停止");
				} else {
					popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "滑走ログの公開");
				}
			}
		}
		if (MainActivity.skiCommonData.selectedDate != null && uploadArray.size() > 0) {
			String title = String.format("未公開投稿%d件の公開", uploadArray.size());
			popup.getMenu().add(Menu.NONE, 3, Menu.NONE, title);
		}
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				switch (id) {
					case 0:
						plotDeleteAction();
						break;
					case 1:
						plotUploadAction();
						break;
					case 2:
						plotServerDeleteAction();
						break;
					case 3 : {
						AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
						ad.setTitle("本当に公開しますか？");
						ad.setNegativeButton("いいえ", null);
						ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								upload_indicator(true);
								// Bulk publish starts with the first record and passes the whole
								// list, and mediaUploadLoaded uploads the next one after each
								// success. The indicator is shown here because media_upload1 shows
								// it only for single uploads.
								media_upload1((HashMap) uploadArray.get(0), uploadArray);
							}
						});
						ad.create().show();
					}
				}
				return true;
			}
		});
	}


	/**
	 * Publishes the selected day's descents. The day's plot.list entry only decides the dialog
	 * wording, new or overwrite; both paths call plots_upload("Down"), and a successful reply
	 * gives the entry its new "upload" id.
	 */
	private void plotUploadAction()
	{
		SharedPreferences preferences = mActivity.getSharedPreferences("chalk.share", Context.MODE_PRIVATE);
		String cookies = preferences.getString("cookies", null);
		if (cookies == null) {
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle("ログインしてください。");
			ad.setNegativeButton("閉じる", null);
			ad.create().show();
			return;
		}
		String title = null;
		int plotId = -1;
		ArrayList plotList =getPlotList();
		Iterator iterator = plotList.iterator();
		while (iterator.hasNext()) {
			HashMap map = (HashMap) iterator.next();
			if (map.get("date").equals(MainActivity.skiCommonData.selectedDate)) {
				if (map.containsKey("upload")) {
					plotId = Integer.parseInt((String) map.get("upload"));
				}
				break;
			}
		}

		if (plotId < 0) {
			try {
				Date dt = formatter3.parse(MainActivity.skiCommonData.selectedDate);
				title = String.format("%sの滑走ログを公開しますか？", formatter2.format(dt));
			} catch (ParseException e) {
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle(title);
			ad.setNegativeButton("いいえ", null);
			ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					plots_upload("Down");
				}
			});
			ad.create().show();
		} else {
			try {
				Date dt = formatter3.parse(MainActivity.skiCommonData.selectedDate);
				title = String.format("公開中の%sの滑走ログを上書き公開しますか？", formatter2.format(dt));
			} catch (ParseException e) {
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle(title);
			ad.setNegativeButton("いいえ", null);
			ad.setPositiveButton("上書き", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					plots_upload("Down");
				}
			});
			ad.create().show();
		}
	}


	/**
	 * Unpublishes the selected day's log after two confirmations; a day without an "upload" id
	 * shows nothing.
	 */
	private void plotServerDeleteAction()
	{
		SharedPreferences preferences = mActivity.getSharedPreferences("chalk.share", Context.MODE_PRIVATE);
		String cookies = preferences.getString("cookies", null);
		if (cookies == null) {
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle("ログインしてください。");
			ad.setNegativeButton("閉じる", null);
			ad.create().show();
			return;
		}
		String title = null;
		int plotId = -1;
		ArrayList plotList =getPlotList();
		Iterator iterator = plotList.iterator();
		while (iterator.hasNext()) {
			HashMap map = (HashMap) iterator.next();
			if (map.get("date").equals(MainActivity.skiCommonData.selectedDate)) {
				if (map.containsKey("upload")) {
					plotId = Integer.parseInt((String) map.get("upload"));
				}
				break;
			}
		}
		if (plotId >= 0) {
			final int finalPlotId = plotId;

			try {
				Date dt = formatter3.parse(MainActivity.skiCommonData.selectedDate);
				title = String.format("公開中の%sの滑走ログを公開停止しますか？", formatter2.format(dt));
			} catch (ParseException e) {
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle(title);
			ad.setNegativeButton("いいえ", null);
			ad.setPositiveButton("公開停止", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
					ad.setTitle("本当に公開停止しますか？");
					ad.setNegativeButton("いいえ", null);
					ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							plots_server_delete(finalPlotId);
						}
					});
					ad.create().show();
				}
			});
			ad.create().show();
		}
	}


	/**
	 * With a resort selected, leaves it: makes sure a day is selected, forgets the saved resort,
	 * stops recording, hides pins, returns online, and redraws resorts and tracks. The camera
	 * returns to the overview in every case.
	 */
	private void areaAction()
	{
		if (MainActivity.skiCommonData.selectedResort != 0) {
			if (MainActivity.skiCommonData.selectedDate == null) {
				Date date = new Date();
				MainActivity.skiCommonData.selectedDate = formatter3.format(date);
				updateDayLabel();
			}

			mEditor.remove("selected_resort");
			mEditor.apply();
			if (recording) {
				recordingOff();
			}
			updateShowPinMode(false);
			MainActivity.skiCommonData.selectedResort = 0;
			offlineMap = null;
			// Offline tiles belong to the resort being left, so the map is switched back online.
			if (!network) {
				network = true;
				updateNetworkStatus();
				skiSettingChangeMap();
			}
			drawResorts();
			updateNavigationTitle();
			MainActivity.skiCommonData.allDayPlots = getPlotLog();
			drawPlots();
		}
		gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(saveRegion, 0));
	}


	/**
	 * Marks every day in plot.list on the calendar, downloaded or own. The all-days button clears
	 * the selection and the calendar button applies the tapped day; both reload tracks and media
	 * before closing.
	 */
	private void dayAction(View view)
	{
		List<CalendarDay> plots = new ArrayList<>();
		ArrayList plotList = getPlotList();
		if (plotList != null) {
			Iterator iterator = plotList.iterator();
			while (iterator.hasNext()) {
				HashMap map = (HashMap) iterator.next();
				Date date = null;
				try {
					date = formatter3.parse((String) map.get("date"));
				} catch (ParseException e) {
				}
				if (map.containsKey("others")) {
					plots.add(CalendarDay.from(date));
				} else {
					plots.add(CalendarDay.from(date));
				}
			}
		}

		final Dialog dialog = new Dialog(mActivity);
		dialog.setContentView(R.layout.dialog_calendar);

		MaterialCalendarView calendarView = dialog.findViewById(R.id.calendarView);
		calendarView.addDecorator(new BackgroundDecorator(mActivity, plots));

		Button alldaysButton = dialog.findViewById(R.id.alldaysButton);
		alldaysButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.skiCommonData.selectedDate = null;
				updateDayLabel();
				MainActivity.skiCommonData.allDayPlots = getPlotLog();
				drawPlots();
				branchMedias(false);
				dialog.dismiss();
			}
		});

		Button calendarButton = dialog.findViewById(R.id.calendarButton);
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarDay day = calendarView.getSelectedDate();
				// With no day picked the dialog stays open, so a day can still be chosen.
				if (day == null) {
					return;
				}
				Date date = day.getDate();
				MainActivity.skiCommonData.selectedDate = formatter3.format(date);
				updateDayLabel();
				MainActivity.skiCommonData.allDayPlots = getPlotLog();
				drawPlots();
				branchMedias(false);
				dialog.dismiss();
			}
		});
		dialog.show();
	}


	/**
	 * Offline maps need a selected resort, so with none selected the menu is refused while online.
	 * While offline the menu also offers deleting the downloaded tiles.
	 */
	private void networkAction(View view)
	{
		if (MainActivity.skiCommonData.selectedResort <= 0 && network) {
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setTitle("スキー場を選択してください。");
			ad.setMessage("オフライン地図はスキー場を選択した時のみ有効です。");
			ad.setNegativeButton("閉じる", null);
			ad.create().show();
			return;
		}
		PopupMenu popup = new PopupMenu(mActivity, view);
		popup.getMenu().add(Menu.NONE, 0, Menu.NONE, "オンライン地図");
		popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "オフライン地図");
		if (!network) {
			popup.getMenu().add(Menu.NONE, 2, Menu.NONE, "地図削除");
		}
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				switch (id) {
					case 0:
						changeNetwork(true);
						break;
					case 1:
						changeNetwork(false);
						break;
					case 2:
						offlineMap.deleteMap();
						break;
				}
				return true;
			}
		});
	}


	/**
	 * Pin visibility is saved by updateShowPinMode and applied by redrawing the tracks.
	 */
	private void pinAction(View view)
	{
		PopupMenu popup = new PopupMenu(mActivity, view);
		popup.getMenu().add(Menu.NONE, 0, Menu.NONE, "経路ピンを表示しない");
		popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "経路ピンを表示する");
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				switch (id) {
					case 0:
						updateShowPinMode(false);
						drawPlots();
						break;
					case 1:
						updateShowPinMode(true);
						drawPlots();
						break;
				}
				return true;
			}
		});
	}


	private void onRecordingConfirmed(DialogInterface dialog, int which)
	{
		recordingStart();
	}


	/**
	 * Asks for both location permissions only when neither is granted; the launcher's callback
	 * starts recording once either is granted.
	 */
	private void recordingOn()
	{
		if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			plotRequestPermissionsLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
		} else {
			recordingStart();
		}
	}


	/**
	 * Subscribes to 1 s high-accuracy fixes delivered on the main looper into
	 * update_plot_location, keeping the callback so recordingOff can unsubscribe. A
	 * SecurityException from a missing permission is only logged.
	 */
	@SuppressLint("MissingPermission")
	private void getDeviceLocation()
	{
		try {
			LocationRequest.Builder locationRequest = new LocationRequest.Builder(1000);
			locationRequest.setWaitForAccurateLocation(true);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			plotLocationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					Location location = locationResult.getLastLocation();
					CommonClass.log("onLocationResult");
					update_plot_location(location);
				}
			};
			fusedLocationClient.requestLocationUpdates(locationRequest.build(), plotLocationCallback, Looper.getMainLooper());

		} catch (SecurityException e) {
			Log.e("Exception: %s", e.getMessage(), e);
		}
	}


	/**
	 * In ski mode it first warns when battery optimisation applies to the app, unless
	 * "battery_no_ask" is set. Then it turns recording on, saves that, and starts
	 * SkiPlotLocationService with an interval and priority for the mode.
	 */
	private void recordingStart()
	{
		if (MainActivity.skiCommonData.purposeToggleSelect == 0 ) {
			boolean noAsk = mPreferences.getBoolean("battery_no_ask", false);
			if (!noAsk) {
				PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
				if (!pm.isIgnoringBatteryOptimizations(mActivity.getPackageName())) {
					AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
					ad.setTitle("アプリのバッテリー使用量に制限があります。");
					ad.setMessage("正確な滑走ログを記録したい場合は、設定画面でアプリのバッテリー使用量＞制限なしにしてください");
					ad.setPositiveButton("設定に移動", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
							mActivity.startActivity(intent);
						}
					});
					ad.setNeutralButton("再度尋ねない", (dialog, which) -> {
						mEditor.putBoolean("battery_no_ask", true);
						mEditor.apply();
					});
					ad.setNegativeButton("このまま続行", null);
					ad.create().show();
				}
			} else {
				// A stored "don't ask" is cleared when found, so it skips the warning for a single
				// start only.
				mEditor.putBoolean("battery_no_ask", false);
				mEditor.apply();
			}
		}
		recording = true;
		recordFirst = false;
		mEditor.putBoolean("recording", true);
		mEditor.apply();
		Intent intent = new Intent(mActivity, SkiPlotLocationService.class);
		if (MainActivity.skiCommonData.purposeToggleSelect == 0) {
			// Mode 0 samples every second at high accuracy and other modes every 15 seconds.
			intent.putExtra("interval", 1000);
			intent.putExtra("priority", Priority.PRIORITY_HIGH_ACCURACY);
		} else {
			intent.putExtra("interval", 15000);
			intent.putExtra("priority", Priority.PRIORITY_BALANCED_POWER_ACCURACY);
		}
		// startForegroundService exists only from Android 8, so on older versions no service is
		// started here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mActivity.startForegroundService(intent);
		}
		if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// The my-location layer needs a granted permission, so it is turned on only when one
			// is.
			gMap.setMyLocationEnabled(true);
			gMap.getUiSettings().setMyLocationButtonEnabled(true);
		}
		recordButton.setText("記録中");
		recordButton.setBackgroundColor(Color.MAGENTA);
	}

    /**
     * Stops everything recordingStart turned on: the flag and its preference, any fused callback,
     * the my-location layer once the map is ready, and the service; then it labels the button
     * stopped.
     */
    private void recordingOff() {

        recording = false;

        mEditor.putBoolean("recording", recording);
        mEditor.apply();

        if(plotLocationCallback != null) {
            fusedLocationClient.removeLocationUpdates(plotLocationCallback);
            plotLocationCallback = null;
        }

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(gMap != null) {
                gMap.setMyLocationEnabled(false);
                gMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }

        Intent intent = new Intent(mActivity, SkiPlotLocationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.stopService(intent);
        }

        recordButton.setText("停止中");
        recordButton.setBackgroundColor(Color.GRAY);
    }

    /**
     * Starting needs observe mode or a selected resort; stopping is allowed in every mode.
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
     * Gets a fix for a new media record. It closes any popup, requires observe mode or a resort
     * and a location permission, then asks for a current fix and falls back to the last known one
     * after 5 seconds.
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
            Runnable cancelCallback = source::cancel;
            // Cancelling the progress dialog cancels the token, which stops the current-location
            // request.
            CommonProgressDialog dialog = new CommonProgressDialog(R.layout.dialog_progress_location, getActivity().getSupportFragmentManager(), cancelCallback);
            dialog.appear();

            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            // delivered lets only the first current-location result go on. The fallback cancels
            // the token first, so the current-location task ends as cancelled and its success
            // listener does not run afterwards.
            AtomicBoolean delivered = new AtomicBoolean(false);
            // Falls back to the last known location when no current location arrives within 5 seconds
            ScheduledFuture<?> future = executorService.schedule(() -> {
                if (!delivered.get()) {
                    source.cancel();

                    fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                        dialog.dismiss();
                        if (location != null) {
                            long ageMs = System.currentTimeMillis() - location.getTime();

                            // Only a last fix younger than 5 minutes (300000 ms) is used: one
                            // 120000 ms old opens the input screen, one 400000 ms old is only
                            // logged. The dialog is closed either way.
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
     * Item 0 shows the device's records, item 1 the published posts on the map (a server fetch),
     * and item 2 opens the timeline page in R.id.content on the back stack.
     */
    private void serverMediaAction(View view) {

        PopupMenu popupMenu = new PopupMenu(mActivity, view);
        popupMenu.getMenu().add(Menu.NONE, 0, Menu.NONE, "自分の投稿(地図)");
        popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "公開された投稿(地図)");

        popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, "公開された投稿(タイムライン)");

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
     * Saves the mode. Observe mode hides the climb/descent row and drops the saved resort.
     * Resorts, tracks and title are then rebuilt for the new mode.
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

        MainActivity.skiCommonData.allDayPlots = getPlotLog();

        updateNavigationTitle();

        drawPlots();
    }

    /**
     * The index is not needed: drawPlots reads plotToggleSelect, which the toggle listener has
     * already set.
     */
    private void plotValueChanged(int newPlotIndex) {
        drawPlots();
    }

    /**
     * Full-screen white popup with a VideoView that starts once prepared, and a 40 dp close button
     * 8 dp in from the top-right corner. Returning false from onError leaves the error to
     * VideoView's default handling.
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
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mActivity.getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);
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
        mPopupWindow.showAtLocation((View) mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
    }

    /**
     * Fetches the reactions of the given type on a post. option carries post_id and type back to
     * reactIndexLoaded, and errors are passed through to it.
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
     * count is the number of reactions of that type. react_id is the id of the first entry whose
     * UsersReaction.user_id equals that entry's own AppUser id. reactJson is cleared on every
     * outcome.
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
                    // The server sends the id as a numeric String, as the board screens read it.
                    reactId = Integer.parseInt((String) reactData_2.get("id"));
                    break;
                }
            }

            HashMap react = new HashMap();
            react.put("count", count);

            if(reactId >= 0) {
                react.put("react_id", reactId);
            }

            // Only type 100 is stored on the current point; its count text is set on the UI thread
            // because the callback may run elsewhere.
            if((int) option_.get("type") == 100) {
                ((ServerMediaPointAnnotation) mediaPoint).react = react;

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
     * Form-encoded POST of the reaction; reactJson blocks further taps until reactAddLoaded runs.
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

    /**
     * On success the reaction list is fetched again, so count and react_id come from the server
     * rather than being adjusted here.
     */
    public void reactAddLoaded(JSONObject output, Object option, String error) {
        if(error == null) {
            HashMap option_ = (HashMap) option;
            reactIndexAction((int) option_.get("post_id"), (int) option_.get("type"));
        }
        reactJson = false;
    }


    /**
     * POSTs to the delete URL for the user's reaction id; the reload in reactDeleteLoaded
     * refreshes the summary.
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
     * Rebuilds every media marker. Device records are filtered to the selected day, or all kept
     * when none is selected; server posts are all drawn. With selectLast the popup opens for the
     * last stored record, but only when that record passes the day filter.
     */
    private void drawMedias(boolean selectLast) {

        for(MediaPointAnnotation mediaAnnotation : mediaAnnotations) {
            mediaAnnotation.marker.remove();
        }
        mediaAnnotations.clear();

        MediaPointAnnotation lastPoint = null;

        if(!serverMediaFlag) {
            String prefKey = String.format("%s", "pictures");
            String picturesJson = mPreferences.getString(prefKey, null);

            ArrayList pictures;
            if (picturesJson != null) {
                pictures = maGson.fromJson(picturesJson, ArrayList.class);
            } else {
                pictures = new ArrayList();
            }
            for (int i = 0; i < pictures.size(); i++) {
                HashMap picture = (HashMap) pictures.get(i);

                Date date;
                try {
                    date = formatter5.parse((String) picture.get("date"));

                    // Record stamps are yyyyMMddHHmmss, so formatter3 turns one into its day key
                    // for the comparison.
                    String date2 = formatter3.format(date);
                    if (!(MainActivity.skiCommonData.selectedDate == null || (MainActivity.skiCommonData.selectedDate != null && date2.equals(MainActivity.skiCommonData.selectedDate)))) {
                        // 選択日じゃない
                        // 当日・他日ともに選択日以外は表示しない
                        continue;
                    }

                    Marker pointAnnotation = gMap.addMarker(new MarkerOptions().position(new LatLng(CommonClass.castDouble(picture.get("latitude")), CommonClass.castDouble(picture.get("longitude")))));

                    MediaPointAnnotation pointAnnotation2 = new MediaPointAnnotation(pointAnnotation);

                    pointAnnotation2.info = picture;

                    mediaAnnotations.add(pointAnnotation2);
                    if(i == pictures.size() - 1) {
                        // last item annotation pickup
                        lastPoint = pointAnnotation2;
                    }

                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            for(HashMap data : serverMediaData) {
                try {
                    // Server points get green markers, unlike the default markers used for local
                    // pictures.
                    ServerMediaPointAnnotation pointAnnotation = new ServerMediaPointAnnotation(gMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)).position(new LatLng(Double.parseDouble((String) data.get("lat")), Double.parseDouble((String) data.get("lng"))))));

                    pointAnnotation.marker.setTitle((String) data.get("place"));

                    String type = "text";
                    ArrayList pictures = (ArrayList) data.get("pictures");
                    if(pictures.size() > 0) {
                        type = "image";
                    }

                    // The post's created time is stored in info in the device-record format, so
                    // the popup's single date parse handles both kinds.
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
                    // Any bad field in a post, such as a missing or non-numeric lat, is rethrown.
                    throw new RuntimeException(e);
                }
            }

        }

        if(selectLast && lastPoint != null) {
            markerClickListener.onMarkerClick(lastPoint.marker);
        }
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB bitmap and wraps it as a marker icon.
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
     * Resort markers exist only in ski mode, and develop-flagged resorts appear only in developer
     * mode.
     */
    private void drawResorts() {

        for(ResortPointAnnotation resortAnnotation : resortAnnotations) {
            resortAnnotation.marker.remove();
        }
        resortAnnotations.clear();

        if(MainActivity.skiCommonData.purposeToggleSelect == 0) {

            for(HashMap resortInfo : (ArrayList<HashMap>) resortInfos) {

                if(!develop && (boolean) resortInfo.get("develop")) {
                    continue;
                }

                double latitude1, longitude1, latitude2, longitude2;
                latitude1 = CommonClass.castDouble(resortInfo.get("latitude1"));
                longitude1 = CommonClass.castDouble(resortInfo.get("longitude1"));
                latitude2 = CommonClass.castDouble(resortInfo.get("latitude2"));
                longitude2 = CommonClass.castDouble(resortInfo.get("longitude2"));

                // Marker at the center of the resort's bounds
                Marker pointAnnotation = gMap.addMarker(new MarkerOptions().position(new LatLng((latitude1+latitude2)/2, (longitude1+longitude2)/2)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA)));

                ResortPointAnnotation resortAnnotation = new ResortPointAnnotation(pointAnnotation);
                // The id cast needs an Integer value, which the resort maps built in onCreateView
                // hold.
                resortAnnotation.resortId = (int) resortInfo.get("id");
                resortAnnotation.marker.setTitle((String) resortInfo.get("name"));

                resortAnnotations.add(resortAnnotation);
            }
        }
    }

    // =============================================================================================

    public void drawPlots() {
        // Redraws every track in allDayPlots; called before onMapReady it does nothing.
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

        int toggleSelect;
        // Colour mode: 0 draws whole tracks in green, 1 climb segments in blue, 2 descent segments
        // in red. Observe mode, or any other purpose value, uses 0. Ski mode uses 2, except in
        // developer mode, where plotToggleSelect 0 gives 1, 1 gives 2 and anything else 0.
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

        // A day's colour is its position in plot.list, newest first; a day past the tenth, or
        // missing from the list, gets the palette's last colour. The newest day has index 0 and
        // the first colour; the twelfth day has index 11 and gets the tenth colour.
        ArrayList<HashMap> plotList = getPlotList();
        for (String date : MainActivity.skiCommonData.allDayPlots.keySet()) {
            ArrayList plots = MainActivity.skiCommonData.allDayPlots.get(date);
            // プロットの記録日に対応する色配列のインデクスを調べる
            int colorIndex = -1;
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

            // Whole-track mode joins every fix of the day into one 3 dp line. With pins on, each
            // fix gets a pin titled with its index and time and an altitude snippet such as
            // 1234.50m.
            if (toggleSelect == 0) { // 全体用の場合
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
                            String title = String.format("[%d]%s ", index, formatter4.format(getDate(aPlot)));
                            String snippet = String.format("%.2fm",
                                    CommonClass.castDouble(aPlot.get("altitude")));
                            StatePlotAnnotation anAnnotation = new StatePlotAnnotation(gMap.addMarker(new MarkerOptions().position(points.get(index)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))));
                            anAnnotation.marker.setTitle(title);
                            anAnnotation.marker.setSnippet(snippet);
                            plotAnnotations.add(anAnnotation);
                        }
                    }
                }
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
                            // With a selected day the pin title is the time range; on all days it
                            // is the date, and the range moves into the snippet.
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
                                subtitle_builder.append(String.format("高低差:%.1fm\n", Math.abs(calcHeightFromStart(stPlot, endPlot))));
                                subtitle_builder.append(String.format("平均速度:%.1fkm/h\n", calcSpeedAvg(aSegPlot)));
                                subtitle_builder.append(String.format("最高速度:%.1fkm/h", calcSpeedMax(aSegPlot)));
                                subtitle = subtitle_builder.toString();
                            }
                            StatePlotAnnotation anAnnotation = new StatePlotAnnotation(gMap.addMarker(new MarkerOptions().position(segPoints.get(0)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))));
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
        // Splits a day's fixes into climb (toggleSelect 1) or descent (2) runs and needs at least
        // one fix. A run opens once altitude has moved more than hMargin from the start point in
        // the run's direction, and from then on every fix is appended. A contrary stretch longer
        // than tReset seconds closes the run and trims its contrary fixes. Equal altitudes neither
        // extend nor break a run.
        ArrayList<ArrayList<HashMap>> segPlots = new ArrayList<>();

        int stIndex = 0;
        HashMap pre_plot = (HashMap) plots.get(0).clone();
        boolean aFlag = true;   // 状態プロットの開始フラグ
        int nowIndex = -1;      // 状態が続き始めたインデクス
        int deIndex = -1;       // 状態プロットから逸脱したインデクス

        // プロットが2つ以上あれば計算を始める
        int deflectCount = 0;
        for (int i = 1; i < plots.size(); i++) {
            HashMap aPlot = (HashMap) plots.get(i).clone();
            // hash値取得
            double val1 = CommonClass.castDouble(aPlot.get("altitude"));
            double val2 = CommonClass.castDouble(pre_plot.get("altitude"));
            // A step in the run's direction records where the movement began and clears any
            // contrary stretch.
            if (((toggleSelect == 1) && (val2 < val1)) || ((toggleSelect == 2) && (val2 > val1))) {
                // 状態プロット：逸脱フラグをリセット
                if (nowIndex < 0) {
                    nowIndex = i;
                }
                deIndex = -1;
                deflectCount = 0;
            } else if (((toggleSelect == 1) && (val2 > val1)) || ((toggleSelect == 2) && (val2 < val1))) {
                // 状態プロットから逸脱
                if (deIndex < 0) {
                    deIndex = i;
                }
                if (deIndex >= 0) {
                    // diff is seconds since the contrary stretch began. With tReset 10, contrary
                    // fixes at 0, 4 and 8 s are appended and counted; the fix at 12 s closes the
                    // run, and the three counted fixes are cut so the segment ends at its last
                    // in-direction fix.
                    float diff = calcTimeFromStart(plots.get(deIndex), aPlot);
                    if (diff > tReset) {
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
                        // The closing fix is not appended; it becomes the start point that the
                        // next run is measured from.
                        aFlag = true; // 状態プロットを開始に強制する
                        stIndex = i; // 状態プロットの開始位置を記憶する
                    } else if (aFlag == false) {
                        // Only plots appended to an open run are counted.
                        deflectCount++;
                    }
                }
            }

            if (aFlag == false) {
                // すでに開始していれば配列に追加する
                ArrayList<HashMap> curSegPlots = Iterables.getLast(segPlots, null);
                curSegPlots.add(aPlot);
                segPlots.set(segPlots.size() - 1, curSegPlots);
            } else {
                // Before a run opens, altitude is compared with the start point stIndex. For a
                // descent with hMargin 5 from a start at 100 m, fixes at 99, 97 and 94 m open a
                // run at the 94 m fix, since 100 − 94 = 6 exceeds 5, and stIndex moves to the 99 m
                // fix where the drop began.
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

    /**
     * Redraws media and the title, then zooms to the resort and outlines it. latitude1/longitude1
     * must be the north-east corner and latitude2/longitude2 the south-west one, because they
     * become the bounds' northeast and southwest; LatLngBounds rejects a southwest latitude above
     * the northeast one.
     */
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

        // 20 px padding around the area.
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

    /**
     * Shows the cached icon at once when there is one, then always downloads and caches it again.
     * The URL is the server's default icon for the user id unless the first Icon entry has a
     * thumbnail path.
     */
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
        Bitmap bmp = MainActivity.chalkData.profile_load(urlString.substring(urlString.lastIndexOf("/")));
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        }
        // 非同期で画像のダウンロード
        new ImageSetTask().execute(urlString, ((LinkedTreeMap) context.get("AppUser")).get("id"), imageView);
    }

    /**
     * Linear search by id; null when absent, as for resort 0 or on another user's map.
     */
    private HashMap getResortById(int id) {
        // リゾートを特定
        for (Object anAny : resortInfos) {
            HashMap amtjJSONResort = (HashMap) anAny;
            if (((int) amtjJSONResort.get("id")) == id) {
                return amtjJSONResort;
            }
        }
        return null;
    }

    /**
     * Going offline needs every tile file. With fewer files than countAll the user is asked to
     * download: a refusal goes back online, and an accepted download finishes through the offline
     * helper's callback, which applies the mode. Going online, or offline with every file present,
     * applies at once.
     */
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

    /**
     * Saves the mode and swaps the button icon; callers then call skiSettingChangeMap to swap the
     * tiles.
     */
    private void updateNetworkStatus() {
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
        // Stores one day's fixes under plot.<yyyyMMdd> and makes sure plot.list has an entry for
        // that day. Plain String entries become {date} maps, other entry kinds are dropped, and
        // existing entries keep keys such as upload and others. Both writes go out in a single
        // apply.
        String key = String.format("plot.%s", formatter3.format(date));
        String jsonString = mGson.toJson(plots);

        // 標高プロットの保存
        mEditor.putString(key, jsonString);

        // ログデータリストの更新
        ArrayList plotList = null;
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
        mEditor.apply();
    }

    // getPlotLog: 標高プロット全て
    @SuppressWarnings("unchecked")
    private HashMap getPlotLog() {
        // 全てのログデータを格納する
        HashMap allDayPlots = new HashMap();

        // With a selected day the result always holds that one key, with an empty list when
        // nothing was stored. With all days it holds each plot.list day that has a stored log;
        // days without one are left out.
        ArrayList<HashMap> plotList;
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

    /**
     * Reads plot.list, turns plain String entries into {date} maps, and sorts newest first. Day
     * keys are eight-digit yyyyMMdd strings, so string order equals day order and index 0 is the
     * latest day; drawPlots uses this order for colours.
     */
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
            return new ArrayList<HashMap>();
        }
    }

    /**
     * The icon shows which media source is active.
     */
    private void updateServerMediaStatus() {
        if (serverMediaFlag) {
            serverMediaButton.setImageResource(R.drawable.sf_person_2_fill24);
        } else {
            serverMediaButton.setImageResource(R.drawable.sf_person_2_slash_fill24);
        }
    }

    /**
     * With server posts the list is emptied and fetched again and mediaServerListLoaded draws it,
     * so aFlag has no effect there; device records are drawn at once.
     */
    private void branchMedias(boolean aFlag) {
        if (serverMediaFlag) {
            serverMediaData = new ArrayList<>();
            media_server_list();
        } else {
            // アノテーション描画
            serverMediaData = null;
            drawMedias(aFlag);
        }
    }

    /**
     * An unparseable stored day leaves the label empty.
     */
    private void updateDayLabel() {
        String dateString = null;
        if (MainActivity.skiCommonData.selectedDate != null) {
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

    //JSONから日付オブジェクト復元
    private Date getDate(HashMap info) {
        // Fixes carry formatter1 dates, but other data may use formatter0; a value without the
        // fraction part fails the first parse and passes the second. When neither fits the result
        // is null, which the time and speed helpers check for.
        Date result;
        try {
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
        // Sums the 3D distances between consecutive fixes. The sum is multiplied by 1000 and shown
        // with an m suffix, so calculateDistance3D's result is treated as kilometres: steps of
        // 0.012 and 0.018 give 30.0 m. Fewer than two fixes give 0.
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
        return dDistance * 1000;
    }

    //リスト開始ー終了地点の移動距離
    private double calcDistanceFromStart(HashMap prevState, HashMap state) {

        // Straight 3D distance between two fixes, in metres through the same ×1000 scaling.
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
        // Signed, and negative for a descent; drawPlots shows its absolute value, while
        // plotsToJson sends the sign.
        return CommonClass.castDouble(state.get("altitude"))
                - CommonClass.castDouble(prevState.get("altitude"));
    }

    //リスト開始ー終了地点の移動時間
    private float calcTimeFromStart(HashMap prevState, HashMap state) {
        // Seconds between two fixes, for example 12.5 for fixes 12500 ms apart; 0 when either date
        // fails to parse.
        Date dateStart = getDate(prevState);
        Date dateEnd = getDate(state);

        if (dateStart == null || dateEnd == null) {
            return 0;
        } else {
            return (dateEnd.getTime() - dateStart.getTime()) / 1000.0f;
        }
    }

    //プロットのリスト平均速度
    private double calcSpeedAvg(ArrayList states) {
        // Route length in km over the hours between the first and last fix: 0.5 km over 90 s is
        // 0.5 / 0.025 h = 20 km/h. A missing date or a non-positive duration gives 0.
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

        Date dateStart = getDate((HashMap)states.get(0));
        Date dateEnd = getDate((HashMap)Iterables.getLast(states, null));
        if (dateStart != null && dateEnd != null) {
            float fSeconds = (dateEnd.getTime() - dateStart.getTime()) / 1000.0f;      //秒

            if (fSeconds > 0) {
                dAvgSpeed = dDistance / (fSeconds / 3600.0f);
            }
        }
        return dAvgSpeed;
    }

    //プロットのリスト最大速度
    private double calcSpeedMax(ArrayList states) {
        // Highest per-step speed in km/h: a 0.01 km step over 1 s gives 36 km/h. Steps with a
        // missing date or a non-positive duration are skipped.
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

    /**
     * Reloads the tunables with their defaults, then redraws: resorts only when none is selected
     * and the map is ready, then tracks and media.
     */
    private void updateSetting() {
        hMargin = mPreferences.getFloat("height_margin", 5.0f);
        dReset = mPreferences.getFloat("reset_distance", 0.0f);
        tReset = mPreferences.getFloat("reset_time", 10.0f);
        hReset = mPreferences.getFloat("reset_height", 0.0f);
        dFilter = mPreferences.getFloat("gps_filter", 0.0f);
        gpsAccuracy = mPreferences.getInt("gps_accuracy", 1);
        useMap = mPreferences.getInt("use_map", 0);

        if (MainActivity.skiCommonData.selectedResort == 0 && gMap != null) {
            drawResorts();     //スキー場描画
        }
        drawPlots();            //全プロット描画
        branchMedias(false);    //マップ上へのMediasの配置

    }

    /**
     * Swaps the map source, and does nothing before onMapReady. Tile overlays get zIndex −1 so
     * they stay below overlays at the default 0, and the base map underneath is turned off.
     */
    private void skiSettingChangeMap() {
        //MAPを変える
        if (gMap == null)
            return;

        if (mapOverlay != null) {
            mapOverlay.remove();
        }

        // Offline with a resort selected, that resort's tiles replace the base map. Otherwise
        // useMap 0 selects the general tile layer. In any other case the normal base map is
        // shown again.
        if (!network && MainActivity.skiCommonData.selectedResort != 0) {
            gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            TileProvider tileProvider = new OSMTileProvider(mActivity, false, MainActivity.skiCommonData.selectedResort);

            TileOverlayOptions tileOptions = new TileOverlayOptions();
            tileOptions.zIndex(-1);
            mapOverlay = gMap.addTileOverlay(tileOptions.tileProvider(tileProvider));
        } else if (useMap == 0) {
            gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            TileProvider tileProvider = new OSMTileProvider(mActivity, true, 0);

            TileOverlayOptions tileOptions = new TileOverlayOptions();
            tileOptions.zIndex(-1);
            mapOverlay = gMap.addTileOverlay(tileOptions.tileProvider(tileProvider));
        } else {
            gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    //画像サイズをフィットさせる
    private Bitmap resize_image(Bitmap image, float maxSize) {
        // Shrinks an image whose longer side exceeds maxSize so that side fits. Portrait images
        // scale by height; landscape and square ones are also turned 90 degrees and scale by
        // width. 4000×3000 with 1024 gives scale 0.256 and 768×1024 after the turn. Images within
        // the limit come back as the same object.
        float width = image.getWidth();
        float height = image.getHeight();
        float resizeScale;
        Matrix rotateMatrix = new Matrix();

        if (width > maxSize || height > maxSize) {
            if (width < height) {
                resizeScale = maxSize / height;
            } else {
                rotateMatrix.postRotate(90);
                resizeScale = maxSize / width;
            }
            rotateMatrix.postScale(resizeScale, resizeScale);
            return Bitmap.createBitmap(image, 0, 0, (int)width, (int)height, rotateMatrix, false);
        }

        return  image;
    }

    //メディアファイルのパス
    private String makeMediaPath(int type, String filePrefix, int itemNo) {
        // Builds a path under files/ski: type 0 is jpg and 1 is mp4. A negative itemNo gives the
        // single-item names pic<prefix> and mov<prefix>, otherwise image<prefix>-<n> and
        // video<prefix>-<n>. Prefix P, item 2, type 0 gives files/ski/imageP-2.jpg. media_upload1
        // and show_picture rebuild paths the same way from a record's date.
        String outDirName = mActivity.getFilesDir() + "/ski";
        String extendName = null;
        String outFileName = null;

        if (type == 0) {
            extendName = "jpg";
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
        // Keeps only the name after the last '/' and places it under files/ski; a name without '/'
        // is used whole, since lastIndexOf returns −1.
        String outDirName = mActivity.getFilesDir() + "/ski";
        String outFileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        return outDirName + '/' + outFileName;
    }

    private void save_dataList(ArrayList contents, String comment, Location location) {
        // Saves one record made of several content items. The timestamp to the second is both the
        // file prefix and the record's date, which later identifies the record for deletion and
        // uploads, so two saves in the same second would share it. location must be non-null.
        String outFilePre = formatter5.format(new Date());

        ArrayList mediaItems = new ArrayList<>();
        if (contents != null && !contents.isEmpty()) {
            for (int i = 0; i < contents.size(); i++) {
                HashMap content = (HashMap)contents.get(i);
                String type = (String)content.get("type");
                Uri uri = Uri.parse((String)content.get("content"));

                // Images are scaled to at most 1024 px and stored as JPEG at quality 80. A failed
                // write is only printed, and the item is still listed.
                if (type.equals("image")) {
                    String outFileName = makeMediaPath(0, outFilePre, i);

                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);
                        Bitmap resizedBitmap = resize_image(bitmap, 1024.0f);
                        FileOutputStream outStream = new FileOutputStream(outFileName);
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
                    record.put("data", outFileName.substring(outFileName.lastIndexOf('/') + 1));
                    mediaItems.add(record);
                } else if (type.equals("video")){
                    // Videos are copied in 4 KB chunks and get a micro thumbnail saved under the
                    // matching image name; on an IOException the item is left out.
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
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(outFileName, MediaStore.Video.Thumbnails.MICRO_KIND);
                        FileOutputStream outStream2 = new FileOutputStream(thumbFileName);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream2);
                        outStream2.flush();
                        outStream2.close();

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
                    record.put("data", content.get("content"));
                    mediaItems.add(record);
                }
            }
        }

        ArrayList pictures = null;
        String picturesJson = mPreferences.getString("pictures", null);
        if (picturesJson != null) {
            pictures = maGson.fromJson(picturesJson, ArrayList.class);
        } else {
            pictures = new ArrayList();
        }
        // The new record goes last in "pictures", which drawMedias' selectLast uses to open it.
        HashMap record = new HashMap();
        pictures.add(record);
        record.put("contents", mediaItems);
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
        // An older single-item record form keyed by "type" instead of "contents"; media_upload1
        // and show_picture read image records of this form through the pic<date>.jpg name. A
        // failed write stores no record.
        String outFilePre = formatter5.format(new Date());
        boolean result = true;

        if (image != null) {
            // A record without contents is shown and uploaded under the single-item pic name.
            String outFileName = makeMediaPath(0, outFilePre, -1);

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
        // Copies the file at the URL's path to the item-0 video name and records it; a copy
        // failure stores no record.
        String outFilePre = formatter5.format(new Date());
        boolean result = true;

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

    private boolean save_stamp(int type, String comment, Location location) {
        // Stores a stamp record that has no file, so it always returns true.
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
     * Removes the record whose date equals the current point's, the last one if several match,
     * after deleting the files listed under its contents, video thumbnails included. Nothing
     * happens when no record matches.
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
            if (mediaPoint.info.get("date").equals(record.get("date"))) {
                iDel = i;
            }
        }

        if (iDel >= 0) {
            HashMap info = (HashMap)pictures.get(iDel);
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
        // The exact class is checked, as in the marker click listener, since a server point is
        // also a MediaPointAnnotation.
        if (this.mediaPoint != null && this.mediaPoint.getClass() == MediaPointAnnotation.class) {
            HashMap info = this.mediaPoint.info;

            // Device records show their first image content, or the pic<date>.jpg file for the
            // older form; server posts download their first picture at full size.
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
                HashMap picture = ((HashMap)((ArrayList)data.get("pictures")).get(0));
                HashMap paths = (HashMap)picture.get("paths");
                String fullImagePath = (String)paths.get("full");
                (new MediaDownloadTask()).execute(fullImagePath);
            }
        }
    }

    /**
     * Full-screen black popup with a draggable, zoomable image whose scale cannot go below 1.0,
     * plus a close button. A path that cannot be decoded shows an empty view.
     */
    private void popImageView(String path) {
        PopupWindow mPopupWindow;

        mPopupWindow = new PopupWindow(mActivity);
        RelativeLayout layout = new RelativeLayout(mActivity);

        GestureTransformableImageView imageView = new GestureTransformableImageView(mActivity, GestureTransformableImageView.GESTURE_DRAGGABLE | GestureTransformableImageView.GESTURE_SCALABLE);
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
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.showAtLocation((View) mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
    }

    /**
     * The selected day's first fix date, in formatter1 form, sent as the upload's created value;
     * null for an empty day.
     */
    private String getPlotsDate() {
        ArrayList<HashMap> allPlots = (ArrayList)MainActivity.skiCommonData.allDayPlots.get(MainActivity.skiCommonData.selectedDate);

        if (allPlots.size() > 0) {
            HashMap part = allPlots.get(0);
            return (String)part.get("date");
        } else {
            return null;
        }
    }

    //プロットをJSON化
    private String plotsToJson(String modeString) {
        // Serialises the selected day. "All" sends every fix; "Down" sends one summary per descent
        // segment of two or more fixes, with start and goal times, straight and route distance in
        // metres, signed height, and average and top speed in km/h. Returns null when there is
        // nothing to send.
        String plotString = null;

        ArrayList<HashMap> allPlots = (ArrayList)MainActivity.skiCommonData.allDayPlots.get(MainActivity.skiCommonData.selectedDate);

        if (allPlots.size() > 0) {
            ArrayList plots = new ArrayList();

            if (modeString.equals("All")) {
                plots.addAll(allPlots);
            } else if (modeString.equals("Down")) {
                ArrayList<ArrayList> statePlots = makeStatePlots(2, allPlots);

                for (ArrayList states : statePlots) {
                    if (states.size() > 1) {
                        HashMap first = (HashMap)states.get(0);
                        HashMap last = (HashMap)Iterables.getLast(states, null);
                        HashMap savePlot = new HashMap();
                        plots.add(savePlot);
                        savePlot.put("start", formatter0.format(getDate(first)));
                        savePlot.put("goal", formatter0.format(getDate(last)));

                        savePlot.put("straight_distance", calcDistanceFromStart(first, last));
                        savePlot.put("route_distance", calcDistanceRoute(states));
                        savePlot.put("height", calcHeightFromStart(first, last));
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

    /**
     * The indicator comes up first; the no-data branch hides it at once, otherwise
     * plotsUploadLoaded does. Without a resort the place is a fixed fallback label. The form is
     * sent with cookies, and LinkedHashMap keeps its field order.
     */
    private void plots_upload(String code) {
        upload_indicator(true);

        String json = plotsToJson(code);
        if (json != null) {
            HashMap resort = getResortById(MainActivity.skiCommonData.selectedResort);
            String place = (resort == null) ? "解析" : (String) resort.get("name");
            String created = getPlotsDate();

            String url = String.format("%sskiing_logs_api/add.json", chalkUrl);

            Connect5Class c5 = new Connect5Class(url, mFragment, "plotsUploadLoaded");
            c5.inputCookie = true;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("data[type]", code);
            map.put("data[data]", json);
            map.put("data[created]", created);
            map.put("data[place]", place);
            c5.postMap = map;
            c5.userAgent = userAgent;
            c5.outputError = true;
            c5.outputClass = JSONObject.class;
            c5.request();

            uploadJson = true;
        }
        else {
            upload_indicator(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("滑走ログがありません");
            builder.setNegativeButton("閉じる", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * On success the returned data.id becomes the day's "upload" key in plot.list, which later
     * switches shareAction to its overwrite and unpublish items.
     */
    public void plotsUploadLoaded(JSONObject response, String error) {

        upload_indicator(false);
        if (error == null) {
            HashMap hmap = mhGson.fromJson(response.toString(), HashMap.class);
            String resultTitle = "公開できませんでした";
            if (hmap != null && hmap.containsKey("success") &&
                    (boolean) hmap.get("success")) {
                ArrayList<HashMap> plots = getPlotList();
                for (int i = 0; i < plots.size(); i++) {
                    HashMap hm = plots.get(i);
                    if (hm.get("date").equals(MainActivity.skiCommonData.selectedDate) != true) {
                        continue;
                    }
                    hm.put("upload", ((HashMap)hmap.get("data")).get("id"));
                    plots.set(i, hm);
                    String json = mGson.toJson(plots);
                    mEditor.putString("plot.list", json);
                    mEditor.apply();
                    break;
                }
                resultTitle = "公開しました";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(resultTitle);
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("アップロードエラー");
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        uploadJson = false;
    }

    /**
     * Fetches the full log list with a bearer header; option carries the command and id so
     * plotsServerAllListLoaded knows what to do with the list.
     */
    private void plots_server_all_list(String command, int id) {

        upload_indicator(true);

        DateFormat formatterA = new SimpleDateFormat("yyyy-MM-dd");
        String url = String.format("%sall_skiing_logs_api/index.json?type=All", chalkUrl);

        Connect5Class c5 = new Connect5Class(url, mFragment, "plotsServerAllListLoaded");
        final String authKey = "YOUR_API_SECRET";
        // bearer token: SHA-1 of today's date followed by the shared key
        String authorization = String.format("%s%s", formatterA.format(new Date()), authKey);
        try {
            authorization = CommonClass.SHA1(authorization);
            c5.authorization = "Bearer " + authorization;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        HashMap hmap = new HashMap();
        if (command != null) {
            hmap.put("command", command);
            hmap.put("id", id);
        }
        c5.option = hmap;
        c5.outputError = true;
        c5.outputClass = JSONArray.class;
        c5.request();

        uploadJson = true;
    }

    /**
     * For download_plots, finds the entry whose id string parses to the requested id and copies
     * it; no match shows an id error. Other commands do nothing with the list.
     */
    public void plotsServerAllListLoaded(JSONArray response, Object option, String error) {
        upload_indicator(false);

        if (error == null) {
            HashMap hmap = (HashMap) option;
            ArrayList<HashMap> list = maGson.fromJson(response.toString(), ArrayList.class);
            if (hmap.containsKey("command")) {
                String com = (String)hmap.get("command");
                int i_id = (int) hmap.get("id");
                if (com.equals("download_plots")) {
                    int idx = -1;
                    for (int i = 0; i < list.size(); i++) {
                        HashMap h = list.get(i);
                        int id = Integer.parseInt((String)h.get("id"));
                        if (id == i_id) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx >= 0) {
                        download_plots(list.get(idx));
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle("IDエラー");
                        builder.setNegativeButton("閉じる", null);
                        builder.create().show();
                    }
                }
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("リスト取得エラー");
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        uploadJson = false;
    }

    /**
     * Turns the log's created time into its day key and refuses a day already in plot.list; a
     * created value that does not parse is rethrown.
     */
    private void download_plots(HashMap hmap) {

        String date = (String) hmap.get("created");
        try {
            date = formatter3.format(formatter0.parse(date));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        if (date != null) {
            // 同じ日付のデータがないか確認
            ArrayList<HashMap> plots = getPlotList();
            AlertDialog.Builder builder;
            for (int i = 0; i < plots.size(); i++) {
                HashMap hm = plots.get(i);
                Object d = hm.get("date");
                if (d.equals(date)) {
                    builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle("同じ日付のデータが存在します。");
                    builder.setNegativeButton("閉じる", null);
                    builder.create().show();
                    return;
                }
            }
            update_plots(date, hmap);
        }
    }

    /**
     * Stores the log's data as that day's fixes and adds a plot.list entry whose "others" holds
     * the server id, which makes shareAction withhold the publish items for that day.
     */
    private void update_plots(String date, HashMap hmap) {

        String tag = String.format("plot.%s", date);
        String json = mGson.toJson(hmap.get("data"));
        mEditor.putString(tag, json);
        mEditor.apply();
        // "plot.list"の復帰と変換
        json = mPreferences.getString("plot.list", null);
        ArrayList<HashMap> plots;
        if (json != null) {
            ArrayList stored = maGson.fromJson(json, ArrayList.class);
            ArrayList<HashMap> plot = new ArrayList<>();
            for (Object obj : stored) {
                if (obj instanceof String) {
                    HashMap nmap = new HashMap();
                    nmap.put("date", obj);
                    plot.add(nmap);
                }
                else if (obj instanceof HashMap) {
                    plot.add((HashMap) obj);
                }
            }
            plots = plot;
        } else {
            plots = new ArrayList<>();
        }
        boolean fDayFound = false;
        for (HashMap hm : plots) {
            Object dd = hm.get("date");
            if (dd.equals(date)) {
                fDayFound = true;
                break;
            }
        }
        if (fDayFound != true) {
            HashMap hm = new HashMap();
            hm.put("date", date);
            hm.put("others", hmap.get("id"));
            plots.add(hm);
        }
        json = mGson.toJson(plots);
        mEditor.putString("plot.list", json);
        mEditor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("追加しました。");
        builder.setNegativeButton("閉じる", null);
        builder.create().show();

    }

    /**
     * Asks the server to delete the published log, with cookies; plotsServerDeleteLoaded handles
     * the reply.
     */
    private void plots_server_delete(int id) {

        upload_indicator(true);

        String url = String.format("%sskiing_logs_api/delete/%d.json",
                chalkUrl, id);

        Connect5Class c5 = new Connect5Class(url, mFragment, "plotsServerDeleteLoaded");
        c5.inputCookie = true;
        c5.userAgent = userAgent;
        c5.outputClass = JSONObject.class;
        c5.outputError = true;
        c5.request();

        uploadJson = true;
    }

    /**
     * On success the day's "upload" key is dropped, so shareAction offers publishing again.
     */
    public void plotsServerDeleteLoaded(JSONObject response, String error) {
        upload_indicator(false);

        if (error == null) {
            HashMap hm = mhGson.fromJson(response.toString(), HashMap.class);
            String resultTitle = "公開停止できませんでした";
            if (hm != null && hm.containsKey("success") &&
                    (boolean) hm.get("success")) {
                ArrayList<HashMap> plots = getPlotList();
                for (int i = 0; i < plots.size(); i++) {
                    HashMap hmap = plots.get(i);
                    if (hmap.get("date").equals(MainActivity.skiCommonData.selectedDate) != true) {
                        continue;
                    }
                    hmap.remove("upload");
                    plots.set(i, hmap);
                    String json = mGson.toJson(plots);
                    mEditor.putString("plot.list", json);
                    mEditor.apply();
                    break;
                }
                resultTitle = "公開停止しました";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(resultTitle);
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("削除エラー");
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
        uploadJson = false;
    }

    /**
     * Maps a prefecture name, as Geocoder returns for the admin area, to its key in the table; an
     * unknown or null name gives "99". The table is rebuilt on every call and scanned linearly.
     */
    private String getPrefId(String pref) {
        Map<String,String> divi = new HashMap<>(Map.ofEntries(
                Map.entry("1", "北海道"), Map.entry("2", "青森県"), Map.entry("3", "岩手県"),
                Map.entry("4", "宮城県"), Map.entry("5", "秋田県"), Map.entry("6", "山形県"),
                Map.entry("7", "福島県"), Map.entry("8", "茨城県"), Map.entry("9", "栃木県"),
                Map.entry("10", "群馬県"), Map.entry("11", "埼玉県"), Map.entry("12", "千葉県"),
                Map.entry("13", "東京都"), Map.entry("14", "神奈川県"), Map.entry("15", "新潟県"),
                Map.entry("16", "富山県"), Map.entry("17", "石川県"), Map.entry("18", "福井県"),
                Map.entry("19", "山梨県"), Map.entry("20", "長野県"), Map.entry("21", "岐阜県"),
                Map.entry("22", "静岡県"), Map.entry("23", "愛知県"), Map.entry("24", "三重県"),
                Map.entry("25", "滋賀県"), Map.entry("26", "京都府"), Map.entry("27", "大阪府"),
                Map.entry("28", "兵庫県"), Map.entry("29", "奈良県"), Map.entry("30", "和歌山県"),
                Map.entry("31", "鳥取県"), Map.entry("32", "島根県"), Map.entry("33", "岡山県"),
                Map.entry("34", "広島県"), Map.entry("35", "山口県"), Map.entry("36", "徳島県"),
                Map.entry("37", "香川県"), Map.entry("38", "愛媛県"), Map.entry("39", "高知県"),
                Map.entry("40", "福岡県"), Map.entry("41", "佐賀県"), Map.entry("42", "長崎県"),
                Map.entry("43", "熊本県"), Map.entry("44", "大分県"), Map.entry("45", "宮崎県"),
                Map.entry("46", "鹿児島県"), Map.entry("47", "沖縄県")));
        String prefId = "99";
        for (String key : divi.keySet()) {
            if (pref != null && pref.equals(divi.get(key))) {
                prefId = key;
                break;
            }
        }

        return prefId;
    }

    /**
     * Uploads one media record. Geocoder's first match supplies the prefecture id, which is left
     * out when Geocoder is absent, finds nothing or fails. Records of the older image form send
     * pic<date>.jpg; records with contents send one request per image or video item, or one
     * text-only request when contents is empty. A missing file is rethrown.
     */
    private void media_upload1(HashMap option, ArrayList objects) {
        if (objects == null) {
            upload_indicator(true);
        }
        String pref_id = null;
        if (Geocoder.isPresent()) {
            Geocoder gcoder = new Geocoder(mActivity, Locale.getDefault());
            try {
                List<Address> list = gcoder.getFromLocation((double) option.get("latitude"),
                        (double) option.get("longitude"), 1);
                if (list.size() > 0) {
                    pref_id = getPrefId(list.get(0).getAdminArea());
                }
            }
            catch (IOException e) {}
        }

        if (option.containsKey("type") && option.get("type").equals("image")) {
            String file = makeMediaPath(0, (String) option.get("date"), -1);
            FileInputStream fis1 = null;
            try {
                fis1 = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
            media_upload2(fis1, null, 0, option, objects, pref_id);
        }
        else if (option.containsKey("contents")) {
            ArrayList<HashMap> contents = (ArrayList<HashMap>) option.get("contents");
            if (contents.size() == 0) {
                media_upload2(null, null, 0, option, objects, pref_id);
            }
            else {
                for (int i = 0; i < contents.size(); i++) {
                    HashMap hmap = contents.get(i);
                    String t = (String)hmap.get("type");
                    FileInputStream fis1 = null;
                    FileInputStream fis2 = null;
                    // Images are reopened by the image<date>-<i>.jpg name save_dataList gave them,
                    // not by the stored "data" name.
                    if (t.equals("image")) {
                        String file = makeMediaPath(0, (String) option.get("date"), i);
                        try {
                            fis1 = new FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                        media_upload2(fis1, fis2, 0, option, objects, pref_id);
                    }
                    else if (t.equals("video")) {
                        String file1 = makeMediaPath2((String) hmap.get("data"));
                        String file2 = makeMediaPath2((String) hmap.get("thumb"));
                        try {
                            fis1 = new FileInputStream(file1);
                            fis2 = new FileInputStream(file2);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                        // Argument order matters: the thumbnail goes first as the JPEG part and
                        // the video second as the MP4 part.
                        media_upload2(fis2, fis1, 0, option, objects, pref_id);
                    }
                }
            }
        }
    }

    /**
     * Builds the form for one upload. Every call in this file passes mode 0, so as_video is never
     * added. The option is wrapped as {info, list} for mediaUploadLoaded.
     */
    private void media_upload2(FileInputStream fis1, FileInputStream fis2,
                               int mode, HashMap option, ArrayList objects, String prefId) {

        HashMap resort = getResortById(MainActivity.skiCommonData.selectedResort);
        String comment = "";
        if (option.containsKey("comment")) {
            comment = (String) option.get("comment");
        }
        String url = String.format("%sskiing_pictures_api/add.json",
                chalkUrl);
        if (mode == 1) {
            url += "?as_video=true";
        }

        Connect5Class c5 = new Connect5Class(url, SkiMapFragment.this, "mediaUploadLoaded");
        c5.inputCookie = true;
        c5.outputClass = JSONObject.class;
        c5.outputError = true;

        c5.userAgent = userAgent;
        c5.contentType = "application/x-www-form-urlencoded";
        Map<String, String> um = new HashMap<>();
        // Without a resort the place is a fixed observe label, or a developer label in developer
        // mode.
        if (resort != null) {
            um.put("data[place]", (String) resort.get("name"));
        }
        else if (develop != true) {
            um.put("data[place]", "観光");
        }
        else {
            um.put("data[place]", "開発");
        }
        // "%f" gives six decimals, so 35.6 becomes "35.600000"; the coordinates must be Doubles,
        // as the stored records hold them.
        um.put("data[lat]", String.format("%f", option.get("latitude")));
        um.put("data[lng]", String.format("%f", option.get("longitude")));
        um.put("data[alt]", String.format("%f", option.get("altitude")));
        if (prefId != null) {
            um.put("data[prefecture_id]", prefId);
        }
        if (comment != null) {
            um.put("data[comment]", comment);
        }
        // The record stamp is rewritten as a server timestamp, from yyyyMMddHHmmss to yyyy-MM-dd
        // HH:mm:ss.
        String date = (String) option.get("date");
        try {
            date = formatter0.format(formatter5.parse(date));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        um.put("data[created]", date);
        c5.uploadStringMap = um;

        List<Map> datas = new ArrayList<>();
        // Each file is read fully into memory in 1 KB steps and attached under its own part name.
        if (fis1 != null) {
            try {
                Map<String, Object> mo = new HashMap<>();
                mo.put("file_id", "data[Picture][0][file]");
                mo.put("file_name", "Picture.jpg");
                mo.put("content_type", "image/jpeg");
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int len;
                while ((len = fis1.read(data)) != -1) {
                    buf.write(data, 0, len);
                }
                mo.put("stream", buf.toByteArray());
                datas.add(mo);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (fis2 != null) {
            try {
                Map<String, Object> mo = new HashMap<>();
                mo.put("file_id", "data[Picture][1][file]");
                mo.put("file_name", "Video.mp4");
                mo.put("content_type", "video/mp4");
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int len;
                while ((len = fis2.read(data)) != -1) {
                    buf.write(data, 0, len);
                }
                mo.put("stream", buf.toByteArray());
                datas.add(mo);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (datas.isEmpty() != true) {
            c5.uploadDataList = datas;
        }

        HashMap ret = new HashMap();
        ret.put("info", option);
        if (objects != null) {
            ret.put("list", objects);
        }
        c5.option = ret;
        c5.request();

        uploadJson = true;
    }

    private void updateShowPinMode(boolean mode) {
        // Kept in the "ski" preferences like the other map settings.
        showPinMode = mode;
        mEditor.putBoolean("show_pin_mode", mode);
        mEditor.apply();
    }

    private void upload_indicator(boolean show) {
        if (show) {
            uploadIndicator.appear();
        } else {
            uploadIndicator.dismiss();
        }
    }

    private void media_server_list() {
        String url = String.format("%sskiing_pictures_api/index.json", chalkUrl);
        // Viewing another user lists only that user's posts.
        if (userId != null) {
            url += "?user_id=" + userId;
        }

        // Sent without cookies; mediaServerListLoaded receives the array or the error.
        Connect5Class c5 = new Connect5Class(url, mFragment, "mediaServerListLoaded");
        c5.userAgent = userAgent;
        c5.outputClass = JSONArray.class;
        c5.outputError = true;
        c5.request();
    }

    /**
     * Replaces the post list and redraws without opening a popup.
     */
    public void mediaServerListLoaded(JSONArray response, String error) {
        if (error == null) {
            serverMediaData = maGson.fromJson(response.toString(), ArrayList.class);
            drawMedias(false);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("リスト取得エラー");
            builder.setNegativeButton("閉じる", null);
            builder.create().show();
        }
    }

    /**
     * The id goes into option as a String so it compares equal to the stored "upload" values,
     * which are Strings too. deleteFromDevice tells the callback to remove the device record as
     * well.
     */
    private void media_server_delete(int id, boolean deleteFromDevice) {
        upload_indicator(true);

        String url = String.format("%sskiing_pictures_api/delete/%d.json", chalkUrl, id);

        Connect5Class c5 = new Connect5Class(url, mFragment, "mediaServerDeleteLoaded");
        c5.inputCookie = true;
        c5.userAgent = userAgent;
        c5.outputClass = JSONObject.class;
        c5.outputError = true;
        HashMap hmap = new HashMap();
        hmap.put("id", String.valueOf(id));
        hmap.put("delete", deleteFromDevice);
        c5.option = hmap;
        c5.request();
    }

    public void mediaServerDeleteLoaded(JSONObject response, Object option, String error) {
        upload_indicator(false);

        // An error or an unsuccessful reply only shows the failure dialog. apply() updates the
        // in-memory preferences at once, so delete_media below reads the list just written.
        HashMap hmap = (HashMap) option;
        HashMap hm = (error == null) ? mhGson.fromJson(response.toString(), HashMap.class) : null;
        String resultTitle = "公開停止できませんでした";
        if (hm != null && Boolean.TRUE.equals(hm.get("success"))) {
            // The local record published under this id loses its "upload" key.
            ArrayList pictures = maGson.fromJson(mPreferences.getString("pictures", "[]"), ArrayList.class);
            for (Object o : pictures) {
                if (hmap.get("id").equals(((HashMap) o).get("upload"))) {
                    ((HashMap) o).remove("upload");
                }
            }
            mEditor.putString("pictures", mGson.toJson(pictures));
            mEditor.apply();
            if ((boolean) hmap.get("delete")) {
                delete_media();
            }
            if (mediaPopupWindow != null) {
                mediaPopupWindow.dismiss();
                mediaPopupWindow = null;
            }
            branchMedias(false);
            resultTitle = "公開停止しました";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(resultTitle);
        builder.setNegativeButton("閉じる", null);
        builder.create().show();
    }

    /**
     * option is {info: the uploaded record, list: the remaining bulk list or absent}.
     */
    public void mediaUploadLoaded(JSONObject response, Object option, String error) {
        // A failure at any step of a bulk upload ends the chain there and reports failure.
        HashMap hmap = (HashMap) option;
        HashMap info = (HashMap) hmap.get("info");
        ArrayList list = (ArrayList) hmap.get("list");
        HashMap hm = (error == null) ? mhGson.fromJson(response.toString(), HashMap.class) : null;
        boolean success = hm != null && Boolean.TRUE.equals(hm.get("success"));
        if (success) {
            // The server id is kept as a String, matched to the stored record by "date".
            String id = String.valueOf(((HashMap) hm.get("data")).get("id"));
            ArrayList pictures = maGson.fromJson(mPreferences.getString("pictures", "[]"), ArrayList.class);
            for (Object o : pictures) {
                if (info.get("date").equals(((HashMap) o).get("date"))) {
                    ((HashMap) o).put("upload", id);
                }
            }
            mEditor.putString("pictures", mGson.toJson(pictures));
            mEditor.apply();

            // A bulk upload continues with the next record; the indicator stays up.
            int next = (list != null) ? list.indexOf(info) + 1 : 0;
            // indexOf runs before info gains its upload id. In a bulk upload info is the list
            // element itself, so the list sees this change too.
            info.put("upload", id);
            if (list != null && next < list.size()) {
                media_upload1((HashMap) list.get(next), list);
                return;
            }
        }
        upload_indicator(false);
        if (mediaPopupWindow != null) {
            mediaPopupWindow.dismiss();
            mediaPopupWindow = null;
        }
        branchMedias(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(success ? "公開しました" : "公開できませんでした");
        builder.setNegativeButton("閉じる", null);
        builder.create().show();
    }

    /**
     * Downloads the full image with the WebView cookies into one cache file and shows it.
     */
    private class MediaDownloadTask extends AsyncTask<String, Void, String> {
        /**
         * Every download overwrites the same cache file; an IOException returns null and nothing
         * is shown.
         */
        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(url.getHost()));
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setInstanceFollowRedirects(true);
                File file = new File(mActivity.getCacheDir(), "ski_media.jpg");
                FileUtils.copyInputStreamToFile(connection.getInputStream(), file);
                return file.getPath();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (path != null) {
                popImageView(path);
            }
        }
    }
}
