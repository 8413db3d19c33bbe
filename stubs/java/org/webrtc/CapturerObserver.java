// Stand-in for the WebRTC media engine (native, cannot run on the JVM): what a capturer reports to.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
