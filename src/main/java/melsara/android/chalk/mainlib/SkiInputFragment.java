/*
 * Runs a compose screen that gathers text, typed or dictated, and at most one image or video, then
 * hands them to the fragment that opened it. The constructor registers the camera, gallery, video
 * and microphone permission launchers. onCreate sets up the shared state, and onCreateView wires
 * the buttons that start those launchers. Each media callback either rotates the bitmap by its
 * EXIF tag or builds a thumbnail, shows it through update_imageView, and replaces the single entry
 * in dataList. Speech results come in through the voice_result_action overloads, which splice
 * recognized text onto the end of the field, with voiceBuffer tracking the unconfirmed tail and
 * confirmText the last confirmed text. Posting serializes dataList to JSON with Gson, passes it to
 * the target fragment's onActivityResult with the text, and pops the back stack.
 */
package melsara.android.chalk.mainlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ogwork.gesturetransformableview.view.GestureTransformableImageView;

/**
 * Must be opened with a target fragment set, because the post button calls getTargetFragment() and
 * getTargetRequestCode() to deliver its result.
 */
public class SkiInputFragment extends Fragment {
    /**
     * Launchers are final and set in the constructor because AndroidX requires
     * registerForActivityResult to be called before the fragment reaches the created state.
     */
    private final ActivityResultLauncher<Intent> photoResult;
    private ContentResolver contentResolver;
    /**
     * MediaStore row created just before a photo or video capture; the capture callbacks read from
     * it, and the show-content button plays the video from it.
     */
    private Uri contentUri;
    /**
     * Text treated as confirmed. afterTextChanged updates it only while dictation is off,
     * reconize_stop sets it when dictation stops, and inputClearAction reverts the field to it.
     */
    private String confirmText;
    private EditText contentEditText;
    private ImageView contentImageView;
    /**
     * Holds at most one HashMap with keys "type" ("image" or "video") and "content" (a URI
     * string), since every add is preceded by clear(); Gson serializes it when posting.
     */
    private ArrayList dataList;
    private ImageButton inputCameraButton;
    private Button inputCancelButton;
    private ImageButton inputClearButton;
    private ImageButton inputImageDeleteButton;
    private LinearLayout inputMicButton;
    private TextView inputMicText;
    private ImageButton inputPictureButton;
    private Button inputPostButton;
    private ImageButton inputVideoButton;
    private Activity mActivity;
    private OnFragmentInteractionListener mListener;
    private View mView;
    private TextView placeholderTextView;
    private ConstraintLayout rootLayout;
    private ImageButton showContentButton;
    private Voice2Class voiceClass;
    /**
     * Partial recognition text that currently sits at the end of the field, so the next partial
     * replaces it instead of being appended after it.
     */
    private String voiceBuffer;
    private final ActivityResultLauncher<String[]> audioRequestPermissionsLauncher;
    /**
     * Keyboard height last applied to the layout, starting at 0, so the global layout listener
     * rebuilds constraints only when the height actually changes.
     */
    private final int[] lastKeyboardHeight;
    private final ActivityResultLauncher<Intent> pickResult;
    private final ActivityResultLauncher<Intent> videoResult;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The callbacks registered here run later, after onCreate has set mActivity, contentResolver
     * and dataList, which they all use.
     */
    public SkiInputFragment() {
        ActivityResultCallback<ActivityResult> photoCallback = new ActivityResultCallback<ActivityResult>() {
            public void onActivityResult(ActivityResult result) {
                Bitmap bitmap = null;
                // A cancelled capture leaves the image view and dataList untouched.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (SkiInputFragment.this.contentUri != null) {
                        try {
                            // The full image is decoded from one stream, and a second stream
                            // opened on the same URI is read only for its EXIF orientation.
                            bitmap = MediaStore.Images.Media.getBitmap(SkiInputFragment.this.contentResolver, SkiInputFragment.this.contentUri);
                            ExifInterface exif = new ExifInterface(SkiInputFragment.this.mActivity.getContentResolver().openInputStream(SkiInputFragment.this.contentUri));
                            int degree = 0;
                            // A missing tag reads as ORIENTATION_NORMAL, and that value and all
                            // others leave the bitmap unrotated.
                            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    degree = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    degree = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    degree = 270;
                                    break;
                            }
                            if (degree != 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(degree);
                                // Rotating with the matrix swaps the dimensions for 90 and 270
                                // degrees; for example, a 4000x3000 bitmap rotated 90 degrees
                                // becomes 3000x4000. The last argument enables filtering.
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            }
                            SkiInputFragment.this.update_imageView(bitmap, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            // Clearing first means a new attachment replaces the old one instead
                            // of being added to it.
                            SkiInputFragment.this.dataList.clear();
                            HashMap<String, String> data = new HashMap<>();
                            data.put("type", "image");
                            data.put("content", SkiInputFragment.this.contentUri.toString());
                            SkiInputFragment.this.dataList.add(data);
                            SkiInputFragment.this.update_post_button_status();
                        }
                    }
                }
            }
        };
        this.photoResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), photoCallback);
        // Unlike the capture callbacks, this one uses the URI returned by the picker and leaves
        // contentUri untouched.
        ActivityResultCallback<ActivityResult> pickCallback = new ActivityResultCallback<ActivityResult>() {
            public void onActivityResult(ActivityResult result) {
                Bitmap bitmap = null;
                // A picker that returns OK without an Intent is ignored, just like a cancelled
                // one.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri resultUri = result.getData().getData();
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(SkiInputFragment.this.contentResolver, resultUri);
                        ExifInterface exif = new ExifInterface(SkiInputFragment.this.mActivity.getContentResolver().openInputStream(resultUri));
                        int degree = 0;
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            degree = 180;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            degree = 90;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            degree = 270;
                        }
                        if (degree != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(degree);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        SkiInputFragment.this.update_imageView(bitmap, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        SkiInputFragment.this.dataList.clear();
                        HashMap<String, String> data = new HashMap<>();
                        data.put("type", "image");
                        data.put("content", resultUri.toString());
                        SkiInputFragment.this.dataList.add(data);
                        SkiInputFragment.this.update_post_button_status();
                    }
                }
            }
        };
        this.pickResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), pickCallback);
        ActivityResultCallback<ActivityResult> videoCallback = new ActivityResultCallback<ActivityResult>() {
            public void onActivityResult(ActivityResult result) {
                Bitmap bitmap = null;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (SkiInputFragment.this.contentUri != null) {
                        // loadThumbnail exists from API 29 on. Older versions read the file path
                        // from the "_data" column and use createVideoThumbnail.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                // The platform returns a thumbnail that fits within 480x480
                                // pixels.
                                bitmap = SkiInputFragment.this.contentResolver.loadThumbnail(SkiInputFragment.this.contentUri, new Size(480, 480), null);
                            } catch (IOException e) {
                                // No thumbnail: bitmap stays null and the video is not attached.
                                e.printStackTrace();
                            }
                        } else {
                            String[] projection = {"_data"};
                            Cursor cursor = SkiInputFragment.this.mActivity.getContentResolver().query(SkiInputFragment.this.contentUri, projection, null, null, null);
                            if (cursor != null) {
                                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                                // Only the first row of the cursor is read.
                                cursor.moveToFirst();
                                String filePath = cursor.getString(columnIndex);
                                cursor.close();
                                // MINI_KIND asks for the smaller of the two standard thumbnail
                                // sizes, which is built from the file path read above.
                                bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
                            }
                        }
                        // Passing true puts the play icon over the thumbnail so it reads as a
                        // video.
                        SkiInputFragment.this.update_imageView(bitmap, true);
                        if (bitmap != null) {
                            SkiInputFragment.this.dataList.clear();
                            HashMap<String, String> data = new HashMap<>();
                            data.put("type", "video");
                            data.put("content", SkiInputFragment.this.contentUri.toString());
                            SkiInputFragment.this.dataList.add(data);
                            SkiInputFragment.this.update_post_button_status();
                        }
                    }
                }
            }
        };
        this.videoResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), videoCallback);
        this.audioRequestPermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {

            public void onActivityResult(Map<String, Boolean> result) {
                // Only an explicit false counts as a denial; a missing entry in the result map
                // falls through to starting recognition.
                if (Boolean.FALSE.equals(result.get(Manifest.permission.RECORD_AUDIO))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SkiInputFragment.this.mActivity);
                    // The dialog has a fixed title and a negative button with no listener, which
                    // just closes it.
                    builder.setTitle("\u97f3\u58f0\u8a8d\u8b58\u3092\u6709\u52b9\u306b\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
                    builder.setNegativeButton("\u9589\u3058\u308b", null);
                    builder.create().show();
                    // inputMicAction skips the permission check only for VALID_SPEECH_INPUT_OK.
                    SkiInputFragment.this.voiceClass.validSpeechInput = SkiInputFragment.this.voiceClass.VALID_SPEECH_INPUT_NG;
                    return;
                }
                SkiInputFragment.this.voiceClass.validSpeechInput = SkiInputFragment.this.voiceClass.VALID_SPEECH_INPUT_OK;
                SkiInputFragment.this.reconize_start();
            }
        });
        // Starting at 0 means the first layout pass with a non-zero height difference applies the
        // margin rule.
        this.lastKeyboardHeight = new int[]{0};
    }

    public static SkiInputFragment newInstance() {
        SkiInputFragment fragment = new SkiInputFragment();
        // The empty Bundle means getArguments() never returns null for fragments built here.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * mActivity must be set before contentResolver and voiceClass are built from it. Voice2Class
     * receives this fragment and the name of the voice_result_action methods.
     */
    public void onCreate(Bundle argus) {
        super.onCreate(argus);
        getArguments();
        this.mActivity = getActivity();
        this.contentResolver = this.mActivity.getContentResolver();
        this.dataList = new ArrayList();
        this.voiceBuffer = "";
        this.confirmText = "";
        this.voiceClass = new Voice2Class(this.mActivity, this, "voice_result_action");
        // Audio permission has not yet been confirmed.
        this.voiceClass.validSpeechInput = this.voiceClass.VALID_SPEECH_INPUT_NONE;
    }

    public void onResume() {
        super.onResume();
        // Publishes this instance through a static field while it is in the foreground; onPause
        // clears it again.
        MainActivity.skiInputFragment = this;
        // Dictation that onPause stopped while it was on starts again.
        if (this.voiceClass.speechInputNow && this.voiceClass.voiceSpeechRecognizer == null) {
            this.voiceClass.startRecognizering();
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // The bottom navigation stays hidden while this screen is shown.
        MainActivity.getBotomNavigation().setVisibility(View.GONE);
        // The keyboard is requested 100 ms after focus is given to the field rather than in the
        // same call.
        this.contentEditText.requestFocus();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            public void run() {
                ((InputMethodManager) SkiInputFragment.this.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(SkiInputFragment.this.contentEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    public void onPause() {
        super.onPause();
        // Recognition is stopped whenever the screen leaves the foreground; onResume starts it again.
        this.voiceClass.stopRecognizering(false);
        MainActivity.skiInputFragment = null;
    }

    /**
     * Platform dimension resources give the status bar and navigation bar heights, and each is 0
     * when its resource does not exist.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mView = inflater.inflate(R.layout.fragment_ski_input, container, false);
        int statusBarHeight = 0;
        int resourceId = this.mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = this.mActivity.getResources().getDimensionPixelSize(resourceId);
        }
        int navigationBarHeight = 0;
        int resourceId2 = this.mActivity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId2 > 0) {
            navigationBarHeight = this.mActivity.getResources().getDimensionPixelSize(resourceId2);
        }
        // Example: a status bar of 72 px and a navigation bar of 144 px give 216 px, which is the
        // height difference measured while the keyboard is closed.
        final int systemBarHeight = statusBarHeight + navigationBarHeight;
        this.rootLayout = this.mView.findViewById(R.id.rootLayout);
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                Rect r = new Rect();
                SkiInputFragment.this.rootLayout.getWindowVisibleDisplayFrame(r);
                // The difference between the root view and the visible frame is the keyboard plus
                // the system bars. Example: a root of 2400 px and a visible frame of 1500 px give
                // 900 px; with systemBarHeight 216 this exceeds 316, so the margin becomes 684 px.
                // With the keyboard closed the difference is 216 px and the margin goes back to 0.
                int keyboardHeight = SkiInputFragment.this.rootLayout.getRootView().getHeight() - r.height();
                if (keyboardHeight != SkiInputFragment.this.lastKeyboardHeight[0]) {
                    SkiInputFragment.this.lastKeyboardHeight[0] = keyboardHeight;
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(SkiInputFragment.this.rootLayout);
                    // The 100 px allowance keeps small differences in the visible frame from being
                    // taken for an open keyboard.
                    if (keyboardHeight > systemBarHeight + 100) {
                        // The margin lifts the bottom bar above the keyboard.
                        constraintSet.setMargin(R.id.constraintLayout13, ConstraintSet.BOTTOM, keyboardHeight - systemBarHeight);
                    } else {
                        constraintSet.setMargin(R.id.constraintLayout13, ConstraintSet.BOTTOM, 0);
                    }
                    // The transition animates the margin change instead of letting the bar jump.
                    TransitionManager.beginDelayedTransition(SkiInputFragment.this.rootLayout);
                    constraintSet.applyTo(SkiInputFragment.this.rootLayout);
                }
            }
        });
        this.placeholderTextView = this.mView.findViewById(R.id.placeholderTextView);
        this.contentEditText = this.mView.findViewById(R.id.contentEditText);
        this.contentEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                // While dictation is on, text arriving from the recognizer is not counted as
                // confirmed, so a later clear can strip it back off.
                if (!SkiInputFragment.this.voiceClass.speechInputNow) {
                    SkiInputFragment.this.confirmText = editable.toString();
                }
                SkiInputFragment.this.update_input(editable);
            }
        });
        this.contentImageView = this.mView.findViewById(R.id.contentImageView);
        this.inputCancelButton = this.mView.findViewById(R.id.inputCancelButton);
        this.inputCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel returns without calling the target fragment, so nothing is posted.
                SkiInputFragment.this.getFragmentManager().popBackStack();
            }
        });
        this.inputMicText = this.mView.findViewById(R.id.inputMicText);
        this.inputMicButton = this.mView.findViewById(R.id.inputMicLayout);
        this.inputMicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SkiInputFragment.this.inputMicAction();
            }
        });
        // Reads the flag that update_voice_button stores under "voice_input" in the "ski"
        // preferences, so dictation resumes right away if it was on when the screen was last used.
        if (CommonClass.getDefaultBoolValueByKey(this.mActivity, "ski", "voice_input", false, false)) {
            reconize_start();
        } else {
            update_voice_button(false);
        }
        this.inputClearButton = this.mView.findViewById(R.id.inputClearButton);
        this.inputClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SkiInputFragment.this.inputClearAction();
            }
        });
        this.inputPostButton = this.mView.findViewById(R.id.inputPostButton);
        this.inputPostButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                // The text goes out as the "text" extra, and the attachment goes out as
                // "data_list": a JSON array with one object holding type and content, or [] when
                // nothing is attached.
                resultIntent.putExtra("text", SkiInputFragment.this.contentEditText.getText().toString());
                resultIntent.putExtra("data_list", new Gson().toJson(SkiInputFragment.this.dataList));
                SkiInputFragment.this.getTargetFragment().onActivityResult(SkiInputFragment.this.getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
                SkiInputFragment.this.getFragmentManager().popBackStack();
            }
        });
        this.inputCameraButton = this.mView.findViewById(R.id.inputCameraButton);
        this.inputCameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // As written, the whole condition is true whenever CAMERA is granted, on every API
                // level, because the right-hand operand of the OR checks only CAMERA.
                if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) || ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    String title = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put("title", title);
                    // Inserting an empty image row yields the URI that the camera app writes into.
                    // It is kept in contentUri for the photo callback.
                    SkiInputFragment.this.contentUri = SkiInputFragment.this.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // "output" is the value of MediaStore.EXTRA_OUTPUT, so the capture is saved to
                    // the new row instead of being returned as a small bitmap.
                    intent.putExtra("output", SkiInputFragment.this.contentUri);
                    SkiInputFragment.this.photoResult.launch(intent);
                    return;
                }
                // When permission is missing, the dialog title depends on the API level. The
                // positive button opens this app's details page in system settings, and the
                // negative button does nothing beyond closing the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(SkiInputFragment.this.getActivity());
                builder.setTitle(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        ? "\u6a29\u9650\u306e\u30ab\u30e1\u30e9\u3068\u30b9\u30c8\u30ec\u30fc\u30b8\u3092\u8a31\u53ef\u306b\u3057\u3066\u304f\u3060\u3055\u3044"
                        : "\u6a29\u9650\u306e\u30ab\u30e1\u30e9\u3092\u8a31\u53ef\u306b\u3057\u3066\u304f\u3060\u3055\u3044");
                builder.setPositiveButton("\u8a2d\u5b9a\u306b\u79fb\u52d5", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SkiInputFragment.this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + SkiInputFragment.this.mActivity.getPackageName())));
                    }
                });
                builder.setNegativeButton("\u9589\u3058\u308b", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });
        this.inputPictureButton = this.mView.findViewById(R.id.inputPictureButton);
        this.inputPictureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Picks from the shared images collection. The result goes to pickCallback, which
                // rotates the image by its EXIF tag and attaches it.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                SkiInputFragment.this.pickResult.launch(intent);
            }
        });
        this.inputVideoButton = this.mView.findViewById(R.id.inputVideoButton);
        this.inputVideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) || ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    String title = String.valueOf(System.currentTimeMillis()) + ".mp4";
                    ContentValues values = new ContentValues();
                    values.put("title", title);
                    values.put("mime_type", "video/mp4");
                    // The video row is created with an mp4 MIME type. Its URI, kept in contentUri,
                    // is where the recorder writes and what the play button later opens.
                    SkiInputFragment.this.contentUri = SkiInputFragment.this.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // A quality of 0 asks the recorder for low quality, and the duration limit is
                    // in seconds, so clips stop at 15 seconds.
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
                    intent.putExtra("output", SkiInputFragment.this.contentUri);
                    SkiInputFragment.this.videoResult.launch(intent);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(SkiInputFragment.this.getActivity());
                builder.setTitle(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        ? "\u6a29\u9650\u306e\u30ab\u30e1\u30e9\u3068\u30b9\u30c8\u30ec\u30fc\u30b8\u3092\u8a31\u53ef\u306b\u3057\u3066\u304f\u3060\u3055\u3044"
                        : "\u6a29\u9650\u306e\u30ab\u30e1\u30e9\u3092\u8a31\u53ef\u306b\u3057\u3066\u304f\u3060\u3055\u3044");
                builder.setPositiveButton("\u8a2d\u5b9a\u306b\u79fb\u52d5", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SkiInputFragment.this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + SkiInputFragment.this.mActivity.getPackageName())));
                    }
                });
                builder.setNegativeButton("\u9589\u3058\u308b", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });
        this.inputImageDeleteButton = this.mView.findViewById(R.id.inputImageDeleteButton);
        this.inputImageDeleteButton.setBackground(null);
        // The delete button appears only once update_imageView shows an attachment.
        this.inputImageDeleteButton.setVisibility(View.INVISIBLE);
        this.inputImageDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Removes the attachment from both the preview and dataList but leaves contentUri
                // as it was.
                SkiInputFragment.this.contentImageView.setImageBitmap(null);
                SkiInputFragment.this.inputImageDeleteButton.setVisibility(View.INVISIBLE);
                SkiInputFragment.this.dataList.clear();
                SkiInputFragment.this.update_post_button_status();
            }
        });
        this.showContentButton = this.mView.findViewById(R.id.showContentButton);
        this.showContentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only the first entry of dataList is read. An image opens the zoom popup from the
                // bitmap shown in the preview, and a video plays from contentUri.
                if (SkiInputFragment.this.dataList.size() > 0) {
                    String type = (String) ((HashMap) SkiInputFragment.this.dataList.get(0)).get("type");
                    if (type.equals("image")) {
                        SkiInputFragment.this.popImageView();
                    } else if (type.equals("video")) {
                        SkiInputFragment.this.mediaVideoPlayAction(SkiInputFragment.this.contentUri, view);
                    }
                }
            }
        });
        // With an empty field and no attachment, the post button starts disabled.
        update_post_button_status();
        return this.mView;
    }

    public void onButtonPressed(Uri uri) {
        // Forwards the URI only when a listener is present; onDetach resets it to null.
        if (this.mListener != null) {
            this.mListener.onFragmentInteraction(uri);
        }
    }

    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    public void onSupportNavigateUp() {
        getFragmentManager().popBackStack();
    }

    private void update_input(Editable editable) {
        // The placeholder shows only while the field is empty.
        if (editable.length() > 0) {
            this.placeholderTextView.setVisibility(View.INVISIBLE);
        } else {
            this.placeholderTextView.setVisibility(View.VISIBLE);
        }
        update_post_button_status();
    }

    private void update_post_button_status() {
        // Posting needs text or an attachment; the disabled state is also dimmed to 30% opacity.
        if (this.contentEditText.length() > 0 || this.dataList.size() > 0) {
            this.inputPostButton.setEnabled(true);
            this.inputPostButton.setAlpha(1.0f);
            return;
        }
        this.inputPostButton.setEnabled(false);
        this.inputPostButton.setAlpha(0.3f);
    }

    /**
     * When flag is true, the preview gets a play icon overlay for video; when false, the overlay
     * is cleared. In both cases the delete button becomes visible.
     */
    private void update_imageView(Bitmap bitmap, boolean flag) {
        this.contentImageView.setImageBitmap(bitmap);
        if (flag) {
            this.showContentButton.setImageResource(R.drawable.play_icon);
        } else {
            this.showContentButton.setImageDrawable(null);
        }
        this.inputImageDeleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a full-screen black popup in which the attached image can be dragged and scaled, with
     * a close button in the top-right corner.
     */
    private void popImageView() {
        final PopupWindow mPopupWindow = new PopupWindow(this.mActivity);
        RelativeLayout parent = new RelativeLayout(this.mActivity);
        GestureTransformableImageView imageView = new GestureTransformableImageView(this.mActivity, GestureTransformableImageView.GESTURE_DRAGGABLE | GestureTransformableImageView.GESTURE_SCALABLE);
        // A minimum scale of 1.0 stops the image from being pinched smaller than its initial size.
        imageView.setLimitScaleMin(1.0f);
        // The preview drawable must be a BitmapDrawable, which holds because the preview is always
        // set through setImageBitmap.
        imageView.setImageBitmap(((BitmapDrawable) this.contentImageView.getDrawable()).getBitmap());
        parent.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button button = new Button(this.mActivity);
        button.setText("❌");
        button.setBackgroundResource(R.drawable.popup_close_button);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // At density 3.0, 8 dp becomes 24 px and 40 dp becomes 120 px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, this.mActivity.getResources().getDisplayMetrics());
        buttonLayoutParams.setMargins(margin, margin, margin, margin);
        int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, this.mActivity.getResources().getDisplayMetrics());
        buttonLayoutParams.height = buttonSize;
        buttonLayoutParams.width = buttonSize;
        parent.addView(button, buttonLayoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPopupWindow.dismiss();
            }
        });
        mPopupWindow.setContentView(parent);
        mPopupWindow.getContentView().setBackgroundColor(Color.BLACK);
        // Because the popup is focusable and touchable outside, a touch outside it or the back key
        // also dismisses it, not only the close button.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // With width and height MATCH_PARENT, the popup fills the window anchored at
        // R.id.container.
        mPopupWindow.showAtLocation((View) this.mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the video full screen on a white background, with the same close button and dismissal
     * rules as popImageView.
     */
    private void mediaVideoPlayAction(Uri uri, View view) {
        final PopupWindow popupWindow = new PopupWindow(this.mActivity);
        RelativeLayout parent = new RelativeLayout(this.mActivity);
        VideoView videoView = new VideoView(this.mActivity);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the media is prepared, with no user action.
                mp.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false leaves the error unhandled here, so the player's default error
                // handling runs.
                return false;
            }
        });
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        parent.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button button = new Button(this.mActivity);
        button.setText("❌");
        button.setBackgroundResource(R.drawable.popup_close_button);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, this.mActivity.getResources().getDisplayMetrics());
        buttonLayoutParams.setMargins(margin, margin, margin, margin);
        int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, this.mActivity.getResources().getDisplayMetrics());
        buttonLayoutParams.height = buttonSize;
        buttonLayoutParams.width = buttonSize;
        parent.addView(button, buttonLayoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(parent);
        popupWindow.getContentView().setBackgroundColor(Color.WHITE);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation((View) this.mActivity.findViewById(R.id.container), Gravity.CENTER, 0, 0);
    }

    /**
     * A tap stops dictation when it is running. Otherwise dictation starts at once if permission
     * was already confirmed or is currently granted; failing both, the permission launcher is run
     * and its callback decides.
     */
    private void inputMicAction() {
        if (this.voiceClass.speechInputNow) {
            reconize_stop();
        } else if (this.voiceClass.validSpeechInput == this.voiceClass.VALID_SPEECH_INPUT_OK) {
            reconize_start();
        } else if (ActivityCompat.checkSelfPermission(this.mActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            this.voiceClass.validSpeechInput = this.voiceClass.VALID_SPEECH_INPUT_OK;
            reconize_start();
        } else {
            this.audioRequestPermissionsLauncher.launch(new String[]{Manifest.permission.RECORD_AUDIO});
        }
    }

    /**
     * Besides switching the mic button's look and label, this saves the flag with a synchronous
     * commit so the next onCreateView can restore the dictation state.
     */
    private void update_voice_button(boolean flag) {
        if (flag) {
            this.inputMicButton.setBackgroundResource(R.drawable.ski_button_voice_on);
            this.inputMicText.setVisibility(View.VISIBLE);
        } else {
            this.inputMicButton.setBackgroundResource(R.drawable.ski_button_voice_off);
            this.inputMicText.setVisibility(View.GONE);
        }
        SharedPreferences preferences = this.mActivity.getSharedPreferences("ski", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("voice_input", flag);
        editor.commit();
    }

    private void inputClearAction() {
        // Example: with confirmText "hello" and a field of "hello wor" (9 > 5), the field reverts
        // to "hello". A second press finds 5 not greater than 5, so both the field and confirmText
        // are emptied.
        if (this.contentEditText.length() > this.confirmText.length()) {
            this.contentEditText.setText(this.confirmText);
        } else {
            this.confirmText = "";
            this.contentEditText.setText(null);
        }
        // The pending partial went with the cleared text, so the next partial is appended.
        this.voiceBuffer = "";
        update_input(this.contentEditText.getText());
    }

    private void reconize_start() {
        update_voice_button(true);
        // The flag is set before recognition starts, so text arriving from then on does not update
        // confirmText.
        this.voiceClass.speechInputNow = true;
        this.voiceClass.startRecognizering();
    }

    private void reconize_stop() {
        // The field is captured as confirmed before the flag is cleared, so everything dictated so
        // far survives a later clear.
        this.confirmText = this.contentEditText.getText().toString();
        update_voice_button(false);
        this.voiceClass.speechInputNow = false;
        this.voiceClass.stopRecognizering(false);
    }

    /**
     * Unless reset is true, a non-empty buffer replaces the last voiceBuffer.length() characters
     * of the field and becomes the new voiceBuffer. Example: a field of "note hel" with
     * voiceBuffer "hel" and buffer "hello" becomes "note hello", and voiceBuffer becomes "hello".
     * An empty buffer changes nothing.
     */
    public void voice_result_action(int state, String buffer, boolean confirmed, boolean reset) {
        if (reset) {
            this.voiceBuffer = "";
        } else if (!buffer.isEmpty()) {
            Editable editable = this.contentEditText.getText();
            // This depends on the field still ending with the previous partial; the start index is
            // the field length minus that partial's length.
            editable.replace(editable.length() - this.voiceBuffer.length(), editable.length(), buffer);
            this.voiceBuffer = buffer;
            this.contentEditText.setText(editable);
        }
    }

    public void voice_result_action(int state, String buffer) {
        switch (state) {
            case Voice2Class.RESULT_RECONIZE:
                // A final result stops the recognizer first and then replaces the pending partial
                // with the final text.
                this.voiceClass.stopRecognizering(true);
                if (buffer != null && buffer.length() > 0) {
                    Editable editable = this.contentEditText.getText();
                    editable.replace(editable.length() - this.voiceBuffer.length(), editable.length(), buffer);
                    // Emptying voiceBuffer fixes the final text in place, so the next partial is
                    // added after it instead of replacing it.
                    this.voiceBuffer = "";
                    this.contentEditText.setText(editable);
                    return;
                }
                return;
            case Voice2Class.PERTICAL_RECONIZE:
                // Each partial overwrites the previous one at the end of the field, and an empty
                // or null buffer is ignored.
                if (buffer != null && buffer.length() > 0) {
                    Editable editable2 = this.contentEditText.getText();
                    editable2.replace(editable2.length() - this.voiceBuffer.length(), editable2.length(), buffer);
                    this.voiceBuffer = buffer;
                    this.contentEditText.setText(editable2);
                    return;
                }
                return;
            case Voice2Class.FINISH_SPEECH:
                // This forgets the pending partial but keeps the text in the field.
                this.voiceBuffer = "";
                return;
            case Voice2Class.RECONIZE_ERROR:
                this.voiceBuffer = "";
                // This replaces the whole field with the buffer in red and drops the pending
                // partial.
                this.contentEditText.setText(Html.fromHtml(String.format("<font color='red'>%s</color>", buffer)));
                return;
            default:
                return;
        }
    }
}
