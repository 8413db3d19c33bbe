// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): the capturer of an attached desktop / HDMI
// source, published as a screen share. It delivers no frames.
package owt.utils;

import org.webrtc.YuvHandler;

import owt.base.VideoCapturer;

public class OwtDesktopCapturer implements VideoCapturer {
    private int width;
    private int height;
    private int fps;

    private OwtDesktopCapturer(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public static OwtDesktopCapturer create(int width, int height, int fps, boolean captureToTexture,
                                            boolean frontCamera, YuvHandler yuvHandler) {
        return new OwtDesktopCapturer(width, height, fps);
    }

    @Override
    public void startCapture(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return true;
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
