/*
 * Shows the user's chats as a list whose rows are built from shallow copies of the shared
 * chalkData collections, which refreshAction takes and then pushes to the adapter on the UI
 * thread. Each row shows joined member names with colours chosen by system-member id suffixes, a
 * one-line summary of the last message, its time, an unread marker and an icon taken from a memory
 * cache, from disk, or from a background download. Tapping a row opens a ChalkChatFragment, while
 * in emergency-delete mode it asks for a typed random code and then posts one delete request per
 * chat. State lives in static fields so that the static lauch_chat_* methods and refreshAction can
 * act on the most recently created instance's activity and data. onCreate must set mActivity
 * before it calls refreshAction.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONObject;

/**
 * The fragment's data, activity and adapter are held in static fields, so the static methods below
 * work with whichever instance last ran onCreate or onResume.
 */
public class ChalkChatListFragment extends Fragment {

    /**
     * Shared view references. They are replaced on every onCreateView, and taken back by the
     * list of the hub in front in onResume.
     */
    static TextView addTalkTextView;
    static ListView listView;

    /**
     * Host activity, cast in onAttach and set back to null in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private static final String ARG_emergencyDelete = "emergencyDelete";
    /**
     * Read from the arguments in onCreate. When true, a row tap deletes instead of opening, and
     * the title changes.
     */
    private Boolean emergencyDelete;

    /**
     * Base server URL, copied once when the class loads. It is the prefix for icon URLs, the posts
     * and hotel pages, and the delete endpoint.
     */
    private static String chalkUrl = MainActivity.chalkUrl;
    /**
     * Shared data source assigned in onCreate. It supplies the user, chat and room data, and it
     * saves and loads icon bitmaps on disk by file name.
     */
    static ChalkData chalkData;
    /**
     * Replaced in onCreateView and read back from the list in onResume. refreshAction notifies it
     * only when it is already set.
     */
    static ExAdapter adapter;
    /**
     * Keyed by row key "0-<chat id>". A null value means a lookup was already tried and nothing
     * was found.
     */
    private static HashMap userImageCache;
    /**
     * Keys whose network download has been started. A key is added before its task runs and is
     * only removed when onCreate replaces the map, so a failed download is not retried until then.
     */
    private static HashMap userImageDownloaded;
    /**
     * Activity used by the static launch methods, by refreshAction's UI-thread post, and by popups
     * and dialogs. Set in onCreate and again in onResume.
     */
    private static Activity mActivity;
    private static Fragment mFragment;

    /**
     * Shallow clone of the user's data. Its "AppUser" map supplies the own id and username used
     * when opening chats and when labelling calls as outgoing or incoming.
     */
    private static HashMap meData;
    /**
     * Shallow clone of the chat list. Each entry is a map with "id", "Member", "last_talkings" and
     * "has_unread". Removing rows here leaves chalkData's own list unchanged, and the next
     * refreshAction copies it again.
     */
    private static ArrayList chatsData;
    /**
     * Shallow clone of the rooms data, refreshed together with the other two.
     */
    private static ArrayList romsData;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; the flag
     * comes from the arguments instead.
     */
    public ChalkChatListFragment() {
    }

