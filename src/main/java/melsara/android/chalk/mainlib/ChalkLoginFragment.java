/*
 * Runs the login and logout screen for the chalk web service inside the host activity. onCreate
 * reads the logout argument and either deletes the stored token and calls the logout endpoint, or
 * asks login.json whether a session already exists. Each request is given the name of a public
 * handler in this class that takes its reply. With no session, an AccountSelectFragment is pushed
 * with request code 11, and its result goes through onActivityResult into loginByUser and then
 * loginLoaded. A successful login stores cookies and credentials in SharedPreferences, refreshes
 * MainActivity's shared data, can register an FCM token, offers to save the account, and on
 * Android 13 and later checks notification permission.
 */
package melsara.android.chalk.mainlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChalkLoginFragment extends Fragment {

    /**
     * Boxed flag read from the arguments in onCreate, where it picks between the logout path and
     * the session check.
     */
    private Boolean logout;
    private final static String ARG_logout = "logout";

    /**
     * Static, so it is shared by every instance; each onCreate copies it from
     * MainActivity.chalkUrl, and it is the base of every endpoint URL built here.
     */
    static String chalkUrl = null;
    /**
     * Default user-agent string of the device's WebView, attached to the session check, logout and
     * chats requests.
     */
    static String userAgent = null;
    private OnFragmentInteractionListener mListener;

    /**
     * Captured in onCreate and used later for the notification permission check and its dialog.
     */
    private Activity mActivity;
    /**
     * Always this fragment; requestPermissions is called through it.
     */
    private Fragment mFlagment;
    /**
     * Set from the "newAccount" result extra, and cleared in loginLoaded when the stored accounts
     * already hold the same email and password; it decides whether the save prompt and its "yes"
     * button appear.
     */
    private boolean newAccountFlag;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The flag goes into the arguments bundle rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static ChalkLoginFragment newInstance(Boolean logout) {
        ChalkLoginFragment fragment = new ChalkLoginFragment();
        Bundle args = new Bundle();

        args.putBoolean(ARG_logout, logout);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            logout = getArguments().getBoolean(ARG_logout);
        }
        mFlagment = this;
        mActivity = this.getActivity();
        chalkUrl = MainActivity.chalkUrl;
        // This WebView only exists to read its default user-agent; it is never shown.
        WebView w = new WebView(getActivity());
        userAgent = w.getSettings().getUserAgentString();

        // True deletes the stored token through MainActivity and then calls the logout endpoint;
        // false checks for an existing session.
        if (logout) {
            if (logout) {
                MainActivity.token_delete();
                logoutProcess();
            }
        }
        else {
            loginCheck();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chalk_login, container, false);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Host activities that don't implement the listener fail at attach time instead of later
        // in onButtonPressed.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 11 is the request code passed to AccountSelectFragment.newInstance in
            // loginCheckLoaded and loginLoaded.
            case 11:
                if (resultCode != Activity.RESULT_OK) {
                    return; // キャンセルボタン押下時
                }
                // A result carrying registerUrl ends here without a login attempt.
                if (data.getStringExtra("registerUrl") != null) {
                    return;
                }
                // Must be set before loginByUser, since loginLoaded reads it to decide on the save
                // prompt.
                newAccountFlag = data.getBooleanExtra("newAccount", false);
                loginByUser(data.getStringExtra("email"), data.getStringExtra("password"));
                return;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loginCheck() {
        String url = CommonClass.urlAppend(chalkUrl, "login.json");
        Connect3Class c = new Connect3Class(url, this, "loginCheckLoaded");
        // inputCookie is set here and in logoutProcess, while loginByUser sets outputCookie
        // instead.
        c.inputCookie = true;
        c.userAgent = userAgent;
        c.contentType = "application/json";
        c.outputClass = JSONObject.class;
        c.request();
    }

    public void loginCheckLoaded(JSONObject json) {
        try {
            // success true means a session already exists, so only a dialog naming the user is
            // shown; a missing key throws JSONException, which is caught below and shows nothing.
            if (json.getBoolean("success")) {
                String username = json.getString("username");
                String msg = String.format("%sですでにログインしています", username);
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(msg);
                dialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            } else {
                // The null argument leaves the email blank; the failure branch of loginLoaded
                // passes the attempted email in this position.
                AccountSelectFragment accountSelectFragment = AccountSelectFragment.newInstance(
                        this,
                        11,
                        "chalk",
                        "accounts",
                        CommonClass.urlAppend(chalkUrl, "users/reset_password"),
                        "パスワードをお忘れの方",
                        null,
                        "CHALK_LOGIN");
                // Added to the back stack so the dialogs' popBackStack and the Back key return
                // from the account picker.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, accountSelectFragment)
                        .addToBackStack("AccountSelect")
                        .commit();
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Matches case-insensitively on either field, so a MANUFACTURER of "HUAWEI" lowercases to
     * "huawei" and returns true.
     */
    private boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;

        // メーカー名やブランド名に「huawei」が含まれているかをチェック
        return manufacturer.toLowerCase().contains("huawei") || brand.toLowerCase().contains("huawei");
    }

    /**
     * For a@x and p the body is {"AppUser":{"email":"a@x","password":"p","remember_me":"1"}}; if
     * building it throws, postString stays null.
     */
    public void loginByUser(String email, String password) {
        String postString = null;
        try {
            JSONObject appUser = new JSONObject();
            appUser.put("email", email);
            appUser.put("password", password);
            appUser.put("remember_me", "1");
            JSONObject body = new JSONObject();
            body.put("AppUser", appUser);
            postString = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same credentials ride along as the request option and come back as the second
        // argument of loginLoaded, which saves and compares them.
        HashMap<String, String> option = new HashMap<>();
        option.put("email", email);
        option.put("password", password);
        String url = CommonClass.urlAppend(chalkUrl, "login.json");
        Connect3Class c = new Connect3Class(url, this, "loginLoaded");
        c.outputCookie = true;
        c.postString = postString;
        c.contentType = "application/json";
        c.outputClass = JSONObject.class;
        c.option = option;
        c.request();
    }

    /**
     * option is the HashMap built in loginByUser; every cast in this method relies on that.
     */
    public void loginLoaded(JSONObject json, Object option) {
        CommonClass.log(json.toString());

        try {
            if (json.getBoolean("success")) {
                //ログイン成功
                try {
                    // MalformedURLException is an IOException, so a malformed chalkUrl only skips
                    // storing cookies under "chalk.share"; the login itself still continues.
                    URL url = new URL(chalkUrl);
                    String host = url.getHost();
                    String cookies = CookieManager.getInstance().getCookie(host);
                    SharedPreferences sp = getActivity().getSharedPreferences("chalk.share", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("cookies", cookies);
                    editor.apply();
                } catch (IOException e) {
                }

                // On such devices no FCM token is fetched or sent.
                if (isHuaweiDevice()) {
                    Log.v("tag", "HuaweiDevice");
                } else {
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    // A failed token fetch is only logged; the rest of the login
                                    // has already gone ahead, since this runs asynchronously.
                                    if (!task.isSuccessful()) {
                                        Log.w("tag", "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }
                                    // Get new FCM registration token
                                    String token = task.getResult();
                                    MainActivity.updateToken(token);
                                    MainActivity.sendProviderDeviceToken(token);
                                }
                            });
                }

                // Refreshes MainActivity's shared data now that the session belongs to the new
                // user.
                MainActivity.chalkData.reloadAllData(true);
                MainActivity.stampData.loadData(false);
                // "chalk" holds the last user and password, which logoutLoaded removes, plus the
                // saved "accounts" list.
                SharedPreferences sp = getActivity().getSharedPreferences("chalk", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("user", ((HashMap<String, String>) option).get("email"));
                editor.putString("password", ((HashMap<String, String>) option).get("password"));
                editor.apply();

                chatsDummy();

                // An account already saved with the same credentials is not offered for saving again
                String jsonString = sp.getString("accounts", null);
                // With no stored "accounts" key, accounts stays null and the flag is left as the
                // result extra set it.
                ArrayList<HashMap<String, String>> accounts = new Gson().fromJson(jsonString, new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
                if (accounts != null) {
                    for (HashMap<String, String> found : accounts) {
                        // Both fields must match: stored {email a@x, password p} and login a@x
                        // with p clears the flag; login a@x with q keeps it.
                        if (((HashMap<String, String>) option).get("email").equals(found.get("email")) && ((HashMap<String, String>) option).get("password").equals(found.get("password"))) {
                            newAccountFlag = false;
                            break;
                        }
                    }
                }
                // A null message leaves the dialog with the title only.
                String bodyText = newAccountFlag ? "メールアドレスとパスワードを保存しますか？" : null;

                String msg = String.format("%sでログインしました", json.getString("username"));
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(msg);
                dialog.setMessage(bodyText);
                dialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
                // Only a new account gets the save button; either button pops this screen.
                if (newAccountFlag) {
                    dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs later on the click, so it rereads "accounts" instead of reusing
                            // the list read above.
                            sp.edit().putBoolean("logined", true).apply();
                            String jsonString = sp.getString("accounts", null);
                            Gson gson = new Gson();
                            ArrayList<HashMap<String, String>> accounts = gson.fromJson(jsonString, new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
                            ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
                            if (accounts != null) {
                                arrayList.addAll(accounts);
                            }
                            boolean flag = false;
                            // Matching is by email alone: a@x saved with p and saved again with q
                            // replaces the entry, so each email appears at most once.
                            for (int i = 0; i < arrayList.size(); i++) {
                                if (((HashMap<String, String>) option).get("email").equals(arrayList.get(i).get("email"))) {
                                    arrayList.set(i, (HashMap<String, String>) option);
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) {
                                arrayList.add((HashMap<String, String>) option);
                            }
                            // editor belongs to the same "chalk" preferences as sp, so this
                            // rewrites the list that was just read.
                            editor.putString("accounts", gson.toJson(arrayList));
                            editor.apply();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    });
                }
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();

                // POST_NOTIFICATIONS is a runtime permission from Android 13 (TIRAMISU) on; older
                // versions skip this block.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Log.v("tag", "TIRAMISU");
                    if (mActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        Log.v("tag", "PERMISSION_GRANTED");
                    } else {
                        // When the system says a rationale is due, the user is sent to the app's
                        // notification settings instead of being shown a system prompt.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                            Log.v("tag", "PermissionRationale");
                            AlertDialog.Builder settingsDialog = new AlertDialog.Builder(mActivity);
                            settingsDialog.setTitle("通知の設定");
                            settingsDialog.setMessage("チャットなどの通知を受け取るには通知をONにしてください。");
                            settingsDialog.setPositiveButton("設定を開く", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, mActivity.getPackageName());
                                    startActivity(intent);
                                }
                            });
                            settingsDialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog settingsAlertDialog = settingsDialog.create();
                            settingsAlertDialog.show();
                        } else {
                            Log.v("tag", "PERMISSION not");
                            // The answer goes to onRequestPermissionsResult, which this class
                            // doesn't override.
                            mFlagment.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2013);
                        }
                    }
                }

            } else {
                // On a failed login the picker opens again, pre-filled with the email that was
                // tried.
                AccountSelectFragment accountSelectFragment = AccountSelectFragment.newInstance(
                        this,
                        11,
                        "chalk",
                        "accounts",
                        CommonClass.urlAppend(chalkUrl, "users/reset_password"),
                        "パスワードをお忘れの方",
                        ((HashMap<String, String>) option).get("email"),
                        "CHALK_LOGIN");
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, accountSelectFragment)
                        .addToBackStack("AccountSelect")
                        .commit();
            }
        } catch (JSONException e) {
        }
    }

    private void logoutProcess() {
        // Plain concatenation with no separator added, so the URL is only well-formed when
        // chalkUrl ends with a slash.
        String url = String.format("%slogout.json", chalkUrl);
        Connect3Class c = new Connect3Class(url, this, "logoutLoaded");
        c.inputCookie = true;
        c.userAgent = userAgent;
        c.contentType = "application/json";
        c.outputClass = JSONObject.class;
        c.request();
    }

    /**
     * The reply isn't inspected; local data, cookies and stored credentials are cleared and the
     * dialog is shown whatever the server returned.
     */
    public void logoutLoaded(JSONObject json) {
        MainActivity.chalkData.removeAllData();
        // Passing null means no callback on completion; flush writes the now-empty cookie store to
        // disk.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        SharedPreferences sp = getActivity().getSharedPreferences("chalk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("user");
        editor.remove("password");
        // commit writes synchronously, so the keys are gone before the dialog shows; the saved
        // "accounts" list is left in place.
        editor.commit();
        sp = getActivity().getSharedPreferences("chalk.share", Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.remove("cookies");
        editor.commit();

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("ログアウトしました");
        dialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Sent right after a successful login through Connect4Class with a String output; the reply is
     * only logged in chatsDummyLoaded.
     */
    private void chatsDummy() {
        String url = String.format("%schats", chalkUrl);
        Connect4Class c = new Connect4Class(url, this, "chatsDummyLoaded");
        c.contentType = "application/json";
        c.outputClass = String.class;
        c.userAgent = userAgent;
        c.request();
    }

    public void chatsDummyLoaded(String html) {
        Log.v("tag", "chatsDummyLoaded");
    }
}
