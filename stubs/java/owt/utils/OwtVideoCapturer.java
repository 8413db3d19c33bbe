// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): the camera capturer. It keeps the capture
// format and camera side asked for and delivers no frames (there is no camera on the JVM).
package owt.utils;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.YuvHandler;

import owt.base.VideoCapturer;

/**
 * Keeps only the capture format, the camera side and a capturing flag. captureToTexture,
 * yuvHandler and eventsHandler are stored but never used, so no frames or camera events ever
 * arrive.
 */
public class OwtVideoCapturer implements VideoCapturer {
    private int width;
    private int height;
    private int fps;
    private boolean frontCamera;
    private boolean capturing;
    private final boolean captureToTexture;
    private final YuvHandler yuvHandler;
    private final CameraVideoCapturer.CameraEventsHandler eventsHandler;

    protected OwtVideoCapturer(int width, int height, int fps, boolean captureToTexture, boolean frontCamera,
                               YuvHandler yuvHandler, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.captureToTexture = captureToTexture;
        this.frontCamera = frontCamera;
        this.yuvHandler = yuvHandler;
        this.eventsHandler = eventsHandler;
    }

    public static OwtVideoCapturer create(int width, int height, int fps, boolean captureToTexture,
                                          boolean frontCamera, YuvHandler yuvHandler) {
        return create(width, height, fps, captureToTexture, frontCamera, yuvHandler, null);
    }

    public static OwtVideoCapturer create(int width, int height, int fps, boolean captureToTexture,
                                          boolean frontCamera, YuvHandler yuvHandler,
                                          CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new OwtVideoCapturer(width, height, fps, captureToTexture, frontCamera, yuvHandler, eventsHandler);
    }

    @Override
    public void startCapture(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        capturing = true;
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    public void changeCaptureFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        if (fps > 0) {
            this.fps = fps;
        }
    }

    /**
     * Flips the flag at once; an org.webrtc camera capturer switches cameras asynchronously and
     * reports the result.
     */
    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    @Override
    public void dispose() {
        capturing = false;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public boolean isCapturing() {
        return capturing;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFps() {
        return fps;
    }
}
