/*
 * start saves the current text, clears it and runs an endlessly repeating 900 ms animator from 0
 * to 360 degrees, whose updates store the angle and redraw. While that animator exists, onDraw
 * draws a 270 degree arc starting at the stored angle. complete cancels it, drops the reference
 * and puts the saved text back. Each call does nothing when the button is already in the state it
 * would produce.
 */
package com.alvoria.phone.view.loadingbutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that can show a spinner in place of its text: start() begins the spinner, complete()
 * ends it and shows the text again.
 */
public class LoadingButton extends AppCompatButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator spinner;
    private float angle;
    /**
     * Holds the label while the spinner hides it; complete puts it back.
     */
    private CharSequence savedText;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        // Defaults to the platform button style so it looks like an ordinary button.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void start() {
        // Without this guard a second start would overwrite savedText with the empty text.
        if (spinner != null) {
            return;
        }
        savedText = getText();
        setText("");
        spinner = ValueAnimator.ofFloat(0, 360).setDuration(900);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(a -> {
            angle = (float) a.getAnimatedValue();
            invalidate();
        });
        spinner.start();
    }

    /**
     * Stops the spinner and restores the text; success is reported by the caller's own UI.
     */
    public void complete(boolean success) {
        if (spinner == null) {
            return;
        }
        spinner.cancel();
        // A null spinner is what onDraw checks to stop drawing the arc.
        spinner = null;
        setText(savedText);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spinner != null) {
            // Stops the update callbacks from invalidating a detached view.
            spinner.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (spinner == null) {
            return;
        }
        // The arc's radius is a quarter of the smaller side, e.g. a 200 x 48 button gets r 12, a
        // 24 px box in the middle.
        float r = Math.min(getWidth(), getHeight()) / 4f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        // The arc takes the current text colour, so it matches the label it replaces.
        paint.setColor(getCurrentTextColor());
        canvas.drawArc(oval, angle, 270, false, paint);
    }
}
