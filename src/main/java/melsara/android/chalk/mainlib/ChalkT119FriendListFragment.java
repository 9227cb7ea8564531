/*
 * Lets the user switch on friends from MainActivity.chalkData's friend list and stores the
 * selected AppUser ids as a JSON array under "t119Friends" in the "chalk" preferences. onCreate
 * builds switchArray parallel to friendsData by matching the stored ids. ExAdapter draws each row
 * with a name, a thumbnail and a switch, and the switch writes back into switchArray. Save
 * collects the ids of switched-on rows. Thumbnails are downloaded by BitmapGetTask, cached per row
 * position in userImageCache and passed to chalkData.profile_save. friendsData and switchArray
 * must keep the same length and order, because both are indexed by list position.
 */
package melsara.android.chalk.mainlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ChalkT119FriendListFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    private Fragment mFragment = this;

    private ListView listView;
    private ExAdapter adapter;

    private ChalkData chalkData;
    /**
     * Each element is a map with an "AppUser" map (holding "id" and "username") and an "Icon"
     * list.
     */
    private ArrayList friendsData;
    /**
     * Entry i is the switch state of friendsData entry i.
     */
    private ArrayList<Boolean> switchArray;
    /**
     * Maps a position string such as "0" or "3" to a downloaded Bitmap; an entry is added only
     * after a successful download.
     */
    private HashMap userImageCache;

    public ChalkT119FriendListFragment() {
        // Required empty public constructor
    }
    public static ChalkT119FriendListFragment newInstance() {
        ChalkT119FriendListFragment fragment = new ChalkT119FriendListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private Button saveButton = null;
    private Button cancelButton = null;

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity act= (AppCompatActivity)this.getActivity();
        act.getSupportActionBar().show();
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        MainActivity.chalkT119FriendListFragment = ChalkT119FriendListFragment.this;
        this.getActivity().setTitle("T119友達");
    }
    @Override
    public void onPause() {
        super.onPause();
        MainActivity.chalkT119FriendListFragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // MainActivity.chalkData must already hold the friend list when this fragment is created.
        this.chalkData = MainActivity.chalkData;
        this.friendsData = chalkData.getFriendsData();
        this.userImageCache = new HashMap();

        //友達リスト取得
        SharedPreferences pref = this.getActivity().getSharedPreferences("chalk", Context.MODE_PRIVATE);
        String jsonString = pref.getString("t119Friends", "[]");
        // The "[]" default gives an empty list. Stored JSON "null" gives null, which the check
        // below treats as nothing selected.
        ArrayList friends = new Gson().fromJson(jsonString, ArrayList.class);

        // switch配列にチェック状態を設定
        this.switchArray = new ArrayList<Boolean>();
        // Marks friend i on when its AppUser id equals any stored id. For example, stored
        // ["12","30"] with friends whose ids are 30 and 7 gives [true, false]. The ids are
        // compared as Strings. Stored ids with no matching friend are ignored and are dropped at
        // the next save.
        for(int i = 0; i< this.friendsData.size(); i++) {
            boolean flag = false;
            if(friends != null) {
                for(Object targetUserId : friends) {
                    LinkedTreeMap<String, Object> friendData = (LinkedTreeMap)friendsData.get(i);
                    LinkedTreeMap<String, Object> friend = (LinkedTreeMap)friendData.get("AppUser");
                    if(friend.get("id").equals((String)targetUserId)) {
                        flag = true;
                        break;
                    }
                }
            }
            this.switchArray.add(new Boolean(flag));
        }
    }

    //Viewを生成する
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chalk_t119_friend_list, container, false);

        // The adapter reads friendsData and switchArray directly, so both must be filled in
        // onCreate before this runs.
        adapter = new ExAdapter();
        listView = view.findViewById(R.id.listView);
        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(adapter);

        this.saveButton = view.findViewById(R.id.saveButton);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                dlg.setTitle("登録しますか？");
                dlg.setPositiveButton("はい", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The list is read again from chalkData but indexed with switchArray
                        // positions from onCreate, so it must still have the same order.
                        ArrayList friendsData = chalkData.getFriendsData();
                        ArrayList userIds = new ArrayList();
                        for(int i = 0; i < switchArray.size(); i++) {
                            boolean flag = switchArray.get(i).booleanValue();
                            if(flag) {
                                LinkedTreeMap<String, Object> friendData = (LinkedTreeMap)friendsData.get(i);
                                LinkedTreeMap<String, Object> friend = (LinkedTreeMap)friendData.get("AppUser");
                                String id = (String)friend.get("id");
                                userIds.add(id);
                            }
                        }

                        SharedPreferences pref = getActivity().getSharedPreferences("chalk", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // Replaces the stored list; if no switch is on, "[]" is written.
                        editor.putString("t119Friends", new Gson().toJson(userIds));
                        editor.apply();
                        getFragmentManager().popBackStack();
                    }
                });
                dlg.setNegativeButton("キャンセル", new  DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) { }
                });
                dlg.create().show();
            }
        });
        // Pops the back stack without saving; switch changes live only in switchArray and are
        // lost.
        this.cancelButton = view.findViewById(R.id.createBoardButton);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    /**
     * Forwards the URI to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * Leaves without saving, like the cancel button.
     */
    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    // 友達リスト用アダプタ
    private class ExAdapter extends BaseAdapter {
        /**
         * リストのアイテム数を返す。
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount() {
            // Row count follows friendsData, which is the same length as switchArray.
            return friendsData.size();
        }
        /**
         * 指定した位置のアイテムを返す。
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public LinkedTreeMap getItem(int position) {
            return ((LinkedTreeMap)(friendsData.get(position)));
        }
        /**
         * 指定した位置のアイテムのIDを返す。
         * @see android.widget.ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }
        /**
         * 指定した位置に表示するViewを返す。
         * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            // Reuses a recycled row when one is given, so every view field below must be reset for
            // the new position.
            if (convertView == null) {
                view = inflater.inflate(R.layout.chalk_t119_list_item, null);
            }
            else {
                view = convertView;
            }
            LinkedTreeMap<String, Object> follower = (LinkedTreeMap)friendsData.get(position);

            TextView titleTextView = view.findViewById(R.id.titleTextView);
            ImageView pictureImageView = view.findViewById(R.id.pictureImageView);

            String userName = (String)((LinkedTreeMap)follower.get("AppUser")).get("username");
            CommonClass.log("pos=%d user=%s", position, userName);

            titleTextView.setText(userName);

            // The position string is both the cache key and the ImageView tag; for example, row 4
            // uses "4".
            String indexPath = String.format("%d", position);
            // The tag lets a finished download check that the ImageView still shows this row.
            pictureImageView.setTag(indexPath);
            if(userImageCache.get(indexPath) != null) {
                pictureImageView.setImageBitmap((Bitmap)userImageCache.get(indexPath));

            } else {
                // Cleared first, as a recycled row would still show the previous friend's picture.
                pictureImageView.setImageDrawable(null);
                // The bundled default picture is used when the Icon list is empty or its first
                // icon has no "paths".
                String imageUrl = MainActivity.chalkUrl + "img/noimage_human.png";
                ArrayList icons = (ArrayList)follower.get("Icon");
                // Only the first icon's thumbnail is used.
                if (icons.size() > 0) {
                    LinkedTreeMap<String, Object> icon = (LinkedTreeMap)icons.get(0);
                    if (icon.get("paths") != null) {
                        LinkedTreeMap<String, Object> pathes = (LinkedTreeMap)icon.get("paths");
                        imageUrl = (String)pathes.get("thumbnail");
                    }
                }
                // ビットマップ画像をロードして、リスト項目に表示する
                new BitmapGetTask().execute(imageUrl, indexPath, pictureImageView);
            }

            // 切り替えたときのリスナーを登録する
            Switch eeSwitch = view.findViewById(R.id.eeSwitch);
            // A new listener is set on every bind, before setChecked. This way the setChecked call
            // below fires a listener that writes this row's own value back into its own position,
            // not into the position the recycled row showed before.
            eeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchArray.set(position, new Boolean(isChecked));
                }
            });

            // スイッチの前回値を表示する
            boolean flag = switchArray.get(position);
            eeSwitch.setChecked(flag);

            return view;
        }
    }
    // サムネイル画像取得
    public class BitmapGetTask extends AsyncTask<Object, Void, Bitmap> {
        /**
         * These three fields are set in doInBackground and read in onPostExecute; they carry the
         * row key, the source URL and the target view between the two threads.
         */
        String indexPath;
        String urlString;
        ImageView imageView;
        @Override
        protected Bitmap doInBackground(Object... params) {
            // On IOException, or if the data cannot be decoded, the bitmap stays null, and
            // onPostExecute then does nothing.
            HttpURLConnection connection = null;
            InputStream is = null;
            Bitmap bitmap = null;
            try {
                this.urlString = (String)params[0];
                this.indexPath = (String)params[1];
                this.imageView = (ImageView)params[2];
                URL url = new URL(this.urlString);
                connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                is = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
            }
            catch (IOException e) {
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap iconImage) {
            if (iconImage != null) {
                // The name passed on keeps the leading slash: ".../thumb/abc.png" gives
                // "/abc.png".
                int index = this.urlString.lastIndexOf("/");
                chalkData.profile_save(iconImage, this.urlString.substring(index));

                // A row recycled for another position keeps its own picture.
                if (this.indexPath.equals(this.imageView.getTag())) {
                    this.imageView.setImageBitmap(iconImage);
                }
                // Cached even when the row was recycled, so the next bind of that position skips
                // the download.
                userImageCache.put(this.indexPath, iconImage);
            }
        }
    }
}
