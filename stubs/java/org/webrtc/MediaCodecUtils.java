// Stand-in for the WebRTC media engine (native, cannot run on the JVM): MediaCodec helpers used to pick
// a decoder.
package org.webrtc;

import android.media.MediaCodecInfo;

class MediaCodecUtils {
    /** Output colour formats a decoder may use, in order of preference. */
    static final int[] DECODER_COLOR_FORMATS = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible};

    /** The first of supportedColorFormats that the codec offers, or null. */
    static Integer selectColorFormat(int[] supportedColorFormats, MediaCodecInfo.CodecCapabilities capabilities) {
        for (int wanted : supportedColorFormats) {
            for (int offered : capabilities.colorFormats) {
                if (offered == wanted) {
                    return offered;
                }
            }
        }
        return null;
    }

    static boolean codecSupportsType(MediaCodecInfo info, VideoCodecMimeType type) {
        for (String mimeType : info.getSupportedTypes()) {
            if (type.mimeType().equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }
}
