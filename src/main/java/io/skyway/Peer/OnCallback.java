package io.skyway.Peer;

/**
 * Event handler for Peer, Room, DataConnection and MediaConnection events. The argument depends on
 * the event (see each class's event enum).
 */
public interface OnCallback {
    void onCallback(Object object);
}
