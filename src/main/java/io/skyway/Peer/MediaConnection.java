package io.skyway.Peer;

import io.skyway.Peer.Browser.MediaStream;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * SkyWay MediaConnection. <BR>
 * P2P media connection between this Peer and a remote Peer.
 */
public final class MediaConnection extends BaseConnection {

    /**
     * SkyWay events on established media connection
     */
    public enum MediaEventEnum {
        /**
         * The event fired when a MediaStream is received from the remote side. <BR>
         * callback function receives the {@link MediaStream}.
         */
        STREAM,
        /**
         * The event fired when a MediaStream is removed by the remote side. <BR>
         * callback function receives the {@link MediaStream}.
         */
        REMOVE_STREAM,
        /**
         * The event fired when the connection is closed. <BR>
         * callback function receives this MediaConnection.
         */
        CLOSE,
        /**
         * The event fired upon Error. <BR>
         * callback function receives a {@link PeerError}. Errors raised before a callback is set are queued.
         */
        ERROR,
    }

    /**
     * Holds events raised before a callback exists, one queue per event. Only ERROR is ever
     * queued; the other events are dropped while no callback is set.
     */
    private final ConcurrentHashMap<MediaEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue = new ConcurrentHashMap<>();
    /**
     * Every native event and every replay of queued errors runs as a task on this executor, not on
     * the calling native thread.
     */
    private final LooperExecutor listenerExecutor;

    private static final String TAG = "SkyWayAndroid_MediaConnection";

    private OnCallback cbStream;
    private OnCallback cbRemoveStream;
    private OnCallback cbClose;
    private OnCallback cbError;

    /**
     * Volatile because it is written in the constructor and read by getNativeContext from other
     * threads.
     */
    private volatile long nativeContext;

    /**
     * (bridge for SkyWay C++ API on Android)
     */
    @Override
    long getNativeContext() {
        return nativeContext;
    }


    /**
     * Add callbacks to this MediaConnection object. <BR>
     * To handle events, add callback functions corresponding to {@link MediaEventEnum}.
     * @param event STREAM, REMOVE_STREAM, CLOSE or ERROR.
     * @param callback the callback to invoke for the event.
     */
    public void on(MediaEventEnum event, OnCallback callback) {
        switch(event) {
            case STREAM:
                cbStream = callback;
                break;
            case REMOVE_STREAM:
                cbRemoveStream = callback;
                break;
            case CLOSE:
                cbClose = callback;
                break;
            case ERROR:
                cbError = callback;
                // Setting the ERROR callback replays the queued errors on the executor. Passing
                // null discards them, because the queue entry is still removed.
                dispatchQueuedEvent(event, callback);
                break;
        }
    }

    /**
     * Answer the MediaConnection with MediaStream and AnswerOption. <BR>
     * @param stream an audio/video MediaStream, or null to listen only.
     * @param option optional setting object AnswerOption.
     */
    public void answer(MediaStream stream, AnswerOption option) {
        nativeAnswer(stream, option);
    }

    /**
     * Answer the MediaConnection with MediaStream and no AnswerOption. <BR>
     * @param stream an audio/video MediaStream, or null to listen only.
     */
    public void answer(MediaStream stream) {
        // A null option is passed through to the native answer.
        answer(stream, null);
    }

    /**
     * Answer the MediaConnection without a stream or AnswerOption.
     */
    public void answer() {
        answer(null,null);
    }

    /**
     * Close the MediaConnection.
     */
    public void close() {
        // Same as close(false).
        nativeClose(false);
    }

    /**
     * Close the MediaConnection. <BR>
     * @param isImmediately whether to close immediately
     */
    public void close(boolean isImmediately) {
        nativeClose(isImmediately);
    }

    /**
     * Replace the stream being sent over a MediaConnection with another one. <BR>
     * @param stream the new audio/video MediaStream.
     */
    public void replaceStream(MediaStream stream) {
        nativeReplaceStream(stream);
    }

    /**
     * Get statistical information regarding the MediaConnection.
     * @param callback receives the collected statistics.
     */
    public void getStats(StatsCollectorCallback callback) {
        nativeGetStats(callback);
    }

    /**
     * Close the MediaConnection and free resources. (bridge for SkyWay C++ API on Android)
     */
    @Override
    void destroy() {
        // The base class is torn down before the native object is disposed.
        super.destroy();
        nativeDispose();
    }


    @Override
    public String peer() {
        return nativeGetPeerId();
    }

    @Override
    public String type() {
        return BaseConnection.TYPE_MEDIA;
    }

    @Override
    public String label() {
        return nativeGetLabel();
    }

    @Override
    public boolean isOpen() {
        return nativeIsOpen();
    }

    @Override
    public String connectionId() {
        return nativeGetConnectionId();
    }

    @Override
    public String metadata() {
        return nativeGetMetadata();
    }


    /**
     * This constructor does not start the executor and leaves nativeContext at 0.
     */
    private MediaConnection() {
        listenerExecutor = new LooperExecutor(true);
    }

    MediaConnection(long nativeConnection, Peer provider) {
        super(provider);
        listenerExecutor = new LooperExecutor(true);
        // The executor is started before nativeInitialize, so events posted during or right after
        // initialization have a running executor.
        listenerExecutor.requestStart();
        // The native handle is assigned before nativeInitialize runs.
        nativeContext = nativeConnection;
        // The listener only holds a weak reference to this connection, so registering it does not
        // keep the connection reachable.
        nativeInitialize(provider, new Listener(this));
    }

