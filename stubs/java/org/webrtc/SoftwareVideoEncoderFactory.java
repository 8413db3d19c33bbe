// Stand-in for the WebRTC media engine (native, cannot run on the JVM): the software encoder factory; no
// encoder is made in the stand-in.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
