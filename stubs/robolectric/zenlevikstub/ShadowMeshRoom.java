// Stand-in for libzenlevik, the native library behind io.zenlevik.Peer.MeshRoom (not in the tree and not to be had):
// close leaves ShadowRoom's in-process room.
package zenlevikstub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import io.zenlevik.Peer.MeshRoom;

@Implements(value = MeshRoom.class, isInAndroidSdk = false)
public class ShadowMeshRoom extends ShadowRoom {
    @Implementation
    protected void nativeClose() {
        leave();
    }
}
