// Stand-in for the WebRTC media engine (native, cannot run on the JVM): the OWT fork's capturer that
// produces no frames of its own; subclasses hook start and stop to drive a device.
package org.webrtc;

public class EmptyVideoCapturer implements owt.base.VideoCapturer {
    private final boolean screencast;
    private int width;
    private int height;
    private int fps;
    private boolean started;

    /** A camera-like capturer whose format is set by startCapture. */
    public EmptyVideoCapturer() {
        this(false, 0);
    }

    public EmptyVideoCapturer(boolean isScreencast, int fps) {
        this.screencast = isScreencast;
        this.fps = fps;
    }

    /** Called by startCapture with the requested format. */
    public void onStartCaptured(int width, int height, int framerate) {
    }

    /** Called by stopCapture when capture was running. */
    public void onStopCaptured() {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.fps = framerate;
        started = true;
        onStartCaptured(width, height, framerate);
    }

    @Override
    public void stopCapture() {
        if (started) {
            started = false;
            onStopCaptured();
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return screencast;
    }

    /** The size of the last startCapture, 0 before. */
    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** The frame rate given at construction, or to the last startCapture. */
    @Override
    public int getFps() {
        return fps;
    }

    public boolean isStarted() {
        return started;
    }
}
