// Stand-in for the WebRTC media engine (native, cannot run on the JVM): camera capture; here only the
// events a camera capturer reports about its camera.
package org.webrtc;

public interface CameraVideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }
}
