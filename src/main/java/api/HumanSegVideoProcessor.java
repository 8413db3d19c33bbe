/*
 * Replaces the background behind a detected person in captured video and forwards the result to a
 * WebRTC sink. Each frame becomes a bitmap on the calling thread and is posted to the main thread,
 * where ML Kit selfie segmentation gives a confidence mask that cuts the person out of a loaded
 * background or a blurred copy of the frame. The mirrored frame plus that cut-out are composed
 * into personMaskBitmap, then the SurfaceTextureHelper thread uploads it into one reused texture,
 * converts it to I420 and emits it with rotation 180. bitmapLock guards the bitmap and texture
 * buffer shared by these threads.
 */
package api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import api.util.BackgroundUtil;

import com.mideto.base.ContextManager;
import com.mideto.base.log.LogManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.ixvetro.YuvFrame;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;
import org.webrtc.YuvConverter;

public class HumanSegVideoProcessor implements VideoProcessor {
    private static final String TAG = "HumanSegVideoProcessor";

    static {
        // Runs once when the class loads, so the background is requested before any frame arrives;
        // if getBackground() is still null later, frames fall back to a blurred copy of
        // themselves.
        BackgroundUtil.loadBackground(ContextManager.getContext());
    }

    private final YuvConverter yuvConverter = new YuvConverter();
    private VideoSink mVideoSink;
    private final Paint mPaint = new Paint();

    /**
     * Cleared on each capturer start so the first processed frame rebuilds the texture buffer and
     * mask bitmap even when its size matches the previous session.
     */
    private boolean init;
    private boolean stopped;

    //VideoFrame 宽和高
    private int inputWidth;
    /**
     * Size of the current frames; set by initialize() on the segmentation path, or only while
     * still zero when segmentation is off, and reused by the stopped-capturer refresh.
     */
    private int inputHeight;

    //人体分割
    private final Segmenter segmenter;
    /**
     * Texture-backed RGB frame over textureHandle[0]; the GL thread converts it to I420 after each
     * upload, and initialize() replaces it when the size changes.
     */
    private TextureBufferImpl buffer;
    /**
     * 将背景和人体分割贴到buffer上，复用{@link #buffer}上对应的{@link #textureHandle}
     */
    private Bitmap personMaskBitmap;
    /**
     * One texture id shared by every buffer this object creates; each upload overwrites its
     * contents, so it only ever holds the newest composed frame.
     */
    private final int[] textureHandle = new int[1];
    /**
     * Guards buffer and personMaskBitmap between the thread calling initialize(), the main thread
     * that draws into the bitmap and the GL thread that uploads and converts it.
     */
    private final Object bitmapLock = new Object();

    private final PaintFlagsDrawFilter mDrawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

    /**
     * Segmentation starts on the main looper, and ML Kit task listeners added without an executor
     * also run there, so composition happens on the main thread too.
     */
    private final Handler processHandler = new Handler(Looper.getMainLooper());

    private final SurfaceTextureHelper mSurfaceTextureHelper;

    public HumanSegVideoProcessor() {
        // 生成纹理id
        GLES20.glGenTextures(1, textureHandle, 0);

        // Dedicated GL thread sharing the global EGL context; the texture upload and YUV
        // conversion run on it.
        mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", GlobalEgl.getEglBase().getEglBaseContext());

        // STREAM_MODE uses results across consecutive frames, and enableRawSizeMask returns the
        // mask at the model's own resolution, which is why the mask is scaled up to the frame size
        // later.
        segmenter = Segmentation.getClient(new SelfieSegmenterOptions.Builder().setDetectorMode(SelfieSegmenterOptions.STREAM_MODE).enableRawSizeMask().build());

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
    }


    @Override
    public void setSink(VideoSink videoSink) {
        this.mVideoSink = videoSink;
        LogManager.d(TAG, "setSink: " + mVideoSink);
    }

    @Override
    public void onCapturerStarted(final boolean success) {
        init = false;
        isCapturerStopped = false;
        LogManager.d(TAG, "onCapturerStarted");
    }

    @Override
    public void onCapturerStopped() {
        isCapturerStopped = true;
        LogManager.d(TAG, "============>onCapturerStopped");
        // Pushes one black frame through the pipeline at the last known size so downstream
        // receives a blank picture once capture ends.
        refreshRenderWhenCapturerStopped(inputWidth, inputHeight);
    }

