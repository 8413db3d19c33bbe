// Stand-in for the WebRTC media engine (native, cannot run on the JVM): the OWT fork's MediaCodec
// decoder. It keeps which codec it was made for; no MediaCodec is opened and nothing is decoded.
package org.webrtc;

class MediaCodecDecoderFixBugs implements VideoDecoder {
    private final String codecName;
    private final VideoCodecMimeType codecType;
    private final Integer colorFormat;

    MediaCodecDecoderFixBugs(MediaCodecWrapperFactoryImpl mediaCodecWrapperFactory, String codecName,
                             VideoCodecMimeType codecType, Integer colorFormat, EglBase.Context sharedContext) {
        this.codecName = codecName;
        this.codecType = codecType;
        this.colorFormat = colorFormat;
    }

    @Override
    public String toString() {
        return "MediaCodecDecoderFixBugs(" + codecName + ", " + codecType + ", colorFormat " + colorFormat + ")";
    }
}
