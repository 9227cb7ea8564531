/*
 * Lists board posts fetched from the server's timeline_boards_api for page talkingPage, in reverse
 * of server order, and opens a post's full image or video in a full-screen popup when its picture
 * is tapped. reloadAction snapshots friend and own-user data from MainActivity.chalkData, clears
 * the thumbnail cache, starts the request and shows a progress dialog that talkingsLoaded
 * dismisses before refilling dataArray. ExAdapter builds each row from a Gson map and fills
 * thumbnails from imageCache or through BitmapGetTask, which caches by image id. One
 * progressDialog field is shared by loading, downloading and video playback.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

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

//ChalkBoardRead画面のクラス。
//チョークボードの記事を表示する。


public class ChalkBoardReadFragment extends Fragment {
    /**
     * Copied once when the class is initialised, so a later change to MainActivity.chalkUrl is not
     * seen here.
     */
    private static String chalkUrl = MainActivity.chalkUrl;

    private OnFragmentInteractionListener mListener;//リスナークラス
    private ListView listView;//ボード一覧リスト
    private DateFormat serverDateFormat;
    private DateFormat displayDateFormat;
    private ExAdapter adapter;
    /**
     * dataArray holds Gson LinkedTreeMap posts in display order; imageCache maps an image id
     * string to its decoded Bitmap, with movie thumbnails stored after the play icon is drawn on
     * them.
     */
    private ArrayList dataArray;
    private HashMap imageCache;
    /**
     * Snapshots taken in each reloadAction; ExAdapter reads them to label who posted.
     */
    private ArrayList friendsData; //友達データ
    private HashMap meData; //自分データ
    /**
     * Shared by reloadAction, video_view and FileDownloadTask; each assigns a new dialog here, so
     * a dismiss acts on the one most recently created.
     */
    private MyProgressDialog progressDialog;//プログレスダイアログ
    /**
     * One temp file used by every full-image download; each download writes it and the popup then
     * decodes it.
     */
    private String downloadTempPath; //ダウンロード画像のキャッシュパス

    private Activity mActivity;
    private Fragment mFragment;
    private ChalkData chalkData; //チョークボード読み込みデータ

    /**
     * Page number sent in the index request; it starts at 1 and nothing in this class changes it.
     */
    private int talkingPage = 1;

    public ChalkBoardReadFragment() {
        // Required empty public constructor
    }

    public static ChalkBoardReadFragment newInstance() {
        ChalkBoardReadFragment fragment = new ChalkBoardReadFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        mFragment = this;
        mActivity = getActivity();
        //以前にロードしたデータを取得
        chalkData = MainActivity.chalkData;
        imageCache = new HashMap();
        dataArray = new ArrayList();
        serverDateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        displayDateFormat = new SimpleDateFormat("yyy年MM月dd日 HH時mm分");
        //画像のキャッシュファイル
        downloadTempPath = getActivity().getExternalCacheDir() + "/download_temp";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //画面レイアウトを取得
        View view = inflater.inflate(R.layout.fragment_chalk_board_read, container, false);
        //型アダプター初期化
        adapter = new ExAdapter();
        //リストビューにアダプターを設定
        listView = view.findViewById(R.id.listView);
        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(adapter);

        //データをロード
        reloadAction();

        return view;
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

    @Override
    public void onResume() {
        super.onResume();

        // Toolbarの表示
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // BottomNavigationViewの表示
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);

        MainActivity.chalkBoardReadFragment = this;
        getActivity().setTitle("掲示板");
    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity.chalkBoardReadFragment = null;

    }

    //ActionBar戻る時の処理
    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }

    //読み込みメソッド
    //記事の読み込みを行う
    private void reloadAction() {
        //友達データ取得
        friendsData = (ArrayList) chalkData.getFriendsData().clone();
        // Both are cloned so rows label authors from a snapshot of this reload; the clones are
        // shallow, so the inner maps stay shared with chalkData.
        meData = (HashMap) chalkData.getMeData().clone();
        //イメージキャッシュ削除
        imageCache.clear();
        //Talking読み込み

        String url = String.format("%stimeline_boards_api/index.json?page=%d", chalkUrl, talkingPage);
        // The third argument is the name of the public method talkingsLoaded, which takes the
        // JSONArray result and an error string; the two must stay in step.
        Connect3Class connection = new Connect3Class(url, this, "talkingsLoaded");
        connection.inputCookie = true;
        connection.outputClass = JSONArray.class;
        connection.outputError = true;
        connection.request();
        //プログレスダイアログ表示
        progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
        // The dialog is shown right after the request starts; talkingsLoaded dismisses it on
        // success and on error alike.
        progressDialog.show(mFragment.getFragmentManager(), "TEST");
    }

    //データロード完了後処理
    public void talkingsLoaded(JSONArray data, String error){
        progressDialog.dismiss();
        // On error only the dialog goes away; dataArray and the list keep their previous rows.
        if(error == null){
            //データ取得成功
            Gson gson=new Gson();
            // Gson turns each JSON object into a LinkedTreeMap, which is the type
            // ExAdapter.getItem casts to.
            ArrayList talking = gson.fromJson(data.toString(), ArrayList.class);
            // A null parse result keeps the old rows, though the adapter is still notified.
            if (talking != null) {
                //配列をクリア
                dataArray.clear();
                //逆順につめ直す
                for (int i = talking.size()-1; i >= 0 ; i--) {
                    // Walks from the last index down to 0, so received posts [A, B, C] are shown
                    // as C, B, A.
                    dataArray.add(talking.get(i));
                }
            }
            //リストのデータ更新
            adapter.notifyDataSetChanged();
        }
    }

    //動画読み込み関数
    //動画をポップアップで再生する
    private void video_view(String url) {
        //プログレスダイアログ生成
        progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
        // Stays up until the player reports it is prepared; the prepared listener then starts
        // playback and dismisses it.
        progressDialog.show(mFragment.getFragmentManager(), "TEST");
        //ポップアップウィンドウ生成
        PopupWindow pop = new PopupWindow(mActivity);
        //フレームレイアウト配置
        FrameLayout layout = new FrameLayout(mActivity);
        //動画生成
        Uri uri = Uri.parse(url);
        VideoView video = new VideoView(mActivity);

        video.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        progressDialog.dismiss();
                    }
                });
        video.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
        video.setMediaController(new MediaController(mActivity));
        video.setVideoURI(uri);
        video.requestFocus();

        //フレームレイアウトに配置
        layout.addView(video, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //ポップアップを表示
        pop.setContentView(layout);
        pop.getContentView().setBackgroundColor(Color.BLACK);
        pop.setOutsideTouchable(true);
        // Focusable, and touches outside its area are delivered to it.
        pop.setFocusable(true);
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Anchored to the activity's R.id.container view, centred with no offset; the MATCH_PARENT
        // size makes it cover that area.
        pop.showAtLocation((View) mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
    }


    //リストビューアダプター型定義
    private class ExAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return dataArray.size();
        }

        @Override
        public LinkedTreeMap getItem(int position) {
            return (LinkedTreeMap) dataArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled: only a null convertView inflates a new layout, so every view
            // below is reset for each position.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.chalk_board_list_item, null);
            }
            //データをディクショナリ型で取り出し
            final LinkedTreeMap dic = getItem(position);
            //リストの背景をストライプ染色
            if(position%2==0) {
                // Even positions use boardListFirst and odd ones boardListSecond, so rows 0, 2, 4
                // share one colour.
                view.setBackgroundColor(mActivity.getResources().getColor(R.color.boardListFirst));
            }
            else {
                view.setBackgroundColor(mActivity.getResources().getColor(R.color.boardListSecond));
            }

            //作成日取得
            Date createDate;
            try {
                // An unparsable created value falls back to the current time so the label still
                // shows a date.
                createDate = serverDateFormat.parse((String)dic.get("created"));
            } catch (ParseException e) {
                createDate = new Date();
            }
            //コメントを生成
            //自分のか相手のかを判定
            String message = "";
            // The post's user_id is compared with the own AppUser id first; otherwise every friend
            // is checked and the last match supplies the name, and with no match the label begins
            // straight with the date.
            if(((LinkedTreeMap) meData.get("AppUser")).get("id").equals(dic.get("user_id"))){
                message = "自分が";
            }
            else {
                for(LinkedTreeMap tmpData : (ArrayList<LinkedTreeMap>) friendsData) {
                    if(((LinkedTreeMap) tmpData.get("AppUser")).get("id").equals(dic.get("user_id"))){
                        message = String.format("%sさんが", ((LinkedTreeMap)tmpData.get("AppUser")).get("username"));
                    }
                }
            }
            // For a friend's post the result reads "{username}さんが" followed by the formatted date
            // and "に投稿".
            message = message + displayDateFormat.format(createDate) + "に投稿";
            ((TextView)view.findViewById(R.id.commentTextView)).setText(message);
            //テキストを設定
            ((TextView)view.findViewById(R.id.titleTextView)).setText((String)dic.get("body"));

            //画像タップ時のイベントリスナー作成
            final ImageView pictureView = view.findViewById(R.id.pictureImageView);
            // The tap reads the post's type: Image downloads the first image's full path into the
            // popup, Movie plays the first movie's video path, and other types or empty lists do
            // nothing.
            pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //新しくボード画像を読み込む
                    String pictureType = (String)dic.get("type");
                    if (pictureType != null) {
                        if (pictureType.equals("Image")) {
                            ArrayList pictures = (ArrayList)dic.get("image");
                            if (pictures != null) {
                                if (pictures.size() > 0) {
                                    //画像のfullを取得
                                    LinkedTreeMap pictureDic = (LinkedTreeMap) pictures.get(0);
                                    String urlString = (String) ((LinkedTreeMap) pictureDic.get("paths")).get("full");
                                    if (urlString != null) {
                                        //画像をポップアップ表示
                                        new FileDownloadTask().execute(urlString, "popup");
                                    }
                                }
                            }
                        }
                        else if (pictureType.equals("Movie")) {
                            //動画を取得
                            ArrayList pictures = (ArrayList)dic.get("movie");
                            if (pictures != null) {
                                if (pictures.size() > 0) {
                                    //動画のURLを取得
                                    LinkedTreeMap pictureDic = (LinkedTreeMap) pictures.get(0);
                                    String videoString = (String) ((LinkedTreeMap) pictureDic.get("paths")).get("video");
                                    if (videoString != null) {
                                        //動画をポップアップ再生
                                        video_view(videoString);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            //一覧画像を表示
            // A recycled row drops the picture of the post it showed before; the tag names the
            // picture the row waits for, so a late download for another post leaves it alone.
            pictureView.setImageBitmap(null);
            pictureView.setTag(null);
            // The post must carry an image list, possibly empty; only its first entry is shown,
            // keyed in imageCache by that entry's id.
            if(((ArrayList)dic.get("image")).size()>0) {
                String indexPath = (String)((LinkedTreeMap)((ArrayList)dic.get("image")).get(0)).get("id");
                pictureView.setTag(indexPath);
                if (imageCache.containsKey(indexPath)) {
                    //キャッシュから取得
                    int imageWidth = ((Bitmap) imageCache.get(indexPath)).getWidth();
                    //比率から縦横高さを調整
                    int imageHeight = pictureView.getWidth() * ((Bitmap) imageCache.get(indexPath)).getHeight() / imageWidth;
                    pictureView.getLayoutParams().height = imageHeight;
                    pictureView.setImageBitmap((Bitmap) imageCache.get(indexPath));
                } else {
                    //Webから画像のサムネイルを取得
                    if (((LinkedTreeMap) ((LinkedTreeMap) ((ArrayList)dic.get("image")).get(0)).get("paths")).get("thumbnail") != null) {
                        new BitmapGetTask().execute(((LinkedTreeMap) ((LinkedTreeMap) ((ArrayList)dic.get("image")).get(0)).get("paths")).get("thumbnail"), indexPath, pictureView, dic.get("type"));
                    }
                }
            }

            return view;
        }
    }

    //画像非同期取得クラス
    public class BitmapGetTask extends AsyncTask<Object, Void, Bitmap> {
        /**
         * Set in doInBackground and read in onPostExecute.
         */
        String   urlString;
        String   indexPath;
        ImageView    imageView;
        String type;

        @Override
        protected Bitmap doInBackground(Object... param) {
            Bitmap tmpBitmap = null;
            // Any IOException yields null, and onPostExecute then leaves both the row and the
            // cache untouched.
            try {
                //引数を取得
                urlString = (String)param[0];
                indexPath = (String)param[1];
                imageView = (ImageView)param[2];
                type = (String)param[3];
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // 画像情報を取得
                InputStream is = connection.getInputStream();
                tmpBitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
            }
            // 取得した画像情報を返す
            return tmpBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap tmpBitmap) {

            // The picture is cached either way, but shown only while the row still waits for it.
            boolean shown = indexPath.equals(imageView.getTag());
            if(tmpBitmap!=null) {
                //比率から縦横高さを調整
                int imageWidth = tmpBitmap.getWidth();
                int imageHeight = imageView.getWidth()*tmpBitmap.getHeight()/imageWidth;
                if (shown) imageView.getLayoutParams().height = imageHeight;
                // Only Image and Movie posts get their bitmap shown and cached; a bitmap for any
                // other type is dropped.
                if (type.equals("Image")) {
                    //画像を設定
                    if (shown) imageView.setImageBitmap(tmpBitmap);
                    imageCache.put(indexPath, tmpBitmap);
                }
                else if (type.equals("Movie")) {
                    //ムービーの場合は再生アイコンを表示
                    //サムネイルを編集可能な形式でコピー
                    tmpBitmap = tmpBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    // Decoded bitmaps may be immutable, so a mutable ARGB_8888 copy is drawn on;
                    // the icon is scaled into the middle half, so a 400×300 thumbnail gets it at
                    // (100,75)-(300,225).
                    Canvas canvas = new Canvas(tmpBitmap);
                    Drawable drawable = (BitmapDrawable)mActivity.getResources().getDrawable(R.drawable.play_icon);
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Rect rectDst = new Rect(tmpBitmap.getWidth()/4,tmpBitmap.getHeight()/4,
                            tmpBitmap.getWidth()/4*3,tmpBitmap.getHeight()/4*3);
                    canvas.drawBitmap(((BitmapDrawable)drawable).getBitmap(), rectSrc, rectDst, null);
                    //画像を設定
                    if (shown) imageView.setImageBitmap(tmpBitmap);
                    //イメージキャッシュに登録
                    imageCache.put(indexPath, tmpBitmap);
                }
            }
        }
    }

    //画像ダウンロードクラス
    public class FileDownloadTask extends AsyncTask<String, Void, String> {
        String savePath;//保存パス
        String urlString;//URL文字列
        String type;

        /**
         * The constructor runs on the thread that creates the task, so the dialog appears before
         * execute is even called.
         */
        protected FileDownloadTask() {
            //プログレスダイアログ生成
            progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
            progressDialog.show(mFragment.getFragmentManager(), "TEST");
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            URL url = null;
            try {
                urlString = params[0];
                type = params[1];
                //拡張子を除いたファイル名を取得
                String fileName = new File(urlString).getName();
                // savePath is the URL's last segment without its extension plus ".jpg", so
                // ".../abc.png" gives ".../Pictures/abc.jpg" and a name with no dot gives just
                // ".jpg"; the bytes themselves go to downloadTempPath.
                int dotFlag = fileName.lastIndexOf('.');
                if (dotFlag != -1) {
                    fileName = new File(urlString).getName().substring(0, dotFlag);
                } else {
                    fileName = "";
                }
                savePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + fileName + ".jpg";

                //接続
                url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoInput(true);
                //認証用にCookie設定
                urlConnection.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(url.getHost()));
                //ユーザーエージェントを設定
                urlConnection.setRequestProperty("http.agent", MainActivity.getUserAgent());
                urlConnection.setInstanceFollowRedirects(true);

                urlConnection.connect();

                //一時ファイルに保存

                FileUtils.copyInputStreamToFile(urlConnection.getInputStream(), new File(downloadTempPath));
            } catch (IOException e) {
            }
            // Always returns null; an IOException is swallowed, so onPostExecute still runs and
            // decodes the temp file.
            return null;
        }
        @Override
        protected void onPostExecute(String data) {
            //プログレスダイアログ消去
            progressDialog.dismiss();
            //ポップアップで表示
            if (type.equals("popup")) {
                //ポップアップウィンドウ生成
                PopupWindow pop = new PopupWindow(mActivity);
                //フレームレイアウト配置
                FrameLayout layout = new FrameLayout(mActivity);
                // The zoomable view is created with drag and scale gestures enabled.
                GestureTransformableImageView imageView = new GestureTransformableImageView(mActivity, GestureTransformableImageView.GESTURE_DRAGGABLE | GestureTransformableImageView.GESTURE_SCALABLE);
                // decodeFile returns null when the temp file is missing or not an image, which
                // leaves the popup blank.
                imageView.setImageBitmap(BitmapFactory.decodeFile(downloadTempPath));
                //フレームレイアウトに配置
                layout.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                //ポップアップを表示
                pop.setContentView(layout);
                pop.getContentView().setBackgroundColor(Color.BLACK);
                pop.setOutsideTouchable(true);
                pop.setFocusable(true);
                pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                pop.showAtLocation((View) mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
            }
        }
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}
