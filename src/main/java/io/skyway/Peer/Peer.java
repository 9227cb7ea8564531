package io.skyway.Peer;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import io.skyway.Peer.Browser.MediaConstraints;
import io.skyway.Peer.Browser.MediaStream;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.ContextUtils;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

/*__JP__
 * SkyWay通信の基点となるクラス。
 *
 * 本クラスはSkyWay上でのID管理など、各種サポートを提供します。
 *
 */
public final class Peer {
    // Load native library
    static {
        System.loadLibrary("skyway");
    }

    /*__JP__
     * SkyWayクラウドからのイベントタイプを表す列挙型。
     */
    /*__EN__
     * Enum type representing Event type from SkyWay cloud.
     */
    public enum PeerEventEnum {
        /*__JP__@short 接続完了を表すイベントタイプ。 */
        /*__EN__@short Event type representing that the Peer is opened. */
        OPEN,

        /*__JP__@internal websocket 読み込み完了イベントタイプ。 */
        /*__EN__@internal websocket read complete event type . */
        OPEN_WS,

        /*__JP__@short 相手からのDataConnection確立要求を表すイベントタイプ。 */
        /*__EN__@short Event to notify DataConnection connection request from partner. */
        CONNECTION,

        /*__JP__@short 相手からのMediaConnection確立要求を表すイベントタイプ。 */
        /*__EN__@short Event to notify MediaConnection connection request from partner. */
        CALL,

        /*__JP__@short 明示的に閉じられたことを表すイベントタイプ。 */
        /*__EN__@short Event to notify that the Peer is explicitly closed. */
        CLOSE,

        /*__JP__@deprecated 相手の異常終了を表すイベントタイプ。 */
        /*__EN__@deprecated Event to notify that the Peer is abnormally disconnected. */
        @Deprecated
        DISCONNECTED,

        /*__JP__@short エラーを表すイベントタイプ。 */
        /*__EN__@short Event to notify the error. */
        ERROR,

        /*__JP__@short 認証の状態に関するイベントタイプ。 */
        /*__EN__@short Event type related to authentication status. */
        AUTH_EXPIRES_IN
    }

    /*__JP__
     * ログの出力レベルを表す列挙型。
     */
    /*__EN__
     * Enum type representing the log output level.
     */
    public enum DebugLevelEnum {
        /*__JP__@short ログの出力しない。 */
        /*__EN__@short No log output. */
        NO_LOGS,

        /*__JP__@short エラーのみログを出力する。 */
        /*__EN__@short Output error logs only. */
        ONLY_ERROR,

        /*__JP__@short エラー、警告を含むログを出力する。 */
        /*__EN__@short Output error logs and warning logs. */
        ERROR_AND_WARNING,

        /*__JP__@short 全てのログを出力する。 */
        /*__EN__@short Output All logs. */
        ALL_LOGS
    }

    /*__JP__
     * Peer種別を表す列挙型。
     */
    /*__EN__
     * Enum type representing Peer type.
     */
    public enum PeerTypeEnum {
        /*__JP__@short 同プラットフォーム(End to End)での接続を表す種別。 */
        /*__EN__@short The kind indicating the connection in the same platform(End to End). */
        SKYWAY,

        /*__JP__@short Peerjs用の接続を表す種別。 */
        /*__EN__@short A kind representing a Peerjs connection. */
        PEERJS
    }

    //
    // Members
    //
    private static final String TAG = "SkyWayAndroid_Peer";
    /**
     * Shared by all Peer instances in the process.
     */
    private static boolean contextInitialized;   // Whether ContextUtils.initialize has been called.
    private final Context context;
    private EglBase rootEglBase;
    private DebugLevelEnum debugLevel = DebugLevelEnum.NO_LOGS;
    private OnCallback cbOpen;
    private OnCallback cbClose;
    private OnCallback cbDisconnected;
    private OnCallback cbError;
    private OnCallback cbCall;
    private OnCallback cbConnection;
    private OnCallback cbAuthExpiresIn;
    private OnCallback cbFetchPeerExists;
    private OnCallback cbFetchPeerExistsError;
    private OnCallback cbListAllPeers;
    // Connections indexed by PeerID
    public final Map<String, ArrayList<BaseConnection>>
            connections = new HashMap<String, ArrayList<BaseConnection>>();
    /**
     * Holds OPEN and ERROR payloads received while no handler was registered for them; cleared on
     * CLOSE.
     */
    private final ConcurrentHashMap<PeerEventEnum, ConcurrentLinkedQueue<Object>>
            callbackEventQueue = new ConcurrentHashMap<PeerEventEnum, ConcurrentLinkedQueue<Object>>();
    private boolean _disconnected;
    private boolean _destroyed;
    /**
     * Zero means no native peer.
     */
    private volatile long nativeContext;  // Handle of the native peer
    private final Object eglLock = new Object();
    private final LooperExecutor listenerExecutor = new LooperExecutor(true);

