// Stand-in for the WebRTC media engine (native, cannot run on the JVM): a video decoder. Nothing is
// decoded in the stand-in, so it has no operations.
package org.webrtc;

public interface VideoDecoder {
}
