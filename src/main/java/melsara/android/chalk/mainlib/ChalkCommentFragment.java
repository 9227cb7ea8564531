/*
 * Lets a user write a comment for one board, with a title, a message and either up to nine images
 * or one video, and posts it to the server as a multipart form. The add button leads to
 * selectAddMethod, which opens a picker or the camera. onActivityResult then decodes each result
 * through rotateImage and resize_image, or builds a video thumbnail in get_movie_thumbnail. Either
 * way the bitmap lands in imageArray, which ImageAdapter shows in the grid. The write button leads
 * to uploadData, which fills uploadMap, imageStreams and movieStream; sendMultipart later writes
 * them to the connection and uploadDataLoaded handles the reply. movieUri and movieDelete together
 * record whether the video row was created here for a recording and must be deleted.
 */
package melsara.android.chalk.mainlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ChalkCommentFragment extends Fragment {

    // 新しいインスタンス（それ自体コンストラクターみたいなもの）
    private static Integer boardId;
    /**
     * Bundle key written by newInstance and read in onCreate. It is read into the static boardId,
     * so every instance shares the id of the one created last, and uploadData uses that id.
     */
    private static final String boardIdP = "boardId";
    /**
     * The Integer is unboxed by putInt, so passing null throws a NullPointerException here.
     */
    public static ChalkCommentFragment newInstance(Integer _boardId) {
        ChalkCommentFragment fragment = new ChalkCommentFragment();
        Bundle args = new Bundle();
        args.putInt(boardIdP, _boardId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set from the host context in onAttach and cleared in onDetach; onButtonPressed forwards only
     * while it is set.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Both are set in onCreate. Dialog builders and the progress dialog use them instead of
     * calling getActivity() each time.
     */
    private static Activity mActivity;
    private static Fragment mFragment;

    private ContentResolver contentResolver;

    // コンポーネント
    private EditText titleEditText;
    private EditText messageEditText;
    private TextView imageSizeTextView;
    private HorizontalGridView imageGridView;
    private ImageAdapter imageAdapter;
    private RadioGroup typeRadioGroup;
    /**
     * Set by the "いいえ" handler just before it re-checks the previous button. The listener's next
     * call then only resets it instead of asking again.
     */
    private boolean typeChangeNoevent = false;
    private RadioButton imageRadioButton;
    private RadioButton movieRadioButton;
    private Button addButton;
    private Button deleteButton;
    private Button writeButton;

    // 画像
    private ArrayList<Bitmap> imageArray;

    // インテント
    private static final int ChalkPhotoImageCode = 1001;
    /**
     * Request codes that let onActivityResult tell the two pickers and the two camera captures
     * apart.
     */
    private static final int ChalkCameraImageCode = 1002;
    private static final int ChalkPhotoMovieCode = 1003;
    private static final int ChalkCameraMovieCode = 1004;

    // メッージ
    private Uri imageUri;
    private Uri movieUri;
    /**
     * True only when movieUri is a row this fragment inserted for recording; false for a video
     * picked from the user's library. Only rows with true are ever deleted: on clear, on detach
     * and after a successful post.
     */
    private boolean movieDelete;

    // アップロード
    private MyProgressDialog progressDialog;
    /**
     * Filled by uploadData and read by sendMultipart, each entry becoming one text/plain form
     * part.
     */
    private Map<String, String> uploadMap;
    private String uploadFilename;

    // 必須コンストラクタ
    public ChalkCommentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Fragment arguments hold the id put in by newInstance; without arguments the static
            // boardId keeps its earlier value.
            boardId = getArguments().getInt(boardIdP);
        }

        // アクティビティーその他
        mActivity = getActivity();
        mFragment = this;

        // コンテントリゾルバ取得
        contentResolver = getActivity().getContentResolver();

        // 必要データ生成
        imageArray = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // xmlからビューを生成
        View view = inflater.inflate(R.layout.fragment_chalk_comment, container, false);

        // イベントリスナーを設定
        // 入力系
        titleEditText = view.findViewById(R.id.titleEditText);
        messageEditText = view.findViewById(R.id.messageEditText);
        imageSizeTextView = view.findViewById(R.id.imageSizeTextView);
        // Counter shown as a number followed by "本", for example "3本" for three items.
        imageSizeTextView.setText(String.format("%d本", imageArray.size()));
        imageRadioButton = view.findViewById(R.id.imageRadioButton);
        movieRadioButton = view.findViewById(R.id.movieRadioButton);
        typeRadioGroup = view.findViewById(R.id.typeRadioGroup);
        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkedId) {
                // Reached when the change came from the revert in the "いいえ" handler below; the
                // flag is consumed and nothing else happens.
                if (typeChangeNoevent) {
                    // 選択変更をイベント由来で行った場合（自分を含む）
                    typeChangeNoevent = false;
                } else {
                    // 選択変更をボタン操作で行った場合（他とは別になる物）で、
                    // 画像または動画が既に選択されていたら処理
                    if (imageArray.size() > 0) {
                        // 確認アラート
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle("画像または動画を選択済みです");
                        builder.setMessage("クリアされますが切り替えますか？");
                        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // クリア
                                image_array_clear();
                                imageSizeTextView.setText(String.format("%d本", imageArray.size()));
                                imageAdapter.notifyDataSetChanged();
                                // 選択された動画もクリア
                                if (movieUri != null) {
                                    // A recorded video's row is deleted; a picked video only loses
                                    // its reference.
                                    if (movieDelete) {
                                        contentResolver.delete(movieUri, null, null);
                                    }
                                    movieUri = null;
                                }
                            }
                        });
                        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 選択を戻す
                                typeChangeNoevent = true;
                                // checkedId is the newly chosen button, so the other one is
                                // checked to restore the old choice.
                                if (checkedId == R.id.imageRadioButton) {
                                    movieRadioButton.setChecked(true);
                                } else if (checkedId == R.id.movieRadioButton) {
                                    imageRadioButton.setChecked(true);
                                }
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        });
        // 画像リスト
        imageAdapter = new ImageAdapter();
        imageGridView = view.findViewById(R.id.imageGridView);
        imageGridView.setAdapter(imageAdapter);
        // 追加ボタン
        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // データ追加
                // 選択タイプ
                String errorMessage = null;
                // Limits follow the current type: nine images or one video. For example, with 9
                // images present the add button shows "画像は9本までです" and opens no picker.
                int selectType = typeRadioGroup.getCheckedRadioButtonId();
                if (selectType == R.id.imageRadioButton) {
                    if (imageArray.size() >= 9) {
                        errorMessage = "画像は9本までです";
                    }
                } else if (selectType == R.id.movieRadioButton) {
                    if (imageArray.size() >= 1) {
                        errorMessage = "動画は1本までです";
                    }
                }
                // 本追加またはエラー
                if (errorMessage == null) {
                    selectAddMethod();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(errorMessage);
                    builder.setNegativeButton("閉じる", null);
                    builder.create().show();
                }
            }
        });
        // 削除ボタン
        deleteButton = view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // データ削除
                if (imageArray.size() == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("削除しますか？");
                    builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            image_array_clear();
                            imageAdapter.notifyDataSetChanged();
                            // 選択された動画の削除
                            if (movieUri != null) {
                                if (movieDelete) {
                                    contentResolver.delete(movieUri, null, null);
                                }
                                movieUri = null;
                            }
                        }
                    });
                    builder.setNegativeButton("いいえ", null);
                    builder.create().show();
                } else if (imageArray.size() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    String[] items = {"全て削除", "最後だけ削除"};
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: // すべて削除
                                    image_array_clear();
                                    imageAdapter.notifyDataSetChanged();
                                    break;
                                case 1: // 最後だけ削除
                                    // Drops only the newest entry; the others keep their order.
                                    imageArray.remove(imageArray.size() - 1);
                                    imageAdapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                    });
                    builder.setNegativeButton("いいえ", null);
                    builder.create().show();
                }
            }
        });
        // 書き込みボタン
        writeButton = view.findViewById(R.id.writeButton);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 書き込み
                if (messageEditText.getText().length() > 0 || imageArray.size() > 0) {
                    // 書き込み確認
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("投稿しますか？");
                    builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 投稿
                            uploadData();
                        }
                    });
                    builder.setNegativeButton("いいえ", null);
                    builder.create().show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("投稿内容がありません");
                    builder.setNegativeButton("閉じる", null);
                    builder.create().show();
                }
            }
        });

        return view;
    }

    // データ同期
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show(); // アクションバーを表示
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true); // アップナビを生成

        // ボトムナビ表示
        MainActivity.getBotomNavigation().setVisibility(View.VISIBLE);
        // エッジタッチで戻るのためのフラグメントを記録
        MainActivity.chalkCommentFragment = this;

        // タイトル名をチェンジ
        getActivity().setTitle("みんなの掲示板　投稿");
    }

    @Override
    public void onPause(){
        super.onPause();

        // エッジタッチで戻るのためのフラグメントの記録を除去
        MainActivity.chalkCommentFragment = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at attach time with
        // a RuntimeException.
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

        // 画像ムービーなど
        if (movieDelete && movieUri != null) {
            contentResolver.delete(movieUri, null, null);
        }
    }

    // インテント
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The camera wrote the photo into imageUri. It is decoded, rotated and shrunk, and the
            // temporary row is deleted even when decoding returned null.
            case ChalkCameraImageCode: {
                if (resultCode == Activity.RESULT_OK) {
                    if (imageUri != null) {
                        // Exif回転フラグを取得して処理
                        Bitmap image = rotateImage(imageUri);
                        if (image != null) {
                            imageArray.add(resize_image(image));
                            imageSizeTextView.setText(String.format("%d本", imageArray.size()));

                            imageAdapter.notifyDataSetChanged();
                        }

                        // uriを削除
                        contentResolver.delete(imageUri, null, null);
                        imageUri = null;
                    }
                }
                break;
            }
            // Multi-select results are read from ClipData; a single pick may come without it, its
            // one image then in getData. Each picked image is decoded, rotated and shrunk before it
            // is added.
            case ChalkPhotoImageCode: {
                if (resultCode == Activity.RESULT_OK) {
                    // アイテム数を取得
                    ClipData clipData = data.getClipData();
                    // A single pick may arrive without ClipData; its image then comes from
                    // getData, counted as one item.
                    int itemCount = clipData != null ? clipData.getItemCount() : 1;

                    // リサイズ画像用パターン
                    ArrayList<File> uris = new ArrayList<>();

                    for (int i = 0 ; i < itemCount; i++) {

                        // The loop stops at nine items. For example, with 7 present and 4 picked,
                        // the first two are added to reach 9, the third shows the limit alert and
                        // breaks, and the fourth is never read.
                        if (imageArray.size() < 9) {
                            Bitmap image = rotateImage(clipData != null ? clipData.getItemAt(i).getUri() : data.getData());
                            if (image != null) {
                                imageArray.add(resize_image(image));
                                imageSizeTextView.setText(String.format("%d本", imageArray.size()));
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("画像は9本までです");
                            builder.setNegativeButton("閉じる", null);
                            builder.create().show();
                            break;
                        }
                    }
                    // One refresh after the loop covers all items added in it.
                    imageAdapter.notifyDataSetChanged();
                }
                break;
            }
            // movieUri was set in selectAddMethod before recording, so only the ownership flag
            // changes here.
            case ChalkCameraMovieCode: {
                if (resultCode == Activity.RESULT_OK) {
                    movieDelete = true;
                    get_movie_thumbnail();
                }
                break;
            }
            case ChalkPhotoMovieCode: {
                if (resultCode == Activity.RESULT_OK) {
                    // The picked video's uri is kept for upload; the thumbnail is built from it
                    // right away.
                    movieUri = data.getData();
                    movieDelete = false;
                    get_movie_thumbnail();
                }
                break;
            }
        }
    }

    // メニュー・イベントリスナー
    public void onSupportNavigateUp(){
        getFragmentManager().popBackStack(); // スタックから削除
    }

    // その他
    // 画像に回転の必要性に対応
    private Bitmap rotateImage(Uri uri) {
        // Reads the EXIF orientation from one stream, then decodes the full bitmap from a second
        // read of the same uri. Returns null if either read throws IOException.
        try {
            // 画像の向きを取得するために一時的にストリームにする
            InputStream imageStream = contentResolver.openInputStream(uri);
            ExifInterface exifInterface = new ExifInterface(imageStream);

            // Exifを回転角度に変更
            int rotateDegrees;
            // Only the three plain rotations are handled; normal and every other orientation value
            // map to 0, so no rotation is done. For example, ORIENTATION_ROTATE_90 gives 90.
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateDegrees = 270;
                    break;
                default:
                    rotateDegrees = 0;
                    break;
            }

            // 実際にアイテムを読み込み
            Bitmap image = MediaStore.Images.Media.getBitmap(contentResolver, uri);

            // 必要なら回転
            if (rotateDegrees > 0) {
                // 回転行列
                Matrix mtx = new Matrix();
                mtx.postRotate(rotateDegrees);
                // コピーするなら回転
                Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mtx, true);
                // メモリリークが発生するので明示的破棄
                image.recycle();
                return rotatedImage;
            } else {
                // アイテムそのもの返す
                return image;
            }
        } catch (IOException e) {
            // 例外
            return null;
        }
    }

    // ムービーからサムネイル画像生成入手
    private void get_movie_thumbnail() {
        // Copies the video at movieUri into the private file board_temp.mp4, makes a MICRO_KIND
        // thumbnail from that file path, appends it to imageArray and deletes the file. On an IO
        // error the stack trace is printed and no item is added.
        try {
            // 画像ではなく動画なのでストリームで処理しないといけない

            // まずは書き込む一時ファイルを開く（ファイル生成）
            FileOutputStream outStream = getActivity().openFileOutput("board_temp.mp4", Context.MODE_PRIVATE);
            // uriから読み込むストリームを開く
            InputStream inputStream = contentResolver.openInputStream(movieUri);

            // 書き込み
            int byteSize;
            byte[] buffer = new byte[1024];
            // read returns how many bytes it filled, at most 1024 and fewer on the last chunk, so
            // only that many are written.
            while((byteSize = inputStream.read(buffer)) != -1){
                // バッファサイズ分の読み込みがなのでwriteは一定じゃない。
                // byteSizeが-1でなければまだ読み込む事ができる。
                outStream.write(buffer, 0, byteSize);
            }

            // サムネイル生成
            String fileName = getActivity().getFileStreamPath("board_temp.mp4").getAbsolutePath();
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(getContext(), Uri.parse(fileName));
            long duration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); // 動画の長さ
            metaRetriever.release();
            //ThumbnailUtils使う方法
            Bitmap bmp = ThumbnailUtils.createVideoThumbnail(fileName,
                    MediaStore.Images.Thumbnails.MICRO_KIND);

            // イメージリストに追加
            imageArray.add(bmp);
            imageSizeTextView.setText(String.format("%d本", imageArray.size()));

            imageAdapter.notifyDataSetChanged();

            // 一時ファイルを削除
            getActivity().deleteFile("board_temp.mp4");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 画像または動画の追加方法を選択
    private void selectAddMethod() {
        // 選択タイプ
        int selectType = typeRadioGroup.getCheckedRadioButtonId();

        // Offers the photo library or the camera for the type currently checked in the radio
        // group.
        if (selectType == R.id.imageRadioButton) {
            // アラート
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("画像追加");
            String[] items = {"フォトから選択", "カメラで撮影"};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: { // フォトから選択
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.setAction(Intent.ACTION_PICK);
                            startActivityForResult(Intent.createChooser(intent, "Choose Photo"), ChalkPhotoImageCode);
                            break;
                        }
                        case 1: { // カメラで撮影
                            // 権限確認
                            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                // uriを取得
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                // An empty image row is inserted so the camera has a uri to write
                                // into through EXTRA_OUTPUT.
                                imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                // カメラ撮影のインテント
                                Intent intent = new Intent();
                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult(intent, ChalkCameraImageCode);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Android設定＞アプリ＞chalk＞許可＞ストレージをONにしてください");
                                builder.setPositiveButton("設定に移動", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the system details page for this app's package,
                                        // where storage permission can be turned on.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:" + mActivity.getPackageName()));
                                        startActivity(intent);
                                    }
                                });
                                builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.create().show();
                            }
                            break;
                        }
                    }
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        } else if (selectType == R.id.movieRadioButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("動画追加");
            String[] items = {"フォトから選択", "カメラで撮影"};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: { // フォトから選択
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            // CATEGORY_OPENABLE limits results to documents that openInputStream
                            // can read, which get_movie_thumbnail and uploadData both do.
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("video/*");
                            startActivityForResult(intent, ChalkPhotoMovieCode);
                            break;
                        }
                        case 1: { // カメラで撮影
                            // 権限確認
                            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                // uriを取得
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Video.Media.TITLE, "temp.mp4");
                                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                                // The row the recorder writes into; its uri stays in movieUri for
                                // the thumbnail and the upload.
                                movieUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                                // カメラ撮影のインテント
                                Intent intent = new Intent();
                                intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, movieUri);
                                // Quality 1 asks for high quality, and the recording is limited to
                                // 20 seconds.
                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
                                startActivityForResult(intent, ChalkCameraMovieCode);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Android設定＞アプリchalk＞許可＞ストレージをONにしてください");
                                builder.setPositiveButton("設定に移動", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:" + mActivity.getPackageName()));
                                        startActivity(intent);
                                    }
                                });
                                builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.create().show();
                            }
                            break;
                        }
                    }
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
    }


    // 画像アップロード書き込みベース
    private void uploadData() {
        // サーバーにアップロードするデータ
        String type = null;
        // The post's type field is "Image" or "Movie", following the checked button.
        int selectType = typeRadioGroup.getCheckedRadioButtonId();
        // 画像
        if (selectType == R.id.imageRadioButton) {
            type = "Image";
        } else if (selectType == R.id.movieRadioButton) {
            type = "Movie";
        }
        // URL
        String uploadUrlString = String.format("%sthread_boards_comments_api/add/%d.json", MainActivity.chalkUrl, boardId);

        // マップ
        uploadMap = new HashMap<>();
        uploadMap.put("type", type);
        // テキストtitle
        if (titleEditText.getText().length() > 0) {
            uploadMap.put("title", titleEditText.getText().toString());
        } else {
            // Empty fields get fixed texts, "無題" for the title and "メッセージなし" for the body, so both
            // are always sent.
            uploadMap.put("title", "無題");
        }
        // テキストmessage
        if (messageEditText.getText().length() > 0) {
            uploadMap.put("body", messageEditText.getText().toString());
        } else {
            uploadMap.put("body", "メッセージなし");
        }

        // 画像
        // 書き込むストリーム
        imageStreams = new ArrayList<>();
        // 画像を追加
        for (int i = 0; i < imageArray.size(); i++) {
            // ByteArrayOutputStreamを宣言
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // bitmapで圧縮してストリーム
            imageArray.get(i).compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

            // ストリームに追加
            imageStreams.add(outputStream);
        }

        // 選択された動画
        if (movieUri != null) {
            // Before this point every bitmap was compressed to JPEG at quality 80. The list keeps
            // them until the post succeeds, so a failed post can be sent again.
            try {
                // 動画を読み込むストリームを開く
                InputStream inputStream = contentResolver.openInputStream(movieUri);
                // The whole video is buffered in memory before the request.
                movieStream = new ByteArrayOutputStream();

                // 書き込み
                int byteSize;
                byte[] buffer = new byte[1024];
                while ((byteSize = inputStream.read(buffer)) != -1) {
                    // バッファサイズ分の読み込みがなのでwriteは一定じゃない。
                    // byteSizeが-1でなければまだ読み込む事ができる。
                    movieStream.write(buffer, 0, byteSize);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 書き込み
        Connect3Class cc = new Connect3Class(uploadUrlString, this, "uploadDataLoaded");
        cc.inputCookie = true; // クッキー取得

        cc.outputClass = JSONObject.class;
        cc.outputError = true;
        cc.postAction = "sendMultipart";
        cc.contentType = "application/x-www-form-urlencoded";

        HashMap<String, Object> option = new HashMap<>();
        // The option map starts with a retry count of 0 and comes back to uploadDataLoaded as its
        // option argument.
        option.put("retry", new Integer(0)); // リトライカウント
        cc.option = option;
        cc.request();

        // プログレスダイアログを開く
        progressDialog = MyProgressDialog.newInstance(R.layout.dialog_progress_cloud);
        progressDialog.show(mFragment.getFragmentManager(), "");
    }

    // 接続終了
    public void uploadDataLoaded(JSONObject outputJSONObject, Object option , String ErrorString) {
        // プログレスダイアログを閉じる
        progressDialog.dismiss();

        if (ErrorString != null) {
            HashMap map = (HashMap) option;

            // rety処理
            if ((Integer) map.get("retry") < 2) {
                // リトライするための状態であることを先に指示
                Integer retry = new Integer((Integer) map.get("retry") + 1);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("投稿できませんでした。");
            builder.setMessage(ErrorString);
            builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        } else {
            // 画像配列をクリア
            image_array_clear();
            imageAdapter.notifyDataSetChanged();
            // 選択された動画
            if (movieDelete && movieUri != null) {
                contentResolver.delete(movieUri, null, null);
                movieUri = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("投稿しました。");
            builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 前に戻る
                    getFragmentManager().popBackStack();
                }
            });
            builder.create().show();

        }
    }

    // マルチパート
    private ByteArrayOutputStream movieStream;
    private ArrayList<ByteArrayOutputStream> imageStreams;
    // マルチパートアップロードリクエスト
    public void sendMultipart(HttpURLConnection connection) throws IOException {
        // The random UUID makes the boundary differ on each request, so it is very unlikely to
        // appear inside the image or video bytes.
        final String boundary = "*****" + UUID.randomUUID().toString() + "*****";

        // Content-Typeを設定
        connection.setRequestProperty("Connection","Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // データ
        DataOutputStream outputStream =  new DataOutputStream(connection.getOutputStream());

        // データの書き込み ヘッダ + 値 の順に読み込み

        // テキストの書き込み
        for (Map.Entry<String, String> entry : uploadMap.entrySet()) {
            // ヘッダ部(境界・パラメータ名)
            outputStream.writeBytes("--" + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");
            outputStream.writeBytes("Content-Type: text/plain\r\n");
            // 値
            outputStream.writeBytes("\r\n");
            // Values are written as the bytes of String.getBytes, which is UTF-8 on Android, so
            // Japanese text arrives intact. writeBytes would keep only the low byte of each char.
            byte[] buffer = entry.getValue().getBytes();
            for (int i = 0; i < buffer.length; i++) {
                outputStream.writeByte(buffer[i]);
            }
            outputStream.writeBytes("\r\n");
        }

        // 画像ファイルの書き込み。最大9枚
        for (int i = 0; i < imageStreams.size(); i++) {
            outputStream.writeBytes("--" + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"data[Image][" + i + "][file]\"; filename=\"image" + i + ".jpg\"\r\n");
            outputStream.writeBytes("Content-Type: image/jpeg\r\n");
            outputStream.writeBytes("Content-Transfer-Encoding: binary\r\n");
            // 値
            outputStream.writeBytes("\r\n");
            outputStream.write(imageStreams.get(i).toByteArray());
            outputStream.writeBytes("\r\n");

            // リストから画像ストリーム削除
            imageStreams.set(i, null);
        }
        imageStreams.clear();

        // 動画ファイルの書き込み。最大1本
        if (movieStream != null) {
            outputStream.writeBytes("--" + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"data[MovieFile][0][file]\"; filename=\"movie0.mp4\"\r\n");
            outputStream.writeBytes("Content-Type: video/mp4\r\n");
            outputStream.writeBytes("Content-Transfer-Encoding: binary\r\n");
            // 値
            outputStream.writeBytes("\r\n");
            outputStream.write(movieStream.toByteArray());
            outputStream.writeBytes("\r\n");
        }

        // データの最後の境界
        outputStream.writeBytes("--" + boundary + "--" + "\r\n");
        outputStream.close();
    }

    // イベントインターフェース
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    // 画像ユーティリティ
    private Bitmap resize_image(Bitmap argImage) {
        float mAspectY;
        float mAspectX;
        float mScale;

        mAspectX = argImage.getWidth();
        mAspectY = argImage.getHeight();

        if (mAspectX > 1024 || mAspectY > 1024) {

            if (mAspectX < mAspectY) {
                mScale = 1024 / mAspectY;
            } else {
                mScale = 1024 / mAspectX;
            }

            Matrix mMatrix = new Matrix();
            mMatrix.postScale(mScale, mScale);

            // The matrix scales the full source area; filtering is off, so pixels are sampled
            // without smoothing.
            return Bitmap.createBitmap(argImage, 0, 0, (int) mAspectX, (int) mAspectY, mMatrix, false);
        } else {
            return argImage;
        }
    }

    // 画像リストをクリア
    private void image_array_clear() {
        // リサイクル
        for (int i = 0; i < imageArray.size(); i++) {
            imageArray.get(i).recycle();
        }
        // リサイクル後は配列のクリア
        imageArray.clear();
    }

    /**
     * Holds the single ImageView of one grid cell.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ViewHolder(View arg_itemView) {
            super(arg_itemView);
            imageView = arg_itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * Reads imageArray directly with no copy of its own, so every change to the list has to be
     * followed by notifyDataSetChanged.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public int getItemCount() {
            return imageArray.size();
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup arg_parent, int arg_viewType) {
            LayoutInflater inflater = LayoutInflater.from(arg_parent.getContext());
            View view = inflater.inflate(R.layout.chalk_comment_grid, arg_parent, false);
            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(ViewHolder arg_holder, int arg_position) {
            // Cells are squares whose side is the grid height minus 8. For example, a grid 200
            // pixels high gives 192x192 cells.
            arg_holder.imageView.getLayoutParams().width = imageGridView.getHeight() - 8;
            arg_holder.imageView.getLayoutParams().height = imageGridView.getHeight() - 8;
            arg_holder.imageView.setImageBitmap(imageArray.get(arg_position));
        }
        @Override
        public long getItemId(int arg_position) {
            // An item's id is simply its position in imageArray.
            return arg_position;
        }
    }
}
