// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): settings of a ConferenceClient
// (TLS context and hostname check for the portal connection, WebRTC configuration).
package owt.conference;

import org.webrtc.PeerConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Settings built by a Builder; a setter that is never called leaves its field null, and build
 * copies the builder's current values, so the builder can be changed and built again.
 */
public class ConferenceClientConfiguration {
    public final HostnameVerifier hostnameVerifier;
    public final SSLContext sslContext;
    public final PeerConnection.RTCConfiguration rtcConfiguration;

    private ConferenceClientConfiguration(Builder builder) {
        this.hostnameVerifier = builder.hostnameVerifier;
        this.sslContext = builder.sslContext;
        this.rtcConfiguration = builder.rtcConfiguration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private HostnameVerifier hostnameVerifier;
        private SSLContext sslContext;
        private PeerConnection.RTCConfiguration rtcConfiguration;

        public Builder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        public Builder setSSLContext(SSLContext sslContext) {
            this.sslContext = sslContext;
            return this;
        }

        public Builder setRTCConfiguration(PeerConnection.RTCConfiguration rtcConfiguration) {
            this.rtcConfiguration = rtcConfiguration;
            return this;
        }

        public ConferenceClientConfiguration build() {
            return new ConferenceClientConfiguration(this);
        }
    }
}
