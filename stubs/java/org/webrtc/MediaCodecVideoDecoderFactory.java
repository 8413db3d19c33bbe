// Stand-in for the WebRTC media engine (native, cannot run on the JVM): base of the hardware (MediaCodec)
// decoder factories; subclasses pick the codec and make the decoder.
package org.webrtc;

import android.media.MediaCodecInfo;

public abstract class MediaCodecVideoDecoderFactory implements VideoDecoderFactory {
    /** sharedContext may be null; codecAllowedPredicate may be null to allow every codec. */
    MediaCodecVideoDecoderFactory(EglBase.Context sharedContext, Predicate<MediaCodecInfo> codecAllowedPredicate) {
    }
}
