package io.skyway.Peer;

/**
 * Argument of the Room DATA event.
 */
public class RoomDataMessage {
    /** PeerID of the sender. */
    public String src;

    /** Data sent: a String or a byte[]. */
    public Object data;

    public RoomDataMessage(String peerId, Object data) {
        this.src = peerId;
        this.data = data;
    }
}
