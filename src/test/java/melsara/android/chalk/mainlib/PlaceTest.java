/*
 * Exercises chat 1's entry/exit points under Robolectric with the GeocoderStandIn shadow: adding a
 * point on the map screen, choosing its messages, stamps and picture, watching it with geofences
 * and mailing the history. Location comes from the shadow LocationManager: setUp turns every
 * provider on, and moveTo() reports one place through each provider. Fences exist only after
 * runStartedServices() creates and starts each GeolocationService2 the app asked for. The tests
 * check results on the map, in the geofence notification, in the talk as read back with USER2's
 * session, in MainActivity's static point data and in the EnterLogs server area.
 */
package melsara.android.chalk.mainlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import chalkshadow.GeocoderStandIn;
import chalkstub.ChalkServer;
import chalkstub.EnterLogs;

/** Entry/exit points, the point editor, geofencing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class PlaceTest {
    /**
     * Both location permissions, which the tests grant or deny together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private ChalkServer server;
    /**
     * USER2's session, used only by talks() to read chat talks as another member sees them.
     */
    private String sato;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.fresh();
        sato = TestSupport.session(TestSupport.USER2, "password2");
        LocationManager manager = locationManager();
        // Both GPS and network are on, so every provider that moveTo reports through is live.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        TestSupport.fresh();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device is now there, as every provider reports. */
    private static void moveTo(LatLng place) {
        LocationManager manager = locationManager();
        // Reports one place through every provider, so a listener on any of them sees the move.
        for (String provider : manager.getAllProviders()) {
            Location l = new Location(provider);
            l.setLatitude(place.latitude);
            l.setLongitude(place.longitude);
            // A 5 m accuracy and the current wall and elapsed-realtime clocks date the fix now and
            // make it precise.
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(provider, l);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The system runs the services the app started (GeolocationService2 registers the fences). */
    private static void runStartedServices() {
        Intent intent;
        // Drains the started-service queue; intents for any other service are taken off and
        // dropped.
        while ((intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (GeolocationService2.class.getName().equals(intent.getComponent().getClassName())) {
                // create() then startCommand(0, 1) runs the service's onCreate and then
                // onStartCommand with start id 1.
                Robolectric.buildService(GeolocationService2.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private String talks(String chatId) {
        try {
            return TestSupport.get(server.url() + "talkings.json?chat_id=" + chatId, sato);
        } catch (Exception e) {
            // Rethrown as AssertionError so that callers and waitFor lambdas need no checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    private static ChalkChatFragment openChat(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listView);
        // Waits for at least one row, then clicks the first, which is chat 1.
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        return (ChalkChatFragment) TestSupport.shown(activity);
    }

    /** Chat 1 → its menu → 入退室設定. */
    private static ListView openPoints(MainActivity activity) {
        ChalkChatFragment chat = openChat(activity);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.position_item));
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkPositionListFragment);
        assertEquals("入退室設定", activity.getTitle());
        return activity.findViewById(R.id.listView);
    }

    private static GoogleMap map(MainActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) TestSupport.shown(activity).getChildFragmentManager().findFragmentById(R.id.mapView);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        fragment.getMapAsync(map::set);
        // Returns only once the map is ready and has drawn at least one circle, the point's range.
        TestSupport.waitFor(() -> map.get() != null && !map.get().getCircles().isEmpty());
        return map.get();
    }

    private static void tap(MainActivity activity, GoogleMap map, LatLng place) {
        View view = TestSupport.shown(activity).getChildFragmentManager().findFragmentById(R.id.mapView).getView();
        // The place is projected to screen pixels so the touch lands where the map draws it; a
        // DOWN followed by an UP at the same point makes a tap.
        Point p = map.getProjection().toScreenLocation(place);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Turns the NumberPickerDialog shown under tag to entry index and taps OK. */
    private static void pick(MainActivity activity, String tag, int index) {
        // Idled first so that a dialog fragment shown by the previous click is attached before
        // findFragmentByTag looks it up.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        androidx.appcompat.app.AlertDialog shown = (androidx.appcompat.app.AlertDialog) dialog.getDialog();
        // The picker is found by type, as the first NumberPicker in the dialog's view tree.
        find(shown.getWindow().getDecorView(), NumberPicker.class).setValue(index);
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first: returns the view itself if it matches, otherwise the first match among its
        // children in order, or null if none matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null until the geofence notification with that id has been posted.
        return shadowOf(manager).getNotification(ChalkGeofenceNotification.NOTIFICATION_ID);
    }

    @Test
    public void pointAddedFromTheChatPostsTheEntryWhenTheDeviceMovesIn() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        ListView list = openPoints(activity);
        // The chat starts with no points.
        assertEquals(0, list.getAdapter().getCount());

        activity.findViewById(R.id.createBoardButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkPositionFragment);
        GoogleMap map = map(activity);
        // the location granted at the screen's request starts its updates: the device marker follows a fix
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The screen's own request is answered by hand, with its request code and permissions,
        // because Robolectric does not answer permission requests.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        moveTo(new LatLng(35.5, 139.5));
        // Marker 0 is the device marker, now at the fix's latitude 35.5.
        assertEquals(35.5, map.getMarkers().get(0).getPosition().latitude, 0);
        // Denied again, so location stays withheld until the request checked further down is
        // answered.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        ((EditText) activity.findViewById(R.id.siteNameEditText)).setText("本社");
        // a tap picks the place only while the switch is on
        LatLng office = new LatLng(35.6850, 139.7750);
        tap(activity, map, office);
        // With mapSelectSwitch off, the tap adds nothing; after the switch is turned on, the same
        // tap adds a second marker.
        assertEquals(1, map.getMarkers().size());
        activity.findViewById(R.id.mapSelectSwitch).performClick();
        tap(activity, map, office);
        assertEquals(2, map.getMarkers().size());
        activity.findViewById(R.id.rangeButton).performClick();
        // Index 2 of rangeSelect is 50m, and the circle's radius follows in meters.
        pick(activity, "rangeSelect", 2);
        assertEquals("50m", ((TextView) activity.findViewById(R.id.rangeButton)).getText().toString());
        assertEquals(50, map.getCircles().get(0).getRadius(), 0);
        // only stamp sets with both pictures are offered: a second set, the first without its picture; chosen, then
        // preselected when chosen again; with no set offered 完了 keeps the message
        List<HashMap<String, String>> stamps = MainActivity.stampData.stampMap.get("2");
        // Copies of set 2's first two stamps become a second in/out set, with ids 13 and 14 and
        // keys in02 and out02.
        HashMap<String, String> in2 = new HashMap<>(stamps.get(0)), out2 = new HashMap<>(stamps.get(1));
        in2.putAll(Map.of("id", "13", "name", "到着", "extra", "{\"type\":\"inout\",\"key\":\"in02\"}"));
        out2.putAll(Map.of("id", "14", "name", "出発", "extra", "{\"type\":\"inout\",\"key\":\"out02\"}"));
        stamps.addAll(List.of(in2, out2));
        // put returns the old image path, which is kept to restore the first stamp after the loop.
        String picture = stamps.get(0).put("image", "gone.png");
        ShadowBitmapFactory.setAllowInvalidImageData(false);  // as on a device, a missing picture decodes to nothing
        // Round 0 picks the only set offered, round 1 finds it preselected, and round 2 also takes
        // in2's picture away so no set is offered; every round still ends showing 到着.
        for (int i = 0; i < 3; i++) {
            if (i == 2) in2.put("image", "gone.png");
            activity.findViewById(R.id.messageSetButton).performClick();
            shadowOf(TestSupport.dialog("メッセージ設定")).clickOnItem(0);  // スタンプ
            TestSupport.dialog("アイコンセットを選択してください").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("到着", ((TextView) activity.findViewById(R.id.inMessageTextView)).getText().toString());
        }
        stamps.removeAll(List.of(in2, out2));
        stamps.get(0).put("image", picture);
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        activity.findViewById(R.id.messageSetButton).performClick();
        shadowOf(TestSupport.dialog("メッセージ設定")).clickOnItem(1);  // テキスト
        // Index 1 of textSelect is お疲れさま, which becomes the point's entry message.
        pick(activity, "textSelect", 1);
        assertEquals("お疲れさま", ((TextView) activity.findViewById(R.id.inMessageTextView)).getText().toString());
        activity.findViewById(R.id.saveButton).performClick();
        ShadowLooper.idleMainLooper();

        // back in the list, announced in the chat
        assertTrue(TestSupport.shown(activity) instanceof ChalkPositionListFragment);
        list = activity.findViewById(R.id.listView);
        // The row shows the site name followed by the range: 本社 50m.
        assertEquals("本社 50m", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleTextView)).getText());
        TestSupport.waitFor(() -> talks("1").contains("\"body\":\"[本社]山田太郎さん入退室地点設定されました。\""));

        // geofencing starts once the location permission is granted
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 2011 is the code of the location request made on saving; it is answered with one grant
        // per requested permission.
        assertEquals(2011, request.requestCode);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(2011, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The fences are registered only now, and the device starts away from the office and then
        // moves in, so an entry is seen.
        runStartedServices();
        moveTo(new LatLng(35.70, 139.70));
        moveTo(office);
        TestSupport.waitFor(() -> notification() != null);
        assertEquals("本社", notification().extras.getString(Notification.EXTRA_TITLE));
        // The notification's title is the site name, and its text carries the user name with the
        // entry message.
        assertEquals("山田太郎さん お疲れさま", notification().extras.getString(Notification.EXTRA_TEXT));

        // Going up returns to the chat, whose message list must grow to four rows, the last being
        // the entry post.
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        ListView messages = TestSupport.shown(activity).getView().findViewById(R.id.listView);
        TestSupport.waitFor(() -> messages.getAdapter().getCount() == 4);
        TextView last = messages.getAdapter().getView(3, null, messages).findViewById(R.id.bodyTextView);
        assertEquals("[本社]山田太郎さん お疲れさま", last.getText().toString());
    }

    @Test
    public void stampPointPostsItsStampsAndAddsSchedulesOnExitAndEntry() throws Exception {
        // a first start and login, which loads the stamps, the in/out set among them
        MainActivity activity = TestSupport.launch();
        // A first start shows the register screen; logging in from there loads the stamps.
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof ChalkRegisterWebFragment);
        TestSupport.tapRow(TestSupport.openLogin(activity), 0);
        TestSupport.typeAndLogin(activity, TestSupport.USER1, "password1");
        TestSupport.dialog("山田太郎でログインしました").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waits until stamp set 2 holds two stamps and the second one's image file has been
        // written, because the stamp dialog offers only sets with pictures.
        TestSupport.waitFor(() -> MainActivity.stampData.stampMap.containsKey("2") && MainActivity.stampData.stampMap.get("2").size() == 2
                && new File(MainActivity.stampData.stampMap.get("2").get(1).get("image")).length() > 0);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.findViewById(R.id.talkTab).performClick();
        ShadowLooper.idleMainLooper();
        openPoints(activity);
        activity.findViewById(R.id.createBoardButton).performClick();
        ShadowLooper.idleMainLooper();
        GoogleMap map = map(activity);

        // my position from the device, picked with 現在地
        LatLng here = new LatLng(35.0, 135.0);
        moveTo(here);
        // Marker 0 follows the device fix, and 現在地 then takes that position as the point.
        assertEquals(here.latitude, map.getMarkers().get(0).getPosition().latitude, 0);
        activity.findViewById(R.id.currentSelectButton).performClick();
        ((EditText) activity.findViewById(R.id.siteNameEditText)).setText("工場");
        activity.findViewById(R.id.messageSetButton).performClick();
        shadowOf(TestSupport.dialog("メッセージ設定")).clickOnItem(0);  // スタンプ
        TestSupport.dialog("アイコンセットを選択してください").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("出社", ((TextView) activity.findViewById(R.id.inMessageTextView)).getText().toString());
        assertEquals("スタンプ", ((TextView) activity.findViewById(R.id.messageTypeTextView)).getText().toString());
        // Turns on the schedule switch, which is why the exit and entry below each add a schedule.
        activity.findViewById(R.id.scheduleSwitch).performClick();
        // a picture from the document picker
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.pushPictureSetButton).performClick();
        // The picture button asks for a document with ACTION_OPEN_DOCUMENT.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 x 5 PNG, so that its width tells the picked picture apart from the default one.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(activity.getCacheDir(), "picked.png");
        java.nio.file.Files.write(file.toPath(), png.toByteArray());
        Uri picked = Uri.fromFile(file);
        // the picker's answer, handed to the screen that asked
        TestSupport.shown(activity).onActivityResult(1004, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.saveButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkPositionListFragment);
        // Base64 flag 0 is DEFAULT; the saved picture_data decodes back to an image with the
        // picked file's width.
        byte[] picture = Base64.decode((String) ((Map<?, ?>) MainActivity.chalkData.getPointAllData().get("1").get(0)).get("picture_data"), 0);
        // the device's decoding of the picked file, not the default picture
        assertEquals(MediaStore.Images.Media.getBitmap(activity.getContentResolver(), picked).getWidth(),
                BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());

        runStartedServices();
        moveTo(here);
        // Moving from the point at latitude 35.0 to 35.1, about 11 km north, is an exit, which
        // posts stamp 4 and adds the first schedule.
        moveTo(new LatLng(35.1, 135.0));
        EnterLogs logs = server.area(EnterLogs.class);
        TestSupport.waitFor(() -> talks("1").contains("\"body\":\"出[工場]山田太郎さん\",\"stamp_id\":\"4\"") && logs.schedules().size() == 1);
        // the app takes one schedule at a time: let it see the answer first
        AtomicBoolean answered = new AtomicBoolean();
        // A task on SERIAL_EXECUTOR runs only after the tasks queued before it, so once it has run
        // the app's earlier serial work has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        TestSupport.waitFor(answered::get);
        moveTo(here);
        TestSupport.waitFor(() -> talks("1").contains("\"body\":\"入[工場]山田太郎さん\",\"stamp_id\":\"3\"") && logs.schedules().size() == 2);
        EnterLogs.Schedule exit = logs.schedules().get(0), entry = logs.schedules().get(1);
        // The exit schedule has activity type 2 and the entry schedule type 20; the entry starts
        // at a yyyy-MM-dd HH:mm time.
        assertEquals(2, exit.activityTypeId());
        assertEquals(20, entry.activityTypeId());
        assertTrue(entry.start().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        assertEquals("[工場]山田太郎さん 出社", entry.body());
        assertEquals("1", entry.chatId());
    }

    /**
     * Builds one stored point's JSON at longitude 139.0 with a 100 m range, fixed in and out
     * messages and the identifier "1 <name>"; extra goes in just before the closing brace, so it
     * must begin with a comma.
     */
    private static String point(String name, double latitude, String extra) {
        return "{\"latitude\":" + latitude + ",\"longitude\":139.0,\"range\":100.0,\"site_name\":\"" + name
                + "\",\"in_message\":\"おかえりなさい\",\"out_message\":\"いってらっしゃい\",\"in_stamp_id\":0.0,"
                + "\"out_stamp_id\":0.0,\"schedule\":false,\"identifier\":\"1 " + name + "\"" + extra + "}";
    }

    @Test
    public void listRefusesAFourthPointSkipsOneSwitchedOffAndMailsTheHistory() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        String picture = "cGljdHVyZQ==";
        // Three points for chat 1 are written to the chalk preferences under entryExitPoint before
        // launch, and only A carries picture_data.
        RuntimeEnvironment.getApplication().getSharedPreferences("chalk", Context.MODE_PRIVATE).edit().putString("entryExitPoint",
                "{\"1\":[" + point("A", 35.0, ",\"picture_data\":\"" + picture + "\"") + "," + point("B", 35.1, "") + ","
                        + point("C", 35.2, "") + "]}").commit();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity activity = TestSupport.launch();
        ListView list = openPoints(activity);
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        activity.findViewById(R.id.createBoardButton).performClick();
        // With three points already stored, the add button shows the refusal dialog.
        TestSupport.dialog("これ以上追加できません").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // B switched off is not watched: moving into it posts nothing, into A posts A's entry
        Switch b = list.getChildAt(1).findViewById(R.id.eeSwitch);
        // One click turns B's switch off, which the next line checks.
        b.performClick();
        assertFalse(b.isChecked());
        runStartedServices();
        // The start at 34.0 is outside every point; the device then enters B at 35.1 and A at
        // 35.0, 0.1 degree (about 11 km) apart with 100 m ranges, and only A's entry is posted.
        moveTo(new LatLng(34.0, 139.0));
        moveTo(new LatLng(35.1, 139.0));
        moveTo(new LatLng(35.0, 139.0));
        TestSupport.waitFor(() -> talks("1").contains("[A]山田太郎さん おかえりなさい"));
        assertFalse(talks("1").contains("[B]"));

        // Deleting C, the third row, posts a notice in the talk and leaves two rows.
        list.getChildAt(2).findViewById(R.id.deleteButton).performClick();
        TestSupport.dialog("削除しますか").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> talks("1").contains("[C]山田太郎さん入退室地点削除されました。"));
        assertEquals(2, list.getAdapter().getCount());

        // A's picture stays with A: a new point opened after it starts with the default one
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelled before any fix arrives.
        activity.findViewById(R.id.cancelButton).performClick();
        ShadowLooper.idleMainLooper();
        // left before any fix, the screen takes its location listeners and its map with it
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().stream()
                .noneMatch(l -> l.getClass().getName().startsWith(ChalkPositionFragment.class.getName())));
        // Neither a location listener of the screen nor its SupportMapFragment remains after it is
        // left.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof SupportMapFragment));
        activity.findViewById(R.id.createBoardButton).performClick();
        ShadowLooper.idleMainLooper();
        GoogleMap map = map(activity);
        ((EditText) activity.findViewById(R.id.siteNameEditText)).setText("D");
        // placed by an address search
        GeocoderStandIn.add("東京駅 丸の内", 35.3, 139.0);
        // The address search opens a dialog whose text field is found by walking its views.
        activity.findViewById(R.id.addressSelectButton).performClick();
        AlertDialog search = TestSupport.dialog("住所を入力してください");
        find(search.getWindow().getDecorView(), EditText.class).setText("東京駅");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two markers, the device's and the searched place's.
        TestSupport.waitFor(() -> map.getMarkers().size() == 2);
        activity.findViewById(R.id.saveButton).performClick();
        ShadowLooper.idleMainLooper();
        List<?> points = MainActivity.chalkData.getPointAllData().get("1");
        // D is stored third, at the searched latitude 35.3, and its picture_data differs from A's.
        assertEquals(3, points.size());
        assertEquals(35.3, (Double) ((Map<?, ?>) points.get(2)).get("latitude"), 0);
        assertNotEquals(picture, ((Map<?, ?>) points.get(2)).get("picture_data"));

        // 送信 mails my entry/exit history to my address
        activity.findViewById(R.id.sendButton).performClick();
        // The history mail goes to the account address, USER1.
        TestSupport.dialog("出勤退勤履歴をアカウントのEメールアドレスに送信します").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.dialog("Eメールを送信しました");
        List<EnterLogs.Mail> mails = server.area(EnterLogs.class).mails();
        assertEquals(1, mails.size());
        assertEquals(TestSupport.USER1, mails.get(0).to());
        // The body holds the entry history but none of the point set-up or delete notices.
        assertTrue(mails.get(0).body().contains("[A]山田太郎さん おかえりなさい"));
        assertFalse(mails.get(0).body().contains("入退室地点"));

        // deleting the first point leaves the others as they were: B switched off, D on
        ListView rows = activity.findViewById(R.id.listView);
        // Deleting A, the first row, shifts B to the first place without changing any switch.
        rows.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        TestSupport.dialog("削除しますか").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> talks("1").contains("[A]山田太郎さん入退室地点削除されました。"));
        assertEquals("B", ((Map<?, ?>) MainActivity.chalkData.getPointAllData().get("1").get(0)).get("site_name"));
        assertFalse(((Switch) rows.getChildAt(0).findViewById(R.id.eeSwitch)).isChecked());
        assertTrue(((Switch) rows.getChildAt(1).findViewById(R.id.eeSwitch)).isChecked());
    }
}
