// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): options of a publication (video codecs with
// their maximum bitrate).
package owt.conference;

import java.util.ArrayList;
import java.util.List;

import owt.base.VideoEncodingParameters;

public class PublishOptions {
    public final List<VideoEncodingParameters> videoEncodingParameters;

    private PublishOptions(List<VideoEncodingParameters> videoEncodingParameters) {
        this.videoEncodingParameters = videoEncodingParameters;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<VideoEncodingParameters> video = new ArrayList<>();

        public Builder addVideoParameter(VideoEncodingParameters parameters) {
            video.add(parameters);
            return this;
        }

        public PublishOptions build() {
            return new PublishOptions(video);
        }
    }
}
