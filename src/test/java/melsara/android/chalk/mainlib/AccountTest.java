/*
 * Robolectric tests that drive MainActivity through the login and settings screens and check the
 * results in three places: what the screens show, the "chalk" preferences where the app keeps
 * accounts and the current user, and the server's own state. That last part uses session cookies
 * sent straight to the server and pushes it queues per device token. setUp and tearDown both call
 * TestSupport.fresh(), so each test starts with a reset server and app state. The push checks only
 * work after a token has been registered, which is why user2Writes runs after login or
 * updateToken.
 */
package melsara.android.chalk.mainlib;

import static melsara.android.chalk.mainlib.TestSupport.USER1;
import static melsara.android.chalk.mainlib.TestSupport.USER2;
import static melsara.android.chalk.mainlib.TestSupport.dialog;
import static melsara.android.chalk.mainlib.TestSupport.openSetting;
import static melsara.android.chalk.mainlib.TestSupport.shown;
import static melsara.android.chalk.mainlib.TestSupport.tapRow;
import static melsara.android.chalk.mainlib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import chalkstub.ChalkServer;

/** Login, logout, saved account input, through the settings screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Returned by TestSupport.fresh() in setUp; the tests read its URL and the pushes queued per
     * device token.
     */
    private ChalkServer server;
    /**
     * The app's "chalk" preferences, read directly to see which account, user and flags were saved
     * or removed.
     */
    private SharedPreferences chalk;

    @Before
    public void setUp() {
        server = TestSupport.fresh();
        chalk = RuntimeEnvironment.getApplication().getSharedPreferences("chalk", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Reset again after each test, so the next test starts from the same state whatever this
        // one left behind.
        TestSupport.fresh();
    }

    /** User 2 writes to chat 1; the server queues a push for each device token user 1 registered. */
    private void user2Writes() throws Exception {
        // Gets a session for user 2 and posts to chat "1"; the push checks then read what the
        // server queued for user 1's tokens.
        TestSupport.post(TestSupport.session(USER2, "password2"), "1", "hello");
    }

    @Test
    public void newUserLogsInAndSavesTheAccount() throws Exception {
        MainActivity activity = TestSupport.launch();
        ListView accounts = TestSupport.openLogin(activity);
        assertEquals(2, accounts.getCount());  // アカウントを入力, パスワードをお忘れの方
        // With no saved account, row 0 is the entry form; with one saved account the form moves to
        // row 1, as in savedAccountIsPrefilledValidatedAndDeleted.
        tapRow(accounts, 0);
        assertTrue(shown(activity) instanceof AccountInputFragment);
        TestSupport.typeAndLogin(activity, USER1, "password1");

        AlertDialog done = dialog("山田太郎でログインしました");
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // はい: save the account
        // Runs the work the click posted, so the preference writes checked below have happened.
        ShadowLooper.idleMainLooper();
        assertTrue(chalk.getString("accounts", "").contains(USER1));
        assertTrue(chalk.getBoolean("logined", false));
        assertEquals(USER1, chalk.getString("user", null));
        // The session cookie is also kept in the "chalk.share" preferences; the check looks only
        // for the cookie's name.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("chalk.share", Context.MODE_PRIVATE)
                .getString("cookies", "").contains("CHALKSESSION"));
        // Chats load in the background after login; two chats for user 1 show that loading
        // finished before the screen is checked.
        waitFor(() -> MainActivity.chalkData.getChatsData().size() == 2);
        assertTrue(shown(activity) instanceof SettingMenuFragment);

        // the device token went to the server: a message from user 2 is pushed to it
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("FCM", Context.MODE_PRIVATE).getString("id", null);
        // The token is read from the "FCM" preferences under "id"; a push for chat 1 queued for it
        // proves that login registered this token with the server.
        user2Writes();
        assertEquals("1", server.takePushes(token).get(0).get("chat_id"));
    }

    @Test
    public void wrongPasswordShowsTheAccountsAgainWithoutSession() {
        MainActivity activity = TestSupport.launch();
        ListView accounts = TestSupport.openLogin(activity);
        Fragment first = shown(activity);
        tapRow(accounts, 0);
        TestSupport.typeAndLogin(activity, USER1, "wrongpass");

        // A failed login brings up a new AccountSelectFragment, so the wait compares against the
        // instance captured before the attempt.
        waitFor(() -> shown(activity) instanceof AccountSelectFragment && shown(activity) != first);
        // No cookie for the server's host means no session was kept after the refusal.
        assertNull(CookieManager.getInstance().getCookie("127.0.0.1"));
        assertFalse(chalk.contains("user"));
        // パスワードをお忘れの方 leads to the password reset page
        assertEquals(TestSupport.server().url() + "users/reset_password", shown(activity).getArguments().getString("linkUrl"));
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheDevice() throws Exception {
        // signedIn prepares a session before launch, so the activity starts logged in.
        TestSupport.signedIn(USER1, "password1");
        MainActivity activity = TestSupport.launch();
        String session = CookieManager.getInstance().getCookie("127.0.0.1");
        // Registers a known token, and waitFor(() -> true) lets the pending request run, so the
        // later push check has that token to look up.
        MainActivity.updateToken("device-token-1");
        waitFor(() -> true);

        // Settings row 1 logs out; waiting for its result dialog marks the end of logout.
        openSetting(activity, 1);
        dialog("ログアウトしました");

        // The old cookie sent again to login.json must fail, which shows the server ended the
        // session and not only the app.
        assertTrue(TestSupport.get(server.url() + "login.json", session).contains("\"success\":false"));
        assertNull(CookieManager.getInstance().getCookie("127.0.0.1"));
        assertFalse(chalk.contains("user"));
        assertFalse(chalk.contains("password"));
        assertTrue(MainActivity.chalkData.getChatsData().isEmpty());
        // After logout the token must get no more pushes, so user 2's new message leaves its queue
        // empty.
        user2Writes();
        assertTrue(server.takePushes("device-token-1").isEmpty());
    }

    @Test
    public void savedAccountIsPrefilledValidatedAndDeleted() {
        // A saved account is a JSON array of email/password objects; commit writes it before the
        // activity reads it at launch.
        chalk.edit().putString("accounts", "[{\"email\":\"" + USER1 + "\",\"password\":\"password1\"}]").commit();
        MainActivity activity = TestSupport.launch();
        ListView accounts = TestSupport.openLogin(activity);
        assertEquals(3, accounts.getCount());  // the saved account, アカウントを入力, the link
        // Row 1 is the entry form here, because the saved account takes row 0.
        tapRow(accounts, 1);

        EditText email = activity.findViewById(R.id.emailEditText);
        EditText password = activity.findViewById(R.id.passwordEditText);
        assertEquals(USER1, email.getText().toString());
        assertEquals("password1", password.getText().toString());

        // Three bad inputs in turn (a space, an address with nothing after the @, a password under
        // six characters); each only shows a toast, so the form is still shown afterwards.
        TestSupport.typeAndLogin(activity, "yamada example.com", "password1");
        assertEquals("空白が含まれています", ShadowToast.getTextOfLatestToast());
        TestSupport.typeAndLogin(activity, "yamada@", "password1");
        assertEquals("メールアドレスの形式で入力してください", ShadowToast.getTextOfLatestToast());
        TestSupport.typeAndLogin(activity, USER1, "pass1");
        assertEquals("パスワードは半角英数6文字以上で入力してください", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof AccountInputFragment);

        // Deleting drops the whole "accounts" key and empties the email field.
        shadowOf(activity).clickMenuItem(R.id.delete_account);
        dialog("アカウント情報を削除しますか？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(chalk.contains("accounts"));
        assertEquals("", email.getText().toString());
    }

    @Test
    public void savedAccountLogsInAtOneTap() {
        // User 2 is saved this time, so tapping row 0 logs in straight away without the form.
        chalk.edit().putString("accounts", "[{\"email\":\"" + USER2 + "\",\"password\":\"password2\"}]").commit();
        MainActivity activity = TestSupport.launch();
        tapRow(TestSupport.openLogin(activity), 0);

        AlertDialog done = dialog("佐藤花子でログインしました");
        assertEquals(View.GONE, done.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());  // known account: nothing to save
        // Closing with the negative button still leaves user 2 as the current user.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof SettingMenuFragment);
        assertEquals(USER2, chalk.getString("user", null));
    }
}
