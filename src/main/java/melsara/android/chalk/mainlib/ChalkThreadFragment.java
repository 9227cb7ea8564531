/*
 * Shows the comments of one discussion board as a scrolling list and lets the user react to them,
 * delete them, add new ones and open their images or videos. onCreateView fetches the boards the
 * user has joined, and joined_check either finds this board, records its name and owner and calls
 * reloadAction, or joins the board and fetches the list again. Each network call goes through
 * Connect3Class with the name of a public callback on this fragment. Those callbacks update
 * dataArray, the image caches and the reaction maps goodData and thanksData, then notify the
 * adapter. Binding a row starts background bitmap loads and per-comment reaction lookups whose
 * results feed back into those same maps.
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
import android.view.WindowManager;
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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ChalkThreadFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ChalkThreadFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChalkThreadFragment extends Fragment {
    /**
     * Base address prefixed to every API and asset path below; as a static field it is read from
     * MainActivity once when the class is loaded, so a later reassignment there is not seen here.
     */
    private static String chalkUrl = MainActivity.chalkUrl;
    /**
     * Bundle key under which newInstance stores the board id and onCreate reads it back.
     */
    private static final String boardIdP = "boardId";
    private Activity mActivity;
    private Fragment mFragment;
    private RecyclerView listView;
    /**
     * Single file in the external cache that each full-size image download overwrites before it is
     * decoded for the popup.
     */
    private String downloadTempPath;
    /**
     * Rows currently shown, oldest first; each element is a Gson LinkedTreeMap with the keys
     * ThreadBoardsComment, User, Image and MovieFile that the adapter reads.
     */
    private ArrayList dataArray;
    private ArrayList allArray;
    private ArrayList friendsData;
    /**
     * Copy of the signed-in user's data taken in reloadAction; its AppUser.id decides who may
     * delete a comment and which reaction is the user's own.
     */
    private HashMap meData;
    /**
     * User icon bitmaps keyed by the icon's id, filled by BitmapGetTask and reused when a row is
     * bound again.
     */
    private HashMap userImageCache;

    /**
     * Maps a comment id to a map holding "count" (an Integer) and, only when the user has reacted,
     * "react_id". reactIndexLoaded fills it for reaction type 100, and onBindViewHolder requests
     * an entry whenever one is absent.
     */
    private HashMap goodData;
    /**
     * Same layout as goodData, for reaction type 200.
     */
    private HashMap thanksData;

    /**
     * Post image thumbnails keyed by image id; emptied on every reload so a new page fetches fresh
     * thumbnails.
     */
    private HashMap imageCache;
    private ChalkData chalkData;
    /**
     * Boards the user has joined, as returned by joined_get; joined_check searches it for the
     * current board.
     */
    private ArrayList<Object> joinedArray;

    /**
     * Parses each comment's created string; onBindViewHolder shows the current time for a value it
     * cannot parse.
     */
    private DateFormat serverDateFormat;
    private DateFormat displayDateFormat;

    /**
     * Downloads a file on a background thread to downloadTempPath and, for type "popup", shows it
     * full screen in a zoomable view; execute takes the URL first and the type second.
     */
    public class FileDownloadTask extends AsyncTask<String, Void, String>{
        String urlString;
        String savePath;
        String type;

        /**
         * Shows the progress dialog as soon as the task is built, so construction has to happen on
         * the UI thread; onPostExecute dismisses it whether or not the download worked.
         */
        protected FileDownloadTask() {
            progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
            progressDialog.show(mFragment.getFragmentManager(), "TEST");
        }

        /**
         * Sends the WebView cookie for the URL's host so the download is made as the logged-in
         * user, follows redirects, and streams the body into the temp file. An IOException is
         * swallowed, and the method returns null either way.
         */
        @Override
        protected String doInBackground(String... urls) {
            try{
                // The second argument decides what onPostExecute does; only "popup" shows
                // anything.
                urlString = urls[0];
                type = urls[1];
                File f = new File(urlString);
                String trimmedPath = "";
                int lastDot = f.getName().lastIndexOf('.');
                if (lastDot != -1) {
                    trimmedPath = f.getName().substring(0, lastDot);
                }
                // Builds a path from the URL's file name without its extension, so .../abc.png
                // gives Pictures/abc.jpg; a name without a dot yields just ".jpg".
                savePath = Environment.getExternalStorageDirectory() + "/" +
                        Environment.DIRECTORY_PICTURES + "/" + trimmedPath + ".jpg";

                URL url = new URL(urlString);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setDoInput(true);
                httpConn.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(url.getHost()));
                httpConn.setRequestProperty("http.agent", MainActivity.getUserAgent());
                httpConn.setInstanceFollowRedirects(true);
                httpConn.connect();

                InputStream in = httpConn.getInputStream();
                // The temp file is replaced on each download, so only the most recently finished
                // image is kept.
                FileUtils.copyInputStreamToFile(in, new File(downloadTempPath));
            }catch(IOException e){
            }
            return null;
        }

        /**
         * Runs on the UI thread: it removes the dialog and, for a popup, decodes the temp file
         * into a view that can be dragged and pinch-scaled.
         */
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if(type.equals("popup")) {
                PopupWindow popupWindow = new PopupWindow(mActivity);
                FrameLayout frameLayout = new FrameLayout(mActivity);
                GestureTransformableImageView imageView = new GestureTransformableImageView(mActivity, GestureTransformableImageView.GESTURE_DRAGGABLE | GestureTransformableImageView.GESTURE_SCALABLE);

                Bitmap bitmap = BitmapFactory.decodeFile(downloadTempPath);
                imageView.setImageBitmap(bitmap);

                ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                frameLayout.addView(imageView, flp);

                popupWindow.setContentView(frameLayout);
                popupWindow.getContentView().setBackgroundColor(Color.BLACK);
                // Outside-touchable together with focusable lets a tap outside the content dismiss
                // the popup.
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                // Anchored to the activity's container view, centered, with both dimensions set to
                // match the parent so it covers the screen.
                popupWindow.showAtLocation((View) mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * Page number sent to the comments API; reloadAction asks for ten comments of this page.
     */
    private int talkingPage = 1;
    /**
     * Adapter over dataArray with two row layouts: one with a picture area for comments that have
     * images, and one for text only.
     */
    private class ThreadAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public int getItemCount()
        {
            return dataArray.size();
        }

        /**
         * Returns 0 when the comment has at least one image and 1 otherwise; onCreateViewHolder
         * picks the layout from this value, so the two must agree.
         */
        @Override
        public int getItemViewType(int position) {
            LinkedTreeMap map = (LinkedTreeMap)dataArray.get(position);
            ArrayList imageArray = (ArrayList)map.get("Image");
            int imageCount = imageArray.size();
            if(imageCount > 0) {
                return 0;
            }
            else {
                return 1;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = null;
            if(viewType == 1) {
                view = layoutInflater.inflate(R.layout.chalk_thread_text_list_item, parent, false);
            }
            else {
                view = layoutInflater.inflate(R.layout.chalk_thread_list_item, parent, false);
            }
            return new ViewHolder(view);
        }

        /**
         * Fills one row: background stripe, date, title, body, author and icon, then the image
         * grid, the reaction counts and the delete option. Some values come from maps that
         * asynchronous tasks fill later, so a row may be bound again once their results arrive.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Even and odd positions use different colours, giving a striped list.
            if(position % 2 == 0) {
                holder.view.setBackgroundColor(mActivity.getResources().getColor(R.color.boardListFirst));
            }
            else {
                holder.view.setBackgroundColor(mActivity.getResources().getColor(R.color.boardListSecond));
            }
            LinkedTreeMap map = (LinkedTreeMap)dataArray.get(position);
            ArrayList imageArray = (ArrayList)map.get("Image");
            final int imageCount = imageArray.size();
            LinkedTreeMap postData = (LinkedTreeMap)map.get("ThreadBoardsComment");
            LinkedTreeMap userMap = (LinkedTreeMap)map.get("User");

            // Uses the current time when the created string does not match the server format.
            Date created;
            try {
                created = serverDateFormat.parse((String) postData.get("created"));
            } catch (ParseException e) {
                created = new Date();
            }
            holder.informationTextView.setText(String.format("%s", created));
            holder.titleTextView.setText((String)postData.get("title"));
            holder.messageTextView.setText((String)postData.get("body"));
            if(userMap.containsKey("username") && userMap.get("username") != null) {
                holder.usernameTextView.setText((String) userMap.get("username"));
            }
            else {
                holder.usernameTextView.setText(null);
            }
            // Only an author with at least one Icon entry gets a loaded picture; otherwise the
            // view is cleared so a recycled row does not keep another user's icon.
            if(userMap.containsKey("Icon") && userMap.get("Icon") != null && ((ArrayList)userMap.get("Icon")).size() > 0) {
                String url = chalkUrl + "/img/noimage_human.png";
                LinkedTreeMap imageDataMap = (LinkedTreeMap) ((ArrayList) userMap.get("Icon")).get(0);
                LinkedTreeMap paths = (LinkedTreeMap) imageDataMap.get("paths");
                // The thumbnail path replaces the placeholder set just above; when it is missing,
                // the URL is built from the user's id under assets/default_icon.
                url = (String) paths.get("thumbnail");
                if (url != null && !url.equals(null)) {
                } else {
                    url = String.format("%sassets/default_icon/%s", chalkUrl, userMap.get("id"));
                }
                if (url != null) {
                    String indexId = (String) imageDataMap.get("id");
                    // A cached icon is set directly; a miss starts a BitmapGetTask that stores the
                    // bitmap under the same icon id for later rows.
                    if (userImageCache.containsKey(indexId)) {
                        holder.userImageView.setImageBitmap((Bitmap) userImageCache.get(indexId));
                    } else {
                        new BitmapGetTask(position, url, indexId, holder.userImageView, userImageCache, "UserImage").execute();
                    }
                }
            }
            else {
                holder.userImageView.setImageBitmap(null);
            }
            // The text-only layout has no picture area, so this view is null there and the grid
            // step is skipped.
            if(holder.pictureContentView != null) {
                // Deferred with post so the widths and heights read below belong to a container
                // that has already been laid out.
                holder.pictureContentView.post(new Runnable() {
                    @Override
                    public void run() {
                        // a recycled row drops the tiles of the comment it showed before
                        holder.pictureContentView.removeAllViews();
                        if (imageCount > 0) {
                            // grid size depends on the number of images
                            int columnCount = 1;
                            int rowCount = 1;
                            switch (imageCount) {
                                case 1:
                                    columnCount = 1;
                                    rowCount = 1;
                                    break;
                                case 2:
                                    columnCount = 2;
                                    rowCount = 1;
                                    break;
                                case 3:
                                    columnCount = 2;
                                    rowCount = 2;
                                    break;
                                case 4:
                                    columnCount = 2;
                                    rowCount = 2;
                                    break;
                                case 5:
                                    columnCount = 3;
                                    rowCount = 2;
                                    break;
                                case 6:
                                    columnCount = 3;
                                    rowCount = 2;
                                    break;
                                case 7:
                                    columnCount = 3;
                                    rowCount = 3;
                                    break;
                                case 8:
                                    columnCount = 3;
                                    rowCount = 3;
                                    break;
                                case 9:
                                    columnCount = 3;
                                    rowCount = 3;
                                    break;
                            }
                            int defaultSpace = 8;
                            // Tile size splits the container after removing the 8-pixel gaps
                            // between tiles; five images give 3 columns and 2 rows, so a 320 by
                            // 208 area yields tiles of (320-16)/3 = 101 by (208-8)/2 = 100.
                            final int viewWidth = (holder.pictureContentView.getWidth() - (columnCount - 1) * defaultSpace) / columnCount;
                            final int viewHeight = (holder.pictureContentView.getHeight() - (rowCount - 1) * defaultSpace) / rowCount;
                            for (int i = 0; i < imageCount; ++i) {
                                FrameLayout frameLayout = new FrameLayout(getActivity());
                                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                                ImageView iv = new ImageView(getActivity());
                                iv.setBackgroundColor(Color.WHITE);
                                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                // When the comment has movie files, tile i opens MovieFile entry i
                                // in a video popup; otherwise it downloads Image entry i at full
                                // size into the zoomable popup. Both lists are read with the same
                                // index i, which runs up to the Image count.
                                if (((ArrayList) map.get("MovieFile")).size() > 0) {
                                    LinkedTreeMap movieMap = (LinkedTreeMap) ((ArrayList) map.get("MovieFile")).get(i);
                                    LinkedTreeMap paths = (LinkedTreeMap) movieMap.get("paths");
                                    final String movUrl = (String) paths.get("video");
                                    if (movUrl != null) {
                                        if (movUrl != null) {
                                            iv.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    video_view(movUrl);
                                                }
                                            });
                                        }
                                    }
                                }
                                else {
                                    LinkedTreeMap imageMap = (LinkedTreeMap) ((ArrayList) map.get("Image")).get(i);
                                    LinkedTreeMap paths = (LinkedTreeMap) imageMap.get("paths");
                                    final String imgUrl = (String) paths.get("full");
                                    if (imgUrl != null) {
                                        iv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                FileDownloadTask task = new FileDownloadTask();
                                                task.execute(new String[]{imgUrl, "popup"});
                                            }
                                        });
                                    }
                                }
                                frameLayout.addView(iv, flp);

                                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                                int marginLeft = 0;
                                int marginTop = 0;
                                // Tile i sits at column i % columnCount and row i / columnCount;
                                // in the five-image example above, tile 4 lands at column 1, row
                                // 1, giving left 109 and top 108.
                                marginLeft = (i % columnCount) * (viewWidth + defaultSpace);
                                marginTop = (i / columnCount) * (viewHeight + defaultSpace);

                                rlp.leftMargin = marginLeft;
                                rlp.topMargin = marginTop;
                                holder.pictureContentView.addView(frameLayout, rlp);

                                // The thumbnail always comes from the Image list, even for movie
                                // tiles, and is cached under the image id.
                                LinkedTreeMap imageMap = (LinkedTreeMap) ((ArrayList) map.get("Image")).get(i);
                                String indexId = (String) imageMap.get("id");
                                // A cached bitmap is scaled to the tile here; for movies, the
                                // cached copy already carries the play icon.
                                if (imageCache.containsKey(indexId)) {
                                    Bitmap bitmap = (Bitmap) imageCache.get(indexId);
                                    Bitmap fitBitmap = CommonClass.getFitBitmap(bitmap, viewWidth, viewHeight);
                                    iv.setImageBitmap(fitBitmap);
                                } else {
                                    // A cache miss loads the thumbnail, and the "Movie" type makes
                                    // BitmapGetTask draw the play icon over it.
                                    if (((LinkedTreeMap) imageMap.get("paths")).get("thumbnail") != null) {
                                        String url = (String) ((LinkedTreeMap) imageMap.get("paths")).get("thumbnail");
                                        if (((ArrayList) map.get("MovieFile")).size() > 0) {
                                            new BitmapGetTask(position, url, indexId, iv, imageCache, "Movie").execute();
                                        } else {
                                            new BitmapGetTask(position, url, indexId, iv, imageCache, "Image").execute();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
            // Reaction counts are keyed by the comment id; a row with no entry yet triggers a
            // lookup whose result redraws the list.
            String indexId = (String)((LinkedTreeMap)map.get("ThreadBoardsComment")).get("id");
            if(!goodData.containsKey(indexId)) {
                reactIndexAction(position, indexId, 100);
            }
            else {
                HashMap reactMap = (HashMap)goodData.get(indexId);
                holder.goodCountTextView.setText(String.format("%d", (int)reactMap.get("count")));
            }
            // Both the tag and the click listener carry the row's position at bind time.
            holder.goodImageButton.setTag(position);
            holder.goodImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goodAction(position);
                }
            });

            if(!thanksData.containsKey(indexId)) {
                reactIndexAction(position, indexId, 200);
            }
            else {
                HashMap reactMap = (HashMap)thanksData.get(indexId);
                holder.thanksCountTextView.setText(String.format("%d", (int)reactMap.get("count")));
            }
            holder.thanksImageButton.setTag(position);
            holder.thanksImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thanksAction(position);
                }
            });

            // The option button is shown only to the comment's author or the board's owner;
            // optionAction checks the same rule again.
            String meId = (String)((LinkedTreeMap)meData.get("AppUser")).get("id");
            holder.optionButton.setTag(position);
            if(meId.equals(userMap.get("id")) || meId.equals(ownerId)) {
                holder.optionButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.optionButton.setVisibility(View.INVISIBLE);
            }
            holder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionAction(holder.optionButton);
                }
            });
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Looks up the row's views once; ids missing from the chosen layout leave their field null.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView informationTextView;
        TextView titleTextView;
        TextView messageTextView;
        TextView usernameTextView;
        ImageView userImageView;
        RelativeLayout pictureContentView;
        TextView goodCountTextView;
        ImageButton goodImageButton;
        TextView thanksCountTextView;
        ImageButton thanksImageButton;
        Button optionButton;

        ViewHolder(View view){
            super(view);
            this.view = view;
            informationTextView = view.findViewById(R.id.informationTextView);
            titleTextView = view.findViewById(R.id.titleTextView);
            messageTextView = view.findViewById(R.id.messageTextView);
            usernameTextView = view.findViewById(R.id.usernameTextView);
            userImageView = view.findViewById(R.id.userImageView);
            pictureContentView = view.findViewById(R.id.pictureContentView);
            goodCountTextView = view.findViewById(R.id.goodCountTextView);
            goodImageButton = view.findViewById(R.id.goodImageButton);
            thanksCountTextView = view.findViewById(R.id.thanksCountTextView);
            thanksImageButton = view.findViewById(R.id.thaksImageButton);
            optionButton = view.findViewById(R.id.optionButton);
        }
    }

    private ThreadAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private MyProgressDialog progressDialog;

    /**
     * Board whose comments are shown, set from the fragment arguments in onCreate; because it is
     * static, all instances share the last value set.
     */
    private static Integer boardId;
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ChalkThreadFragment.
     */
    public static ChalkThreadFragment newInstance(Integer id) {
        // Stores the id in the arguments Bundle so onCreate can read it back, including after the
        // system recreates the fragment.
        ChalkThreadFragment fragment = new ChalkThreadFragment();
        Bundle args = new Bundle();
        args.putInt(boardIdP, id);
        fragment.setArguments(args);
        return fragment;
    }

    public ChalkThreadFragment() {
        // Required empty public constructor
    }

    /**
     * Sets up the state that the later network callbacks and the adapter rely on; meData and
     * friendsData are left for reloadAction.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            boardId = getArguments().getInt(boardIdP);
        }

        mFragment = this;
        mActivity = getActivity();
        chalkData = MainActivity.chalkData;
        imageCache = new HashMap();
        dataArray = new ArrayList();
        serverDateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        displayDateFormat = new SimpleDateFormat("yyy年MM月dd日 HH時mm分");

        // Full-size downloads go to a fixed file name in the app's external cache directory.
        downloadTempPath = getActivity().getExternalCacheDir() + "/download_temp";

        allArray = new ArrayList();
        joinedArray = new ArrayList<Object>();
        goodData = new HashMap();
        thanksData = new HashMap();

        userImageCache = new HashMap();
    }

    /**
     * Builds the list with pull-to-refresh switched off, attaches the adapter, and starts the join
     * check that leads to the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chalk_thread, container, false);

        setHasOptionsMenu(true);

        swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.setRefreshing(false);
        swipeLayout.setEnabled(false);
        adapter = new ThreadAdapter();

        listView = view.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // When data is already present, this lands on the newest row, because the newest comment
        // is last in dataArray.
        listView.scrollToPosition(dataArray.size() - 1);
        listView.setAdapter(adapter);

        // First network step; the comment list is loaded only after this board is found among the
        // joined ones.
        joined_get();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; otherwise attaching fails with
        // a RuntimeException.
        if(!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows the action bar with an up arrow and the bottom navigation, and registers this fragment
     * in MainActivity while it is in the foreground; onPause clears that registration.
     */
    @Override
    public void onResume(){
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        MainActivity.chalkThreadFragment = this;
        getActivity().setTitle("掲示板");
    }

    @Override
    public void onPause(){
        super.onPause();
        MainActivity.chalkThreadFragment = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_chalk_thread, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // 該当項目の処理へ
        if(menuItem.getItemId() == R.id.edit_mode){
            // The menu action opens the comment editor for this board, with this fragment as its
            // target, on the back stack so that back returns here.
            ChalkCommentFragment fragment = ChalkCommentFragment.newInstance(boardId);
            fragment.setTargetFragment(mFragment, 0);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content, fragment);
            transaction.addToBackStack("ChalkComment");
            transaction.commit();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns to the previous fragment by popping the back stack.
     */
    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }

    /**
     * Copies the friend and user data, empties the thumbnail cache and requests ten comments of
     * talkingPage for this board, newest first. talkingsLoaded receives the result and dismisses
     * the dialog shown here.
     */
    private void reloadAction() {
        friendsData = (ArrayList)chalkData.getFriendsData().clone();
        meData = (HashMap)chalkData.getMeData().clone();

        imageCache.clear();
        String uri = String.format("%sthread_boards_comments_api/index.json?thread_board_id=%d&sort=id&direction=desc&limit=10&page=%d",
                chalkUrl, boardId, talkingPage);
        // The string names the public method that receives the response, so it must keep matching
        // that method's name.
        Connect3Class r = new Connect3Class(uri, this, "talkingsLoaded");
        r.inputCookie = true;
        r.outputClass = JSONArray.class;
        r.outputError = true;
        r.request();

        progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
        progressDialog.show(mFragment.getFragmentManager(), "TEST");
    }

    /**
     * On success, fills dataArray with the fetched comments in reverse order, so the newest one,
     * which comes first in the response, ends up last; ids 30, 29, 28 become 28, 29, 30. The
     * dialog is dismissed even on error, and the list is then left as it was.
     */
    public void talkingsLoaded(JSONArray arr, String err)
    {
        progressDialog.dismiss();

        if (err == null) {
            ArrayList allArray = new Gson().fromJson(arr.toString(), ArrayList.class);
            if(allArray != null) {
                dataArray.clear();
                for (int i = allArray.size() - 1; i >= 0; --i) {
                    dataArray.add(allArray.get(i));
                }
            }
            // Scrolls to the newest comment at the bottom before the adapter redraws.
            listView.scrollToPosition(dataArray.size() - 1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Plays the given video URL in a full-screen popup with playback controls; the progress dialog
     * stays up until the player reports that it is prepared.
     */
    private void video_view(String uri) {
        progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
        progressDialog.show(mFragment.getFragmentManager(), "TEST");

        PopupWindow popupWindow = new PopupWindow(mActivity);
        FrameLayout frameLayout = new FrameLayout(mActivity);

        final Uri uriP = Uri.parse(uri);

        VideoView videoView = new VideoView(mActivity);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressDialog.dismiss();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
            }
        });
        videoView.setMediaController(new MediaController(mActivity));
        videoView.setVideoURI(uriP);
        videoView.requestFocus();
        videoView.start();

        ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.addView(videoView, flp);

        popupWindow.setContentView(frameLayout);
        popupWindow.getContentView().setBackgroundColor(Color.BLACK);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // Same full-screen placement as the image popup.
        popupWindow.showAtLocation((View) mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
    }

    private String ownerId;
    private String boardTitle;
    private boolean reactJson = false;

    /**
     * Requests the boards the user has joined; joinedLoaded handles the reply.
     */
    private void joined_get()
    {
        String uri = String.format("%sthread_boards_api/index.json?joined=true", chalkUrl);
        Connect3Class r = new Connect3Class(uri, this, "joinedLoaded");
        r.inputCookie = true;
        r.outputClass = JSONArray.class;
        r.outputError = true;
        r.request();
    }

    /**
     * Replaces joinedArray with the fetched list and then checks this board against it; on error
     * nothing further happens, so the comments are not loaded.
     */
    public void joinedLoaded(JSONArray arr, String err)
    {
        if (err == null) {
            joinedArray.clear();
            ArrayList al = new Gson().fromJson(arr.toString(), ArrayList.class);
            for (int i = 0; i < al.size(); ++i) {
                joinedArray.add(al.get(i));
            }
            if(boardId != null) {
                joined_check(boardId);
            }
        }
    }

    /**
     * Board ids in the list are strings, so each is parsed before being compared with threadId. A
     * match records the board's name and owner id and loads the comments. No match joins the
     * board, and that reply calls joined_get again so this check runs once more.
     */
    private void joined_check(int threadId)
    {
        for(LinkedTreeMap map : (ArrayList<LinkedTreeMap>)(ArrayList)joinedArray) {
            if(threadId == Integer.parseInt((String)((LinkedTreeMap)map.get("ThreadBoard")).get("id"))) {
                boardTitle = (String)((LinkedTreeMap)map.get("ThreadBoard")).get("name");
                ownerId = (String)((LinkedTreeMap)map.get("ThreadBoard")).get("user_id");
                reloadAction();
                return;
            }
        }
        do_joining(threadId, false);
    }

    /**
     * Asks the server to add the user to the board; joiningLoaded fetches the joined list again on
     * success.
     */
    private void do_joining(int threadId, boolean sendPush)
    {
        // sendPush is sent as 1 or 0. joined_check always passes false.
        String uri = String.format("%sthread_boards_api/joined/%d.json?send_push_notification=%d", chalkUrl, threadId, sendPush ? 1 : 0);
        Connect3Class r = new Connect3Class(uri, this, "joiningLoaded");
        r.inputCookie = true;
        r.outputClass = JSONObject.class;
        r.outputError = true;
        r.request();
    }

    public void joiningLoaded(JSONObject arr, String err)
    {
        if (err == null) {
            joined_get();
        }
    }

    /**
     * Deletes comment deleteId on the server and passes rowId through option so deleteLoaded knows
     * which row to drop.
     */
    private void deleteAction(int deleteId, int rowId) {
        String uri = String.format("%sthread_boards_comments_api/delete/%d.json", chalkUrl, deleteId);
        Connect3Class r = new Connect3Class(uri, this, "deleteLoaded");
        r.inputCookie = true;
        r.outputClass = JSONObject.class;
        r.option = new Integer(rowId);
        r.outputError = true;
        r.request();

        progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
        progressDialog.show(mFragment.getFragmentManager(), "TEST");
    }

    /**
     * On success, removes the row at the saved position and redraws; the dialog is dismissed
     * either way.
     */
    public void deleteLoaded(JSONObject arr, Object option, String err)
    {
        progressDialog.dismiss();
        if(err == null) {
            int rowId = (int)option;
            dataArray.remove(rowId);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Offers deletion only when the user wrote the comment or owns the board, behind a second
     * yes/no confirmation. The comment id sent to the server is parsed from the row's
     * ThreadBoardsComment id string.
     */
    private void optionAction(Button button) {
        final LinkedTreeMap map = (LinkedTreeMap)dataArray.get((int)button.getTag());
        String meId = (String)((LinkedTreeMap)meData.get("AppUser")).get("id");
        if(meId.equals(((LinkedTreeMap)map.get("User")).get("id")) || meId.equals(ownerId)) {
            final CharSequence[] items = {"投稿を削除"};
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("オプション");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AlertDialog.Builder buil = new AlertDialog.Builder(mActivity);
                    buil.setTitle("投稿を削除してもいいですか？");
                    buil.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                           deleteAction(Integer.parseInt((String)((LinkedTreeMap)map.get("ThreadBoardsComment")).get("id")), (Integer) button.getTag());
                        }
                    });
                    buil.setNegativeButton("いいえ", null);
                    AlertDialog ad = buil.create();
                    ad.show();
                }
            });
            builder.setNegativeButton("キャンセル", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void commentAction() {

    }

    /**
     * Adds or removes the user's type-100 reaction on a comment after a confirmation. While
     * reactJson is true, meaning a reaction request is pending, the tap is ignored.
     */
    private void goodAction(final int rowId) {
        if(reactJson) {

        }
        else {
            final LinkedTreeMap map = (LinkedTreeMap) dataArray.get(rowId);
            final String postId = (String) ((LinkedTreeMap) map.get("ThreadBoardsComment")).get("id");
            final HashMap reactMap = (HashMap) goodData.get(postId);
            // Until this post's reactions have loaded, a tap does nothing.
            if (reactMap == null) {
                return;
            }
            // A stored react_id means the user has already reacted, so the dialog offers to remove
            // that reaction instead of adding one.
            if (!reactMap.containsKey("react_id")) {
                AlertDialog.Builder buil = new AlertDialog.Builder(mActivity);
                buil.setTitle("「いいね」しますか？");
                buil.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reactAddAction(rowId, postId, 100);
                    }
                });
                buil.setNegativeButton("いいえ", null);
                AlertDialog ad = buil.create();
                ad.show();
            } else {
                AlertDialog.Builder buil = new AlertDialog.Builder(mActivity);
                buil.setTitle("「いいね」取り消しますか？");
                buil.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reactDeleteAction(rowId, postId, 100, Integer.parseInt((String)reactMap.get("react_id")));
                    }
                });
                buil.setNegativeButton("いいえ", null);
                AlertDialog ad = buil.create();
                ad.show();
            }
        }
    }

    /**
     * Same flow as goodAction, for type 200 and reading thanksData.
     */
    private void thanksAction(final int rowId) {
        if(reactJson) {

        }
        else {
            final LinkedTreeMap map = (LinkedTreeMap) dataArray.get(rowId);
            final String postId = (String) ((LinkedTreeMap) map.get("ThreadBoardsComment")).get("id");
            final HashMap reactMap = (HashMap) thanksData.get(postId);
            if (reactMap == null) {
                return;
            }
            if (!reactMap.containsKey("react_id")) {
                AlertDialog.Builder buil = new AlertDialog.Builder(mActivity);
                buil.setTitle("「ありがとう」しますか？");
                buil.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reactAddAction(rowId, postId, 200);
                    }
                });
                buil.setNegativeButton("いいえ", null);
                AlertDialog ad = buil.create();
                ad.show();
            } else {
                AlertDialog.Builder buil = new AlertDialog.Builder(mActivity);
                buil.setTitle("「ありがとう」取り消しますか？");
                buil.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reactDeleteAction(rowId, postId, 200, Integer.parseInt((String)reactMap.get("react_id")));
                    }
                });
                buil.setNegativeButton("いいえ", null);
                AlertDialog ad = buil.create();
                ad.show();
            }
        }
    }

    /**
     * Fetches all reactions of one type on one comment. The row position, comment id and type
     * travel in option so reactIndexLoaded can file the result and update the right row.
     */
    private void reactIndexAction(int pos, String id, int type)
    {
        String classString = "ThreadBoardsComment";
        // The comment id arrives as a string and is parsed for the %d placeholder; a non-numeric
        // id throws here.
        String uri = String.format("%susers_reactions_api/index.json?model=%s&foreign_key=%d&reaction_type_id=%d", chalkUrl,
                classString, Integer.parseInt(id), type);
        Connect3Class r = new Connect3Class(uri, this, "reactIndexLoaded");
        r.inputCookie = true;
        r.outputClass = JSONArray.class;
        HashMap map = new HashMap();
        map.put("position", pos);
        map.put("post_id", id);
        map.put("type", new Integer(type));
        r.option = map;
        r.outputError = true;
        r.request();

        // Marks a reaction request as pending; each reaction callback clears the flag, even on
        // error.
        reactJson = true;
    }

    /**
     * Counts the reactions and looks for the one made by the current user, then stores count and
     * react_id under the comment id in goodData or thanksData. Three reactions, one of them by the
     * user with id "42", give count 3 and react_id "42".
     */
    public void reactIndexLoaded(JSONArray arr, Object option, String err)
    {
        if(err == null)
        {
            HashMap map = (HashMap)option;
            ArrayList allArr = new Gson().fromJson(arr.toString(), ArrayList.class);
            int count = allArr.size();
            String reactId = null;

            for(Object o : allArr) {
                LinkedTreeMap reactMap = (LinkedTreeMap)((LinkedTreeMap)o).get("UsersReaction");
                if(reactMap.get("user_id").equals(((LinkedTreeMap)meData.get("AppUser")).get("id"))) {
                    reactId = (String)reactMap.get("id");
                    break;
                }
            }

            HashMap reactMap = new HashMap();
            reactMap.put("count", new Integer(count));
            if(reactId != null) {
                reactMap.put("react_id", reactId);
            }

            switch((int)map.get("type")) {
                case 100:
                    goodData.put(map.get("post_id"), reactMap);
                    // The holder is null when the row is off screen; its count then appears when
                    // the row is next bound from the stored map.
                    ViewHolder holder = (ViewHolder) listView.findViewHolderForAdapterPosition((int)map.get("position"));
                    if (holder != null) {
                        holder.goodCountTextView.setText(String.format("%d", (int) ((HashMap)goodData.get(map.get("post_id"))).get("count")));
                    }
                    break;
                case 200:
                    thanksData.put(map.get("post_id"), reactMap);
                    holder = (ViewHolder) listView.findViewHolderForAdapterPosition((int)map.get("position"));
                    if (holder != null) {
                        holder.thanksCountTextView.setText(String.format("%d", (int) ((HashMap)thanksData.get(map.get("post_id"))).get("count")));
                    }
                    break;
            }

            // Rebinds every row; rows that already have entries for both types do not request them
            // again.
            adapter.notifyDataSetChanged();
        }

        reactJson = false;
    }

    /**
     * Posts a new reaction of the given type on the comment; on success, reactAddLoaded refreshes
     * that comment's counts.
     */
    private void reactAddAction(int position, String id, int type)
    {
        String uri = String.format("%susers_reactions_api/add.json", chalkUrl);
        Connect3Class r = new Connect3Class(uri, this, "reactAddLoaded");
        HashMap paramMap = new HashMap();
        String classString = "ThreadBoardsComment";
        paramMap.put("model", classString);
        paramMap.put("foreign_key", id);
        paramMap.put("reaction_type_id", new Integer(type));
        r.postMap = paramMap;
        r.inputCookie = true;
        r.outputClass = JSONObject.class;
        HashMap map = new HashMap();
        map.put("position", position);
        map.put("post_id", id);
        map.put("type", new Integer(type));
        r.option = map;
        r.outputError = true;
        r.request();

        reactJson = true;
    }

    /**
     * Fetches the reaction list again so that count and react_id reflect the new reaction.
     */
    public void reactAddLoaded(JSONObject arr, Object option, String err)
    {
        if(err == null)
        {
            HashMap map = (HashMap)option;
            reactIndexAction((int)map.get("position"), (String)map.get("post_id"), (int)map.get("type"));
        }

        reactJson = false;
    }

    /**
     * Deletes the user's reaction by the reaction's own id, not the comment id; the reply triggers
     * a fresh count.
     */
    private void reactDeleteAction(int pos, String id, int type, int reactionId)
    {
        String uri = String.format("%susers_reactions_api/delete/%d.json", chalkUrl, reactionId);
        Connect3Class r = new Connect3Class(uri, this, "reactDeleteLoaded");
        r.inputCookie = true;
        r.outputClass = JSONObject.class;
        HashMap map = new HashMap();
        map.put("position", pos);
        map.put("post_id", id);
        map.put("type", new Integer(type));
        r.option = map;
        r.outputError = true;
        r.request();

        reactJson = true;
    }

    /**
     * Like reactAddLoaded, this refreshes the counts, here after a removal.
     */
    public void reactDeleteLoaded(JSONObject arr, Object option, String err)
    {
        if(err == null)
        {
            HashMap map = (HashMap)option;
            reactIndexAction((int)map.get("position"), (String)map.get("post_id"), (int)map.get("type"));
        }
        reactJson = false;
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

    /**
     * Loads a bitmap from a URL on a background thread, shows it in the given view and stores it
     * in the given cache under indexId. The type selects the handling: "Movie" adds a play icon,
     * while "Image" and "UserImage" only scale.
     */
    public class BitmapGetTask extends AsyncTask<Object, Void, Bitmap> {
        int position;
        String urlString;
        String indexId;
        ImageView imageView;
        HashMap chacheMap;
        String type;

        public BitmapGetTask(int pos, String url, String id, ImageView iv, HashMap hm, String type) {
            position = pos;
            urlString = url;
            indexId = id;
            imageView = iv;
            chacheMap = hm;
            this.type = type;
        }

        /**
         * Sets no cookie header, unlike FileDownloadTask; any IOException gives a null result.
         */
        @Override
        protected Bitmap doInBackground(Object... params) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setDoInput(true);
                urlConn.connect();
                InputStream input = urlConn.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Nothing is shown or cached when decoding failed or the view has no size yet, so that
            // image is requested again on the next bind.
            if (bitmap != null && imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                int bm_width = bitmap.getWidth();
                int bm_height = bitmap.getHeight();

                int image_width = imageView.getWidth();
                // Sets the view's height to keep the bitmap's aspect ratio at the view's width; a
                // 400 by 300 bitmap in a 200-wide view gives a height of 150.
                int image_height = bm_height * image_width / bm_width;
                imageView.getLayoutParams().height = image_height;

                if(type.equals("Movie")) {
                    Bitmap fitBitmap = CommonClass.getFitBitmap(bitmap, imageView.getWidth(), imageView.getHeight());

                    // Copies to a mutable bitmap, since a Canvas can only draw onto mutable ones.
                    Bitmap bmp = fitBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bmp);
                    BitmapDrawable playIcon = (BitmapDrawable) mActivity.getResources().getDrawable(R.drawable.play_icon);
                    Bitmap playIconBitmap = playIcon.getBitmap();
                    Rect srcRect = new Rect(0, 0, playIconBitmap.getWidth(), playIconBitmap.getHeight());
                    // The play icon fills the middle half of the thumbnail; on a 200 by 150
                    // bitmap, that is the rectangle from (50, 37) to (150, 111).
                    Rect dstRect = new Rect(bmp.getWidth() / 4, bmp.getHeight() / 4, bmp.getWidth() / 4 * 3, bmp.getHeight() / 4 * 3);
                    canvas.drawBitmap(playIcon.getBitmap(), srcRect, dstRect, null);
                    imageView.setImageBitmap(bmp);
                    // The cache keeps the version with the icon, so later binds of this tile skip
                    // the drawing.
                    chacheMap.put(indexId, bmp);
                }
                else if(type.equals("Image")){
                    Bitmap fitBitmap = CommonClass.getFitBitmap(bitmap, imageView.getWidth(), imageView.getHeight());
                    imageView.setImageBitmap(fitBitmap);
                    // The unscaled bitmap is cached, and onBindViewHolder fits it to the tile each
                    // time it is reused.
                    chacheMap.put(indexId, bitmap);
                }
                else if(type.equals("UserImage")) {
                    Bitmap fitBitmap = CommonClass.getFitBitmap(bitmap, imageView.getWidth(), imageView.getHeight());
                    imageView.setImageBitmap(fitBitmap);
                    // Icons are cached unscaled and set as they are when a row is bound again.
                    chacheMap.put(indexId, bitmap);
                }
            }
        }
    }
}
