/*
 * Lazily builds one process-wide EGL context and, the first time it is created, initializes the
 * conference media layer with that context for hardware video encoding, decoding and acceleration.
 * Both methods run the same one-time setup; getEglBase also returns the context.
 */
package api;

import com.mideto.base.ContextManager;

import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaCodecDecoderFactory;

import owt.base.ContextInitialization;

public class GlobalEgl {
    private static EglBase eglBase;

    public static EglBase getEglBase() {
        if (eglBase == null) {
            eglBase = EglBase.create();
            // The two false arguments turn off WebRTC's Intel VP8 encoder and H.264 High Profile
            // options in the default encoder factory.
            ContextInitialization.create()
                    .setApplicationContext(ContextManager.getContext())
                    .setCustomizedVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), false, false))
                    .setCustomizedVideoDecoderFactory(new MediaCodecDecoderFactory(eglBase.getEglBaseContext()))
                    .setVideoHardwareAccelerationOptions(eglBase.getEglBaseContext(), eglBase.getEglBaseContext())
                    .initialize();
        }
        return eglBase;
    }

    /**
     * Runs the same setup as getEglBase without returning anything; once either method has run,
     * both skip it.
     */
    public static void initEglContext() {
        if (eglBase == null) {
            eglBase = EglBase.create();
            ContextInitialization.create()
                    .setApplicationContext(ContextManager.getContext())
                    .setCustomizedVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), false, false))
                    .setCustomizedVideoDecoderFactory(new MediaCodecDecoderFactory(eglBase.getEglBaseContext()))
                    .setVideoHardwareAccelerationOptions(eglBase.getEglBaseContext(), eglBase.getEglBaseContext())
                    .initialize();
        }
    }
}
