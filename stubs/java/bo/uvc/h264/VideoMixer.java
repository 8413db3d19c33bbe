// Stand-in for the vendor UVC/H.264 library's video mixer (a native vendor library, not served). It
// keeps its inputs, texts, icon layer and running state, and crops YUV 4:2:0 frames for real, but it
// composes and delivers no mixed frames: there is no native mixer here.
package bo.uvc.h264;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoMixer {
    private final int fps;
    private final VideoMixerWatcher watcher;
    private final Map<String, VideoInput> inputs = new LinkedHashMap<>();
    private final Map<String, VideoText> texts = new LinkedHashMap<>();
    private int width;
    private int height;
    private Typeface font;
    private Bitmap layer;
    private boolean layerOnTop;
    private boolean running;

    public VideoMixer(int width, int height, int fps, VideoMixerWatcher watcher) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.watcher = watcher;
    }

    /**
     * Loads the font texts are drawn with; returns false (keeping the default font) when the asset
     * cannot be read.
     */
    public synchronized boolean loadFont(AssetManager assets, String path) {
        try {
            font = Typeface.createFromAsset(assets, path);
            return true;
        } catch (RuntimeException e) {
            font = null;
            return false;
        }
    }

    public synchronized Typeface getFont() {
        return font;
    }

    public synchronized void addText(VideoText text) {
        texts.put(text.getName(), text);
    }

    public synchronized void removeText(String name) {
        texts.remove(name);
    }

    public synchronized List<VideoText> getTexts() {
        return new ArrayList<>(texts.values());
    }

    /**
     * Sets the icon layer drawn over the picture; null removes it.
     */
    public synchronized void updateLayer(Bitmap bitmap, boolean onTop) {
        this.layer = bitmap;
        this.layerOnTop = onTop;
    }

    public synchronized Bitmap getLayer() {
        return layer;
    }

    public synchronized void addInput(VideoInput input) {
        inputs.put(input.getName(), input);
    }

    public synchronized VideoInput getInput(String name) {
        return inputs.get(name);
    }

    /**
     * Drops the frames held by every input; the inputs stay.
     */
    public synchronized void resetInput() {
        for (VideoInput input : inputs.values()) {
            input.clearData();
        }
    }

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
    }

    public synchronized boolean isRuning() {
        return running;
    }

    public synchronized void updateSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    /**
     * Copies the dstWidth x dstHeight window at (x, y) of a semi-planar YUV 4:2:0 frame (NV21 or
     * NV12: a Y plane, then one interleaved chroma plane at half height) into dst, laid out the same
     * way. The window is moved to even coordinates and clipped to the source; dst must hold
     * dstWidth * dstHeight * 3 / 2 bytes.
     */
    public void crop(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight, int x, int y) {
        x &= ~1;
        y &= ~1;
        int copyWidth = Math.min(dstWidth, srcWidth - x) & ~1;
        int copyHeight = Math.min(dstHeight, srcHeight - y) & ~1;
        if (copyWidth <= 0 || copyHeight <= 0) {
            return;
        }
        for (int row = 0; row < copyHeight; row++) {
            System.arraycopy(src, (y + row) * srcWidth + x, dst, row * dstWidth, copyWidth);
        }
        int srcChroma = srcWidth * srcHeight;
        int dstChroma = dstWidth * dstHeight;
        for (int row = 0; row < copyHeight / 2; row++) {
            System.arraycopy(src, srcChroma + (y / 2 + row) * srcWidth + x,
                    dst, dstChroma + row * dstWidth, copyWidth);
        }
    }
}
