// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): a media stream. No media flows
// here; attached renderers are only remembered.
package owt.base;

import org.webrtc.VideoSink;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Stream {
    protected String id;
    protected StreamSourceInfo streamSourceInfo;
    protected HashMap<String, String> attributes;
    protected transient final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;

    public String id() {
        return id;
    }

    public boolean hasVideo() {
        return streamSourceInfo != null && streamSourceInfo.videoSourceInfo != null;
    }

    public boolean hasAudio() {
        return streamSourceInfo != null && streamSourceInfo.audioSourceInfo != null;
    }

    /**
     * Only remembers the sink in this stub, so it never receives a frame; the library adds the
     * sink to the stream's video track so that decoded or captured frames reach it.
     */
    public void attach(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void detach(VideoSink sink) {
        sinks.remove(sink);
    }

    /** Turns this end's audio / video track on or off (no media flows; the state is kept). */
    public void enableAudio() {
        audioEnabled = true;
    }

    public void disableAudio() {
        audioEnabled = false;
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void disableVideo() {
        videoEnabled = false;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public StreamSourceInfo getStreamSourceInfo() {
        return streamSourceInfo;
    }

    public static class StreamSourceInfo {
        public final AudioSourceInfo audioSourceInfo;
        public final VideoSourceInfo videoSourceInfo;

        public StreamSourceInfo(VideoSourceInfo videoSourceInfo, AudioSourceInfo audioSourceInfo) {
            this.videoSourceInfo = videoSourceInfo;
            this.audioSourceInfo = audioSourceInfo;
        }

        public enum VideoSourceInfo {
            CAMERA("camera"), SCREEN_CAST("screen-cast"), RAW_FILE("raw-file"), ENCODED_FILE("encoded-file"),
            MIXED("mixed");

            public final String type;

            VideoSourceInfo(String type) {
                this.type = type;
            }

            /** The value of a source name as the server writes it, or null. */
            public static VideoSourceInfo get(String type) {
                for (VideoSourceInfo info : values()) {
                    if (info.type.equals(type)) {
                        return info;
                    }
                }
                return null;
            }
        }

        public enum AudioSourceInfo {
            MIC("mic"), SCREEN_CAST("screen-cast"), RAW_FILE("raw-file"), ENCODED_FILE("encoded-file"),
            MIXED("mixed");

            public final String type;

            AudioSourceInfo(String type) {
                this.type = type;
            }

            public static AudioSourceInfo get(String type) {
                for (AudioSourceInfo info : values()) {
                    if (info.type.equals(type)) {
                        return info;
                    }
                }
                return null;
            }
        }
    }
}
