/*
 * Robolectric tests of the ski map screen reached from the assistant tab, covering resort choice,
 * the day calendar with its run polylines and route pins, location recording through
 * SkiPlotLocationService, photo and video posts with their popup, publishing to and withdrawing
 * from the test server, another user's posts, and the offline tile map. State passes through the
 * "ski" SharedPreferences, which the tests both seed (plot.<yyyyMMdd> arrays and plot.list) and
 * read back, and through statics such as SkiMapFragment.mediaPopupWindow and MainActivity.tileUrl.
 * The private helpers act as a user would, opening the map, picking popup items, answering dialogs
 * by title and reporting device fixes, and each idles the main looper so that posted work has run
 * before the next assertion.
 */
package melsara.android.chalk.mainlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/** Ski map, recording, posts, publishing, offline map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class SkiTest {
    /**
     * This is the title of the resort marker used throughout; tapping its info window selects that
     * resort.
     */
    private static final String APPI = "安比高原スキー場";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the app itself writes; tests seed logs here and read back
     * plots, posts and flags.
     */
    private final SharedPreferences ski = app.getSharedPreferences("ski", Context.MODE_PRIVATE);
    /**
     * Today's date in the yyyyMMdd form used by the plot.<day> keys; a recording made during a
     * test is stored under this key.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @Before
    public void setUp() {
        // The shared reset runs on both sides of every test, so the preferences seeded here do not
        // reach the next test.
        TestSupport.fresh();
    }

    @After
    public void tearDown() {
        TestSupport.fresh();
    }

    /** Assistant tab → ski button: the map screen's GoogleMap once it is ready. */
    private static GoogleMap openMap(MainActivity activity) {
        // The ski button sits on the assistant tab, so the tab is opened and its transaction is
        // run first.
        activity.findViewById(R.id.assistantTab).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.skiImageButton).performClick();
        ShadowLooper.idleMainLooper();
        return map(activity);
    }

    private static GoogleMap map(MainActivity activity) {
        // A one-element array lets the async callback hand the map out of the lambda; waitFor
        // polls until getMapAsync has delivered it.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView2)).getMapAsync(m -> map[0] = m);
        TestSupport.waitFor(() -> map[0] != null);
        return map[0];
    }

    private static Marker marker(GoogleMap map, String title) {
        // This returns the first marker with exactly that title; if none matches, the test fails
        // instead of getting null.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title);
    }

    /** The options menu as the action bar builds it, then a tap on one of its items. */
    private static void menu(MainActivity activity, int id) {
        // A fresh RoboMenu is filled through onCreatePanelMenu on each call, so the item found by
        // id is the one the activity builds now; onMenuItemSelected then runs the activity's
        // handler for it.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view, then the item of its popup menu with that title. */
    private static void choose(MainActivity activity, int viewId, String title) {
        activity.findViewById(viewId).performClick();
        // Only the most recent popup menu is searched, so the click just made must be the one that
        // opened it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // The item listener is called directly, as a real tap on the item would call it.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private static void answer(String title, int button) {
        // This finds the dialog with that title, presses the given DialogInterface button and then
        // runs whatever the press posts.
        TestSupport.dialog(title).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title(MainActivity activity) {
        return activity.getTitle().toString();
    }

    /** The device reports where it is (time in ms). */
    private void move(double lat, double lng, double alt, long time) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is sent on the fused provider when the manager lists one, and on GPS otherwise.
        String provider = manager.getAllProviders().contains(LocationManager.FUSED_PROVIDER) ? LocationManager.FUSED_PROVIDER : LocationManager.GPS_PROVIDER;
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAltitude(alt);
        l.setTime(time);
        // Elapsed realtime is derived from the same millisecond value (1 ms = 1,000,000 ns), so
        // fixes keep the same spacing on both clocks; for example, time 5000 gives 5,000,000,000
        // ns.
        l.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf(manager).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    private static String plot(double lat, double alt, String time) {
        // This builds one log point in the form the tests store: longitude is fixed at 140.97, and
        // the date string has the form yyyy-MM-dd HH:mm:ss.SS. Doubles are printed through %s, so
        // an altitude of 1000 appears as 1000.0.
        return String.format("{\"latitude\":%s,\"longitude\":140.97,\"altitude\":%s,\"date\":\"%s\"}", lat, alt, time);
    }

    /** A day's log kept on the device earlier: a climb, then a run down over 3 points. */
    private void keptLog(String day, String date) {
        // The five points lie 0.001° apart northward, at 1000, 1000, 990, 980 and 970 m, stamped
        // 10:00:00, :05, :10, :20 and :25. plot.list names the single day as an object with a date
        // key.
        ski.edit().putString("plot." + day, "[" + plot(39.989, 1000, date + " 10:00:00.00") + "," + plot(39.990, 1000, date + " 10:00:05.00")
                + "," + plot(39.991, 990, date + " 10:00:10.00") + "," + plot(39.992, 980, date + " 10:00:20.00")
                + "," + plot(39.993, 970, date + " 10:00:25.00") + "]")
                .putString("plot.list", "[{\"date\":\"" + day + "\"}]").commit();
    }

    private static byte[] jpeg() throws Exception {
        // A blank 32×24 RGB image is encoded to JPEG with the JDK's ImageIO, which gives real JPEG
        // bytes without Android's bitmap encoder.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void mapShowsResortsDaysPinsAndItsMenu() throws Exception {
        // The log for 10 January 2026 is seeded before launch, so the calendar has a kept day to
        // offer.
        keptLog("20260110", "2026-01-10");
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        GoogleMap map = openMap(activity);
        assertEquals("スキー", title(activity));
        assertEquals(View.GONE, MainActivity.getBotomNavigation().getVisibility());
        assertEquals(1, map.getMarkers().size());  // the develop resorts are hidden
        assertEquals(1, map.getTileOverlays().size());  // online tiles

        // a resort chosen from its info window: its name as title, its area drawn, the camera on it
        map.tapInfoWindow(marker(map, APPI));
        assertEquals(APPI, title(activity));
        assertEquals(1, map.getPolygons().size());
        assertEquals(0, map.getMarkers().size());
        // Selecting APPI stores 1 under selected_resort.
        assertEquals(1, ski.getInt("selected_resort", 0));

        // observe mode forgets the resort; ski mode again shows the resorts
        activity.findViewById(R.id.purposeObserveToggleButton).performClick();
        // The title switches to 観光, and selected_resort is removed from the preferences, not
        // merely zeroed.
        assertEquals("観光", title(activity));
        assertFalse(ski.contains("selected_resort"));
        activity.findViewById(R.id.purposeSkiToggleButton).performClick();
        assertEquals(APPI, title(activity));

        // the day calendar: the kept day, then all days; its run down is drawn (red) with a pin giving its figures
        Button day = activity.findViewById(R.id.dayButton);
        // Before any day is picked, the button shows today's date in the yyyy年MM月dd日 form and no
        // polyline is drawn.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()), day.getText().toString());
        assertEquals(0, map.getPolylines().size());
        day.performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        calendar.findViewById(R.id.calendarButton).performClick();  // no day picked yet: the calendar stays
        assertTrue(calendar.isShowing());
        ((MaterialCalendarView) calendar.findViewById(R.id.calendarView)).setSelectedDate(CalendarDay.from(2026, 0, 10));
        // The date selected above is built with month 0, which the button then shows as 01, so the
        // kept day 20260110 is the one picked.
        calendar.findViewById(R.id.calendarButton).performClick();
        assertEquals("2026年01月10日", day.getText().toString());
        assertEquals(1, map.getPolylines().size());
        choose(activity, R.id.pinButton, "経路ピンを表示する");
        // The route pin is the last marker added, so it is read from the end of the list.
        Marker pin = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("10:00:10-10:00:25", pin.getTitle());
        // The figures match the stretch from 990 m at 10:00:10 to 970 m at 10:00:25. Here 0.002°
        // of latitude is about 222.4 m, which with the 20 m drop gives 223.3 m. Covering 223.3 m
        // in 15 s is 53.6 km/h, and the last 5 s step, about 111.7 m, gives the top speed of 80.4
        // km/h.
        assertEquals("直線距離:223.3m\n移動距離:223.3m\n高低差:20.0m\n平均速度:53.6km/h\n最高速度:80.4km/h", pin.getSnippet());
        // a run ended by a climb keeps its last plots when a small step down and another climb follow
        StringBuilder log = new StringBuilder("[");
        // Each pair is an altitude and the seconds past 10:00; latitude grows by 0.0001° per
        // second. The altitudes fall from 1000 to 980, climb to 990, dip 2 m to 988, then climb to
        // 1000.
        double[][] steps = {{1000, 0}, {990, 5}, {980, 10}, {985, 15}, {990, 30}, {988, 35}, {995, 40}, {1000, 55}};
        // The JSON array is built by hand: a comma goes before every point except the first, since
        // the buffer already holds "[". Seconds are zero-padded, as in 10:00:05.00.
        for (double[] p : steps) log.append(log.length() > 1 ? "," : "").append(plot(39.99 + p[1] / 10000, p[0], String.format("2026-01-11 10:00:%02d.00", (int) p[1])));
        ski.edit().putString("plot.20260111", log + "]").commit();
        day.performClick();
        calendar = ShadowDialog.getLatestDialog();
        ((MaterialCalendarView) calendar.findViewById(R.id.calendarView)).setSelectedDate(CalendarDay.from(2026, 0, 11));
        calendar.findViewById(R.id.calendarButton).performClick();
        // The pin menu is not picked again here, yet the new day still gets a pin, and the last
        // marker covers only 10:00:05 to 10:00:10.
        assertEquals(1, map.getPolylines().size());
        assertEquals("10:00:05-10:00:10", map.getMarkers().get(map.getMarkers().size() - 1).getTitle());
        day.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alldaysButton).performClick();
        // With all days chosen, the button reads All Days and the map still shows one polyline.
        assertEquals("All Days", day.getText().toString());
        assertEquals(1, map.getPolylines().size());

        // app info and the map's copyright
        choose(activity, R.id.appiButton, "APPI SKI Ranking");
        assertTrue(TestSupport.shown(activity) instanceof CommonWebFragment);
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        // A new GoogleMap is fetched after coming back from the web page, instead of reusing the
        // earlier one.
        map = map(activity);
        activity.findViewById(R.id.copyrightButton).performClick();
        assertEquals("https://www.openstreetmap.org/copyright", shadowOf(activity).getNextStartedActivity().getDataString());

        // the options menu: developer mode shows the develop resorts once the map opens again
        menu(activity, R.id.ski_develop);
        // A positive answer to the dialog titled 開発者モードOFF stores developer_mode as true, and the
        // change shows only after the map is opened again.
        answer("開発者モードOFF", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ski.getBoolean("developer_mode", false));
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, MainActivity.getBotomNavigation().getVisibility());
        map = openMap(activity);
        // With developer mode on, four resort markers show where there was one before.
        assertEquals(4, map.getMarkers().size());
    }

    @Test
    public void recordingSavesTheDaysPlotsInsideTheResortAndDrawsThem() throws Exception {
        // Fine location is granted before launch, so the app already holds it when recording
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ski.edit().putString("plot.list", "[\"20260110\"]").commit();  // a day kept by an earlier version: a plain date
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        GoogleMap map = openMap(activity);
        Button record = activity.findViewById(R.id.recordButton);
        assertEquals("停止中", record.getText().toString());
        record.performClick();
        // In ski mode with no resort selected, the record tap is refused by this dialog.
        answer("スキーモードでスキー場が未選択です。", DialogInterface.BUTTON_NEGATIVE);

        map.tapInfoWindow(marker(map, APPI));
        record.performClick();
        // Once a resort is chosen, a battery-restriction notice still comes first; answering it
        // negatively leaves recording on, as the 記録中 label shows.
        answer("アプリのバッテリー使用量に制限があります。", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("記録中", record.getText().toString());
        // The started intent carries an interval extra of 1000. Robolectric does not run started
        // services by itself, so the test builds the service from that intent and delivers the
        // start command.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(1000, started.getIntExtra("interval", 0));
        ServiceController<SkiPlotLocationService> service = Robolectric.buildService(SkiPlotLocationService.class, started).create().startCommand(0, 1);
        service.get().onStartCommand(null, 0, 2);  // the system restarts the sticky service without its intent

        long now = System.currentTimeMillis();
        move(39.990, 140.97, 1000, now);
        move(39.991, 140.97, 990, now + 5000);
        move(39.995, 141.5, 500, now + 8000);  // outside the resort: not kept
        move(39.992, 140.97, 980, now + 10000);
        // Only the three in-resort fixes reach plot.<today>, and plot.list now holds two entries:
        // the old plain-date day and today.
        assertEquals(3, new org.json.JSONArray(ski.getString("plot." + today, "[]")).length());
        assertEquals(2, new org.json.JSONArray(ski.getString("plot.list", null)).length());
        // The polyline appears while fixes arrive, without choosing a day in the calendar.
        assertEquals(1, map.getPolylines().size());  // the run down, drawn as it comes

        record.performClick();
        assertEquals("停止中", record.getText().toString());
        // Stopping records a stopService for SkiPlotLocationService; destroy() then runs the
        // service's onDestroy, as the system would after that stop.
        assertEquals(SkiPlotLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        move(39.993, 140.97, 970, now + 15000);
        // The count stays at three, so the fix sent after stopping is not kept.
        assertEquals(3, new org.json.JSONArray(ski.getString("plot." + today, "[]")).length());
    }

    /** Media button → the post screen, a photo from the camera, the text → the marker and its popup. */
    private SkiInputFragment startPost(MainActivity activity) {
        activity.findViewById(R.id.mediaButton).performClick();
        ShadowLooper.idleMainLooper();
        // After the media tap, this fix at 39.990 N, 140.97 E, inside APPI, is what lets the post
        // screen open; the new post later sits at this latitude.
        move(39.990, 140.97, 900, System.currentTimeMillis());
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof SkiInputFragment);
        return (SkiInputFragment) TestSupport.shown(activity);
    }

    private static void photo(MainActivity activity, int button, byte[] jpeg) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // For the camera button, the output URI the app placed in the capture intent is used; for
        // any other button, the result carries a content URI chosen here.
        Uri uri = button == R.id.inputCameraButton ? asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : Uri.parse("content://media/external/images/media/77");
        // The URI is backed by the JPEG bytes before the result is delivered, so the app can read
        // the image while it handles RESULT_OK.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    private static void post(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.contentEditText)).setText(text);
        activity.findViewById(R.id.inputPostButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static PopupWindow popup() {
        // The map fragment keeps the media popup in a static field; the test reads it there and
        // fails if the field is null.
        PopupWindow popup = SkiMapFragment.mediaPopupWindow;
        assertNotNull(popup);
        return popup;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the media store's preview is decoded by ImageDecoder
    public void postsAreSavedWithTheirPlaceShownAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ResolveInfo recognizer = new ResolveInfo();  // the device's speech recognition service
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        // Registering a recognition service for the service intent lets the app find a speech
        // recognizer on the device.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        TestSupport.signedIn(TestSupport.USER1, "password1");
        // as TestSupport.launch, keeping the controller to leave the screen and come back
        org.robolectric.android.controller.ActivityController<jp.co.melsara.appidesign.ChalkMainActivity> hub = Robolectric.buildActivity(jp.co.melsara.appidesign.ChalkMainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowLooper.idleMainLooper();
        // The launch intent resolves to ChalkMainActivity, which is used here as the MainActivity
        // under test.
        MainActivity activity = hub.get();
        GoogleMap map = openMap(activity);
        activity.findViewById(R.id.mediaButton).performClick();
        // Posting media without a chosen resort is refused with the same dialog that recording
        // shows.
        answer("スキーモードでスキー場が未選択です。", DialogInterface.BUTTON_NEGATIVE);
        map.tapInfoWindow(marker(map, APPI));

        // a point outside the resort is refused
        activity.findViewById(R.id.mediaButton).performClick();
        ShadowLooper.idleMainLooper();
        move(35.0, 135.0, 10, System.currentTimeMillis());
        // A fix at 35.0 N, 135.0 E lies outside APPI, so the post screen is refused.
        answer("スキーモードでエリア範囲外です。", DialogInterface.BUTTON_NEGATIVE);

        // a photo from the camera and dictated text
        startPost(activity);
        assertEquals(View.GONE, MainActivity.getBotomNavigation().getVisibility());
        photo(activity, R.id.inputCameraButton, jpeg());
        assertTrue(activity.findViewById(R.id.inputPostButton).isEnabled());  // a photo alone can be posted
        activity.findViewById(R.id.inputImageDeleteButton).performClick();
        assertFalse(activity.findViewById(R.id.inputPostButton).isEnabled());  // nothing left to post
        photo(activity, R.id.inputCameraButton, jpeg());
        // Tapping the mic area starts dictation; the recognizer it creates is kept, so it can be
        // compared after pause and resume.
        activity.findViewById(R.id.inputMicLayout).performClick();
        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        hub.pause().resume();  // leaving the screen and coming back
        // The looper is idled through 200 ms of time, so anything posted up to that delay on
        // resume has run before the check.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(listening != ShadowSpeechRecognizer.getLatestSpeechRecognizer());  // dictation listens again
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("しんせつ")));
        // The partial result is delivered to the newest recognizer, the one created after resume.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(partial);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.inputClearButton).performClick();  // the words heard so far go; the next ones are written whole
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("新雪です")));
        // Only the final result's text should reach the post, because the partial words were
        // cleared before it arrived.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.inputPostButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof SkiMapFragment);
        map = map(activity);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        // The marker sits at the latitude of the fix sent in startPost, to within 1e-9.
        assertEquals(39.990, marker.getPosition().latitude, 1e-9);
        // Posts are kept as a JSON array under pictures; each has a comment and a contents array
        // whose first item's data field names a file under files/ski.
        org.json.JSONObject saved = new org.json.JSONArray(ski.getString("pictures", null)).getJSONObject(0);
        assertEquals("新雪です", saved.getString("comment"));
        assertTrue(new File(app.getFilesDir(), "ski/" + saved.getJSONArray("contents").getJSONObject(0).getString("data")).exists());

        // its popup shows the text and the photo; delete removes the post and its file
        map.tapMarker(marker);
        View content = popup().getContentView();
        assertEquals("新雪です", ((TextView) content.findViewById(R.id.contentEditText)).getText().toString());
        assertNotNull(((android.widget.ImageView) content.findViewById(R.id.contentImageView)).getDrawable());
        content.findViewById(R.id.deleteButton).performClick();
        answer("デバイスから削除しますか？", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, map.getMarkers().size());
        // After deletion the key still exists and holds an empty array.
        assertEquals("[]", ski.getString("pictures", null));
        assertFalse(new File(app.getFilesDir(), "ski/" + saved.getJSONArray("contents").getJSONObject(0).getString("data")).exists());

        // a video: the device's media store gives its preview, the saved copy its thumbnail; the popup plays it
        startPost(activity);
        activity.findViewById(R.id.inputVideoButton).performClick();  // no preview from the media store yet: nothing attached
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertFalse(activity.findViewById(R.id.inputPostButton).isEnabled());
        // This writes the still image that MediaStoreFake returns for every preview, then
        // registers that provider under the media authority.
        java.nio.file.Files.write(new File(app.getCacheDir(), "still.jpg").toPath(), jpeg());
        Robolectric.buildContentProvider(MediaStoreFake.class).create("media");
        activity.findViewById(R.id.inputVideoButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, asked.intent.getAction());
        Uri video = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture URI serves four bytes as the video; the size, length and frame for the saved
        // copy are set through ShadowMediaMetadataRetriever below.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(video, () -> new ByteArrayInputStream(new byte[]{0, 0, 0, 24}));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        // The loop runs twice, for the current second and the next, so the copy's name is covered
        // even if the clock ticks over before it is saved.
        for (long at = System.currentTimeMillis(), s = at; s <= at + 1000; s += 1000) {  // the copy is named after the second it is saved in
            String copy = new File(app.getFilesDir(), "ski/video" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(s)) + "-0.mp4").getPath();
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(copy, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(copy, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(copy, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
            // The frame is registered at 500000 µs, which is half of the 1000 ms duration.
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(copy, 500000, android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888));
        }
        post(activity, "動画です");
        // Index 0 is used again because the earlier post was deleted and this video is now the
        // only post.
        saved = new org.json.JSONArray(ski.getString("pictures", null)).getJSONObject(0);
        map = map(activity);
        map.tapMarker(map.getMarkers().get(0));
        popup().getContentView().findViewById(R.id.showContentButton).performClick();
        // The play button opens a second popup whose first child is a VideoView; its URI must be
        // the path of the saved copy.
        VideoView played = (VideoView) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        assertEquals(new File(app.getFilesDir(), "ski/" + saved.getJSONArray("contents").getJSONObject(0).getString("data")).getPath(),
                shadowOf(played).getVideoURIString());
    }

    /** The device's media store: the preview of any item is one still picture. */
    public static final class MediaStoreFake extends android.content.ContentProvider {
        @Override
        public android.content.res.AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws java.io.FileNotFoundException {
            // Every URI and MIME filter gets the same read-only descriptor over the whole of
            // cache/still.jpg. That file must be written before any preview is requested, or the
            // open throws FileNotFoundException.
            File still = new File(getContext().getCacheDir(), "still.jpg");
            return new android.content.res.AssetFileDescriptor(android.os.ParcelFileDescriptor.open(still, android.os.ParcelFileDescriptor.MODE_READ_ONLY), 0, still.length());
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            // Inserts store nothing; the returned row URI is the given URI with /1 appended.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as ready as soon as it is created.
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // No rows are ever served, so every query answers null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Since nothing is stored, both delete and update report zero rows changed.
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

    }

    @Test
    public void logsAndPostsArePublishedAndUnpublished() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = TestSupport.launch();
        // The user signs in through the login screen rather than from a preset session, and the
        // welcome dialog is closed afterwards.
        TestSupport.tapRow(TestSupport.openLogin(activity), 0);
        TestSupport.typeAndLogin(activity, TestSupport.USER1, "password1");
        answer("山田太郎でログインしました", DialogInterface.BUTTON_NEGATIVE);
        // Today's log is seeded after login, so the map opened next has a day to publish.
        keptLog(today, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        GoogleMap map = openMap(activity);
        map.tapInfoWindow(marker(map, APPI));

        // the day's log: published, then unpublished
        choose(activity, R.id.shareButton, "滑走ログの公開");
        // The question's title carries today's date in the yyyy年MM月dd日 form.
        answer(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()) + "の滑走ログを公開しますか？", DialogInterface.BUTTON_POSITIVE);
        answer("公開しました", DialogInterface.BUTTON_NEGATIVE);
        // Publishing records the server's id under upload on the day's plot.list entry, and
        // unpublishing later removes that key.
        String logId = new org.json.JSONArray(ski.getString("plot.list", null)).getJSONObject(0).getString("upload");
        choose(activity, R.id.shareButton, "滑走ログの公開停止");
        answer("公開中の" + new SimpleDateFormat("yyyy年MM月dd日").format(new Date()) + "の滑走ログを公開停止しますか？", DialogInterface.BUTTON_POSITIVE);
        // Unpublishing asks for confirmation twice before it reaches the server.
        answer("本当に公開停止しますか？", DialogInterface.BUTTON_POSITIVE);
        answer("公開停止しました", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new org.json.JSONArray(ski.getString("plot.list", null)).getJSONObject(0).has("upload"));

        // two posts, published together; one unpublished from its popup
        startPost(activity);
        photo(activity, R.id.inputPictureButton, jpeg());
        post(activity, "頂上です");
        startPost(activity);
        // The second post has text only, with no photo attached.
        post(activity, "混んでいます");
        // The share menu names the number of unpublished posts, which is two here.
        choose(activity, R.id.shareButton, "未公開投稿2件の公開");
        answer("本当に公開しますか？", DialogInterface.BUTTON_POSITIVE);
        answer("公開しました", DialogInterface.BUTTON_NEGATIVE);
        // A session of the second test user reads the first user's public posts through the API,
        // from another account.
        String sato = TestSupport.session(TestSupport.USER2, "password2");
        org.json.JSONArray posts = new org.json.JSONArray(TestSupport.get(TestSupport.server().url() + "skiing_pictures_api/index.json?user_id=00000000-0000-0000-0000-000000000001", sato));
        assertEquals(2, posts.length());
        assertEquals("頂上です", posts.getJSONObject(0).getString("comment"));
        assertEquals(APPI, posts.getJSONObject(0).getString("place"));
        // The first post carries its one picture, while the text-only post carries none.
        assertEquals(1, posts.getJSONObject(0).getJSONArray("pictures").length());
        assertEquals(0, posts.getJSONObject(1).getJSONArray("pictures").length());

        map = map(activity);
        // The last marker is the text-only post, which has nothing to play.
        map.tapMarker(map.getMarkers().get(map.getMarkers().size() - 1));
        assertEquals(View.INVISIBLE, popup().getContentView().findViewById(R.id.showContentButton).getVisibility());  // text only: nothing to play
        // For a published post, the upload button in the popup withdraws it.
        popup().getContentView().findViewById(R.id.uploadButton).performClick();
        answer("公開停止しますか？", DialogInterface.BUTTON_POSITIVE);
        answer("公開停止しました", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, new org.json.JSONArray(TestSupport.get(TestSupport.server().url() + "skiing_pictures_api/index.json?user_id=00000000-0000-0000-0000-000000000001", sato)).length());

        // published posts of everyone on the map: the seeded ones of 佐藤花子 and mine
        choose(activity, R.id.serverMediaButton, "公開された投稿(地図)");
        // Markers from the server arrive asynchronously, so the test waits until three are
        // present.
        TestSupport.waitFor(() -> map(activity).getMarkers().size() == 3);
        map = map(activity);
        map.tapMarker(marker(map, APPI));
        // The marker titled APPI here is a post from the second test user, whose name appears in
        // the user field.
        assertEquals("佐藤花子", ((TextView) popup().getContentView().findViewById(R.id.userTextView)).getText().toString());

        // and in the timeline page, whose address has "//" before its one segment
        choose(activity, R.id.serverMediaButton, "公開された投稿(タイムライン)");
        String timeline = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(TestSupport.server().url() + "/skiing_pictures", timeline);
        // The timeline URL is fetched with the second user's session, and the HTML must contain
        // the first post's text.
        assertTrue(TestSupport.get(timeline, sato).contains("<p>頂上です</p>"));
    }

    @Test
    public void anotherUsersPostsAndTheDebugListOfLogs() throws Exception {
        // 佐藤花子's device has published a whole day's log
        String sato = TestSupport.session(TestSupport.USER2, "password2");
        // The form body uses URL-encoded data[...] keys: type All, place x, created 2026-01-05
        // 09:00:00.00, and a one-point log as data.
        String body = "data%5Btype%5D=All&data%5Bplace%5D=x&data%5Bcreated%5D=2026-01-05+09%3A00%3A00.00&data%5Bdata%5D="
                + java.net.URLEncoder.encode("[" + plot(39.99, 1000, "2026-01-05 09:00:00.00") + "]", "UTF-8");
        String added = TestSupport.send(HttpRequest.newBuilder(URI.create(TestSupport.server().url() + "skiing_logs_api/add.json"))
                .header("Cookie", sato).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))).body();
        // The server's reply carries the new log's id under data.id, which is later typed into the
        // debug dialog.
        String id = new org.json.JSONObject(added).getJSONObject("data").getString("id");

        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        ListView talks = activity.findViewById(R.id.listView);
        // There are two talk rows; the loop keeps the one whose title is the second user's name.
        TestSupport.waitFor(() -> talks.getChildCount() == 2);
        View row = null;
        for (int i = 0; i < talks.getChildCount(); i++) {
            if (((TextView) talks.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString().equals("佐藤花子")) row = talks.getChildAt(i);
        }
        // Tapping that row's picture opens a popup menu, and its posts-on-the-map item is picked
        // by title.
        row.findViewById(R.id.pictureImageView).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals("公開された投稿(地図)")) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        ShadowLooper.idleMainLooper();
        GoogleMap map = map(activity);
        assertEquals("佐藤花子の投稿", title(activity));
        // When viewing another user's posts, the title ends in の投稿 and the record button is
        // hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        // Markers load from the server, so the test waits for both of them.
        TestSupport.waitFor(() -> map.getMarkers().size() == 2);
        map.tapMarker(marker(map, APPI));
        View content = popup().getContentView();
        assertEquals("新雪でした", ((TextView) content.findViewById(R.id.contentEditText)).getText().toString());
        // On another user's post, the popup shows neither the publish button nor the play button.
        assertEquals(View.INVISIBLE, content.findViewById(R.id.uploadButton).getVisibility());
        assertEquals(View.INVISIBLE, content.findViewById(R.id.showContentButton).getVisibility());

        // her video plays from the server
        map.tapMarker(marker(map, "観光"));
        content = popup().getContentView();
        assertEquals("リフトから", ((TextView) content.findViewById(R.id.contentEditText)).getText().toString());
        content.findViewById(R.id.showContentButton).performClick();
        VideoView video = (VideoView) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        // The video plays straight from the server's file endpoint rather than from a local copy.
        assertEquals(TestSupport.server().url() + "skiing_pictures_api/file/2/1", shadowOf(video).getVideoURIString());

        // the debug list: her log by its id joins my days as another's
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        openMap(activity);
        // The debug item of the options menu opens a dialog that asks for a log id.
        menu(activity, R.id.ski_debug);
        AlertDialog ask = TestSupport.dialog("解析用移動ログダウンロード");
        ((EditText) shadowOf(ask).getView()).setText(id);
        // The dialog's view is an EditText; the log id is typed into it before the positive button
        // is pressed.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer("追加しました。", DialogInterface.BUTTON_NEGATIVE);
        // The downloaded log becomes the first plot.list entry, dated from its created field and
        // marked with the id under others; its single point is stored under plot.20260105.
        org.json.JSONObject day = new org.json.JSONArray(ski.getString("plot.list", null)).getJSONObject(0);
        assertEquals("20260105", day.getString("date"));
        assertEquals(id, day.getString("others"));
        assertEquals(1, new org.json.JSONArray(ski.getString("plot.20260105", null)).length());
    }

    @Test
    public void offlineMapIsDownloadedUsedAndDeleted() throws Exception {
        // Developer mode is seeded before launch, so the develop resorts are on the map.
        ski.edit().putBoolean("developer_mode", true).commit();
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        GoogleMap map = openMap(activity);
        activity.findViewById(R.id.networkButton).performClick();
        // Without a resort selected, the network button only asks the user to choose one.
        answer("スキー場を選択してください。", DialogInterface.BUTTON_NEGATIVE);

        // online tiles come from the tile server and are cached
        Tile online = map.getTileOverlays().get(0).getTileProvider().getTile(14, 10, 5);
        // Tiles are requested as getTile(x, y, zoom); here x is 14, y is 10 and zoom is 5, and the
        // data comes from the tile server.
        assertTrue(online.data.length > 0);
        // The cache is written in the background under osm_cache/zoom/x/y.png, which here is
        // 5/14/10.png, so the test waits for the file.
        TestSupport.waitFor(() -> new File(app.getCacheDir(), "osm_cache/5/14/10.png").exists());
        // a tile whose cache file cannot be written is still shown
        assertTrue(new File(app.getCacheDir(), "osm_cache/6").mkdirs() && new File(app.getCacheDir(), "osm_cache/6/28").createNewFile());
        // A plain file at osm_cache/6/28 takes the place of the directory that tile x 28, y 12 at
        // zoom 6 would be cached in, so its cache write cannot succeed, yet the tile data still
        // comes back.
        assertTrue(map.getTileOverlays().get(0).getTileProvider().getTile(28, 12, 6).data.length > 0);
        TestSupport.settle();
        // The Exception preferences hold no StackTrace entry after the failed cache write.
        assertFalse(app.getSharedPreferences("Exception", Context.MODE_PRIVATE).contains("StackTrace"));

        map.tapInfoWindow(marker(map, "Example Lab(株)"));
        // the tile server breaks off its answer: no part of a tile is kept, the map stays online
        File dir = new File(app.getFilesDir(), "ski_map/2");
        // The tile URL is a static on MainActivity; it is saved here and restored in finally, so
        // the rest of the test uses the real tile server again.
        String tiles = MainActivity.tileUrl;
        // A server on a free loopback port with a backlog of one plays the broken tile server.
        try (java.net.ServerSocket broken = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (java.net.Socket s = broken.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    // It answers 200 with chunked encoding, announces a chunk of 0x400 bytes,
                    // sends only three, then closes, so the body ends early.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPNG".getBytes());
                } catch (java.io.IOException ignored) {
                }
            }).start();
            MainActivity.tileUrl = "http://127.0.0.1:" + broken.getLocalPort() + "/";
            choose(activity, R.id.networkButton, "オフライン地図");
            answer("地図をダウンロードしますか？", DialogInterface.BUTTON_POSITIVE);
            TestSupport.settle();
        } finally {
            MainActivity.tileUrl = tiles;
        }
        // After the broken download, the resort's directory holds no files.
        assertEquals(0, org.apache.commons.io.FileUtils.listFiles(dir, null, true).size());
        assertFalse(app.getSharedPreferences("Exception", Context.MODE_PRIVATE).contains("StackTrace"));
        choose(activity, R.id.networkButton, "オフライン地図");
        answer("地図をダウンロードしますか？", DialogInterface.BUTTON_POSITIVE);
        // The network flag turning false marks the finished download; after that, 40 files sit
        // under the resort's directory.
        TestSupport.waitFor(() -> !ski.getBoolean("network", true));
        assertEquals(40, org.apache.commons.io.FileUtils.listFiles(dir, null, true).size());
        TileOverlay offline = map.getTileOverlays().get(map.getTileOverlays().size() - 1);
        // The base map type is NONE, so only the offline overlay draws.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        // Tile x 14, y 10 at zoom 5 is not among the downloaded tiles and gives NO_TILE, while x
        // 28, y 12 at zoom 5 is present.
        assertTrue(offline.getTileProvider().getTile(14, 10, 5) == com.google.android.gms.maps.model.TileProvider.NO_TILE);
        assertTrue(offline.getTileProvider().getTile(28, 12, 5).data.length > 0);

        choose(activity, R.id.networkButton, "オンライン地図");
        // Switching between online and offline only flips the network flag; the downloaded files
        // stay in place until 地図削除.
        assertTrue(ski.getBoolean("network", false));
        choose(activity, R.id.networkButton, "オフライン地図");
        assertFalse(ski.getBoolean("network", true));
        choose(activity, R.id.networkButton, "地図削除");
        answer("ダウンロード済みの地図を削除しますか？", DialogInterface.BUTTON_POSITIVE);
        // After deletion, the directory holds no files.
        assertEquals(0, org.apache.commons.io.FileUtils.listFiles(dir, null, true).size());

        // observe mode has no resort: the map opens online again
        activity.findViewById(R.id.purposeObserveToggleButton).performClick();
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        map = openMap(activity);
        // Observe mode leaves no resort, so reopening the map turns the network flag back on and
        // leaves a single overlay.
        assertTrue(ski.getBoolean("network", false));
        assertEquals(1, map.getTileOverlays().size());
    }
}
