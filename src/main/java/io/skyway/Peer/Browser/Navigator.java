/*
 * Holds one process-wide Peer in a lazily created singleton and forwards the getUserMedia and
 * getDisplayMedia calls to it. initialize keeps the first Peer it is given and ignores later ones
 * until terminate clears it. While no Peer is set, both media calls return null.
 */
package io.skyway.Peer.Browser;

import android.content.Intent;
import android.media.projection.MediaProjection;

import io.skyway.Peer.Peer;

/***
 * Navigator : Object to handle user media.
 ****/
public class Navigator {
	private static final String TAG = "SkyWayAndroid_Navigator";
	private Peer _peer;

	/**
	 * The JVM initializes this holder class on the first getSharedInstance call, so the singleton
	 * is created lazily and only once, even across threads.
	 */
	private static final class InstanceHolder {
		private static final Navigator instance = new Navigator();
	}

	private Navigator() {
	}

	static private Navigator getSharedInstance() {
		return InstanceHolder.instance;
	}




	static public void initialize(Peer provider) {
		Navigator navi = getSharedInstance();
		if(navi._peer != null) return;
		navi._peer = provider;
	}

	static public void terminate() {
		Navigator navi = getSharedInstance();
		if(navi._peer == null) return;
		navi._peer = null;
	}

	static public MediaStream getUserMedia(final MediaConstraints options) {
		Peer provider = getSharedInstance()._peer;
		if (provider == null) return null;
		return provider.getUserMedia(options);
	}

	static public MediaStream getDisplayMedia(final MediaConstraints options, Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
		Peer provider = getSharedInstance()._peer;
		if (provider == null) return null;
		return provider.getDisplayMedia(options, mediaProjectionPermissionResultData, mediaProjectionCallback);
	}

	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}
}
