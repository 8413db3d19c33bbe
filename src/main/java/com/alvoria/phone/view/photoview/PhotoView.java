/*
 * Shows an image through drawMatrix, which is baseMatrix (the drawable fitted and centred in the
 * view) followed by userMatrix (the gestures). baseMatrix is recomputed, and userMatrix cleared,
 * whenever the drawable or the view size changes. Once zooming is enabled, each touch goes first
 * to the scale detector and then to the scroll and double-tap detector, but only while no pinch is
 * in progress. Two-finger rotation is computed directly from the pointer positions. Until enable()
 * is called, touches get the plain ImageView handling.
 */
package com.alvoria.phone.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its picture to the view and, once enable()d, lets the user pinch-zoom it
 * (1x to 5x), drag it and double-tap between 1x and 2.5x; enableRotate() adds two-finger rotation.
 */
public class PhotoView extends AppCompatImageView {
    /**
     * Upper bound on the user scale; the lower bound of 1 is enforced in onScale.
     */
    private static final float MAX_SCALE = 5f;
    private final Matrix baseMatrix = new Matrix();
    /**
     * Gesture transform in view coordinates, applied after baseMatrix, so a scale of 1 means the
     * fitted size.
     */
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch buffer reused by currentScale() so touch events allocate nothing.
     */
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private boolean zoomEnabled;
    private boolean rotateEnabled;
    /**
     * NaN means no previous two-finger angle, so the first move only records a baseline and does
     * not rotate.
     */
    private float lastAngle = Float.NaN;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is required for setImageMatrix to take effect.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                // Clamps the step so the resulting scale stays within 1 to 5. For example, at
                // scale 4 a factor of 1.5 would reach 6, so the factor becomes 5 / 4 = 1.25.
                // Scaling about the focus point keeps the content under the fingers in place.
                float factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are previous position minus current position, so they are negated
                // to make the image follow the finger. Panning has no bounds.
                userMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 threshold absorbs float drift. From about 1x it zooms to 2.5x around
                // the tap; otherwise it resets to identity, which also drops any pan and rotation
                // and overwrites the postScale just applied.
                float target = currentScale() > 1.01f ? 1f : 2.5f;
                float factor = target / currentScale();
                userMatrix.postScale(factor, factor, e.getX(), e.getY());
                if (target == 1f) {
                    userMatrix.reset();
                }
                apply();
                return true;
            }
        });
    }

    public void enable() {
        zoomEnabled = true;
    }

    public void enableRotate() {
        rotateEnabled = true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // This may run inside the superclass constructor, before field initializers, when
        // userMatrix is still null.
        if (userMatrix != null) {
            resetMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    private void resetMatrix() {
        userMatrix.reset();
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        // baseMatrix stays identity until there is a drawable with a positive intrinsic size and
        // the view has been laid out; a drawable without intrinsic size reports -1.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    private float currentScale() {
        userMatrix.getValues(values);
        // Taking the hypot of these two entries gives the scale even after rotation. For example,
        // scale 2 rotated 90° has MSCALE_X 0 and MSKEW_Y 2, giving 2.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    private void apply() {
        // Base first, then user, so gestures act in view coordinates on the already fitted image.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // Scroll and double-tap are skipped while pinching, so a pinch does not also pan the
        // image.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (rotateEnabled && event.getPointerCount() == 2 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // This is the angle of the line from pointer 0 to pointer 1. The change since the last
            // move rotates the image about the midpoint between the fingers.
            float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
            if (!Float.isNaN(lastAngle)) {
                userMatrix.postRotate(angle - lastAngle, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                apply();
            }
            lastAngle = angle;
        } else if (event.getPointerCount() != 2 || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            lastAngle = Float.NaN;
        }
        // Consuming every event keeps this view receiving the rest of the gesture.
        return true;
    }
}
