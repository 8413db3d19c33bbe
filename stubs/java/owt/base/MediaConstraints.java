// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): track kinds and audio track
// constraints.
package owt.base;

public final class MediaConstraints {
    public enum TrackKind {
        AUDIO("audio"), VIDEO("video"), AUDIO_AND_VIDEO("av");

        public final String kind;

        TrackKind(String kind) {
            this.kind = kind;
        }
    }

    public static class AudioTrackConstraints {
        public boolean echoCancellation = true;
        public boolean noiseSuppression = true;
        public boolean autoGainControl = true;
    }

    private MediaConstraints() {
    }
}
