/*
 * Bridges events from a native room object to application callbacks and forwards sends and queries
 * to native methods. The constructor hands a Listener to nativeInitialize. Each Listener method
 * finds the Room through a weak reference and posts the matching handleRoomEvent method onto
 * listenerExecutor, which then invokes the callback registered through on(). OPEN and ERROR events
 * that arrive before a callback exists are held in callbackEventQueue and replayed when on()
 * registers one, whereas other events with no callback are dropped. A CLOSE event clears the queue
 * and calls destroy, which disposes the native context and drops the Peer.
 */
package io.skyway.Peer;

import io.skyway.Peer.Browser.MediaStream;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Roomクラス
 *
 * <p>他のPeerとDataやMediaをやり取りするためのクラスです。</p>
 */
abstract public class Room {

	static private final String TAG = "SkyWayAndroid_Room";

	/**
	 * RoomEventEnum
	 *
	 * Roomのイベントを定義する列挙型です。
	 */
	public enum RoomEventEnum {
		/** 他のPeerからMediaの追加・更新を受けました。 */											STREAM,
		/** 他のPeerからMediaが削除されました。 */											@Deprecated REMOVE_STREAM,
		/** Roomへの接続が確立されました。 */													OPEN,
		/** Roomへの接続が閉じられました。 */													CLOSE,
		/** 他のPeerが参加しました。 */															PEER_JOIN,
		/** 他のPeerが退出しました。 */															PEER_LEAVE,
		/** エラーが発生しました。 */															ERROR,
		/** 他のPeerからDataを受取りました。 */													DATA,
		/** ログを受信しました。 */																LOG
	}


	/**
	 * OnCallbackのNativeからのイベントを受け取るリスナーインターフェース
	 */
	private interface NativeRoomEventListener {
		/**
		 * Callback surface given to the native side through nativeInitialize; the two
		 * onConnectionDisconnected overloads differ only in whether a connection id is supplied.
		 */
		void onStream(MediaStream stream);
		void onRemoveStream(MediaStream stream);
		void onOpen(String roomName);
		void onClose(String roomName);
		void onPeerJoin(String peerId);
		void onPeerLeave(String peerId);
		void onError(String errorType, String errorMessage);
		void onData(String peerId, Object data);
		void onLog(String[] log);
		void onConnectionDisconnected();
		void onConnectionDisconnected(String connectionId);
	}

	/**
	 * NativeRoomEventListenerのラッパー
	 */
	private static class Listener implements NativeRoomEventListener {
		/**
		 * Weak so this listener does not by itself keep the Room reachable; once the Room has been
		 * collected, every callback below returns without doing anything.
		 */
		private final WeakReference<Room> weakRoom;

		Listener(final Room room) {
			weakRoom = new WeakReference<Room>(room);
		}

