// Stand-in for the WebRTC media engine (native, cannot run on the JVM): holds the frame-listener type
// of its renderers (see SurfaceViewRenderer).
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    /** Receives one picture of what the renderer shows. */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
