package io.skyway.Peer;

import io.skyway.Peer.Browser.MediaStream;

/**
 * Settings for Peer.joinRoom.
 */
public class RoomOption {
    /** Kind of room to join. */
    public enum RoomModeEnum {
        /** Every peer sends to every other peer. */
        MESH,
        /** Peers send through a forwarding server. */
        SFU
    }

    /** Room kind; Peer.joinRoom makes a MeshRoom or an SFURoom from it. */
    public RoomModeEnum mode = RoomModeEnum.MESH;

    /** Local stream published to the room, or null to only receive. */
    public MediaStream stream;
}