    /**
     * The flag goes into the arguments Bundle so that it is available again when the framework
     * recreates the fragment.
     */
    public static ChalkChatListFragment newInstance(Boolean emergencyDelete) {
        ChalkChatListFragment fragment = new ChalkChatListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_emergencyDelete, emergencyDelete);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The order here matters. chalkData and mActivity must be set before refreshAction, which
     * reads chalkData and posts through mActivity. refreshAction also fills chatsData, and
     * onCreateView reads its size.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            emergencyDelete = getArguments().getBoolean(ARG_emergencyDelete);
        }
        chalkData = MainActivity.chalkData;
        mActivity = getActivity();
        mFragment = this;

        // Both icon maps start empty for each new fragment, so icons are looked up and downloaded
        // again after the fragment is recreated.
        userImageCache = new HashMap();
        userImageDownloaded = new HashMap();
        refreshAction();
    }

    /**
     * Builds a new adapter and list for each view. chatsData must already be filled, which
     * refreshAction in onCreate ensures.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chalk_chat_list, container, false);
        adapter = new ExAdapter();
        listView = view.findViewById(R.id.listView);
        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(adapter);

        addTalkTextView = view.findViewById(R.id.addTalkTextView);
        // The hint for adding a talk shows only when there are no chats. INVISIBLE keeps its
        // layout space.
        if (chatsData.size() == 0) {
            addTalkTextView.setVisibility(View.VISIBLE);
        } else {
            addTalkTextView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Fails fast with a RuntimeException when the host activity does not implement the listener
     * interface.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Registers this fragment in MainActivity.chatListFragment while it is visible; onPause clears
     * it. Also shows the action bar without the up arrow and shows the bottom navigation.
     */
    public void onResume() {
        super.onResume();
        MainActivity.chatListFragment = this;
        mActivity = getActivity();
        // Looks up the list and adapter from the current view instead of trusting the statics,
        // which another instance may have replaced.
        listView = getView().findViewById(R.id.listView);
        adapter = (ExAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);

        // Asks chalkData to load chats while MainActivity.firstChatsLoad is set. This file never
        // clears that flag.
        if (MainActivity.firstChatsLoad == true) {
            chalkData.loadChatsData(true);
        }

        // Unboxes the flag to pick the screen title for emergency-delete mode or for the normal
        // talk list.
        if (emergencyDelete) {
            getActivity().setTitle("緊急消去");
        } else {
            getActivity().setTitle("トーク");
        }
    }

    /**
     * Clearing the registration means MainActivity.chatListFragment is only non-null between
     * onResume and onPause.
     */
    public void onPause() {
        super.onPause();
        MainActivity.chatListFragment = null;
    }

    /**
     * Returns the AppUser id from the given member map. An id ending in SYSTEM_MEMOS is replaced
     * by the user's own id, so a memo chat resolves to the current user. For example,
     * "x-SYSTEM_MEMOS" gives meData's AppUser id.
     */
    private String makeUserId(LinkedTreeMap chatData) {
        String phoneUserId = (String) ((LinkedTreeMap) chatData.get("AppUser")).get("id");
        if (phoneUserId.endsWith("SYSTEM_MEMOS")) {
            phoneUserId = (String) ((LinkedTreeMap) meData.get("AppUser")).get("id");
        } else {
            phoneUserId = (String) ((LinkedTreeMap) chatData.get("AppUser")).get("id");
        }
        return phoneUserId;
    }

    /**
     * Gives "自分" for the memo system member and the AppUser username for anyone else.
     */
    private String makeUserName(LinkedTreeMap chatData) {
        String phoneUserName = "";
        String phoneUserId = (String) ((LinkedTreeMap) chatData.get("AppUser")).get("id");
        if (phoneUserId.endsWith("SYSTEM_MEMOS")) {
            phoneUserName = "自分";
        } else {
            phoneUserName = (String) ((LinkedTreeMap) chatData.get("AppUser")).get("username");
        }
        return phoneUserName;
    }

    /**
     * Callers pass the chat id as a string, which is parsed to an int, so a non-numeric id throws
     * NumberFormatException. room_id 0 means not a game, and both callers here pass 0. The
     * chatData argument is the chat's first member map, not the chat itself.
     */
    private void listClick(String idstr, int room_id, LinkedTreeMap chatData, String name) {
        int chat_id = Integer.parseInt(idstr);
        boolean game;
        if (room_id == 0) {
            game = false;
        } else {
            game = true;
        }

        if (!emergencyDelete) {

            String chalkMeUserId = "";
            if (meData != null && meData.get("AppUser") != null && ((LinkedTreeMap) meData.get("AppUser")).get("id") != null) {
                chalkMeUserId = (String) ((LinkedTreeMap) meData.get("AppUser")).get("id");
            }
            String phoneUserId = (String) ((LinkedTreeMap) chatData.get("AppUser")).get("id");
            // The system flags come from the suffix of the first member's id, not from all members
            // as in getView.
            boolean is_system_memos = phoneUserId.endsWith("SYSTEM_MEMOS");
            boolean is_system_chalk = phoneUserId.endsWith("SYSTEM_CHALK");
            // Unlike the guarded id above, the user's own username is read without null checks.
            String phoneUserName = (String) ((LinkedTreeMap) meData.get("AppUser")).get("username");

            // Replaces the content area and adds the step to the back stack under the tag
            // "ChalkChat", so Back returns to this list.
            Fragment fragment = ChalkChatFragment.newInstance(chat_id, game, null, chalkMeUserId, is_system_memos, is_system_chalk, phoneUserName);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, fragment, "ChalkChat")
                    .addToBackStack(null)
                    .commit();
        } else {
            // In emergency mode the row's joined member names label the confirmation dialog, and
            // only this one chat id is deleted.
            confirmEmergencyDelete(name, Collections.singletonList(idstr));
        }
    }

    /** 緊急消去の「全てのトークを消去」: every talk of the list, after the same typed code. */
    void emergencyDeleteAll() {
        // The row ids are read as Strings, which confirmEmergencyDelete later matches against each
        // row's "id" to remove rows.
        ArrayList<String> ids = new ArrayList<>();
        for (Object chat : chatsData) ids.add((String) ((LinkedTreeMap) chat).get("id"));
        confirmEmergencyDelete("全て", ids);
    }

    /**
     * Shows a dialog with a centred custom title, the random code as its message and a text field.
     * Deletion runs only when the typed text exactly equals the code, case included; any other
     * text opens a mismatch notice and nothing is deleted.
     */
    private void confirmEmergencyDelete(String name, List<String> ids) {
        // The user must type this code to confirm the deletion
        String randomString = RandomStringUtils.randomAlphanumeric(2);
        String message = String.format("「%s」のトークと投稿した画像を全て削除します\n下記の文字を入力してください", name);
        TextView title = new TextView(getActivity());
        title.setText(message);
        title.setPadding(40,40,40,20);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        final EditText editView = new EditText(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(title);
        builder.setMessage(randomString);
        builder.setView(editView);
        builder.setPositiveButton("削除", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                String text = editView.getText().toString();
                if (text.equals(randomString)) {
                    // Deletes by chat id, the id strings of the rows, and takes those rows out of the list.
                    for (String idstr : ids) emergency_delete(new Integer(idstr));
                    // Rows are removed from the local copy at once, before any server response
                    // arrives. A failed delete still removes the row until the next refreshAction.
                    chatsData.removeIf(chat -> ids.contains(((LinkedTreeMap) chat).get("id")));
                    adapter.notifyDataSetChanged();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String message = "一致しませんでした";
                    builder.setTitle(message);
                    builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton){
                        }
                    });
                    AlertDialog dialog2 = builder.create();
                    dialog2.show();
                }
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
            }
        });
        AlertDialog dialog = builder.create();
        // show() builds the dialog's content, which must happen before findViewById can find the
        // message view.
        dialog = builder.show();
        // Enlarges the message holding the code to 24 and colours it red so the code stands out
        // from the title.
        TextView dissmisText = dialog.findViewById(android.R.id.message);
        dissmisText.setTextSize(24);
        dissmisText.setTextColor(Color.RED);
        dissmisText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    // Multiple permissions start
    private final ActivityResultLauncher<String[]> callRequestPermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // The launcher is registered while the fragment is constructed, which is
                        // what registerForActivityResult requires. Only an explicit denial opens
                        // the dialog: a missing entry gives null, and Boolean.FALSE.equals(null)
                        // is false.
                        Boolean granted = result.get(Manifest.permission.CALL_PHONE);
                        if (Boolean.FALSE.equals(granted)) {
                            // 電話の許可が得られなかった場合

                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle("電話の権限が許可されていません。");
                            builder.setPositiveButton("設定に移動", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int whichButton){
                                    // 設定へ誘導する
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+mActivity.getPackageName()));
                                    mActivity.startActivity(intent);
                                }
                            });
                            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int whichButton){
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    });

    public static void selectList(int num) {

    }

    /**
     * Subviews of a row, stored as the row view's tag so that recycled rows skip findViewById.
     * lastTalkTimeTextView holds the view with id joinedTextView.
     */
    static class ViewHolder
    {
        TextView usernnameTextView;
        TextView lastTalkTimeTextView;
        TextView lastTalkTextView;
        ImageView userImageView;
        TextView unreadTextView;
    }

    /**
     * Downloads one icon off the UI thread and caches it. indexPath is the row key that the
     * ImageView was tagged with when the task started.
     */
    public class BitmapGetTask extends AsyncTask<Object, Void, Bitmap> {

        Context context;
        ImageView imageView;
        String urlString;
        String indexPath;

        public BitmapGetTask(Context context, String urlString, String indexPath, ImageView imageView){
            this.context = context;
            this.urlString = urlString;
            this.indexPath = indexPath;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Object... arg0) {
            // An IOException gives null. BitmapFactory.decodeStream also gives null for data it
            // cannot decode, and onPostExecute then does nothing.
            HttpURLConnection connection;
            try {
                // URLオブジェクトを生成
                URL url = new URL(urlString);

                // 接続
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                // InputStreamを取得しBitmapに変換
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result){
            if (result != null) {
                // The disk name is the URL from its last slash on, slash included. For example,
                // ".../img/icon/group.png" is saved as "/group.png", so all group chats share one
                // file, and getView's profile_load uses the same substring.
                chalkData.profile_save(result, urlString.substring(urlString.lastIndexOf("/")));
                // A recycled row now showing another chat keeps its own icon.
                if (indexPath.equals(imageView.getTag())) {
                    imageView.setImageBitmap(result);
                }
                // Storing the bitmap lets later getView calls for the same key show it without
                // another download.
                userImageCache.put(indexPath, result);
            }
        }
    }

    /**
     * Reads the static chatsData directly, so refreshAction followed by notifyDataSetChanged is
     * what updates the rows.
     */
    private class ExAdapter extends BaseAdapter {

        private LayoutInflater mInflator;

        public ExAdapter() {
            super();
            // Needs the fragment to be attached, which holds in onCreateView where the adapter is
            // created.
            mInflator = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list can be drawn before any data arrives.
            if ( chatsData != null ) {
                return chatsData.size();
            } else{
                return 0;
            }
        }

        @Override
        public LinkedTreeMap getItem(int i) {
            return (LinkedTreeMap)chatsData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, so ids are not stable when rows are removed.
            return i;
        }

        /**
         * Binds one row in a fixed order: names and styling, last-message summary and time, icon
         * URL and icon, icon popup, download, unread marker, and row tap. Every branch sets each
         * view, because a recycled view still holds the previous row's text, colours and icon.
         */
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            // Remembered before view is reassigned, so that the download check below can tell
            // freshly inflated rows from recycled ones.
            boolean newView = (view == null);
            // General ListView optimization code.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = mInflator.inflate(R.layout.chalk_chat_list_item, viewGroup, false);
                viewHolder.usernnameTextView = view.findViewById(R.id.titleTextView);
                viewHolder.lastTalkTimeTextView = view.findViewById(R.id.joinedTextView);
                viewHolder.lastTalkTextView = view.findViewById(R.id.lastTalkTextView);
                viewHolder.userImageView = view.findViewById(R.id.pictureImageView);
                viewHolder.unreadTextView = view.findViewById(R.id.unreadTextView);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final LinkedTreeMap chatData = getItem(position);

            ArrayList usernamesArray = new ArrayList();
            boolean is_system_memos = false;
            boolean is_system_chalk = false;
            boolean is_system_ai = false;

            // Every chat must have a "Member" list. Ids are formatted with %s so that non-string
            // ids can still be checked by suffix, and the three suffix checks are independent of
            // each other.
            for (final Object val: (ArrayList)chatData.get("Member")) {
                final LinkedTreeMap memberData = ((LinkedTreeMap)val);
                final LinkedTreeMap appuserData = ((LinkedTreeMap)memberData.get("AppUser"));
                Object phoneUserName = appuserData.get("username");
                usernamesArray.add(phoneUserName);
                String phoneUserId = String.format ("%s", appuserData.get("id"));
                if ( phoneUserId.endsWith("SYSTEM_CHALK") ) {
                    is_system_chalk = true;
                }
                if ( phoneUserId.endsWith("SYSTEM_MEMOS") ) {
                    is_system_memos = true;
                }
                if ( phoneUserId.endsWith("00000000-0000-0000-0000-SYSTEM_AI") ) {
                    is_system_ai = true;
                }
            }

            // Member names joined by commas, for example members A and B give "A,B". The same text
            // becomes the dialog name in listClick.
            final String userName = TextUtils.join(",", usernamesArray);
            viewHolder.usernnameTextView.setText(userName);
            // The memo chat wins over the chalk and AI chats when several flags are set. Each
            // branch sets both the text colour and the background so that a recycled row cannot
            // keep another chat's styling.
            if (is_system_memos) {
                viewHolder.usernnameTextView.setTextColor(Color.parseColor("#FFA500"));
                GradientDrawable gd = new GradientDrawable();

                int fillColor = Color.parseColor("#F4F4FF");
                gd.setColor(fillColor);

                int strokeWidth = 2;
                int strokeColor = 0xFF888888;
                // setStroke takes its width in pixels, so the memo row's grey border is 2 pixels
                // thick on any screen density.
                gd.setStroke(strokeWidth, strokeColor);
                view.setBackground(gd);
            } else if (is_system_chalk) {
                viewHolder.usernnameTextView.setTextColor(Color.parseColor("#007AFF"));
                view.setBackgroundColor(Color.parseColor("#FCEEEB"));
            } else if (is_system_ai) {
                viewHolder.usernnameTextView.setTextColor(Color.parseColor("#007AFF"));
                view.setBackgroundColor(Color.parseColor("#FFEDFE"));
            } else {
                viewHolder.usernnameTextView.setTextColor(Color.parseColor("black"));
                view.setBackgroundColor(Color.parseColor("white"));
            }

            // Only the first entry of last_talkings is summarised. A missing or empty list clears
            // both texts in the else branch further down.
            ArrayList lastTalkings = ((ArrayList)chatData.get("last_talkings"));
            if (lastTalkings != null && lastTalkings.size() > 0) {
                LinkedTreeMap last_talking = (LinkedTreeMap)lastTalkings.get(0);
                if (last_talking.get("body") != null && !last_talking.get("body").equals(null)) {
                    // Newlines are removed so the preview stays on one line, and %s also formats
                    // bodies that are not Strings.
                    String last_body = String.format("%s", last_talking.get("body")).replaceAll("\n", "");
                    // Prefixes are tested in order and the first match wins. For call requests,
                    // the query's "name" is compared with the user's own username to label the
                    // call as outgoing (発信) or incoming (着信).
                    if (last_body.startsWith("skyway://request")) {
                        HashMap query = CommonClass.dictionaryFromQueryString(last_body, 2);
                        Object name = query.get("name");
                        Object phoneUserName = ((LinkedTreeMap)meData.get("AppUser")).get("username");
                        if (name.equals(phoneUserName)) {
                            viewHolder.lastTalkTextView.setText("テレビトーク発信");
                        } else {
                            viewHolder.lastTalkTextView.setText("テレビトーク着信");
                        }
                    } else if (last_body.startsWith("skyway://group")) {
                        HashMap query = CommonClass.dictionaryFromQueryString(last_body, 2);
                        Object name = query.get("name");
                        Object phoneUserName = ((LinkedTreeMap)meData.get("AppUser")).get("username");
                        if (name.equals(phoneUserName)) {
                            viewHolder.lastTalkTextView.setText("テレビグループトーク発信");
                        } else {
                            viewHolder.lastTalkTextView.setText("テレビグループトーク着信");
                        }
                    } else if (last_body.startsWith("skyway://accept")) {
                        viewHolder.lastTalkTextView.setText("テレビトーク接続");
                    } else if (last_body.startsWith("skyway://disconnect")) {
                        viewHolder.lastTalkTextView.setText("テレビトーク切断");
                    } else if (last_body.startsWith("skywaynodb://request")) {
                        HashMap query = CommonClass.dictionaryFromQueryString(last_body, 2);
                        Object name = query.get("name");
                        Object phoneUserName = ((LinkedTreeMap)meData.get("AppUser")).get("username");
                        if (name.equals(phoneUserName)) {
                            viewHolder.lastTalkTextView.setText("簡易テレビ電話発信");
                        } else {
                            viewHolder.lastTalkTextView.setText("簡易テレビ電話着信");
                        }
                    } else if (last_body.startsWith("skywaynodb://accept")) {
                        viewHolder.lastTalkTextView.setText("簡易テレビ電話接続");
                    } else if (last_body.startsWith("skywaynodb://disconnect")) {
                        viewHolder.lastTalkTextView.setText("簡易テレビ電話切断");
                    } else if (last_body.startsWith("schedule:")) {
                        viewHolder.lastTalkTextView.setText("予定を追加しました。");
                    } else if (last_body.startsWith("voice:")) {
                        // Shows the text after the prefix, for example "voice:hello" shows
                        // "hello".
                        viewHolder.lastTalkTextView.setText(last_body.substring("voice:".length()));
                    } else if (last_body.startsWith("search:")) {
                        // Only the part after "search:" is parsed, and its "subject" value is
                        // placed inside the result sentence.
                        HashMap query = CommonClass.dictionaryFromQueryString(last_body.substring("search:".length()), 1);
                        viewHolder.lastTalkTextView.setText(String.format("「%s」の検索結果を表示します。", query.get("subject")));
                    } else if (last_body.startsWith("link:ourtube")) {
                        viewHolder.lastTalkTextView.setText("ショートムービーがアップされました");
                    } else if (last_body.startsWith("method:route")) {
                        HashMap query = CommonClass.dictionaryFromQueryString(last_body, 2);
                        // A route message whose "text" is exactly "T119" shows the emergency
                        // banner; otherwise it shows the sender's name followed by the
                        // current-location suffix.
                        if (query.get("text") != null && query.get("text").equals("T119")) {
                            viewHolder.lastTalkTextView.setText(String.format("+++Chalk T119 緊急通報+++"));
                        } else {
                            viewHolder.lastTalkTextView.setText(String.format("%sの現在地", query.get("name")));
                        }
                    } else {
                        // A body that is the literal text "<null>" is shown as empty.
                        if (last_body.equals(null) || last_body.equals("<null>")) {
                            viewHolder.lastTalkTextView.setText(null);
                        } else {
                            viewHolder.lastTalkTextView.setText(last_body);
                        }
                    }
                } else {
                    // Messages without a body are labelled as a stamp first, then an uploaded
                    // file, and otherwise left empty.
                    if (last_talking.get("stamp_id") != null && !last_talking.get("stamp_id").equals(null)) {
                        viewHolder.lastTalkTextView.setText("スタンプが押されました");
                    } else if (last_talking.get("chat_file_id") != null && !last_talking.get("chat_file_id").equals(null)) {
                        viewHolder.lastTalkTextView.setText("画像がアップされました");
                    } else {
                        viewHolder.lastTalkTextView.setText(null);
                    }
                }
                // Gson stores untyped JSON numbers as Double, so "created" is read as seconds and
                // multiplied to milliseconds. For example, 12.5 becomes 12500. The pattern is
                // formatted in the device's default time zone.
                Double created_d = (Double)last_talking.get("created");
                Long created_l = ((Double)(created_d * 1000)).longValue();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分");
                String dateString = sdf.format(new Date(created_l));
                viewHolder.lastTalkTimeTextView.setText(dateString);
            } else {
                viewHolder.lastTalkTextView.setText(null);
                viewHolder.lastTalkTimeTextView.setText(null);
            }

            // The cache key is the chat id, for example chat 3 gives "0-3", so the icon stays with
            // the chat when the list order changes.
            String indexPanth = String.format("%d-%s", 0, chatData.get("id"));
            String iconPath, url;
            ArrayList memberArr = (ArrayList)chatData.get("Member");
            // Used only when the member list is empty. Exactly one member gives a personal icon,
            // and two or more give the shared group icon.
            String defaultUrl = String.format("%s"+"img/noimage_human.png", chalkUrl);
            // A single member uses the thumbnail path of its first Icon entry when that path is
            // non-empty; otherwise it uses the server's default icon for the member's id. For
            // example, id "u1" gives chalkUrl + "assets/default_icon/u1".
            if (memberArr.size() == 1) {
                ArrayList iconArr = (ArrayList)((LinkedTreeMap)memberArr.get(0)).get("Icon");
                if (iconArr.size() > 0 ){
                    LinkedTreeMap paths = (LinkedTreeMap)((LinkedTreeMap)iconArr.get(0)).get("paths");
                    if ( paths != null ) {
                        iconPath = (String)paths.get("thumbnail");
                        if (iconArr.size() > 0) {
                            if (iconPath != null && iconPath.length() > 0) {
                                url = iconPath;
                            } else {
                                iconPath = String.format("assets/default_icon/%s", ((LinkedTreeMap)((LinkedTreeMap)memberArr.get(0)).get("AppUser")).get("id"));
                                url = String.format("%s%s", chalkUrl, iconPath);
                            }
                        } else {
                            iconPath = String.format("assets/default_icon/%s", ((LinkedTreeMap)((LinkedTreeMap)memberArr.get(0)).get("AppUser")).get("id"));
                            url = String.format("%s%s", chalkUrl, iconPath);
                        }
                    } else {
                        iconPath = String.format("assets/default_icon/%s", ((LinkedTreeMap)((LinkedTreeMap)memberArr.get(0)).get("AppUser")).get("id"));
                        url = String.format("%s%s", chalkUrl, iconPath);
                    }
                } else {
                    iconPath = String.format("assets/default_icon/%s", ((LinkedTreeMap)((LinkedTreeMap)memberArr.get(0)).get("AppUser")).get("id"));
                    url = String.format("%s%s", chalkUrl, iconPath);
                }
            } else if ( memberArr.size() >= 1) {
                url = String.format("%s"+"img/icon/group.png", chalkUrl);
            } else {
                url = defaultUrl;
            }

            // The joined member names, read back from the view and captured for the tap handlers.
            final String username = viewHolder.usernnameTextView.getText().toString();
            // The first member's map, which listClick and the single-member menu actions use as
            // the chat's user.
            final LinkedTreeMap chatDataM = (LinkedTreeMap)memberArr.get(0);

            // A key with a null value means the disk lookup already failed. The icon is cleared
            // first, as a recycled row would still show the previous chat's icon, and stays empty
            // until a download fills the cache.
            viewHolder.userImageView.setImageDrawable(null);
            // BitmapGetTask compares this tag with its own key before setting its bitmap.
            viewHolder.userImageView.setTag(indexPanth);
            if (userImageCache.containsKey(indexPanth)){
                if (userImageCache.get(indexPanth) != null) {
                    viewHolder.userImageView.setImageBitmap((Bitmap) userImageCache.get(indexPanth));
                }
            } else {
                // The null placeholder goes in before the disk read, so later binds of the same
                // key do not read the disk again.
                userImageCache.put(indexPanth, null);
                // Looks the icon up on disk by the URL's last path part, the same name
                // BitmapGetTask saves under.
                Bitmap bitmap = chalkData.profile_load(url.substring(url.lastIndexOf("/")));
                if (bitmap != null) {
                    viewHolder.userImageView.setImageBitmap(bitmap);
                    userImageCache.put(indexPanth, bitmap);
                }
            }
            // Item ids are 0 for talk, then 1..k for the members with a phone in member order,
            // then k+1 for the map, k+2 for the timeline and k+3 for the hotel. For members A
            // (phone), B (none) and C (phone) this gives 0 talk, 1 A, 2 C, 3 map, 4 timeline, 5
            // hotel.
            viewHolder.userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(mActivity, v);
                    int pCnt = 0;
                    popup.getMenu().add(Menu.NONE, pCnt++, Menu.NONE, "トーク");
                    for (int i = 0; i < memberArr.size(); i++) {
                        LinkedTreeMap memberData = (LinkedTreeMap) memberArr.get(i);
                        String phone = (String) ((LinkedTreeMap) memberData.get("AppUser")).get("phone");
                        if ( phone != null && phone.length() > 0 ) {
                            String dname = makeUserName(memberData);
                            String message = String.format("%sに電話発信", dname);
                            popup.getMenu().add(Menu.NONE, pCnt++, Menu.NONE, message);
                        }
                    }
                    popup.getMenu().add(Menu.NONE, pCnt, Menu.NONE, "公開された投稿(地図)");
                    popup.getMenu().add(Menu.NONE, pCnt + 1, Menu.NONE, "公開された投稿(タイムライン)");
                    // With the hotel option on, a group shows the booking item if any member is a
                    // hotel room owner; a single chat checks only its first member.
                    if ( MainActivity.getOptionInt("chalk","hotel") != 0 ) {
                        if ( memberArr.size() > 1 ) {
                            boolean is_hotel_room_owner = false;
                            for (LinkedTreeMap memback : (ArrayList<LinkedTreeMap>)memberArr) {
                                if ( (boolean)((LinkedTreeMap)memback.get("AppUser")).get("is_hotel_room_owner") ) {
                                    is_hotel_room_owner = true;
                                }
                            }
                            if ( is_hotel_room_owner == true ) {
                                popup.getMenu().add(Menu.NONE, pCnt + 2, Menu.NONE, "ホテル予約");
                            }
                        } else if ( (boolean)((LinkedTreeMap)chatDataM.get("AppUser")).get("is_hotel_room_owner") == true ) {
                            popup.getMenu().add(Menu.NONE, pCnt + 2, Menu.NONE, "ホテル予約");
                        }
                    }
                    popup.show();

                    // Copied into a final variable so that the anonymous listener can read the id
                    // of the map item.
                    final int finalPCnt = pCnt;
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == 0) {
                                String idstr = String.format("%s", (String) chatData.get("id"));
                                listClick(idstr, 0, chatDataM, username);
                            } else if ( item.getItemId() < finalPCnt ) {
                                // call permission check
                                // Phone item n (ids from 1) is the n-th member that has a phone.
                                int cnt = -1;
                                // In the example above, item 2 steps cnt to A (n becomes 1), past
                                // B, and to C (n becomes 0), leaving cnt at 2, which is C.
                                for (int n = item.getItemId(); n > 0; ) {
                                    String p = (String) ((LinkedTreeMap) ((LinkedTreeMap) memberArr.get(++cnt)).get("AppUser")).get("phone");
                                    if (p != null && p.length() > 0) n--;
                                }
                                // Without the permission, this only starts the request and does
                                // not call. With it, ACTION_CALL dials the number directly.
                                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                                    callRequestPermissionsLauncher.launch(new String[]{Manifest.permission.CALL_PHONE});
                                } else {
                                    String phone = (String) ((LinkedTreeMap) ((LinkedTreeMap) memberArr.get(cnt)).get("AppUser")).get("phone");
                                    if (phone != null && phone.length() > 0) {
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                                        startActivity(intent);
                                    }
                                }
                            } else if ( item.getItemId() == finalPCnt ) {
                                // In a group a second popup picks the member, and its item ids are
                                // member indices. A single chat goes straight to the first member.
                                // makeUserId maps the memo member to the user's own id.
                                if ( memberArr.size() > 1 ) {
                                    PopupMenu popup2 = new PopupMenu(mActivity, v);
                                    for (int i = 0; i < memberArr.size(); i++) {
                                        LinkedTreeMap memberData = (LinkedTreeMap) memberArr.get(i);
                                        String dname = makeUserName(memberData);
                                        popup2.getMenu().add(Menu.NONE, i, Menu.NONE,  dname);
                                    }
                                    popup2.show();
                                    popup2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            LinkedTreeMap memberData = (LinkedTreeMap) memberArr.get(item.getItemId());
                                            String id = makeUserId(memberData);
                                            String name = makeUserName(memberData);
                                            final Fragment skiMapFragment = SkiMapFragment.newInstance(id, name);
                                            FragmentTransaction transaction = getFragmentManager()
                                                    .beginTransaction();
                                            transaction.replace(R.id.content, skiMapFragment);
                                            // The back-stack entry is named "SkiMap", while the
                                            // web pages below add unnamed entries.
                                            transaction.addToBackStack("SkiMap");
                                            transaction.commit();
                                            return true;
                                        }
                                    });
                                } else {
                                    String id = makeUserId(chatDataM);
                                    String name = makeUserName(chatDataM);
                                    final Fragment skiMapFragment = SkiMapFragment.newInstance(id, name);
                                    FragmentTransaction transaction = getFragmentManager()
                                            .beginTransaction();
                                    transaction.replace(R.id.content, skiMapFragment);
                                    transaction.addToBackStack("SkiMap");
                                    transaction.commit();
                                }
                            } else if ( item.getItemId() == finalPCnt+1) {
                                // Opens the member's public posts page, for example id "u1" gives
                                // chalkUrl + "/skiing_pictures?user_id=u1", titled with the
                                // member's name followed by "の投稿".
                                String url;
                                if ( memberArr.size() > 1 ) {
                                    PopupMenu popup3 = new PopupMenu(mActivity, v);
                                    for (int i = 0; i < memberArr.size(); i++) {
                                        LinkedTreeMap memberData = (LinkedTreeMap) memberArr.get(i);
                                        String dname = makeUserName(memberData);
                                        popup3.getMenu().add(Menu.NONE, i, Menu.NONE,  dname);
                                    }
                                    popup3.show();
                                    popup3.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            LinkedTreeMap memberData = (LinkedTreeMap) memberArr.get(item.getItemId());
                                            String dname = makeUserName(memberData);
                                            String id = makeUserId(memberData);
                                            String url = String.format("%s/skiing_pictures?user_id=%s", chalkUrl, id);
                                            String title = String.format("%sの投稿", dname);
                                            final Fragment chalkWebFragment = ChalkWebFragment.newInstance(url, title, 1, null, null, null, null);
                                            FragmentTransaction transaction = getFragmentManager()
                                                    .beginTransaction();
                                            transaction.replace(R.id.content, chalkWebFragment);
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                            return true;
                                        }
                                    });
                                } else {
                                    String dname = makeUserName(chatDataM);
                                    String id = makeUserId(chatDataM);
                                    url = String.format("%s/skiing_pictures?user_id=%s", chalkUrl, id);
                                    String title = String.format("%sの投稿", dname);
                                    final Fragment chalkWebFragment = ChalkWebFragment.newInstance(url, title, 1, null, null, null, null);
                                    FragmentTransaction transaction = getFragmentManager()
                                            .beginTransaction();
                                    transaction.replace(R.id.content, chalkWebFragment);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            } else if ( item.getItemId() == finalPCnt+2) {
                                String url;
                                if ( memberArr.size() > 1 ) {
                                    PopupMenu popup3 = new PopupMenu(mActivity, v);
                                    for (int i = 0; i < memberArr.size(); i++) {
                                        LinkedTreeMap memberData = (LinkedTreeMap) memberArr.get(i);
                                        String dname = makeUserName(memberData);
                                        popup3.getMenu().add(Menu.NONE, i, Menu.NONE,  dname);
                                    }
                                    popup3.show();
                                    popup3.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            LinkedTreeMap memberData = (LinkedTreeMap) memberArr.get(item.getItemId());
                                            String id = makeUserId(memberData);
                                            String url = String.format("%s/hotel_rooms/friends?user_id=%s", chalkUrl, id);
                                            String title = String.format("ホテル予約");
                                            final Fragment chalkWebFragment = ChalkWebFragment.newInstance(url, title, 1, null, null, null, null);
                                            FragmentTransaction transaction = getFragmentManager()
                                                    .beginTransaction();
                                            transaction.replace(R.id.content, chalkWebFragment);
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                            return true;
                                        }
                                    });
                                } else {
                                    String id = makeUserId(chatDataM);
                                    url = String.format("%s/hotel_rooms/friends?user_id=%s", chalkUrl, id);
                                    String title = String.format("ホテル予約");
                                    final Fragment chalkWebFragment = ChalkWebFragment.newInstance(url, title, 1, null, null, null, null);
                                    FragmentTransaction transaction = getFragmentManager()
                                            .beginTransaction();
                                    transaction.replace(R.id.content, chalkWebFragment);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            }
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });

                }
            });
            // A download starts when the row view was freshly inflated or has no icon yet, and its
            // key has not been downloaded yet.
            if (newView || userImageCache.get(indexPanth) == null) {
                if ( !userImageDownloaded.containsKey(indexPanth) ) {
                    // The key is marked before the task starts, so that binding the row again
                    // while the download is running does not start a second download.
                    userImageDownloaded.put(indexPanth, true);
                    new BitmapGetTask(getActivity(), url, indexPanth, viewHolder.userImageView).execute();
                }
            }


            // "has_unread" must be a JSON boolean, which Gson gives as a Boolean, for the cast to
            // succeed.
            if ((boolean)chatData.get("has_unread")) {
                viewHolder.unreadTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unreadTextView.setVisibility(View.INVISIBLE);
            }

            // The listener is set again on each bind, so the captured chatData always belongs to
            // the row now shown.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String idstr = String.format("%s", (String)chatData.get("id"));
                    listClick(idstr, 0, chatDataM, username);
                }
            });
            return view;

        }
    }

    /**
     * Posts to chalkUrl + "chats/delete/<id>.json?deep=true", for example chat 42 gives
     * ".../chats/delete/42.json?deep=true", sending the session cookie. The string
     * "deleteChatLoaded" names the method below that receives the response, so the two must be
     * changed together.
     */
    private void emergency_delete(int chat_id) {
        String url = String.format("%schats/delete/%d.json?deep=true", chalkUrl, chat_id);
        Connect5Class cc = new Connect5Class(url, this, "deleteChatLoaded");
        cc.inputCookie = true;
        cc.requestMethod = "POST";
        cc.contentType = "application/json";
        cc.outputClass = JSONObject.class;
        cc.outputError = true;
        cc.request();
    }

    /**
     * A null response becomes an empty map and so counts as a failure. Success needs a "success"
     * key whose value is true. One dialog is shown for each response.
     */
    public void deleteChatLoaded(JSONObject jsonO, String url) {

        final String message;
        Map jsonData;
        if ( jsonO != null ) {
            Gson gson = new Gson();
            jsonData = gson.fromJson(jsonO.toString(), HashMap.class);
        } else {
            jsonData = new HashMap();
        }

        if ( jsonData != null && jsonData.containsKey("success") && (boolean)jsonData.get("success") == true ) {
            message = "削除しました";
        } else {
            message = "削除できませんでした";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(message);
        builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Static entry point for a call chat. It uses the statics of the last created or resumed
     * instance, so it needs meData and mActivity to be set. A missing own id falls back to "", but
     * the username is read unchecked.
     */
    public static void lauch_chat_skyway(int chat_id, String kind, String room_name, String app_id, String key, String token) {
        Fragment fragment;
        String chalkMeUserId = "";
        if (meData != null && meData.get("AppUser") != null && ((LinkedTreeMap) meData.get("AppUser")).get("id") != null) {
            chalkMeUserId = (String) ((LinkedTreeMap) meData.get("AppUser")).get("id");
        }
        String phoneUserName = (String)((LinkedTreeMap)meData.get("AppUser")).get("username");
        fragment = ChalkChatFragment.skywayInstance(chat_id, chalkMeUserId, phoneUserName, kind, room_name, app_id, key, token);
        ((FragmentActivity) mActivity).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, "ChalkChat")
                .addToBackStack(null)
                .commit();
    }
    /**
     * Opens a normal, non-game chat for the given id and system flags, using the user's own id and
     * username like listClick.
     */
    public static void lauch_chat_normal(int chat_id, boolean is_system_chalk, boolean memos) {
        Fragment fragment;
        String chalkMeUserId = "";
        if (meData != null && meData.get("AppUser") != null && ((LinkedTreeMap) meData.get("AppUser")).get("id") != null) {
            chalkMeUserId = (String) ((LinkedTreeMap) meData.get("AppUser")).get("id");
        }
        String phoneUserName = (String)((LinkedTreeMap)meData.get("AppUser")).get("username");
        fragment = ChalkChatFragment.newInstance(chat_id, false, null, chalkMeUserId, memos, is_system_chalk, phoneUserName);
        ((FragmentActivity) mActivity).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, "ChalkChat")
                .addToBackStack(null)
                .commit();
    }
    /**
     * Same as lauch_chat_normal except that the fragment comes from kwiInstance.
     */
    public static void lauch_chat_kwimode(int chat_id, boolean is_system_chalk, boolean memos) {
        Fragment fragment;
        String chalkMeUserId = "";
        if (meData != null && meData.get("AppUser") != null && ((LinkedTreeMap) meData.get("AppUser")).get("id") != null) {
            chalkMeUserId = (String) ((LinkedTreeMap) meData.get("AppUser")).get("id");
        }
        String phoneUserName = (String)((LinkedTreeMap)meData.get("AppUser")).get("username");
        fragment = ChalkChatFragment.kwiInstance(chat_id, false, null, chalkMeUserId, memos, is_system_chalk, phoneUserName);
        ((FragmentActivity) mActivity).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, "ChalkChat")
                .addToBackStack(null)
                .commit();
    }
    /**
     * Same as lauch_chat_normal except that the fragment comes from t119Instance.
     */
    public static void lauch_chat_t119mode(int chat_id, boolean is_system_chalk, boolean memos) {
        Fragment fragment;
        String chalkMeUserId = "";
        if (meData != null && meData.get("AppUser") != null && ((LinkedTreeMap) meData.get("AppUser")).get("id") != null) {
            chalkMeUserId = (String) ((LinkedTreeMap) meData.get("AppUser")).get("id");
        }
        String phoneUserName = (String)((LinkedTreeMap)meData.get("AppUser")).get("username");
        fragment = ChalkChatFragment.t119Instance(chat_id, false, null, chalkMeUserId, memos, is_system_chalk, phoneUserName);
        ((FragmentActivity) mActivity).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, "ChalkChat")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Builds exactly the same fragment as lauch_chat_normal.
     */
    public static void lauch_chat_automode(int chat_id, boolean is_system_chalk, boolean memos) {
        Fragment fragment;
        String chalkMeUserId = "";
        if (meData != null && meData.get("AppUser") != null && ((LinkedTreeMap) meData.get("AppUser")).get("id") != null) {
            chalkMeUserId = (String) ((LinkedTreeMap) meData.get("AppUser")).get("id");
        }
        String phoneUserName = (String)((LinkedTreeMap)meData.get("AppUser")).get("username");
        fragment = ChalkChatFragment.newInstance(chat_id, false, null, chalkMeUserId, memos, is_system_chalk, phoneUserName);
        ((FragmentActivity) mActivity).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, "ChalkChat")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Copies the three collections on the caller's thread and posts the view work to the UI
     * thread, so any thread may call it once mActivity is set. On the first home load with no
     * chats, the flag is cleared, so this branch runs at most once until MainActivity sets the
     * flag again. It then switches to the settings tab and has that menu open the register item
     * when there are no stored accounts and no login, and the login item otherwise.
     */
    public static void refreshAction() {

        meData = (HashMap) chalkData.getMeData().clone();
        chatsData = (ArrayList) chalkData.getChatsData().clone();
        romsData = (ArrayList) chalkData.getRomsData().clone();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatsData.size() == 0 && MainActivity.firstHomeLoad == true) {
                    MainActivity.firstHomeLoad = false;
                    MainActivity.tabBarChange(MainActivity.getOptionInt("chalk", "setting_tab"));
                    SharedPreferences pref = mActivity.getSharedPreferences("chalk", mActivity.MODE_PRIVATE);
                    String accountsStr = pref.getString("accounts", null);
                    Gson gson = new Gson();
                    // Guava's TypeToken supplies the full generic type, so Gson builds a list of
                    // string maps. Gson gives null for a null string, which happens when no
                    // accounts are stored, and the null check below covers that case.
                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                    ArrayList accountsArr = gson.fromJson(accountsStr, type);
                    boolean logined = pref.getBoolean("logined", false);
                    if (MainActivity.existOption("chalk", "register_index") && (accountsArr == null || accountsArr.size() <= 0) && logined == false) {
                        int register_index = MainActivity.getOptionInt("chalk", "register_index");
                        MainActivity.settingMenuFragment.forceSelectIndex = new Integer(register_index);
                    } else {
                        int login_index = MainActivity.getOptionInt("chalk", "login_index");
                        MainActivity.settingMenuFragment.forceSelectIndex = new Integer(login_index);
                    }

                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
