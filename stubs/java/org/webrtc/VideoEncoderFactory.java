// Stand-in for the WebRTC media engine (native, cannot run on the JVM): makes encoders for codecs. Nothing
// is encoded in the stand-in, so it has no operations.
package org.webrtc;

public interface VideoEncoderFactory {
}
