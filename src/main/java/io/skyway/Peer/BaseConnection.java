/*
 * Abstract base for a peer connection. It holds the owning Peer until destroy() clears it, and
 * maps serialization names to and from SerializationEnum in both directions. Subclasses supply the
 * type, the open state, the peer id, label, connection id, metadata and a native context handle.
 * The defaults here report an unreliable link with no serialization, a null browser and peer
 * connection, and a fixed server type.
 */
package io.skyway.Peer;

abstract class BaseConnection {
    /**
     * This is null when the no-argument constructor was used, and again after destroy(), so
     * provider() can return null.
     */
    private Peer provider_ = null;

    public final static String SERIALIZATION_BINARY = "binary";
    public final static String SERIALIZATION_BINARY_UTF8 = "binary-utf8";
    public final static String SERIALIZATION_JSON = "json";
    public final static String SERIALIZATION_NONE = "none";

    public final static String TYPE_DATA = "data";
    public final static String TYPE_MEDIA = "media";


    /**
     * Connection Serialization Type
     *
     */
    public enum SerializationEnum {

        /** Binary format */
        BINARY,

        /** Binary and UTF-8 format */
        BINARY_UTF8,

        /** JSON format */
        JSON,

        /** Not use serialization format */
        NONE;
    }

    /**
     * This default says unreliable, and DataConnection overrides it with the native answer.
     */
    public boolean reliable() {
        return false;
    }

    public SerializationEnum serialization() {
        return SerializationEnum.NONE;
    }

    /**
     * Connection type
     *
     * @return Connection type
     */
    public abstract String type();

    /**
     * Connection open state
     *
     * @return Connection open true: Open false: Close
     */
    public abstract boolean isOpen();

    public abstract String metadata();

    public final String browser() {
        return null;
    }

    public abstract String peer();

    public final Object peerConnection() {
        return null;
    }

    public Peer provider() {
        return provider_;
    }

    public abstract String label();

    public abstract String connectionId();

    public final Peer.PeerTypeEnum serverType() {
        return Peer.PeerTypeEnum.SKYWAY;
    }

    BaseConnection() {
    }

    BaseConnection(final Peer provider) {
        this.provider_ = provider;
    }

    abstract long getNativeContext();

    /**
     * Subclasses call this through super.destroy() before releasing their own resources; after it
     * runs, provider() returns null.
     */
    void destroy() {
        provider_ = null;
    }

    /**
     * Get Serialization of the type
     *
     * @return Serialization format
     */
    static public String getSerialization(SerializationEnum eType) {
        if (SerializationEnum.BINARY == eType) {
            return SERIALIZATION_BINARY;
        } else if (SerializationEnum.BINARY_UTF8 == eType) {
            return SERIALIZATION_BINARY_UTF8;
        } else if (SerializationEnum.JSON == eType) {
            return SERIALIZATION_JSON;
        } else if (SerializationEnum.NONE == eType) {
            return SERIALIZATION_NONE;
        }
        // This is reached only for a null eType, so null maps to "binary".
        return SERIALIZATION_BINARY;
    }

    /**
     * Matching ignores case, so "JSON" gives JSON; any unmatched string, such as "msgpack", falls
     * back to BINARY. A null argument throws NullPointerException from compareToIgnoreCase.
     */
    static public SerializationEnum getSerializationEnum(String serializationType) {
        SerializationEnum serializationEnum = SerializationEnum.BINARY;
        if (0 == serializationType.compareToIgnoreCase(SERIALIZATION_BINARY)) {
            serializationEnum = SerializationEnum.BINARY;
        } else if (0 == serializationType.compareToIgnoreCase(SERIALIZATION_BINARY_UTF8)) {
            serializationEnum = SerializationEnum.BINARY_UTF8;
        } else if (0 == serializationType.compareToIgnoreCase(SERIALIZATION_JSON)) {
            serializationEnum = SerializationEnum.JSON;
        } else if (0 == serializationType.compareToIgnoreCase(SERIALIZATION_NONE)) {
            serializationEnum = SerializationEnum.NONE;
        }
        return serializationEnum;
    }
}
