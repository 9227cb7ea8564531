/*
 * Hub activity. On create it builds the bottom tab bar and the shared data objects, then swaps the
 * root screen in R.id.content for each tab after clearing the back stack. The back key and the up
 * arrow go to the visible screen's public onSupportNavigateUp, found by reflection. State is held
 * in static fields so fragments and other classes can reach the activity, the application context,
 * the data objects and the screens now shown without holding a reference. The static helpers cover
 * option lookups, an appended debug log, re-login with saved credentials, push-token posts and a
 * looping ring sound. Most of them need onCreate to have run first, because they use mContext.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.internal.LinkedTreeMap;
import com.longevitysoft.android.xml.plist.domain.PListDict;
import com.longevitysoft.android.xml.plist.domain.PListInteger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

//アプリ全体の土台となる画面。下部のタブでトーク・友達一覧・アシスタント・設定を切り替え、各画面はR.id.contentに入る。
public class MainActivity extends AppCompatActivity implements
        AccountInputFragment.OnFragmentInteractionListener, ChalkAssistantFragment.OnFragmentInteractionListener,
        ChalkBoardReadFragment.OnFragmentInteractionListener, ChalkChatListFragment.OnFragmentInteractionListener,
        ChalkCommentFragment.OnFragmentInteractionListener, ChalkCycleFragment.OnFragmentInteractionListener,
        ChalkCycleListFragment.OnFragmentInteractionListener, ChalkFriendListFragment.OnFragmentInteractionListener,
        ChalkGroupListFragment.OnFragmentInteractionListener, ChalkLoginFragment.OnFragmentInteractionListener,
        ChalkPositionFragment.OnFragmentInteractionListener, ChalkPositionListFragment.OnFragmentInteractionListener,
        ChalkRegisterWebFragment.OnFragmentInteractionListener, ChalkScheduleParamFragment.OnFragmentInteractionListener,
        ChalkStampFragment.OnFragmentInteractionListener, ChalkT119EmailFragment.OnFragmentInteractionListener,
        ChalkT119FriendListFragment.OnFragmentInteractionListener, ChalkT119ParamFragment.OnFragmentInteractionListener,
        ChalkThreadFragment.OnFragmentInteractionListener, ChalkTranslationSettingFragment.OnFragmentInteractionListener,
        ChalkWebFragment.OnFragmentInteractionListener, CommonWebFragment.OnFragmentInteractionListener,
        OwnerThreadFragment.OnFragmentInteractionListener, SettingMenuFragment.OnFragmentInteractionListener,
        SkiInputFragment.OnFragmentInteractionListener, SkiMapFragment.OnFragmentInteractionListener {

    public static final String TAG = "CHALK";

    // 接続先。起動時のシステムプロパティで差し替えられる(末尾は"/")
    public static String chalkUrl = System.getProperty("chalk.url", "http://localhost:8080/");
    // These use the same System.getProperty override. Each is read once when the class loads, but
    // the fields are public and non-final, so they can still be reassigned.
    public static String openAiUrl = System.getProperty("chalk.openai.url", "https://api.openai.com/v1/chat/completions");
    public static String weatherUrl = System.getProperty("chalk.weather.url", "https://api.forecast-app.example/weather/");
    public static String t119MailUrl = System.getProperty("chalk.t119.url", "http://emergency-mail.example/my_api/t119_message.php");
    public static String tileUrl = System.getProperty("chalk.tile.url", "https://tile.openstreetmap.org/");

    // A new set is built in every onCreate, so a second hub instance replaces the first one's
    // objects.
    public static ChalkData chalkData;
    public static ChalkStampData stampData;
    public static SkiCommonData skiCommonData;

    // -1は保存された着信音モードなし
    public static int audioRingMode = -1;
    public static boolean firstChatsLoad;
    public static boolean firstHomeLoad = true;
    // True from onStart to onStop of the hub that holds mActivity.
    public static boolean activityStart;
    public static TextView talkBadgeTextView;

    // 表示中の画面(onResumeで設定、onPauseで解除)
    public static ChalkChatListFragment chatListFragment;
    public static ChalkFriendListFragment friendListFragment;
    public static SettingMenuFragment settingMenuFragment;
    public static SkiMapFragment skiMapFragment;
    public static SkiInputFragment skiInputFragment;
    public static AccountInputFragment accountInputFragment;
    public static ChalkAssistantFragment chalkAssistantFragment;
    public static ChalkBoardReadFragment chalkBoardReadFragment;
    public static ChalkCommentFragment chalkCommentFragment;
    public static ChalkCycleFragment chalkCycleFragment;
    public static ChalkCycleListFragment chalkCycleListFragment;
    public static ChalkGroupListFragment chalkGroupListFragment;
    public static ChalkPositionFragment chalkPositionFragment;
    public static ChalkPositionListFragment chalkPositionListFragment;
    public static ChalkRegisterWebFragment chalkRegisterWebFragment;
    public static ChalkScheduleParamFragment chalkScheduleParamFragment;
    public static ChalkStampFragment chalkStampFragment;
    public static ChalkT119EmailFragment chalkT119EmailFragment;
    public static ChalkT119FriendListFragment chalkT119FriendListFragment;
    public static ChalkT119ParamFragment chalkT119ParamFragment;
    public static ChalkThreadFragment chalkThreadFragment;
    public static ChalkTranslationSettingFragment chalkTranslationSettingFragment;
    public static ChalkWebFragment chalkWebFragment;
    public static CommonWebFragment commonWebFragment;
    public static OwnerThreadFragment ownerThreadFragment;

    // The hub that resumed last. Only that same instance clears it, in onDestroy.
    private static MainActivity mActivity;
    private static Context mContext;
    private static String userAgent;
    // The "option" plist is loaded on the first getOption call and kept for the life of the
    // process.
    private static PListDict optionDict;
    // Non-null exactly while the ring is playing. The play and stop methods use this as their
    // guard.
    private static MediaPlayer ringPlayer;

    private static View bottomNavigation;
    // Index i here is the same index that tabBarChange takes: 0 talk, 1 friends, 2 assistant, 3
    // settings.
    private TextView[] tabViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity must be set, and tabViews built, before tabBarChange(0) below, because
        // tabBarChange reads mActivity.tabViews.
        mActivity = this;
        mContext = getApplicationContext();
        CookieSyncManager.createInstance(this);
        // The instanceof check installs the handler once per process, so a recreated activity does
        // not replace it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(getApplicationContext()));
        }
        // Cached for getUserAgent and passed to ChalkStampData below.
        userAgent = WebSettings.getDefaultUserAgent(this);

        setContentView(R.layout.activity_main);
        bottomNavigation = findViewById(R.id.bottomNavigation);
        talkBadgeTextView = findViewById(R.id.talkBadgeTextView);
        tabViews = new TextView[]{findViewById(R.id.talkTab), findViewById(R.id.friendTab),
                findViewById(R.id.assistantTab), findViewById(R.id.settingTab)};
        for (int i = 0; i < tabViews.length; i++) {
            // A final copy of i is needed for the lambda, so tab i calls tabBarChange(i).
            final int index = i;
            tabViews[i].setOnClickListener(v -> tabBarChange(index));
        }

        chalkData = new ChalkData(this);
        stampData = new ChalkStampData(chalkUrl, this, userAgent);
        skiCommonData = new SkiCommonData(this);
        firstHomeLoad = true;

        // 戻るキーは表示中の画面の戻る処理へ(各画面が自前の戻るキー処理を登録していればそちらが優先)
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With entries on the back stack, the visible screen handles back. Otherwise this
                // callback disables itself and re-dispatches, so the next callback or the default
                // finish runs; without the disable step, the dispatcher would call this same
                // callback again. It is enabled again afterwards.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    onSupportNavigateUp();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Only on a fresh start. After recreation the FragmentManager restores the shown screen,
        // and a replace here would discard it.
        if (savedInstanceState == null) {
            tabBarChange(0);
        }
        chalkData.reloadAllData(true);
        // Handles a launch from a notification, which carries "chat_id".
        openChat(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openChat(intent);
    }

    // 通知から起動されたときは、そのトークを開く
    private void openChat(Intent intent) {
        final String chatId = intent.getStringExtra("chat_id");
        if (chatId == null) return;
        // Posted to the main looper, so it runs after onCreate or onNewIntent has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean isSystemChalk = false;
            boolean memos = false;
            // The loop does not stop at a match. The last chat with a matching id and a non-empty
            // member list sets the flags; with no match, both stay false. The id is compared
            // through String.valueOf of whatever object the map holds.
            for (Object chat : chalkData.getChatsData()) {
                LinkedTreeMap chatMap = (LinkedTreeMap) chat;
                ArrayList members = (ArrayList) chatMap.get("Member");
                if (chatId.equals(String.valueOf(chatMap.get("id"))) && members != null && members.size() > 0) {
                    // Expects Member to be a list of maps, each holding an "AppUser" map with a
                    // String "id". Only the first member's id suffix is tested.
                    String userId = (String) ((LinkedTreeMap) ((LinkedTreeMap) members.get(0)).get("AppUser")).get("id");
                    isSystemChalk = userId.endsWith("SYSTEM_CHALK");
                    memos = userId.endsWith("SYSTEM_MEMOS");
                }
            }
            // chat_id must be a decimal integer string, because parseInt throws
            // NumberFormatException otherwise.
            ChalkChatListFragment.lauch_chat_normal(Integer.parseInt(chatId), isSystemChalk, memos);
        });
    }

    // 前面のハブが共有の参照を持つ(通知から開いた別のハブが閉じると、下のハブが取り戻す)
    @Override
    protected void onResume() {
        super.onResume();
        mActivity = this;
        // Re-fetched so the static view references point at the views of the hub now in front.
        bottomNavigation = findViewById(R.id.bottomNavigation);
        talkBadgeTextView = findViewById(R.id.talkBadgeTextView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStart = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 閉じたハブのonStopは下のハブのonStartより後に来る: 前面のハブだけが解除する
        if (mActivity == this) activityStart = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a background hub's destruction from clearing the front hub's
        // reference.
        if (mActivity == this) {
            mActivity = null;
        }
    }

    // ActionBarの戻る：表示中の画面(ヘルプのCommonWebFragmentを含む)にonSupportNavigateUpがあればそれを呼び、なければ1つ戻る
    @Override
    public boolean onSupportNavigateUp() {
        // A non-null commonWebFragment wins over the screen in R.id.content. getMethod finds only
        // public methods. A missing method, a null fragment, or an exception thrown inside the
        // fragment's method all end in the catch, which pops one entry. The method always reports
        // the event as handled.
        Fragment fragment = commonWebFragment != null ? commonWebFragment : getSupportFragmentManager().findFragmentById(R.id.content);
        try {
            fragment.getClass().getMethod("onSupportNavigateUp").invoke(fragment);
        } catch (Exception e) {
            getSupportFragmentManager().popBackStack();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // ChalkData.GeolocationServiceStartが位置情報の許可を求めた後
        if (requestCode == 2011 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chalkData.GeolocationServiceStart();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onFragmentInteraction(String id) {
    }

    public static View getBotomNavigation() {
        return bottomNavigation;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    public static ChalkStampData getStampData() {
        return stampData;
    }

    public static String getUserAgent() {
        // Before any onCreate has run, this falls back to the JVM "http.agent" property.
        return userAgent != null ? userAgent : System.getProperty("http.agent");
    }

    public static String getApplicationName() {
        // Needs mContext, so it throws NullPointerException before the first onCreate.
        return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    // タブを切り替え、そのタブの最初の画面を表示する
    public static void tabBarChange(int tabIndex) {
        Fragment fragment;
        // Only the chat list gets a tag, so checkCurrentFragment("ChalkChatList") can detect it.
        // The other tab screens have a null tag and never match.
        String tag = null;
        switch (tabIndex) {
            case 0:
                fragment = ChalkChatListFragment.newInstance(false);
                tag = "ChalkChatList";
                break;
            case 1:
                fragment = ChalkFriendListFragment.newInstance();
                break;
            case 2:
                fragment = ChalkAssistantFragment.newInstance();
                break;
            // Any index other than 0 to 2 opens settings.
            default:
                fragment = SettingMenuFragment.newInstance("setting", "setting");
                break;
        }
        // An index outside 0 to 3 highlights no tab. For example, 5 shows settings with every tab
        // unselected.
        for (int i = 0; i < mActivity.tabViews.length; i++) {
            mActivity.tabViews[i].setSelected(i == tabIndex);
        }
        FragmentManager manager = mActivity.getSupportFragmentManager();
        // Popping the whole back stack and the replace are both queued, so the pops run first and
        // the new root is left with an empty stack.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.content, fragment, tag).commit();
    }

    // 設定タブに切り替え、その項目を開く
    public static void moveSetting(int menuIndex) {
        // Set before the switch so the new settings screen can read it. The tab index comes from
        // option "setting_tab" in section "chalk", and a missing option reads as 0.
        SettingMenuFragment.forceSelectIndex = menuIndex;
        tabBarChange(getOptionInt("chalk", "setting_tab"));
    }

    public static boolean checkCurrentFragment(String tag) {
        // False before any hub exists or after the front hub is destroyed.
        if (mActivity == null) return false;
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
        return fragment != null && tag.equals(fragment.getTag());
    }

    // option.plistの設定値(なければ0)
    public static int getOptionInt(String section, String key) {
        // A missing section or key gives 0, the same as a stored 0. Use existOption to tell them
        // apart.
        PListInteger value = existOption(section, key) ? getOption(section).getConfigurationInteger(key) : null;
        return value != null ? value.getValue() : 0;
    }

    public static boolean existOption(String section, String key) {
        PListDict dict = getOption(section);
        return dict != null && dict.getConfigurationObject(key) != null;
    }

    private static PListDict getOption(String section) {
        if (optionDict == null) {
            optionDict = PListLoderClass.getInstance(mContext, "option");
        }
        // Returns null for a missing section, which existOption checks.
        return (PListDict) optionDict.getConfigurationObject(section);
    }

    // デバッグ用ログ。設定画面のMAIL_LOGで送信される
    public static void preference_log(Context context, String log) {
        // Each call appends one timestamped line ending in "\n". An IOException is dropped, so
        // logging never fails the caller.
        String line = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(new Date()) + " " + log + "\n";
        try (FileOutputStream os = context.openFileOutput("PREFERENCE_LOG.txt", Context.MODE_APPEND)) {
            os.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
        }
    }

    // 保存されたアカウントでログインし直し、セッションを保つ(画面なしで使える)
    public static void loginCheck() {
        SharedPreferences sp = mContext.getSharedPreferences("chalk", MODE_PRIVATE);
        String user = sp.getString("user", null);
        String password = sp.getString("password", null);
        // Does nothing unless both saved values exist.
        if (user == null || password == null) return;
        Map<String, String> appUser = new LinkedHashMap<>();
        appUser.put("email", user);
        // The inner LinkedHashMap keeps the order email, password, remember_me in the JSON body,
        // nested under "AppUser".
        appUser.put("password", password);
        appUser.put("remember_me", "1");
        Map<String, Object> json = new HashMap<>();
        json.put("AppUser", appUser);
        Connect3Class c = new Connect3Class(CommonClass.urlAppend(chalkUrl, "login.json"), null, null);
        // This request sets outputCookie, while the token posts below set inputCookie instead.
        c.outputCookie = true;
        c.postString = new com.google.gson.Gson().toJson(json);
        c.contentType = "application/json";
        c.request();
    }

    // プッシュ通知のトークンをサーバーへ登録
    public static void updateToken(String token) {
        // The token is stored before posting, so token_delete can find it later whether or not the
        // post goes through.
        mContext.getSharedPreferences("FCM", MODE_PRIVATE).edit().putString("id", token).apply();
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("token", token);
        post.put("os", "android");
        postToken("device_tokens/add.json", post);
    }

    public static void sendProviderDeviceToken(String token) {
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("token", token);
        post.put("provider", "fcm");
        postToken("device_tokens/provider.json", post);
    }

    public static void token_delete() {
        String token = mContext.getSharedPreferences("FCM", MODE_PRIVATE).getString("id", null);
        // Nothing is sent if no token was ever stored.
        if (token == null) return;
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("token", token);
        postToken("device_tokens/delete.json", post);
    }

    private static void postToken(String path, Map<String, Object> post) {
        // Plain concatenation, so chalkUrl must end in "/", unlike loginCheck, which joins with
        // CommonClass.urlAppend.
        Connect3Class c = new Connect3Class(chalkUrl + path, null, null);
        c.inputCookie = true;
        c.postMap = post;
        c.request();
    }

    // テレビ電話の着信音
    public static void skyway_recieve_play() {
        // A second call while the ring is playing does nothing, so there is never more than one
        // player.
        if (ringPlayer != null) return;
        // MediaPlayer.create returns null on failure. Then nothing plays, and the next call tries
        // again.
        ringPlayer = MediaPlayer.create(mContext, R.raw.ringtone02);
        if (ringPlayer != null) {
            ringPlayer.setLooping(true);
            ringPlayer.start();
        }
    }

    public static void skyway_recieve_stop() {
        if (ringPlayer == null) return;
        ringPlayer.stop();
        ringPlayer.release();
        // Clearing the field lets the next play build a fresh player.
        ringPlayer = null;
    }
}
