// Stand-in for libskyway, the native library behind io.skyway.Peer.Peer (not in the tree and not to be had): the
// natives that the app's calls reach, as a Robolectric shadow. A Peer opens at once with its id (or a made-up one),
// getUserMedia gives a local stream, joinRoom MESH enters ShadowRoom's in-process room service, destroy leaves.
package skywaystub;

import android.content.Context;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import io.skyway.Peer.Browser.MediaConstraints;
import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.Peer;
import io.skyway.Peer.PeerOption;
import io.skyway.Peer.RoomOption;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

@Implements(value = Peer.class, isInAndroidSdk = false)
public class ShadowPeer {
    private static long lastHandle;
    private Object listener;
    private String id;
    /** The room that joinRoom is entering, taken up by the new Room's ShadowRoom. */
    String joiningRoom;
    MediaStream joiningStream;
    final List<ShadowRoom> rooms = new ArrayList<>();

    /** A native handle: any number but 0. */
    static synchronized long handle() {
        return ++lastHandle;
    }

    /** Calls a native event listener of the library (its classes are private) as libskyway does. */
    static void tell(Object listener, String event, Object... args) {
        ReflectionHelpers.ClassParameter<?>[] params = new ReflectionHelpers.ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ReflectionHelpers.ClassParameter.from(args[i] instanceof MediaStream ? MediaStream.class : String.class, args[i]);
        }
        ReflectionHelpers.callInstanceMethod(listener, event, params);
    }

    /** System.loadLibrary("skyway") is skipped: these shadows are the natives. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void nativeInitialize(@ClassName("io.skyway.Peer.Peer$NativePeerEventListener") Object listener, String peerId,
                                    PeerOption options, VideoEncoderFactory vencf, VideoDecoderFactory vdecf) {
        this.listener = listener;
        id = peerId != null ? peerId : "peer" + handle();
        tell(listener, "onOpen", id);
    }

    @Implementation
    protected String nativeGetPeerId() {
        return id;
    }

    @Implementation
    protected long nativeGetUserMedia(Context context, MediaConstraints constraints, SurfaceTextureHelper helper, VideoCapturer capturer) {
        return handle();
    }

    @Implementation
    protected long nativeJoinMeshRoom(String roomName, RoomOption roomOptions) {
        joiningRoom = roomName;
        joiningStream = roomOptions.stream;
        return handle();
    }

    /** Leaves every room this Peer is in, then closes it. */
    @Implementation
    protected void nativeDestroy() {
        for (ShadowRoom room : new ArrayList<>(rooms)) room.leave();
        tell(listener, "onClose");
    }
}
