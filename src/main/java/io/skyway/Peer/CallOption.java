package io.skyway.Peer;

/**
 * Settings for Peer.call; the new MediaConnection reports them through label() and metadata().
 */
public class CallOption {
    public String label;
    public String metadata;
}
