/*
 * Clips the drawing of a LinearLayout's children to a rounded rectangle that covers the whole
 * view. The radius comes from XML, stays 0 with the code-only constructor, and setRadius changes
 * it and redraws.
 */
package com.alvoria.phone.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alvoria.phone.R;

/**
 * 限制 LinearLayout 中的背景形状
 */
public class RoundCornerLinearLayout extends LinearLayout {

    private float mRadius = 0f; // 圆角矩形的半径

    public RoundCornerLinearLayout(Context context) {
        super(context);
    }

    public RoundCornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundCornerLinearLayout);
        // Index 0 is the first attribute of the RoundCornerLinearLayout styleable; the fallback of
        // 5 is in pixels, as getDimension returns pixels.
        mRadius = a.getDimension(0, 5);
        a.recycle();
    }

    public RoundCornerLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundCornerLinearLayout);
        mRadius = a.getDimension(0, 5);
        a.recycle();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is rebuilt on each draw so it always matches the current size. The clip covers
        // only the children, because the layout's own background is drawn before dispatchDraw.
        Path path = new Path();
        RectF rectF = new RectF();
        rectF.set(0, 0, getWidth(), getHeight());
        path.addRoundRect(rectF, mRadius, mRadius, Path.Direction.CW);
        canvas.clipPath(path); // 将画布剪切为圆角矩形状,超出部分不会绘制
        super.dispatchDraw(canvas);
    }

}
