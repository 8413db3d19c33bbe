// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): a video codec choice.
package owt.base;

public class VideoCodecParameters {
    public final MediaCodecs.VideoCodec name;

    public VideoCodecParameters(MediaCodecs.VideoCodec name) {
        this.name = name;
    }
}
