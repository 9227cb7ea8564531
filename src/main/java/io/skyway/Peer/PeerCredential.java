package io.skyway.Peer;

/**
 * Authentication given in PeerOption.credential and renewed with Peer.updateCredential before
 * the AUTH_EXPIRES_IN time runs out.
 */
public class PeerCredential {
    /** Token issued by the application server. */
    public String token;
}
