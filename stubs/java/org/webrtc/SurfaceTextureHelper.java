// Stand-in for the WebRTC media engine (native, cannot run on the JVM): owns the capture thread that
// texture work runs on. No SurfaceTexture is made, so it never produces frames.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public Handler getHandler() {
        return handler;
    }

    /** Lets already posted work finish, then ends the thread. */
    public void dispose() {
        thread.quitSafely();
    }
}