		@Override
		public void onStream(final MediaStream stream) {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			// Handlers are not run on the calling thread but posted to the room's
			// listenerExecutor, where every handleRoomEvent method and every queued-event replay
			// executes.
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventStream(stream);
				}
			});
		}

		@Override
		public void onRemoveStream(final MediaStream stream) {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventRemoveStream(stream);
				}
			});
		}

		@Override
		public void onOpen(final String roomName) {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventOpen(roomName);
				}
			});
		}

		@Override
		public void onClose(final String roomName) {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventClose(roomName);
				}
			});
		}

		@Override
		public void onPeerJoin(final String peerId) {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventPeerJoin(peerId);
				}
			});
		}

		@Override
		public void onPeerLeave(final String peerId) {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventPeerLeave(peerId);
				}
			});
		}

		@Override
		public void onError(final String errorType, final String errorMessage) {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventError(errorType, errorMessage);
				}
			});
		}

		@Override
		public void onData(final String peerId, final Object data) {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventData(peerId, data);
				}
			});
		}

		@Override
		public void onLog(final String[] log) {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventLog(log);
				}
			});
		}

		@Override
		public void onConnectionDisconnected() {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventConnectionDisconnected();
				}
			});
		}

		@Override
		public void onConnectionDisconnected(final String connectionId) {
			final Room room = weakRoom.get();
			if (room == null) {
				return;
			}
			room.listenerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					room.handleRoomEventConnectionDisconnected(connectionId);
				}
			});
		}
	}

	/**
	 * Native handle passed in by the constructor; volatile so a value written on one thread is
	 * seen by others.
	 */
	private volatile long nativeContext;
	private Peer provider;

	/**
	 * Pending event payloads keyed by event type, filled only for OPEN and ERROR while no callback
	 * for them is registered; entries are removed on replay and the whole map is cleared on CLOSE.
	 */
	private final ConcurrentHashMap<RoomEventEnum, ConcurrentLinkedQueue<Object>> callbackEventQueue = new ConcurrentHashMap<RoomEventEnum, ConcurrentLinkedQueue<Object>>();

	private final LooperExecutor listenerExecutor = new LooperExecutor(true);

	/**
	 * Roomクラスで発生するイベントが生じた時に呼び出されるコールバック関数を登録します。
	 *
	 * <p>現在サポートされているイベントは{@link RoomEventEnum}で定義されています。
	 *
	 * @param event {@link RoomEventEnum} Roomのイベントの種類。
	 * @param callback {@link OnCallback} コールバック関数。このコールバック関数の引数は各{@link RoomEventEnum}毎に異なります。
	 * @throws IllegalArgumentException 入力値不正
	 */
	public void on(RoomEventEnum event, OnCallback callback) throws IllegalArgumentException {
		// Each call replaces the previous callback for that event, and passing null unregisters
		// it. Only OPEN and ERROR then replay queued events, so a late OPEN or ERROR registration
		// still receives what happened earlier; registering null for either discards its queue,
		// because the replay skips every item and then removes the entry.
		switch (event) {
		case STREAM:
			cbStream = callback;
			break;
		case REMOVE_STREAM:
			cbRemoveStream = callback;
			break;
		case PEER_JOIN:
			cbPeerJoin = callback;
			break;
		case PEER_LEAVE:
			cbPeerLeave = callback;
			break;
		case DATA:
			cbData = callback;
			break;
		case LOG:
			cbLog = callback;
			break;
		case OPEN:
			cbOpen = callback;
			dispatchQueuedEvent(event, callback);
			break;
		case CLOSE:
			cbClose = callback;
			break;
		case ERROR:
			cbError = callback;
			dispatchQueuedEvent(event, callback);
			break;
		}
	}

	// STREAM
	private OnCallback cbStream;

	// REMOVE_STREAM
	private OnCallback cbRemoveStream;

	// OPEN
	private OnCallback cbOpen;

	// CLOSE
	private OnCallback cbClose;

	// PEER_JOIN
	private OnCallback cbPeerJoin;

	// PEER_LEAVE
	private OnCallback cbPeerLeave;

	// ERROR
	private OnCallback cbError;

	// DATA
	private OnCallback cbData;

	// LOG
	private OnCallback cbLog;

	/**
	 * <p>Roomの退室を行います。退室後はRoomインスタンスを参照しないでください。</p>
	 */
	abstract public void close();

	/**
	 * <p>Roomに接続しているPeerにdataを送信します。送信先に関わるオプションは現在ありません。
	 * 異なる送信先にdataを送信するには、それぞれにsend()をそれぞれ呼ぶ必要があります。 </p>
	 *
	 * <p>dataには以下のデータ型を渡すことができます。JSONなどのオブジェクトを送信する場合は、その文字列表現を渡してください。</p>
	 *
	 * <p><table><tbody>
	 * <tr><td>サポートされているデータ型</td></tr>
	 * <tr><td>String</td></tr>
	 * <tr><td>byte[]</td></tr></tbody>
	 * </table></p>
	 *
	 * <p>20MBを超えるサイズのデータは送信できません。</p>
	 *
	 * @param data String|byte[] 送信するデータ。
	 * @return boolean send処理のステータス。falseの場合接続が完了していません。
	 * @throws IllegalArgumentException 20MBを超えるサイズのデータ、またはString、byte[]以外のデータを渡すとIllegalArgumentExceptionを発生させます。
	 *
	 */
	public boolean send(Object data) throws IllegalArgumentException {
		// Null and any type other than String or byte[] end in the final IllegalArgumentException,
		// since instanceof is false for null.
		if (data instanceof String) {
			String s = (String)data;

			// The limit of 20 * 1024 * 1024 = 20,971,520 bytes applies to the encoded length from
			// getBytes in the platform default charset, not to the character count, so a string of
			// multibyte characters reaches it sooner.
			if (s.getBytes().length > 20 * 1024 * 1024) {
				throw new IllegalArgumentException("Invalid data size: must 20MB or less");
			}
			return nativeSendString(s);
		} else if (data instanceof byte[]) {
			byte[] b = (byte[])data;

			if (b.length > 20 * 1024 * 1024) {
				throw new IllegalArgumentException("Invalid data size: must 20MB or less");
			}
			return nativeSendByteArray(b);
		} else {
			throw new IllegalArgumentException("Invalid data type: must be String or byte[]");
		}
	}

	private native boolean nativeSendString(String data);
	private native boolean nativeSendByteArray(byte[] data);

	/**
	 * Logを取得します。
	 *
	 * <p>Callbackで取得したlog群を確認することができます。</p>
	 */
	public void getLog() {
		nativeGetLog();
	}

	private native void nativeGetLog();

	/**
	 * Roomの名称を取得します。
	 *
	 * <p>join時に発行した名称を返却します。</p>
	 *
	 * @return String Room名。
	 */
	public String getRoomName() {
		return nativeGetRoomName();
	}

	private native String nativeGetRoomName();


	/**
	 * Starts the executor before passing the Listener to nativeInitialize, because every Listener
	 * callback posts to listenerExecutor.
	 */
	Room(long context, final Peer provider) {
		this.nativeContext = context;
		this.provider = provider;

		listenerExecutor.requestStart();
		nativeInitialize(provider, new Listener(this));
	}


	@Override
	public void finalize() {
		nativeFinalize();

		listenerExecutor.requestStop();

		try {
			super.finalize();
		} catch (Throwable t) {
		}
	}

	/**
	 * Called from the CLOSE handler; after it, getProvider returns null.
	 */
	void destroy() {
		nativeDispose();	// nativeContextを破棄する

		this.provider = null;
	}

	public Peer getProvider() {
		return provider;
	}


	private native void nativeInitialize(Peer peer, NativeRoomEventListener listener);

	private native void nativeFinalize();

	private native void nativeDispose();


    /**
     * コールバック未登録時のイベントをキューに積み、登録時に発火させます。
     * @param event イベントの種類
     * @param data イベントの引数
     */
    private synchronized void queueDeferredEvent(RoomEventEnum event, Object data)
    {
        // Creates the queue for an event type on first use; payloads are appended, so replay order
        // matches arrival order.
        ConcurrentLinkedQueue<Object> queue = callbackEventQueue.get(event);
        if (queue == null)
        {
          queue = new ConcurrentLinkedQueue<Object>();
          callbackEventQueue.put(event, queue);
        }
        queue.add(data);
    }

    private synchronized void dispatchQueuedEvent(final RoomEventEnum event, final OnCallback callback)
    {
    	// Replay is posted to listenerExecutor so deferred events reach the callback on the same
    	// executor as live ones.
    	listenerExecutor.execute(new Runnable() {
			@Override
			public void run() {

		        ConcurrentLinkedQueue<Object> objects = callbackEventQueue.get(event);
		        if (objects == null)
		        {
		          return;
		        }

		        for (Object data : objects)
		        {
		        	 if (callback == null)
		             {
		               continue;
		             }

		        	  callback.onCallback(data);
		        }

		        // Removes the whole queue once it has been iterated, so a later registration does
		        // not replay these payloads again.
		        callbackEventQueue.remove(event);
			}
    	});
    }


	/*
	 * listenerExecutor上で呼ばれるコールバック群
	 */

    @SuppressWarnings("deprecation")
	private void handleRoomEventStream(MediaStream stream) {
    	// Reads the field once into a local so a concurrent on() call cannot change it between the
    	// null check and the call.
    	OnCallback cbStream = this.cbStream;
    	if (cbStream == null) {
    		return;
    	}

    	cbStream.onCallback(stream);
    }

    private void handleRoomEventRemoveStream(MediaStream stream) {
    	OnCallback cbRemoveStream = this.cbRemoveStream;
    	if (cbRemoveStream == null) {
    		return;
    	}

    	cbRemoveStream.onCallback(stream);
    }

    /**
     * With no OPEN callback the room name is queued and later replayed by on(OPEN, ...).
     */
    private void handleRoomEventOpen(String roomName) {
    	OnCallback cbOpen = this.cbOpen;
    	if (cbOpen != null) {
    		cbOpen.onCallback(roomName);
    	} else {
    		// コールバック登録前のイベントはキューに積む
    		queueDeferredEvent(RoomEventEnum.OPEN, roomName);
    	}
    }

    /**
     * The CLOSE callback, if any, runs first; then pending OPEN and ERROR payloads are discarded
     * and destroy disposes the native context, so nothing queued survives a close.
     */
    private void handleRoomEventClose(String roomName) {
    	OnCallback cbClose = this.cbClose;
    	if (cbClose != null) {
    		cbClose.onCallback(roomName);
    	}

    	callbackEventQueue.clear();

    	destroy();
    }

    private void handleRoomEventPeerJoin(String peerId) {
    	OnCallback cbPeerJoin = this.cbPeerJoin;
    	if (cbPeerJoin == null) {
    		return;
    	}

    	cbPeerJoin.onCallback(peerId);
    }

    private void handleRoomEventPeerLeave(String peerId) {
    	OnCallback cbPeerLeave = this.cbPeerLeave;
    	if (cbPeerLeave == null) {
    		return;
    	}

    	cbPeerLeave.onCallback(peerId);
    }

    /**
     * Builds the PeerError before checking for a callback, so a queued error keeps its mapped
     * type; for example, errorType "sfu-limited" yields type SFU_LIMITED.
     */
    private void handleRoomEventError(String errorType, String errorMessage) {
    	PeerError peerError = new PeerError(errorType, errorMessage);

    	OnCallback cbError = this.cbError;
    	if (cbError != null) {
    		cbError.onCallback(peerError);
    	} else {
    		queueDeferredEvent(RoomEventEnum.ERROR, peerError);
    	}
    }

    private void handleRoomEventData(String peerId, Object data) {
    	OnCallback cbData = this.cbData;
    	if (cbData == null) {
    		return;
    	}

    	// Pairs the payload with the sending peer's id in a RoomDataMessage.
    	cbData.onCallback(new RoomDataMessage(peerId, data));
    }

    private void handleRoomEventLog(String[] log) {
    	if (cbLog == null) {
    		return;
    	}

    	try {
        	// Each log string must parse as a JSON object; the parsed objects are collected in
        	// arrival order into one JSONArray.
        	JSONArray jsonlog = new JSONArray();
        	for (String s : log) {
        		jsonlog.put(new JSONObject(s));
        	}

        	cbLog.onCallback(jsonlog);
    	} catch (JSONException e) {
    		// A single unparsable entry drops the whole batch, which is reported instead as a
    		// room-error ERROR and queued if no error callback is registered.
    		handleRoomEventError("room-error", "invalid log messages.");
    	}
    }

    private void handleRoomEventConnectionDisconnected() {
    	// Delegates to native code; no application callback is involved.
    	nativeCloseConnection();
    }

    private native void nativeCloseConnection();

    private void handleRoomEventConnectionDisconnected(String connectionId) {
    	nativeCloseConnection(connectionId);
    }

    private native void nativeCloseConnection(String connectionId);

}