    /*__JP__
     * このプラットフォームのSkyWay Android SDKのバージョンを返す。
     * @return Android SDKのバージョン
     */
    /*__EN__
     * Returns the version of the SkyWay Android SDK for this platform.
     * @return  SkyWay Android SDK version.
     */
    public static String getSdkVersion() {
        return "4.0.1";
    }

    /*__JP__
     * Peer生成後の正式なPeer IDを返す。
     * このメソッドは Peer.on(Peer.PeerEventEnum.OPEN)メソッドで登録されたイベントから呼び出されることを推奨する。
     *
     * @returns このPeerIDが受理されている場合は受理後のID。
     *          登録リクエスト中や失敗した場合はnullを返す。
     */
    /*__EN__
     * Return PeerID.
     * This method is recommended to call from event registered by `Peer.on(Peer.PeerEventEnum.OPEN)` method.
     *
     * @return Return PeerID. return valid ID if the assigned ID is already accepted from server,
     *         return null if creation request to server is ongoing or failed to get accessing
     *         server, etc.
     */
    public String identity() {
        return nativeGetPeerId();
    }

    /*__JP__
     * 現在の状態を返す。
     * このメソッドはSkyWayクラウドへの状態取得のためのネットワーク接続を行わず、ローカルの状態のみで判定する。
     * @return SkyWayクラウドに接続されている場合はfalse、そうでない場合はtrueを返す。
     */
    /*__EN__
     * Returns the current state.
     * This method does not perform network connection for status acquisition to SkyWay cloud.
     * @return  Returns false if it is connected to SkyWay cloud, otherwise true.
     */
    public boolean isDisconnected() {
        return _disconnected;
    }

    /*__JP__
     * このPeerが破棄されているかどうかを返す。
     *
     * @return このPeerが破棄されているかどうかを返す。
     */
    /*__EN__
     * Returns whether this Peer is destroyed or not.
     *
     * @return Whether this Peer is destroyed or not.
     */
    public boolean isDestroyed() {
        return _destroyed;
    }

    /*__JP__
     * Connectionを一覧に追加する。
     * 引数は NULL チェックをせずにコンテナに登録するので注意。
     * @param connId 相手のPeerID。
     * @param conn 追加したいConnectionインスタンス。
     */
    /*__EN__
     * Add Connection info into Connections.
     * @note
     *     Please be careful to register into a container without NULL check of parameters.
     * @param connId PeerID of the remote peer.
     * @param conn Connection instance you want to add in Connections.
     */
    private void addConnection(String connId, BaseConnection conn) {
        // The same connection can be added twice and then appears twice in the list; a Peer ID may
        // hold several connections.
        synchronized (connections) {
            ArrayList<BaseConnection> list = connections.get(connId);
            if (list == null) {
                list = new ArrayList<BaseConnection>();
                connections.put(connId, list);
            }
            list.add(conn);
        }
    }

    /**
     * Only forgets the connections; it does not close them.
     */
    private void clearAllConnections() {
        synchronized (connections) {
            connections.clear();
        }
    }

    /*__EN__
     * Returns the context given to the constructor.
     *
     * @return Context of this Peer.
     */
    public Context getContext() {
        return context;
    }

    /*__EN__
     * Returns the log output level.
     *
     * @return Log output level.
     */
    public DebugLevelEnum getDebugLevel() {
        return debugLevel;
    }

    /*__JP__
     * コンストラクタ。peerIdはnullを指定した場合。
     * 以下の手順で作成する。
     *   -# PeerOptionを作成する。
     *   -# 必要に応じてPeerOptionの設定をする。
     *   -# コンストラクタを呼び出す。
     *
     * @param context コンテキスト。ActivityのContext等を指定する。
     * @param options PeerOptionオブジェクト。
     */
    /*__EN__
     * constract with a null peerId.
     * create the following steps.
     *   -# Create a PeerOption.
     *   -# Set PeerOption as necessary.
     *   -# Call constructor.
     *
     * @param context Context of Activity etc.
     * @param options PeerOption options object.
     */
    public Peer(Context context, final PeerOption options) {
        this(context, null, options);
    }

