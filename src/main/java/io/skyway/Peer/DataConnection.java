/*
 * Java side of a native data channel. Native code reports events through Listener, which holds the
 * connection weakly and hands each event to listenerExecutor, so the handlers run on the main
 * looper. Open and error events that arrive before a callback is set are queued and replayed when
 * on() registers that callback; data arriving with no callback is discarded. send picks a native
 * send path from the serialization type. A close event clears the queue and calls destroy(), which
 * also disposes the native side.
 */
package io.skyway.Peer;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DataConnection extends BaseConnection {

    static private final String TAG = "SkyWayAndroid_DataConnection";

    /**
     * DataConnection Event Type
     *
     */
    public enum DataEventEnum {
        /** Event Type: Connection open */
        OPEN,
        /** Event Type: Receiving data */
        DATA,
        /** Event Type: Connection close */
        CLOSE,
        /** Event Type: Error */
        ERROR;
    }

    /**
     * This is the set of callbacks handed to nativeInitialize for connection events.
     */
    private static interface NativeDataConnectionEventListener {
        void onOpen();

        void onClose();

        void onData(Object data);

        void onError(String eType, String errorMessage);
    }

    private static final class Listener implements NativeDataConnectionEventListener {
        /**
         * The weak reference means the listener does not keep the connection reachable; once the
         * connection is collected, each event returns early.
         */
        private final WeakReference<DataConnection> weakConnection;

        Listener(final DataConnection connect) {
            weakConnection = new WeakReference<DataConnection>(connect);
        }

        @Override
        public void onOpen() {
            final DataConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }
            // Each event is moved onto the executor instead of running on the caller's thread, so
            // handlers never run concurrently with each other.
            connection.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connection.handleEventOpen();
                }
            });
        }

        @Override
        public void onClose() {
            final DataConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }
            connection.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connection.handleEventClose();
                }
            });
        }

        @Override
        public void onData(final Object data) {
            final DataConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }
            connection.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connection.handleEventData(data);
                }
            });
        }

        @Override
        public void onError(final String eType, final String errorMessage) {
            final DataConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }
            connection.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connection.handleEventError(eType, errorMessage);
                }
            });
        }
    }

    /**
     * This holds deferred payloads per event type; only OPEN and ERROR ever get entries.
     */
    private final ConcurrentHashMap<DataEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue = new ConcurrentHashMap<DataEventEnum, ConcurrentLinkedQueue<Object>>();
    /**
     * The true flag binds the handler to the main looper, so every callback runs on the main
     * thread.
     */
    private final LooperExecutor listenerExecutor = new LooperExecutor(true);
    private volatile long nativeContext;

    // [Methods for binding]
    // public
    public String type() {
        return BaseConnection.TYPE_DATA;
    }

    public boolean isOpen() {
        return nativeIsOpen();
    }

    public String peer() {
        return nativeGetPeerId();
    }

    public String label() {
        return nativeGetLabel();
    }

    public String connectionId() {
        return nativeGetConnectionId();
    }

    public boolean reliable() {
        return nativeIsReliable();
    }

    public BaseConnection.SerializationEnum serialization() {
        return nativeGetSerializationType();
    }

    public String metadata() {
        return nativeGetMetadata();
    }

    public int bufferSize() {
        return nativeGetBufferSize();
    }

    /**
     * Setting OPEN or ERROR also replays events queued before a callback existed. For example, an
     * open that arrived earlier makes the new callback receive this connection. DATA and CLOSE
     * callbacks affect only later events. Passing null for OPEN or ERROR discards the queued
     * events without calling anything.
     */
    public void on(DataEventEnum type, OnCallback callback) {
        switch (type) {
            case OPEN:
                this.cbOpen = callback;
                dispatchQueuedEvent(type, callback);
                break;
            case DATA:
                this.cbData = callback;
                break;
            case CLOSE:
                this.cbClose = callback;
                break;
            case ERROR:
                this.cbError = callback;
                dispatchQueuedEvent(type, callback);
                break;
            default:
                break;
        }
    }

    /**
     * Null data returns false and does not fire the error callback.
     */
    public boolean send(Object data) {
        if (data == null) {
            return false;
        }

        switch (serialization()) {
            case BINARY:
            case BINARY_UTF8:
                // Binary modes pass the object to native packing unchanged.
                return nativeSend(data);

            case JSON: {
                String strData;
                if (data instanceof JSONObject) {
                    strData = ((JSONObject) data).toString();

                } else if (data instanceof JSONArray) {
                    strData = ((JSONArray) data).toString();

                } else {
                    // Other objects go through Gson: a Map {a=1} becomes {"a":1}, and a String hi
                    // becomes "\"hi\"".
                    Gson gson = new Gson();
                    strData = gson.toJson(data);
                }

                try {
                    // The text is checked by parsing its first JSON value; a parse failure returns
                    // false without firing cbError.
                    new JSONTokener(strData).nextValue();

                } catch (NullPointerException e) {
                    return false;

                } catch (JSONException e) {
                    return false;
                }

                return nativeSendString(strData);
            }

            // In NONE mode only String, ByteBuffer and byte[] are sent; any other type falls
            // through to the error report below.
            case NONE:
                if (data instanceof String) {
                    return nativeSendString((String) data);

                } else if (data instanceof ByteBuffer) {
                    return nativeSendByteBuffer((ByteBuffer) data);

                } else if (data instanceof byte[]) {
                    return nativeSendByteArray((byte[]) data);
                }
                break;
        }

        // This is reached only from NONE mode with an unsupported type. The error callback is
        // invoked synchronously on the caller's thread, not through the executor.
        String strClassName = data.getClass().toString();
        String strSerialize = getSerialization(serialization());
        String strError = String.format("It does not allow you send an '%s' at the time of the serialization type '%s'.", strClassName, strSerialize);
        if (cbError != null) {
            PeerError error = new PeerError();
            error.type = PeerError.PeerErrorEnum.WEBRTC;
            error.setMessage(strError);
            cbError.onCallback(error);
        }
        return false;
    }

    /**
     * This is the same as close(false).
     */
    public void close() {
        nativeClose(false);
    }

    public void close(boolean bSilenced) {
        nativeClose(bSilenced);
    }

    public void getStats(StatsCollectorCallback listener) {
        nativeGetStats(listener);
    }

    /**
     * @exclude
     */
    public void getPeerConnectionState(OnCallback listener) {
        // not support
    }

    /**
     * The provider reference is cleared before the native side is disposed.
     */
    void destroy() {
        super.destroy();
        nativeDispose();
    }

    // [Callbacks]
    private OnCallback cbOpen;

    private OnCallback cbClose;

    private OnCallback cbData;

    private OnCallback cbError;

    private DataConnection() {
    }

    /**
     * requestStart blocks until the handler exists and must run before nativeInitialize. Otherwise
     * events reported by the Listener would reach an executor that is not running, and execute()
     * would drop them.
     */
    DataConnection(final long nativeNext, final Peer provider) {
        super(provider);
        listenerExecutor.requestStart();
        nativeContext = nativeNext;
        nativeInitialize(provider, new Listener(this));
    }

    /**
     * This releases native state, then stops the executor. For this main-looper executor, stopping
     * posts a task that quits nothing.
     */
    public void finalize() {
        nativeFinalize();
        listenerExecutor.requestStop();

        try {
            super.finalize();
        } catch (Throwable e) {
        }
    }

    // private
    private native void nativeInitialize(Peer peer, NativeDataConnectionEventListener listener);

    private native void nativeFinalize();

    private native boolean nativeIsOpen();

    private native String nativeGetPeerId();

    private native String nativeGetLabel();

    private native String nativeGetConnectionId();

    private native boolean nativeIsReliable();

    private native boolean nativeIsUseTURN();

    private native SerializationEnum nativeGetSerializationType();

    private native void nativeClose(boolean bSilenced);

    private native boolean nativeSend(Object objData);

    private native boolean nativeSendString(String strData);

    private native boolean nativeSendByteBuffer(ByteBuffer bufData);

    private native boolean nativeSendByteArray(byte[] abData);

    private native String nativeGetMetadata();

    private native int nativeGetBufferSize();

    private native void nativeGetStats(StatsCollectorCallback callback);

    private native void nativeDispose();

    // package
    long getNativeContext() {
        return nativeContext;
    }

    // [internally methods]
    private synchronized void queueDeferredEvent(DataEventEnum type, Object obj) {
        ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(type);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<Object>();
            callbackEventQueue.put(type, queue);
        }

        queue.add(obj);
    }

    /**
     * The replay runs on the executor, in queue order, and the whole queue for the type is removed
     * afterwards.
     */
    private synchronized void dispatchQueuedEvent(final DataEventEnum type, final OnCallback callback) {
        listenerExecutor.execute(new Runnable() {

            @Override
            public void run() {
                ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(type);
                if (queue == null) {
                    return;
                }

                for (Object obj : queue) {
                    if (callback == null) {
                        continue;
                    }

                    callback.onCallback(obj);
                }

                callbackEventQueue.remove(type);
            }
        });
    }

    private void handleEventOpen() {
        if (cbOpen != null) {
            cbOpen.onCallback(this);

        } else {
            queueDeferredEvent(DataEventEnum.OPEN, this);
        }
    }

    /**
     * The close callback sees the connection before teardown. Clearing the queue means a later
     * on(OPEN) or on(ERROR) replays nothing.
     */
    private void handleEventClose() {
        if (cbClose != null) {
            cbClose.onCallback(this);
        }
        callbackEventQueue.clear();
        destroy();
    }

    private void handleEventData(Object data) {
        // Data received while no data callback is set is dropped, not queued.
        if (cbData == null) {
            return;
        }

        Object vData = data;

        // JSON text is decoded in this order: array, object, quoted string, long, double. For
        // example "[1,2]" gives a JSONArray, "{\"a\":1}" gives a JSONObject, " \"x\" " gives x,
        // "42" gives Long 42 and "4.5" gives Double 4.5. "abc" matches none of them and is
        // dropped.
        if (SerializationEnum.JSON == serialization() && data instanceof String) {
            String strExtractValue = null;
            // The pattern captures everything between the outermost quotes, allowing whitespace
            // around them; the greedy group keeps any inner quotes.
            Pattern patt = Pattern.compile("^\\s*\\\"(.*)\\\"\\s*$");
            String strData = (String)data;

            try {
                vData = new JSONArray(strData);

            } catch (JSONException e) {
                try {
                    vData = new JSONObject(strData);

                } catch (JSONException e2) {
                    Matcher match = patt.matcher(strData);
                    if (match.find()) {
                        if (match.groupCount() > 0) {
                            String strValue = match.group(1);
                            if (null != strValue) {
                                // Only the escaped quote \" is unescaped; other escape sequences
                                // stay as they are.
                                strExtractValue = strValue.replaceAll("\\\\\"", "\"");
                            }
                        }
                    }

                    if (null != strExtractValue) {
                        vData = strExtractValue;

                    } else {
                        try {
                            vData = Long.valueOf(strData);

                        } catch (NumberFormatException e3) {
                            try {
                                vData = Double.valueOf(strData);

                            } catch (NumberFormatException e4) {
                                // not a JSON value: drop it
                                vData = null;
                            }
                        }
                    }
                }
            }

            // A null here comes only from a JSON payload that no step could decode.
            if (vData == null) {
                return;
            }
        }

        cbData.onCallback(vData);
    }

    /**
     * An error is wrapped in a PeerError, and is queued for replay when no error callback is set
     * yet.
     */
    private void handleEventError(String eType, String errorMessage) {
        PeerError e = new PeerError(eType, errorMessage);

        if (cbError != null) {
            cbError.onCallback(e);

        } else {
            queueDeferredEvent(DataEventEnum.ERROR, e);
        }
    }
}
