/*
 * Robolectric tests for the board screens: a talk's thread, posting to it with pictures or a
 * movie, the owner board and the timeline. They run with native graphics on a very tall screen so
 * that every row can be laid out and checked. The helpers poll with the main looper running, find
 * dialogs by title or message among all dialogs shown, and open screens from the first talk. Other
 * apps are imitated by giving the content resolver the image bytes to read and by handing results
 * back through receiveResult. Besides the screens, each test checks the server's JSON with a
 * user's session, so both what is shown and what was stored are checked.
 */
package melsara.android.chalk.mainlib;

import static melsara.android.chalk.mainlib.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import chalkstub.ChalkServer;

/** Board thread, posting to a board, owner board, timeline board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp")
public class BoardTest {
    /**
     * The server from fresh(); tests read its URL, query its JSON with a session and make it
     * refuse chosen requests.
     */
    private ChalkServer server;

    @Before
    public void setUp() {
        server = TestSupport.fresh();
    }

    @After
    public void tearDown() {
        TestSupport.fresh();
    }

    /** Like TestSupport.waitFor, letting the clock run so that the lists lay out their rows. */
    private static void waitFor(BooleanSupplier condition) {
        // Advances the main looper by 20 ms on each poll, so delayed posts and layout passes run
        // between checks.
        TestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /**
     * The showing dialog with that title or message. Not always the latest shown: a progress dialog that the app
     * shows and dismisses again at once may come up after the answer to the request it stood for.
     */
    private static AlertDialog showing(String text) {
        // Looks through every dialog shown so far, skipping those no longer showing, and matches
        // the title or the message; null when none fits.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) return (AlertDialog) d;
        }
        return null;
    }

    /** Answers the dialog showing that title or message with its button (AlertDialog.BUTTON_...). */
    private static void answer(String text, int button) {
        waitFor(() -> showing(text) != null);
        // Looked up again after the wait, because the wait only returns whether one was found.
        showing(text).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks item `item` of the list dialog with that title. */
    private static void choose(String title, int item) {
        // Waits for the list dialog before clicking, since it may come up only after a request
        // finishes.
        waitFor(() -> showing(title) != null);
        ((ShadowAlertDialog) shadowOf(showing(title))).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** The signed-in user opens the first talk (佐藤花子 for 山田太郎) and that item of its menu. */
    private static MainActivity openFromChat(String email, String password, int item) throws Exception {
        TestSupport.signedIn(email, password);
        MainActivity activity = TestSupport.launch();
        ListView talks = activity.findViewById(R.id.listView);
        // The talk list fills after loading; waiting for a child avoids clicking before any row
        // exists.
        waitFor(() -> talks.getChildCount() > 0);
        talks.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The item is chosen from the opened talk's menu, such as the thread or the timeline.
        shadowOf(activity).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Row `pos` of the board list once `rows` rows are shown. */
    private static View row(MainActivity activity, int rows, int pos) {
        RecyclerView list = TestSupport.shown(activity).getView().findViewById(R.id.listView);
        // Both counts must equal rows: the adapter count shows the data arrived, the child count
        // shows it was laid out, so the view holder below exists.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The picture tiles of row `pos` once there are `count` and the last shows its downloaded thumbnail. */
    private static ViewGroup loadedPictures(MainActivity activity, int rows, int pos, int count) {
        waitFor(() -> {
            ViewGroup tiles = row(activity, rows, pos).findViewById(R.id.pictureContentView);
            // Each tile is a container whose child 0 is the image; a drawable on the last tile's
            // image means its thumbnail download finished.
            return tiles.getChildCount() == count && ((ImageView) ((ViewGroup) tiles.getChildAt(count - 1)).getChildAt(0)).getDrawable() != null;
        });
        return row(activity, rows, pos).findViewById(R.id.pictureContentView);
    }

    /** Taps a reaction button until the app asks (it ignores taps while it still loads reactions), then says yes. */
    private static void react(MainActivity activity, int rows, int pos, int button, String question) {
        // Clicks again on every poll until the question shows, because early taps are dropped; the
        // row is fetched afresh each time in case it was rebound.
        waitFor(() -> {
            if (showing(question) != null) return true;
            row(activity, rows, pos).findViewById(button).performClick();
            return false;
        });
        answer(question, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Waits for a showing popup, then dismisses it, so the next call waits for a new popup and
     * cannot pick up this one.
     */
    private static PopupWindow popup() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.dismiss();
        return popup;
    }

    private static byte[] jpeg(int color) {
        // An 80 by 60 bitmap of one colour compressed at quality 90: a small valid JPEG the app
        // can decode and upload.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** What another app (gallery, camera) hands over at that address. */
    private static void provide(Uri uri, byte[] data) {
        // Each open of the uri gets a fresh stream over the same bytes, so the app can read it
        // more than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
    }

    /** Answers the activity the app started for a result, as the gallery or the camera does. */
    private static Intent reply(MainActivity activity, Intent data) {
        // Takes the next started-for-result intent off the queue and returns it, so tests can
        // check how the app asked.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        return started.intent;
    }

    @Test
    public void threadJoinsShowsCommentsReactionsAndDeletesMine() throws Exception {
        MainActivity activity = openFromChat(TestSupport.USER1, "password1", R.id.thread_item);
        assertEquals("掲示板", activity.getTitle());
        // joined on opening; oldest first: 佐藤花子's pictures, her movie, then mine
        View first = row(activity, 3, 0);
        String yamada = TestSupport.session(TestSupport.USER1, "password1");
        // Opening the thread joined it: the server's joined list for user 1's session includes
        // board 1.
        assertTrue(TestSupport.get(server.url() + "thread_boards_api/index.json?joined=true", yamada).contains("\"id\":\"1\""));
        assertEquals("佐藤花子", text(first, R.id.usernameTextView));
        assertEquals("ゲレンデ情報", text(first, R.id.titleTextView));
        assertEquals("今朝の新雪です。", text(first, R.id.messageTextView));
        // The date text is matched by pattern, leaving the day name and time zone free; the
        // message shows the text if it fails.
        assertTrue(text(first, R.id.informationTextView), text(first, R.id.informationTextView).matches("\\w+ Jan 05 09:30:00 .* 2025"));
        // The option button is hidden on another user's post and shown on one's own.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.optionButton).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 3, 2).findViewById(R.id.optionButton).getVisibility());

        // like (100) and thanks (200): counted, and mine toggled
        waitFor(() -> text(row(activity, 3, 0), R.id.goodCountTextView).equals("1") && text(row(activity, 3, 0), R.id.thanksCountTextView).equals("0"));
        react(activity, 3, 0, R.id.goodImageButton, "「いいね」しますか？");
        waitFor(() -> text(row(activity, 3, 0), R.id.goodCountTextView).equals("2"));
        react(activity, 3, 0, R.id.thaksImageButton, "「ありがとう」しますか？");
        waitFor(() -> text(row(activity, 3, 0), R.id.thanksCountTextView).equals("1"));
        // A second like on the same row asks to withdraw it, bringing the count back down.
        react(activity, 3, 0, R.id.goodImageButton, "「いいね」取り消しますか？");
        waitFor(() -> text(row(activity, 3, 0), R.id.goodCountTextView).equals("1"));

        // a picture opens full size in a popup; a movie plays in one
        ((ViewGroup) loadedPictures(activity, 3, 0, 2).getChildAt(1)).getChildAt(0).performClick();
        // Tile 1 of row 0 is its second picture; its full-size popup must show an image.
        ImageView full = (ImageView) ((ViewGroup) popup().getContentView()).getChildAt(0);
        assertNotNull(full.getDrawable());
        ((ViewGroup) loadedPictures(activity, 3, 1, 1).getChildAt(0)).getChildAt(0).performClick();
        VideoView movie = (VideoView) ((ViewGroup) popup().getContentView()).getChildAt(0);
        // The movie popup plays a file from the board_files path with a numeric name.
        assertTrue(shadowOf(movie).getVideoURIString().matches(".*/board_files/\\d+\\.mp4"));

        // my comment is deleted; another's is not, even when asked for directly
        row(activity, 3, 2).findViewById(R.id.optionButton).performClick();
        choose("オプション", 0);
        answer("投稿を削除してもいいですか？", AlertDialog.BUTTON_POSITIVE);
        row(activity, 2, 0);
        String left = TestSupport.get(server.url() + "thread_boards_comments_api/index.json?thread_board_id=1", yamada);
        assertFalse(left.contains("土曜日に行きます。"));
        // Deleting comment 1, which belongs to the other user, with user 1's session is refused,
        // and the comment stays listed.
        assertEquals("{\"success\":false}", TestSupport.get(server.url() + "thread_boards_comments_api/delete/1.json", yamada));
        assertTrue(TestSupport.get(server.url() + "thread_boards_comments_api/index.json?thread_board_id=1", yamada).contains("今朝の新雪です。"));
    }

    @Test
    public void commentWithPicturesFromTheGalleryAndTheCameraIsPosted() throws Exception {
        MainActivity activity = openFromChat(TestSupport.USER1, "password1", R.id.thread_item);
        row(activity, 3, 0);
        // edit_mode opens the comment form for this board.
        shadowOf(activity).clickMenuItem(R.id.edit_mode);
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkCommentFragment);
        assertEquals("みんなの掲示板　投稿", activity.getTitle());
        ((EditText) activity.findViewById(R.id.titleEditText)).setText("雪質");
        ((EditText) activity.findViewById(R.id.messageEditText)).setText("パウダーでした");

        // two from the gallery
        activity.findViewById(R.id.addButton).performClick();
        // Item 0 of the add-picture list is the gallery.
        choose("画像追加", 0);
        Uri a = Uri.parse("content://gallery/images/1"), b = Uri.parse("content://gallery/images/2");
        provide(a, jpeg(Color.RED));
        provide(b, jpeg(Color.GREEN));
        Intent picked = new Intent();
        // Two picks come back as ClipData items, the way a gallery returns multiple selections.
        picked.setClipData(ClipData.newRawUri("", a));
        picked.getClipData().addItem(new ClipData.Item(b));
        Intent asked = reply(activity, picked);
        // The started intent carries the pick request in EXTRA_INTENT, whose action must be
        // ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, asked.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The label counts every attached item, so it shows 2 here, then 3 and 4.
        assertEquals("2本", ((TextView) activity.findViewById(R.id.imageSizeTextView)).getText().toString());
        // one picked alone: the gallery hands it over as the result's data, without ClipData
        activity.findViewById(R.id.addButton).performClick();
        // A single pick arrives as the result's data with no ClipData, and must be handled too.
        choose("画像追加", 0);
        Uri c = Uri.parse("content://gallery/images/3");
        provide(c, jpeg(Color.YELLOW));
        reply(activity, new Intent().setData(c));
        assertEquals("3本", ((TextView) activity.findViewById(R.id.imageSizeTextView)).getText().toString());

        // one from the camera, which writes its photo where the app asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.addButton).performClick();
        choose("画像追加", 1);
        // peek leaves the intent queued, because reply below takes it off the queue.
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT is the uri the app gave the camera; the photo bytes are supplied there, so
        // the reply carries no data.
        provide(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg(Color.BLUE));
        reply(activity, null);
        assertEquals("4本", ((TextView) activity.findViewById(R.id.imageSizeTextView)).getText().toString());

        // a post that does not get through keeps the pictures for the next try
        server.refuse("thread_boards_comments_api/add/1.json", 2);  // HttpURLConnection tries a post twice
        activity.findViewById(R.id.writeButton).performClick();
        answer("投稿しますか？", AlertDialog.BUTTON_POSITIVE);
        // The failure dialog is closed with its negative button; the form and its four pictures
        // stay for the second post.
        answer("投稿できませんでした。", AlertDialog.BUTTON_NEGATIVE);
        activity.findViewById(R.id.writeButton).performClick();
        answer("投稿しますか？", AlertDialog.BUTTON_POSITIVE);
        answer("投稿しました。", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(TestSupport.shown(activity) instanceof ChalkThreadFragment);
        // The new post is the fourth row, oldest first.
        View posted = row(activity, 4, 3);
        assertEquals("雪質", text(posted, R.id.titleTextView));
        assertEquals("パウダーでした", text(posted, R.id.messageTextView));
        assertEquals("山田太郎", text(posted, R.id.usernameTextView));
        // Waits until four tiles show and the last has its thumbnail, which shows all four
        // pictures were uploaded.
        loadedPictures(activity, 4, 3, 4);
    }

    @Test
    public void movieIsPostedWithItsThumbnail() throws Exception {
        MainActivity activity = openFromChat(TestSupport.USER1, "password1", R.id.thread_item);
        row(activity, 3, 0);
        shadowOf(activity).clickMenuItem(R.id.edit_mode);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.movieRadioButton).performClick();
        activity.findViewById(R.id.addButton).performClick();
        choose("動画追加", 0);
        // the movie as the device's media framework reads it: length, size and a frame for the thumbnail
        Context context = RuntimeEnvironment.getApplication();
        String copy = context.getFileStreamPath("board_temp.mp4").getAbsolutePath();
        for (DataSource source : new DataSource[]{DataSource.toDataSource(context, Uri.parse(copy)), DataSource.toDataSource(copy)}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.MAGENTA);
            // 2,000,000 µs is the middle of the 4000 ms length, which is 4,000,000 µs.
            ShadowMediaMetadataRetriever.addFrame(source, 2_000_000L, frame);
        }
        Uri video = Uri.parse("content://gallery/video/1");
        // Plain bytes, since only their round trip is checked, not their decoding.
        provide(video, "movie-bytes".getBytes("UTF-8"));
        Intent asked = reply(activity, new Intent().setData(video));
        assertEquals("video/*", asked.getType());
        assertEquals("1本", ((TextView) activity.findViewById(R.id.imageSizeTextView)).getText().toString());

        activity.findViewById(R.id.writeButton).performClick();
        answer("投稿しますか？", AlertDialog.BUTTON_POSITIVE);
        answer("投稿しました。", AlertDialog.BUTTON_NEGATIVE);
        // A post without a title is shown with the default title.
        assertEquals("無題", text(row(activity, 4, 3), R.id.titleTextView));
        ((ViewGroup) loadedPictures(activity, 4, 3, 1).getChildAt(0)).getChildAt(0).performClick();
        VideoView movie = (VideoView) ((ViewGroup) popup().getContentView()).getChildAt(0);
        // The movie's URL is fetched with no session; its body must be the bytes supplied, so the
        // upload carried the file.
        assertEquals("movie-bytes", TestSupport.get(shadowOf(movie).getVideoURIString(), ""));

        // a movie picked, then cleared by switching to pictures, is not posted
        shadowOf(activity).clickMenuItem(R.id.edit_mode);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.movieRadioButton).performClick();
        activity.findViewById(R.id.addButton).performClick();
        choose("動画追加", 0);
        reply(activity, new Intent().setData(video));
        // Switching to pictures asks first, then clears the picked movie.
        activity.findViewById(R.id.imageRadioButton).performClick();
        answer("クリアされますが切り替えますか？", AlertDialog.BUTTON_POSITIVE);
        ((EditText) activity.findViewById(R.id.messageEditText)).setText("動画はやめました");
        activity.findViewById(R.id.writeButton).performClick();
        answer("投稿しますか？", AlertDialog.BUTTON_POSITIVE);
        answer("投稿しました。", AlertDialog.BUTTON_NEGATIVE);
        String posted = TestSupport.get(server.url() + "thread_boards_comments_api/index.json?thread_board_id=1",
                TestSupport.session(TestSupport.USER1, "password1"));
        assertTrue(posted.contains("動画はやめました"));
        // split with limit -1 keeps the trailing empty piece, so pieces minus one counts ".mp4" in
        // the JSON; two means the dropped movie was not uploaded.
        assertEquals(posted, 2, posted.split("\\.mp4", -1).length - 1);  // the seeded movie and the one posted above
    }

    @Test
    public void reactionTapsWaitForTheCountsToLoad() throws Exception {
        // Refused 100 times, so the counts cannot load during the test.
        server.refuse("users_reactions_api/index.json", 100);  // the counts do not load
        MainActivity activity = openFromChat(TestSupport.USER1, "password1", R.id.thread_item);
        View first = row(activity, 3, 0);
        // Lets pending work run before tapping, so the taps happen with the counts still not
        // loaded.
        TestSupport.settle();
        first.findViewById(R.id.goodImageButton).performClick();
        first.findViewById(R.id.thaksImageButton).performClick();
        ShadowLooper.idleMainLooper();
        // No confirmation appears while the counts are missing.
        assertNull(showing("「いいね」しますか？"));
    }

    @Test
    public void ownerPostsToTheOwnerBoardAndItIsLiked() throws Exception {
        TestSupport.signedIn(TestSupport.USER2, "password2");  // 佐藤花子 keeps a hotel room
        MainActivity activity = TestSupport.launch();
        activity.findViewById(R.id.assistantTab).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.boardImageButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof OwnerThreadFragment);
        assertEquals("オーナー掲示板", activity.getTitle());

        // The action button appears only after the screen loads.
        waitFor(() -> activity.findViewById(R.id.owner_thread_action_button) != null);
        activity.findViewById(R.id.owner_thread_action_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.shown(activity) instanceof ChalkCommentFragment);
        ((EditText) activity.findViewById(R.id.messageEditText)).setText("週末は空室があります");
        activity.findViewById(R.id.writeButton).performClick();
        answer("投稿しますか？", AlertDialog.BUTTON_POSITIVE);
        answer("投稿しました。", AlertDialog.BUTTON_NEGATIVE);

        assertTrue(TestSupport.shown(activity) instanceof OwnerThreadFragment);
        // The owner board had no posts before, so the new post is its only row.
        View posted = row(activity, 1, 0);
        assertEquals("週末は空室があります", text(posted, R.id.messageTextView));
        assertEquals("佐藤花子", text(posted, R.id.usernameTextView));
        // Owner board rows have no thanks button.
        assertNull(posted.findViewById(R.id.thaksImageButton));
        waitFor(() -> text(row(activity, 1, 0), R.id.goodCountTextView).equals("0"));
        react(activity, 1, 0, R.id.goodImageButton, "「いいね」しますか？");
        waitFor(() -> text(row(activity, 1, 0), R.id.goodCountTextView).equals("1"));
    }

    @Test
    public void timelineShowsMyAndMyFriendsPosts() throws Exception {
        // timeline_item opens the timeline screen instead of the thread.
        MainActivity activity = openFromChat(TestSupport.USER1, "password1", R.id.timeline_item);
        assertTrue(TestSupport.shown(activity) instanceof ChalkBoardReadFragment);
        ListView list = TestSupport.shown(activity).getView().findViewById(R.id.listView);
        // oldest first; 鈴木一郎, who is no friend, is left out
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("佐藤花子さんが2025年01月05日 09時30分に投稿", text(list.getChildAt(0), R.id.commentTextView));
        assertEquals("今朝の新雪です。", text(list.getChildAt(0), R.id.titleTextView));
        assertEquals("初滑りの動画です。", text(list.getChildAt(1), R.id.titleTextView));
        assertEquals("自分が2025年01月06日 18時00分に投稿", text(list.getChildAt(2), R.id.commentTextView));

        // Both thumbnails are waited for, so the taps below open a loaded picture and a movie.
        waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.pictureImageView)).getDrawable() != null
                && ((ImageView) list.getChildAt(0).findViewById(R.id.pictureImageView)).getDrawable() != null);
        list.getChildAt(0).findViewById(R.id.pictureImageView).performClick();
        assertNotNull(((ImageView) ((ViewGroup) popup().getContentView()).getChildAt(0)).getDrawable());
        list.getChildAt(1).findViewById(R.id.pictureImageView).performClick();
        VideoView movie = (VideoView) ((ViewGroup) popup().getContentView()).getChildAt(0);
        assertTrue(shadowOf(movie).getVideoURIString().endsWith(".mp4"));

        // a row taken over by a post without a picture drops the picture it showed
        View reused = list.getAdapter().getView(2, list.getChildAt(0), list);
        assertNull(((BitmapDrawable) ((ImageView) reused.findViewById(R.id.pictureImageView)).getDrawable()).getBitmap());
    }
}