    @Override
    public void onFrameCaptured(final VideoFrame videoFrame) {
        // With segmentation off, frames pass through untouched; the size is recorded only while
        // still zero so a later stopped-capturer refresh has dimensions to use.
        if (!BackgroundUtil.isEnableHumanSeg()) {
            if (inputWidth == 0 || inputHeight == 0) {
                inputWidth = videoFrame.getRotatedWidth();
                inputHeight = videoFrame.getRotatedHeight();
            }
            mVideoSink.onFrame(videoFrame);
            return;
        }
        processVideoFrame(videoFrame);
    }

    private boolean isCapturerStopped;

    /**
     * Re-emits the black frame for the given orientation, e.g. with inputWidth 480 and inputHeight
     * 640, land=true yields 640x480 and land=false 480x640; does nothing while capture runs.
     */
    public void refreshRenderWhenCapturerStopped(boolean land) {
        if (!isCapturerStopped) {
            return;
        }
        int width = inputWidth;
        int height = inputHeight;

        // 横屏时宽取较大值，竖屏时宽取较小值
        refreshRenderWhenCapturerStopped(land ? Math.max(width, height) : Math.min(width, height), land ? Math.min(inputWidth, inputHeight) : Math.max(inputWidth, inputHeight));
    }

    /**
     * The parameters shadow the size fields; processVideoFrame re-initializes if they differ from
     * the current size.
     */
    public void refreshRenderWhenCapturerStopped(int inputWidth, int inputHeight) {
        if (!isCapturerStopped) {
            return;
        }
        // Builds an I420 frame of zero luma (black) and quarter-size chroma planes of 0x80
        // (neutral colour), e.g. 640x480 gives 307200 Y bytes, 76800 bytes per chroma plane and a
        // chroma stride of 320.
        int ySize = inputWidth * inputHeight;
        byte[] y = new byte[ySize];
        Arrays.fill(y, (byte) 0);
        byte[] uv = new byte[ySize / 4];
        Arrays.fill(uv, (byte) 0x80);

        ByteBuffer yByteBuffer = ByteBuffer.allocateDirect(y.length);
        yByteBuffer.put(y);
        ((Buffer) yByteBuffer).position(0);

        ByteBuffer uByteBuffer = ByteBuffer.allocateDirect(uv.length);
        uByteBuffer.put(uv);
        ((Buffer) uByteBuffer).position(0);

        ByteBuffer vByteBuffer = ByteBuffer.allocateDirect(uv.length);
        vByteBuffer.put(uv);
        ((Buffer) vByteBuffer).position(0);

        // No release callback is needed for plain direct buffers; the frame is released right
        // after processVideoFrame has turned it into a bitmap.
        JavaI420Buffer buffer = JavaI420Buffer.wrap(inputWidth, inputHeight, yByteBuffer, inputWidth,
                uByteBuffer, inputWidth / 2, vByteBuffer, inputWidth / 2, null);
        VideoFrame videoFrame = new VideoFrame(buffer, 180, System.nanoTime());
        processVideoFrame(videoFrame);
        videoFrame.release();
    }

    private void processVideoFrame(final VideoFrame videoFrame) {
        YuvFrame frame = new YuvFrame(videoFrame, 0, videoFrame.getTimestampNs());
        Bitmap personBitmap = frame.getBitmap();
        // A size change, e.g. 640x480 to 480x640 after rotation, or the first frame after a start
        // rebuilds the texture buffer and mask bitmap before work is queued.
        if (personBitmap.getWidth() != inputWidth || personBitmap.getHeight() != inputHeight || !init) {
            init = true;
            LogManager.d(TAG, "输入图像宽高改变，重新初始化画布，personBitmap.Width = " + personBitmap.getWidth() +
                    ", personBitmap.Height = " + personBitmap.getHeight() + ", inputWidth = " + inputWidth +
                    ", inputHeight = " + inputHeight);
            //初始化
            initialize(personBitmap.getWidth(), personBitmap.getHeight());
        }
        // Only the bitmap and timestamp cross to the main thread, so the VideoFrame is not kept
        // past this call.
        processHandler.post(new VideoFrameHandler(personBitmap, videoFrame.getTimestampNs()));
    }

