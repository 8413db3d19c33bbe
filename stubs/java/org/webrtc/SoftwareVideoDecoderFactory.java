// Stand-in for the WebRTC media engine (native, cannot run on the JVM): the software decoders are native,
// so this factory has none to give.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }
}
