package com.alvoria.phone.view.gestureviewbinder;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pinch-zoom (1x to 4x) and drag for a view inside a group: the view is scaled about its centre
 * and, once zoomed, can be dragged no further than its scaled edges allow. Taps still reach the
 * view's own click listener. With setFullGroup(true) the view is taken to fill the group.
 */
public class GestureViewBinder {
    private static final float MAX_SCALE = 4f;
    private final ViewGroup group;
    private final View target;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector moveDetector;
    private float scale = 1f;
    private boolean fullGroup;

    public static GestureViewBinder bind(Context context, ViewGroup group, View target) {
        return new GestureViewBinder(context, group, target);
    }

    private GestureViewBinder(Context context, ViewGroup group, View target) {
        this.group = group;
        this.target = target;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                target.setScaleX(scale);
                target.setScaleY(scale);
                moveBy(0, 0);
                return true;
            }
        });
        moveDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale > 1f) {
                    moveBy(-distanceX, -distanceY);
                }
                return scale > 1f;
            }
        });
        target.setOnTouchListener((v, event) -> {
            MotionEvent parentEvent = MotionEvent.obtain(event);
            parentEvent.transform(v.getMatrix());
            scaleDetector.onTouchEvent(parentEvent);
            if (!scaleDetector.isInProgress()) {
                moveDetector.onTouchEvent(parentEvent);
            }
            parentEvent.recycle();
            return event.getPointerCount() > 1 || scaleDetector.isInProgress();
        });
    }

    public void setFullGroup(boolean fullGroup) {
        this.fullGroup = fullGroup;
    }

    /** Back to 1x, centred. */
    public void resetView() {
        scale = 1f;
        target.setScaleX(1f);
        target.setScaleY(1f);
        target.setTranslationX(0);
        target.setTranslationY(0);
    }

    private void moveBy(float dx, float dy) {
        int width = fullGroup ? group.getWidth() : target.getWidth();
        int height = fullGroup ? group.getHeight() : target.getHeight();
        // The scaled view may slide until its edge reaches the edge of its unscaled frame.
        float maxX = width * (scale - 1f) / 2f;
        float maxY = height * (scale - 1f) / 2f;
        target.setTranslationX(Math.max(-maxX, Math.min(maxX, target.getTranslationX() + dx)));
        target.setTranslationY(Math.max(-maxY, Math.min(maxY, target.getTranslationY() + dy)));
    }
}
