// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): codec names.
package owt.base;

public final class MediaCodecs {
    public enum AudioCodec {
        OPUS("opus"), PCMU("pcmu"), PCMA("pcma"), G722("g722");

        public final String name;

        AudioCodec(String name) {
            this.name = name;
        }
    }

    public enum VideoCodec {
        H264("h264"), H265("h265"), VP8("vp8"), VP9("vp9");

        public final String name;

        VideoCodec(String name) {
            this.name = name;
        }
    }

    private MediaCodecs() {
    }
}
