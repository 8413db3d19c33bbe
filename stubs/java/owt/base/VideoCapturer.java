// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): a video source a LocalStream is
// made from. Capturers here deliver no frames.
package owt.base;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    default boolean isScreencast() {
        return false;
    }

    /** Capture size and rate asked for, 0 when unknown. */
    default int getWidth() {
        return 0;
    }

    default int getHeight() {
        return 0;
    }

    default int getFps() {
        return 0;
    }
}
