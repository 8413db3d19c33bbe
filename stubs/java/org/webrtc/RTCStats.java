// Stand-in for the WebRTC media engine (native, cannot run on the JVM): one statistics object of a
// report (type such as "outbound-rtp", id, and its named members).
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    public RTCStats(String type, String id, Map<String, Object> members) {
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        return "{ type: " + type + ", id: " + id + ", " + members + " }";
    }
}