    /*__JP__
     * Peerインスタンスを生成し、SkyWayクラウドへの接続を開始する。
     *
     * 接続結果はopenイベントもしくはerrorイベントで通知される。
     * @param context コンテキスト。ActivityのContext等を指定する。
     * @param peerId PeerID。
     * @param options PeerOptionオブジェクト。
     */
    /*__EN__
     * Generate Peer instance and start connecting to SkyWay cloud.
     *
     * The result is notified by open or error events.
     *
     * @param context Context of Activity etc.
     * @param peerId PeerID.
     * @param options PeerOption options object.
     */
    public Peer(final Context context, final String peerId, final PeerOption options) {
        this.context = context;

        // WebRTC debug output is switched off on every construction, whatever debugLevel holds.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);

        // Initialize the Android context only once
        synchronized (this) {
            // The static flag makes ContextUtils.initialize run once per process, and it has to
            // run before nativeInitializeWebRTC.
            if (!contextInitialized) {
                // Initialize the context before SkyWay and WebRTC initialization.
                ContextUtils.initialize(context);
                contextInitialized = true;
            }
        }
        nativeInitializeWebRTC(context.getApplicationContext());

        // A new Peer counts as disconnected until the OPEN event clears this flag.
        _disconnected = true;
        _destroyed = false;

        // Start a thread for callback listener
        listenerExecutor.requestStart();

        // Prepare EGL
        setupEGLBase();

        // Create Encoder/Decoder factories
        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        // With hwcodec the factories share the root EGL context; otherwise software codecs are
        // used and no EGL context is passed.
        if (options.hwcodec) {
            encoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, true);
            decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        // Create a native PeerInstance and connect to the SkyWay cloud
        nativeInitialize(new PeerEventListener(this), peerId, options, encoderFactory, decoderFactory);
    }

    @Override
    public void finalize() {
        // Native teardown of this Peer comes first and WebRTC is finalized last, after the
        // listener thread has been asked to stop.
        nativeFinalize();
        listenerExecutor.requestStop();

        try {
            super.finalize();
        } catch (Throwable throwable) {
            // do nothing.
        }

        // Finalize WebRTC
        nativeFinalizeWebRTC();
    }

    /*__JP__
     * 各種イベントをハンドリングするメソッド。
     *
     * 各種イベントを受けたときに呼び出すハンドラを指定する。
     * @param event イベントタイプ。
     * @param callback イベント発生時に実行をするハンドラ。
     */
    /*__EN__
     * Register various event handlers.
     *
     * Set the handler which is callbacked when recieve the event.
     * @param event Event type.
     * @param callback Event handlers executed when the event occured.
     */
    public void on(PeerEventEnum event, OnCallback callback) {
        // Only OPEN and ERROR replay events that arrived before a handler was set; CLOSE, CALL,
        // CONNECTION and the rest are not kept while no handler is set. Calling again replaces the
        // previous handler.
        switch (event) {
            case OPEN:
                cbOpen = callback;
                // Passing null here drops the queued OPEN events, because the replay skips every
                // item and then removes the queue.
                dispatchQueuedEvent(event, callback);
                break;
            case CLOSE:
                cbClose = callback;
                break;
            case DISCONNECTED:
                cbDisconnected = callback;
                break;
            case ERROR:
                cbError = callback;
                dispatchQueuedEvent(event, callback);
                break;
            case CALL:
                cbCall = callback;
                break;
            case CONNECTION:
                cbConnection = callback;
                break;
            case AUTH_EXPIRES_IN:      // Internal
                cbAuthExpiresIn = callback;
                break;
            default:
                break;
        }
    }

    /*__JP__
     * サーバーへの接続を切断する。
     * 再接続は行わない。
     * @deprecated このAPIは非推奨のため{@link #destroy()}
     *             を推奨する。
     */
    /*__EN__
     * Close the connection with server.
     * Should not reconnect.
     * @deprecated This API is deprecated; use {@link #destroy()}
     */
    @Deprecated
    public void disconnect() {
        nativeDisconnect();
    }

    /*__JP__
     * サーバーへの再接続を行う。
     * @deprecated このAPIは非推奨のため{@link #destroy()}
     *             を推奨する。
     */
    /*__EN__
     * Reconnect to server.
     * @deprecated This API is deprecated; use {@link #destroy()}
     */
    @Deprecated
    public void reconnect() {
        nativeReconnect();
    }

