/*
 * Shows WebRTC video frames like its parent renderer and also keeps a WaterMarkView, a grid of
 * rotated text labels, which showWaterMark places as a sibling in the parent ConstraintLayout.
 * Each watermark setting is stored here and forwarded to that view, which rebuilds its grid with
 * the new values on its next layout. onFrame and onConfigurationChanged both feed
 * updateWaterMarkSize, which resizes the overlay from the last frame's size and rotation and the
 * current display size. initData has to run before initWaterView, because the view is seeded from
 * these fields.
 */
package org.webrtc;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mideto.base.log.LogManager;

import java.util.Locale;

/**
 * desc   : 带有水印功能的视频显示view
 */
public class SurfaceViewRendererWithWaterMark extends SurfaceViewRenderer {

    private static final String TAG = "SurfaceViewRendererWithWaterMark";

    /**
     * Null until setWaterMarkContent is called, so the grid starts with empty labels.
     */
    private String waterMarkContent;
    private float waterMarkTextSize;
    private int waterMarkColor;
    private int rotateAngle;

    private int rows;
    private int columns;
    /**
     * Rotated size and rotation of the last frame handled; all start at 0, so the first frame with
     * a nonzero size always counts as a change.
     */
    private int lastWidth;
    private int lastHeight;
    private int lastRotation;
    private int screenWidth;
    private int screenHeight;

    private WaterMarkView waterMarkView;
    /**
     * When false, updateWaterMarkSize gives the overlay the full display size whatever the shape
     * of the video.
     */
    private boolean onlyCoverContent;
    private WindowManager windowManager;

    public SurfaceViewRendererWithWaterMark(Context context) {
        super(context);
        initData();
        initWaterView();
    }

    public SurfaceViewRendererWithWaterMark(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
        initWaterView();
    }

    private void initData() {
        // Defaults that initWaterView copies into the overlay; the color is parsed from an ARGB
        // hex string and the angle is in degrees.
        waterMarkTextSize = 10;
        waterMarkColor = Color.parseColor("#4DCDCDCD");
        rotateAngle = -20;
        rows = 3;
        columns = 4;
    }

    private void initWaterView() {
        // Kept for the display size queries in getScreenWidth and getScreenHeight.
        windowManager  = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        waterMarkView = new WaterMarkView(getContext());
        waterMarkView.setWaterMarkContent(waterMarkContent);
        waterMarkView.setWaterMarkTextSize(waterMarkTextSize);
        waterMarkView.setWaterMarkColor(waterMarkColor);
        waterMarkView.setRotateAngle(rotateAngle);
        waterMarkView.setColumns(columns);
        waterMarkView.setRows(rows);
        // Not clickable, so touches on the overlay are not consumed by it.
        waterMarkView.setClickable(false);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // The frame is drawn first; the overlay is resized only when the rotated size or rotation
        // differs from the last frame, so a steady stream skips the display queries and layout
        // edits.
        super.onFrame(frame);
        if (lastWidth != frame.getRotatedWidth() || lastHeight != frame.getRotatedHeight() || lastRotation != frame.getRotation()) {
            lastWidth = frame.getRotatedWidth();
            lastHeight = frame.getRotatedHeight();
            lastRotation = frame.getRotation();
            // Stored alongside the frame values, though onConfigurationChanged reads the display
            // size fresh rather than from these fields.
            screenWidth = getScreenWidth();
            screenHeight = getScreenHeight();
            LogManager.d(TAG, "onFrame Size Changed");
            updateWaterMarkSize(lastWidth, lastHeight, lastRotation, screenWidth, screenHeight);
        }
    }

