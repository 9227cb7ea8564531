// Plain stand-in for org.webrtc: the real library is Android-only native code and cannot run under Robolectric.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
