// Stand-in for the WebRTC media engine (native, cannot run on the JVM): makes decoders for codecs.
package org.webrtc;

public interface VideoDecoderFactory {
    /** Null when no decoder is available for the codec. */
    VideoDecoder createDecoder(VideoCodecInfo info);
}
