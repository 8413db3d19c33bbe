package com.alvoria.phone.view.luckyview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvoria.phone.view.TextDrawable;
import com.alvoria.phone.view.luckyview.listener.RotateListener;

/**
 * A prize wheel of SECTORS sectors (odd ones win a prize, even ones do not) under a pointer at the
 * top, with a "go" button in the middle. A tap on the button, while this view is clickable, calls
 * rotateBefore; startRotate(position) then spins the wheel several turns to stop with sector
 * position under the pointer, reporting rotating(...) on each frame and rotateEnd(position, label).
 */
public class LuckyWheelView extends FrameLayout {
    public static final String[] SECTORS = {"谢谢参与", "奖品", "谢谢参与", "奖品", "谢谢参与", "奖品"};
    private static final float SWEEP = 360f / SECTORS.length;
    private final WheelView wheel;
    private final ImageView goImg;
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pointer = new Path();
    private RotateListener rotateListener;
    private ValueAnimator animator;

    public LuckyWheelView(Context context) {
        this(context, null);
    }

    public LuckyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setWillNotDraw(false);
        wheel = new WheelView(context);
        addView(wheel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int goSize = Math.round(72 * getResources().getDisplayMetrics().density);
        goImg = new ImageView(context);
        goImg.setImageDrawable(TextDrawable.builder().beginConfig().textColor(Color.WHITE).bold().endConfig()
                .buildRoundRect("GO", Color.parseColor("#FF5252"), Color.parseColor("#FF9800"), goSize));
        addView(goImg, new LayoutParams(goSize, goSize, Gravity.CENTER));
        goImg.setOnClickListener(v -> {
            if (isClickable() && rotateListener != null && (animator == null || !animator.isRunning())) {
                rotateListener.rotateBefore(goImg);
            }
        });
        pointerPaint.setColor(Color.parseColor("#FF5252"));
    }

    public void setRotateListener(RotateListener listener) {
        this.rotateListener = listener;
    }

    /**
     * Spins to the sector at position (0-based, clockwise from the top).
     */
    public void startRotate(final int position) {
        final int index = ((position % SECTORS.length) + SECTORS.length) % SECTORS.length;
        float from = wheel.getRotation() % 360f;
        // Sector i is centred at i * SWEEP + SWEEP / 2 clockwise from the top; turning the wheel
        // back by that angle brings it under the pointer.
        float to = 360f * 6 + (360f - (index * SWEEP + SWEEP / 2));
        animator = ValueAnimator.ofFloat(from, to).setDuration(4000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            wheel.setRotation((float) a.getAnimatedValue());
            if (rotateListener != null) {
                rotateListener.rotating(a);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (rotateListener != null) {
                    rotateListener.rotateEnd(index, SECTORS[index]);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float cx = getWidth() / 2f, size = Math.min(getWidth(), getHeight()) / 14f;
        float top = (getHeight() - Math.min(getWidth(), getHeight())) / 2f;
        pointer.reset();
        pointer.moveTo(cx - size / 2, top);
        pointer.lineTo(cx + size / 2, top);
        pointer.lineTo(cx, top + size);
        pointer.close();
        canvas.drawPath(pointer, pointerPaint);
    }

    /** The sectors with their labels, drawn clockwise from the top. */
    private static class WheelView extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        WheelView(Context context) {
            super(context);
            text.setColor(Color.parseColor("#D84315"));
            text.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = Math.min(getWidth(), getHeight()) / 2f;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            oval.set(cx - r, cy - r, cx + r, cy + r);
            text.setTextSize(r / 7);
            for (int i = 0; i < SECTORS.length; i++) {
                fill.setColor(i % 2 == 0 ? Color.parseColor("#FFF3E0") : Color.parseColor("#FFCC80"));
                canvas.drawArc(oval, -90 + i * SWEEP, SWEEP, true, fill);
                canvas.save();
                canvas.rotate(i * SWEEP + SWEEP / 2, cx, cy);
                canvas.drawText(SECTORS[i], cx, cy - r * 0.65f, text);
                canvas.restore();
            }
        }
    }
}