    /*__JP__
     * サーバーへの接続を終了する。
     */
    /*__EN__
     * Close the connection with server.
     * Should not reconnect.
     */
    public void destroy() {
        // The flag is set before native teardown, so isDestroyed() is true while nativeDestroy
        // runs.
        _destroyed = true;
        nativeDestroy();

        // Native API コール(nativeDestroy)の後に解放する。
        cleanupEGLBase();
    }

    /*__JP__
     * サーバーに接続中のpeerIDを取得する。
     * 一度に一回、APIをコールできる。
     *
     * @param onResult 結果を受け取るcallback。接続中のpeerIDリストがJSONArray型で渡される。
     *                 実行中に再度呼ばれた場合はPeerErrorが渡される。
     */
    /*__EN__
     * Gets the list of connected client peerId.
     * This API can call these API once at a time.
     *
     * @param onResult Callback receiving the array of connected clients peerId in JSONArray object.
     *                 Receives a PeerError when called while a request is in progress.
     */
    public void listAllPeers(final OnCallback onResult) {
        // A null callback starts no request at all.
        if (null == onResult) {
            return;
        }
        // Only one request may be in flight; a second caller gets a PeerError at once and the
        // pending request keeps its callback.
        if (null != cbListAllPeers) {
            // 二度コールはエラーとする。
            PeerError err = new PeerError();
            onResult.onCallback(err);
            return;
        }
        cbListAllPeers = onResult;
        nativeListAllPeers();
    }

    /*__JP__
     * サーバーに接続中のpeerIDが存在確認をする。
     * 一度に一回、APIをコールできる。
     *
     * @param peerId 確認し対象のpeerId
     * @param onResponse 成功時に実行するcallback。引数に存在有無のbooleanが渡される。
     * @param onFailure 失敗時に実行するcallback。引数に文字列が渡される。
     */
    public void fetchPeerExists(String peerId, final OnCallback onResponse, final OnCallback onFailure) {
        // A null onResponse starts no request; a null onFailure is allowed, and then failures are
        // not reported.
        if (null == onResponse) {
            return;
        }
        // The check covers both slots, so a pending request whose onFailure was null still blocks
        // a new one.
        if (null != cbFetchPeerExists || null != cbFetchPeerExistsError) {
            // 二度コールはエラーとする。
            if (null != onFailure) {
                onFailure.onCallback("Cannot execute multiple fetchPeerExists at the same time. Please wait for the end and try again");
            }
            return;
        }
        cbFetchPeerExists = onResponse;
        cbFetchPeerExistsError = onFailure;
        nativeFetchPeerExists(peerId);
    }

    /*__JP__
     * データ通信を行うDataConnectionを作成するメソッド。非同期結果を返す。
     *
     * @param peerId 宛先を表すPeerID
     * @return  生成されたDataConnectionまたはnull。
     */
    /*__EN__
     * Creates DataConnection for data transmission. Asynchronous result is returned.
     *
     * @param peerId Destination PeerID.
     * @return Created DataConnection or null.
     */
    public DataConnection connect(String peerId) {
        return connect(peerId, null);
    }

    /*__JP__
     * 同上
     *
     * @param peerId 宛先を表すPeerID
     * @param options ConnectOptionオブジェクト。
     * @return  生成されたDataConnectionまたはnull。
     */
    /*__EN__
     * Creates DataConnection for data transmission. Asynchronous result is returned.
     *
     * @param peerId Peer id.
     * @param options ConnectOption object.
     * @return Created DataConnection or null.
     */
    public DataConnection connect(String peerId, ConnectOption options) {
        // A null ID is reported through the ERROR event, which is queued if no handler is set, and
        // null is returned.
        if (peerId == null) {
            handlePeerEventError("invalid-id", "Peer ID is invalid");
            return null;
        }
        long native_context = nativeConnect(peerId, options);
        // A zero native handle means creation failed; null is returned without an ERROR event and
        // nothing is registered.
        if (0 == native_context) {
            return null;
        }
        DataConnection conn = new DataConnection(native_context, this);
        addConnection(peerId, conn);        // ここで連携のためにPeer追加しておく
        return conn;
    }

    /*__JP__
     * メディア通信を行うMediaConnectionを作成するメソッド。非同期結果を返す。
     *
     * @param peerId 宛先を表すPeerID。
     * @param localStream ストリーム。
     * @return 生成されたMediaConnectionまたはnull。
     */
    /*__EN__
     * Creates MediaConnection for media transmission. Asynchronous result is returned.
     *
     * @param peerId Destination PeerID.
     * @param localStream Media stream.
     * @return Generated MediaConnection or null.
     */
    public MediaConnection call(String peerId, MediaStream localStream) {
        return call(peerId, localStream, null);
    }

