// Stand-in for libskyway, the native library behind io.skyway.Peer.Browser.MediaStream (not in the tree and not to
// be had): a stream knows the peer it comes from and has one video track; it carries no frames.
package skywaystub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import io.skyway.Peer.Browser.MediaStream;
import io.skyway.Peer.Peer;

@Implements(value = MediaStream.class, isInAndroidSdk = false)
public class ShadowMediaStream {
    @RealObject private MediaStream real;
    /** The peer it comes from: its own Peer's for a local stream; ShadowRoom sets it for a remote one. */
    String peerId;

    @Implementation
    protected void nativeInitialize() {
        peerId = ((Peer) ReflectionHelpers.getField(real, "provider")).identity();
    }

    @Implementation
    protected String nativeGetPeerId() {
        return peerId;
    }

    @Implementation
    protected int nativeGetVideoTracks() {
        return 1;
    }
}
