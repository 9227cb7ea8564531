/*
 * Robolectric tests of mesh video calls with the SkyWay Peer classes and the ChalkServer from
 * TestSupport.fresh. Phone plays Sato's device: a Peer that joins a room and records the streams
 * it receives. chatWithCallLink registers the app's push token, posts LINK into talk 1 as Sato,
 * delivers the queued push so the ringtone starts, and opens that talk. tapLink touches the link
 * to open the call screen, which is held in the static meshChatFragment. setUp clears static call
 * state, adds a front camera and collects every MediaPlayer created, so tests can check the ring.
 * The last two tests exercise the Peer library's camera switch, LooperExecutor and joinRoom error
 * directly.
 */
package melsara.android.chalk.mainlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import chalkstub.ChalkServer;
import org.webrtc.Camera2Enumerator;
import io.skyway.Peer.Browser.MediaConstraints;
import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.LooperExecutor;
import io.skyway.Peer.Peer;
import io.skyway.Peer.PeerError;
import io.skyway.Peer.PeerOption;
import io.skyway.Peer.Room;
import io.skyway.Peer.RoomOption;

/** Mesh video calls: a skyway://request link in a chat opens the call screen; busy_check; the incoming ring. */
@RunWith(RobolectricTestRunner.class)
public class MeshCallTest {
    private static final String YAMADA_ID = "00000000-0000-0000-0000-000000000001";
    private static final String SATO_ID = "00000000-0000-0000-0000-000000000002";
    private static final String SUZUKI_ID = "00000000-0000-0000-0000-000000000003";
    private static final String LINK = "skyway://request?kind=video&room_name=room1&app_id=app1&key=key1&token=token1&name=佐藤花子";
    /**
     * The server is kept for its device tokens and queued pushes, which chatWithCallLink and
     * deliverPushes read.
     */
    private ChalkServer server;
    /**
     * Players are added in creation order by the create listener, so index 0 is the first ring and
     * the last index the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestSupport.fresh();
        // no call or ring left from another test
        ChalkChatFragment.meshChatFragment = null;
        MainActivity.skyway_recieve_stop();
        // a phone with a front camera, and a ringtone the media player can play
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // Camera "0" is front-facing. It is the camera the capturer in the camera-switch test
        // opens by that id.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", front);
        // A default MediaInfo for every source lets the shadow player prepare and play any
        // ringtone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        TestSupport.fresh();
    }

    /** Sato's (or that user's) phone in a call: its Peer in the room, with the streams it gets from the others by peer id. */
    private static final class Phone {
        final Peer peer;
        final MediaStream camera;
        final Map<String, MediaStream> streams = new HashMap<>();
        Room room;

        Phone() {
            this(SATO_ID);
        }

        Phone(String id) {
            peer = new Peer(RuntimeEnvironment.getApplication(), id, new PeerOption());
            camera = peer.getUserMedia(new MediaConstraints());
        }

