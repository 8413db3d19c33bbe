// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): settings of a P2PClient (WebRTC configuration,
// preferred video codecs).
package owt.p2p;

import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

import owt.base.VideoEncodingParameters;

/**
 * Carries a P2PClient's WebRTC settings and video encodings; the stub client never applies them to
 * a peer connection, as the real client does.
 */
public class P2PClientConfiguration {
    public final PeerConnection.RTCConfiguration rtcConfiguration;
    public final List<VideoEncodingParameters> videoEncodings;

    private P2PClientConfiguration(Builder builder) {
        this.rtcConfiguration = builder.rtcConfiguration;
        this.videoEncodings = builder.videoEncodings;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private PeerConnection.RTCConfiguration rtcConfiguration;
        private final List<VideoEncodingParameters> videoEncodings = new ArrayList<>();

        public Builder setRTCConfiguration(PeerConnection.RTCConfiguration rtcConfiguration) {
            this.rtcConfiguration = rtcConfiguration;
            return this;
        }

        public Builder addVideoParameters(VideoEncodingParameters parameters) {
            videoEncodings.add(parameters);
            return this;
        }

        public P2PClientConfiguration build() {
            return new P2PClientConfiguration(this);
        }
    }
}
