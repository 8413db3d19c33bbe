// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): what to take from a remote stream when
// subscribing (audio and/or video, codecs, size, frame rate, bitrate multiplier).
package owt.conference;

import java.util.ArrayList;
import java.util.List;

import owt.base.AudioCodecParameters;
import owt.base.VideoCodecParameters;

/**
 * Holds what a subscriber asks for, filled through builders whose values are read at build(). The
 * audio and video flags are fixed when the builder is made; an option never set stays null, and
 * unset video numbers stay 0. Each constraints object keeps its builder's own codec list rather
 * than a copy, so later addCodec calls on that builder also change a constraints object already
 * built.
 */
public class SubscribeOptions {
    public final boolean audio;
    public final boolean video;
    public final AudioSubscriptionConstraints audioOption;
    public final VideoSubscriptionConstraints videoOption;

    private SubscribeOptions(Builder builder) {
        this.audio = builder.audio;
        this.video = builder.video;
        this.audioOption = builder.audioOption;
        this.videoOption = builder.videoOption;
    }

    public static Builder builder(boolean subscribeAudio, boolean subscribeVideo) {
        return new Builder(subscribeAudio, subscribeVideo);
    }

    public static class Builder {
        private final boolean audio;
        private final boolean video;
        private AudioSubscriptionConstraints audioOption;
        private VideoSubscriptionConstraints videoOption;

        Builder(boolean audio, boolean video) {
            this.audio = audio;
            this.video = video;
        }

        public Builder setAudioOption(AudioSubscriptionConstraints audioOption) {
            this.audioOption = audioOption;
            return this;
        }

        public Builder setVideoOption(VideoSubscriptionConstraints videoOption) {
            this.videoOption = videoOption;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(this);
        }
    }

    public static class AudioSubscriptionConstraints {
        public final List<AudioCodecParameters> codecs;

        private AudioSubscriptionConstraints(List<AudioCodecParameters> codecs) {
            this.codecs = codecs;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final List<AudioCodecParameters> codecs = new ArrayList<>();

            public Builder addCodec(AudioCodecParameters codec) {
                codecs.add(codec);
                return this;
            }

            public AudioSubscriptionConstraints build() {
                return new AudioSubscriptionConstraints(codecs);
            }
        }
    }

    public static class VideoSubscriptionConstraints {
        public final List<VideoCodecParameters> codecs;
        public final int resolutionWidth;
        public final int resolutionHeight;
        public final int frameRate;
        public final double bitrateMultiplier;
        public final int keyframeInterval;

        private VideoSubscriptionConstraints(Builder builder) {
            this.codecs = builder.codecs;
            this.resolutionWidth = builder.width;
            this.resolutionHeight = builder.height;
            this.frameRate = builder.frameRate;
            this.bitrateMultiplier = builder.bitrateMultiplier;
            this.keyframeInterval = builder.keyframeInterval;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final List<VideoCodecParameters> codecs = new ArrayList<>();
            private int width;
            private int height;
            private int frameRate;
            private double bitrateMultiplier;
            private int keyframeInterval;

            public Builder addCodec(VideoCodecParameters codec) {
                codecs.add(codec);
                return this;
            }

            public Builder setResolution(int width, int height) {
                this.width = width;
                this.height = height;
                return this;
            }

            public Builder setFrameRate(int frameRate) {
                this.frameRate = frameRate;
                return this;
            }

            public Builder setBitrateMultiplier(double bitrateMultiplier) {
                this.bitrateMultiplier = bitrateMultiplier;
                return this;
            }

            public Builder setKeyFrameInterval(int keyframeInterval) {
                this.keyframeInterval = keyframeInterval;
                return this;
            }

            public VideoSubscriptionConstraints build() {
                return new VideoSubscriptionConstraints(this);
            }
        }
    }
}
