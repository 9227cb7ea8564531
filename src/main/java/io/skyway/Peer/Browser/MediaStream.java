package io.skyway.Peer.Browser;

import android.util.SparseArray;

import io.skyway.Peer.Peer;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/***
 * MediaStream : Object to handle media streams.
 ****/
public final class MediaStream {

	private static final String TAG = "SkyWayAndroid_MediaStream";
	/**
	 * The field is volatile so that a write on one thread is seen by reads on others, such as
	 * finalize on the finalizer thread.
	 */
	private volatile long nativeContext;

	private Peer provider;
	/**
	 * Maps each track number to the Canvases showing it, so that dispose can detach every one of
	 * them.
	 */
	private final SparseArray<LinkedList<Canvas>> videoRenderers = new SparseArray<LinkedList<Canvas>>();
	private SurfaceTextureHelper textureHelper;
	private VideoCapturer videoCapturer;
	private String frontCameraName;
	private String backCameraName;
	private MediaConstraints.CameraPositionEnum cameraPosition = null;

	private MediaStream() {
	}

	/*** @hide - NapiDataType:Other ****/
	public MediaStream(Peer provider, long nativeMediaStream, final MediaConstraints constraints,
					   SurfaceTextureHelper textureHelper, VideoCapturer videoCapturer, String frontCameraName, String backCameraName) {
		this.provider = provider;
		// The native handle is stored before nativeInitialize runs.
		this.nativeContext = nativeMediaStream;
		nativeInitialize();

		this.textureHelper = textureHelper;
		this.videoCapturer = videoCapturer;
		this.frontCameraName = frontCameraName;
		this.backCameraName = backCameraName;
		// Capture starts only when both a capturer and constraints are given. Otherwise
		// cameraPosition stays null.
		if (videoCapturer != null && constraints != null) {
			videoCapturer.startCapture(constraints.maxWidth, constraints.maxHeight, constraints.maxFrameRate);
			this.cameraPosition = constraints.cameraPosition;
		}
	}

	/*** @hide - NapiDataType:Other ****/
	MediaStream(Peer provider, long nativeMediaStream) {
		// This is for streams without local capture: there are no constraints, texture helper,
		// capturer or camera names.
		this(provider, nativeMediaStream, null, null, null, null, null);
	}

