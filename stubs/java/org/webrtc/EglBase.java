// Stand-in for the WebRTC media engine (native, cannot run on the JVM): an EGL context holder. No GL
// context is made; renderers and helpers only pass the Context handle around.
package org.webrtc;

public class EglBase {
    /** Handle of a shared EGL context. */
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** Nothing to free: no native surface was made. */
    public void releaseSurface() {
    }
}
