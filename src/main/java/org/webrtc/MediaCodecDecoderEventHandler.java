/*
 * Callback that reports a decoder failure as an integer error code.
 */
package org.webrtc;

public interface MediaCodecDecoderEventHandler {
    void onDecodeError(int errorCode);
}