	@Override
	public void finalize() {
		// close runs here as well, so dispose can run once from close and again at collection. A
		// second pass finds no renderers, capturer or helper left.
		close();
		nativeFinalize();
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	void dispose() {
		// Every registered Canvas is detached from its native track before it is disposed.
		for (int i = 0, size = this.videoRenderers.size(); i < size; i++) {
			int trackNo = this.videoRenderers.keyAt(i);
			LinkedList<Canvas> renderers = this.videoRenderers.get(trackNo);
			if (renderers != null) {
				for (Canvas renderer : renderers) {
					if(renderer == null) continue;
					if (renderer.getVideoSink() != null) {
						this.nativeRemoveVideoRenderer(renderer.getVideoSink(), trackNo);
					}
					renderer.stopRendering();
					renderer.dispose();
				}
				renderers.clear();
			}
		}
		this.videoRenderers.clear();

		if (this.videoCapturer != null) {
			// stopCapture can be interrupted. The exception is ignored so that the capturer is
			// still disposed.
			try {
				this.videoCapturer.stopCapture();
			} catch (InterruptedException e) {
			}
			this.videoCapturer.dispose();
			this.videoCapturer = null;
		}

		// Capture is already stopped by the time the texture helper is disposed.
		if (this.textureHelper != null) {
			this.textureHelper.dispose();
			this.textureHelper = null;
		}

		// Native close runs before native dispose, and both run after all renderers and capture on
		// this side are gone.
		nativeClose();
		nativeDispose();
		this.provider = null;
	}



	// ----------------------------------------------------------------------
	/***
	 * Close the MediaStream object.<br/>
	 * This function closes the MediaStream.
	 ****/
	public void close() {
		this.dispose();
	}

	/***
	 * Get MediaStream id.<br/>
	 *
	 * @return  MediaStream id.
	 ****/
	public String getLabel() {
		return nativeGetLabel();
	}

	/***
	 * Get PeerId of the MediaStream owner.
	 *
	 * @return  Owner's PeerId.
	 ****/
	public String getPeerId() {
		return nativeGetPeerId();
	}





	// ----------------------------------------------------------------------
	/***
	 * Get number of video tracks attached to MediaStream object.
	 *
	 * @return  Number of video tracks.
	 ****/
	public int getVideoTracks() {
		return nativeGetVideoTracks();
	}

	/***
	 * Enable or disable a video track. <br/>
	 * Enable or disable a video track by specifying the #0 based index number of track.<br/>
	 * To enable a video track, trackNo must be smaller than the value returned from MediaStream.getVideoTracks function.<br/>
	 * <p/>
	 * See Also:
	 * <ul>
	 * <li>MediaStream.getEnableVideoTrack(int trackNo) method</li>
	 * <li>MediaStream.getVideoTracks() method</li>
	 * </ul>
	 *
	 * @param   trackNo Track index number of the target track.
	 * @param   enable true:Enable a track, false:Disable a track
	 ****/
	public void setEnableVideoTrack(int trackNo, boolean enable) {
		nativeSetEnableVideoTrack(trackNo, enable);
	}

	/***
	 * Get whether a video track is enabled or not. <br/>
	 * Get whether a video stream is enabled or not by specifying the #0 based track index number.
	 * <p/>
	 * See Also:
	 * <ul>
	 * <li>MediaStream.setEnableVideoTrack(int trackNo, boolean enable) method</li>
	 * <li>MediaStream.getVideoTracks() method</li>
	 * </ul>
	 *
	 * @param   trackNo Track index number of the target track.
	 *
	 * @return  true:Enabled, false:Disabled
	 ****/
	public boolean getEnableVideoTrack(int trackNo) {
		return nativeGetEnableVideoTrack(trackNo);
	}



	// ----------------------------------------------------------------------
	/***
	 * Get number of audio tracks attached to MediaStream object.
	 *
	 * @return  Number of audio tracks.
	 ****/
	public int getAudioTracks() {
		return nativeGetAudioTracks();
	}

	/***
	 * Enable or disable a audio track. <br/>
	 * Enable or disable a audio track by specifying the #0 based index number of track.<br/>
	 *  <p/>
	 * See Also:
	 * <ul>
	 * <li>MediaStream.getEnableAudioTrack(int trackNo) method</li>
	 * <li>MediaStream.getAudioTracks() method</li>
	 * </ul>
	 *
	 * @param   trackNo Track index number of the target track.
	 * @param   enable true:Enable a track, false:Disable a track
	 ****/
	public void setEnableAudioTrack(int trackNo, boolean enable) {
		nativeSetEnableAudioTrack(trackNo, enable);
	}

	/***
	 * Get whether a audio track is enabled or not. <br/>
	 * Get whether a audio stream is enabled or not by specifying the #0 based track index number.
	 * <p/>
	 * See Also:
	 * <ul>
	 * <li>MediaStream.setEnableAudioTrack(int trackNo, boolean enable) method</li>
	 * <li>MediaStream.getAudioTracks() method</li>
	 * </ul>
	 *
	 * @param   trackNo Track index number of the target track.
	 *
	 * @return  true:Enabled, false:Disabled
	 ****/
	public boolean getEnableAudioTrack(int trackNo) {
		return nativeGetEnableAudioTrack(trackNo);
	}






	// ----------------------------------------------------------------------
    /**
	 * @nonapi
     * Switch between front and back camera.<br/>
     * Only works if this MediaStream was created by a call to Navigator.getUserMedia call.
     *
     * Note: This function works with Android only.
     * @return true:If Camera switch succeeded, false:Otherwise
     ****/
    public boolean switchCamera() {
        // The result stays false unless the capturer is a CameraVideoCapturer with a known camera
        // position and the switch callback reports success.
        final AtomicBoolean result = new AtomicBoolean(false);
        if (this.videoCapturer instanceof CameraVideoCapturer && this.cameraPosition != null) {
            final CountDownLatch latch = new CountDownLatch(1);
            final MediaConstraints.CameraPositionEnum newPosition;
            final String nextCameraName;
            // Only FRONT and BACK can be switched. Any other position returns false without
            // calling the capturer.
            switch (this.cameraPosition) {
                case FRONT:
                    newPosition = MediaConstraints.CameraPositionEnum.BACK;
                    nextCameraName = backCameraName;
                    break;
                case BACK:
                    newPosition = MediaConstraints.CameraPositionEnum.FRONT;
                    nextCameraName = frontCameraName;
                    break;
                default:
                    newPosition = this.cameraPosition;
                    nextCameraName = null;
                    break;
            }
            if (nextCameraName == null) {
                return false;
            }
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    // The position changes only when the capturer reports success. On error it
                    // stays as it was.
                    MediaStream.this.cameraPosition = newPosition;
                    result.set(true);
                    latch.countDown();
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    latch.countDown();
                }
            }, nextCameraName);
            try {
                // This waits at most 3 s, time for a camera to close and the other to open. The
                // result is whatever the callback has set by then, and false otherwise.
                latch.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
        return result.get();
    }




