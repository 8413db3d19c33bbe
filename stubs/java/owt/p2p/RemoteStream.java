// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): a stream a remote peer publishes to this
// client. origin is the peer's id.
package owt.p2p;

import java.util.HashMap;

import owt.base.Stream;

public final class RemoteStream extends owt.base.RemoteStream {
    RemoteStream(String id, String origin, Stream.StreamSourceInfo sourceInfo, HashMap<String, String> attributes) {
        this.id = id;
        this.origin = origin;
        this.streamSourceInfo = sourceInfo;
        this.attributes = attributes;
    }

    void ended() {
        triggerEnded();
    }
}
