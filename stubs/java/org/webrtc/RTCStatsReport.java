// Stand-in for the WebRTC media engine (native, cannot run on the JVM): a statistics report, its stats
// keyed by id.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }

    @Override
    public String toString() {
        return "{ stats: " + stats.values() + " }";
    }
}
