/*
 * Tests the chat screen end to end. Each test signs in through TestSupport, opens a chat from the
 * list with openChat, and checks messages both on screen and on the server through read, using
 * another account's session. Pushes are simulated by deliverPushes, which takes what the server
 * queued for a device token and hands each payload to
 * MyFirebaseMessagingService.onMessageReceived. So a token must be registered with
 * MainActivity.updateToken and confirmed by server.hasToken before a push is expected. Covered are
 * sending text and stamps, resending after a network failure, call links, the bot's reply, the
 * chat menu's settings screens, and pushes in the foreground and background, including their
 * notifications.
 */
package melsara.android.chalk.mainlib;

import static melsara.android.chalk.mainlib.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;

import chalkstub.ChalkServer;
import jp.co.melsara.appidesign.ChalkMainActivity;

/** The chat screen, stamps, push messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The server from TestSupport.fresh is kept for token checks, push queues and refusing
     * connections.
     */
    private ChalkServer server;

    @Before
    public void setUp() {
        server = TestSupport.fresh();
    }

    @After
    public void tearDown() {
        TestSupport.fresh();
    }

    /** What the server answers another user's device (e.g. "talkings.json?chat_id=1"). */
    private String read(String session, String path) {
        // Checked exceptions are wrapped in AssertionError so this can be called inside waitFor
        // conditions.
        try {
            return TestSupport.get(server.url() + path, session);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps row `row` of the トーク list and returns the chat screen once its messages are shown. */
    private static ChalkChatFragment openChat(MainActivity activity, int row, int messages) {
        ListView list = activity.findViewById(R.id.listView);
        // Rows load asynchronously, so the list must hold more than `row` children before the
        // click.
        TestSupport.waitFor(() -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
        // The click posts the fragment transaction; idling the looper commits it before the
        // fragment is read.
        ShadowLooper.idleMainLooper();
        ChalkChatFragment chat = (ChalkChatFragment) TestSupport.shown(activity);
        ListView shown = chat.getView().findViewById(R.id.listView);
        // `messages` must match exactly what the chat holds, or this wait never succeeds.
        TestSupport.waitFor(() -> shown.getChildCount() == messages);
        return chat;
    }

    private static void send(ChalkChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.messageEditText)).setText(text);
        // Idling after the click lets the send's UI work run before the caller asserts.
        chat.getView().findViewById(R.id.sendButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View lastMessage(ChalkChatFragment chat) {
        ListView list = chat.getView().findViewById(R.id.listView);
        // getChildAt counts only rows on screen, so this is the last visible row, which the tests
        // treat as the newest message.
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** Hands the pushes the server queued for this device token to the app's messaging service, as FCM does. */
    private int deliverPushes(String token) {
        // setupService creates the service and runs its onCreate.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        int count = 0;
        // Each payload is copied entry by entry into a Bundle, the form RemoteMessage is built
        // from. The returned count lets callers poll until at least one push arrived.
        for (Map<String, String> data : server.takePushes(token)) {
            Bundle bundle = new Bundle();
            data.forEach(bundle::putString);
            service.onMessageReceived(new RemoteMessage(bundle));
            count++;
        }
        return count;
    }

    @Test
    public void chatShowsItsMessagesSendsTextAndFollowsACallLink() throws Exception {
        String sato = TestSupport.session(TestSupport.USER2, "password2");
        // Posted from the second account before launch, this makes chat 1 hold three messages,
        // which openChat(activity, 0, 3) waits for; the third is the call link.
        TestSupport.post(sato, "1", "skyway://request?kind=video&room_name=room1&app_id=app1&key=key1&token=token1&name=佐藤花子");
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        ChalkChatFragment chat = openChat(activity, 0, 3);
        assertEquals("佐藤花子", activity.getTitle());
        // The bottom navigation is hidden while a chat is open.
        assertEquals(View.GONE, MainActivity.getBotomNavigation().getVisibility());

        // oldest first; mine on the right without a name, the others' on the left with theirs
        ListView list = chat.getView().findViewById(R.id.listView);
        View mine = list.getChildAt(0);
        assertEquals("こんにちは。週末は滑りに行きますか？", text(mine, R.id.bodyTextView));
        assertEquals(View.GONE, mine.findViewById(R.id.nameTextView).getVisibility());
        // Masking with Gravity.END tests only the end bit, so other gravity flags on the row do
        // not matter.
        assertEquals(Gravity.END, ((LinearLayout) mine).getGravity() & Gravity.END);
        View theirs = list.getChildAt(1);
        assertEquals("はい、土曜日に行く予定です。", text(theirs, R.id.bodyTextView));
        assertEquals("佐藤花子", text(theirs, R.id.nameTextView));
        assertEquals(Gravity.START, ((LinearLayout) theirs).getGravity() & Gravity.START);

        send(chat, "駐車場に9時でどうですか");
        assertEquals("駐車場に9時でどうですか", text(lastMessage(chat), R.id.bodyTextView));
        // Sending clears the input field.
        assertEquals("", ((EditText) chat.getView().findViewById(R.id.messageEditText)).getText().toString());
        // The message must also reach the server, read here from the other member's account.
        TestSupport.waitFor(() -> read(sato, "talkings.json?chat_id=1").contains("\"body\":\"駐車場に9時でどうですか\""));

        // a video-call link in a message goes to the call screen with the link's values
        TextView link = list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.bodyTextView);
        Layout layout = link.getLayout();
        float x = link.getTotalPaddingLeft() + layout.getPrimaryHorizontal(5);
        float y = link.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        // A DOWN and an UP at the same point make a tap on the text.
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        Fragment call = TestSupport.shown(activity);
        assertNotSame(chat, call);
        // The call screen uses the same "ChalkChat" tag but is a different fragment; its arguments
        // carry the link's room_name and token values.
        assertEquals("ChalkChat", call.getTag());
        assertEquals("room1", call.getArguments().getString("roomName"));
        assertEquals("token1", call.getArguments().getString("token"));
    }

    @Test
    public void aiChatIsAnsweredByTheBot() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        // The token is registered directly, and the test waits until the server has it so that the
        // bot's reply is queued as a push for it.
        MainActivity.updateToken("device-1");  // as the login does
        TestSupport.waitFor(() -> server.hasToken("device-1"));
        // Row 1 is the AI chat, which holds one message at first.
        ChalkChatFragment chat = openChat(activity, 1, 1);
        assertEquals("AIアシスタント", activity.getTitle());

        send(chat, "明日の天気は？");
        // the bot's reply reaches the device as a push, which reloads the open chat
        TestSupport.waitFor(() -> deliverPushes("device-1") > 0);
        // Three rows: the earlier message, the one just sent and the bot's reply.
        TestSupport.waitFor(() -> ((ListView) chat.getView().findViewById(R.id.listView)).getChildCount() == 3);
        assertEquals("AIアシスタント", text(lastMessage(chat), R.id.nameTextView));
        assertTrue(text(lastMessage(chat), R.id.bodyTextView).startsWith("「明日の天気は？」について承りました。"));
    }

    @Test
    public void chatMenuOpensTheChatsSettingScreens() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        ChalkChatFragment chat = openChat(activity, 0, 2);
        // The three arrays are parallel and are read by the same index, so they must keep the same
        // length and order. The two group items share a fragment class, and the thread and
        // timeline items share a title.
        int[] items = {R.id.group_item, R.id.group_bcc_item, R.id.cycle_item, R.id.position_item, R.id.translation_item,
                R.id.thread_item, R.id.timeline_item, R.id.schedule_item, R.id.weather_item};
        Class<?>[] screens = {ChalkGroupListFragment.class, ChalkGroupListFragment.class, ChalkCycleListFragment.class,
                ChalkPositionListFragment.class, ChalkTranslationSettingFragment.class, ChalkThreadFragment.class,
                ChalkBoardReadFragment.class, ChalkScheduleParamFragment.class, ChalkWeatherParamFragment.class};
        String[] titles = {"グループ化", "グループBCC", "定期メッセージ", "入退室設定", "翻訳設定", "掲示板", "掲示板",
                "スケジュール・大安設定", "天気設定"};
        for (int i = 0; i < items.length; i++) {
            // onOptionsItemSelected returns true for each item it handles.
            assertTrue(chat.onOptionsItemSelected(new RoboMenuItem(items[i])));
            ShadowLooper.idleMainLooper();
            assertEquals(screens[i], TestSupport.shown(activity).getClass());
            assertEquals(titles[i], activity.getTitle());
            // Navigating up must bring back the same chat instance, so that the next item is
            // selected from it.
            activity.onSupportNavigateUp();
            ShadowLooper.idleMainLooper();
            assertEquals(chat, TestSupport.shown(activity));
        }
    }

    @Test
    public void postThatFailsOnTheNetworkIsSentAgain() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        ChalkChatFragment chat = openChat(activity, 0, 2);
        // the next two connections for talkings.json are dropped (the JVM's HttpURLConnection itself
        // sends a failed POST once more), so the app's first try fails
        server.refuse("talkings.json", 2);

        send(chat, "電波が悪いです");
        String sato = TestSupport.session(TestSupport.USER2, "password2");
        // The last message in chats.json shows the resend arrived.
        TestSupport.waitFor(() -> read(sato, "chats.json").contains("電波が悪いです"));
        // split with limit -1 keeps trailing empty strings, so the number of pieces minus 1 counts
        // occurrences exactly: "a X b" gives 2 pieces, that is one match. Exactly 1 means the
        // resend was not stored twice.
        assertEquals(1, read(sato, "talkings.json?chat_id=1").split("電波が悪いです", -1).length - 1);
    }

    @Test
    public void loginLoadsTheStampsAndThePickedStampIsSent() throws Exception {
        // a first start: nothing to list, so the app moves to the settings tab's register entry
        MainActivity activity = TestSupport.launch();
        // With no session there is nothing to list, so the app shows the register screen.
        TestSupport.waitFor(() -> TestSupport.shown(activity) instanceof ChalkRegisterWebFragment);

        TestSupport.tapRow(TestSupport.openLogin(activity), 0);  // アカウントを入力
        TestSupport.typeAndLogin(activity, TestSupport.USER1, "password1");
        TestSupport.dialog("山田太郎でログインしました").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // the stamps and their images, kept in the cache
        TestSupport.waitFor(() -> MainActivity.stampData.stampMap.containsKey("1")
                && MainActivity.stampData.stampMap.get("1").size() == 2
                && new File(MainActivity.stampData.stampMap.get("1").get(1).get("image")).length() > 0
                && new File(MainActivity.stampData.categoryArray.get(0).get("image")).length() > 0);
        // stampMap is keyed by category id and holds a list of stamp maps with "name" and "image",
        // the image being a file path. The wait above required both a stamp's file and the
        // category's file to be non-empty.
        assertEquals("ありがとう", MainActivity.stampData.stampMap.get("1").get(1).get("name"));

        // Login leaves the app on the settings tab, so the talk tab is selected before opening a
        // chat.
        activity.findViewById(R.id.talkTab).performClick();
        ShadowLooper.idleMainLooper();
        ChalkChatFragment chat = openChat(activity, 0, 2);
        chat.getView().findViewById(R.id.stampButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkStampFragment);
        GridView stamps = TestSupport.shown(activity).getView().findViewById(R.id.stampGridView);
        TestSupport.waitFor(() -> stamps.getChildCount() == 2);
        // The second stamp in the grid is picked; picking it closes the stamp screen.
        stamps.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();

        // Picking a stamp returns to the same chat instance.
        assertEquals(chat, TestSupport.shown(activity));
        ImageView stamp = lastMessage(chat).findViewById(R.id.stampImageView);
        assertEquals(View.VISIBLE, stamp.getVisibility());
        assertNotNull(stamp.getDrawable());
        String sato = TestSupport.session(TestSupport.USER2, "password2");
        // a stamp without a body, from its sender
        TestSupport.waitFor(() -> read(sato, "talkings.json?chat_id=1").contains("\"user_id\":\"00000000-0000-0000-0000-000000000001\",\"body\":null,\"stamp_id\":\"2\""));
        // A stamp message hides its body view completely.
        assertEquals(View.GONE, lastMessage(chat).findViewById(R.id.bodyTextView).getVisibility());
    }

    @Test
    public void pushReloadsTheOpenChatAndTheList() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        // onNewToken stores the token in the "FCM" preferences under "id", which is read back to
        // prove it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("device-1");
        Context context = RuntimeEnvironment.getApplication();
        String token = context.getSharedPreferences("FCM", Context.MODE_PRIVATE).getString("id", null);
        assertEquals("device-1", token);
        MainActivity.updateToken(token);  // as the login does
        TestSupport.waitFor(() -> server.hasToken(token));
        String sato = TestSupport.session(TestSupport.USER2, "password2");

        ChalkChatFragment chat = openChat(activity, 0, 2);
        TestSupport.post(sato, "1", "今どこですか？");
        // Each posted message produces exactly one push.
        assertEquals(1, deliverPushes(token));
        TestSupport.waitFor(() -> ((ListView) chat.getView().findViewById(R.id.listView)).getChildCount() == 3);
        assertEquals("今どこですか？", text(lastMessage(chat), R.id.bodyTextView));

        // Back in the list, a push must update the row's last message, its unread marker and the
        // tab badge.
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.listView);
        TestSupport.waitFor(() -> list.getChildCount() == 2 && text(list.getChildAt(0), R.id.lastTalkTextView).equals("今どこですか？"));
        TestSupport.post(sato, "1", "着いたら連絡します");
        assertEquals(1, deliverPushes(token));
        TestSupport.waitFor(() -> text(list.getChildAt(0), R.id.lastTalkTextView).equals("着いたら連絡します"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.unreadTextView).getVisibility());
        assertEquals(View.VISIBLE, MainActivity.talkBadgeTextView.getVisibility());
    }

    @Test
    public void pushInTheBackgroundNotifiesAndTheNotificationOpensTheChat() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        // as TestSupport.launch, keeping the controller to send the app to the background
        Context context = RuntimeEnvironment.getApplication();
        // Built from the package's launch intent, as TestSupport.launch does, but the controller
        // is kept so the app can be paused and stopped.
        ActivityController<ChalkMainActivity> app = Robolectric.buildActivity(ChalkMainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        MainActivity.updateToken("device-1");
        TestSupport.waitFor(() -> server.hasToken("device-1"));
        // Stopping the activity puts the app in the background, where a push posts a notification.
        app.pause().stop();

        TestSupport.post(TestSupport.session(TestSupport.USER2, "password2"), "1", "今どこですか？");
        assertEquals(1, deliverPushes("device-1"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the one push.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("佐藤花子", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("今どこですか？", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the notification names MainActivity: a second hub opens the chat over the first
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // getSavedIntent returns the intent wrapped in the PendingIntent.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // A second MainActivity built from that intent opens the chat, which then shows three
        // messages including the new one.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        Fragment shown = TestSupport.shown(second.get());
        assertTrue(shown instanceof ChalkChatFragment);
        assertEquals("佐藤花子", second.get().getTitle());
        ListView messages = shown.getView().findViewById(R.id.listView);
        TestSupport.waitFor(() -> messages.getChildCount() == 3);
        assertEquals("今どこですか？", text(messages.getChildAt(2), R.id.bodyTextView));

        // closed, the hub beneath works again with its own tabs and badge
        second.pause();
        // The order follows Android's lifecycle when a top activity closes: pause the top one,
        // restart and resume the one beneath, then stop and destroy the top one.
        app.restart().resume();
        second.stop().destroy();
        // Clearing the earlier notification makes the zero count below show that a push in the
        // foreground posts none.
        manager.cancelAll();
        TestSupport.post(TestSupport.session(TestSupport.USER2, "password2"), "1", "着きました");
        assertEquals(1, deliverPushes("device-1"));
        ListView chats = TestSupport.shown(app.get()).getView().findViewById(R.id.listView);
        TestSupport.waitFor(() -> text(chats.getChildAt(0), R.id.lastTalkTextView).equals("着きました"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        app.get().findViewById(R.id.friendTab).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(app.get()) instanceof ChalkFriendListFragment);
        // talkBadgeTextView is static; after the second activity is destroyed it must again point
        // to the first activity's view, not the destroyed one.
        assertSame(app.get().findViewById(R.id.talkBadgeTextView), MainActivity.talkBadgeTextView);

        // away again, a call rings and then a message comes: the call's notification still opens the call
        app.pause().stop();
        String sato = TestSupport.session(TestSupport.USER2, "password2");
        TestSupport.post(sato, "1", "skyway://request?kind=video&room_name=room1&app_id=app1&key=key1&token=token1&name=佐藤花子");
        TestSupport.post(sato, "1", "出られますか？");
        assertEquals(2, deliverPushes("device-1"));
        // The call's notification is looked up by its id; the later message's notification must
        // not have cancelled its PendingIntent, and its intent still carries the caller's peer_id.
        Notification call = shadowOf(manager).getNotification(2);
        assertFalse(shadowOf(call.contentIntent).isCanceled());
        assertEquals("00000000-0000-0000-0000-000000000002", shadowOf(call.contentIntent).getSavedIntent().getStringExtra("peer_id"));
    }
}
