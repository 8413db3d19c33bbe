// Stand-in for the WebRTC media engine (native, cannot run on the JVM): codec names with their MediaCodec
// MIME types.
package org.webrtc;

import android.media.MediaFormat;

enum VideoCodecMimeType {
    VP8(MediaFormat.MIMETYPE_VIDEO_VP8),
    VP9(MediaFormat.MIMETYPE_VIDEO_VP9),
    H264(MediaFormat.MIMETYPE_VIDEO_AVC),
    AV1(MediaFormat.MIMETYPE_VIDEO_AV1);

    private final String mimeType;

    VideoCodecMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    String mimeType() {
        return mimeType;
    }
}
