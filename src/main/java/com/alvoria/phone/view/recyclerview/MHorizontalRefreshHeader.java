/*
 * Builds a pull-to-refresh header for horizontally scrolling lists, whose visible width follows
 * the drag. The constructor inflates and measures the layout once. It keeps the natural width as
 * both the refresh threshold and the width shown while refreshing, then collapses the content to
 * zero. The list passes drag distances to onMove, which widens the container and turns the arrow
 * and prompt once the width passes the threshold. On release the list calls onRefresh, which opens
 * to full width and shows a spinning icon; refreshComplete restores the arrow and collapses back
 * to zero.
 */
package com.alvoria.phone.view.recyclerview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoria.phone.R;

public class MHorizontalRefreshHeader implements RefreshHeader {

    private final String TAG = getClass().getSimpleName();

    /**
     * 头部View，通过代码渲染
     */
    private final View rootView;
    /**
     * 头部View的容器,实际内容就在容器中
     */
    private final LinearLayout mContainer;

    /**
     * 开关
     */
    private boolean releaseToRefresh = false;
    /**
     * rotateDown and rotateUp each allow one arrow animation in their direction, and running one
     * re-arms the other, so the arrow turns once per threshold crossing rather than on every move.
     * Both start true, so the first move below the threshold plays the 180-to-0 turn once.
     */
    private boolean rotateDown = true;
    private boolean rotateUp = true;
    /**
     * Set by onRefresh and cleared by refreshComplete; the list reads it to decide whether a
     * release starts a new refresh or snaps the header back to full width.
     */
    private boolean refreshing = false;

    /**
     * 刷新前的箭头
     */
    private final ImageView arrowImg;

    /**
     * 刷新时的图标
     */
    private final ImageView refreshImg;

    /**
     * 刷新头部提示
     */
    private final TextView refreshText;

    /**
     * 刷新头部提示语
     */
    private String refreshStr;

    /**
     * Inflates against a throwaway LinearLayout with attachToRoot false, so the root's layout
     * params resolve without attaching it anywhere; the list later places rootView itself as the
     * header item.
     */
    public MHorizontalRefreshHeader(Context context) {
        //1.获取上下文，初始化填充视图
        rootView = LayoutInflater.from(context).inflate(R.layout.item_refresh_header_horizontal, new LinearLayout(context), false);

        //2.初始化所有控件
        mContainer = rootView.findViewById(R.id.ll_header_content);
        arrowImg = rootView.findViewById(R.id.iv_arrow);
        refreshImg = rootView.findViewById(R.id.iv_refresh);
        refreshText = rootView.findViewById(R.id.tv_refresh_text);

        //3.计算View的实际宽高
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // UNSPECIFIED specs give the width the content wants with no parent limit, and the
        // measurement runs before setVisibleWidth(0) collapses the container.
        mMeasuredWidth = rootView.getMeasuredWidth();

        //4.初始化
        setVisibleWidth(0);
    }

    /**
     * 头部View的测量宽度，即刷新所需的滚动距离
     */
    private final int mMeasuredWidth;

    /**
     * 获取View可见宽度
     *
     * @return visible width
     */
    private int getVisibleWidth() {
        // The container's layout width doubles as the visible width; after the constructor's
        // setVisibleWidth(0) it is always a pixel count of zero or more, not MATCH_PARENT or
        // WRAP_CONTENT.
        return mContainer.getLayoutParams().width;
    }

    /**
     * 设置View可见宽度
     *
     * @param width visible width
     */
    private void setVisibleWidth(int width) {
        // Negative widths clamp to zero: a width of 20 moved by -50 gives -30 and is stored as 0,
        // so dragging back past the start just hides the header.
        if (width < 0) {
            width = 0;
        }
        ViewGroup.LayoutParams lp = mContainer.getLayoutParams();
        lp.width = width;
        // Assigning the params again is what requests a new layout; changing lp.width alone would
        // not redraw.
        mContainer.setLayoutParams(lp);
    }

