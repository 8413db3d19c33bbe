// Stand-in for the WebRTC media engine (native, cannot run on the JVM): a frame buffer backed by a GL
// texture. Conversion to I420 goes through the given YuvConverter on the given handler's thread.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.releaseCallback = releaseCallback;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public int getTextureId() {
        return id;
    }

    @Override
    public Matrix getTransformMatrix() {
        return new Matrix(transformMatrix);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Converts on the handler's thread and waits for the result. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        if (toI420Handler == null || toI420Handler.getLooper().isCurrentThread()) {
            return yuvConverter.convert(this);
        }
        final VideoFrame.I420Buffer[] result = new VideoFrame.I420Buffer[1];
        final CountDownLatch done = new CountDownLatch(1);
        toI420Handler.post(new Runnable() {
            @Override
            public void run() {
                result[0] = yuvConverter.convert(TextureBufferImpl.this);
                done.countDown();
            }
        });
        ThreadUtils.awaitUninterruptibly(done);
        return result[0];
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
        // This stub converts to I420 before cropping, so the result is always an I420 buffer;
        // WebRTC's TextureBufferImpl instead returns a texture buffer whose transform matrix has
        // the crop and scale applied.
        VideoFrame.I420Buffer i420 = toI420();
        VideoFrame.Buffer scaled = i420.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
        i420.release();
        return scaled;
    }
}
