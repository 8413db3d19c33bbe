/*
 * Audio and video flags for a call's media. Because the constructor takes primitives, a freshly
 * built instance has both flags set, while one filled from JSON may leave either flag null.
 */
package cm.model.call;

/**
 * media=
 */
public class CallMedia {
    private Boolean audio;
    private Boolean video;

    public CallMedia(boolean audio, boolean video) {
        this.audio = audio;
        this.video = video;
    }

    /**
     * Returns a Boolean, so using it directly in a condition throws NullPointerException when the
     * flag is null.
     */
    public Boolean isAudio() {
        return audio;
    }

    public void setAudio(Boolean audio) {
        this.audio = audio;
    }

    public Boolean isVideo() {
        return video;
    }

    public void setVideo(Boolean video) {
        this.video = video;
    }
}
