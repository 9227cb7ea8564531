package melsara.android.chalk.mainlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
