// Stand-in for libskyway, the native library behind io.skyway.Peer.MeshRoom (not in the tree and not to be had):
// close leaves ShadowRoom's in-process room.
package skywaystub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import io.skyway.Peer.MeshRoom;

@Implements(value = MeshRoom.class, isInAndroidSdk = false)
public class ShadowMeshRoom extends ShadowRoom {
    @Implementation
    protected void nativeClose() {
        leave();
    }
}
