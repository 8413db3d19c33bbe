/*
 * Image view that launches floating hearts into its parent. Each addLike adds a random heart image
 * to the parent, scales it in and out while moving it along a random cubic Bezier path from this
 * view's position upward and fading it, then removes it when the animation ends. init fills the
 * interpolator choices and the fixed 50 dp by 300 dp area that control points and the end height
 * are drawn from. The view must be attached to a ViewGroup parent before addLike is called.
 */
package com.alvoria.phone.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.alvoria.phone.R;
import api.util.DensityUtil;

import java.util.Random;

public class LikeView extends AppCompatImageView {

    private final Interpolator acc = new AccelerateInterpolator();
    private final Interpolator dec = new DecelerateInterpolator();
    private final Interpolator accdec = new AccelerateDecelerateInterpolator();
    /**
     * One of these three is picked at random for each heart's animation.
     */
    private Interpolator[] interpolators;
    private final Random random = new Random();
    private final int[] images = new int[]{R.mipmap.ic_heart_01, R.mipmap.ic_heart_02, R.mipmap.ic_heart_03};
    /**
     * Despite the names these are fixed sizes set in init, not the parent's measured size.
     */
    private int parentWidth;
    private int parentHeight;

    public LikeView(Context context) {
        super(context);
        init();
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init() {
        interpolators = new Interpolator[3];
        interpolators[0] = acc;
        interpolators[1] = dec;
        interpolators[2] = accdec;
        parentWidth = DensityUtil.dp2px(getContext(), 50.0F);
        parentHeight = DensityUtil.dp2px(getContext(), 300.0F);
    }

    /**
     * 添加爱心
     */
    public void addLike() {
        final ImageView img = new ImageView(getContext());
        img.setImageResource(images[random.nextInt(images.length)]);
        // Precondition: this view must be attached, and its parent must be a ViewGroup, or the
        // cast or addView fails.
        ViewGroup parent = (ViewGroup) getParent();
        // The heart is added with default layout params; its on-screen position comes only from
        // the setX/setY updates during the path animation.
        parent.addView(img);
        AnimatorSet set = getAnimator(img);
        set.start();
    }

    /**
     * 生成随机动画效果
     */
    private AnimatorSet getAnimator(final ImageView img) {
        AnimatorSet enter = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(img, "scaleX", 0.4f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(img, "scaleY", 0.4f, 1f);
        enter.setDuration(500);
        enter.playTogether(scaleX, scaleY);
        AnimatorSet exit = new AnimatorSet();
        ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(img, "scaleX", 1f, 0.4f);
        ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(img, "scaleY", 1f, 0.4f);
        exit.setDuration(500);
        exit.playTogether(scaleX1, scaleY1);
        //组合动画
        AnimatorSet scaleSet = new AnimatorSet();
        // AnimatorSet.setDuration applies to each child, so enter and exit each run 1000 ms
        // instead of their own 500 ms, making the scale phase span the 2000 ms of the path.
        scaleSet.setDuration(1000);
        //按次序播放动画
        scaleSet.playSequentially(enter, exit);
        ValueAnimator bezierValueAnimator = getBezierAnimator(img);
        AnimatorSet finalSet = new AnimatorSet();
        finalSet.playTogether(scaleSet, bezierValueAnimator);
        // The interpolator set on the outer set is applied to every child, so scale and path share
        // the same easing.
        finalSet.setInterpolator(interpolators[random.nextInt(3)]);
        finalSet.setTarget(img);
        finalSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Removing the heart at the end keeps the parent from accumulating finished
                // images.
                ViewGroup parent = (ViewGroup) img.getParent();
                parent.removeView(img);
            }
        });
        return finalSet;
    }

    /**
     * Cubic Bezier evaluator with two fixed control points; fraction 0 yields the start point and
     * 1 the end point, e.g. at 0.5 the weights are 0.125, 0.375, 0.375 and 0.125. A new PointF is
     * returned on every call.
     */
    static class BezierEvaluator implements TypeEvaluator<PointF> {

        private PointF pointF1;
        private PointF pointF2;

        public BezierEvaluator(PointF pointF1, PointF pointF2) {
            this.pointF1 = pointF1;
            this.pointF2 = pointF2;
        }

        @Override
        public PointF evaluate(float fraction, PointF startValue, PointF endValue) {
            //三阶贝塞尔曲线
            PointF pointF = new PointF();
            pointF.x = startValue.x * (1 - fraction) * (1 - fraction) * (1 - fraction)
                    + 3 * pointF1.x * fraction * (1 - fraction) * (1 - fraction)
                    + 3 * pointF2.x * fraction * fraction * (1 - fraction)
                    + endValue.x * fraction * fraction * fraction;
            pointF.y = startValue.y * (1 - fraction) * (1 - fraction) * (1 - fraction)
                    + 3 * pointF1.y * fraction * (1 - fraction) * (1 - fraction)
                    + 3 * pointF2.y * fraction * fraction * (1 - fraction)
                    + endValue.y * fraction * fraction * fraction;
            return pointF;
        }
    }

    private ValueAnimator getBezierAnimator(final ImageView img) {
        // 起点
        float start_x = getX();
        // 终点
        float end_x = 0;
        float start_y = getY();
        float end_y = -parentHeight;
        // 控制点
        PointF upperPoint = getTogglePointF(1);
        PointF lowerPoint = getTogglePointF(2);

        // The lower control point is passed first, so the path bends toward the lower-left point
        // before the upper-right one.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new BezierEvaluator(lowerPoint, upperPoint), new PointF(start_x, start_y), new PointF(end_x, end_y));
        valueAnimator.setDuration(2000);
        valueAnimator.addUpdateListener(animation -> {
            PointF pointF = (PointF) animation.getAnimatedValue();
            img.setX(pointF.x);
            img.setY(pointF.y);
            // Alpha falls from 1 to 0 as the animated fraction goes from 0 to 1.
            img.setAlpha(1 - animation.getAnimatedFraction());
        });
        return valueAnimator;
    }

    /**
     * Control points are absolute parent coordinates, not offsets from the start. With width W and
     * height H, index 1 gives x in [0, W) and y in (-H, -H/2]; any other index gives x in (-W, 0]
     * and y in (-H/2, 0]. nextInt needs W and H/2 to be positive.
     */
    public PointF getTogglePointF(int index) {
        PointF pointF = new PointF();
        //index 为 1 时控制点位于右上方，否则位于左下方
        if (index == 1) {
            pointF.x = random.nextInt(parentWidth);
            pointF.y = -(random.nextInt(parentHeight / 2) + parentHeight / 2);
        } else {
            pointF.x = -random.nextInt(parentWidth);
            pointF.y = -(random.nextInt(parentHeight / 2));
        }

        return pointF;
    }
}
