/*
 * Robolectric tests that drive MainActivity as a signed-in user against the TestSupport server to
 * check the friend list, adding a friend through the server's form, and the group invite and group
 * BCC lists opened from a chat's menu. Each test signs in through TestSupport.signedIn, then
 * launches the activity. addFriend posts the form directly with a session cookie. openGroupList
 * opens a talk and one of its menu items, and tapAndConfirm accepts the confirmation dialog for a
 * row. Results are checked on screen and also by fetching the server's JSON with another user's
 * session. Row counts are polled with waitFor rather than read right after a click.
 */
package melsara.android.chalk.mainlib;

import static melsara.android.chalk.mainlib.TestSupport.text;
import static melsara.android.chalk.mainlib.TestSupport.dialog;
import static melsara.android.chalk.mainlib.TestSupport.shown;
import static melsara.android.chalk.mainlib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.net.http.HttpRequest;

/** The friend list and adding a friend, group invite and group BCC from the chat. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private static final String SUZUKI = "suzuki@example.com";

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    @After
    public void tearDown() {
        TestSupport.fresh();
    }

    /** Sends the add-friend form of the server's page (as its WebView or another device does); returns the answer page. */
    private static String addFriend(String session, String email) throws Exception {
        // The session string becomes the whole Cookie header, so callers pass what
        // TestSupport.session or CookieManager returns. The body is "email=" followed by the
        // address exactly as given. The answer page's body is returned so the caller can look for
        // the success message.
        return TestSupport.send(HttpRequest.newBuilder(URI.create(TestSupport.server().url() + "friends/add"))
                .header("Cookie", session).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("email=" + email))).body();
    }

    /** 山田太郎, a friend of 鈴木一郎 too, opens row `row` of his talks and that chat's menu item. */
    private static ListView openGroupList(MainActivity activity, int row, int menuItem, int rows) {
        // Waiting until the list has more than `row` children keeps getChildAt(row) from returning
        // null before the talks have loaded.
        ListView talks = activity.findViewById(R.id.listView);
        waitFor(() -> talks.getChildCount() > row);
        talks.getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
        ChalkChatFragment chat = (ChalkChatFragment) shown(activity);
        // Asserting true makes the test fail if the chat fragment does not handle this menu id
        // itself.
        assertTrue(chat.onOptionsItemSelected(new RoboMenuItem(menuItem)));
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.chronicleListView);
        // `rows` counts header rows as well as users. The second BCC pass expects 4: a header,
        // 鈴木一郎 to add, the "(2/2)" removal header, and 佐藤花子 to remove.
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    /**
     * The question is handed to TestSupport.dialog, so a different prompt text fails the test
     * there before the positive button is pressed.
     */
    private static void tapAndConfirm(ListView list, int row, String question) {
        list.getChildAt(row).performClick();
        dialog(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void friendListAddsAFriendByEmailAndOpensTheirPage() throws Exception {
        TestSupport.signedIn(SUZUKI, "password3");  // no friends yet
        MainActivity activity = TestSupport.launch();
        activity.findViewById(R.id.friendTab).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("友達一覧", activity.getTitle());
        assertEquals("鈴木一郎", ((TextView) activity.findViewById(R.id.pUsernnameTextView)).getText().toString());
        // The profile picture is awaited because the name shows before the image drawable is set.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.pUserImageView)).getDrawable() != null);
        View add = activity.findViewById(R.id.addFriendButton);
        // The button is awaited visible here. It is expected INVISIBLE again below, once the list
        // holds a friend.
        waitFor(() -> add.getVisibility() == View.VISIBLE);

        // 友達を追加 → the settings item's page; its form is sent as the WebView does, with the app's session
        add.performClick();
        waitFor(() -> shown(activity) instanceof ChalkWebFragment);
        WebView page = activity.findViewById(R.id.webView);
        // The URL the WebView last loaded and the cookie CookieManager keeps for it let the test
        // fetch and post as the app's own session.
        String url = shadowOf(page).getLastLoadedUrl();
        String cookie = CookieManager.getInstance().getCookie(url);
        assertTrue(TestSupport.get(url, cookie).contains("<form method=\"post\"><input name=\"email\""));
        assertTrue(addFriend(cookie, "sato@example.com").contains("佐藤花子さんを友達に追加しました。"));
        // The shadow WebView fetches nothing, so the test calls the client's onPageFinished
        // itself, as a real WebView would after showing the answer page.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);

        // The friend tab is clicked again so the list is shown anew and includes 佐藤花子.
        activity.findViewById(R.id.friendTab).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("佐藤花子", text(row, R.id.titleTextView));
        assertEquals("20代", text(row, R.id.userTextView));
        assertEquals("スノーボード,", text(row, R.id.commentTextView));
        // Only the shape is checked: a four-digit year, then two-digit month, day, hour and minute
        // with their kanji units.
        assertTrue(text(row, R.id.joinedTextView).matches("\\d{4}年\\d\\d月\\d\\d日 \\d\\d時\\d\\d分"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.addFriendButton).getVisibility());
        waitFor(() -> ((ImageView) row.findViewById(R.id.pictureImageView)).getDrawable() != null);
        // both list each other
        String sato = TestSupport.session(TestSupport.USER2, "password2");
        assertTrue(TestSupport.get(TestSupport.server().url() + "friends.json", sato).contains("鈴木一郎"));

        // the friend's page; a talk opened from it is mine, not the friend's
        row.performClick();
        ShadowLooper.idleMainLooper();
        page = activity.findViewById(R.id.webView);
        String base = TestSupport.server().url();
        // Tapping the row loads the friend's user page, addressed by her id on the server.
        assertEquals(base + "users/view/00000000-0000-0000-0000-000000000002", shadowOf(page).getLastLoadedUrl());
        // This stands for a link tapped inside the page. The app opens chat 3 natively instead of
        // in the WebView.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, base + "chats/view/3");
        ShadowLooper.idleMainLooper();
        ListView messages = shown(activity).getView().findViewById(R.id.listView);
        waitFor(() -> messages.getChildCount() == 1);
        LinearLayout mine = (LinearLayout) messages.getChildAt(0);
        assertEquals("グループを作りました。", text(mine, R.id.bodyTextView));
        // END set in the gravity marks the row as the signed-in user's own message.
        assertEquals(Gravity.END, mine.getGravity() & Gravity.END);
    }

    @Test
    public void groupInviteAddsTheFriendToTheChat() throws Exception {
        String suzuki = TestSupport.session(SUZUKI, "password3");
        // Suzuki befriends 山田太郎, which, as the first test shows, lists each in the other's
        // friends.
        addFriend(suzuki, TestSupport.USER1);
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        // talk 1 with 佐藤花子: of his friends only 鈴木一郎 is not in it
        ListView list = openGroupList(activity, 0, R.id.group_item, 2);
        assertEquals("グループ化", activity.getTitle());
        assertEquals("鈴木一郎", text(list.getChildAt(1), R.id.titleTextView));

        tapAndConfirm(list, 1, "鈴木一郎さんをグループ化しますか？");
        // The negative button dismisses the result dialog, and the chat stays shown.
        dialog("鈴木一郎さんをグループ化しました").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof ChalkChatFragment);
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        ListView talks = activity.findViewById(R.id.listView);
        // The first talk's title now joins both members' names with a comma.
        waitFor(() -> talks.getChildCount() > 0 && text(talks.getChildAt(0), R.id.titleTextView).equals("佐藤花子,鈴木一郎"));
        // a group for all its members
        assertTrue(TestSupport.get(TestSupport.server().url() + "talkings.json?chat_id=1", suzuki).contains("週末は滑りに"));
    }

    @Test
    public void groupBccAddsAReaderAndRemovesHim() throws Exception {
        addFriend(TestSupport.session(SUZUKI, "password3"), TestSupport.USER1);
        TestSupport.signedIn(TestSupport.USER1, "password1");
        String sato = TestSupport.session(TestSupport.USER2, "password2");
        // This list is read with Sato's session and holds the chats she reads by BCC.
        String roms = TestSupport.server().url() + "rom_talkings/chats.json";
        MainActivity activity = TestSupport.launch();
        // the AI talk: both friends can be added
        ListView list = openGroupList(activity, 1, R.id.group_bcc_item, 3);
        assertEquals("グループBCC", activity.getTitle());
        tapAndConfirm(list, 1, "佐藤花子さんをグループBCCしますか？");
        dialog("佐藤花子さんをグループBCCしました").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the BCC, Sato's list holds an entry whose id is "2".
        assertTrue(TestSupport.get(roms, sato).contains("\"id\":\"2\""));

        // again: 鈴木一郎 still to add, 佐藤花子 under the readers to remove
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        list = openGroupList(activity, 1, R.id.group_bcc_item, 4);
        assertEquals("鈴木一郎", text(list.getChildAt(1), R.id.titleTextView));
        assertEquals("(2/2)グループBCCを削除したいユーザ名を選んでください", text(list.getChildAt(2), R.id.titleTextView));
        // Row 3 is 佐藤花子 under the removal header at row 2.
        tapAndConfirm(list, 3, "佐藤花子さんをグループBCCから削除しますか");
        dialog("佐藤花子さんをグループBCCから削除しました").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof ChalkChatFragment);
        // Once she is removed, her BCC list is an empty JSON array.
        assertEquals("[]", TestSupport.get(roms, sato));
    }

    @Test
    public void inviteTheServerRefusesChangesNothing() throws Exception {
        addFriend(TestSupport.session(SUZUKI, "password3"), TestSupport.USER1);
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        ListView list = openGroupList(activity, 0, R.id.group_item, 2);
        // meanwhile his other device has invited 鈴木一郎
        String yamada = TestSupport.session(TestSupport.USER1, "password1");
        String base = TestSupport.server().url();
        // The with_many call adds 鈴木一郎 to chat 1 on the server while the app still lists him as
        // one to invite.
        TestSupport.get(base + "chats/with_many.json?chat_id=1&id=00000000-0000-0000-0000-000000000003", yamada);

        tapAndConfirm(list, 1, "鈴木一郎さんをグループ化しますか？");
        // settle lets the app's request and its handling of the refusal finish before the checks.
        TestSupport.settle();
        assertTrue(shown(activity) instanceof ChalkGroupListFragment);
        // No result dialog is showing, and the app stays on the group list.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences.
        // "a鈴木一郎b" splits into 2 pieces, so the count is 1, and the name is not listed twice.
        assertEquals(1, TestSupport.get(base + "chats.json", yamada).split("鈴木一郎", -1).length - 1);
    }
}