    /**
     * Synchronized so that two errors raised together create only one queue for the event.
     */
    private synchronized void queueDeferredEvent(final MediaEventEnum event, final Object data) {
        ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(event);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<Object>();
            callbackEventQueue.put(event, queue);
        }
        queue.add(data);
    }

    /**
     * The lock only covers posting the task. The replay itself runs later on the executor.
     */
    private synchronized void dispatchQueuedEvent(final MediaEventEnum event, final OnCallback callback) {

        listenerExecutor.execute(new Runnable() {

            @Override
            public void run() {

                ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(event);
                if (queue == null)
                    return;

                // With a null callback every element is skipped, but the entry is still removed
                // below.
                for(Object o : queue) {
                    if (callback == null)
                        continue;
                    // Invoke callback function
                    callback.onCallback(o);
                }
                // Remove entry from map
                callbackEventQueue.remove(event);
            }

        });
    }

    // MEDIACONNECTION_STREAM
    @SuppressWarnings("deprecation")
    private void handleEventStream(final MediaStream stream) {

        // The field is copied to a local so that a concurrent on() call cannot null it between the
        // check and the call.
        OnCallback cbStream = this.cbStream;
        if (cbStream == null) {
            return;
        }

        // Invoke callback function
        cbStream.onCallback(stream);
    }

    // MEDIACONNECTION_REMOVE_STREAM
    @SuppressWarnings("deprecation")
    private void handleEventRemoveStream(final MediaStream stream) {

        OnCallback cbRemoveStream = this.cbRemoveStream;
        if (cbRemoveStream == null) {
            return;
        }

        // Invoke callback function
        cbRemoveStream.onCallback(stream);
    }

    // MEDIACONNECTION_CLOSE
    private void handleEventClose() {

        // Invoke callback function
        OnCallback cbClose = this.cbClose;
        // The callback runs before the native object is disposed, so it can still query this
        // connection.
        if (cbClose != null)
            cbClose.onCallback(this);

        // Clear all queued events
        callbackEventQueue.clear();

        // Clear all resources
        destroy();

    }

    // MEDIACONNECTION_ERROR
    private void handleEventError(final String type, final String message) {

        // This error is built even when no callback is set, so it can be queued and delivered
        // later.
        PeerError error = new PeerError(type, message);

        OnCallback cbError = this.cbError;
        if (cbError == null) {
            // Queue the event until it is registered at Java side
            queueDeferredEvent(MediaEventEnum.ERROR, error);
        }
        else {
            // Invoke callback function
            cbError.onCallback(error);
        }
    }


    @Override
    public void finalize() {
        // The native side is finalized before the executor is stopped. Any failure from
        // super.finalize is ignored.
        nativeFinalize();
        listenerExecutor.requestStop();
        try {
            super.finalize();
        } catch (Throwable throwable) {
            // Do nothing
        }
    }


    /**
     * Native methods bridging to the SkyWay C++ API on Android.
     */
    private native void nativeInitialize(Peer provider, NativeMediaConnectionEventListener listener);

    private native void nativeFinalize();
    private native void nativeDispose();

    private native String nativeGetPeerId();
    private native String nativeGetConnectionId();
    private native String nativeGetLabel();
    private native String nativeGetMetadata();
    private native boolean nativeIsOpen();

    private native void nativeAnswer(MediaStream stream, AnswerOption option);
    private native void nativeClose(boolean isImmediately);
    private native void nativeReplaceStream(MediaStream stream);
    private native void nativeGetStats(StatsCollectorCallback callback);




    /**
     * Callbacks invoked from native code on MediaConnection events.
     */
    private interface NativeMediaConnectionEventListener {

        public void onStream(MediaStream stream);

        public void onRemoveStream(MediaStream stream);

        public void onClose();

        public void onError(String errorType, String message);

    }


    /**
     * Native callback handlers to receive MediaEvents. (bridge for SkyWay C++ API on Android)
     */
    private static class Listener implements NativeMediaConnectionEventListener {

        /**
         * A weak reference, so this listener never prolongs the life of the connection.
         */
        private final WeakReference<MediaConnection> weakConnection;

        Listener(MediaConnection connection) {
            weakConnection = new WeakReference<MediaConnection>(connection);
        }

        @Override
        public void onStream(final MediaStream stream) {
            // Events that arrive after the connection has been collected are silently dropped.
            final MediaConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }
            // The handler is posted rather than called, so callbacks run on the executor thread.
            connection.listenerExecutor.execute(new Runnable() {
                public void run() {
                    connection.handleEventStream(stream);
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            final MediaConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }
            connection.listenerExecutor.execute(new Runnable() {
                public void run() {
                    connection.handleEventRemoveStream(stream);
                }
            });
        }

        @Override
        public void onClose() {
            final MediaConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }
            connection.listenerExecutor.execute(new Runnable() {
                public void run() {
                    connection.handleEventClose();
                }
            });
        }

        @Override
        public void onError(final String errorType, final String message) {
            final MediaConnection connection = weakConnection.get();
            if (connection == null) {
                return;
            }
            connection.listenerExecutor.execute(new Runnable() {
                public void run() {
                    connection.handleEventError(errorType, message);
                }
            });
        }
    }

}
