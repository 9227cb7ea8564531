/*
 * Robolectric tests, run with the Japanese resource qualifier, drive MainActivity through its
 * settings menu and the server-backed web pages that menu opens. Each test signs in or not,
 * launches the activity, then taps views, idles the main looper and waits on conditions before
 * checking the shown fragment, the WebView's last loaded URL or a dialog. The WebViewClient's
 * callbacks are called directly in place of real page navigation. TestSupport.send posts forms
 * straight to the test server, so the tests can check how the app reacts to the pages that follow.
 */
package melsara.android.chalk.mainlib;

import static melsara.android.chalk.mainlib.TestSupport.dialog;
import static melsara.android.chalk.mainlib.TestSupport.openSetting;
import static melsara.android.chalk.mainlib.TestSupport.shown;
import static melsara.android.chalk.mainlib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings menu from menu.plist/option.plist, the server's web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class SettingsWebTest {

    @Before
    public void setUp() {
        // The shared TestSupport reset runs both before and after every test, so no test here
        // depends on the order the tests run in.
        TestSupport.fresh();
    }

    @After
    public void tearDown() {
        TestSupport.fresh();
    }

    /**
     * Every web page in these tests is read through the view with id webView, whichever web
     * fragment currently holds it.
     */
    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void menuFromPlistOpensItsItems() throws Exception {
        TestSupport.signedIn("suzuki@example.com", "password3");  // no friends yet
        MainActivity activity = TestSupport.launch();
        // Idling after the tab click lets the fragment transaction run, so the menu list exists
        // before it is read.
        activity.findViewById(R.id.settingTab).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = activity.findViewById(R.id.listView1);
        // The expected titles are listed in row order; the count check below fails if the plist
        // yields more or fewer rows than these nine.
        String[] titles = {"ログイン", "ログアウト", "新規登録", "プロフィール編集", "緊急通報設定", "友達追加", "ヘルプ", "このアプリについて", "問い合わせ設定"};
        assertEquals(titles.length, menu.getCount());
        for (int i = 0; i < titles.length; i++) {
            // Rows are built through the adapter instead of being read as laid-out children, so
            // all nine are checked even if the list has not drawn them.
            View row = menu.getAdapter().getView(i, null, menu);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.textView1)).getText().toString());
            assertTrue(((ImageView) row.findViewById(R.id.ImageView1)).getDrawable() != null);
        }

        // 友達一覧 with no friends: 友達を追加 opens the add-friend page of the settings menu
        activity.findViewById(R.id.friendTab).performClick();
        ShadowLooper.idleMainLooper();
        View addFriend = activity.findViewById(R.id.addFriendButton);
        // The test waits until the button becomes visible rather than clicking at once.
        waitFor(() -> addFriend.getVisibility() == View.VISIBLE);
        addFriend.performClick();
        waitFor(() -> shown(activity) instanceof ChalkWebFragment);
        // The friend page loads from the test server's base URL plus friends/add, and the settings
        // tab ends up selected even though the friend tab was tapped.
        assertEquals(TestSupport.server().url() + "friends/add", shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(activity.findViewById(R.id.settingTab).isSelected());

        // openSetting takes a zero-based row index into the titles above: 7 is このアプリについて, 8 is
        // 問い合わせ設定 and 6 is ヘルプ.
        openSetting(activity, 7);
        assertEquals("CHALK", ((TextView) activity.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("バージョン 1.0 (1)", ((TextView) activity.findViewById(R.id.versionTextView)).getText().toString());
        openSetting(activity, 8);
        // The contact row opens a dialog instead of a screen; it is dismissed so that the next
        // row's screen is not left behind it.
        Dialog contact = ShadowDialog.getLatestDialog();
        assertEquals("開発中の機能です", ((TextView) contact.findViewById(android.R.id.message)).getText().toString());
        contact.dismiss();
        openSetting(activity, 6);
        assertTrue(shown(activity) instanceof CommonWebFragment);
        // Unlike the other pages, the help page loads an external address rather than the test
        // server.
        assertEquals("https://example.com/", shadowOf(webView(activity)).getLastLoadedUrl());
        // Navigating up from the help page returns to the settings menu and restores its title and
        // the bottom navigation.
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof SettingMenuFragment);
        assertEquals("設定・その他", activity.getTitle());
        assertEquals(View.VISIBLE, MainActivity.getBotomNavigation().getVisibility());
    }

    @Test
    public void serverPagesOpenChatsAskLoginAndReloadAfterSettings() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        openSetting(activity, 3);  // プロフィール編集
        WebView page = webView(activity);
        String base = TestSupport.server().url();
        assertEquals(base + "users/edit", shadowOf(page).getLastLoadedUrl());
        // The client is taken from the shadow so the test can invoke its callbacks itself.
        WebViewClient client = shadowOf(page).getWebViewClient();

        // a settings page is submitted: every finished page reloads the app's data, which shows what was saved
        TestSupport.send(HttpRequest.newBuilder(URI.create(base + "users/edit"))
                .header("Cookie", CookieManager.getInstance().getCookie(base)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=yamada&email=yamada%40example.com")));
        // The redirect after the submit goes through shouldOverrideUrlLoading; its return value is
        // not checked here.
        client.shouldOverrideUrlLoading(page, base + "users/edit?saved=1");
        // The flag is cleared first, so the wait below can only succeed once onPageFinished has
        // run a new chats load.
        MainActivity.firstChatsLoad = false;
        client.onPageFinished(page, base + "users/edit");
        // Both conditions must hold: a reload has finished and the profile data now carries the
        // username posted above.
        waitFor(() -> MainActivity.firstChatsLoad
                && "yamada".equals(((Map) MainActivity.chalkData.getMeData().get("AppUser")).get("username")));

        // a talk link without a chat id loads as a page; one with it opens the chat screen
        assertFalse(client.shouldOverrideUrlLoading(page, base + "chats/view/"));
        // A chats/view URL ending in chat id 1 is taken over by the native chat screen tagged
        // ChalkChat.
        client.shouldOverrideUrlLoading(page, base + "chats/view/1");
        ShadowLooper.idleMainLooper();
        assertEquals("ChalkChat", shown(activity).getTag());
        // the link gives no user: the signed-in user's own message stands on the right, without a name
        ListView messages = shown(activity).getView().findViewById(R.id.listView);
        // The wait is for both messages of chat 1 to be laid out before their name fields are
        // read.
        waitFor(() -> messages.getChildCount() == 2);
        assertEquals(View.GONE, messages.getChildAt(0).findViewById(R.id.nameTextView).getVisibility());
        assertEquals(View.VISIBLE, messages.getChildAt(1).findViewById(R.id.nameTextView).getVisibility());
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();

        // the login page: the user is told and the page closes
        page = webView(activity);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, base + "login");
        // The negative button of the login-required dialog closes the page; idling lets that run
        // before the settings menu is checked.
        dialog("ログインが必要です").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof SettingMenuFragment);
    }

    @Test
    public void registerPageMakesTheAccountAndOpensLogin() throws Exception {
        MainActivity activity = TestSupport.launch();
        // a new user without talks is taken to the register page
        waitFor(() -> shown(activity) instanceof ChalkRegisterWebFragment);
        WebView page = webView(activity);
        String base = TestSupport.server().url();
        assertEquals(base + "register", shadowOf(page).getLastLoadedUrl());

        // the page's form makes the account and goes on to the login page
        HttpResponse<String> sent = TestSupport.send(HttpRequest.newBuilder(URI.create(base + "register"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=tanaka&email=tanaka%40example.com&password=password4")));
        // The server answers the form with a redirect whose Location is the login page; that URL
        // is then fed to onPageStarted as if the WebView had followed it.
        assertEquals(base + "login", sent.headers().firstValue("Location").orElse(null));
        shadowOf(page).getWebViewClient().onPageStarted(page, base + "login", null);
        // Starting the login page replaces the register page with the account chooser, and the
        // login fragment is kept under the CHALK_LOGIN tag.
        waitFor(() -> shown(activity) instanceof AccountSelectFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CHALK_LOGIN") instanceof ChalkLoginFragment);
        TestSupport.tapRow(activity.findViewById(R.id.accountListView), 0);  // アカウントを入力
        TestSupport.typeAndLogin(activity, "tanaka@example.com", "password4");
        // The success dialog is looked up by its title and left open.
        dialog("tanakaでログインしました");
        // a late load of the register page, left by now, changes nothing
        Fragment shownNow = shown(activity);
        shadowOf(page).getWebViewClient().onPageStarted(page, base + "login", null);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) == shownNow);
    }
}
