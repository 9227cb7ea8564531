/*
 * Shows the emergency-contact settings screen and runs a test broadcast. The two selection buttons
 * display how many entries are stored in the "chalk" SharedPreferences lists "t119Friends" and
 * "t119Emails". Each selection button opens its editor screen on the back stack. The test button
 * asks for confirmation, then posts a fixed test message to every matching one-member chat and to
 * the mail endpoint once per stored address. Requests go through Connect3Class, which is given the
 * callback names simultaneousPostLoaded and emailPostLoaded. The host activity must implement
 * OnFragmentInteractionListener, or attaching throws.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChalkT119ParamFragment extends Fragment {
    private Button friendButton;
    private Button emailButton;
    private Button testButton;

    // global variables
    private static Activity mActivity = null;
    /**
     * Taken from MainActivity.chalkData in onCreate; simultaneousSend reads the friends and chats
     * tables from it.
     */
    private ChalkData chalkData;    // テーブルデータ

    /**
     * Takes no parameters, so the arguments bundle is left empty.
     */
    public static ChalkT119ParamFragment newInstance() {
        ChalkT119ParamFragment fragment = new ChalkT119ParamFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // global variables
        mActivity = getActivity();
        chalkData = MainActivity.chalkData;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up ActionBar
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        // Publishes this instance through a MainActivity static field only while resumed; onPause
        // clears it, so the field is null whenever this screen is not in the foreground.
        MainActivity.chalkT119ParamFragment = this;
    }
    @Override
    public void onPause() {
        super.onPause();
        MainActivity.chalkT119ParamFragment = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chalk_t119_param, container, false);
        friendButton = view.findViewById(R.id.friendButton);
        friendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChalkT119FriendListFragment fragment = ChalkT119FriendListFragment.newInstance();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Because the transaction goes on the back stack, returning here rebuilds the view
                // through onCreateView. That reruns updateButton, so the counts reflect edits made
                // on the other screen.
                transaction.replace(R.id.content, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        emailButton = view.findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChalkT119EmailFragment fragment = ChalkT119EmailFragment.newInstance();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        testButton = view.findViewById(R.id.testButton);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity captured in onCreate as the dialog context.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("一括送信試験を行います");
                builder.setMessage("本当によろしいですか？");
                builder.setPositiveButton("送信", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // The broadcast starts only from the positive button; the negative button
                        // just lets the dialog close.
                        simultaneousSend();
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.create().show();
            }
        });


        // Must run after friendButton and emailButton are assigned above, since it sets their
        // text.
        updateButton();

        return view;
    }
    /**
     * Forwards the uri only while attached; mListener is null before onAttach and after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException if the host context does not implement the listener.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Up navigation pops the back stack and returns to the previous screen.
     */
    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }
    /**
     * Both lists default to "[]" when unset, giving 0. Gson returns null for a stored "null",
     * which the ternaries also turn into 0. For example, ["a","b"] gives "現在2名".
     */
    private void updateButton() {
        // 友達件数更新
        String key = "t119Friends";
        SharedPreferences prefs = mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
        String json = prefs.getString(key, "[]");
        ArrayList<String> ids = new Gson().fromJson(json, ArrayList.class);
        String buttonName = String.format("友達一覧から選択　現在%d名", (ids != null ? ids.size() : 0));
        friendButton.setText(buttonName);

        // メールアドレス件数更新
        key = "t119Emails";
        prefs = mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
        json = prefs.getString(key, "[]");
        ArrayList<String> emails = new Gson().fromJson(json, ArrayList.class);
        buttonName = String.format("Eメールアドレスで選択　現在%d名", (emails != null ? emails.size() : 0));
        emailButton.setText(buttonName);
    }
    /**
     * Works on shallow clones of the friend and chat lists. For each stored id, it finds friends
     * whose AppUser.id matches, then posts to each chat that has exactly one Member with that same
     * id. A duplicate id in the list, or the same friend appearing twice, sends that chat more
     * than one post.
     */
    private void simultaneousSend() {
        // 各種データ取得
        ArrayList<LinkedTreeMap> friendsData = (ArrayList<LinkedTreeMap>) chalkData.getFriendsData().clone();
        ArrayList<LinkedTreeMap> chatsData = (ArrayList<LinkedTreeMap>) chalkData.getChatsData().clone();
        HashMap me = (HashMap)chalkData.getMeData().clone();
        // T119親友リストとメールアドレスリスト取得
        String key = "t119Friends";
        SharedPreferences prefs = mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
        String json = prefs.getString(key, "[]");
        ArrayList<String> ids = new Gson().fromJson(json, ArrayList.class);
        key = "t119Emails";
        prefs = mActivity.getSharedPreferences("chalk", Context.MODE_PRIVATE);
        json = prefs.getString(key, "[]");
        ArrayList<String> emails = new Gson().fromJson(json, ArrayList.class);

        // chalkメンバーのグループトークに一括送信 *********************************************
        for (String id : ids) {                             // T119リストの連絡先
            for (LinkedTreeMap friend : friendsData) {          // 友達
                LinkedTreeMap appUser = (LinkedTreeMap)friend.get("AppUser");
                String userId = (String) appUser.get("id");
                if (id.equals(userId)) { // 一致
                    for (LinkedTreeMap chat : chatsData) {          // チャットデータ
                        ArrayList member = (ArrayList) chat.get("Member");
                        if (member.size() == 1) {                  // メンバーが1人のグループトーク
                            for (LinkedTreeMap m : (ArrayList<LinkedTreeMap>) chat.get("Member")) {
                                appUser = (LinkedTreeMap) m.get("AppUser");
                                userId = (String) appUser.get("id");
                                if (id.equals(userId)) { // 一致
                                    // The chat id is held as a string and parsed. A non-numeric id
                                    // throws NumberFormatException and ends the loop, so chats not
                                    // yet reached get no post.
                                    int chatId = Integer.parseInt((String) chat.get("id"));
                                    post_simultaneous(chatId);    // 送信
                                    
                                }
                            }  // メンバー
                        }
                    } // チャットデータ
                }
            } // 友達一覧
        }
        // 非chatメンバーのメールアドレスに一括送信 *************************************************
        for (String to : emails) {                      // メールリスト
            // Sends one request per stored address, in list order; an empty list sends nothing.
            post_email(to);                           // 送信
        }
    }
    // 同時通知送信
    private void post_simultaneous(int chatId) {
        // "created" is Unix time in whole seconds; for example, 1700000000123 ms becomes
        // 1700000000.
        long millisecond = System.currentTimeMillis();
        long second = millisecond / 1000;
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("chat_id", String.valueOf(chatId));
        post.put("created", String.valueOf(second));
        String body = null;
        try {
            // The text contains no '%' or '+', so decoding returns it unchanged. UTF-8 is always
            // supported, so the catch is not reached in practice.
            body = URLDecoder.decode("緊急通報試験です。これは試験です。よろしくお願いします。", "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        post.put("body", body);
        // The base URL is joined directly to the path, so chatId 42 yields
        // "…talkings.json?chat_id=42" after MainActivity.chalkUrl.
        String url = String.format("%stalkings.json?chat_id=%d", MainActivity.chalkUrl, chatId);
        Connect3Class cc = new Connect3Class(url, this, "simultaneousPostLoaded");
        cc.inputCookie = true;
        cc.contentType = "application/json";
        cc.outputClass = JSONArray.class;
        cc.outputError = true;
        cc.postMap = post;
        // This second assignment replaces the JSON content type set above, so the request goes out
        // form-urlencoded.
        cc.contentType = "application/x-www-form-urlencoded";
        cc.option = new Integer(chatId);//返すデータ
        cc.request();
    }

    // 同時通知送信コールバック
    public void simultaneousPostLoaded(JSONArray response, Object option, String statusCode) {
        CommonClass.log("simultaneousPostLoaded");
    }

    // E-mailへ送信
    private void post_email(String to) {
        try {
            long millisecond = System.currentTimeMillis();
            long second = millisecond / 1000;
            Map<String, Object> post = new LinkedHashMap<String, Object>();
            post.put("created", String.valueOf(second));
            post.put("email", URLDecoder.decode(to, "UTF-8"));
            post.put("title", "緊急通報試験");
            post.put("body", "緊急通報試験です。これは試験です。よろしくお願いします。");

            // Uses MainActivity.t119MailUrl exactly as given, with no query parameters added.
            String url = MainActivity.t119MailUrl;
            Connect3Class cc = new Connect3Class(url, this, "emailPostLoaded");
            cc.inputCookie = true;
            cc.contentType = "application/json";
            cc.outputClass = JSONObject.class;
            cc.postMap = post;
            // Overrides the JSON content type set above, as in post_simultaneous.
            cc.contentType = "application/x-www-form-urlencoded";
            cc.option = to;//返すデータ
            cc.request();
        } catch (UnsupportedEncodingException e) {
        }
    }

    // E-mail送信コールバック
    public void emailPostLoaded(JSONObject response, Object option) {
        CommonClass.log("emailPostLoaded=%s", response.toString());
    }

}
