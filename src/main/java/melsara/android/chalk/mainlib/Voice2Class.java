/*
 * Wraps Android speech recognition and text-to-speech for one activity and reports each outcome to
 * a caller-supplied target object by calling, through reflection on the UI thread, its public
 * method named resultAction with an int code and a String. Recognition runs through
 * startRecognizering, which builds a recognizer, attaches the listener from setRecording and
 * starts listening; final results, partial results and network errors then pass through
 * result_check or reconize_network_error into do_action. Speaking builds a fresh TextToSpeech
 * engine for each call and reports FINISH_SPEECH when the utterance completes. The remaining
 * methods ask for notification-policy access and switch the ringer to silent, storing the user's
 * choice in shared preferences and the saved ringer mode in a static field of MainActivity. The
 * flags reconizeRestart, validSpeechOutput, allowNoticeOff and settingNoticeOff are shared between
 * these paths and their callbacks.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * One instance serves one activity across many sessions, since the recognizer and the speech
 * engine fields are replaced on each start rather than reused.
 */
public class Voice2Class {
    private Activity mActivity;
    /**
     * Used as the recognition language and as the default for startSpeaking(String); when null,
     * the language extra is put as null.
     */
    public Locale locale;

    public SpeechRecognizer voiceSpeechRecognizer;
    public Intent speechIntent;
    public TextToSpeech textToSpeech;
    /**
     * Set true on every start and overwritten by stopRecognizering; the ERROR_CLIENT and
     * ERROR_NO_MATCH handlers read it to decide between freeing the recognizer and listening
     * again.
     */
    private boolean reconizeRestart;
    public boolean speechInputNow, speechOutputNow;
    private boolean allowNoticeOff, settingNoticeOff;
    /**
     * Hold the VALID_* values. validSpeechInput is only set here, to NONE, when no recognition
     * service exists; validSpeechOutput becomes OK after the speech engine initializes and NG when
     * the engine, language or listener setup fails.
     */
    public int validSpeechInput, validSpeechOutput;

    /**
     * The target receives every callback; when it is null, do_action drops all results, errors and
     * finish notices.
     */
    private Object targert;
    private String resultAction;

    /**
     * First argument of the target method: 0 final text, 1 partial text, 2 speaking finished with
     * a null text, 3 network error with a message.
     */
    public final static int RESULT_RECONIZE=0;
    public final static int PERTICAL_RECONIZE=1;
    public final static int FINISH_SPEECH=2;
    public final static int RECONIZE_ERROR=3;

    /**
     * Instance constants, so they are read through an instance, not the class.
     */
    public final int VALID_SPEECH_INPUT_NONE = 0;
    public final int VALID_SPEECH_INPUT_OK = 1;
    public final int VALID_SPEECH_INPUT_NG = 2;
    public final int VALID_SPEECH_OUTPUT_NONE = 0;
    public final int VALID_SPEECH_OUTPUT_OK = 1;
    public final int VALID_SPEECH_OUTPUT_NG = 2;


    /**
     * Only stores the references; nothing listens or speaks until a start method is called, and
     * locale should be set before that to choose the language.
     */
    public Voice2Class(Activity activity, Object thisObject, String resultAction) {
        this.mActivity = activity;
        this.targert = thisObject;
        this.resultAction = resultAction;
    }

