// Stand-in for the WebRTC media engine (native, cannot run on the JVM): a consumer of video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