    /*__JP__
     * 同上
     *
     * @param peerId 宛先を表すPeerID。
     * @param localStream ストリーム。
     * @param options CallOptionオブジェクト。
     * @return 生成されたMediaConnectionまたはnull。
     */
    /*__EN__
     * Creates MediaConnection for media transmission. Asynchronous result is returned.
     *
     * @param peerId Destination PeerID.
     * @param localStream Media stream.
     * @param options CallOption object.
     * @return Generated MediaConnection or null.
     */
    public MediaConnection call(String peerId, MediaStream localStream, CallOption options) {
        if (peerId == null) {
            handlePeerEventError("invalid-id", "Peer ID is invalid");
            return null;
        }
        long native_context = nativeCall(peerId, localStream, options);
        if (0 == native_context) {
            return null;
        }
        MediaConnection conn = new MediaConnection(native_context, this);
        addConnection(peerId, conn);        // ここで連携のためにPeer追加しておく
        return conn;
    }

    /*__JP__
     * 同一Roomにいる別のPeerとの通信を行う
     * @param roomName ルーム識別名
     * @param roomOptions RoomOptionのインスタンス
     * @return Room SFURoom or MeshRoomのインスタンス
     */
    /*__EN__
     * Create Room instance for communication between Peers in the same Room.
     * @param roomName Room name
     * @param roomOptions RoomOption instance
     * @return Room SFURoom or MeshRoom instance
     */
    public Room joinRoom(String roomName, RoomOption roomOptions) {
        // Null options are reported as a room-error event; the room name is passed on as given.
        if (roomOptions == null) {
            handlePeerEventError("room-error", "Room option is invalid");
            return null;
        }

        Room room = null;

        // Any mode other than SFU or MESH, or a zero native handle, returns null without an ERROR
        // event.
        switch (roomOptions.mode) {
            case SFU:
                long native_sfu_context = nativeJoinSFURoom(roomName, roomOptions);
                if (0 == native_sfu_context) {
                    break;
                }
                room = new SFURoom(native_sfu_context, this);
                break;
            case MESH:
                long native_mesh_context = nativeJoinMeshRoom(roomName, roomOptions);
                if (0 == native_mesh_context) {
                    break;
                }
                room = new MeshRoom(native_mesh_context, this);
                break;
        }

        return room;
    }

    /*__JP__
     * 認証情報を変更する。
     * @param newCredential 変更後の認証情報が設定されたPeerCredentialのインスタンス
     */
    /*__EN__
     * Update authentication information.
     * @param newCredential PeerCredential instance with authentication information.
     */
    public void updateCredential(PeerCredential newCredential) {
        nativeUpdateCredential(newCredential);
    }