	// ----------------------------------------------------------------------
	/***
	 * Add a video renderer of the MediaStream object.<br/>
	 * A video streams are drawn on the Canvas object.<br/>
	 * See Also:
	 * <ul>
	 * <li>MediaStream.removeVideoRenderer(Canvas canvas, int trackNo) method</li>
	 * </ul>
	 *
	 * @param   canvas Canvas object to render the video.
	 * @param   trackNo Video stream track number.
	 ****/
	public void addVideoRenderer(Canvas canvas, int trackNo) {
		// Returns without effect for a null canvas, for a trackNo at or past the number of video
		// tracks, or when the peer has no EGL context.
		if (canvas == null) return;
		if (getVideoTracks() <= trackNo) return;
		final EglBase eglBase = this.provider.getEglBase();
		if (eglBase == null) return;

		// init must come before startRendering, which uses the renderer that init creates. The
		// native side receives the Canvas's proxy sink.
		canvas.init(eglBase.getEglBaseContext());
		this.nativeAddVideoRenderer(canvas.startRendering(), trackNo);

		// Canvases are grouped by track number. A list is created when the first canvas is added
		// for a track.
		LinkedList<Canvas> renderers = this.videoRenderers.get(trackNo);
		if (renderers == null) {
			renderers = new LinkedList<Canvas>();
			this.videoRenderers.append(trackNo, renderers);
		}
		renderers.add(canvas);
	}

	/***
	 * Remove a video renderer of the MediaStream object.<br/>
	 * See Also:
	 * <ul>
	 * <li>MediaStream.addVideoRenderer(Canvas canvas, int trackNo) method</li>
	 * <li>Canvas.removeSrc(MediaStream src, int trackNo) method</li>
	 * </ul>
	 *
	 * @param   canvas Canvas object which is rendering the video.
	 * @param   trackNo Video stream track number.
	 ****/
	public void removeVideoRenderer(Canvas canvas, int trackNo) {
		if (canvas == null) return;
		getVideoTracks();

		// The native side stops using the proxy before the Canvas detaches and releases its
		// renderer.
		this.nativeRemoveVideoRenderer(canvas.getVideoSink(), trackNo);
		canvas.stopRendering();
		canvas.dispose();
		LinkedList<Canvas> renderers = this.videoRenderers.get(trackNo);
		if (renderers != null) {
			renderers.remove(canvas);
			// An empty list is removed so that the track number no longer appears in
			// videoRenderers.
			if (renderers.isEmpty()) {
				this.videoRenderers.remove(trackNo);
			}
		}
	}








	// ----------------------------------------------------------------------
	/***
	 * Obsolete. Always throws RuntimeException.
	 *
	 * @param   capturer A VideoCapture object wrapped by 'Object'.
	 ****/
	public boolean setVideoCapture(Object capturer) {
		throw new RuntimeException("This method is obsoleted.");
	}

	/***
	 * Obsolete. Always throws RuntimeException.
	 *
	 * @param   source VideoSource object.
	 ****/
	public boolean setVideoSource(VideoSource source) {
		throw new RuntimeException("This method is obsoleted.");
	}

	/***
	 * Obsolete. Always throws RuntimeException.
	 *
	 * @param   source  AudioSource object.
	 ****/
	public boolean setAudioSource(AudioSource source) {
		throw new RuntimeException("This method is obsoleted.");
	}

	/***
	 * Obsolete. Always throws RuntimeException.
	 *
	 * @param   track VideoTrack object.
	 ****/
	public boolean addVideoTrack(VideoTrack track) {
		throw new RuntimeException("This method is obsoleted.");
	}

	/***
	 * Obsolete. Always throws RuntimeException.
	 *
	 * @param   track VideoTrack object.
	 ****/
	public boolean removeVideoTrack(VideoTrack track) {
		throw new RuntimeException("This method is obsoleted.");
	}

	/***
	 * Obsolete. Always throws RuntimeException.
	 *
	 * @param   track AudioTrack object.
	 ****/
	public boolean addAudioTrack(AudioTrack track) {
		throw new RuntimeException("This method is obsoleted.");
	}

	/***
	 * Obsolete. Always throws RuntimeException.
	 *
	 * @param   track AudioTrack object.
	 ****/
	public boolean removeAudioTrack(AudioTrack track) {
		throw new RuntimeException("This method is obsoleted.");
	}







	// ------------------------------------------
	// native functions
	private native void nativeInitialize();
	private native void nativeFinalize();
	private native void nativeDispose();
	private native void nativeClose();

	private native boolean nativeAddVideoRenderer(VideoSink vs, int trackNo);
	private native boolean nativeRemoveVideoRenderer(VideoSink vs, int trackNo);
	private native String nativeGetLabel();
	private native String nativeGetPeerId();
	private native int    nativeGetAudioTracks();
	private native void   nativeSetEnableAudioTrack(int trackNo, boolean enable);
	private native boolean nativeGetEnableAudioTrack(int trackNo);
	private native int    nativeGetVideoTracks();
	private native void   nativeSetEnableVideoTrack(int trackNo, boolean enable);
	private native boolean nativeGetEnableVideoTrack(int trackNo);
}
