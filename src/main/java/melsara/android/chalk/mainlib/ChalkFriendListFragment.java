/*
 * Shows the signed-in user's header and a list of friends. Each row shows a name, a creation time,
 * a decade, interests and an icon. refreshAction copies the me and friends data out of the shared
 * ChalkData into fields that onCreateView and ExAdapter read, then asks the list to redraw. Icons
 * go through three layers: the per-fragment userImageCache, files read by chalkData.profile_load,
 * and BitmapGetTask downloads that save to file and fill the cache. Tapping the header or a row
 * replaces the content area with a web page for that user, and that change goes on the back stack.
 */
package melsara.android.chalk.mainlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ChalkFriendListFragment extends Fragment {
    /**
     * Copied once when the class is initialised, so it holds MainActivity.chalkUrl as it stood
     * then; later changes to that field are not seen here.
     */
    private static String chalkUrl = MainActivity.chalkUrl;
    /**
     * meData and friendsData are copies made by refreshAction; the header and adapter read only
     * these, so changes inside ChalkData show up only after the next refreshAction.
     */
    protected HashMap meData;
    private ArrayList friendsData;
    /**
     * Held so the anonymous click listeners can pass this fragment as the target of the web
     * fragment opened by profile_view.
     */
    private Fragment mFragment=this;
    private ChalkData chalkData;
    private Button addFriendButton;
    private ImageView pUserImageView, userImageView;
    /**
     * Maps a slot key ("profile" or "1-<friend_id>") to its bitmap. A key mapped to null means the
     * file lookup was already tried and no image is known yet.
     */
    private HashMap userImageCache;
    /**
     * Keys whose download was already started. It is static, so every instance shares it and any
     * instance's onCreate empties it. An entry stays even when the download fails, so that key is
     * not fetched again until the map is reset.
     */
    private static HashMap userImageDownloaded;

    private ListView listView;
    private ExAdapter adapter;

    private OnFragmentInteractionListener mListener;

    public static ChalkFriendListFragment newInstance() {
        ChalkFriendListFragment fragment = new ChalkFriendListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chalkData = MainActivity.chalkData;

        // Both maps must exist before refreshAction runs, because it clears userImageCache.
        userImageCache = new HashMap();
        userImageDownloaded = new HashMap();

        // Runs before onCreateView, so the button and adapter are still null here and only the
        // data copies are taken.
        refreshAction();
    }

    // Fragmentに含まれるViewを作成しActivityに返す
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chalk_friend_list, container, false);

        addFriendButton = view.findViewById(R.id.addFriendButton);
        // Starts hidden; only a refreshAction that runs after this view exists shows it for an
        // empty friends list.
        addFriendButton.setVisibility(View.INVISIBLE);
        addFriendButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                MainActivity.moveSetting(5);
            }
        });

        // 自分の情報
        final HashMap dic = meData;
        // 名前
        TextView pUsernnameTextView = view.findViewById(R.id.pUsernnameTextView);
        if(dic.get("AppUser")!=null && ((LinkedTreeMap) dic.get("AppUser")).get("username")!=null) {
            pUsernnameTextView.setText(String.format("%s", ((LinkedTreeMap) dic.get("AppUser")).get("username")));
        }else{
            pUsernnameTextView.setText(null);
        }
        // 画像url
        String profileUrl = chalkUrl+"img/noimage_human.png";
        final ArrayList pIconData = (ArrayList) dic.get("Icon");
        if(pIconData!=null && pIconData.size()>0){
            if(((LinkedTreeMap)pIconData.get(0)).get("paths")!=null) {
                if(((LinkedTreeMap)((LinkedTreeMap)pIconData.get(0)).get("paths")).get("thumbnail")!=null) {
                    profileUrl = (String)((LinkedTreeMap)((LinkedTreeMap)pIconData.get(0)).get("paths")).get("thumbnail");
                }else if(dic.containsKey("AppUser")) {
                    profileUrl = String.format("%sassets/default_icon/%s", chalkUrl, ((LinkedTreeMap) dic.get("AppUser")).get("id"));
                }
            }else if(dic.containsKey("AppUser")) {
                profileUrl = String.format("%sassets/default_icon/%s", chalkUrl, ((LinkedTreeMap) dic.get("AppUser")).get("id"));
            }
        }
        else if(dic.get("AppUser")!=null){
            profileUrl = String.format("%sassets/default_icon/%s", chalkUrl, ((LinkedTreeMap) dic.get("AppUser")).get("id"));
        }
        // Tapping anywhere in the root view opens the user's own profile; without AppUser in
        // meData taps are ignored.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (dic.get("AppUser") != null) {
                    profile_view(mFragment,(String)((LinkedTreeMap)dic.get("AppUser")).get("id"));
                }
            }
        });

        // 画像
        pUserImageView = view.findViewById(R.id.pUserImageView);
        pUserImageView.setTag("profile");
        if (userImageCache.containsKey("profile")) {
            if (userImageCache.get("profile") != null) {
                pUserImageView.setImageBitmap((Bitmap) userImageCache.get("profile"));
            }
        }else{
            // A null entry records that the file lookup was tried, so later binds with this cache
            // skip the file store.
            userImageCache.put("profile",null);
            // The file name is the URL tail from the last slash, slash included:
            // ".../default_icon/7" looks up "/7". BitmapGetTask saves under the same tail.
            Bitmap loadImage = chalkData.profile_load(profileUrl.substring(profileUrl.lastIndexOf("/")));
            if(loadImage!=null) {
                pUserImageView.setImageBitmap(loadImage);
                userImageCache.put("profile", loadImage);
            }else {
                // At most one download per key while userImageDownloaded holds the entry; the task
                // draws the image and fills the cache when it finishes.
                if (userImageDownloaded.containsKey("profile") == false) {
                    userImageDownloaded.put("profile", true);
                    // 非同期処理開始
                    new BitmapGetTask(
                                    getActivity(), profileUrl, "profile",
                                    pUserImageView).execute();
                }
            }
        }

        //Adapterの生成・設定
        adapter = new ExAdapter();
        listView = view.findViewById(R.id.listView);
        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Replaces the view in R.id.content with the web page for userId and adds the transaction to
     * the back stack, so Back returns to this list. The caller's fragment is set as target. It
     * expects meData to hold AppUser.
     */
    public void profile_view(Fragment mFragment, String userId) {
        //ナビゲーション
        // The page may open a chat, which takes the signed-in user from myId and myName.
        LinkedTreeMap me = (LinkedTreeMap) meData.get("AppUser");
        Fragment fragment = ChalkWebFragment.newInstance(
                String.format("users/view/%s", userId),
                null, 1, null, (String) me.get("id"), (String) me.get("username"), null
        );
        fragment.setTargetFragment(mFragment, 0);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // Fragment が Activity にアタッチされたときに呼ばれる
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; attaching to any other
        // context throws.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void onResume(){
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        // MainActivity can reach this fragment through friendListFragment only between onResume
        // and onPause, which clears it.
        MainActivity.friendListFragment = this;
        MainActivity.chalkData.loadFriendsData(false);
        getActivity().setTitle("友達一覧");
    }

    public void onPause(){
        super.onPause();
        MainActivity.friendListFragment = null;
    }

    public void refreshAction(){
        // clone makes shallow copies: the map and list are new, but their entries are the same
        // objects ChalkData holds.
        meData = (HashMap) chalkData.getMeData().clone();
        friendsData = (ArrayList) chalkData.getFriendsData().clone();
        // Null while refreshAction runs from onCreate; after onCreateView, an empty list shows the
        // button and any friend hides it.
        if (addFriendButton != null) {
            if (friendsData.size() == 0) {
                addFriendButton.setVisibility(View.VISIBLE);
            } else {
                addFriendButton.setVisibility(View.INVISIBLE);
            }
        }
        // Dropping every cached bitmap and null marker makes the next bind of each row try the
        // file store again.
        userImageCache.clear();
        if(adapter!=null) {
            // Posted to the UI thread so refreshAction may be called from other threads; the list
            // then rebinds its visible rows from the new friendsData.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    //-----以下アダプタ------
    // 独自Adapterクラス
    private class ExAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        /**
         * The inflater comes from getActivity(), so the adapter must be built while the fragment
         * is attached, as onCreateView does.
         */
        public ExAdapter (){
            mInflator = getActivity().getLayoutInflater();
        }

        /**
         * 要素の個数を返す
         * @return listに格納されている要素数
         */
        @Override
        public int getCount(){
            return friendsData.size();
        }

        /**
         * 指定された位置(position)にある要素を返す
         * @param position
         * @return listから取り出したデータ
         */
        @Override
        public LinkedTreeMap getItem(int position){
            return (LinkedTreeMap) friendsData.get(position);
        }

        /**
         * 指定された位置(position)にある要素のIDを返す
         * @param position
         * @return 指定位置(position)のID
         */
        @Override
        public long getItemId(int position){
            // The row position doubles as the id, so an id names a different friend after
            // friendsData changes order.
            return position;
        }

        /**
         * 表示に使うViewを返す
         * @param position
         * @param convertView
         * @param parent
         * @return 表示に使うView
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            // Viewを再利用するかどうかのチェック
            ViewHolder holder;
            final View view;
            // A new row inflates the item layout and keeps its child views in a ViewHolder set as
            // the view tag. A recycled row takes the holder back from the tag, so every field
            // below must be set or cleared on each bind.
            if (convertView == null) {
                // Viewを再利用しない場合（convertViewがnullの場合）

                holder = new ViewHolder();
                view = mInflator.inflate(R.layout.chalk_friend_list_item, parent, false);

                holder.usernnameTextView = view.findViewById(R.id.titleTextView);
                holder.makefriendTimeTextView = view.findViewById(R.id.joinedTextView);
                holder.decadeTextView = view.findViewById(R.id.userTextView);
                holder.hobbyTextView = view.findViewById(R.id.commentTextView);
                holder.userImageView = view.findViewById(R.id.pictureImageView);

                view.setTag(holder);

            } else {
                // Viewを再利用する場合
                view = convertView;
                // 再利用viewからViewHolderを取り出す
                holder = (ViewHolder) view.getTag();
            }

            final LinkedTreeMap dic = getItem(position);
            if(dic.get("AppUser")!=null && ((LinkedTreeMap) dic.get("AppUser")).get("username")!=null) {
                holder.usernnameTextView.setText(String.format("%s",
                        ((LinkedTreeMap) dic.get("AppUser")).get("username")));
            }else{
                holder.usernnameTextView.setText(null);
            }

            // Cleared first so a recycled row never keeps an old time. created is read as a Double
            // and treated as seconds, multiplied by 1000 for Date. Values not above the threshold
            // leave the field empty.
            holder.makefriendTimeTextView.setText(null);
            if(dic.get("created")!=null){
                long unixTime = ((Double)dic.get("created")).longValue();
                if(unixTime>-62170016400L) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分");
                    String text = sdf.format(new Date(unixTime * 1000L));
                    holder.makefriendTimeTextView.setText(text);
                }
            }
            // ユーザーのプロフィール
            if (dic.get("UserExtra")!=null) {
                final Object decadeObj = ((LinkedTreeMap) dic.get("UserExtra")).get("decade");
                if(decadeObj != null){
                    // An Integer is printed with %d. Any other value, such as a Double, is printed
                    // with %s, so 20.0 shows as "20.0代".
                    if(decadeObj instanceof Integer){
                        holder.decadeTextView.setText(String.format("%d代", (int) (double) ((LinkedTreeMap) dic.get("UserExtra")).get("decade")));
                    }else {
                        holder.decadeTextView.setText(String.format("%s代", ((LinkedTreeMap) dic.get("UserExtra")).get("decade")));
                    }
                }else{
                    holder.decadeTextView.setText(null);
                }
            } else {
                holder.decadeTextView.setText(null);
            }
            // インタレスト
            holder.hobbyTextView.setText(null);
            if(dic.get("interests")!=null){
                int length = ((ArrayList)dic.get("interests")).size();
                if(length>0) {
                    String hobby = "";
                    for (int j = 0; j < length; j++) {
                        hobby += (String) ((ArrayList) dic.get("interests")).get(j) + ",";
                    }
                    holder.hobbyTextView.setText(hobby);
                }
            }
            // 画像処理
            // 画像url
            int section = 1;
            // The key is the friend_id, not the row position. For example, friend 3 gives "1-3".
            String indexUrl = String.format("%d-%s",section,dic.get("friend_id"));
            // The row URL is the first Icon entry's thumbnail when there is one, else the default
            // icon for friend_id. For example, friend 3 with no Icon entries gives chalkUrl +
            // "assets/default_icon/3".
            String profileUrl = chalkUrl+"img/noimage_human.png";
            final ArrayList pIconData = (ArrayList) dic.get("Icon");
            if(pIconData!=null && pIconData.size()>0){
                if(((LinkedTreeMap)pIconData.get(0)).get("paths")!=null) {
                    if(((LinkedTreeMap)((LinkedTreeMap)pIconData.get(0)).get("paths")).get("thumbnail")!=null) {
                        profileUrl = (String)((LinkedTreeMap)((LinkedTreeMap)pIconData.get(0)).get("paths")).get("thumbnail");
                    }else{
                        profileUrl = String.format("%sassets/default_icon/%s", chalkUrl, dic.get("friend_id"));
                    }
                }else{
                    profileUrl = String.format("%sassets/default_icon/%s", chalkUrl, dic.get("friend_id"));
                }
            }else{
                profileUrl = String.format("%sassets/default_icon/%s", chalkUrl, dic.get("friend_id"));
            }
            // Cleared first because a recycled row still shows the previous friend's picture.
            holder.userImageView.setImageDrawable(null);
            // The tag records which key this ImageView currently shows; BitmapGetTask compares
            // against it before drawing.
            holder.userImageView.setTag(indexUrl);
            // Same lookup as the header: a null entry means the file was already tried. The
            // download decision follows below.
            if (userImageCache.containsKey(indexUrl)) {
                if (userImageCache.get(indexUrl) != null) {
                    holder.userImageView.setImageBitmap((Bitmap) userImageCache.get(indexUrl));
                }
            } else {
                userImageCache.put(indexUrl, null);
                Bitmap loadImage = chalkData.profile_load(profileUrl.substring(profileUrl.lastIndexOf("/")));
                if (loadImage != null) {
                    holder.userImageView.setImageBitmap(loadImage);
                    userImageCache.put(indexUrl, loadImage);
                }
            }
            // Downloads start when a row is newly inflated or has no picture yet, and at most once
            // per key while the static map lives.
            if(convertView == null || userImageCache.get(indexUrl) == null) {
                if (userImageDownloaded.containsKey(indexUrl)==false) {
                    userImageDownloaded.put(indexUrl, true);
                    // 非同期処理開始
                    new BitmapGetTask(
                            getActivity(), profileUrl,indexUrl,
                            holder.userImageView).execute();
                }
            }

            // Opens the profile for the friend's AppUser id, not for friend_id; rows without an
            // AppUser key ignore taps.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (dic.containsKey("AppUser")) {
                    profile_view(mFragment, (String)((LinkedTreeMap)dic.get("AppUser")).get("id"));}
                }
            });

            return view;
        }

        /**
         * Holds a row's child views so a recycled row needs no findViewById.
         */
        class ViewHolder {

            TextView usernnameTextView;
            TextView makefriendTimeTextView;
            TextView decadeTextView;
            TextView hobbyTextView;
            ImageView userImageView;
        }
    }

    // 画像処理
    public class BitmapGetTask extends AsyncTask<Object, Void, Bitmap> {
        Context context;
        String urlString;
        String indexPath;
        ImageView imageView;

        /**
         * urlString is both the download address and, through its tail from the last slash, the
         * file name given to profile_save.
         */
        public BitmapGetTask(Context context, String urlString, String indexUrl, ImageView imageView) {
            this.context = context;
            this.urlString = urlString;
            this.indexPath = indexUrl;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Object... args) {
            // Runs off the UI thread. Any IOException gives null, and decodeStream also returns
            // null for data it cannot decode.
            try {
                // URLからHTTPでファイルを取得する
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                return BitmapFactory.decodeStream(is);
            } catch (IOException ignored) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result changes nothing: the slot stays blank and its cache entry stays null.
            if (bitmap != null) {
                // Saves under the same file name profile_load looks for, then shows the bitmap in
                // the ImageView captured at creation, unless it was recycled for another slot, and
                // caches it under its key.
                chalkData.profile_save(bitmap, urlString.substring(urlString.lastIndexOf("/")));
                if (indexPath.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
                userImageCache.put(indexPath, bitmap);
                return;
            }
        }
    }
    /*----------------END アダプタ---------------------*/
}
