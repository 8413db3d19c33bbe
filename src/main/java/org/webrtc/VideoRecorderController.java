/*
 * Turns incoming WebRTC frames into fixed-size I420 byte arrays that a consumer pulls. onFrame
 * hands each frame to a render thread, which crops it to the output aspect ratio, scales it and
 * converts it. The render thread then passes the frame to a file thread, which rotates it into a
 * shared buffer and queues a copy. Frames are dropped until start() is called, and pollVideoFrame
 * takes queued arrays without blocking. stop() quits both threads in order; after that, posts fail
 * and incoming frames are simply released.
 */
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 视频录制控制器
 */
public class VideoRecorderController implements VideoSink {

    private static final String TAG = "VideoRecorderController";
    /**
     * Capacity of the output queue; offer drops new frames once it is full.
     */
    private static final int QUEUE_MAX_COUNT = 100;

    protected final int outputFileWidth;
    protected final int outputFileHeight;

    /**
     * Bytes in one I420 frame: a full-size Y plane plus quarter-size U and V planes, so 640x480
     * gives 460800.
     */
    private final int outputFrameSize;
    /**
     * Reused for every frame; all writes to it happen on the single file thread, one task at a
     * time.
     */
    private final ByteBuffer outputFrameBuffer;
    private final HandlerThread renderThread;
    private final Handler renderThreadHandler;
    private final HandlerThread fileThread;
    private LinkedBlockingQueue<byte[]> mVideoBytesQueue;
    private final Handler fileThreadHandler;
    private boolean start = false;

    /**
     * 创建视频录制控制器
     *
     * @param outputFileWidth  录制宽
     * @param outputFileHeight 录制高
     * @param sharedContext    渲染上下文
     * @throws IOException 抛出IO异常
     */
    public VideoRecorderController(int outputFileWidth, int outputFileHeight, EglBase.Context sharedContext)
            throws IOException {
        // I420 halves the width and height for the chroma planes, so odd sizes are rejected.
        if (outputFileWidth % 2 == 1 || outputFileHeight % 2 == 1) {
            throw new IllegalArgumentException("Does not support uneven width or height");
        }

        this.outputFileWidth = outputFileWidth;
        this.outputFileHeight = outputFileHeight;

        outputFrameSize = outputFileWidth * outputFileHeight * 3 / 2;
        outputFrameBuffer = ByteBuffer.allocateDirect(outputFrameSize);

        renderThread = new HandlerThread("VideoFileRendererRenderThread");
        renderThread.start();
        renderThreadHandler = new Handler(renderThread.getLooper());

        fileThread = new HandlerThread("VideoFileRendererFileThread");
        fileThread.start();

        mVideoBytesQueue = new LinkedBlockingQueue<>(QUEUE_MAX_COUNT);
        fileThreadHandler = new Handler(fileThread.getLooper());

    }

    /**
     * 获取视频帧
     *
     * @param frame The latest frame.
     */
    @Override
    public void onFrame(final VideoFrame frame) {
        // Retained before posting because the caller may release its reference once onFrame
        // returns; each path below releases it once.
        frame.retain();
        final boolean posted = renderThreadHandler.post(() -> {
            if (start) {
                renderFrameOnRenderThread(frame);
            } else {
                frame.release();
            }
        });
        // A failed post, as after stop(), never runs the task, so the retain is balanced here.
        if (!posted) {
            frame.release();
        }
    }

    /**
     * 渲染视频帧
     *
     * @param frame 待处理的视频帧
     */
    private void renderFrameOnRenderThread(VideoFrame frame) {
        // 裁剪并缩放帧以匹配输出尺寸
        final VideoFrame.Buffer buffer = frame.getBuffer();
        // For a 90 or 270 degree rotation the target is swapped, so that after the later rotation
        // the output is outputFileWidth x outputFileHeight.
        final int targetWidth = frame.getRotation() % 180 == 0 ? outputFileWidth : outputFileHeight;
        final int targetHeight = frame.getRotation() % 180 == 0 ? outputFileHeight : outputFileWidth;
        final float frameAspectRatio = (float) buffer.getWidth() / buffer.getHeight();
        final float fileAspectRatio = (float) targetWidth / targetHeight;
        int cropWidth = buffer.getWidth();
        int cropHeight = buffer.getHeight();
        // Crops the center to the target aspect ratio. A 1280x720 buffer for a 640x480 target has
        // ratios 1.78 and 1.33, so cropWidth = 1280*1.33/1.78 = 960 with an x offset of 160, and
        // the crop is then scaled to 640x480.
        if (fileAspectRatio > frameAspectRatio) {
            cropHeight = (int) (cropHeight * (frameAspectRatio / fileAspectRatio));
        } else {
            cropWidth = (int) (cropWidth * (fileAspectRatio / frameAspectRatio));
        }
        final VideoFrame.Buffer bufferScaled = buffer.cropAndScale((buffer.getWidth() - cropWidth) / 2,
                (buffer.getHeight() - cropHeight) / 2, cropWidth, cropHeight, targetWidth, targetHeight);
        frame.release();
        // 转成i420格式
        final VideoFrame.I420Buffer i420Buffer = bufferScaled.toI420();
        bufferScaled.release();
        fileThreadHandler.post(() -> {
            YuvHelper.I420Rotate(i420Buffer.getDataY(), i420Buffer.getStrideY(), i420Buffer.getDataU(),
                    i420Buffer.getStrideU(), i420Buffer.getDataV(), i420Buffer.getStrideV(), outputFrameBuffer,
                    i420Buffer.getWidth(), i420Buffer.getHeight(), frame.getRotation());
            i420Buffer.release();
            // Copies the buffer's contents into a new array, so a queued frame stays unchanged
            // when the shared buffer is overwritten.
            byte[] frame1 = Arrays.copyOfRange(outputFrameBuffer.array(), outputFrameBuffer.arrayOffset(),
                    outputFrameBuffer.capacity() + outputFrameBuffer.arrayOffset());
            mVideoBytesQueue.offer(frame1);
        });
    }

    public void start() {
        this.start = true;
    }

    /**
     * Returns null when no frame is queued; it never waits.
     */
    public byte[] pollVideoFrame() {
        if (mVideoBytesQueue != null) {
            return mVideoBytesQueue.poll();
        }
        return null;
    }

    /**
     * The render thread's quit is posted behind the queued frame tasks and awaited, so those tasks
     * and the file work they post are queued before the file thread quits; the join then waits for
     * that work to finish.
     */
    public void stop() {
        start = false;
        final CountDownLatch cleanupBarrier = new CountDownLatch(1);
        renderThreadHandler.post(() -> {
            renderThread.quitSafely();
            cleanupBarrier.countDown();
        });
        ThreadUtils.awaitUninterruptibly(cleanupBarrier);
        fileThread.quitSafely();
        try {
            fileThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logging.e("VideoFileRenderer", "Interrupted while waiting for the write to disk to complete.", e);
        }
    }
}
