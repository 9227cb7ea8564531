/*
 * Tests the chat list of MainActivity under Robolectric against the server that TestSupport.fresh
 * resets before and after each test, so each test starts from the same accounts and chats. Each
 * test signs a user in and launches the activity. It then polls with TestSupport.waitFor until the
 * rows, which load asynchronously, are there before asserting on them. One test checks row
 * contents, the call popup on a group icon and opening a chat. One checks that icons move with
 * their chats when a new message reorders the list. Two drive emergency-delete mode and confirm on
 * the server's chats.json that a chat is removed only after the shown code is typed back.
 */
package melsara.android.chalk.mainlib;

import static melsara.android.chalk.mainlib.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The トーク list, emergency delete. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    @Before
    public void setUp() {
        // Resetting before each test keeps state written by an earlier test class out of this one.
        TestSupport.fresh();
    }

    @After
    public void tearDown() {
        // Resetting again afterwards leaves the shared server and static app state clean for the
        // next class.
        TestSupport.fresh();
    }

    /** The chats of a user as the server holds them (JSON text). */
    private static String chatsOf(String email, String password) throws Exception {
        // Reads chats.json with a session for the given account, so a deletion is checked against
        // what the server holds and not what the list shows; callers search the raw JSON text for
        // an id.
        return TestSupport.get(TestSupport.server().url() + "chats.json", TestSupport.session(email, password));
    }

    @Test
    public void listShowsTheChatsAndOpensThem() throws Exception {
        TestSupport.signedIn(TestSupport.USER2, "password2");
        MainActivity activity = TestSupport.launch();
        ListView list = activity.findViewById(R.id.listView);
        // the rows come from the chats kept earlier, the badge with the chats loaded now
        TestSupport.waitFor(() -> list.getChildCount() == 2 && MainActivity.talkBadgeTextView.getVisibility() == View.VISIBLE);

        // newest first: the group with the AI assistant and 鈴木一郎 (unread), then 山田太郎
        View group = list.getChildAt(0);
        // Row 0 is the group chat, and its title joins the member names with a comma.
        assertEquals("AIアシスタント,鈴木一郎", text(group, R.id.titleTextView));
        assertEquals("グループを作りました。", text(group, R.id.lastTalkTextView));
        // The expected time is formatted with the same pattern in the JVM's default zone, so the
        // check holds in any time zone the test runs in.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日 HH時mm分").format(new Date(1735701000000L)), text(group, R.id.joinedTextView));
        // The unread marker is VISIBLE for a chat with unread messages and INVISIBLE, not GONE,
        // for a read one.
        assertEquals(View.VISIBLE, group.findViewById(R.id.unreadTextView).getVisibility());
        View yamada = list.getChildAt(1);
        assertEquals("山田太郎", text(yamada, R.id.titleTextView));
        assertEquals("はい、土曜日に行く予定です。", text(yamada, R.id.lastTalkTextView));
        assertEquals(View.INVISIBLE, yamada.findViewById(R.id.unreadTextView).getVisibility());

        // the group's icon: the phone item calls the member it names (the AI assistant has no phone)
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        group.findViewById(R.id.pictureImageView).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem call = null;
        // The call item is found by its title, not by position; if no title matches, call stays
        // null and the listener receives null.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals("鈴木一郎に電話発信")) call = popup.getMenu().getItem(i);
        }
        // Robolectric does not show the popup, so the item's listener is invoked directly through
        // the shadow.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(call);
        // Robolectric records started activities instead of running them; this takes the intent
        // the call item started.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:070-5555-6666", dial.getDataString());

        // a row opens its chat
        yamada.performClick();
        // Opening a chat posts a fragment transaction to the main looper, which must run before
        // the shown fragment is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkChatFragment);
        assertEquals("ChalkChat", TestSupport.shown(activity).getTag());
        assertEquals("山田太郎", activity.getTitle());
    }

    /** The colour at the middle of a row's icon, 0 while it has none. */
    private static int icon(View row) {
        Drawable icon = ((ImageView) row.findViewById(R.id.pictureImageView)).getDrawable();
        Bitmap bitmap = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the icons' pixels are decoded
    public void iconsStayWithTheirTalksWhenANewMessageMovesThem() throws Exception {
        TestSupport.signedIn(TestSupport.USER2, "password2");
        MainActivity activity = TestSupport.launch();
        ListView list = activity.findViewById(R.id.listView);
        // Both icons must have loaded before their colours are read; otherwise the comparison
        // below would compare zeros.
        TestSupport.waitFor(() -> list.getChildCount() == 2 && icon(list.getChildAt(0)) != 0 && icon(list.getChildAt(1)) != 0);
        int group = icon(list.getChildAt(0)), yamada = icon(list.getChildAt(1));
        // The two icons must differ, or a swapped icon could not be detected after the reorder.
        assertNotEquals(group, yamada);

        // 山田太郎 writes: his talk comes first, with his icon
        TestSupport.post(TestSupport.session(TestSupport.USER1, "password1"), "1", "もうすぐ着きます");
        // The reload is triggered directly instead of delivering a push.
        MainActivity.chalkData.loadChatsData(false);  // as his message's push does
        TestSupport.waitFor(() -> text(list.getChildAt(0), R.id.titleTextView).equals("山田太郎"));
        // ListView reuses row views by position, so if a row kept its old icon, row 0 would still
        // show the group's colour here.
        assertEquals(yamada, icon(list.getChildAt(0)));
        assertEquals(group, icon(list.getChildAt(1)));
    }

    @Test
    public void emergencyDeleteRemovesTheChatOnlyWithTheShownCode() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        // Emergency delete is reached from the delete button on the assistant tab.
        activity.findViewById(R.id.assistantTab).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.talkDeleteImageButton).performClick();
        // Item 1 deletes chosen chats one at a time; item 0, used in the next test, deletes them
        // all.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);  // トークを選んで消去
        ShadowLooper.idleMainLooper();
        assertEquals("緊急消去", activity.getTitle());
        ListView list = activity.findViewById(R.id.listView);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        // The first row's chat is the one whose id "1" is checked on the server below.
        assertEquals("佐藤花子", text(list.getChildAt(0), R.id.titleTextView));

        // a wrong code deletes nothing
        list.getChildAt(0).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the confirmation code; appending "x" guarantees a mismatch.
        String code = shadowOf(ask).getMessage().toString();
        ((EditText) shadowOf(ask).getView()).setText(code + "x");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.dialog("一致しませんでした").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The chat is shared with USER2, so it is read from that account; it is still listed,
        // which shows nothing was deleted.
        assertTrue(chatsOf(TestSupport.USER2, "password2").contains("\"id\":\"1\""));

        // the code shown deletes the chat on the server
        list.getChildAt(0).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.dialog("削除しました");
        assertFalse(chatsOf(TestSupport.USER2, "password2").contains("\"id\":\"1\""));
        // The count is read from the adapter, not from the child views, and drops from two chats
        // to one.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void emergencyDeleteOfAllTalksEmptiesTheList() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        TestSupport.settle();  // the talks loaded at the start are in, as the user sees them
        activity.findViewById(R.id.assistantTab).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.talkDeleteImageButton).performClick();
        // With item 0 the code dialog appears right away, without choosing a row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // 全てのトークを消去
        TestSupport.settle();  // the list in delete mode has loaded its talks, as the user sees them
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.dialog("削除しました");
        // The server may finish deleting after the success dialog, so this polls until chats.json
        // is exactly an empty JSON array; checked exceptions inside the condition are rethrown as
        // AssertionError.
        TestSupport.waitFor(() -> {
            try {
                return chatsOf(TestSupport.USER1, "password1").equals("[]");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The list's adapter is emptied as well as the server.
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
