/*
 * Shows the comment thread of one board as a RecyclerView and handles deleting comments, likes and
 * viewing images or videos. In onCreateView a user who owns a room first loads the joined-board
 * list; joined_check then reads the board's title and owner, joins the board if it is missing, and
 * finally calls reloadAction to fetch the comments. Every server call goes through Connect3Class
 * with a handler method named by string, so the reply arrives in the matching public method
 * (talkingsLoaded, joinedLoaded and so on). Those handlers update the shared dataArray, goodData
 * and the image caches, then call notifyDataSetChanged so ThreadAdapter binds rows again. Images
 * load through BitmapGetTask, full-size pictures through FileDownloadTask into a popup, and videos
 * play in a popup VideoView.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.ogwork.gesturetransformableview.view.GestureTransformableImageView;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OwnerThreadFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the board id and onCreate reads it back.
     */
    private static final String boardIdP = "boardId";
    /**
     * Copied from MainActivity once, when this class is loaded, so a later change to
     * MainActivity.chalkUrl is not seen here; every request URL is built by appending a path to
     * it.
     */
    private static String chalkUrl = MainActivity.chalkUrl;
    /**
     * Static, so every instance of this fragment shares one value; each onCreate with arguments
     * overwrites it, and the last fragment created decides which board the URLs name.
     */
    private static Integer boardId;

    private Fragment mFragment;
    private Activity mActivity;
    private OnFragmentInteractionListener mListener;

    private MyProgressDialog progressDialog;
    private ChalkData chalkData;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Page number sent with the comment list request; nothing in this class changes it, so only
     * the first page of 10 is requested.
     */
    private int talkingPage = 1;
    /**
     * dataArray holds one gson LinkedTreeMap per comment, oldest first, and its index is the
     * adapter position used by deleteLoaded, goodAction and optionAction; joinedArray holds the
     * boards returned by the joined query.
     */
    private ArrayList dataArray, joinedArray, friendsData, allArray;
    /**
     * imageCache is keyed by image id and userImageCache by icon id, both holding Bitmaps;
     * goodData maps a comment id to a HashMap with "count" and, when the current user has reacted,
     * "react_id".
     */
    private HashMap meData, imageCache, goodData, userImageCache;
    /**
     * ownerId is set only by joined_check, so for users who take the non-owner path in
     * onCreateView it stays null and only a comment's author gets the delete option.
     */
    private String downloadTempPath, ownerId, boardTitle;
    /**
     * True while a reaction request is in flight; goodAction ignores taps while it is set.
     */
    private boolean reactJson;

    private ThreadAdapter adapter;
    private RecyclerView listView;
    private DateFormat serverDateFormat, displayDateFormat;

    public OwnerThreadFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment through arguments so the board id is restored when the system recreates
     * it.
     */
    public static OwnerThreadFragment newInstance(Integer id) {
        OwnerThreadFragment fragment = new OwnerThreadFragment();
        Bundle args = new Bundle();
        args.putInt(boardIdP, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments, boardId keeps whatever an earlier instance stored in the static
            // field.
            boardId = getArguments().getInt(boardIdP);
        }
        mFragment = this;
        mActivity = getActivity();

        chalkData = MainActivity.chalkData;
        imageCache = new HashMap();
        dataArray = new ArrayList();
        serverDateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        displayDateFormat = new SimpleDateFormat("yyy年MM月dd日 HH時mm分");
        // One fixed file that every FileDownloadTask writes over, so only the most recent download
        // is kept there.
        downloadTempPath = getActivity().getExternalCacheDir() + "/download_temp";
        allArray = new ArrayList();
        joinedArray = new ArrayList();
        goodData = new HashMap();
        userImageCache = new HashMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chalk_thread, container, false);

        swipeLayout = rootView.findViewById(R.id.swipeLayout);
        swipeLayout.setRefreshing(false);
        swipeLayout.setEnabled(false);

        adapter = new ThreadAdapter();
        listView = rootView.findViewById(R.id.listView);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // Stacking from the end puts the last item, the newest comment, at the bottom of the
        // screen, like a chat.
        llm.setStackFromEnd(true);
        listView.setLayoutManager(llm);
        listView.scrollToPosition(dataArray.size() - 1);
        listView.setAdapter(adapter);

        // HashMap.clone is shallow, so the nested AppUser map is still the one held by chalkData.
        meData = (HashMap) chalkData.getMeData().clone();
        // Owners get the menu and the join check first, and reloadAction runs only after
        // joined_check finds the board; other users load comments straight away.
        if ((boolean) ((LinkedTreeMap) meData.get("AppUser")).get("is_hotel_room_owner")) {
            setHasOptionsMenu(true);
            joined_get();
        } else {
            reloadAction();
        }

        return rootView;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener, or attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        // Registers this fragment in MainActivity while it is visible; onPause clears the
        // reference again.
        MainActivity.ownerThreadFragment = this;

        getActivity().setTitle("オーナー掲示板");
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.ownerThreadFragment = null;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_owner_thread, menu);

        // The edit_mode item uses a custom action view, so the click listener goes on its inner
        // TextView and not on the menu item.
        View view = menu.findItem(R.id.edit_mode).getActionView();
        final TextView actionButton;
        actionButton = view.findViewById(R.id.owner_thread_action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target fragment lets ChalkCommentFragment call back into this list after
                // posting.
                ChalkCommentFragment fragment = ChalkCommentFragment.newInstance(boardId);
                fragment.setTargetFragment(mFragment, 0);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content, fragment);
                // Added to the back stack so back, or onSupportNavigateUp, returns to this thread.
                transaction.addToBackStack("OwnerComment");
                transaction.commit();
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pops the back stack entry, such as the comment screen pushed from the menu.
     */
    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }


    private void reloadAction() {
        // Fresh copies are taken on each reload, so changes in chalkData since the last load show
        // up here.
        friendsData = (ArrayList) chalkData.getFriendsData().clone();
        meData = (HashMap) chalkData.getMeData().clone();
        // Clearing the image cache makes rebound rows download their thumbnails again.
        imageCache.clear();

        //　一覧に変更させる
        String url = String.format("%sthread_boards_comments_api/index.json?thread_board_id=%d&sort=id&direction=desc&limit=%d&page=%d", chalkUrl, boardId, 10, talkingPage);
        // The reply handler is named by a string, so renaming talkingsLoaded is not caught by the
        // compiler.
        final Connect3Class connect3 = new Connect3Class(url, this, "talkingsLoaded");
        connect3.inputCookie = true;
        connect3.outputClass = JSONArray.class;
        connect3.outputError = true;
        connect3.request();

        progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
        // The dialog is shown after the request is started and talkingsLoaded dismisses it whether
        // or not there was an error.
        progressDialog.show(mFragment.getFragmentManager(), "TEST");
    }

    // 一覧受け取り
    public void talkingsLoaded(JSONArray json, String error) {
        progressDialog.dismiss();

        if (error == null) {
            Gson gson = new Gson();
            // Without a type token Gson turns each JSON object into a LinkedTreeMap, which is why
            // every later read casts to LinkedTreeMap; ids come through as strings and are parsed
            // where an int is needed.
            ArrayList comments = gson.fromJson(json.toString(), ArrayList.class);

            // 取得データで全データ初期化（古い順に並べ替え）
            if (comments != null) {
                dataArray.clear();

                // Reverses the newest-first reply so dataArray runs oldest to newest, e.g. ids 30,
                // 29, 28 become 28, 29, 30.
                for (int i = comments.size() - 1; i >= 0; i--) {
                    dataArray.add(comments.get(i));
                }
            }
            // Scrolls to the newest comment, which is the last index after the reversal.
            listView.scrollToPosition(dataArray.size() - 1);

            adapter.notifyDataSetChanged();
        }
    }

    // 動画再生のポップアップ
    private void video_view(String url) {
        // The progress dialog stays up until the video is prepared and onPrepared dismisses it.
        progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
        progressDialog.show(mFragment.getFragmentManager(), "TEST");

        // The popup fills the screen with a black frame holding the video; it is focusable and
        // closes on an outside touch.
        PopupWindow editPopup = new PopupWindow(mActivity);
        FrameLayout flame = new FrameLayout(mActivity);

        Uri video = Uri.parse(url);

        VideoView videoView = new VideoView(mActivity);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        videoView.setMediaController(new MediaController(mActivity));
        videoView.setVideoURI(video);
        videoView.requestFocus();
        // Playback is asked for before the popup is shown, and the VideoView starts once the
        // stream is prepared.
        videoView.start();
        flame.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        editPopup.setContentView(flame);
        editPopup.getContentView().setBackgroundColor(Color.BLACK);
        editPopup.setOutsideTouchable(true);
        editPopup.setFocusable(true);
        editPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        editPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup is anchored to the activity's container view, so that view must exist in the
        // activity layout.
        editPopup.showAtLocation((View) mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
    }

    // 参加状態の取得　join状態の確認リストを取得
    private void joined_get(){
        // Asks only for boards the current user has joined; joinedLoaded receives the list.
        String url = String.format("%sthread_boards_api/index.json?joined=true", chalkUrl);
        Connect3Class connect3 = new Connect3Class(url, this, "joinedLoaded");
        connect3.inputCookie = true;
        connect3.outputClass = JSONArray.class;
        connect3.outputError = true;
        connect3.request();
    }

    public void joinedLoaded(JSONArray json, String error) {
        if (error == null) {
            joinedArray.clear();

            Gson gson = new Gson();
            // Each element is a LinkedTreeMap holding a ThreadBoard map, which joined_check reads.
            ArrayList boards = gson.fromJson(json.toString(), ArrayList.class);

            for (int i = 0; i < boards.size(); i++) {
                joinedArray.add(boards.get(i));

            }
            // The check needs a board id; without one the joined list is only stored.
            if(boardId!=null) {
                joined_check(boardId);
            }
        }
    }

    // 参加状態の確認
    private void joined_check(int board_id){
        for(Object a:joinedArray){
            // Board ids arrive as strings, so each is parsed before it is compared with the int
            // argument; a non-numeric id would throw NumberFormatException.
            if(board_id == Integer.parseInt((String)((LinkedTreeMap) ((LinkedTreeMap)a).get("ThreadBoard")).get("id"))){
                boardTitle = (String) ((LinkedTreeMap) ((LinkedTreeMap)a).get("ThreadBoard")).get("name");
                ownerId = (String) ((LinkedTreeMap) ((LinkedTreeMap)a).get("ThreadBoard")).get("user_id");

                // Only once the board is confirmed as joined does the comment list load, now with
                // ownerId set for the delete option.
                reloadAction();
                return;
            }
        }

        // Not joined yet: join without a push notification, e.g. board 5 gives
        // joined/5.json?send_push_notification=0; joiningLoaded then fetches the list again, which
        // runs this check once more.
        do_joining(board_id, false);
    }

    // 掲示板参加処理
    private void do_joining(int id, boolean sendPush) {
        // sendPush maps to 1 or 0 in the query string.
        String url = String.format("%sthread_boards_api/joined/%d.json?send_push_notification=%d", chalkUrl, id, sendPush ? 1 : 0);
        Connect3Class connect3 = new Connect3Class(url, this, "joiningLoaded");
        connect3.inputCookie = true;
        connect3.outputClass = JSONObject.class;
        connect3.outputError = true;
        connect3.request();
    }

    public void joiningLoaded(JSONObject json, String error) {
        if (error == null) {
            // A successful join re-runs joined_get, so the new membership is read back from the
            // server instead of being assumed.
            joined_get();
        }
    }

    // 投稿（コメント）の削除
    private void deleteAction(int id, int tag) {
        // Builds the delete URL from the server id of the comment, not from its row index.
        String url = String.format("%sthread_boards_comments_api/delete/%d.json", chalkUrl, id);
        Connect3Class connect3 = new Connect3Class(url, this, "deleteLoaded");
        connect3.inputCookie = true;
        connect3.outputClass = JSONObject.class;
        // The row index travels in option so deleteLoaded knows which row to remove once the
        // server confirms.
        connect3.option = new Integer(tag);
        connect3.outputError = true;
        connect3.request();

        progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
        progressDialog.show(mFragment.getFragmentManager(), "TEST");
    }

    /**
     * option is the row index captured when the menu was opened; on error the row stays in place.
     */
    public void deleteLoaded(JSONObject json, Object option, String error) {
        progressDialog.dismiss();

        if (error == null) {
            int optionNumber = (int) option;

            // Removing by int index shifts every later row down by one, and notifyDataSetChanged
            // rebinds them with their new positions.
            dataArray.remove(optionNumber);
            adapter.notifyDataSetChanged();
        }
    }

    private void commentAction() {
    }

    private void optionAction(Button target) {
        final String user_id;
        // The button tag is the adapter position set in onBindViewHolder, so this is the comment
        // shown in that row.
        final LinkedTreeMap data = (LinkedTreeMap) dataArray.get((int) target.getTag());

        user_id = (String) ((LinkedTreeMap) meData.get("AppUser")).get("id");

        // Only the author of the comment or the board owner (ownerId from joined_check) gets the
        // menu; for anyone else the tap does nothing.
        if (user_id.equals(((LinkedTreeMap) data.get("User")).get("id")) || user_id.equals(ownerId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("オプション");
            String items[] = {"投稿を削除"};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(mActivity);
                    builder2.setTitle("投稿を削除してもいいですか？");
                    builder2.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A second confirmation dialog comes before the delete; the board
                            // comment id is parsed from its string form.
                            deleteAction(Integer.parseInt((String) ((LinkedTreeMap) data.get("ThreadBoardsComment")).get("id")), (int) target.getTag());
                        }
                    });
                    builder2.setNegativeButton("いいえ", null);
                    builder2.create().show();
                }
            });
            builder.setNegativeButton("キャンセル", null);
            builder.create().show();

        }
    }

    // いいね！の処理メソッド
    private void goodAction(final int position) {

        // While a reaction request is pending the tap is ignored, so two overlapping add or delete
        // calls are not sent.
        if (reactJson == true) {

        } else {
            LinkedTreeMap dic = (LinkedTreeMap) dataArray.get(position);
            final String comment_id = (String) ((LinkedTreeMap) dic.get("ThreadBoardsComment")).get("id");
            // This requires a goodData entry for the comment, which reactIndexLoaded creates;
            // until then a tap does nothing.
            final HashMap good = (HashMap) goodData.get(comment_id);
            if (good == null) {
                return;
            }

            // No react_id means the current user has not reacted to this comment, so the dialog
            // offers to add one; otherwise it offers to remove the stored reaction.
            if (!good.containsKey("react_id")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("「いいね」しますか？");
                builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adds reaction type 100; reactAddLoaded then refreshes the count for this
                        // row.
                        reactAddAction(position, comment_id, 100);
                    }
                });
                builder.setNegativeButton("いいえ", null);
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("「いいね」取り消しますか？");
                builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reaction's own id, stored as a string by reactIndexLoaded, names the
                        // reaction to delete on the server.
                        reactDeleteAction(position, comment_id, 100, Integer.parseInt((String) good.get("react_id")));
                    }
                });
                builder.setNegativeButton("いいえ", null);
                builder.create().show();
            }
        }
    }

    // リアクション一覧の取得
    private void reactIndexAction(int position, String post_id, int type) {
        // Example for comment "42":
        // users_reactions_api/index.json?model=ThreadBoardsComment&foreign_key=42&reaction_type_id=100,
        // returning every reaction of that type on the comment.
        String url = String.format("%susers_reactions_api/index.json?model=%s&foreign_key=%d&reaction_type_id=%d"
                , chalkUrl, "ThreadBoardsComment", Integer.parseInt(post_id), type);
        Connect3Class connect3 = new Connect3Class(url, this, "reactIndexLoaded");
        connect3.inputCookie = true;
        connect3.outputClass = JSONArray.class;
        // position, post_id and type come back in the option of reactIndexLoaded so the reply can
        // be matched to its row and comment.
        HashMap option = new HashMap();
        option.put("position", position);
        option.put("post_id", post_id);
        option.put("type", new Integer(type));
        connect3.option = option;
        connect3.outputError = true;
        connect3.request();

        // Set after the request starts and cleared in reactIndexLoaded, whether or not the request
        // failed.
        reactJson = true;
    }

    public void reactIndexLoaded(JSONArray json, Object option, String error) {
        if (error == null) {
            HashMap optionData = (HashMap) option;

            Gson gson = new Gson();
            ArrayList reactions = gson.fromJson(json.toString(), ArrayList.class);

            // The like count is simply the number of reactions returned.
            int count = reactions.size();
            String reaction_id = null;

            for (Object reactionItem : reactions) {
                LinkedTreeMap reaction = ((LinkedTreeMap) ((LinkedTreeMap) reactionItem).get("UsersReaction"));
                // Finds the current user's own reaction by matching user_id with the AppUser id;
                // its id is what a later delete needs.
                if (reaction.get("user_id").equals(((LinkedTreeMap) meData.get("AppUser")).get("id"))) {
                    reaction_id = (String) reaction.get("id");
                    break;
                }
            }

            HashMap countData = new HashMap();
            countData.put("count", new Integer(count));

            // react_id is stored only when the user has reacted, which is the key goodAction
            // checks.
            if (reaction_id != null) {
                countData.put("react_id", reaction_id);
            }

            // Only type 100 is stored; replies for other types are counted but dropped.
            if ((int) optionData.get("type") == 100) {
                goodData.put(optionData.get("post_id"), countData);

                // Updates the count straight away if the row is on screen; otherwise the next bind
                // reads it from goodData.
                ViewHolder holder = (ViewHolder) listView.findViewHolderForAdapterPosition((int) optionData.get("position"));
                // 行が画面外に出ている場合はホルダーが無い
                if (holder != null) {
                    holder.goodCountTextView.setText(String.format("%d", (int) ((HashMap) goodData.get(optionData.get("post_id"))).get("count")));
                }
            }

            // Rebinding after goodData is filled means onBindViewHolder finds the entry and does
            // not ask again; on error no entry is made, so the next bind of that row sends the
            // request again.
            adapter.notifyDataSetChanged();
        }
        reactJson = false;
    }

    // リアクションの追加
    private void reactAddAction(int position, String post_id, int type) {
        // The reaction is sent as a POST body built from postMap.
        String url = String.format("%susers_reactions_api/add.json", chalkUrl);

        Connect3Class connect3 = new Connect3Class(url, this, "reactAddLoaded");
        HashMap postData = new HashMap();
        postData.put("model", "ThreadBoardsComment");
        postData.put("foreign_key", post_id);
        postData.put("reaction_type_id", new Integer(type));
        connect3.postMap = postData;
        connect3.inputCookie = true;
        connect3.outputClass = JSONObject.class;
        HashMap optionData = new HashMap();
        optionData.put("position", position);
        optionData.put("post_id", post_id);
        optionData.put("type", new Integer(type));
        connect3.option = optionData;
        connect3.outputError = true;
        connect3.request();

        // Blocks further like taps until reactAddLoaded runs.
        reactJson = true;
    }

    public void reactAddLoaded(JSONObject json, Object option, String error) {
        if (error == null) {
            HashMap optionData = (HashMap) option;
            // After the add succeeds the reactions are fetched again, so the count and react_id
            // come from the server.
            reactIndexAction((int) optionData.get("position"), (String) optionData.get("post_id"), (int) optionData.get("type"));
        }
        reactJson = false;
    }

    // リアクションの削除
    private void reactDeleteAction(int position, String post_id, int type, int reaction_id) {
        // Deletes by the reaction id, not by comment id.
        String url = String.format("%susers_reactions_api/delete/%d.json", chalkUrl, reaction_id);
        Connect3Class connect3 = new Connect3Class(url, this, "reactDeleteLoaded");
        connect3.inputCookie = true;
        connect3.outputClass = JSONObject.class;
        HashMap optionData = new HashMap();
        optionData.put("position", position);
        optionData.put("post_id", post_id);
        optionData.put("type", new Integer(type));
        connect3.option = optionData;
        connect3.outputError = true;
        connect3.request();

        reactJson = true;
    }

    public void reactDeleteLoaded(JSONObject json, Object option, String error) {
        if (error == null) {
            HashMap optionData = (HashMap) option;
            // As with an add, the reactions are fetched again so count and react_id reflect the
            // delete.
            reactIndexAction((int) optionData.get("position"), (String) optionData.get("post_id"), (int) optionData.get("type"));
        }
        reactJson = false;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Holds the views of one row; pictureContentView, goodImageButton and the others are looked up
     * once here instead of on every bind.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView informationTextView, messageTextView, usernameTextView, goodCountTextView;
        ImageView userImageView;
        RelativeLayout pictureContentView;
        ImageButton goodImageButton;
        Button optionButton;

        ViewHolder(View view) {
            super(view);
            this.view = view;
            informationTextView = view.findViewById(R.id.informationTextView);
            messageTextView = view.findViewById(R.id.messageTextView);
            usernameTextView = view.findViewById(R.id.usernameTextView);
            userImageView = view.findViewById(R.id.userImageView);
            pictureContentView = view.findViewById(R.id.pictureContentView);
            goodCountTextView = view.findViewById(R.id.goodCountTextView);
            goodImageButton = view.findViewById(R.id.goodImageButton);
            optionButton = view.findViewById(R.id.optionButton);
        }
    }

    //一覧作成
    private class ThreadAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            // Row count follows dataArray directly, so every change to it must be followed by a
            // notify call.
            return dataArray.size();
        }

        // レイアウトの定義
        @Override
        public int getItemViewType(int position) {
            // Rows with at least one entry in their Image list use view type 0, all others type 1;
            // the Image key must be present or this throws.
            LinkedTreeMap dic = (LinkedTreeMap) dataArray.get(position);
            ArrayList imageArray = (ArrayList) dic.get("Image");

            if (imageArray.size() > 0) {
                return 0;   // 画像付き
            } else {
                return 1;   // 画像なし
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Type 1 uses the text-only layout, type 0 the one with the picture area.
            if (viewType == 1) {
                return new ViewHolder(inflater.inflate(R.layout.owner_thread_text_list_item, parent, false));
            }
            return new ViewHolder(inflater.inflate(R.layout.owner_thread_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Alternates the two board colours by position, so even rows use boardListFirst and
            // odd rows boardListSecond.
            if (position % 2 == 0) {
                holder.view.setBackgroundColor(mActivity.getResources().getColor(R.color.boardListFirst));
            } else {
                holder.view.setBackgroundColor(mActivity.getResources().getColor(R.color.boardListSecond));
            }

            LinkedTreeMap dic = (LinkedTreeMap) dataArray.get(position);
            ArrayList imageArray = (ArrayList) dic.get("Image");
            final int imageCount = imageArray.size();

            LinkedTreeMap postDic = (LinkedTreeMap) dic.get("ThreadBoardsComment");
            LinkedTreeMap userDic = (LinkedTreeMap) dic.get("User");

            Date created;
            try {
                // A missing or unparseable created date falls back to the current time; a missing
                // value would fail on the cast or parse before that.
                created = serverDateFormat.parse((String) postDic.get("created"));
            } catch (ParseException e) {
                created = new Date();
            }
            // Shows the Date's toString form, not displayDateFormat.
            holder.informationTextView.setText(String.format("%s", created));
            holder.messageTextView.setText((String) postDic.get("body"));
            // A username that is absent or null clears the text, so a recycled row does not keep
            // the previous user's name.
            if (userDic.containsKey("username")) {
                if (userDic.get("username") != null) {
                    holder.usernameTextView.setText((String) userDic.get("username"));
                } else {
                    holder.usernameTextView.setText(null);
                }
            } else {
                holder.usernameTextView.setText(null);
            }

            //-------------ここは画像機能--------------
            if (userDic.containsKey("Icon")) {
                if (userDic.get("Icon") != null) {

                    if (((ArrayList) userDic.get("Icon")).size() > 0) {

                        // Starts as the no-image path but is replaced by the first icon's
                        // thumbnail path on the next step.
                        String imagePath = chalkUrl + "/img/noimage_human.png";
                        String iconId = null;
                        LinkedTreeMap iconDic = (LinkedTreeMap) ((ArrayList) userDic.get("Icon")).get(0);
                        imagePath = (String) ((LinkedTreeMap) iconDic.get("paths")).get("thumbnail");
                        if (imagePath == null || imagePath.equals(null)) {
                            // With no thumbnail the default icon for the user's id is used, e.g.
                            // user "7" gives chalkUrl + "assets/default_icon/7".
                            imagePath = String.format("%sassets/default_icon/%s", chalkUrl, userDic.get("id"));
                        }

                        if (imagePath != null) {
                            iconId = (String) iconDic.get("id");

                            // Icons are cached by icon id, so users who share an icon reuse one
                            // bitmap.
                            if (userImageCache.containsKey(iconId)) {
                                holder.userImageView.setImageBitmap((Bitmap) userImageCache.get(iconId));
                            } else {
                                // The task only fills userImageCache; the icon appears once a
                                // later bind finds it there.
                                BitmapGetTask bitTask = new BitmapGetTask(position, imagePath, iconId, holder.userImageView, userImageCache, "UserImage");
                                bitTask.execute();
                            }
                        }

                    } else {
                        holder.userImageView.setImageBitmap(null);
                    }

                } else {
                    holder.userImageView.setImageBitmap(null);
                }
            } else {
                holder.userImageView.setImageBitmap(null);
            }
            //-------------ここは画像機能おわり--------------

            if (holder.pictureContentView != null) {
                // Posted so the grid runs after layout, when getWidth and getHeight of the picture
                // area are measured; at bind time they can still be zero.
                holder.pictureContentView.post(new Runnable() {
                    @Override
                    public void run() {
                        // a recycled row drops the tiles of the comment it showed before
                        holder.pictureContentView.removeAllViews();
                        if (imageCount > 0) {
                            int column, row;
                            // Grid shape by image count: 2 gives 2x1, 3-4 give 2x2, 5-6 give 3x2,
                            // 7-9 give 3x3; 1 and any count above 9 fall to 1x1, where every tile
                            // sits in the same cell.
                            switch (imageCount) {
                                case 2:
                                    column = 2;
                                    row = 1;
                                    break;
                                case 3:
                                case 4:
                                    column = 2;
                                    row = 2;
                                    break;
                                case 5:
                                case 6:
                                    column = 3;
                                    row = 2;
                                    break;
                                case 7:
                                case 8:
                                case 9:
                                    column = 3;
                                    row = 3;
                                    break;
                                default:
                                    column = 1;
                                    row = 1;
                                    break;
                            }

                            // width/height-(column-1)*pad/column
                            final int pad = 8;
                            // Example: a 300 by 200 area with 5 images is 3 by 2, so columnWidth
                            // is (300 - 2*8)/3 = 94 and rowHeight is (200 - 1*8)/2 = 96.
                            final int columnWidth = (holder.pictureContentView.getWidth() - (column - 1) * pad) / column;
                            final int rowHeight = (holder.pictureContentView.getHeight() - (row - 1) * pad) / row;

                            for (int i = 0; i < imageCount; i++) {
                                //RelativeLayoutに
                                FrameLayout base = new FrameLayout(getActivity());
                                FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                                final ImageView imageView = new ImageView(getActivity());
                                imageView.setBackgroundColor(Color.WHITE);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                // When the comment has movie files, tile i plays MovieFile i, so
                                // that list must be at least as long as the Image list.
                                if (((ArrayList) dic.get("MovieFile")).size() > 0) {
                                    LinkedTreeMap movieFileDic = (LinkedTreeMap) ((ArrayList) dic.get("MovieFile")).get(i);
                                    final String displayPath = (String) ((LinkedTreeMap) movieFileDic.get("paths")).get("video");
                                    if (displayPath != null) {

                                        if (displayPath != null) {
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    video_view(displayPath);
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // Picture tiles open the full-size image through
                                    // FileDownloadTask in popup mode.
                                    final String displayPath = (String) ((LinkedTreeMap) ((LinkedTreeMap) ((ArrayList) dic.get("Image")).get(i)).get("paths")).get("full");
                                    if (displayPath != null) {
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                FileDownloadTask task = new FileDownloadTask();
                                                task.execute(new String[]{displayPath, "popup"});
                                            }
                                        });
                                    }
                                }
                                base.addView(imageView, frame);

                                RelativeLayout.LayoutParams related = new RelativeLayout.LayoutParams(columnWidth, rowHeight);
                                // Continuing the 94 by 96 example, tile 4 sits in column 1, row 1:
                                // left = 1*(94+8) = 102, top = 1*(96+8) = 104.
                                related.leftMargin = (i % column) * (columnWidth + pad);
                                related.topMargin = (i / column) * (rowHeight + pad);
                                holder.pictureContentView.addView(base, related);

                                LinkedTreeMap imageDic = (LinkedTreeMap) ((ArrayList) dic.get("Image")).get(i);
                                String imageId = (String) imageDic.get("id");
                                // A cached bitmap is refitted to the current cell size, so the
                                // same cache entry serves rows of any width.
                                if (imageCache.containsKey(imageId)) {
                                    Bitmap fitImage = CommonClass.getFitBitmap((Bitmap) imageCache.get(imageId), columnWidth,
                                            rowHeight);
                                    imageView.setImageBitmap(fitImage);
                                } else {
                                    if (((LinkedTreeMap) imageDic.get("paths")).get("thumbnail") != null) {
                                        String thumbPath = (String) ((LinkedTreeMap) imageDic.get("paths")).get("thumbnail");

                                        // Video thumbnails are fetched as Movie so BitmapGetTask
                                        // draws the play icon over them.
                                        if (((ArrayList) dic.get("MovieFile")).size() > 0) {
                                            BitmapGetTask bitmapTask = new BitmapGetTask(position, thumbPath, imageId, imageView, imageCache, "Movie");
                                            bitmapTask.execute();
                                        } else {
                                            BitmapGetTask bitmapTask = new BitmapGetTask(position, thumbPath, imageId, imageView, imageCache, "Image");
                                            bitmapTask.execute();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

            }
            // good処理
            String comment_id = (String) (((LinkedTreeMap) dic.get("ThreadBoardsComment"))).get("id");
            // The first bind of a comment asks the server for its reactions; until
            // reactIndexLoaded stores the count, the count text is left as it was.
            if (!goodData.containsKey(comment_id)) {
                reactIndexAction(position, comment_id, 100);
            } else {
                holder.goodCountTextView.setText(String.format("%d", (int) ((HashMap) goodData.get(comment_id)).get("count")));
            }

            // The position is captured when bound; after a delete shifts rows,
            // notifyDataSetChanged rebinds so it stays current.
            holder.goodImageButton.setTag(position);
            holder.goodImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goodAction(position);
                }
            });

            String user_id = (String) ((LinkedTreeMap) meData.get("AppUser")).get("id");
            holder.optionButton.setTag(position);
            // Same rule as optionAction: author or board owner sees the button, others get it
            // INVISIBLE, keeping its space in the layout.
            if (user_id.equals(userDic.get("id")) || user_id.equals(ownerId)) {
                holder.optionButton.setVisibility(View.VISIBLE);
            } else {
                holder.optionButton.setVisibility(View.INVISIBLE);
            }

            // optionAction reads the row from the button's tag, so the tag set above must match
            // the bound position.
            holder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    optionAction(holder.optionButton);
                }
            });

        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, and hasStableIds is not set, so RecyclerView does not rely
            // on them.
            return position;
        }
    }

    // 画像をダウンロードしてポップアップ表示
    public class FileDownloadTask extends AsyncTask<String, Void, String> {
        /**
         * type is "popup" for taps on picture tiles; onPostExecute shows the popup only for that
         * type.
         */
        String urlString, type, savePath;

        /**
         * The progress dialog is shown when the task is constructed on the UI thread and dismissed
         * in onPostExecute.
         */
        protected FileDownloadTask() {
            progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
            progressDialog.show(mFragment.getFragmentManager(), "TEST");
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                urlString = params[0];
                type = params[1];

                File downloadFile = new File(urlString);
                int lastDot = downloadFile.getName().lastIndexOf('.');
                String baseName;
                if (lastDot != -1) {
                    baseName = downloadFile.getName().substring(0, lastDot);
                } else {
                    baseName = "";
                }
                savePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + baseName + ".jpg";

                URL imageUrl = new URL(urlString);
                String host = imageUrl.getHost();
                HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setDoInput(true);
                // Sends the WebView cookies stored for the image host, so images behind the same
                // login can be fetched.
                connection.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(host));
                connection.setRequestProperty("http.agent", MainActivity.getUserAgent());
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                InputStream is = connection.getInputStream();
                // Streams the body into the shared temp file, overwriting the previous download;
                // an IOException is swallowed and the method returns null either way.
                FileUtils.copyInputStreamToFile(is, new File(downloadTempPath));

            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // onPostExecute runs on the UI thread, so building and showing the popup here is
            // allowed.
            if (type.equals("popup")) {
                PopupWindow editPopup = new PopupWindow(mActivity);
                FrameLayout flame = new FrameLayout(mActivity);
                GestureTransformableImageView fitImageView = new GestureTransformableImageView(mActivity, GestureTransformableImageView.GESTURE_DRAGGABLE | GestureTransformableImageView.GESTURE_SCALABLE);
                // Decodes the temp file in full; BitmapFactory.decodeFile returns null if the file
                // cannot be decoded.
                Bitmap bmp = BitmapFactory.decodeFile(downloadTempPath);

                fitImageView.setImageBitmap(bmp);
                flame.addView(fitImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                editPopup.setContentView(flame);
                editPopup.getContentView().setBackgroundColor(Color.BLACK);
                editPopup.setOutsideTouchable(true);
                editPopup.setFocusable(true);
                editPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                editPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                editPopup.showAtLocation((View) mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * Downloads one bitmap off the UI thread, then sets or caches it according to type: "Movie",
     * "Image" or "UserImage".
     */
    public class BitmapGetTask extends AsyncTask<Object, Void, Bitmap> {

        int position;
        String urlString;
        ImageView imageView;
        /**
         * The cache passed in, imageCache or userImageCache, receives the bitmap under indexId.
         */
        HashMap chacheMap;
        String indexId, type;

        public BitmapGetTask(int position, String urlString, String indexId, ImageView imageView, HashMap chacheMap, String type) {
            this.position = position;
            this.urlString = urlString;
            this.indexId = indexId;
            this.imageView = imageView;
            this.chacheMap = chacheMap;
            this.type = type;
        }

        @Override
        protected Bitmap doInBackground(Object... objects) {
            // Stays null on any IOException or on data that BitmapFactory cannot decode, and
            // onPostExecute then does nothing.
            Bitmap bitmap = null;
            try {
                URL imageUrl = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream is = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);

            } catch (IOException e) {
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (bitmap != null) {
                // If the view has not been laid out yet, nothing is set or cached, so the next
                // bind downloads the image again.
                if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                    Bitmap movieBitmap;
                    // Height scaled to the view width at the bitmap's aspect ratio, e.g. a 400 by
                    // 300 bitmap in a 200-wide view gives 300*200/400 = 150.
                    int newHeight = bitmap.getHeight() * imageView.getWidth() / bitmap.getWidth();
                    imageView.getLayoutParams().height = newHeight;
                    if (type.equals("Movie")) {
                        bitmap = CommonClass.getFitBitmap(bitmap, imageView.getWidth(), imageView.getHeight());
                        // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a
                        // mutable bitmap.
                        movieBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(movieBitmap);

                        BitmapDrawable bmpDrawable = (BitmapDrawable)mActivity.getResources().getDrawable(R.drawable.play_icon);
                        bitmap = bmpDrawable.getBitmap();
                        Rect src = new Rect(0, 0,
                                bitmap.getWidth(), bitmap.getHeight());
                        // The play icon covers the middle half of the thumbnail, e.g. a 200 by 150
                        // thumbnail gives the box (50, 37) to (150, 111) after integer division.
                        Rect des = new Rect(movieBitmap.getWidth() / 4, movieBitmap.getHeight() / 4,
                                movieBitmap.getWidth() / 4 * 3, movieBitmap.getHeight() / 4 * 3);

                        canvas.drawBitmap(bmpDrawable.getBitmap(), src, des, null);

                        imageView.setImageBitmap(movieBitmap);

                        // The cached movie entry already carries the play icon, so
                        // onBindViewHolder only refits it.
                        this.chacheMap.put(this.indexId, movieBitmap);
                    } else if (type.equals("Image")) {
                        Bitmap fitBitmap = CommonClass.getFitBitmap(bitmap, imageView.getWidth(), imageView.getHeight());
                        imageView.setImageBitmap(fitBitmap);

                        // The raw bitmap is cached, not the fitted one, so each bind can fit it to
                        // its own cell size.
                        this.chacheMap.put(this.indexId, bitmap);
                    } else if (type.equals("UserImage")) {
                        // The user icon is only cached here; onBindViewHolder sets it from
                        // userImageCache on the next bind.
                        this.chacheMap.put(this.indexId, bitmap);
                    }
                }
            }
        }
    }
}
