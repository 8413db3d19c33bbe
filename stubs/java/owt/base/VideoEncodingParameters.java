// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): a video codec with its maximum
// bitrate (kbps, 0 = not limited).
package owt.base;

public class VideoEncodingParameters {
    public final VideoCodecParameters codec;
    public final int maxBitrate;

    public VideoEncodingParameters(MediaCodecs.VideoCodec codec) {
        this(new VideoCodecParameters(codec), 0);
    }

    public VideoEncodingParameters(VideoCodecParameters codec, int maxBitrate) {
        this.codec = codec;
        this.maxBitrate = maxBitrate;
    }
}
