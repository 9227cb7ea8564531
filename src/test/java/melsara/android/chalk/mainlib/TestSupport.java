package melsara.android.chalk.mainlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import chalkstub.ChalkServer;
import jp.co.melsara.appidesign.ChalkMainActivity;
import skywaystub.ShadowRoom;

/** Test helpers: the stand-in server, waiting for the app's background requests, launching as a launcher does. */
final class TestSupport {
    static final String USER1 = "yamada@example.com";
    static final String USER2 = "sato@example.com";
    private static ChalkServer server;

    /** Starts the stand-in server once and points the app's settings at it, before MainActivity is loaded. */
    static synchronized ChalkServer server() {
        if (server == null) {
            server = ChalkServer.start(0);
            System.setProperty("chalk.url", server.url());
            System.setProperty("chalk.openai.url", server.url() + "v1/chat/completions");
            System.setProperty("chalk.weather.url", server.url() + "forecast-app/weather/");
            System.setProperty("chalk.t119.url", server.url() + "emergency-mail/my_api/t119_message.php");
            System.setProperty("chalk.tile.url", server.url() + "tiles/");
        }
        return server;
    }

    /**
     * Before and after each test: lets the app's requests still running (its AsyncTasks run one after another) answer
     * now, not in the next test, and puts the server and the video-call rooms back to their start.
     */
    static ChalkServer fresh() {
        settle();
        server().reset();
        ShadowRoom.reset();
        return server;
    }

    /** Lets the app's requests still running answer, and those their answers start in turn, as a user who waits sees. */
    static void settle() {
        for (int round = 0; round < 2; round++) {
            AtomicBoolean done = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            waitFor(done::get);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper until the condition holds; the app's requests answer on background threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app the way the launcher does. */
    static MainActivity launch() {
        return launch(null);
    }

    static MainActivity launch(String chatId) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (chatId != null) intent.putExtra("chat_id", chatId);
        MainActivity activity = Robolectric.buildActivity(ChalkMainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the settings tab, then the menu item at that index. */
    static void openSetting(MainActivity activity, int index) {
        activity.findViewById(R.id.settingTab).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = activity.findViewById(R.id.listView1);
        menu.getAdapter().getView(index, null, menu).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Settings → ログイン → AccountSelect: the no-session answer of login.json leads there. */
    static ListView openLogin(MainActivity activity) {
        openSetting(activity, 0);
        waitFor(() -> shown(activity) instanceof AccountSelectFragment);
        return activity.findViewById(R.id.accountListView);
    }

    static void typeAndLogin(MainActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a dialog with that title and returns it. */
    static AlertDialog dialog(String title) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Another device's requests: a client of its own, since the app's login installs a process-wide cookie handler that
     * HttpURLConnection would share.
     */
    private static final HttpClient DEVICE = HttpClient.newHttpClient();

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return DEVICE.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A session of that user on the server, as another device would have it ("CHALKSESSION=..."). */
    static String session(String email, String password) throws Exception {
        HttpResponse<String> login = send(HttpRequest.newBuilder(URI.create(server().url() + "login.json"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"AppUser\":{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}}")));
        return login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    /** Another device of that session writes to a chat. */
    static void post(String session, String chatId, String body) throws Exception {
        HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(server().url() + "talkings.json"))
                .header("Cookie", session).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("chat_id=" + chatId + "&body=" + URLEncoder.encode(body, "UTF-8"))));
        if (r.statusCode() != 200) throw new AssertionError("post: " + r.statusCode());
    }

    /** A returning user: signed in on the server earlier, with the session, account and data the app kept then. */
    static void signedIn(String email, String password) throws Exception {
        String base = server().url();
        String session = session(email, password);
        CookieManager.getInstance().setCookie("127.0.0.1", session);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("chalk", Context.MODE_PRIVATE).edit()
                .putString("user", email).putString("password", password)
                .putString("me", get(base + "users/me.json", session))
                .putString("chats", get(base + "chats.json", session))
                .putString("friends", get(base + "friends.json", session))
                .commit();
        // and the stamps with their images, which the app's login loads with its own ChalkStampData
        ChalkStampData stamps = new ChalkStampData(base, Robolectric.buildActivity(Activity.class).get(), null);
        stamps.loadData(false);
        waitFor(() -> context.getSharedPreferences("chalk", Context.MODE_PRIVATE).contains("stampData")
                && stamps.stampMap.values().stream().allMatch(list -> list.stream().allMatch(stamp -> new File(stamp.get("image")).length() > 0)));
    }

    static String get(String url, String cookie) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Cookie", cookie)).body();
    }
}