        void join(String roomName) {
            RoomOption option = new RoomOption();
            option.stream = camera;
            room = peer.joinRoom(roomName, option);
            // Streams are keyed by the sender's peer id. PEER_LEAVE removes that id, so the map
            // holds only peers still in the room.
            room.on(Room.RoomEventEnum.STREAM, s -> streams.put(((MediaStream) s).getPeerId(), (MediaStream) s));
            room.on(Room.RoomEventEnum.PEER_LEAVE, id -> streams.remove(id));
            // Idling the looper lets the join and its first events be handled before the caller
            // goes on.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The app signed in as 山田太郎 with its push token, the talk with 佐藤花子 open after her call link arrived. */
    private ChalkChatFragment chatWithCallLink(MainActivity activity) throws Exception {
        MainActivity.updateToken("device-1");
        // The token must reach the server first, or the post would queue no push for "device-1".
        TestSupport.waitFor(() -> server.hasToken("device-1"));
        TestSupport.post(TestSupport.session(TestSupport.USER2, "password2"), "1", LINK);
        // Exactly one push is expected: the one for Sato's message.
        assertEquals(1, deliverPushes());
        ListView list = activity.findViewById(R.id.listView);
        // Two talks appear, and row 0 is the talk with 佐藤花子 that holds the new link.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ChalkChatFragment chat = (ChalkChatFragment) TestSupport.shown(activity);
        ListView messages = chat.getView().findViewById(R.id.listView);
        // The third message is the link, the chat's last row.
        TestSupport.waitFor(() -> messages.getChildCount() == 3);
        return chat;
    }

    /** Taps the link in the chat's last message. */
    private static ChalkChatFragment tapLink(MainActivity activity, ChalkChatFragment chat) {
        ListView messages = chat.getView().findViewById(R.id.listView);
        TextView link = messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.bodyTextView);
        Layout layout = link.getLayout();
        float x = link.getTotalPaddingLeft() + layout.getPrimaryHorizontal(5);
        float y = link.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point make a tap on the link span.
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // The fragment shown after the tap is returned; the callers treat it as the call screen.
        return (ChalkChatFragment) TestSupport.shown(activity);
    }

    /** Hands the pushes the server queued for the app's device token to its messaging service, as FCM does. */
    private int deliverPushes() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        List<Map<String, String>> pushes = server.takePushes("device-1");
        for (Map<String, String> data : pushes) {
            Bundle bundle = new Bundle();
            // Each pushed key and value is copied into the Bundle that RemoteMessage wraps, as FCM
            // delivers data messages.
            data.forEach(bundle::putString);
            service.onMessageReceived(new RemoteMessage(bundle));
        }
        // The count is returned so callers can assert that exactly one push arrived.
        return pushes.size();
    }

    @Test
    public void callLinkRingsAndOpensACallInWhichBothSeeEachOther() throws Exception {
        Phone sato = new Phone();
        sato.join("room1");
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        ChalkChatFragment chat = chatWithCallLink(activity);
        // The first player created is the ring started by the call-link push.
        MediaPlayer ring = players.get(0);
        assertTrue(ring.isPlaying());

        ChalkChatFragment call = tapLink(activity, chat);
        assertSame(call, ChalkChatFragment.meshChatFragment);
        // END means tapping the link released the ring, not just paused it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        io.skyway.Peer.Browser.Canvas mine = call.getView().findViewById(R.id.localCanvas);
        assertEquals(1, mine.getChildCount());  // my camera's renderer
        GridView grid = call.getView().findViewById(R.id.remoteGridView);
        TestSupport.waitFor(() -> grid.getChildCount() == 1);
        assertEquals("佐藤花子", ((TextView) grid.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        RemoteViewAdapter.RemoteView her = ((RemoteViewAdapter) grid.getAdapter()).getItem(0);
        assertEquals(SATO_ID, her.stream.getPeerId());
        assertEquals(1, her.canvas.getChildCount());
        // Sato's side receives 山田太郎's stream, keyed by his peer id, so each sees the other.
        assertEquals(YAMADA_ID, sato.streams.get(YAMADA_ID).getPeerId());

        // she leaves and comes back: her stream goes and comes back
        sato.room.close();
        // Closing her room removes her tile once the app handles her leaving.
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 0);
        sato.join("room1");
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 1 && sato.streams.containsKey(YAMADA_ID));

        call.getView().findViewById(R.id.hangUpButton).performClick();
        ShadowLooper.idleMainLooper();
        // After hanging up, Sato no longer holds his stream, so the app has left the room.
        assertTrue(sato.streams.isEmpty());
        assertSame(chat, TestSupport.shown(activity));
        assertNull(ChalkChatFragment.meshChatFragment);
    }

