// Stand-in for libskyway, the native library behind io.skyway.Peer.Room (not in the tree and not to be had): the
// in-process room service in which the Peers of one JVM meet. A member joining opens its room (OPEN) and gets the
// others' streams (STREAM); each other member hears of it (PEER_JOIN) and gets its stream. On leaving, the others lose
// its stream (REMOVE_STREAM, PEER_LEAVE) and its own room closes (CLOSE).
package skywaystub;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.Peer;
import io.skyway.Peer.Room;

@Implements(value = Room.class, isInAndroidSdk = false)
public class ShadowRoom {
    /** The rooms of this JVM by name, each with its members in the order they joined. */
    private static final Map<String, List<ShadowRoom>> ROOMS = new HashMap<>();
    private Object listener;
    private String name;
    private Peer peer;
    private MediaStream stream;
    /** The others' streams as this member got them, by peer id. */
    private final Map<String, MediaStream> received = new HashMap<>();

    /** Empties every room: the tests call it between tests, as the app's sandbox outlives a test. */
    public static void reset() {
        ROOMS.clear();
    }

    @Implementation
    protected void nativeInitialize(Peer peer, @ClassName("io.skyway.Peer.Room$NativeRoomEventListener") Object listener) {
        ShadowPeer joining = Shadow.extract(peer);
        this.peer = peer;
        this.listener = listener;
        name = joining.joiningRoom;
        stream = joining.joiningStream;
        joining.rooms.add(this);
        List<ShadowRoom> members = ROOMS.computeIfAbsent(name, k -> new ArrayList<>());
        ShadowPeer.tell(listener, "onOpen", name);
        for (ShadowRoom other : members) {
            ShadowPeer.tell(other.listener, "onPeerJoin", peer.identity());
            other.receive(this);
            receive(other);
        }
        members.add(this);
    }

    @Implementation
    protected String nativeGetRoomName() {
        return name;
    }

    /** Another member's stream as this member's Peer gets it: a remote MediaStream of its own. */
    private void receive(ShadowRoom from) {
        if (from.stream == null) return;
        String owner = from.peer.identity();
        MediaStream copy = ReflectionHelpers.callConstructor(MediaStream.class,
                ClassParameter.from(Peer.class, peer), ClassParameter.from(long.class, ShadowPeer.handle()));
        ((ShadowMediaStream) Shadow.extract(copy)).peerId = owner;
        received.put(owner, copy);
        ShadowPeer.tell(listener, "onStream", copy);
    }

    void leave() {
        List<ShadowRoom> members = ROOMS.get(name);
        if (members == null || !members.remove(this)) return;
        String id = peer.identity();
        for (ShadowRoom other : members) {
            MediaStream copy = other.received.remove(id);
            if (copy != null) ShadowPeer.tell(other.listener, "onRemoveStream", copy);
            ShadowPeer.tell(other.listener, "onPeerLeave", id);
        }
        ((ShadowPeer) Shadow.extract(peer)).rooms.remove(this);
        ShadowPeer.tell(listener, "onClose", name);
    }
}
