package io.skyway.Peer;

import io.skyway.Peer.Browser.MediaStream;

/**
 * mesh type room
 */
public class MeshRoom extends Room {

    private static final String TAG = "SkyWayAndroid_MeshRoom";

    /**
     * Close the room connection.
     */
    @Override
    public void close() {
        // Closes the room through the native layer only, without calling Room's close.
        nativeClose();
    }

    /**
     * Replace the stream being published to a room with another one.
     * @param stream the new stream
     */
    public void replaceStream(MediaStream stream) {
        nativeReplaceStream(stream);
    }

    /**
     * The native room handle is passed to Room, which owns it.
     */
    MeshRoom(long nativeRoom, Peer provider) {
        super(nativeRoom, provider);
    }

    private native void nativeClose();
    private native void nativeReplaceStream(MediaStream stream);



}
