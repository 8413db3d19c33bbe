// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): an audio codec choice.
package owt.base;

public class AudioCodecParameters {
    public final MediaCodecs.AudioCodec name;

    public AudioCodecParameters(MediaCodecs.AudioCodec name) {
        this.name = name;
    }
}
