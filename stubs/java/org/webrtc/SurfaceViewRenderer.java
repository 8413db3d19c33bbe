// Stand-in for the WebRTC media engine (native, cannot run on the JVM): a video view that draws a plain
// dark placeholder where video would be, and keeps the settings and frame size it is given.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    /** Colour shown in place of video. */
    public static final int PLACEHOLDER_COLOR = 0xFF1E1E1E;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new ConcurrentHashMap<>();
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean mirror;
    private boolean paused;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private boolean firstFrameRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** events may be null. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        rendererEvents = events;
        initialized = true;
        firstFrameRendered = false;
    }

    /** Forgets the frame and listeners; init may be called again afterwards. */
    public void release() {
        initialized = false;
        rendererEvents = null;
        frameListeners.clear();
        clearImage();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    /** No scaler here: the placeholder is drawn at the view's size. */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    /** The placeholder fills the whole view whatever the scaling type. */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setScalingType(RendererCommon.ScalingType matchOrientation,
                               RendererCommon.ScalingType mismatchOrientation) {
    }

    /** Frames are dropped until disableFpsReduction(). */
    public void pauseVideo() {
        paused = true;
    }

    public void disableFpsReduction() {
        paused = false;
    }

    /** Forgets the last frame; the placeholder stays. */
    public void clearImage() {
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
        firstFrameRendered = false;
        postInvalidate();
    }

    /**
     * The listener gets one picture of what this view shows (the placeholder, at the last frame's size
     * or else the view's size, times scale) on the main thread, then is removed.
     */
    public void addFrameListener(final EglRenderer.FrameListener listener, float scale) {
        frameListeners.put(listener, scale);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Float listenerScale = frameListeners.remove(listener);
                if (listenerScale != null) {
                    listener.onFrame(snapshot(listenerScale));
                }
            }
        });
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        frameListeners.remove(listener);
    }

    private Bitmap snapshot(float scale) {
        int width = frameWidth > 0 ? frameWidth : getWidth();
        int height = frameHeight > 0 ? frameHeight : getHeight();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PLACEHOLDER_COLOR);
        return bitmap;
    }

    /** Records the frame's size and tells the renderer events; the frame is not drawn. */
    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized || paused) {
            return;
        }
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        RendererCommon.RendererEvents events = rendererEvents;
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (events != null) {
                events.onFirstFrameRendered();
            }
        }
        if (width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = width;
            frameHeight = height;
            frameRotation = frame.getRotation();
            if (events != null) {
                events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(),
                        frameRotation);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawColor(PLACEHOLDER_COLOR);
    }
}
