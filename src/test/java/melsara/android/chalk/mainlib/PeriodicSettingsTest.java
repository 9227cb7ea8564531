/*
 * Drives chat 1's settings screens through MainActivity's UI under Robolectric, against the
 * ChalkServer returned by TestSupport.fresh(): periodic messages, the T119 test send, the schedule
 * and weather pushes, and translation languages. Small helpers tap a view, press a dialog button
 * or turn a number picker, and each idles the main looper so that posted work runs before the next
 * assertion. The tests then read the server's areas and the app's SharedPreferences to check what
 * the screens sent or stored. setUp builds the server, signs in USER1 and only then launches the
 * activity, so each test starts signed in.
 */
package melsara.android.chalk.mainlib;

import static melsara.android.chalk.mainlib.TestSupport.shown;
import static melsara.android.chalk.mainlib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import chalkstub.ChalkServer;
import chalkstub.EmergencyMailApi;
import chalkstub.ScheduleArea;

/** Periodic messages, T119, schedule settings, weather settings, translation settings. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicSettingsTest {
    /**
     * Key under which the server's schedule and weather areas store this user's settings, and the
     * user_id the T119 test expects on the posted talk.
     */
    private static final String YAMADA = "00000000-0000-0000-0000-000000000001";
    /**
     * Kept so that tests can reach server.area(...) and server.url() to read what the app sent.
     */
    private ChalkServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.fresh();
        TestSupport.signedIn(TestSupport.USER1, "password1");
        activity = TestSupport.launch();
    }

    @After
    public void tearDown() {
        TestSupport.fresh();
    }

    /** Opens the talk with 佐藤花子 (chat 1) and picks that item of its options menu. */
    private <T> T fromChatMenu(int item, Class<T> screen) {
        ListView list = activity.findViewById(R.id.listView);
        // The talk list has to show both rows before the first one (chat 1) is clicked, or
        // getChildAt(0) would find nothing.
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ((ChalkChatFragment) shown(activity)).onOptionsItemSelected(new RoboMenuItem(item));
        // Idled again so the menu item's screen is committed before shown() reads it; the cast
        // fails with ClassCastException if a different screen came up.
        ShadowLooper.idleMainLooper();
        return screen.cast(shown(activity));
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * DatePickerDialog and TimePickerDialog extend the platform AlertDialog, so the date and time
     * pickers are pressed through this method too.
     */
    private static void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the field, turns the NumberPickerDialog (shown under that tag) to the index and presses OK. */
    private void pick(int field, String tag, int index) {
        tap(field);
        // These picker dialogs are androidx AlertDialogs, not the platform class that press()
        // casts to, so they are handled here.
        Dialog d = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((NumberPicker) d.getWindow().getDecorView().findViewWithTag(tag)).setValue(index);
        ((androidx.appcompat.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void grant() {
        // Grants both location permissions to the application; a request already made is not
        // answered by this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A phone with GPS on (the app has yet to be granted the location); fix() reports where it is. */
    private void gps() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is enabled and the network provider is disabled, so fix(), which simulates on
        // GPS_PROVIDER, reports through the only live provider.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Dated now, so the fix reads as a current one.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for a shown dialog with that title. Not just the latest one: a progress dialog added before the answer
     * came and removed right after can be shown later than it.
     */
    private static AlertDialog dialog(String title) {
        // A one-element array because the lambda can only capture effectively final locals; each
        // pass overwrites it, so the last matching dialog in the shown list wins.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Dialogs already dismissed are skipped through isShowing, and the title goes
                // through String.valueOf because the shadow returns a CharSequence.
                if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void periodicMessageIsAddedEditedAndDeleted() {
        // Opens the periodic message list from chat 1's menu; the title assertion confirms which
        // screen is up.
        fromChatMenu(R.id.cycle_item, ChalkCycleListFragment.class);
        assertEquals("定期メッセージ", activity.getTitle());
        tap(R.id.addButton);
        assertEquals(View.GONE, activity.findViewById(R.id.deleteButton).getVisibility());  // nothing to delete yet
        // a missing field stops the save: nothing is sent
        tap(R.id.saveButton);
        // The negative button only closes the warning; the form stays open for the fields filled
        // in below.
        press(dialog("周期を入力してください"), AlertDialog.BUTTON_NEGATIVE);

        tap(R.id.dateEditText);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 0 is January, and the field shows 2027年01月15日.
        date.updateDate(2027, 0, 15);
        press(date, AlertDialog.BUTTON_POSITIVE);
        assertTrue(text(R.id.dateEditText).startsWith("2027年01月15日"));
        pick(R.id.hourEditText, "hourSelect", 9);
        pick(R.id.typeEditText, "typeSelect", 2);
        // Index 4 of cycleSelect is 毎月; the edit below picks index 1, which the row then shows as
        // 毎週.
        pick(R.id.cycleEditText, "cycleSelect", 4);
        assertEquals("09", text(R.id.hourEditText));
        assertEquals("通院", text(R.id.typeEditText));
        assertEquals("毎月", text(R.id.cycleEditText));
        ((EditText) activity.findViewById(R.id.messageEditText)).setText("病院の予約を忘れずに");
        tap(R.id.saveButton);
        press(dialog("保存しますか？"), AlertDialog.BUTTON_POSITIVE);
        press(dialog("登録しました"), AlertDialog.BUTTON_NEGATIVE);

        ListView rows = activity.findViewById(R.id.listView);
        // The list reloads after the save, so it is read only once it holds its one row.
        waitFor(() -> rows.getChildCount() == 1);
        String row = ((TextView) rows.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString();
        // The row writes the date and hour without zero padding (1月15日, 9時), while the edit fields
        // pad them (01, 09).
        assertTrue(row, row.contains("2027年1月15日") && row.contains("9時") && row.contains("通院")
                && row.contains("毎月") && row.contains("病院の予約を忘れずに"));

        // edit: the screen opens filled in; the change is added and the old record deleted
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("通院", text(R.id.typeEditText));
        assertEquals("09", text(R.id.hourEditText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteButton).getVisibility());
        pick(R.id.cycleEditText, "cycleSelect", 1);
        tap(R.id.saveButton);
        // An existing record asks 変更しますか？ instead of 保存しますか？ and answers with 変更しました.
        press(dialog("変更しますか？"), AlertDialog.BUTTON_POSITIVE);
        press(dialog("変更しました"), AlertDialog.BUTTON_NEGATIVE);
        ListView edited = activity.findViewById(R.id.listView);
        // Waiting for exactly one row that shows 毎週 proves that the add-then-delete left no
        // second, older row behind.
        waitFor(() -> edited.getChildCount() == 1 && ((TextView) edited.getChildAt(0).findViewById(R.id.titleTextView))
                .getText().toString().contains("毎週"));

        // Each row has its own delete button, separate from the edit screen's button of the same
        // id.
        edited.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        ShadowLooper.idleMainLooper();
        press(dialog("削除しますか"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> edited.getChildCount() == 0);
    }

    @Test
    public void t119TestSendGoesToTheChosenFriendsTalkAndToTheAddresses() throws Exception {
        // The friend list must hold exactly one entry before the T119 screen opens, so that its
        // picker shows exactly one row.
        waitFor(() -> MainActivity.chalkData.getFriendsData() != null && MainActivity.chalkData.getFriendsData().size() == 1);
        // Setting index 4 is the T119 screen, as the next assertion checks.
        TestSupport.openSetting(activity, 4);
        assertTrue(shown(activity) instanceof ChalkT119ParamFragment);

        tap(R.id.friendButton);
        ListView friends = activity.findViewById(R.id.listView);
        waitFor(() -> friends.getChildCount() == 1);
        assertEquals("佐藤花子", ((TextView) friends.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
        ((Switch) friends.getChildAt(0).findViewById(R.id.eeSwitch)).setChecked(true);
        tap(R.id.saveButton);
        press(dialog("登録しますか？"), AlertDialog.BUTTON_POSITIVE);
        // The button text reports how many friends are chosen, here 1.
        assertEquals("友達一覧から選択　現在1名", text(R.id.friendButton));

        tap(R.id.emailButton);
        ((EditText) activity.findViewById(R.id.emailTditText01)).setText("family@example.com");
        ((EditText) activity.findViewById(R.id.emailTditText02)).setText("not an address");
        tap(R.id.saveButton);  // a malformed address stops the save
        // The toast is the only sign of the refusal; no confirm dialog is pressed in between.
        assertEquals("メールアドレスの形式で入力してください", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.emailTditText02)).setText("");
        // With the malformed second field emptied, the save goes through; the empty field is not
        // counted, so the button reports one address.
        tap(R.id.saveButton);
        press(dialog("登録しますか？"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Eメールアドレスで選択　現在1名", text(R.id.emailButton));

        tap(R.id.testButton);
        press(dialog("一括送信試験を行います"), AlertDialog.BUTTON_POSITIVE);
        // The mail area's list of sent mails, read through waitFor rather than straight away.
        List<Map<String, String>> mails = server.area(EmergencyMailApi.class).sent;
        waitFor(() -> mails.size() == 1);
        // The single mail goes to the one address saved above, with the fixed test title.
        assertEquals("family@example.com", mails.get(0).get("email"));
        assertEquals("緊急通報試験", mails.get(0).get("title"));
        // A session for USER2, whose view of chat 1's talk must show the test message posted under
        // the YAMADA id.
        String sato = TestSupport.session(TestSupport.USER2, "password2");
        waitFor(() -> {
            try {
                return TestSupport.get(server.url() + "talkings.json?chat_id=1", sato)
                        .contains("\"user_id\":\"" + YAMADA + "\",\"body\":\"緊急通報試験です。これは試験です。よろしくお願いします。\"");
            } catch (Exception e) {
                // Rethrown as AssertionError because the lambda cannot throw checked exceptions.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void scheduleIsSetAtTheLocationAndPushOffDeletesIt() {
        // GPS is made ready before the screen opens, but the permission is held back until after
        // the first save.
        gps();
        fromChatMenu(R.id.schedule_item, ChalkScheduleParamFragment.class);
        ((Switch) activity.findViewById(R.id.pushValidSwitch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.rokuyouValidSwitch)).setChecked(true);
        tap(R.id.timeButton);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 30);
        press(time, AlertDialog.BUTTON_POSITIVE);
        assertEquals("毎日 06時30分", text(R.id.titleTextView));
        // a new user is first asked for the location; the save can then be made again
        tap(R.id.saveButton);
        // Without the permission, the save asks for fine location first and shows no dialog.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        grant();
        // grant() does not call the screen back, so save is tapped again; this time the settings
        // are sent once a fix arrives.
        tap(R.id.saveButton);
        // The fix comes after the tap, and its coordinates are what the schedule area stores as
        // data[lat] and data[lng].
        fix(35.6812, 139.7671);
        press(dialog("設定しました"), AlertDialog.BUTTON_NEGATIVE);
        Map<String, String> set = server.area(ScheduleArea.class).schedules.get(YAMADA);
        assertEquals("06:30", set.get("data[time]"));
        assertEquals(35.6812, Double.parseDouble(set.get("data[lat]")), 1e-5);
        assertEquals(139.7671, Double.parseDouble(set.get("data[lng]")), 1e-5);
        // With the rokuyou switch on, with_about_date is sent as "1".
        assertEquals("1", set.get("data[with_about_date]"));
        SharedPreferences prefs = activity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
        // The push hour is also kept locally in the chalk preferences file.
        assertEquals(6, prefs.getInt("schedulePushHour", 0));

        ((Switch) activity.findViewById(R.id.pushValidSwitch)).setChecked(false);
        tap(R.id.saveButton);
        press(dialog("設定しました"), AlertDialog.BUTTON_NEGATIVE);
        // Turning push off removes the YAMADA entry from the schedule area, not just a flag on it.
        assertNull(server.area(ScheduleArea.class).schedules.get(YAMADA));
        // The default given to getBoolean is true, so the assertion passes only if false was
        // actually written.
        assertFalse(prefs.getBoolean("schedulePushValid", true));
    }

    @Test
    public void weatherIsSetWithThePlaceAndItsForecastAndPlaceCanBeChecked() {
        gps();
        grant();
        ChalkWeatherParamFragment weather = fromChatMenu(R.id.weather_item, ChalkWeatherParamFragment.class);
        ((Switch) activity.findViewById(R.id.pushValidSwitch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.positionValidSwitch)).setChecked(true);
        tap(R.id.quakeScaleButton);
        // Item 2 of the scale list is 震度4以上, sent as scale 4; item 2 of the distance list is sent
        // as distance 100.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        tap(R.id.quakeDistanceButton);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("震度4以上", text(R.id.quakeScaleButton));
        tap(R.id.saveButton);
        // The place name stored below comes from this fix at 35.6812, 139.7671.
        fix(35.6812, 139.7671);
        AlertDialog done = dialog("設定しました");
        assertTrue(weather.weatherJson);  // a second save waits for the result to be read
        press(done, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(weather.weatherJson);
        Map<String, String> set = server.area(ScheduleArea.class).weathers.get(YAMADA);
        assertEquals("東京都千代田区", set.get("data[location]"));
        // 07:00 is sent although no time was picked in this test.
        assertEquals("07:00", set.get("data[time]"));
        assertEquals("1", set.get("data[show_location]"));
        assertEquals("seismic", set.get("data[type]"));
        assertEquals("4", set.get("data[extra][seismic][scale]"));
        assertEquals("100", set.get("data[extra][seismic][distance]"));

        // The forecast and position buttons each look up the next fix; the forecast's message
        // begins with the place, each line ending in a newline.
        tap(R.id.weatherGetButton);
        fix(36.70, 137.86);
        AlertDialog forecast = dialog("天気情報");
        assertTrue(message(forecast), message(forecast).contains("場所 長野県北安曇郡白馬村\n"));
        assertTrue(message(forecast), message(forecast).contains("最高気温 16℃\n"));
        press(forecast, AlertDialog.BUTTON_NEGATIVE);

        tap(R.id.weatherPosButton);
        fix(43.06, 141.35);
        // The position check shows only the place name of the new fix.
        assertEquals("北海道札幌市中央区\n", message(dialog("位置確認")));

        // with the place service away, the save is reported as failed once its retries are spent
        String places = MainActivity.weatherUrl;
        // weatherUrl is a static field, so the old value is kept above and put back at the end.
        MainActivity.weatherUrl = server.url() + "away/";
        tap(R.id.saveButton);
        fix(35.6812, 139.7671);
        press(dialog("設定できませんでした"), AlertDialog.BUTTON_NEGATIVE);
        // weatherJson returns to false after a failure too, so a later save is not left waiting.
        assertFalse(weather.weatherJson);
        MainActivity.weatherUrl = places;
    }

    @Test
    public void translationLanguagesAreSavedForTheChat() {
        fromChatMenu(R.id.translation_item, ChalkTranslationSettingFragment.class);
        tap(R.id.myLauguageButton);
        // clickOnItem marks an entry and the positive button confirms it: entry 0 of the
        // own-language list is 日本語 and entry 3 of the other list is フランス語.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        tap(R.id.yourLauguageButton);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("フランス語", text(R.id.yourLauguageButton));
        tap(R.id.saveButton);
        // Saving returns straight to the chat screen.
        assertTrue(shown(activity) instanceof ChalkChatFragment);

        SharedPreferences prefs = activity.getSharedPreferences("translation", Context.MODE_PRIVATE);
        // Keys in the translation preferences file are the chat id followed by .myLanguage or
        // .yourLanguage.
        assertEquals("日本語", prefs.getString("1.myLanguage", null));
        assertEquals("フランス語", prefs.getString("1.yourLanguage", null));
        ((ChalkChatFragment) shown(activity)).onOptionsItemSelected(new RoboMenuItem(R.id.translation_item));
        ShadowLooper.idleMainLooper();
        assertEquals("日本語", text(R.id.myLauguageButton));
        assertEquals("フランス語", text(R.id.yourLauguageButton));
    }
}
