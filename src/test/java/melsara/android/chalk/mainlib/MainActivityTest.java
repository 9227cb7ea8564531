/*
 * Robolectric tests of the app's start and hub screens. The launcher opens the talk tab with the
 * bottom navigation, each tab shows its fragment, and Up and Back return from the about screen to
 * the settings menu. The crash handler restores the saved ringer mode, stores the stack trace and
 * passes the exception on. A CommonProgressDialog stays up through an activity recreate and still
 * reports its cancel. The ShareProvider content URI answers only the keys a query asks for that
 * the app has stored.
 */
package melsara.android.chalk.mainlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import jp.co.melsara.appidesign.ChalkMainActivity;

/** Start and hub, crash log, ShareProvider. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    @After
    public void tearDown() {
        TestSupport.fresh();
    }

    @Test
    public void launcherOpensTalkTabAndTabsShowTheirScreens() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();

        // The fragment's tag is checked too, since the activity finds the talk list by the tag
        // "ChalkChatList".
        assertTrue(TestSupport.shown(activity) instanceof ChalkChatListFragment);
        assertEquals("ChalkChatList", TestSupport.shown(activity).getTag());
        assertEquals(View.VISIBLE, MainActivity.getBotomNavigation().getVisibility());
        assertEquals("トーク", activity.getTitle());

        activity.findViewById(R.id.friendTab).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkFriendListFragment);
        activity.findViewById(R.id.assistantTab).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkAssistantFragment);
        activity.findViewById(R.id.settingTab).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof SettingMenuFragment);

        // このアプリについて (item 7), then Up and Back each return to the settings menu
        ListView menu = activity.findViewById(R.id.listView1);
        // Row 7 is built straight from the adapter rather than taken from the ListView's children,
        // so the click works whether or not that row is laid out.
        menu.getAdapter().getView(7, null, menu).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkAboutFragment);
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof SettingMenuFragment);
        // The list is looked up again because the settings screen is shown anew after Up.
        menu = activity.findViewById(R.id.listView1);
        menu.getAdapter().getView(7, null, menu).performClick();
        ShadowLooper.idleMainLooper();
        // Back goes through the OnBackPressedDispatcher, so any callbacks the activity registers
        // run, unlike a direct call to onBackPressed.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof SettingMenuFragment);
    }

    @Test
    public void crashRestoresRingerAndKeepsTrace() {
        Throwable[] passedOn = new Throwable[1];
        // This is set before launch, so the handler the app installs can pass the exception on to
        // this lambda, which the last assertion checks.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
        TestSupport.launch();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Silent is the current mode and NORMAL the saved one, so a restore shows up as a change
        // of mode.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MainActivity.audioRingMode = AudioManager.RINGER_MODE_NORMAL;

        RuntimeException crash = new IllegalStateException("crash for test");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // After restoring, the saved mode is reset to -1.
        assertEquals(-1, MainActivity.audioRingMode);
        // The trace is read from the "Exception" preferences under the "StackTrace" key, with an
        // empty default if nothing was stored.
        String trace = RuntimeEnvironment.getApplication().getSharedPreferences("Exception", Context.MODE_PRIVATE).getString("StackTrace", "");
        assertTrue(trace.contains("crash for test"));
        assertEquals(crash, passedOn[0]);
    }

    @Test
    public void progressDialogStaysThroughARotationAndStillCancels() {
        Context context = RuntimeEnvironment.getApplication();
        // The hub activity is built from the package's launch intent, and setup() takes it through
        // create, start and resume.
        ActivityController<ChalkMainActivity> hub = Robolectric.buildActivity(ChalkMainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        boolean[] cancelled = new boolean[1];
        CommonProgressDialog waiting = new CommonProgressDialog(R.layout.dialog_progress_location,
                hub.get().getSupportFragmentManager(), () -> cancelled[0] = true);
        waiting.appear();
        ShadowLooper.idleMainLooper();
        // recreate() destroys the activity and builds a new one. The dialog must still be showing
        // through the fragment manager afterwards.
        hub.recreate();  // e.g. the phone is turned
        ShadowLooper.idleMainLooper();
        assertTrue(waiting.getDialog().isShowing());
        // cancel() acts as Back and must reach the lambda given to the constructor.
        waiting.getDialog().cancel();  // Back
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled[0]);
    }

    @Test
    public void shareProviderAnswersTheChatsTheAppLoaded() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        TestSupport.launch();
        Context context = RuntimeEnvironment.getApplication();
        // The provider answers from the "chalk.share" preferences, so the test waits until the app
        // has stored "chats" there.
        TestSupport.waitFor(() -> context.getSharedPreferences("chalk.share", Context.MODE_PRIVATE).contains("chats"));

        // The keys go in as selection arguments. Only "chats" is stored, so one row comes back
        // with the key in column 0 and its value in column 1, and "cookies" gives no row.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://melsara.android.chalk.mainlib.share/values"),
                null, null, new String[]{"chats", "cookies"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("chats", cursor.getString(0));
            assertTrue(cursor.getString(1).contains("佐藤花子"));
        }
        // no keys asked: no rows
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://melsara.android.chalk.mainlib.share/values"),
                null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