    @Test
    public void eachTileShowsItsOwnMembersName() throws Exception {
        new Phone().join("room1");
        new Phone(SUZUKI_ID).join("room1");  // no member of the talk: shown by its peer id
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        ChalkChatFragment call = tapLink(activity, chatWithCallLink(activity));
        GridView grid = call.getView().findViewById(R.id.remoteGridView);
        TestSupport.waitFor(() -> grid.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            String peerId = ((RemoteViewAdapter) grid.getAdapter()).getItem(i).peerId;
            // A tile whose peer id belongs to a talk member shows that member's name. Any other
            // tile shows its peer id.
            assertEquals(peerId.equals(SATO_ID) ? "佐藤花子" : SUZUKI_ID,
                    ((TextView) grid.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
        }
    }

    @Test
    public void callPushDuringACallTellsTheCallerThisUserIsBusy() throws Exception {
        TestSupport.signedIn(TestSupport.USER1, "password1");
        MainActivity activity = TestSupport.launch();
        ChalkChatFragment call = tapLink(activity, chatWithCallLink(activity));

        String sato = TestSupport.session(TestSupport.USER2, "password2");
        // A second link, for room2, arrives while the app is already in room1.
        TestSupport.post(sato, "1", LINK.replace("room1", "room2"));
        assertEquals(1, deliverPushes());
        TestSupport.waitFor(() -> {
            try {
                // The busy reply is posted under 山田太郎's user id. A checked exception is rethrown
                // as an AssertionError because the lambda cannot throw it.
                return TestSupport.get(server.url() + "talkings.json?chat_id=1", sato)
                        .contains("\"user_id\":\"" + YAMADA_ID + "\",\"body\":\"佐藤花子さん、ただいま通話中です。\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // the push rang as calls do; hanging up stops it
        MediaPlayer ring = players.get(players.size() - 1);
        call.getView().findViewById(R.id.hangUpButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
    }

    @Test
    public void cameraSwitchAndPeriodicTasksOfTheCallLibrary() throws Exception {
        // a stream with a camera but no constraints has no position to switch from
        Context context = RuntimeEnvironment.getApplication();
        Peer peer = new Peer(context, YAMADA_ID, new PeerOption());
        // The constraints are null, with a capturer for the front camera "0", so switchCamera has
        // no facing to switch from and returns false.
        MediaStream stream = new MediaStream(peer, 1, null, null, new Camera2Enumerator(context).createCapturer("0", null), "0", null);
        assertFalse(stream.switchCamera());

        // a periodic task cancelled while it runs does not run again
        LooperExecutor executor = new LooperExecutor();
        executor.requestStart();
        CountDownLatch running = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        // The task counts its run, signals that it has started, then blocks until after the
        // cancel. It runs with a delay of 0 and a period of 10.
        executor.executePeriodic(() -> {
            runs.incrementAndGet();
            running.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }, 0, 10);
        assertTrue(running.await(5, TimeUnit.SECONDS));
        executor.cancelPeriodicTasks();
        cancelled.countDown();
        // Ten steps of 10 ms cover ten more periods in all. The real sleeps give the executor's
        // thread time to run any task still scheduled.
        for (int i = 0; i < 10; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        // One run means the cancel, made while the first run was still blocked, kept every later
        // period from running.
        assertEquals(1, runs.get());
        executor.requestStop();
    }

    @Test
    public void roomWithoutOptionsGivesTheRoomError() {
        Peer peer = new Peer(RuntimeEnvironment.getApplication(), YAMADA_ID, new PeerOption());
        // joinRoom with null options returns null at once. The error is reported later through the
        // ERROR event, which is why a handler registered afterwards still receives it.
        assertNull(peer.joinRoom("room1", null));
        AtomicReference<PeerError> error = new AtomicReference<>();
        peer.on(Peer.PeerEventEnum.ERROR, e -> error.set((PeerError) e));
        TestSupport.waitFor(() -> error.get() != null);
        // The event's payload is a PeerError whose type is ROOM_ERROR.
        assertEquals(PeerError.PeerErrorEnum.ROOM_ERROR, error.get().type);
    }
}