    /**
     * Without a recognition service it records NONE and returns, so the target gets no callbacks.
     * Otherwise any previous recognizer is destroyed before a new one is made, so a restart never
     * leaves two listening.
     */
    public void startRecognizering(){
        if(!SpeechRecognizer.isRecognitionAvailable(mActivity)){
            validSpeechInput = VALID_SPEECH_INPUT_NONE;
        }
        else {
            if (voiceSpeechRecognizer != null) {
                voiceSpeechRecognizer.destroy();
            }
            voiceSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity);
            // The listener has to be attached before startListening, and setRecording needs the
            // recognizer that was just created.
            setRecording();

            // With this true, a no-match error rebuilds the recognizer and listens again, until
            // stopRecognizering(false) is called.
            reconizeRestart = true;

            speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mActivity.getPackageName());
            // Enables onPartialResults, which forwards text with the PERTICAL_RECONIZE code.
            speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale != null ? locale.toLanguageTag() : null);
            voiceSpeechRecognizer.startListening(speechIntent);
        }
    }

    /**
     * The flag is stored before destroying so error callbacks see the new value. With true, a
     * fresh recognizer is started, which sets the flag back to true; if no recognizer exists,
     * nothing is started even with true.
     */
    public void stopRecognizering(boolean recognizerRestart){
        reconizeRestart=recognizerRestart;
        if(voiceSpeechRecognizer != null) {
            voiceSpeechRecognizer.destroy();
            voiceSpeechRecognizer = null;
            if (recognizerRestart)
                startRecognizering();
        }
    }

    /**
     * Requires voiceSpeechRecognizer to be non-null. Only errors, final results and partial
     * results are acted on; the other callbacks are empty.
     */
    public void setRecording() {
        /* リスナーのセット */
        voiceSpeechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float v) {
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int errorCode) {
                // Most error codes are only logged and leave the recognizer as it is.
                switch (errorCode) {
                    case SpeechRecognizer.ERROR_AUDIO:
                        CommonClass.log("ERROR_AUDIO");
                        break;
                    case SpeechRecognizer.ERROR_CLIENT:
                        CommonClass.log("ERROR_CLIENT");
                        // With restarts turned off, a client error frees the recognizer; with
                        // restarts on, it is kept.
                        if (!reconizeRestart && voiceSpeechRecognizer != null) {
                            voiceSpeechRecognizer.destroy();
                            voiceSpeechRecognizer = null;
                        }
                        break;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        CommonClass.log("ERROR_INSUFFICIENT_PERMISSIONS");
                        break;
                    case SpeechRecognizer.ERROR_NETWORK:
                        // Network errors reach the target as RECONIZE_ERROR only while speech
                        // output is not OK, so once a speech engine has initialized successfully
                        // they are dropped.
                        if(validSpeechOutput != VALID_SPEECH_OUTPUT_OK)
                            reconize_network_error("ネットワークエラー");
                        break;
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        CommonClass.log("ERROR_NETWORK_TIMEOUT");
                        if(validSpeechOutput != VALID_SPEECH_OUTPUT_OK)
                            reconize_network_error("ネットワークタイムアウトエラー");
                        break;
                    case SpeechRecognizer.ERROR_NO_MATCH:
                        // Example: with reconizeRestart true, a no-match destroys the recognizer
                        // and startRecognizering listens again; with false it is only destroyed.
                        if(validSpeechOutput != VALID_SPEECH_OUTPUT_OK)
                            stopRecognizering(reconizeRestart);
                        break;
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                        CommonClass.log("ERROR_RECOGNIZER_BUSY");
                        break;
                    case SpeechRecognizer.ERROR_SERVER:
                        CommonClass.log("ERROR_SERVER");
                        break;
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        CommonClass.log("ERROR_SPEECH_TIMEOUT");
                        break;
                }
            }

            @Override
            public void onResults(Bundle bundle) {
                result_check(bundle,RESULT_RECONIZE);
            }

            @Override
            public void onPartialResults(Bundle bundle) {
                result_check(bundle,PERTICAL_RECONIZE);
            }

            @Override
            public void onEvent(int i, Bundle bundle) {
            }
        });
    }

    /**
     * The message goes to the target as the String argument beside the RECONIZE_ERROR code.
     */
    private void reconize_network_error(String errorMessage){
        do_action(targert,resultAction,new Class[]{Integer.TYPE,String.class},new Object[]{RECONIZE_ERROR,errorMessage});
    }

    private void result_check(Bundle bundle,int resultMode){
        // Only the first candidate is forwarded, both to the log and to the target; a bundle
        // without candidates forwards nothing.
        ArrayList<String> data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (data == null || data.isEmpty()) {
            return;
        }
        Log.v("tag", String.format("recData=%s", data.get(0)));
        // resultMode tells the target whether this text is final or partial.
        do_action(targert,resultAction,new Class[]{Integer.TYPE,String.class},new Object[]{resultMode,data.get(0)});
    }

    // 結果通知先のメソッドをUIスレッドでリフレクション呼び出しする
    private void do_action(final Object target, final String resultAction, final Class args[], final Object values[]){
        // A null target means every callback is skipped without error.
        if(target != null){
            // Posting to the UI thread lets the target update views whichever thread the
            // recognizer or speech-engine callback ran on.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The parameter count picks the getMethod overload; getMethod finds public
                        // methods, inherited ones included. Every call in this class passes two
                        // types, int and String.
                        switch (args.length) {
                            case 0:
                                target.getClass().getMethod(resultAction).invoke(target);
                                break;
                            case 1:
                                target.getClass().getMethod(resultAction, args[0]).invoke(target, values[0]);
                                break;
                            case 2:
                                target.getClass().getMethod(resultAction, args[0], args[1]).invoke(target, values[0], values[1]);
                                break;
                            case 3:
                                target.getClass().getMethod(resultAction, args[0], args[1], args[2]).invoke(target, values[0], values[1], values[2]);
                                break;
                        }
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void startSpeaking(String text) {
        // Speaks with the locale field, which may be null.
        startSpeaking(locale, text);
    }

    /**
     * The engine binds asynchronously and the text is spoken from onInit, so a second call before
     * initialization finishes shuts the earlier engine down and only the later text is spoken. The
     * locale parameter shadows the field.
     */
    public void startSpeaking(final Locale locale, final String text) {
        // An engine still speaking the previous text is shut down first, so only one is bound.
        stopSpeaking();
        /* テキスト読み上げ属性の設定 */
        textToSpeech = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() { // インナークラス
            @Override
            public void onInit(int status) {
                if(status == TextToSpeech.SUCCESS) {
                    // Set to OK before the language check; the unsupported-language branch then
                    // overrides it with NG but still speaks.
                    validSpeechOutput=VALID_SPEECH_OUTPUT_OK;
                    int result = textToSpeech.setLanguage(locale);
                    if(result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        // The progress listener must be in place before speak, or onDone would
                        // never call utterance_done.
                        if(textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override            public void onError(String arg0) {
                                CommonClass.log("textToSpeech:onError");
                            }
                            @Override            public void onDone(String arg0) {
                                utterance_done();            }
                            @Override            public void onStart(String arg0) {
                            }
                        }) != TextToSpeech.SUCCESS){
                            validSpeechOutput=VALID_SPEECH_OUTPUT_NG;
                        }
                        else {
                            HashMap<String, String> params = new HashMap<>();
                            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "chalk");
                            // Tags are stripped non-greedily before speaking, e.g. "<b>Hi</b>
                            // there" becomes "Hi there". The utterance id makes progress callbacks
                            // fire, and QUEUE_FLUSH drops anything still queued.
                            textToSpeech.speak(text.replaceAll("<.+?>",""), TextToSpeech.QUEUE_FLUSH, null, "chalk");
                        }
                    }
                    else {
                        // 言語が使えない場合も読み上げを試みる
                        validSpeechOutput=VALID_SPEECH_OUTPUT_NG;
                        // Same speaking path with the default language; this listener also tracks
                        // speechOutputNow from start to done or error.
                        if(textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override            public void onError(String arg0) {
                                CommonClass.log("textToSpeech:onError");
                                speechOutputNow=false;
                            }
                            @Override            public void onDone(String arg0) {
                                speechOutputNow=false;
                                utterance_done();            }
                            @Override            public void onStart(String arg0) {
                                speechOutputNow=true;
                            }
                        }) != TextToSpeech.SUCCESS){
                            validSpeechOutput=VALID_SPEECH_OUTPUT_NG;
                        }
                        else {
                            HashMap<String, String> params = new HashMap<>();
                            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "chalk");
                            textToSpeech.speak(text.replaceAll("<.+?>",""), TextToSpeech.QUEUE_FLUSH, null, "chalk");
                        }
                    }
                } else {
                    // On init failure nothing is spoken and no FINISH_SPEECH is reported.
                    validSpeechOutput=VALID_SPEECH_OUTPUT_NG;
                }
            }
        });
    }

    /**
     * Runs on the engine's callback thread; the engine is shut down first, then FINISH_SPEECH with
     * a null text is delivered on the UI thread.
     */
    public void utterance_done(){
        stopSpeaking();
        do_action(targert,resultAction,new Class[]{Integer.TYPE,String.class},new Object[]{FINISH_SPEECH,null});
    }

    // テキスト読み上げエンジンを閉じる
    public void stopSpeaking(){
        // The null check makes repeated calls harmless; stop ends playback before shutdown
        // releases the engine, and nulling the field lets the next startSpeaking create a fresh
        // one.
        if(textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    // サイレントモード・マナーモード
    public void request_notice_off2() {
        // Offers three choices: silence the ringer, leave it to the system settings, or cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("音声認識の認識音");
        builder.setMessage("「止めない」はAndroidの設定に従います");
        builder.setPositiveButton("止める",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NotificationManager nm = (NotificationManager)mActivity.getSystemService(mActivity.NOTIFICATION_SERVICE);
                        //アプリ強制設定
                        if (nm.isNotificationPolicyAccessGranted()) {
                            allowNoticeOff=true;
                            settingNoticeOff=true;

                            set_needs_notice_off(true);
                            notice_stop(true);
                        }
                        else {
                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            mActivity.startActivity(intent);
                            allowNoticeOff=true;
                            settingNoticeOff=true;
                        }
                    }
                });
        builder.setNegativeButton("止めない",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores false and restores a saved ringer mode; notice_stop does this
                        // only while allowNoticeOff is true.
                        set_needs_notice_off(false);
                        notice_stop(false);
                    }
                });
        // A null listener means the neutral button just dismisses the dialog.
        builder.setNeutralButton("キャンセル", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * The preference defaults to true, so with nothing stored the user is asked. Cases: wanted and
     * allowed rechecks access and drops the permission flag if it was revoked; wanted but not
     * allowed asks again; not wanted stores false and restores the ringer.
     */
    public void resume_set(){
        SharedPreferences pref = mActivity.getSharedPreferences("vuli", MainActivity.MODE_PRIVATE);
        boolean needsNoticeOff = pref.getBoolean("needs_notice_off", true);
        if(needsNoticeOff){
            if(allowNoticeOff) {
                NotificationManager nm = (NotificationManager)mActivity.getSystemService(mActivity.NOTIFICATION_SERVICE);
                //アプリ強制設定
                if (!nm.isNotificationPolicyAccessGranted()) {
                    allowNoticeOff=false;
                }
            }
            else
                request_notice_off();
        }
        else {
            set_needs_notice_off(false);
            notice_stop(false);
        }
    }

    // サイレントモード・マナーモード
    public void request_notice_off() {
        // Without access, the dialog explains and offers the settings page; with access, the
        // choice is stored and the ringer silenced immediately.
        NotificationManager nm = (NotificationManager)mActivity.getSystemService(mActivity.NOTIFICATION_SERVICE);
        //アプリ強制設定
        if (!nm.isNotificationPolicyAccessGranted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("音声認識の認識音を止めたい場合は、設定画面で「"+ MainActivity.getApplicationName()+"」を選んで、サイレントモードを許可にしてください。この設定は後からでも右上のメニューから変更できます");
            builder.setPositiveButton("設定を開く",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 設定画面を開く
                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            mActivity.startActivity(intent);
                            // allowNoticeOff is left unchanged here, so notice_stop does nothing
                            // until a later path sets it.
                            settingNoticeOff=true;
                            set_needs_notice_off(true);
                        }
                    });
            builder.setNegativeButton("いいえ",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settingNoticeOff=false;
                            set_needs_notice_off(false);
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else {
            // Access is already granted, so every flag is set and the ringer silenced in the same
            // step.
            allowNoticeOff=true;
            settingNoticeOff=true;
            set_needs_notice_off(true);
            notice_stop(true);
        }
    }

    /**
     * apply writes in the background; resume_set reads this key on the next resume.
     */
    public void set_needs_notice_off(boolean noticeOff){
        SharedPreferences pref = mActivity.getSharedPreferences("vuli", MainActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("needs_notice_off",noticeOff);
        editor.apply();
    }

    public void notice_stop(boolean IsStop) {
        // Nothing changes unless notification-policy access was recorded as allowed.
        if(allowNoticeOff) {
            AudioManager am = (AudioManager) mActivity.getSystemService(mActivity.AUDIO_SERVICE);
            if (IsStop) {
                // Silencing also needs the user to have chosen it in one of the dialogs.
                if (settingNoticeOff) {
                    // The mode is kept in a static field on MainActivity so it can be restored
                    // later; while one is kept, the ringer is already silenced by this app.
                    if (MainActivity.audioRingMode < 0)
                        MainActivity.audioRingMode = am.getRingerMode();
                    // A saved silent mode is stored as vibrate: if the ringer was SILENT, VIBRATE
                    // is saved, and a later restore sets VIBRATE.
                    if(MainActivity.audioRingMode == AudioManager.RINGER_MODE_SILENT)
                        MainActivity.audioRingMode = AudioManager.RINGER_MODE_VIBRATE;
                    am.setRingerMode(AudioManager.RINGER_MODE_SILENT);    // サイレントモード
                }
            } else {
                // Restores only when a mode was saved, then resets it to -1 so a second restore
                // does nothing and the next silence captures the current mode afresh.
                if (MainActivity.audioRingMode >= 0) {
                    am.setRingerMode(MainActivity.audioRingMode);    // 元のモードに戻す
                    MainActivity.audioRingMode = -1;
                }
            }
        }
    }

}
