/*
 * Wraps an error reported as a type string plus a message. The two-argument constructor maps the
 * string onto PeerErrorEnum through convertType and keeps the raw string beside it, while the
 * no-argument constructor describes the no-error state. getMessage is overridden to return a field
 * that setMessage can change after construction, and Room builds one of these for each error event
 * before handing it to the application.
 */
package io.skyway.Peer;

/**
 * PeerErrorエラーオブジェクト
 * <p>Error内容を含むメッセージ文字列を提供します。</p>
 */
public class PeerError extends Error {
	/**
	 * Wire strings accepted by convertType; matching ignores case, so "Network" and "NETWORK" both
	 * give NETWORK.
	 */
	private static final String ERR_TYPE_DISCONNECTED = "disconnected";
	private static final String ERR_TYPE_INVALID_ID = "invalid-id";
	private static final String ERR_TYPE_INVALID_KEY = "invalid-key";
	private static final String ERR_TYPE_NETWORK = "network";
	private static final String ERR_TYPE_PEER_UNAVAILABLE = "peer-unavailable";
	private static final String ERR_TYPE_SSL_UNAVAILABLE = "ssl-unavailable";
	private static final String ERR_TYPE_SERVER_ERROR = "server-error";
	private static final String ERR_TYPE_SOCKET_ERROR = "socket-error";
	private static final String ERR_TYPE_SOCKET_CLOSED = "socket-closed";
	private static final String ERR_TYPE_UNAVAILABLE_ID = "unavailable-id";
	private static final String ERR_TYPE_WEBRTC = "webrtc";
	private static final String ERR_TYPE_ROOM_ERROR = "room-error";
	private static final String ERR_TYPE_AUTHENTICATION = "authentication";
	private static final String ERR_TYPE_SIGNALING_LIMITED = "signaling-limited";
	private static final String ERR_TYPE_SFU_LIMITED = "sfu-limited";
	private static final String ERR_TYPE_TURN_LIMITED = "turn-limited";

	/**
	 * PeerErrorの種類
	 */
	public enum PeerErrorEnum {
		/** エラーではありません */
		NO_ERROR,
		/** ブラウザの互換性によるエラー */
		BROWSER_INCOMPATIBLE,
		/** シグナル接続の切断によるエラー */
		DISCONNECTED,
		/** IDの形式によるエラー */
		INVALID_ID,
		/** APIキーの形式によるエラー */
		INVALID_KEY,
		/** httpによるエラー */
		NETWORK,
		/** ピアが利用できない場合のエラー */
		PEER_UNAVAILABLE,
		/** SSLに対応しないブラウザによるエラー */
		SSL_UNAVAILABLE,
		/** サーバーエラー */
		SERVER_ERROR,
		/** signaling接続のエラー */
		SOCKET_ERROR,
		/** signaling接続の切断によるエラー */
		SOCKET_CLOSED,
		/** ID取得失敗によるエラー */
		UNAVAILABLE_ID,
		/** WebRTCのエラー */
		WEBRTC,
		/** ルームのエラー */
		ROOM_ERROR,
		/** APIキーの認証のエラー */
		AUTHENTICATION,
		/** 同時接続数のエラー */
		SIGNALING_LIMITED,
		/** SFUの同時接続数のエラー */
		SFU_LIMITED,
		/** TURN接続の同時接続数のエラー */
		TURN_LIMITED,
		/** 不明のエラー */
		UNKNOWN
	}

	/**
	 * Mapped category: NO_ERROR from the no-argument constructor, UNKNOWN for any string
	 * convertType does not recognise.
	 */
	public PeerErrorEnum type;
	/**
	 * Raw type string as received, kept even when type is UNKNOWN; the no-argument constructor
	 * leaves it null.
	 */
	public String typeString;

	/**
	 * getMessage returns this field instead of the superclass message, so setMessage changes what
	 * callers see.
	 */
	private String message;

	/**
	 * Neither constructor sets this; it stays null unless assigned directly.
	 */
	public Exception exception;

	/**
	 * コンストラクタ
	 */
	public PeerError() {
		type = PeerErrorEnum.NO_ERROR;
		this.message = "";
		exception = null;
	}

	/**
	 * Room calls this for each error event; the message is stored exactly as given.
	 */
	public PeerError(String typeString, String message) {
		this.type = convertType(typeString);
		this.typeString = typeString;
		this.message = message;
		exception = null;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Compares against each constant in turn, ignoring case, and returns on the first match;
	 * anything else, including null, falls through to UNKNOWN. For example "Room-Error" returns
	 * ROOM_ERROR, while "timeout" returns UNKNOWN.
	 */
	private static PeerErrorEnum convertType(final String str) {
		if (ERR_TYPE_DISCONNECTED.equalsIgnoreCase(str)) {
			return PeerErrorEnum.DISCONNECTED;
		} else if (ERR_TYPE_INVALID_ID.equalsIgnoreCase(str)) {
			return PeerErrorEnum.INVALID_ID;
		} else if (ERR_TYPE_INVALID_KEY.equalsIgnoreCase(str)) {
			return PeerErrorEnum.INVALID_KEY;
		} else if (ERR_TYPE_NETWORK.equalsIgnoreCase(str)) {
			return PeerErrorEnum.NETWORK;
		} else if (ERR_TYPE_PEER_UNAVAILABLE.equalsIgnoreCase(str)) {
			return PeerErrorEnum.PEER_UNAVAILABLE;
		} else if (ERR_TYPE_SSL_UNAVAILABLE.equalsIgnoreCase(str)) {
			return PeerErrorEnum.SSL_UNAVAILABLE;
		} else if (ERR_TYPE_SERVER_ERROR.equalsIgnoreCase(str)) {
			return PeerErrorEnum.SERVER_ERROR;
		} else if (ERR_TYPE_SOCKET_ERROR.equalsIgnoreCase(str)) {
			return PeerErrorEnum.SOCKET_ERROR;
		} else if (ERR_TYPE_SOCKET_CLOSED.equalsIgnoreCase(str)) {
			return PeerErrorEnum.SOCKET_CLOSED;
		} else if (ERR_TYPE_UNAVAILABLE_ID.equalsIgnoreCase(str)) {
			return PeerErrorEnum.UNAVAILABLE_ID;
		} else if (ERR_TYPE_WEBRTC.equalsIgnoreCase(str)) {
			return PeerErrorEnum.WEBRTC;
		} else if (ERR_TYPE_ROOM_ERROR.equalsIgnoreCase(str)) {
			return PeerErrorEnum.ROOM_ERROR;
		} else if (ERR_TYPE_AUTHENTICATION.equalsIgnoreCase(str)) {
			return PeerErrorEnum.AUTHENTICATION;
		} else if (ERR_TYPE_SIGNALING_LIMITED.equalsIgnoreCase(str)) {
			return PeerErrorEnum.SIGNALING_LIMITED;
		} else if (ERR_TYPE_SFU_LIMITED.equalsIgnoreCase(str)) {
			return PeerErrorEnum.SFU_LIMITED;
		} else if (ERR_TYPE_TURN_LIMITED.equalsIgnoreCase(str)) {
			return PeerErrorEnum.TURN_LIMITED;
		}

		return PeerErrorEnum.UNKNOWN;
	}

}