    // Deferred emitting of PeerEvent.ERROR, PeerEvent.OPEN
    // for events that occur before a handler is registered.
    private synchronized void queueDeferredEvent(PeerEventEnum event, Object obj) {
        // Deferred events are kept per event type in arrival order. Only OPEN and ERROR are ever
        // queued.
        ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(event);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<Object>();
            callbackEventQueue.put(event, queue);
        }
        queue.add(obj);
    }

    /**
     * The replay runs on the listener thread, so it is ordered after any native events already
     * posted there, and handlers never run concurrently with other event handlers.
     */
    private synchronized void dispatchQueuedEvent(final PeerEventEnum event, final OnCallback callback) {
        listenerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConcurrentLinkedQueue<Object> queue;
                queue = callbackEventQueue.get(event);
                if (queue == null) {
                    return;
                }
                for (Object item : queue) {
                    if (callback == null) {
                        continue;
                    }
                    callback.onCallback(item);
                }
                // The whole queue for this event is removed after one pass, so each deferred event
                // is delivered once at most.
                callbackEventQueue.remove(event);
            }
        });
    }

    // Called from worker thread
    private void handlePeerEventOpen(String peerId) {
        // The state changes even when no OPEN handler is set yet, so isDisconnected() is correct
        // before the handler is registered.
        _disconnected = false;
        if (null != cbOpen) {
            cbOpen.onCallback(peerId);
        } else {
            queueDeferredEvent(PeerEventEnum.OPEN, peerId);
        }
    }

    // Called from worker thread
    private void handlePeerEventClose() {
        // The CLOSE handler runs while connections are still registered; the map is cleared and
        // the native side disposed only after it returns.
        if (null != cbClose) {
            cbClose.onCallback(null);
        }
        clearAllConnections();

        nativeDispose();

        // Clearing the deferred queue means an OPEN or ERROR handler registered after close
        // receives nothing stale.
        callbackEventQueue.clear();
    }

    // Called from worker thread
    private void handlePeerEventDisconnected(String realId) {
        // The flag is set even when no DISCONNECTED handler is registered.
        _disconnected = true;
        if (null == cbDisconnected) {
            return;
        }
        cbDisconnected.onCallback(realId);
    }

    // Called from worker thread
    private void handlePeerEventCall(MediaConnection conn) {
        // The connection is registered before the handler runs, so the handler already finds it in
        // connections.
        addConnection(conn.peer(), conn);
        if (null != cbCall) {
            cbCall.onCallback(conn);
        }
    }

    // Called from worker thread
    private void handlePeerEventConnection(DataConnection conn) {
        addConnection(conn.peer(), conn);
        if (null != cbConnection) {
            cbConnection.onCallback(conn);
        }
    }

    // Called from worker thread
    private void handlePeerEventListAllPeers(String[] peerIds) {
        if (null == cbListAllPeers) {
            return;
        }
        JSONArray jsonPeerIds = new JSONArray();
        // A null result from native code is delivered as an empty JSONArray.
        if (null != peerIds) {
            for (String peerId : peerIds) {
                jsonPeerIds.put(peerId);
            }
        }
        cbListAllPeers.onCallback(jsonPeerIds);
        // The slot is freed only after the callback returns, so calling listAllPeers from inside
        // the callback is rejected as a second call.
        cbListAllPeers = null;
    }

    // Called from worker thread
    private void handlePeerEventListAllPeersError(String type, String message) {
        // Failures go to the Peer's ERROR handler, or are queued for it; the onResult callback is
        // never called on error.
        handlePeerEventError(type, message);
        cbListAllPeers = null;
    }

    // Called from worker thread
    private void handlePeerEventFetchPeerExists(boolean result) {
        if (null != cbFetchPeerExists) {
            cbFetchPeerExists.onCallback(result);
        }
        // Both slots are cleared after the callback returns, so a new check started from inside
        // the callback is rejected.
        cbFetchPeerExists = null;
        cbFetchPeerExistsError = null;
    }

    // Called from worker thread
    private void handlePeerEventFetchPeerExistsError(String message) {
        if (null != cbFetchPeerExistsError) {
            cbFetchPeerExistsError.onCallback(message);
        }
        // Clears both slots so the next fetchPeerExists can start, whichever callback ran.
        cbFetchPeerExists = null;
        cbFetchPeerExistsError = null;
    }

    // Called from worker thread
    private void handlePeerEventError(String type, String message) {
        // With no ERROR handler the error is queued and replayed when one is registered.
        PeerError err = new PeerError(type, message);
        if (null != cbError) {
            cbError.onCallback(err);
        } else {
            queueDeferredEvent(PeerEventEnum.ERROR, err);
        }
    }

    // Called from worker thread
    private void handlePeerEventConnectionDisconnected(long connectionNativeContext) {
        // Only closes the matching connections; they leave the map later, in
        // handlePeerEventConnectionClosed.
        for (ArrayList<BaseConnection> list : connections.values()) {
            for (BaseConnection connection : list) {
                if (connection.getNativeContext() == connectionNativeContext) {
                    if (connection instanceof MediaConnection) {
                        ((MediaConnection) connection).close();
                    } else if (connection instanceof DataConnection) {
                        ((DataConnection) connection).close();
                    }
                }
            }
        }
    }

    // Called from worker thread
    private void handlePeerEventConnectionClosed(long connectionNativeContext) {
        // Matching connections are collected first and removed afterwards, so no list is changed
        // while it is being iterated.
        synchronized(connections) {
            // Remove connection from Peer
            for (ArrayList<BaseConnection> list : connections.values()) {
                ArrayList<BaseConnection> delItems = new ArrayList<BaseConnection>();
                for (BaseConnection connection : list) {
                    if (connection.getNativeContext() == connectionNativeContext) {
                        delItems.add(connection);
                    }
                }
                // Remove from list.
                for (BaseConnection item : delItems) {
                    list.remove(item);
                }
            }
            // Peer IDs whose list became empty are removed, so a key in connections always has at
            // least one connection. For example, with "a" holding a data and a media connection,
            // closing the data one leaves "a" with one entry, and closing the media one then
            // removes "a".
            Vector<String> emptyPeerIds = new Vector<String>();
            for (String peerId : connections.keySet()) {
                if (connections.get(peerId).isEmpty()) {
                    emptyPeerIds.add(peerId);
                }
            }
            for (String peerId : emptyPeerIds) {
                connections.remove(peerId);
            }
        }
    }

    // Called from worker thread
    private void handlePeerEventAuthExpiresIn(long remain) {
        if (null != cbAuthExpiresIn) {
            cbAuthExpiresIn.onCallback(remain);
        }
    }

    private void setupEGLBase() {
        synchronized (eglLock) {
            // Creating the EGL base is idempotent; a second call keeps the existing one.
            if (rootEglBase == null) {
                rootEglBase = EglBase.create();
            }
        }
    }

    private void cleanupEGLBase() {
        synchronized (eglLock) {
            // Released at most once; afterwards getEglBase() returns null.
            if (rootEglBase != null) {
                rootEglBase.release();
                rootEglBase = null;
            }
        }
    }

    /*
     * Get EGL base used by Peer.
     *
     * @note EGL base is created in the constructor of Peer
     *
     */
    /*__EN__
     * Get EGL base used by Peer.
     *
     * @return EGL base of Peer.
     *
     */
    public EglBase getEglBase() {
        // Null after destroy().
        return rootEglBase;
    }

    /*__JP__
     * @ingroup mediastream_capturer
     * カメラキャプターを作成する。
     * @param constraints カメラセットアップ設定
     * @return MediaStream生成されたCapturer。
     */
    public MediaStream getUserMedia(MediaConstraints constraints) {
        // After destroy() the EGL base is released, so stream creation returns null from then on.
        if (rootEglBase == null) {
            return null;
        }

        VideoCapturer videoCapturer = null;
        String frontCameraDeviceName = null;
        String backCameraDeviceName = null;

        // Without video, no capturer is created and both camera names stay null.
        if (constraints.videoFlag) {
            CameraEnumerator enumerator;
            if (Camera2Enumerator.isSupported(context)) {
                enumerator = new Camera2Enumerator(context);
            } else {
                enumerator = new Camera1Enumerator(true);
            }
            videoCapturer = createCameraCapturer(enumerator, constraints);
            // If no camera capturer can be opened, no stream is returned, even if audio alone was
            // requested.
            if (videoCapturer == null) {
                return null;
            }
            // The first front facing and first back facing device names are passed to the stream
            // for later camera switching.
            for (String name : enumerator.getDeviceNames()) {
                if (frontCameraDeviceName == null && enumerator.isFrontFacing(name)) {
                    frontCameraDeviceName = name;
                }
                if (backCameraDeviceName == null && enumerator.isBackFacing(name)) {
                    backCameraDeviceName = name;
                }
            }
        }

        // Capture pixels directly to a GL texture.
        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
        // On success the stream takes ownership of the helper and the capturer.
        long nativeContext = nativeGetUserMedia(context, constraints, surfaceTextureHelper, videoCapturer);
        if (0 != nativeContext) {
            return new MediaStream(this, nativeContext, constraints, surfaceTextureHelper, videoCapturer, frontCameraDeviceName, backCameraDeviceName);
        }

        // On failure the helper is disposed here, since no stream owns it.
        surfaceTextureHelper.dispose();
        return null;
    }

    /**
     * @param constraints
     * @param mediaProjectionPermissionResultData the result data of MediaProjectionManager's activity
     * @param mediaProjectionCallback the callback of the MediaProjection.
     *                                Callbacks are delivered on the calling thread.
     * @return MediaStream capturing the screen, or null.
     */
    public MediaStream getDisplayMedia(MediaConstraints constraints, Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        if (rootEglBase == null) {
            return null;
        }

        // Capture pixels directly to a GL texture.
        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
        // Screen capture has no camera, so both device names are passed as null.
        VideoCapturer videoCapturer = new ScreenCapturerAndroid(mediaProjectionPermissionResultData, mediaProjectionCallback);
        String frontCameraDeviceName = null;
        String backCameraDeviceName = null;

        long nativeContext = nativeGetUserMedia(context, constraints, surfaceTextureHelper, videoCapturer);
        if (0 != nativeContext) {
            return new MediaStream(this, nativeContext, constraints, surfaceTextureHelper, videoCapturer, frontCameraDeviceName, backCameraDeviceName);
        }

        surfaceTextureHelper.dispose();
        return null;
    }

    // Creates a Camera1 or Camera2 capturer.
    private static VideoCapturer createCameraCapturer(CameraEnumerator enumerator, MediaConstraints constraints) {
        // Any position other than FRONT is treated as a request for a back camera.
        final boolean isFront = (MediaConstraints.CameraPositionEnum.FRONT == constraints.cameraPosition);
        final String[] deviceNames = enumerator.getDeviceNames();

        // Check whether any front facing camera exists
        boolean hasFrontDevice = false;
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                hasFrontDevice = true;
                break;
            }
        }

        // Try to create a capturer for the requested camera position
        for (String deviceName : deviceNames) {
            boolean isFrontFacing = enumerator.isFrontFacing(deviceName);
            // Without any front camera, every device is tried in order whatever position was
            // asked. For example, with only two back cameras and FRONT requested, the first back
            // camera that opens is used.
            if (!hasFrontDevice || // Do not have front device, try to know available one.
                    (isFront == false && isFrontFacing == false) ||    // Expect back camera (rear camera)
                    (isFront == true && isFrontFacing == true)) {      // Expect front camera
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                // A device whose capturer cannot be created is skipped and the next matching one
                // is tried.
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Null when no device matches the position or none could be opened.
        return null;
    }

    // Listeners called from native code
    private interface NativePeerEventListener {
        void onOpen(String remote_id);
        void onClose();
        void onDisconnected(String info);
        void onCall(MediaConnection media);
        void onConnection(DataConnection conn);
        void onListAllPeers(String[] peerIds);
        void onListAllPeersError(String type, String message);
        void onFetchPeerExists(boolean result);
        void onFetchPeerExistsError(String message);
        void onError(String type, String err);
        void onConnectionDisconnected(long connectionNativeContext);
        void onConnectionClosed(long connectionNativeContext);
        void onAuthExpiresIn(long remain);
    }

    // Forwards native events to the listener thread of the Peer
    private static final class PeerEventListener implements NativePeerEventListener {
        private final WeakReference<Peer> weakPeer;

        PeerEventListener(final Peer peer) {
            this.weakPeer = new WeakReference<Peer>(peer);
        }

        @Override
        public void onOpen(final String remote_id) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventOpen(remote_id);
                }
            });
        }

        @Override
        public void onClose() {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventClose();
                }
            });
        }

        @Override
        public void onDisconnected(final String info) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventDisconnected(info);
                }
            });
        }

        @Override
        public void onCall(final MediaConnection media) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventCall(media);
                }
            });
        }

        @Override
        public void onConnection(final DataConnection conn) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventConnection(conn);
                }
            });
        }

        @Override
        public void onListAllPeers(final String[] peerIds) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventListAllPeers(peerIds);
                }
            });
        }

        @Override
        public void onListAllPeersError(final String type, final String message) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventListAllPeersError(type, message);
                }
            });
        }

        @Override
        public void onFetchPeerExists(final boolean result) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventFetchPeerExists(result);
                }
            });
        }

        @Override
        public void onFetchPeerExistsError(final String message) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventFetchPeerExistsError(message);
                }
            });
        }

        @Override
        public void onError(final String type, final String err) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventError(type, err);
                }
            });
        }

        @Override
        public void onConnectionDisconnected(final long connectionNativeContext) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventConnectionDisconnected(connectionNativeContext);
                }
            });
        }

        @Override
        public void onConnectionClosed(final long connectionNativeContext) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventConnectionClosed(connectionNativeContext);
                }
            });
        }

        @Override
        public void onAuthExpiresIn(final long remain) {
            final Peer peer = weakPeer.get();
            if (peer == null) {
                return;
            }
            peer.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    peer.handlePeerEventAuthExpiresIn(remain);
                }
            });
        }
    }

    // JNI native methods
    private static native void nativeInitializeWebRTC(Context context);
    private static native void nativeFinalizeWebRTC();
    private native void nativeInitialize(NativePeerEventListener listener, String peerId, PeerOption options, VideoEncoderFactory vencf, VideoDecoderFactory vdecf);
    private native void nativeFinalize();
    private native long nativeGetUserMedia(Context context, MediaConstraints mediaConstraints, SurfaceTextureHelper surfaceTextureHelper, VideoCapturer videoCapturer);
    private native long nativeCall(String peerId, MediaStream mediaStream, CallOption callOption);
    private native long nativeConnect(String peerId, ConnectOption connectOption);
    private native long nativeJoinSFURoom(String roomName, RoomOption roomOptions);
    private native long nativeJoinMeshRoom(String roomName, RoomOption roomOptions);
    private native String nativeGetPeerId();
    private native void nativeReconnect();
    private native void nativeDisconnect();
    private native void nativeListAllPeers();
    private native void nativeFetchPeerExists(String peerId);
    private native void nativeUpdateCredential(PeerCredential newAuth);
    private native void nativeDestroy();
    private native void nativeDispose();
}
