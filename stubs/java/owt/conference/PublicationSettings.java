// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): how a remote stream was published (audio codec;
// video codec, size and frame rate). A null part means the stream has no such track.
package owt.conference;

public class PublicationSettings {
    public final AudioPublicationSettings audioPublicationSettings;
    public final VideoPublicationSettings videoPublicationSettings;

    public PublicationSettings(AudioPublicationSettings audio, VideoPublicationSettings video) {
        this.audioPublicationSettings = audio;
        this.videoPublicationSettings = video;
    }

    public static class AudioPublicationSettings {
        public final String codec;

        public AudioPublicationSettings(String codec) {
            this.codec = codec;
        }
    }

    public static class VideoPublicationSettings {
        public final String codec;
        public final int resolutionWidth;
        public final int resolutionHeight;
        public final int frameRate;

        public VideoPublicationSettings(String codec, int resolutionWidth, int resolutionHeight, int frameRate) {
            this.codec = codec;
            this.resolutionWidth = resolutionWidth;
            this.resolutionHeight = resolutionHeight;
            this.frameRate = frameRate;
        }
    }
}