    private void initialize(int width, int height) {
        synchronized (bitmapLock) {
            this.inputWidth = width;
            this.inputHeight = height;
            // Old buffer and bitmap are replaced under the lock so the main and GL threads never
            // see a half-replaced pair.
            if (buffer != null) {
                buffer.release();
            }
            // Identity matrix and RGB type because the texture holds an upright RGB bitmap;
            // conversion runs on the helper thread's handler.
            buffer = new TextureBufferImpl(inputWidth, inputHeight, VideoFrame.TextureBuffer.Type.RGB, textureHandle[0],
                    new Matrix(), mSurfaceTextureHelper.getHandler(), yuvConverter, null);
            if (personMaskBitmap != null) {
                personMaskBitmap.recycle();
            }
            // 创建可变的bitmap
            personMaskBitmap = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
    }


    /**
     * Per-frame job that owns personBitmap; a failed or empty segmentation ends it early and
     * nothing is emitted for that frame.
     */
    private class VideoFrameHandler implements Runnable {
        Bitmap personBitmap;
        long timestampNs;

        public VideoFrameHandler(Bitmap personBitmap, long timestampNs) {
            this.personBitmap = personBitmap;
            this.timestampNs = timestampNs;
        }

        @Override
        public void run() {
            InputImage image = InputImage.fromBitmap(personBitmap, 0);

            segmenter.process(image)
                    .addOnCompleteListener(new OnCompleteListener<SegmentationMask>() {
                        @Override
                        public void onComplete(Task<SegmentationMask> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            SegmentationMask segmentationMask = task.getResult();

                            // 蒙版尺寸
                            ByteBuffer mByteBuffer = segmentationMask.getBuffer();
                            int maskWidth = segmentationMask.getWidth();
                            int maskHeight = segmentationMask.getHeight();
                            ((Buffer) mByteBuffer).rewind();

                            if (maskWidth > 0 && maskHeight > 0) {
                                // 构建蒙版bitmap
                                Bitmap maskBitmap = Bitmap.createBitmap(maskColorsFromByteBuffer(mByteBuffer, maskWidth, maskHeight), maskWidth, maskHeight, Bitmap.Config.ARGB_8888);

                                Bitmap back;
                                // A loaded background is used as is; otherwise the frame's own
                                // blurred copy serves as background.
                                if (BackgroundUtil.getBackground() != null) {
                                    back = BackgroundUtil.getBackground();
                                } else {
                                    back = personBitmap;
                                }
                                int backWidth = back.getWidth();
                                int backHeight = back.getHeight();
                                Bitmap tempBitmap = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(tempBitmap);
                                canvas.setDrawFilter(mDrawFilter);
                                //处理背景，并贴在personMaskBitmap上
                                if (back == personBitmap) {
                                    // Radius 20 lies within the 0 to 25 range ScriptIntrinsicBlur
                                    // accepts; the blurred copy is recycled once drawn.
                                    Bitmap blur = blur(back, 20f);
                                    canvas.drawBitmap(blur, 0, 0, null);
                                    blur.recycle();
                                } else {
                                    Matrix backgroundMatrix = new Matrix();
                                    // Scales the background to the frame height and to a width of
                                    // inputHeight times the long-to-short ratio, then centres it:
                                    // for 480x640, ratio 1.333 gives scaleWidth 853 and a left
                                    // shift of 186.5 so the middle 480 columns show; for 640x480
                                    // scaleWidth is 640 and no shift occurs.
                                    float ratio = 1f * Math.max(inputWidth, inputHeight) / (1f * Math.min(inputWidth, inputHeight));
                                    //此时宽度是原本宽度的ratio倍
                                    int scaleWidth = (int) (ratio * inputHeight);
                                    float resetRatio = 1f * scaleWidth / backWidth;
                                    backgroundMatrix.postScale(resetRatio, 1f * inputHeight / backHeight);
                                    backgroundMatrix.postTranslate(-(scaleWidth - inputWidth) / 2f, 0);
                                    canvas.drawBitmap(back, backgroundMatrix, null);
                                }

                                //只保留背景，不保留人体
                                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                                Matrix maskMatrix = new Matrix();
                                // Stretches the raw-size mask to the frame, e.g. a 256x256 mask
                                // onto 640x480 scales by 2.5 and 1.875.
                                maskMatrix.postScale(1f * inputWidth / maskWidth, 1f * inputHeight / maskHeight);
                                canvas.drawBitmap(maskBitmap, maskMatrix, mPaint);

                                synchronized (bitmapLock) {
                                    // Skipped once stop() has recycled the bitmap.
                                    if (!personMaskBitmap.isRecycled()) {
                                        Canvas canvas1 = new Canvas(personMaskBitmap);
                                        //与本地视图保持一致（从外部视角看，镜像前置摄像头时图像正常，其他不变）
                                        // 镜像翻转
                                        canvas1.scale(-1f, 1f, 1f * inputWidth / 2, 1f * inputHeight / 2);
                                        canvas1.setDrawFilter(mDrawFilter);
                                        canvas1.drawBitmap(personBitmap, 0, 0, null);
                                        //将 新的背景bitmap 贴上去
                                        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                                        // SRC_OVER lays the background over the person frame,
                                        // which shows through the holes cut by DST_OUT.
                                        canvas1.drawBitmap(tempBitmap, 0, 0, mPaint);
                                    }
                                }

                                // These bitmaps belong to this job alone; personMaskBitmap stays
                                // as the shared upload source.
                                tempBitmap.recycle();
                                maskBitmap.recycle();
                                personBitmap.recycle();

                                // Upload and conversion need the helper thread's GL context, so
                                // they are posted there.
                                mSurfaceTextureHelper.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        VideoFrame.I420Buffer i420;
                                        synchronized (bitmapLock) {
                                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
                                            // Nearest filtering without mipmaps keeps the texture
                                            // complete for sampling after texImage2D.
                                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                                            if (!personMaskBitmap.isRecycled()) {
                                                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, personMaskBitmap, 0);
                                            }

                                            // Converted inside the lock so initialize() cannot
                                            // release this buffer mid-conversion.
                                            i420 = yuvConverter.convert(buffer);
                                        }
                                        // Emitted with the capture timestamp and rotation 180; the
                                        // local reference is released after the sink has it.
                                        VideoFrame finalFrame = new VideoFrame(i420, 180, timestampNs);
                                        if (mVideoSink != null) {
                                            mVideoSink.onFrame(finalFrame);
                                        }
                                        finalFrame.release();
                                    }
                                });
                            }
                        }
                    });

        }
    }

    /**
     * 高斯模糊
     *
     * @param bitmap 需要模糊的图片
     * @param radius 模糊半径
     */
    private Bitmap blur(Bitmap bitmap, float radius) {
        // A RenderScript context is created per call; stop() releases all contexts on API 23 and
        // up.
        RenderScript renderScript = RenderScript.create(ContextManager.getContext());
        Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation output = Allocation.createFromBitmap(renderScript, tempBitmap);
        // U8_4 matches the ARGB_8888 input and output bitmaps.
        ScriptIntrinsicBlur scriptBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        scriptBlur.setRadius(radius);
        scriptBlur.setInput(input);
        scriptBlur.forEach(output);
        output.copyTo(tempBitmap);
        return tempBitmap;
    }


    /**
     * Reads maskWidth*maskHeight floats, one per pixel, into alpha only: above 0.8 fully opaque,
     * above 0.5 alpha confidence*182 (0.7 gives 127, so alpha jumps from about 145 to 255 at 0.8),
     * otherwise the default 0, transparent.
     */
    private int[] maskColorsFromByteBuffer(ByteBuffer byteBuffer, int maskWidth, int maskHeight) {
        int[] colors = new int[maskWidth * maskHeight];
        for (int i = 0; i < colors.length; i++) {
            float confidence = byteBuffer.getFloat();

            // 置信度高的区域完全不透明，中等置信度按比例半透明
            if (confidence > 0.8) {
                colors[i] = Color.argb(255, 0, 0, 0);
            } else if (confidence > 0.5) {
                colors[i] = Color.argb((int) (confidence * 182), 0, 0, 0);
            }
        }
        return colors;
    }


    /**
     * Only the first call releases anything.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (segmenter != null) {
            segmenter.close();
        }
        // releaseAllContexts exists from API 23 on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RenderScript.releaseAllContexts();
        }
        if (mSurfaceTextureHelper != null) {
            // Queued after the uploads already posted; dispose() lets posted work finish.
            mSurfaceTextureHelper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (buffer != null) {
                        buffer.release();
                    }
                    yuvConverter.release();
                    GLES20.glDeleteTextures(1, textureHandle, 0);
                }
            });
            mSurfaceTextureHelper.dispose();
        }
        // Recycling makes the composition and upload steps skip this bitmap through their
        // isRecycled checks.
        if (personMaskBitmap != null && !personMaskBitmap.isRecycled()) {
            personMaskBitmap.recycle();
        }
    }

    public boolean isCapturerStopped() {
        return isCapturerStopped;
    }
}
