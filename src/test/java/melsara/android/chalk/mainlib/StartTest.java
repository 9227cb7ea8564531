/*
 * Simulates a returning user opening the app. It resets the server, seeds a saved session and
 * data, launches the activity, waits for the chat list to fill, checks the fragment and navigation
 * bar, then renders the window to a PNG.
 */
package melsara.android.chalk.mainlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): the stand-in servers, then the app launched as the launcher does, for the seeded
 * user 山田太郎 signed in earlier; the first screen goes to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void start() throws Exception {
        // Running this first lets requests left over from an earlier test answer now, not into
        // this one.
        TestSupport.fresh();
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        ListView talks = activity.findViewById(R.id.listView);
        // Talks arrive on background threads, so the main looper is idled and the row count polled
        // until two rows appear, failing after about ten seconds.
        TestSupport.waitFor(() -> talks.getChildCount() == 2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ChalkChatListFragment);
        assertEquals(View.VISIBLE, MainActivity.getBotomNavigation().getVisibility());
        assertEquals(2, MainActivity.getStampData().stampMap.get("1").size());  // kept from the login, as talks are
        save(activity.getWindow().getDecorView(), "start");
    }

    static void save(View root, String name) throws Exception {
        // The decor view must already be laid out, because its width and height size the bitmap.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots on the first run; its false result when the folder exists is
        // ignored.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        assertTrue(out.length() > 0);
    }
}
