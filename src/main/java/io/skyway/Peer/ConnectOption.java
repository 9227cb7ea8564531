package io.skyway.Peer;

/**
 * Settings for Peer.connect; the new DataConnection reports them through label(), metadata(),
 * serialization() and reliable().
 */
public class ConnectOption {
    public String label;
    public String metadata;
    public BaseConnection.SerializationEnum serialization;
    public boolean reliable;
}
