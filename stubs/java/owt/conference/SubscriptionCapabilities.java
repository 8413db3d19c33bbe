// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): what a subscriber may ask of a remote stream
// (video sizes, frame rates, bitrate multipliers). The lists are never null.
package owt.conference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubscriptionCapabilities {
    public final AudioSubscriptionCapabilities audioSubscriptionCapabilities;
    public final VideoSubscriptionCapabilities videoSubscriptionCapabilities;

    public SubscriptionCapabilities(AudioSubscriptionCapabilities audio, VideoSubscriptionCapabilities video) {
        this.audioSubscriptionCapabilities = audio;
        this.videoSubscriptionCapabilities = video;
    }

    public static class AudioSubscriptionCapabilities {
        public final List<String> codecs = new ArrayList<>();
    }

    public static class VideoSubscriptionCapabilities {
        public final List<HashMap<String, Integer>> resolutions = new ArrayList<>();
        public final List<Integer> frameRates = new ArrayList<>();
        public final List<Double> bitrateMultipliers = new ArrayList<>();
        public final List<Integer> keyFrameIntervals = new ArrayList<>();
    }
}
