package io.skyway.Peer.Browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/***
 * Canvas : Object for displaying MediaStream.
 *
 * <ul>
 * <li>
 * Canvas is a extended class of FrameLayout. <br/>
 * You can put a Canvas anywhere in a application's layout by using XML or Java.
 * Canvas receives and displays video streams of MediaStream.
 * To *not* display a stream, let MediaStream.addVideoRenderer function to *NOT* call or call MediaStream.removeVideoRenderer function.
 * </li>
 * <li>
 * A Canvas instance can only receive one video stream. <br/>
 * To receive multiple video streams, multiple Canvas objects are required.
 * </li>
 * </ul>
 ****/
public class Canvas extends FrameLayout implements RendererCommon.RendererEvents {

	private static final String TAG = "SkyWayAndroid_Canvas";
	private SurfaceViewRenderer viewRenderer = null;
	private final ProxyVideoSink proxyVideoSink = new ProxyVideoSink();

	/***
	 * Mirror mode. <br/>
	 * If mirror is true, displayed video stream is mirrored.
	 ****/
	public boolean mirror;


	/***
	 * Scaling mode.
	 ****/
	public ScalingEnum scaling;


	public Canvas(Context context) {
		super(context);
		initDefaults();
	}

	public Canvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	public Canvas(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initDefaults();
	}

	private void initDefaults() {
		this.mirror = false;
		this.scaling = ScalingEnum.ASPECT_FILL;
	}

	/*** @hide - NapiDataType:Other ****/
	void init(final EglBase.Context sharedContext) {
		// Each call builds a new renderer bound to the shared EGL context, and this Canvas
		// receives its renderer events.
		this.viewRenderer = new SurfaceViewRenderer(getContext());
		this.viewRenderer.init(sharedContext, this);

		// The renderer fills the whole Canvas and is centred in it.
		FrameLayout.LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		addView(this.viewRenderer, params);
		this.viewRenderer.requestLayout();
		// Note : Canvas MUST be always initialized before addVideoRenderer method called because it calls startRendering method.
		proxyVideoSink.setTarget(this.viewRenderer);
	}

	/*** @hide - NapiDataType:Other ****/
	void dispose() {
		// Detach the proxy first. setTarget waits for any onFrame already running, so no frame
		// reaches the renderer while or after it is released. Frames the native track still
		// delivers after this are dropped.
		proxyVideoSink.setTarget(null);
		if (this.viewRenderer != null) {
			this.viewRenderer.release();
			removeView(this.viewRenderer);
			this.viewRenderer = null;
		}
	}

	/**
	 * mirror and scaling are public fields that are only read here and in startRendering, so a
	 * change to them takes effect on the next requestLayout. The null check covers calls made
	 * before init and after dispose.
	 */
	@Override
	public void requestLayout () {
		super.requestLayout();
		if (this.viewRenderer != null) {
			this.viewRenderer.setMirror(mirror);
			this.viewRenderer.setScalingType(getScalingType(this.scaling));
		}
	}










	// ----------------------------------------------------------------------
	/***
	 * Add this Canvas object to the MediaStream object as the video renderer.<br/>
	 * The contents of the stream are drawn on the Canvas.<br/>
	 * See Also:
	 * <ul>
	 * <li>MediaStream.addVideoRenderer(Canvas canvas, int trackNo) method</li>
	 * <li>MediaStream.removeVideoRenderer(Canvas canvas, int trackNo) method</li>
	 * </ul>
	 *
	 * @param   stream MediaStream
	 * @param   trackNo Video stream track number.
	 ****/
    public void addSrc (MediaStream stream, int trackNo) {
		stream.addVideoRenderer(this, trackNo);
	}

	/***
	 * Remove this Canvas object from the MediaStream object.<br/>
	 * See Also:
	 * <ul>
	 * <li>MediaStream.addVideoRenderer(Canvas canvas, int trackNo) method</li>
	 * <li>MediaStream.removeVideoRenderer(Canvas canvas, int trackNo) method</li>
	 * </ul>
	 *
	 * @param   stream MediaStream
	 * @param   trackNo Video stream track number.
	 ****/
    public void removeSrc (MediaStream stream, int trackNo) {
		stream.removeVideoRenderer(this, trackNo);
	}






	// ----------------------------------------------------------------------
	/***
	 * This function causes Android webrtc.SurfaceViewRenderer to set the 'isMediaOverlay' value of WindowLayoutParams class.
	 * ONLY FOR Android.
	 *
	 * @param   isMediaOverlay  true: The specific surface is a media overlay, and must not be visible on top of non-media surface.
	 ****/
	public void setZOrderMediaOverlay(final boolean isMediaOverlay) {
		// This does nothing until init has run, so call it after the Canvas has been added to a
		// stream.
		if (this.viewRenderer == null) return;
		this.viewRenderer.setZOrderMediaOverlay(isMediaOverlay);
	}

	/***
	 * Put this Canvas on top of other surfaces?
	 * This function causes android.view.SurfaceView.setZOrderOnTop function work.
	 *
	 * @param   onTop  true: Put this surface on top of other surfaces.
	 ****/
	public void setZOrderOnTop(final boolean onTop) {
		// This does nothing before init and after dispose.
		if (this.viewRenderer == null) return;
		this.viewRenderer.setZOrderOnTop(onTop);
	}

	/***
	 * View size scaling type.
	 * @nonapi
	 ****/
	public enum ScalingEnum {
		ASPECT_FIT,
		ASPECT_FILL,
		FILL,
	}
	private RendererCommon.ScalingType getScalingType(ScalingEnum scaling) {
		switch (scaling) {
			case ASPECT_FIT:
				return RendererCommon.ScalingType.SCALE_ASPECT_FIT;
			case ASPECT_FILL:
			case FILL:
				return RendererCommon.ScalingType.SCALE_ASPECT_FILL;
		}
		return RendererCommon.ScalingType.SCALE_ASPECT_FIT;
	}

	// ----------------------------------------------------------------------
	private static class ProxyVideoSink implements VideoSink {
		/**
		 * The native track holds this proxy, never the SurfaceViewRenderer itself, so the renderer
		 * can be released without touching the native side. A null target drops frames.
		 */
		private VideoSink target;
		/**
		 * onFrame and setTarget share one lock, so a new target is never swapped in during a frame
		 * delivery.
		 */
		@Override
		synchronized public void onFrame(VideoFrame videoFrame) {
			if (this.target != null) {
				this.target.onFrame(videoFrame);
			}
		}

		synchronized public void setTarget(VideoSink vs) {
			this.target = vs;
		}
	}

	VideoSink getVideoSink() {
		return proxyVideoSink;
	}

	void stopRendering() {
	}

	/**
	 * init must run first, because viewRenderer is null before init and after dispose. This
	 * applies the current mirror and scaling, then hands out the proxy as the sink.
	 */
	VideoSink startRendering() {
		viewRenderer.setScalingType(getScalingType(this.scaling));
		viewRenderer.setMirror(mirror);
		return proxyVideoSink;
	}

	@Override
	public void onFirstFrameRendered() {
	}

	@Override
	public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation) {
	}


}
