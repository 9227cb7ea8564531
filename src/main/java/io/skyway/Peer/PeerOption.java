package io.skyway.Peer;

/**
 * Settings for new Peer(...), handed to the native layer that connects to the cloud.
 */
public class PeerOption {
    /** API key of the application; a wrong one ends in an "invalid-key" ERROR event. */
    public String key;

    /** Id of the application that the key belongs to. */
    public String appId;

    /** Initial credential; renewed later with Peer.updateCredential. */
    public PeerCredential credential;

    /** true: hardware video codecs on the Peer's EGL context; false: software codecs. */
    public boolean hwcodec;
}
