package api.model;

/**
 * Capture size, frame rate and bitrate of a published stream, and whether its audio and video
 * tracks start enabled. The four-argument form publishes both tracks.
 */
public class PublishSettings {
    private final int width;
    private final int height;
    private final int fps;
    private final int maxBitrate;
    private final boolean audio;
    private final boolean video;

    public PublishSettings(int width, int height, int fps, int maxBitrate) {
        this(width, height, fps, maxBitrate, true, true);
    }

    public PublishSettings(int width, int height, int fps, int maxBitrate, boolean audio, boolean video) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.maxBitrate = maxBitrate;
        this.audio = audio;
        this.video = video;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isVideo() {
        return video;
    }
}
