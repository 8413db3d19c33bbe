// Stand-in for the WebRTC media engine (native, cannot run on the JVM): an I420 buffer held in Java
// ByteBuffers; crop and scale are done here in Java (nearest pixel).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                           ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    /** Wraps the given planes without copying; releaseCallback (may be null) runs on the last release. */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                                      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        // Unlike WebRTC's JavaI420Buffer.wrap, which also rejects planes that are not direct
        // ByteBuffers, this stub accepts heap buffers as well.
        if (dataY == null || dataU == null || dataV == null) {
            throw new IllegalArgumentException("Data buffers cannot be null.");
        }
        int chromaHeight = (height + 1) / 2;
        if (dataY.capacity() < strideY * (height - 1) + width
                || dataU.capacity() < strideU * (chromaHeight - 1) + (width + 1) / 2
                || dataV.capacity() < strideV * (chromaHeight - 1) + (width + 1) / 2) {
            throw new IllegalArgumentException("Data buffers too small for " + width + "x" + height);
        }
        return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU,
                dataV.slice(), strideV, releaseCallback);
    }

    /** A new black buffer with tightly packed planes. */
    public static JavaI420Buffer allocate(int width, int height) {
        // WebRTC's allocate leaves the new planes' contents unset, while this stub returns a black
        // frame: luma stays at the zero fill of the direct buffer and both chroma planes are set
        // to 0x80.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        ByteBuffer u = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        ByteBuffer v = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        for (int i = 0; i < u.capacity(); i++) {
            u.put(i, (byte) 0x80);
            v.put(i, (byte) 0x80);
        }
        return new JavaI420Buffer(width, height, y, width, u, chromaWidth, v, chromaWidth, null);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        return cropAndScale(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    /** Copies the crop rectangle of src into a new buffer of the scaled size. */
    static JavaI420Buffer cropAndScale(VideoFrame.I420Buffer src, int cropX, int cropY, int cropWidth,
                                       int cropHeight, int scaleWidth, int scaleHeight) {
        // WebRTC crops and scales in native code with filtering, while this stub copies the
        // nearest source pixel: a 4-wide crop scaled to 2 wide reads only source columns 0 and 2
        // (x * 4 / 2 for x = 0 and 1).
        JavaI420Buffer dst = allocate(scaleWidth, scaleHeight);
        scalePlane(src.getDataY(), src.getStrideY(), cropX, cropY, cropWidth, cropHeight,
                dst.dataY, dst.strideY, scaleWidth, scaleHeight);
        int chromaWidth = (scaleWidth + 1) / 2;
        int chromaHeight = (scaleHeight + 1) / 2;
        int srcChromaWidth = Math.max(1, (cropWidth + 1) / 2);
        int srcChromaHeight = Math.max(1, (cropHeight + 1) / 2);
        scalePlane(src.getDataU(), src.getStrideU(), cropX / 2, cropY / 2, srcChromaWidth, srcChromaHeight,
                dst.dataU, dst.strideU, chromaWidth, chromaHeight);
        scalePlane(src.getDataV(), src.getStrideV(), cropX / 2, cropY / 2, srcChromaWidth, srcChromaHeight,
                dst.dataV, dst.strideV, chromaWidth, chromaHeight);
        return dst;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h,
                                   ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            int sy = y0 + y * h / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                int sx = x0 + x * w / dstWidth;
                dst.put(y * dstStride + x, src.get(sy * srcStride + sx));
            }
        }
    }
}
