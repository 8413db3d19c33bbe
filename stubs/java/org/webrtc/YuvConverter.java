// Stand-in for the WebRTC media engine (native, cannot run on the JVM): converts texture buffers to
// I420. With no GL pixels to read back here, the result is a black I420 buffer of the texture's size.
package org.webrtc;

public class YuvConverter {
    private boolean released;

    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
        if (released) {
            throw new IllegalStateException("YuvConverter.convert called on a released object");
        }
        return JavaI420Buffer.allocate(textureBuffer.getWidth(), textureBuffer.getHeight());
    }

    public void release() {
        released = true;
    }
}
