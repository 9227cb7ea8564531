package io.skyway.Peer;

/**
 * sfu type room
 */
public class SFURoom extends Room {

    private static final String TAG = "SkyWayAndroid_SFURoom";

    /**
     * Close the room connection. Room teardown follows when the CLOSE event arrives.
     */
    @Override
    public void close() {
        nativeClose();
    }

    /**
     * The native room handle is passed to Room, which owns it.
     */
    SFURoom(long nativeRoom, Peer provider) {
        super(nativeRoom, provider);
    }

    private native void nativeClose();
}