    /**
     * Edits the overlay's existing layout params in place and does nothing while they are null,
     * which is the case before showWaterMark has attached the view. When onlyCoverContent is off,
     * or the video and display have the same orientation, the full display size is used; otherwise
     * the video is fitted along the display's short side and the other side follows the video's
     * aspect ratio. Example: a 1280x720 frame on a 1080x1920 portrait display gives width 1080 and
     * height 1080*720/1280 = 607 after integer division.
     */
    private void updateWaterMarkSize(int width, int height, int rotation, int screenWidth, int screenHeight) {
        LogManager.d(TAG, String.format(Locale.ENGLISH, "updateWaterMarkSize width=%d, height=%d, rotation=%d, getWidth=%d, getHeight=%d",
                        width, height, rotation, screenWidth, screenHeight));
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) waterMarkView.getLayoutParams();
        if(layoutParams!=null) {
            boolean landVideo = width > height ? true : false;
            boolean landScreen = screenWidth > screenHeight ? true : false;
            if (!onlyCoverContent) {
                layoutParams.width = screenWidth;
                layoutParams.height = screenHeight;
            } else if (landVideo) {
                if (landScreen) {
                    layoutParams.width = screenWidth;
                    layoutParams.height = screenHeight;
                } else {
                    layoutParams.width = screenWidth;
                    layoutParams.height = ((screenWidth * height) / width);
                }
            } else {
                if (landScreen) {
                    // Portrait video on a landscape display: 720x1280 on 1920x1080 gives width
                    // 720*1080/1280 = 607 and height 1080.
                    layoutParams.width = ((width * screenHeight) / height);
                    layoutParams.height = screenHeight;
                } else {
                    layoutParams.width = screenWidth;
                    layoutParams.height = screenHeight;
                }
            }
            LogManager.d(TAG, String.format(Locale.ENGLISH, "updateWaterMarkSize change layout params, landVideo: %b, landScreen: %b, width: %d, height: %d",
                    landVideo, landScreen, layoutParams.width, layoutParams.height));
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes with the stored frame values but a freshly read display size, because a
        // rotation changes the display dimensions even when the frames do not change.
        updateWaterMarkSize(lastWidth, lastHeight, lastRotation, getScreenWidth(), getScreenHeight());
    }

    /**
     * Display.getSize reports the current display size in pixels, which follows the orientation;
     * both getters query it again on each call.
     */
    private int getScreenWidth() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    private int getScreenHeight() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * The parent must be a ConstraintLayout. The view is removed and added again so that only one
     * copy is attached and it sits last among the siblings, drawn above the video. The four
     * constraints use 0, the parent id, to pin all edges to the parent. The size starts as the
     * full display until the next frame or configuration change resizes it.
     */
    public void showWaterMark(boolean enable) {
        if (enable) {
            ((ViewGroup)getParent()).removeView(waterMarkView);
            ((ViewGroup)getParent()).addView(waterMarkView);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)waterMarkView.getLayoutParams();
            layoutParams.startToStart = 0;
            layoutParams.endToEnd = 0;
            layoutParams.topToTop = 0;
            layoutParams.bottomToBottom = 0;
            layoutParams.width = getScreenWidth();
            layoutParams.height = getScreenHeight();
            waterMarkView.setLayoutParams(layoutParams);
        } else {
            ((ViewGroup)getParent()).removeView(waterMarkView);
        }
    }

    public String getWaterMarkContent() {
        return waterMarkContent;
    }

    /**
     * Each setter stores the value and forwards it to the overlay, which rebuilds its grid with it
     * on its next layout pass.
     */
    public void setWaterMarkContent(String waterMarkContent) {
        this.waterMarkContent = waterMarkContent;
        waterMarkView.setWaterMarkContent(waterMarkContent);
    }

    public float getWaterMarkTextSize() {
        return waterMarkTextSize;
    }

    public void setWaterMarkTextSize(float waterMarkTextSize) {
        this.waterMarkTextSize = waterMarkTextSize;
        waterMarkView.setWaterMarkTextSize(waterMarkTextSize);
    }

    public int getWaterMarkColor() {
        return waterMarkColor;
    }

    public void setWaterMarkColor(int waterMarkColor) {
        this.waterMarkColor = waterMarkColor;
        waterMarkView.setWaterMarkColor(waterMarkColor);
    }

    public int getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
        waterMarkView.setRotateAngle(rotateAngle);
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
        waterMarkView.setRows(rows);
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
        waterMarkView.setColumns(columns);
    }
}
