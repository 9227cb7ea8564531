/*
 * Robolectric tests for the assistant tab: its buttons, the voice screen and the rope game. The
 * voice test registers a recognition service and grants the recording permission, then drives
 * Robolectric's SpeechRecognizer and TextToSpeech shadows by hand, firing errors, results and
 * engine start-up itself. The rope game runs as its own Game2Activity built from the intent
 * MainActivity starts. Its controller is kept in a field so tearDown can end it. letGo and fallOff
 * read the game view's private fields by reflection and tap once the character is where the test
 * wants it.
 */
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
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.DoublePredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import chalkshadow.ShadowDrawingSurfaceView;

/** Assistant tab, voice screen, rope game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawingSurfaceView.class)
public class AssistantTest {
    /**
     * Set by openGame and null in tests that do not open the game; tearDown takes it through
     * pause, stop and destroy.
     */
    private ActivityController<Game2Activity> game;

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    @After
    public void tearDown() {
        if (game != null) game.pause().stop().destroy();
        TestSupport.fresh();
    }

    @Test
    public void assistantButtonsOpenTheirScreens() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        // The tab swaps in the assistant screen; the title confirms it before each button is
        // tried.
        activity.findViewById(R.id.assistantTab).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("アシスタント", activity.getTitle());

        activity.findViewById(R.id.skiImageButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof SkiMapFragment);
        // Up navigation pops back to the assistant screen after each button, so the next button
        // can be found.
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
        // The game is a separate activity, so only its intent is checked: the class, and a
        // nowStage extra of 1 (0 would mean the extra is missing).
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(Game2Activity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("nowStage", 0));

        // The emergency delete button opens a titled list dialog with two choices; it is left
        // unanswered.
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
        // Registering a service for RecognitionService.SERVICE_INTERFACE makes a speech recognizer
        // available to the app under Robolectric.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        // Granted up front so no permission request interrupts the voice screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        activity.findViewById(R.id.assistantTab).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.vuliImageButton).performClick();
        ShadowLooper.idleMainLooper();

        // first use: the question about the recognition sound; いいえ keeps the ringer as it is
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // On first use the screen asks about the recognition sound.
        assertTrue(shadowOf(ask).getMessage().toString().contains("認識音"));
        // The answer is stored as needs_notice_off in the "vuli" preferences; reading it with a
        // default of true shows the key was really written as false.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(app.getSharedPreferences("vuli", Context.MODE_PRIVATE).getBoolean("needs_notice_off", true));

        // a network error is shown and listening stops
        Button listen = activity.findViewById(R.id.listenButton);
        TextView result = activity.findViewById(R.id.resultTextView);
        // While listening the button shows its stop label; the error below must return it to the
        // talk label.
        listen.performClick();
        assertEquals("止める", listen.getText().toString());
        // Fires ERROR_NETWORK on the latest recognizer as if the service had failed.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        ShadowLooper.idleMainLooper();
        assertEquals("ネットワークエラー", result.getText().toString());
        assertEquals("話す", listen.getText().toString());

        // partial and final results are shown, the final one is said back, then it listens again
        listen.performClick();
        SpeechRecognizer heard = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("ja-JP", shadowOf(heard).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A partial result without candidates must be ignored and not clear or change the text.
        shadowOf(heard).triggerOnPartialResults(new Bundle());  // no candidate yet
        shadowOf(heard).triggerOnPartialResults(heard("こんに"));
        ShadowLooper.idleMainLooper();
        assertEquals("こんに", result.getText().toString());
        shadowOf(heard).triggerOnResults(heard("こんにちは"));
        ShadowLooper.idleMainLooper();
        assertEquals("こんにちは", result.getText().toString());
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not start by itself; calling onInit with SUCCESS lets the text
        // waiting for it be spoken.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);  // the engine is ready
        assertEquals("こんにちは", speech.getLastSpokenText());
        ShadowLooper.idleMainLooper();
        // After speaking, that engine is shut down and a new recognizer is created and left alive,
        // so listening starts again.
        assertTrue(speech.isShutdown());
        assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer() != heard);
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        // heard again while still saying the last: that engine is shut down for the new one
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("はい"));
        // Keeps the engine started for this result; the two clicks stop and restart listening, and
        // the next result must shut this engine down.
        ShadowLooper.idleMainLooper();
        TextToSpeech saying = ShadowTextToSpeech.getLastTextToSpeechInstance();
        listen.performClick();
        listen.performClick();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("いいえ"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(saying).isShutdown());

        // the menu's setting: 止める silences the ringer while the screen is shown
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts from normal mode, and notification policy access is granted because Android
        // allows switching to silent only with it.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        shadowOf(activity).clickMenuItem(R.id.notice_off);
        TestSupport.dialog("音声認識の認識音").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Leaving the screen must put the ringer back to normal and destroy the recognizer.
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkAssistantFragment);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());

        // with the setting on, the screen silences the ringer once and restores it once, however often it listens
        activity.findViewById(R.id.vuliImageButton).performClick();
        // With the setting on, opening the screen silences the ringer at once.
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // The setting chosen again while already silent, and listening twice, must still end with
        // the normal ringer once the screen is left.
        shadowOf(activity).clickMenuItem(R.id.notice_off);  // 止める once more while silenced
        TestSupport.dialog("音声認識の認識音").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.listenButton).performClick();
        activity.findViewById(R.id.listenButton).performClick();
        activity.onSupportNavigateUp();
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // the repeating recognizer keeps listening at the end of speech until the final result is in
        VoiceClass repeating = new VoiceClass(activity, null, null, true);
        // Called directly on a new repeating instance, with no screen involved.
        repeating.startRecognizering();
        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(listening).triggerOnEndOfSpeech();
        // In repeating mode the end of speech alone keeps the recognizer alive; only the final
        // result destroys it, and a fresh one replaces it.
        assertFalse(shadowOf(listening).isDestroyed());
        shadowOf(listening).triggerOnResults(heard("はい"));
        assertTrue(shadowOf(listening).isDestroyed());
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    /**
     * Wraps one candidate in a bundle under RESULTS_RECOGNITION, the key recognition listeners
     * read results from.
     */
    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h640dp")
    public void ropeGameGoesFromStageToStageToTheClear() throws Exception {
        Game2Activity activity = openGame();
        TextView stage = activity.findViewById(R.id.stageTextView);
        TestSupport.waitFor(() -> "STAGE1".equals(stage.getText().toString()));
        // letGo taps only once the feet are past the threshold, so the jump lands on the goal and
        // the stage text moves on.
        letGo(activity, x -> x >= 285);  // over the goal on the right
        TestSupport.waitFor(() -> "STAGE2".equals(stage.getText().toString()));
        letGo(activity, x -> x <= 175);  // over the goal on the left
        ViewGroup home = activity.findViewById(R.id.home);
        // The clear picture is added to the home layout, so a child count above the one taken here
        // marks it.
        int views = home.getChildCount();
        TestSupport.waitFor(() -> home.getChildCount() > views);  // the clear picture
        TestSupport.dialog("ゲームクリアー").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h640dp")
    public void ropeGameFallingCostsALifeUntilGameOver() throws Exception {
        Game2Activity activity = openGame();
        TextView lives = activity.findViewById(R.id.remainTextView);
        // The lives text starts at ×2 and each fall lowers it by one, checked after every fall.
        TestSupport.waitFor(() -> "×2".equals(lives.getText().toString()));
        for (String left : new String[]{"×1", "×0"}) {
            fallOff(activity);
            TestSupport.waitFor(() -> left.equals(lives.getText().toString()));
        }
        // A fall with ×0 left ends the game; the game-over dialog's positive button restarts it
        // with lives back at ×2.
        fallOff(activity);
        TestSupport.dialog("ゲームオーバー").getButton(AlertDialog.BUTTON_POSITIVE).performClick();  // once more
        ShadowLooper.idleMainLooper();
        TestSupport.waitFor(() -> "×2".equals(lives.getText().toString()));

        // the info screen's end button closes the game too
        activity.findViewById(R.id.infoButton).performClick();
        // The info screen is built by hand from the started intent, and its result is handed back
        // to the game with receiveResult.
        Intent info = shadowOf(activity).getNextStartedActivity();
        Game2AboutActivity about = Robolectric.buildActivity(Game2AboutActivity.class, info).setup().get();
        about.findViewById(R.id.endButton).performClick();
        assertTrue(about.isFinishing());
        shadowOf(activity).receiveResult(info, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
        assertTrue(activity.isFinishing());
    }

    /** A new user opens the game from the assistant tab. */
    private Game2Activity openGame() {
        MainActivity activity = TestSupport.launch();
        activity.findViewById(R.id.assistantTab).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.game2ImageButton).performClick();
        // The started intent is passed on so the game gets its nowStage extra; setup runs create,
        // start and resume.
        game = Robolectric.buildActivity(Game2Activity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return game.get();
    }

    /** Watches the character swing on the rope and taps the screen when its feet are where wanted. */
    private static void letGo(Game2Activity activity, DoublePredicate feetAt) {
        // Child 0 of the home layout is the game view whose private fields are read below.
        View stage = ((ViewGroup) activity.findViewById(R.id.home)).getChildAt(0);
        TestSupport.waitFor(() -> {
            // Read again on every poll: the character must exist and hold a rope (touchRope not
            // null), then the test gets the centre x of its rect.
            Object caractor = field(stage, "caractor");
            return caractor != null && field(caractor, "touchRope") != null
                    && feetAt.test(((RectF) field(caractor, "rect")).centerX());
        });
        // A down and an up at the same time and point make one tap on the game view.
        long now = SystemClock.uptimeMillis();
        stage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 300, 0));
        stage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 240, 300, 0));
    }

    /**
     * Lets go over the gap, then waits for the view's deadFlag so the fall has registered before
     * lives are checked.
     */
    private static void fallOff(Game2Activity activity) {
        letGo(activity, x -> x <= 225);  // over the gap
        View stage = ((ViewGroup) activity.findViewById(R.id.home)).getChildAt(0);
        TestSupport.waitFor(() -> (Boolean) field(stage, "deadFlag"));
    }

    /**
     * Looks only at fields declared on the object's own class, not on its superclasses; a missing
     * field fails the test with an AssertionError.
     */
    private static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
