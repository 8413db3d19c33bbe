// Stand-in for the WebRTC media engine (native, cannot run on the JVM): the maker of MediaCodec wrappers
// handed to hardware decoders; no codec is opened in the stand-in.
package org.webrtc;

class MediaCodecWrapperFactoryImpl {
}
