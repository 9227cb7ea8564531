/*
 * Wraps a native packer from the "skyway" library. The constructor creates native state, pack
 * turns an object into a ByteBuffer, unpack turns a buffer back into an object, and finalize
 * releases the native state when the object is collected.
 */
package io.skyway.Peer;

import java.nio.ByteBuffer;

/**
 * @exclude
 */
public final class BinaryPack {

    static private final String TAG = "SkyWayAndroid_BinaryPack";

    private volatile long nativeContext;

    static {
        // This runs once, when the class is initialized, before any native method can be called.
        System.loadLibrary("skyway");
    }

    // [Methods for binding]
    // public
    public BinaryPack() {
        nativeInitialize();
    }

    public void finalize() {
        nativeFinalize();

        try {
            super.finalize();
        } catch (Throwable e) {
        }
    }

    public ByteBuffer pack(Object data) {
        return nativePack(data);
    }

    public Object unpack(ByteBuffer data) {
        return nativeUnpack(data);
    }

    // private
    private native void nativeInitialize();

    private native void nativeFinalize();

    private native ByteBuffer nativePack(Object data);

    private native Object nativeUnpack(ByteBuffer data);
}
