// Stand-in for the Open WebRTC Toolkit (OWT) client (a fork; not served): a stream made from this
// device's capturer and microphone. No media is captured; the stream only describes its tracks.
package owt.base;

import org.webrtc.VideoProcessor;

import java.util.HashMap;
import java.util.UUID;

public class LocalStream extends Stream {
    private transient VideoCapturer capturer;
    private transient VideoProcessor videoProcessor;
    private boolean disposed;
    private int width;
    private int height;
    private int fps;

    public LocalStream(VideoCapturer videoCapturer) {
        this(videoCapturer, null, null);
    }

    public LocalStream(VideoCapturer videoCapturer, MediaConstraints.AudioTrackConstraints audioConstraints) {
        this(videoCapturer, audioConstraints, null);
    }

    public LocalStream(VideoCapturer videoCapturer, MediaConstraints.AudioTrackConstraints audioConstraints,
                       VideoProcessor videoProcessor) {
        this.id = UUID.randomUUID().toString();
        this.capturer = videoCapturer;
        this.videoProcessor = videoProcessor;
        Stream.StreamSourceInfo.VideoSourceInfo video = null;
        if (videoCapturer != null) {
            video = videoCapturer.isScreencast() ? Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST
                    : Stream.StreamSourceInfo.VideoSourceInfo.CAMERA;
            width = videoCapturer.getWidth();
            height = videoCapturer.getHeight();
            fps = videoCapturer.getFps();
        }
        Stream.StreamSourceInfo.AudioSourceInfo audio = audioConstraints != null
                ? Stream.StreamSourceInfo.AudioSourceInfo.MIC : null;
        this.streamSourceInfo = new Stream.StreamSourceInfo(video, audio);
        this.attributes = new HashMap<>();
        if (video == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST) {
            attributes.put("type", "screen-cast");
        }
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    /** True once the stream has been disposed (no underlying media stream left). */
    public boolean isRealStreamNull() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
        sinks.clear();
        capturer = null;
        videoProcessor = null;
    }

    /** Capture size and rate this stream was made with (0 when unknown). */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }
}
