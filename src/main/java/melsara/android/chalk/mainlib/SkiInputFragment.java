package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.util.Size;
import android.util.TypedValue;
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
 * A full-screen input screen for text with at most one photo or video attachment and optional
 * voice dictation. The result goes back to the target fragment.
 */
public class SkiInputFragment extends Fragment {
    private final ActivityResultLauncher<Intent> photoResult;
    private ContentResolver contentResolver;
    /**
     * Holds the MediaStore entry created for the latest camera capture.
     */
    private Uri contentUri;
    /**
     * Holds the text confirmed outside dictation. The clear button reverts to it.
     */
    private String confirmText;
    private EditText contentEditText;
    private ImageView contentImageView;
    /**
     * Holds at most one HashMap with "type" and "content". It is serialized by Gson on post.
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
     * Holds the text of the last partial result, which currently occupies the end of the field.
     */
    private String voiceBuffer;
    private final ActivityResultLauncher<String[]> audioRequestPermissionsLauncher;
    private final int[] lastKeyboardHeight;
    private final ActivityResultLauncher<Intent> pickResult;
    private final ActivityResultLauncher<Intent> videoResult;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public SkiInputFragment() {
        ActivityResultCallback<ActivityResult> photoCallback = new ActivityResultCallback<ActivityResult>() {
            public void onActivityResult(ActivityResult result) {
                Bitmap bitmap = null;
                // -1 is Activity.RESULT_OK. A cancelled capture leaves the image view and dataList
                // untouched.
                if (result.getResultCode() == -1) {
                    if (SkiInputFragment.this.contentUri != null) {
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(SkiInputFragment.this.contentResolver, SkiInputFragment.this.contentUri);
                            ExifInterface exif = new ExifInterface(SkiInputFragment.this.mActivity.getContentResolver().openInputStream(SkiInputFragment.this.contentUri));
                            int degree = 0;
                            // EXIF orientation 3, 6 and 8 map to 180, 90 and 270 degrees. A
                            // missing tag reads as 1, and that value and all others leave the
                            // bitmap unrotated.
                            switch (exif.getAttributeInt("Orientation", 1)) {
                                case 3:
                                    degree = 180;
                                    break;
                                case 6:
                                    degree = 90;
                                    break;
                                case 8:
                                    degree = 270;
                                    break;
                            }
                            if (degree != 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate((float) degree);
                                // This returns a rotated copy. At 90 or 270 degrees, width and
                                // height swap.
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            }
                            SkiInputFragment.this.update_imageView(bitmap, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The attachment is replaced only when a bitmap was decoded. A failed
                        // decode keeps the previous entry. dataList holds at most one map.
                        if (bitmap != null) {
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
        // Launchers must be registered before the fragment is created. Registering in the
        // constructor satisfies that.
        this.photoResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), photoCallback);
        ActivityResultCallback<ActivityResult> pickCallback = new ActivityResultCallback<ActivityResult>() {
            public void onActivityResult(ActivityResult result) {
                Bitmap bitmap = null;
                // Pick results carry the chosen URI in the returned intent. contentUri is not
                // touched here.
                if (result.getResultCode() == -1 && result.getData() != null) {
                    Uri resultUri = result.getData().getData();
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(SkiInputFragment.this.contentResolver, resultUri);
                        ExifInterface exif = new ExifInterface(SkiInputFragment.this.mActivity.getContentResolver().openInputStream(resultUri));
                        int degree = 0;
                        int orientation = exif.getAttributeInt("Orientation", 1);
                        if (orientation == 3) {
                            degree = 180;
                        } else if (orientation == 6) {
                            degree = 90;
                        } else if (orientation == 8) {
                            degree = 270;
                        }
                        if (degree != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate((float) degree);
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
                if (result.getResultCode() == -1) {
                    if (SkiInputFragment.this.contentUri != null) {
                        // loadThumbnail exists from API 29 on. Older versions read the file path
                        // from the "_data" column and use createVideoThumbnail with kind 1,
                        // MINI_KIND.
                        if (Build.VERSION.SDK_INT >= 29) {
                            try {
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
                                cursor.moveToFirst();
                                String filePath = cursor.getString(columnIndex);
                                cursor.close();
                                bitmap = ThumbnailUtils.createVideoThumbnail(filePath, 1);
                            }
                        }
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
                // Only an explicit FALSE counts as denial. A missing entry goes on to start
                // recognition.
                if (Boolean.FALSE.equals(result.get("android.permission.RECORD_AUDIO"))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SkiInputFragment.this.mActivity);
                    builder.setTitle("\u97f3\u58f0\u8a8d\u8b58\u3092\u6709\u52b9\u306b\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
                    builder.setNegativeButton("\u9589\u3058\u308b", null);
                    builder.create().show();
                    // validSpeechInput holds 0 initially, 1 once audio is allowed and 2 after a
                    // denial. inputMicAction skips the permission check only for 1.
                    SkiInputFragment.this.voiceClass.validSpeechInput = 2;
                    return;
                }
                SkiInputFragment.this.voiceClass.validSpeechInput = 1;
                SkiInputFragment.this.reconize_start();
            }
        });
        // Holds the last applied keyboard height, starting at 0, for the layout listener.
        this.lastKeyboardHeight = new int[]{0};
    }

    public static SkiInputFragment newInstance() {
        SkiInputFragment fragment = new SkiInputFragment();
        // An empty Bundle is attached, so getArguments is never null for instances made here.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void onCreate(Bundle argus) {
        super.onCreate(argus);
        getArguments();
        this.mActivity = getActivity();
        this.contentResolver = this.mActivity.getContentResolver();
        this.dataList = new ArrayList();
        this.voiceBuffer = "";
        this.confirmText = "";
        Voice2Class voice2Class = new Voice2Class(this.mActivity, this, "voice_result_action");
        this.voiceClass = voice2Class;
        // Starts as 0, meaning audio permission has not yet been confirmed.
        voice2Class.validSpeechInput = 0;
    }

    public void onResume() {
        super.onResume();
        // The static reference points at this fragment only between onResume and onPause.
        MainActivity.skiInputFragment = this;
        // Dictation that onPause stopped while it was on starts again.
        if (this.voiceClass.speechInputNow && this.voiceClass.voiceSpeechRecognizer == null) {
            this.voiceClass.startRecognizering();
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // 8 is View.GONE. The bottom navigation stays hidden while this screen is shown.
        MainActivity.getBotomNavigation().setVisibility(8);
        this.contentEditText.requestFocus();
        // Focus is requested first, and the keyboard is shown 100 ms later. Showing it inside
        // onResume may not take effect before the window has focus.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            public void run() {
                ((InputMethodManager) SkiInputFragment.this.requireActivity().getSystemService("input_method")).showSoftInput(SkiInputFragment.this.contentEditText, 1);
            }
        }, 100);
    }

    public void onPause() {
        super.onPause();
        // Recognition is stopped whenever the screen leaves the foreground; onResume starts it again.
        this.voiceClass.stopRecognizering(false);
        MainActivity.skiInputFragment = null;
    }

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
        // This is computed once at view creation and captured by the layout listener.
        final int systemBarHeight = statusBarHeight + navigationBarHeight;
        ConstraintLayout constraintLayout = (ConstraintLayout) this.mView.findViewById(R.id.rootLayout);
        this.rootLayout = constraintLayout;
        constraintLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                Rect r = new Rect();
                SkiInputFragment.this.rootLayout.getWindowVisibleDisplayFrame(r);
                // The root view height minus the visible frame includes the status and navigation
                // bars as well as the keyboard. That is why systemBarHeight is subtracted below.
                int keyboardHeight = SkiInputFragment.this.rootLayout.getRootView().getHeight() - r.height();
                // The constraints are applied only when the height changes. applyTo triggers
                // another layout pass, which calls this listener again.
                if (keyboardHeight != SkiInputFragment.this.lastKeyboardHeight[0]) {
                    SkiInputFragment.this.lastKeyboardHeight[0] = keyboardHeight;
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(SkiInputFragment.this.rootLayout);
                    // A difference of up to 100 px above the bar heights counts as no keyboard.
                    // For example, with root 2400, visible 1500 and bars 63+126=189, the
                    // difference is 900, which is above 289, so the bottom margin is 711.
                    if (keyboardHeight > systemBarHeight + 100) {
                        // Side 4 is ConstraintSet.BOTTOM. The margin lifts the bottom bar above
                        // the keyboard.
                        constraintSet.setMargin(R.id.constraintLayout13, 4, keyboardHeight - systemBarHeight);
                    } else {
                        constraintSet.setMargin(R.id.constraintLayout13, 4, 0);
                    }
                    // Animates the margin change on the next layout.
                    TransitionManager.beginDelayedTransition(SkiInputFragment.this.rootLayout);
                    constraintSet.applyTo(SkiInputFragment.this.rootLayout);
                }
            }
        });
        this.placeholderTextView = (TextView) this.mView.findViewById(R.id.placeholderTextView);
        EditText editText = (EditText) this.mView.findViewById(R.id.contentEditText);
        this.contentEditText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                // While dictation runs, confirmText is not updated. Recognized text therefore
                // stays unconfirmed until reconize_stop copies the field, and the clear button can
                // strip it.
                if (!SkiInputFragment.this.voiceClass.speechInputNow) {
                    SkiInputFragment.this.confirmText = editable.toString();
                }
                // The placeholder and post button are re-evaluated on every edit, including text
                // set by dictation.
                SkiInputFragment.this.update_input(editable);
            }
        });
        this.contentImageView = (ImageView) this.mView.findViewById(R.id.contentImageView);
        Button button = (Button) this.mView.findViewById(R.id.inputCancelButton);
        this.inputCancelButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SkiInputFragment.this.getFragmentManager().popBackStack();
            }
        });
        this.inputMicText = (TextView) this.mView.findViewById(R.id.inputMicText);
        LinearLayout linearLayout = (LinearLayout) this.mView.findViewById(R.id.inputMicLayout);
        this.inputMicButton = linearLayout;
        linearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SkiInputFragment.this.inputMicAction();
            }
        });
        // Recognition restarts if voice input was on when the screen was last used.
        // update_voice_button writes this preference on every toggle.
        if (CommonClass.getDefaultBoolValueByKey(this.mActivity, "ski", "voice_input", false, false)) {
            reconize_start();
        } else {
            update_voice_button(false);
        }
        ImageButton imageButton = (ImageButton) this.mView.findViewById(R.id.inputClearButton);
        this.inputClearButton = imageButton;
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SkiInputFragment.this.inputClearAction();
            }
        });
        Button button2 = (Button) this.mView.findViewById(R.id.inputPostButton);
        this.inputPostButton = button2;
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("text", SkiInputFragment.this.contentEditText.getText().toString());
                resultIntent.putExtra("data_list", new Gson().toJson(SkiInputFragment.this.dataList));
                // The post is delivered as RESULT_OK to the target fragment. "data_list" is a JSON
                // array of at most one object with keys "type" ("image" or "video") and "content"
                // (the URI string).
                SkiInputFragment.this.getTargetFragment().onActivityResult(SkiInputFragment.this.getTargetRequestCode(), -1, resultIntent);
                SkiInputFragment.this.getFragmentManager().popBackStack();
            }
        });
        ImageButton imageButton2 = (ImageButton) this.mView.findViewById(R.id.inputCameraButton);
        this.inputCameraButton = imageButton2;
        imageButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (((Build.VERSION.SDK_INT < 29 && ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, "android.permission.READ_EXTERNAL_STORAGE") == 0 && ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, "android.permission.CAMERA") == 0) || ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, "android.permission.CAMERA") == 0)) {
                    // The millisecond timestamp only names the entry's title.
                    String str = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put("title", str);
                    // The capture writes into this new MediaStore entry. contentUri is the shared
                    // field that the photo and video callbacks and video playback read.
                    SkiInputFragment.this.contentUri = SkiInputFragment.this.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    intent.putExtra("output", SkiInputFragment.this.contentUri);
                    SkiInputFragment.this.photoResult.launch(intent);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(SkiInputFragment.this.getActivity());
                builder.setTitle(Build.VERSION.SDK_INT < 29
                        ? "\u6a29\u9650\u306e\u30ab\u30e1\u30e9\u3068\u30b9\u30c8\u30ec\u30fc\u30b8\u3092\u8a31\u53ef\u306b\u3057\u3066\u304f\u3060\u3055\u3044"
                        : "\u6a29\u9650\u306e\u30ab\u30e1\u30e9\u3092\u8a31\u53ef\u306b\u3057\u3066\u304f\u3060\u3055\u3044");
                builder.setPositiveButton("\u8a2d\u5b9a\u306b\u79fb\u52d5", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SkiInputFragment.this.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + SkiInputFragment.this.mActivity.getPackageName())));
                    }
                });
                builder.setNegativeButton("\u9589\u3058\u308b", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });
        ImageButton imageButton3 = (ImageButton) this.mView.findViewById(R.id.inputPictureButton);
        this.inputPictureButton = imageButton3;
        imageButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                SkiInputFragment.this.pickResult.launch(intent);
            }
        });
        ImageButton imageButton4 = (ImageButton) this.mView.findViewById(R.id.inputVideoButton);
        this.inputVideoButton = imageButton4;
        imageButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (((Build.VERSION.SDK_INT < 29 && ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, "android.permission.READ_EXTERNAL_STORAGE") == 0 && ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, "android.permission.CAMERA") == 0) || ActivityCompat.checkSelfPermission(SkiInputFragment.this.mActivity, "android.permission.CAMERA") == 0)) {
                    String str = String.valueOf(System.currentTimeMillis()) + ".mp4";
                    ContentValues values = new ContentValues();
                    values.put("title", str);
                    values.put("mime_type", "video/mp4");
                    SkiInputFragment.this.contentUri = SkiInputFragment.this.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
                    // Quality 0 requests low quality, and the duration limit is in seconds, so
                    // recordings stop at 15 seconds.
                    intent.putExtra("android.intent.extra.videoQuality", 0);
                    intent.putExtra("android.intent.extra.durationLimit", 15);
                    intent.putExtra("output", SkiInputFragment.this.contentUri);
                    SkiInputFragment.this.videoResult.launch(intent);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(SkiInputFragment.this.getActivity());
                builder.setTitle(Build.VERSION.SDK_INT < 29
                        ? "\u6a29\u9650\u306e\u30ab\u30e1\u30e9\u3068\u30b9\u30c8\u30ec\u30fc\u30b8\u3092\u8a31\u53ef\u306b\u3057\u3066\u304f\u3060\u3055\u3044"
                        : "\u6a29\u9650\u306e\u30ab\u30e1\u30e9\u3092\u8a31\u53ef\u306b\u3057\u3066\u304f\u3060\u3055\u3044");
                builder.setPositiveButton("\u8a2d\u5b9a\u306b\u79fb\u52d5", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SkiInputFragment.this.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + SkiInputFragment.this.mActivity.getPackageName())));
                    }
                });
                builder.setNegativeButton("\u9589\u3058\u308b", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });
        ImageButton imageButton5 = (ImageButton) this.mView.findViewById(R.id.inputImageDeleteButton);
        this.inputImageDeleteButton = imageButton5;
        imageButton5.setBackground(null);
        // 4 is View.INVISIBLE. The delete button appears only once update_imageView shows an
        // attachment.
        this.inputImageDeleteButton.setVisibility(4);
        this.inputImageDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SkiInputFragment.this.contentImageView.setImageBitmap(null);
                SkiInputFragment.this.inputImageDeleteButton.setVisibility(4);
                SkiInputFragment.this.dataList.clear();
                SkiInputFragment.this.update_post_button_status();
            }
        });
        ImageButton imageButton6 = (ImageButton) this.mView.findViewById(R.id.showContentButton);
        this.showContentButton = imageButton6;
        imageButton6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (SkiInputFragment.this.dataList.size() > 0) {
                    // Only the first entry is inspected. A video plays from contentUri, so this
                    // relies on videos coming only from the capture path, which sets it.
                    String type = (String) ((HashMap) SkiInputFragment.this.dataList.get(0)).get("type");
                    if (type.equals("image")) {
                        SkiInputFragment.this.popImageView();
                    } else if (type.equals("video")) {
                        SkiInputFragment skiInputFragment = SkiInputFragment.this;
                        skiInputFragment.mediaVideoPlayAction(skiInputFragment.contentUri, view);
                    }
                }
            }
        });
        update_post_button_status();
        return this.mView;
    }

    public void onButtonPressed(Uri uri) {
        OnFragmentInteractionListener onFragmentInteractionListener = this.mListener;
        if (onFragmentInteractionListener != null) {
            onFragmentInteractionListener.onFragmentInteraction(uri);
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
        if (editable.length() > 0) {
            this.placeholderTextView.setVisibility(4);
        } else {
            this.placeholderTextView.setVisibility(0);
        }
        update_post_button_status();
    }

    private void update_post_button_status() {
        // Posting needs text or an attachment. Otherwise the button is disabled and dimmed to 30%
        // alpha.
        if (this.contentEditText.length() > 0 || this.dataList.size() > 0) {
            this.inputPostButton.setEnabled(true);
            this.inputPostButton.setAlpha(1.0f);
            return;
        }
        this.inputPostButton.setEnabled(false);
        this.inputPostButton.setAlpha(0.3f);
    }

    private void update_imageView(Bitmap bitmap, boolean flag) {
        this.contentImageView.setImageBitmap(bitmap);
        if (flag) {
            this.showContentButton.setImageResource(R.drawable.play_icon);
        } else {
            this.showContentButton.setImageDrawable(null);
        }
        // Every attachment result makes the delete button visible, including a video whose
        // thumbnail came back null.
        this.inputImageDeleteButton.setVisibility(0);
    }

    private void popImageView() {
        final PopupWindow mPopupWindow = new PopupWindow(this.mActivity);
        RelativeLayout parent = new RelativeLayout(this.mActivity);
        GestureTransformableImageView imageView = new GestureTransformableImageView(this.mActivity, 5);
        imageView.setLimitScaleMin(1.0f);
        // The drawable is a BitmapDrawable because update_imageView sets it with setImageBitmap.
        // This runs only while an attachment is present.
        imageView.setImageBitmap(((BitmapDrawable) this.contentImageView.getDrawable()).getBitmap());
        parent.addView(imageView, new ViewGroup.LayoutParams(-1, -1));
        Button button = new Button(this.mActivity);
        button.setText("❌");
        button.setBackgroundResource(R.drawable.popup_close_button);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
        // Rules 10 and 11 are ALIGN_PARENT_TOP and ALIGN_PARENT_RIGHT, which place the close
        // button in the top-right corner.
        buttonLayoutParams.addRule(10);
        buttonLayoutParams.addRule(11);
        // Unit 1 is DIP. At density 3.0, 8 dp becomes 24 px and 40 dp becomes 120 px.
        int margin = (int) TypedValue.applyDimension(1, 8.0f, this.mActivity.getResources().getDisplayMetrics());
        buttonLayoutParams.setMargins(margin, margin, margin, margin);
        int buttonSize = (int) TypedValue.applyDimension(1, 40.0f, this.mActivity.getResources().getDisplayMetrics());
        buttonLayoutParams.height = buttonSize;
        buttonLayoutParams.width = buttonSize;
        parent.addView(button, buttonLayoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPopupWindow.dismiss();
            }
        });
        mPopupWindow.setContentView(parent);
        // -16777216 is opaque black (0xFF000000), behind the image.
        mPopupWindow.getContentView().setBackgroundColor(-16777216);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setWidth(-1);
        mPopupWindow.setHeight(-1);
        // Gravity 17 is CENTER. With width and height -1, the popup fills the window anchored at
        // R.id.container.
        mPopupWindow.showAtLocation((View) this.mActivity.findViewById(R.id.container), 17, 0, 0);
    }

    private void mediaVideoPlayAction(Uri uri, View view) {
        final PopupWindow popupWindow = new PopupWindow(this.mActivity);
        RelativeLayout parent = new RelativeLayout(this.mActivity);
        VideoView videoView = new VideoView(this.mActivity);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false does not mark the error as handled, so VideoView's own error
                // handling still runs.
                return false;
            }
        });
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        parent.addView(videoView, new ViewGroup.LayoutParams(-1, -1));
        Button button = new Button(this.mActivity);
        button.setText("❌");
        button.setBackgroundResource(R.drawable.popup_close_button);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
        buttonLayoutParams.addRule(10);
        buttonLayoutParams.addRule(11);
        int margin = (int) TypedValue.applyDimension(1, 8.0f, this.mActivity.getResources().getDisplayMetrics());
        buttonLayoutParams.setMargins(margin, margin, margin, margin);
        int buttonSize = (int) TypedValue.applyDimension(1, 40.0f, this.mActivity.getResources().getDisplayMetrics());
        buttonLayoutParams.height = buttonSize;
        buttonLayoutParams.width = buttonSize;
        parent.addView(button, buttonLayoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(parent);
        // -1 is opaque white, behind the video.
        popupWindow.getContentView().setBackgroundColor(-1);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(-1);
        popupWindow.setHeight(-1);
        popupWindow.showAtLocation((View) this.mActivity.findViewById(R.id.container), 17, 0, 0);
    }

    private void inputMicAction() {
        if (this.voiceClass.speechInputNow) {
            reconize_stop();
        } else if (this.voiceClass.validSpeechInput == 1) {
            reconize_start();
        } else if (ActivityCompat.checkSelfPermission(this.mActivity, "android.permission.RECORD_AUDIO") == 0) {
            this.voiceClass.validSpeechInput = 1;
            reconize_start();
        } else {
            // The result arrives in audioRequestPermissionsLauncher's callback, which starts
            // recognition on grant.
            this.audioRequestPermissionsLauncher.launch(new String[]{"android.permission.RECORD_AUDIO"});
        }
    }

    private void update_voice_button(boolean flag) {
        if (flag) {
            this.inputMicButton.setBackgroundResource(R.drawable.ski_button_voice_on);
            this.inputMicText.setVisibility(0);
        } else {
            this.inputMicButton.setBackgroundResource(R.drawable.ski_button_voice_off);
            this.inputMicText.setVisibility(8);
        }
        SharedPreferences preferences = this.mActivity.getSharedPreferences("ski", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("voice_input", flag);
        // commit writes synchronously, so the saved state is current before recognition starts or
        // stops.
        editor.commit();
    }

    private void inputClearAction() {
        // The first tap removes only the dictated text that is not yet confirmed. The next tap
        // clears everything. For example, with confirmText "abc" and field "abcdef", one tap
        // leaves "abc" and a second tap leaves "".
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
        // The flag is set before starting, so text changes from dictation do not overwrite
        // confirmText.
        this.voiceClass.speechInputNow = true;
        this.voiceClass.startRecognizering();
    }

    private void reconize_stop() {
        // The field is captured before stopping, so dictated text survives a later tap on the
        // clear button.
        this.confirmText = this.contentEditText.getText().toString();
        update_voice_button(false);
        this.voiceClass.speechInputNow = false;
        this.voiceClass.stopRecognizering(false);
    }

    public void voice_result_action(int state, String buffer, boolean confirmed, boolean reset) {
        if (reset) {
            // A reset drops only the partial tracking. The text already in the field stays and is
            // treated as fixed.
            this.voiceBuffer = "";
        } else if (!buffer.isEmpty()) {
            Editable editable = this.contentEditText.getText();
            // Partial results overwrite the previous partial at the end of the field. The last
            // voiceBuffer.length() characters are replaced by the new buffer. For example, with
            // "abc" plus the partial "he" shown as "abche", a partial "hello" replaces the
            // trailing 2 characters and gives "abchello". This depends on the tail of the field
            // still being the previous partial.
            editable.replace(editable.length() - this.voiceBuffer.length(), editable.length(), buffer);
            this.voiceBuffer = buffer;
            this.contentEditText.setText(editable);
        }
    }

    public void voice_result_action(int state, String buffer) {
        switch (state) {
            case 0:
                this.voiceClass.stopRecognizering(true);
                if (buffer != null && buffer.length() > 0) {
                    Editable editable = this.contentEditText.getText();
                    // The final result replaces the pending partial in the same way. voiceBuffer
                    // is then emptied, so the next partial is appended after this text instead of
                    // overwriting it.
                    editable.replace(editable.length() - this.voiceBuffer.length(), editable.length(), buffer);
                    this.voiceBuffer = "";
                    this.contentEditText.setText(editable);
                    return;
                }
                return;
            case 1:
                if (buffer != null && buffer.length() > 0) {
                    Editable editable2 = this.contentEditText.getText();
                    editable2.replace(editable2.length() - this.voiceBuffer.length(), editable2.length(), buffer);
                    this.voiceBuffer = buffer;
                    this.contentEditText.setText(editable2);
                    return;
                }
                return;
            case 2:
                // State 2 forgets the pending partial but keeps the text in the field.
                this.voiceBuffer = "";
                return;
            case 3:
                this.voiceBuffer = "";
                // State 3 replaces the whole field with the buffer in red and drops the pending
                // partial.
                this.contentEditText.setText(Html.fromHtml(String.format("<font color='red'>%s</color>", new Object[]{buffer})));
                return;
            default:
                return;
        }
    }
}
