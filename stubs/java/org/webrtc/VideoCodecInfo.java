// Stand-in for the WebRTC media engine (native, cannot run on the JVM): names a video codec ("VP8", "H264"...).
package org.webrtc;

public class VideoCodecInfo {
    private final String name;

    public VideoCodecInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
