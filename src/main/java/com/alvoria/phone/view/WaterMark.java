/*
 * Overlays a repeated, tilted text pattern on an activity's content frame or on any given
 * ViewGroup. One shared instance holds text, color, size and rotation set through chainable
 * setters. Each show call copies these values into a new WatermarkDrawable and sets it as the
 * background of a full-size FrameLayout tagged "watermark". It then removes any view found by that
 * tag in the target and adds the new layer as the last child, so it draws above the existing
 * content. Setting values after show leaves an overlay already shown unchanged, because the values
 * were copied.
 */
package com.alvoria.phone.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.util.DensityUtil;
import com.alvoria.phone.utils.LogUtil;
import com.mideto.base.ContextManager;

public class WaterMark {

    private static WaterMark sInstance;

    /**
     * Marks the overlay layer so a later show call can find the earlier one and remove it before
     * adding another.
     */
    private static final String TAG_WATERMARK = "watermark";

    private int mTextColor = 0xAEF0F0F0;
    private String mText = "";
    private float mTextSize = 16f;
    private float mRotation = -25;

    private WaterMark() {
    }

    public static WaterMark getInstance() {
        if (sInstance == null) {
            synchronized (WaterMark.class) {
                sInstance = new WaterMark();
            }
        }
        return sInstance;
    }

    public WaterMark setText(String text) {
        mText = text;
        return sInstance;
    }

    public WaterMark setTextColor(int color) {
        mTextColor = color;
        return sInstance;
    }

    public WaterMark setTextSize(float size) {
        mTextSize = size;
        return sInstance;
    }

    public WaterMark setRotation(float rotation) {
        mRotation = rotation;
        return sInstance;
    }

    /**
     * Uses the text last given to setText; until then mText is an empty string, and draw returns
     * without drawing anything.
     */
    public void show(Activity activity) {
        show(activity, mText);
    }

    public void show(ViewGroup container) {
        show(container, mText);
    }

    public void show(Activity activity, String waterMarkText) {
        WatermarkDrawable drawable = new WatermarkDrawable();
        drawable.mText = waterMarkText;
        drawable.mTextColor = mTextColor;
        drawable.mTextSize = mTextSize;
        drawable.mRotation = mRotation;
        // The content frame is the parent of the activity's own layout, so adding the overlay
        // there puts it over the whole layout.
        ViewGroup decorView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        FrameLayout contentView = new FrameLayout(activity);
        contentView.setTag(TAG_WATERMARK);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        contentView.setBackground(drawable);
        View tmpView = decorView.findViewWithTag(TAG_WATERMARK);
        if (tmpView != null) { // 如果已经添加了水印，就先移除
            decorView.removeView(tmpView);
        }
        decorView.addView(contentView);
    }

    public void show(ViewGroup container, String waterMarkText) {
        WatermarkDrawable drawable = new WatermarkDrawable();
        drawable.mText = waterMarkText;
        drawable.mTextColor = mTextColor;
        drawable.mTextSize = mTextSize;
        drawable.mRotation = mRotation;
        LogUtil.d("devtag", "显示水印0");
        FrameLayout contentView = new FrameLayout(container.getContext());
        contentView.setTag(TAG_WATERMARK);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        contentView.setBackground(drawable);
        View tmpView = container.findViewWithTag(TAG_WATERMARK);
        if (tmpView != null) { // 如果已经添加了水印，就先移除
            container.removeView(tmpView);
        }
        container.addView(contentView);
        LogUtil.d("devtag", "显示水印");
    }

    private static class WatermarkDrawable extends Drawable {

        private final Paint mPaint = new Paint();
        private String mText;
        private int mTextColor;
        private float mTextSize;
        private float mRotation;

        @Override
        public void draw(@NonNull Canvas canvas) {

            // Right and bottom serve as width and height, which holds because a view places its
            // background with bounds starting at the origin.
            int bgWidth = getBounds().right;
            int bgHeight = getBounds().bottom;

            // The diagonal is long enough to cover the area once the canvas is rotated. For
            // example, a 300x400 view gives maxLine 500, so rows are drawn every 50 px from y=50
            // to y=500.
            int maxLine = (int) Math.sqrt(bgWidth * bgWidth + bgHeight * bgHeight);

            mPaint.setColor(mTextColor);
            // mTextSize is taken as sp and converted to pixels, so the text follows the user's
            // font scale.
            mPaint.setTextSize(DensityUtil.sp2px(ContextManager.getContext(), mTextSize));

            // 开启抗锯齿
            mPaint.setAntiAlias(true);

            float textWidth = mPaint.measureText(mText);

            // 绘制背景颜色
            canvas.drawColor(Color.TRANSPARENT);
            // 绘制梅花点的背景
            canvas.save();
            canvas.rotate(mRotation);
            // zero text width or row step would never advance the loops
            if (textWidth <= 0 || maxLine / 10 <= 0) {
                canvas.restore();
                return;
            }
            int y = maxLine / 10;
            int mod = 0;
            while (y <= maxLine) {
                // Odd rows start one text width further right than even rows, and copies repeat
                // every two text widths. This leaves a gap one text wide and a staggered pattern.
                // Starting at -bgWidth covers the strip that the rotation swings into view on the
                // left.
                float x = -bgWidth + (mod++ % 2) * textWidth;
                while (x < bgWidth) {
                    canvas.drawText(mText, x, y, mPaint);
                    x += 2 * textWidth;
                }
                y += maxLine / 10;
            }

            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Most pixels stay transparent apart from the text, so the drawable reports itself as
            // translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
