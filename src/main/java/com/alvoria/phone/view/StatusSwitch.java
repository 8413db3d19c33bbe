/*
 * Drives all drawing from one ValueAnimator at a time: attaching to a window starts an endless 0
 * to 360 spin while progress is -1, and startAnima replaces it with a 500 ms run of progress from
 * 0 to 1. onDraw uses progress to choose between the loading arc and the result mark, and reads
 * status on every frame to pick colour and shape, so setStatus should come before startAnima.
 * Detaching cancels the running animator; once a result has started, reattaching does not bring
 * the spinner back, since progress is no longer negative.
 */
package com.alvoria.phone.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A check item's state mark: a spinning arc while the check runs, then a circle drawn round with a
 * tick (success) or a cross (failure). setStatus picks the result; startAnima draws it, failAnima
 * draws a failure.
 */
public class StatusSwitch extends View {
    public enum Status {
        LoadSuccess, LoadFail
    }

    private static final int COLOR_LOADING = Color.parseColor("#BDBDBD");
    private static final int COLOR_SUCCESS = Color.parseColor("#4CAF50");
    private static final int COLOR_FAIL = Color.parseColor("#F44336");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * A null status is drawn as success, because onDraw only tests for LoadFail.
     */
    private Status status;
    /** 0..1 while the result mark is drawn; -1 while loading. */
    private float progress = -1;
    /**
     * Start angle in degrees of the loading arc, swept from 0 to 360 each second.
     */
    private float spin;
    private ValueAnimator animator;

    public StatusSwitch(Context context) {
        this(context, null);
    }

    public StatusSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A 3 dp stroke, converted to pixels with the screen density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void startAnima() {
        // Cancels any running spinner, and setting progress to 0 switches onDraw out of loading
        // mode at once.
        runAnimation(false, 0, 1, 500);
    }

    public void failAnima() {
        // Status is set before the run starts so even the first frame is drawn in the failure
        // colour.
        status = Status.LoadFail;
        startAnima();
    }

    private void runAnimation(boolean loading, float from, float to, long duration) {
        // Only one animator may run, or spin and progress would be written by two of them.
        if (animator != null) {
            animator.cancel();
        }
        // Set before the first update arrives so the next draw already uses the new mode.
        progress = loading ? -1 : 0;
        animator = ValueAnimator.ofFloat(from, to).setDuration(duration);
        if (loading) {
            // The spinner repeats until cancelled; the result run plays once.
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
        animator.addUpdateListener(a -> {
            if (loading) {
                spin = (float) a.getAnimatedValue();
            } else {
                progress = (float) a.getAnimatedValue();
            }
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (progress < 0 && (animator == null || !animator.isRunning())) {
            runAnimation(true, 0, 360, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = paint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // Subtracting the full stroke keeps the half stroke outside the radius inside the view: a
        // 48 px square with a 6 px stroke gives r 18, whose outer edge reaches 21 of 24.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f - stroke;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        if (progress < 0) {
            paint.setColor(COLOR_LOADING);
            // A fixed 270 degree arc whose start moves with spin, so the gap appears to rotate.
            canvas.drawArc(oval, spin, 270, false, paint);
            return;
        }
        boolean success = status != Status.LoadFail;
        paint.setColor(success ? COLOR_SUCCESS : COLOR_FAIL);
        // The circle fills in the first half of the run, starting at the top: progress 0.25 draws
        // 180 degrees and 0.5 the full circle.
        canvas.drawArc(oval, -90, 360 * Math.min(1f, progress * 2), false, paint);
        // The mark stays at 0 until the circle is complete, then rises to 1: progress 0.75 gives
        // mark 0.5.
        float mark = Math.max(0f, progress * 2 - 1);
        if (mark <= 0) {
            return;
        }
        if (success) {
            float x0 = cx - r * 0.45f, y0 = cy, x1 = cx - r * 0.1f, y1 = cy + r * 0.35f, x2 = cx + r * 0.45f, y2 = cy - r * 0.3f;
            // The tick draws as two legs in turn: mark 0.75 gives a full first leg and half of the
            // second.
            float first = Math.min(1f, mark * 2), second = Math.max(0f, mark * 2 - 1);
            canvas.drawLine(x0, y0, x0 + (x1 - x0) * first, y0 + (y1 - y0) * first, paint);
            if (second > 0) {
                canvas.drawLine(x1, y1, x1 + (x2 - x1) * second, y1 + (y2 - y1) * second, paint);
            }
        } else {
            // Both arms of the cross grow together from the centre, reaching a half length of 0.4
            // r at the end.
            float d = r * 0.4f * mark;
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
            canvas.drawLine(cx + d, cy - d, cx - d, cy + d, paint);
        }
    }
}
