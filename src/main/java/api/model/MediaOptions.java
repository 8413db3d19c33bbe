/*
 * Holds the media choices for a call to a peer URI: whether audio and video come in, and where
 * outgoing audio and video come from. The getters for the inbound and outbound sections create an
 * empty section on first access, so code can chain calls such as getMediaIn().setAudio(true)
 * without a null check. Passing null to a setter makes the next get create a fresh empty section.
 * Inside MediaOut, however, the audio and video sources stay null until they are set explicitly.
 */
package api.model;

public class MediaOptions {
    private String peerURI;
    private MediaIn mediaIn;
    private MediaOut mediaOut;

    public void setPeerURI(String peerURI) {
        this.peerURI = peerURI;
    }

    public String getPeerURI() {
        return peerURI;
    }

    public void setMediaIn(MediaIn mediaIn) {
        this.mediaIn = mediaIn;
    }

    public MediaIn getMediaIn() {
        // A freshly created MediaIn has both flags false, so nothing is received until they are
        // set.
        if (mediaIn == null) mediaIn = new MediaIn();
        return mediaIn;
    }

    public void setMediaOut(MediaOut mediaOut) {
        this.mediaOut = mediaOut;
    }

    public MediaOut getMediaOut() {
        // A lazily created MediaOut has null audio and video, so callers must still check
        // getAudio() and getVideo().
        if (mediaOut == null) mediaOut = new MediaOut();
        return mediaOut;
    }

    /**
     * Two plain flags for whether inbound audio and video are requested.
     */
    public static class MediaIn {
        private boolean audio;
        private boolean video;

        public MediaIn() {
        }

        public void setAudio(boolean audio) {
            this.audio = audio;
        }

        public boolean getAudio() {
            return audio;
        }

        public void setVideo(boolean video) {
            this.video = video;
        }

        public boolean getVideo() {
            return video;
        }
    }

    /**
     * Outbound sources; a null audio or video here means no source has been set for that track.
     */
    public static class MediaOut {
        private Audio audio;
        private Video video;

        public MediaOut() {
        }

        public void setAudio(Audio audio) {
            this.audio = audio;
        }

        public Audio getAudio() {
            return audio;
        }

        public void setVideo(Video video) {
            this.video = video;
        }

        public Video getVideo() {
            return video;
        }
    }

    /**
     * Each source object must be given its from value in the constructor, since there is no
     * no-argument constructor.
     */
    public static class Video {
        private String from;

        public Video(String from) {
            this.from = from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getFrom() {
            return from;
        }
    }

    /**
     * Same shape as Video, but used for the outgoing audio source.
     */
    public static class Audio {
        private String from;

        public Audio(String from) {
            this.from = from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getFrom() {
            return from;
        }
    }
}