    /**
     * 设置头部view的宽度渐变过程
     *
     * @param destHeight target destHeight
     */
    @Override
    public void smoothScrollTo(int destHeight) {
        // Restoring the arrow and prompt first means the spinner is already hidden while the width
        // shrinks.
        if (destHeight == 0) {
            setNormalMode();
        }
        // Despite the parameter name, the target is a width in pixels, reached over 300 ms; each
        // frame goes through setVisibleWidth, so the zero clamp still applies.
        ValueAnimator animator = ValueAnimator.ofInt(getVisibleWidth(), destHeight);
        animator.setDuration(300).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setVisibleWidth((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * 获取View测量宽度
     *
     * @return 实际像素
     */
    @Override
    public int getMeasuredHeight() {
        // Reports the measured width under the interface's height name, because this header's pull
        // distance runs along x; the list uses it as the open width while refreshing.
        return mMeasuredWidth;
    }

    /**
     * 判断是否处于拉动到刷新的状态
     *
     * @return 在 true 不在 false
     */
    @Override
    public boolean isReleaseToRefresh() {
        return releaseToRefresh;
    }

    /**
     * 判断是否在刷新
     *
     * @return 在 true 不在 false
     */
    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * 设置拉动的距离
     *
     * @param delta moved delta pixel
     */
    @Override
    public void onMove(float delta) {
        //1.调整View的宽度
        setVisibleWidth((int) delta + getVisibleWidth());

        //2.进行动画操作
        if (getVisibleWidth() > mMeasuredWidth) { //刷新的阈值
            // Example with a measured width of 120: at width 100 a delta of 30 gives 130, which
            // passes the threshold and enters the release state. This flag is cleared only in
            // refreshComplete, so moving back under 120 turns the arrow but keeps the flag.
            if (!releaseToRefresh) {
                //松手刷新
                releaseToRefresh = true;
                if (rotateDown) {
                    rotateUp = true;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(arrowImg, "rotation", 0f, 180f);
                    refreshText.setText(R.string.release_refresh);
                    animator.setDuration(200);
                    animator.start();
                    rotateDown = false;
                }
            }
        } else {
            //不刷新
            if (rotateUp) {
                rotateDown = true;
                ObjectAnimator animator = ObjectAnimator.ofFloat(arrowImg, "rotation", 180f, 0f);
                animator.setDuration(200);
                animator.start();
                rotateUp = false;
            }
        }
    }

    /**
     * 返回Header的View
     *
     * @return header view
     */
    @Override
    public View getContainer() {
        // Returns the inflated root, not the resized container, so the list holds the whole layout
        // while only the inner part changes width.
        return rootView;
    }

    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        refreshing = true;
        // Opening to exactly the measured width shows the full content while loading, whatever
        // width the drag reached.
        smoothScrollTo(mMeasuredWidth);
        arrowImg.setVisibility(View.GONE);
        refreshImg.setVisibility(View.VISIBLE);
        // The iv_refresh image must hold an AnimationDrawable, otherwise this cast throws.
        AnimationDrawable drawable = (AnimationDrawable) refreshImg.getDrawable();
        drawable.start();
        // Text from setRefreshText wins; null or empty falls back to the default refreshing
        // string.
        if (TextUtils.isEmpty(refreshStr)) {
            refreshText.setText(R.string.refreshing);
        } else {
            refreshText.setText(refreshStr);
        }
    }

    /**
     * 刷新完成
     */
    @Override
    public void refreshComplete() {
        refreshing = false;
        // The arrow sits at 180 degrees only in the release state, so it is turned back only then.
        if (releaseToRefresh) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(arrowImg, "rotation", 180f, 0f);
            animator.setDuration(200);
            animator.start();
        }
        releaseToRefresh = false;
        refreshText.setText(R.string.side_pull_to_refresh);
        smoothScrollTo(0);
        setNormalMode();
    }

    /**
     * 恢复为普通状态：显示箭头和提示语
     */
    public void setNormalMode() {
        refreshImg.setVisibility(View.GONE);
        arrowImg.setVisibility(View.VISIBLE);
        refreshText.setText(R.string.side_pull_to_refresh);
    }

    /**
     * Used on the next onRefresh; text already showing is not changed.
     */
    public void setRefreshText(String text) {
        refreshStr = text;
    }
}
