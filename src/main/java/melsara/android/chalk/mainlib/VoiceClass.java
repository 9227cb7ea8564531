/*
 * Drives speech recognition and text-to-speech for one activity, and reports recognized text back
 * to an object chosen by the caller through reflection. Recognition results and end-of-speech
 * events go through do_action. It looks up a public method named resultAction on the target that
 * takes (int, String, boolean, boolean), then calls it on the UI thread with resultMode, the text,
 * a partial flag and an end flag. startSpeaking creates a new engine and speaks once that engine
 * has initialized. When the utterance finishes, utterance_done releases the engine and plays a
 * short cue sound, and the cue's playback marker then either restarts recognition or sends an end
 * event. The public flags are shared state read by these callbacks, and no text is forwarded
 * unless speechInputNow is set.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/* ---------------------------------------------------- */

public class VoiceClass {
	/**
	 * Used as the context for the recognizer, the TTS engine and the resources, and as the target
	 * of runOnUiThread for every reflective callback.
	 */
	private Activity mActivity;

	public SpeechRecognizer voiceSpeechRecognizer = null;
	public Intent speechIntent = null;
	public TextToSpeech textToSpeech = null;

	public boolean speechInputNow = false;
	public boolean speechOutputNow = false;

	/**
	 * Cleared when recognition or speech output proves unusable; a result that arrives during
	 * speech output sets speechInputWait only when both flags are true.
	 */
	public boolean validSpeechInput;
	public boolean validSpeechOutput;
	/**
	 * Read by the cue sound's marker callback: when it is true, that callback restarts recognition
	 * instead of sending an end event.
	 */
	public boolean speechInputWait = false;

	/**
	 * Passed unchanged as the first argument of every callback made to the target.
	 */
	public int resultMode = 0;

	/**
	 * A null target turns every do_action call into a no-op.
	 */
	private Object targert = null;
	private String resultAction = null;
	/**
	 * When true, the recognizer is rebuilt after every final result and after every error.
	 */
	private boolean repeat = false;

	public VoiceClass(Activity activity, Object _targert, String _resultAction,
			boolean _repeat) {
		mActivity = activity;
		targert = _targert;
		resultAction = _resultAction;
		repeat = _repeat;
	};

	/* ---------------------------------------------------- */
	// 音声処理系
	/* ---------------------------------------------------- */

	public void startRecognizering() {
		// Without a recognition service, only validSpeechInput is cleared and no recognizer is
		// created.
		if (!SpeechRecognizer.isRecognitionAvailable(mActivity)) {
			validSpeechInput = false;
			return;
		}

		voiceSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity);

		// Must run after createSpeechRecognizer and before startListening, because setRecording
		// attaches its listener to the recognizer just created.
		setRecording();

		speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		speechIntent
				.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mActivity.getPackageName());
		// Turning on partial results makes onPartialResults fire, which forwards interim text with
		// the partial flag set to true.
		speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
		voiceSpeechRecognizer.startListening(speechIntent);
	};

	public void stopRecognizering() {
		// Does nothing when no recognizer exists; otherwise it stops, releases and nulls the
		// recognizer so that startRecognizering can build a fresh one.
		if (voiceSpeechRecognizer != null) {
			voiceSpeechRecognizer.stopListening();
			voiceSpeechRecognizer.destroy();
			voiceSpeechRecognizer = null;
		}
	};

	/**
	 * Requires voiceSpeechRecognizer to be non-null, since the listener is attached to it
	 * directly.
	 */
	public void setRecording() {
		RecognitionListener listener = new RecognitionListener() {
			@Override
			public void onBeginningOfSpeech() {
			};

			@Override
			public void onBufferReceived(byte[] buffer) {
			};

			@Override
			public void onEndOfSpeech() {
				// Reports end of speech to the target as (resultMode, null, false, true),
				// independent of any result text.
				end_speech();

			};

			@Override
			public void onError(int error) {
				// Every listed error is logged by name except ERROR_NO_MATCH, which is silent;
				// codes not listed fall through unlogged.
				switch (error) {
				case SpeechRecognizer.ERROR_AUDIO:
					CommonClass.log("ERROR_AUDIO");
					break;
				case SpeechRecognizer.ERROR_CLIENT:
					CommonClass.log("ERROR_CLIENT");
					break;
				case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
					CommonClass.log("ERROR_INSUFFICIENT_PERMISSIONS");
					break;
				case SpeechRecognizer.ERROR_NETWORK:
					CommonClass.log("ERROR_NETWORK");
					break;
				case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
					CommonClass.log("ERROR_NETWORK_TIMEOUT");
					break;
				case SpeechRecognizer.ERROR_NO_MATCH:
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
				// Any error, including no match, rebuilds the recognizer and listens again in
				// repeat mode.
				if (repeat) {
					stopRecognizering();
					startRecognizering();
				}
			};

			@Override
			public void onEvent(int eventType, Bundle params) {
				CommonClass.log("onEvent");
			};

			@Override
			public void onPartialResults(Bundle partialResults) {
				result_check(partialResults,true);	
			};

			@Override
			public void onReadyForSpeech(Bundle params) {
			};

			@Override
			public void onResults(Bundle results) {
				result_check(results,false);
				// A recognizer session ends after one utterance, so repeat mode destroys it and
				// builds a fresh one once its final result is in.
				if (repeat) {
					stopRecognizering();
					startRecognizering();
				}
			};

			@Override
			public void onRmsChanged(float rmsdB) {
			};
		};

		voiceSpeechRecognizer.setRecognitionListener(listener);
	};

	@SuppressWarnings("unchecked")
	private void end_speech() {
		// Null text together with a true end flag tells the target that the speaker stopped.
		do_action(targert, resultAction, new Class[] { int.class, String.class, boolean.class, boolean.class },
			new Object[] { resultMode, null, false, true });
	};

	@SuppressWarnings("unchecked")
	private void result_check(Bundle bundle, boolean partial) {
		ArrayList<String> recData;

		recData = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// Only the first candidate is forwarded, and only while speechInputNow is set and there is
		// one.
		if (speechInputNow && recData != null && !recData.isEmpty()) {
			Log.v("tag", String.format("recData=%s", recData.get(0)));
			do_action(targert, resultAction,
					new Class[] { int.class, String.class, boolean.class, boolean.class },
					new Object[] { resultMode, recData.get(0), partial, false });
		}
		// A result that arrives while speech output is still running marks that recognition should
		// resume after the cue sound.
		if ((validSpeechInput) && (validSpeechOutput)) {
			if (speechOutputNow) {
				speechInputWait = true;
			}
		}

	};

	@SuppressWarnings("unchecked")
	private void do_action(final Object target, final String action, final Class params[],
			final Object values[]) {
		
		if (target == null) {
			return;
		}
		
		Runnable runnable = new Runnable() {
            public void run() {
				try {
					Method mth;
					// Only arities 0 to 4 are handled; an array of any other length matches no
					// case and nothing is called.
					switch (params.length) {
						case 4:
							mth = target.getClass().getMethod(action, params[0],
									params[1], params[2],params[3]);
							mth.invoke(target, values[0], values[1], values[2],values[3]);
							break;
						case 3:
							mth = target.getClass().getMethod(action, params[0],
									params[1], params[2]);
							mth.invoke(target, values[0], values[1], values[2]);
							break;
						case 2:
							mth = target.getClass().getMethod(action, params[0],
									params[1]);
							mth.invoke(target, values[0], values[1]);
							break;
						case 1:
							mth = target.getClass().getMethod(action, params[0]);
							mth.invoke(target, values[0]);
							break;
						case 0:
							mth = target.getClass().getMethod(action);
							mth.invoke(target);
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
		};
		// Posting to the UI thread lets the target touch views even when the callback comes from
		// another thread.
		mActivity.runOnUiThread(runnable);
	};

	public void startSpeaking(final Locale locale, final String message) {
		// Each call creates a new engine and replaces textToSpeech; the message is spoken only
		// after initialization succeeds asynchronously and the locale can be used.
		textToSpeech = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				CommonClass.log("onInit");
				if (TextToSpeech.SUCCESS == status) {
					int result = textToSpeech.setLanguage(locale);
					// Missing language data or an unsupported language disables output, and the
					// message is never spoken.
					if ((TextToSpeech.LANG_MISSING_DATA == result)
							|| (TextToSpeech.LANG_NOT_SUPPORTED == result)) {
						validSpeechOutput = false;
					} else {
						// 喋るのが終了した時の処理を設定
						if(textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {				
							@Override
							public void onDone(String utteranceId) {
								CommonClass.log("onDone");
                                utterance_done();
							}
							
							@Override
							public void onError(String utteranceId) {
								CommonClass.log("onError");
							}
							
							@Override
							public void onStart(String utteranceId) {
								CommonClass.log("onStart");
							}
						})!=TextToSpeech.SUCCESS){
							// A failed listener registration clears validSpeechOutput, but
							// speaking still goes ahead below.
							validSpeechOutput = false;
						}
						HashMap<String, String> myHashRender = new HashMap<String, String>();
						myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "chalk");
						
						// QUEUE_FLUSH drops anything queued, and the utterance id is what makes
						// the progress listener report onDone for this message.
						textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null,"chalk");
					}
				} else {
					validSpeechOutput = false;
				}
			}
		});		
	};

	public void utterance_done() {
		// Releases the engine and starts the cue sound first, then clears both output flags.
		stopSpeaking();
		play_system_sound();
		speechInputWait = false;
		speechOutputNow = false;
		
		
	}
	
	public void stopSpeaking() {
		// Does nothing when no engine exists; otherwise it stops, shuts down and nulls the engine.
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
			textToSpeech = null;
		}
	};

	public void play_system_sound() {
		// Streams a raw resource as 16-bit mono PCM at 32000 Hz on the notification stream; the
		// marker listener decides what happens after the cue.
		int bufSize;
		AudioTrack aTrack;
		byte[] b;
		int resId;
		InputStream is;
		int streamLen;
		int mPosition = 0;

		try {
			resId = R.raw.jbl_begin;
			is = mActivity.getResources().openRawResource(resId);
			// Takes available() as the full resource length and fills the buffer with a single
			// read.
			streamLen = is.available();
			b = new byte[streamLen];
			is.read(b);
			is.close();
			bufSize = AudioTrack.getMinBufferSize(32000, AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT);
			// The marker is counted in frames but is set to bufSize, a size in bytes; at 2 bytes
			// per mono 16-bit frame it fires after 2 × bufSize bytes of data, so a clip shorter
			// than that never reaches it.
			mPosition = bufSize;
			aTrack = new AudioTrack(AudioManager.STREAM_NOTIFICATION, 32000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize,
					AudioTrack.MODE_STREAM);
			// Notification の設定
			aTrack.setNotificationMarkerPosition(mPosition);
			// リスナーの登録
			AudioTrack.OnPlaybackPositionUpdateListener listener = new AudioTrack.OnPlaybackPositionUpdateListener()
			{
				@Override
				public void onMarkerReached(AudioTrack track)
				{
					// Speech output is over once the cue plays; either listening resumes for the
					// pending input or the target receives the same end event that end_speech
					// sends.
					speechOutputNow = false;
					if (speechInputWait) {
						startRecognizering();
					} else {
						do_action(targert, resultAction,
								new Class[] { int.class, String.class,boolean.class, boolean.class },
								new Object[] { resultMode, null, false, true });
					}
				}

				@Override
				public void onPeriodicNotification(AudioTrack track)
				{
				}
			};
			aTrack.setPlaybackPositionUpdateListener(listener);
			// play() comes before write so that, in stream mode, data is rendered as soon as write
			// queues it.
			aTrack.play();
			// 先頭44バイトのwavヘッダを飛ばして書き込み
			aTrack.write(b, 44, streamLen - 44);
		} catch (IOException e) {
			e.printStackTrace();
		}
	};

}
