// Stand-in for the WebRTC media engine (native, cannot run on the JVM): the OWT fork's screen capturer.
// It keeps its capture format but starts no media projection, so it delivers no frames.
package org.webrtc;

import android.content.Intent;

public class OwtScreenCapturerAndroid implements owt.base.VideoCapturer {
    private int width;
    private int height;
    private int fps;
    private boolean started;

    public OwtScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** The rate given to the last startCapture or changeCaptureFormat, 0 before. */
    @Override
    public int getFps() {
        return fps;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        started = true;
    }

    @Override
    public void stopCapture() {
        started = false;
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.fps = framerate;
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
