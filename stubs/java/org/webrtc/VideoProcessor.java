// Stand-in for the WebRTC media engine (native, cannot run on the JVM): a capturer observer that passes
// (possibly changed) frames on to a sink.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
    void setSink(VideoSink sink);
}
