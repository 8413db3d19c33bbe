// Stand-in for the WebRTC media engine (native, cannot run on the JVM): the hardware-first encoder
// factory; no encoder is made in the stand-in.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }
}
