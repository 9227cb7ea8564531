// Plain stand-in for org.webrtc: the real library is Android-only native code and cannot run under Robolectric.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** Draws nothing; reports the first frame received after init. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private boolean firstFrameRendered;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        firstFrameRendered = false;
    }

    public synchronized void release() {
        rendererEvents = null;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (rendererEvents != null && !firstFrameRendered) {
            firstFrameRendered = true;
            rendererEvents.onFirstFrameRendered();
        }
    }
}
