// Stand-in for the WebRTC media engine (native, cannot run on the JVM): a decoder that would use the
// primary decoder and fall back to the other one.
package org.webrtc;

public class VideoDecoderFallback implements VideoDecoder {
    private final VideoDecoder fallback;
    private final VideoDecoder primary;

    public VideoDecoderFallback(VideoDecoder fallback, VideoDecoder primary) {
        this.fallback = fallback;
        this.primary = primary;
    }

    @Override
    public String toString() {
        return "VideoDecoderFallback(primary=" + primary + ", fallback=" + fallback + ")";
    }
}
