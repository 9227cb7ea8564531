package melsara.android.chalk.mainlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J28 assistant tab, J29 voice screen, J30 rope game. */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    @After
    public void tearDown() {
        TestSupport.fresh();
    }

    @Test
    public void assistantButtonsOpenTheirScreens() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        activity.findViewById(R.id.assistantTab).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("アシスタント", activity.getTitle());

        activity.findViewById(R.id.skiImageButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof SkiMapFragment);
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkAssistantFragment);

        activity.findViewById(R.id.boardImageButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof OwnerThreadFragment);
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.vuliImageButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkVuliFragment);
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.game2ImageButton).performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(Game2Activity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("nowStage", 0));

        activity.findViewById(R.id.talkDeleteImageButton).performClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("緊急消去", shadowOf(delete).getTitle().toString());
        assertEquals(2, shadowOf(delete).getItems().length);
    }

    @Test
    public void voiceScreenShowsWhatWasHeardAndSaysItBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo recognizer = new ResolveInfo();  // the device's speech recognition service
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        activity.findViewById(R.id.assistantTab).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.vuliImageButton).performClick();
        ShadowLooper.idleMainLooper();

        // first use: the question about the recognition sound; いいえ keeps the ringer as it is
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("認識音"));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(app.getSharedPreferences("vuli", Context.MODE_PRIVATE).getBoolean("needs_notice_off", true));

        // a network error is shown and listening stops
        Button listen = activity.findViewById(R.id.listenButton);
        TextView result = activity.findViewById(R.id.resultTextView);
        listen.performClick();
        assertEquals("止める", listen.getText().toString());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        ShadowLooper.idleMainLooper();
        assertEquals("ネットワークエラー", result.getText().toString());
        assertEquals("話す", listen.getText().toString());

        // partial and final results are shown, the final one is said back, then it listens again
        listen.performClick();
        SpeechRecognizer heard = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(heard).triggerOnPartialResults(heard("こんに"));
        ShadowLooper.idleMainLooper();
        assertEquals("こんに", result.getText().toString());
        shadowOf(heard).triggerOnResults(heard("こんにちは"));
        ShadowLooper.idleMainLooper();
        assertEquals("こんにちは", result.getText().toString());
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);  // the engine is ready
        assertEquals("こんにちは", speech.getLastSpokenText());
        ShadowLooper.idleMainLooper();
        assertTrue(speech.isShutdown());
        assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer() != heard);
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());

        // the menu's setting: 止める silences the ringer while the screen is shown
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        shadowOf(activity).clickMenuItem(R.id.notice_off);
        TestSupport.dialog("音声認識の認識音").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkAssistantFragment);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }
}
