// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): the one-time setup of the media
// engine (application context, codec factories, hardware acceleration). Nothing native is loaded.
package owt.base;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public class ContextInitialization {
    private static volatile boolean initialized;
    private Context context;
    private VideoEncoderFactory encoderFactory;
    private VideoDecoderFactory decoderFactory;
    private EglBase.Context localContext;
    private EglBase.Context remoteContext;

    private ContextInitialization() {
    }

    public static ContextInitialization create() {
        return new ContextInitialization();
    }

    public ContextInitialization setApplicationContext(Context context) {
        this.context = context;
        return this;
    }

    public ContextInitialization setCustomizedVideoEncoderFactory(VideoEncoderFactory factory) {
        this.encoderFactory = factory;
        return this;
    }

    public ContextInitialization setCustomizedVideoDecoderFactory(VideoDecoderFactory factory) {
        this.decoderFactory = factory;
        return this;
    }

    public ContextInitialization setVideoHardwareAccelerationOptions(EglBase.Context localContext,
                                                                     EglBase.Context remoteContext) {
        this.localContext = localContext;
        this.remoteContext = remoteContext;
        return this;
    }

    /**
     * Only sets the flag in this stub: the stored application context, codec factories and EGL
     * contexts are never used, whereas the library sets up its native peer connection factory at
     * this point.
     */
    public void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
