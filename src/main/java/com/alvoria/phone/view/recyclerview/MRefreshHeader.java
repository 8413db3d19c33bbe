/*
 * Implements RefreshHeader by resizing the height of an inner content row inside a wrapping root
 * view. onMove grows or shrinks the row with the finger. onRefresh animates it to its full
 * measured height and shows the spinner, and refreshComplete animates it back to zero. The
 * releaseToRefresh and refreshing flags are the state exposed through isReleaseToRefresh and
 * isRefreshing. Each onRefresh needs a later refreshComplete, since onMove leaves the label alone
 * while refreshing.
 */
package com.alvoria.phone.view.recyclerview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.R;

/**
 * The default, vertical pull-to-refresh header: pulled past its own height it reads "release to
 * refresh"; while refreshing it shows a spinner and stays open until refreshComplete().
 */
public class MRefreshHeader implements RefreshHeader {
    private final LinearLayout rootView;
    private final LinearLayout content;
    private final ProgressBar progress;
    private final TextView text;
    /**
     * The full height of the content row, measured once; it is both the release threshold and the
     * height held while refreshing.
     */
    private final int measuredHeight;
    private boolean releaseToRefresh;
    private boolean refreshing;

    public MRefreshHeader(Context context) {
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        int pad = Math.round(14 * context.getResources().getDisplayMetrics().density);
        content.setPadding(0, pad, 0, pad);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        text = new TextView(context);
        text.setPadding(pad, 0, 0, 0);
        content.addView(progress);
        content.addView(text);
        rootView.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Normal mode is set before measuring, so the height is taken with the spinner gone and
        // the pull label showing.
        setNormalMode();
        // UNSPECIFIED in both directions gives the row's natural size, without a parent, since it
        // is not attached yet.
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        measuredHeight = content.getMeasuredHeight();
        // Collapsed to 0 so the header starts hidden; measuredHeight was already read above.
        setVisibleHeight(0);
    }

    private int getVisibleHeight() {
        // The visible height is the content row's layout height, an exact pixel value once
        // setVisibleHeight has run.
        return content.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        // Clamped at 0, so an upward drag cannot make the height negative, e.g. 20 plus a delta of
        // -35 gives 0.
        lp.height = Math.max(0, height);
        content.setLayoutParams(lp);
    }

    private void setNormalMode() {
        progress.setVisibility(View.GONE);
        text.setText(R.string.pull_to_refresh);
    }

    @Override
    public void smoothScrollTo(int to) {
        // Animates from wherever the height is now, so a release mid-drag eases from that point.
        ValueAnimator animator = ValueAnimator.ofInt(getVisibleHeight(), to).setDuration(300);
        animator.addUpdateListener(a -> setVisibleHeight((int) a.getAnimatedValue()));
        animator.start();
    }

    @Override
    public int getMeasuredHeight() {
        return measuredHeight;
    }

    @Override
    public boolean isReleaseToRefresh() {
        return releaseToRefresh;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public void onMove(float delta) {
        setVisibleHeight(getVisibleHeight() + (int) delta);
        // While refreshing, the height still follows the finger, but the label and
        // releaseToRefresh stay as onRefresh set them.
        if (refreshing) {
            return;
        }
        // The comparison is strict: with measuredHeight 120, a height of 120 still reads
        // pull-to-refresh, and 121 switches to release.
        releaseToRefresh = getVisibleHeight() > measuredHeight;
        text.setText(releaseToRefresh ? R.string.release_refresh : R.string.pull_to_refresh);
    }

    @Override
    public View getContainer() {
        return rootView;
    }

    @Override
    public void onRefresh() {
        refreshing = true;
        progress.setVisibility(View.VISIBLE);
        text.setText(R.string.refreshing);
        // Settles at the full height, so after a pull past it (e.g. 180 of 120) the header shrinks
        // back to 120.
        smoothScrollTo(measuredHeight);
    }

    @Override
    public void refreshComplete() {
        refreshing = false;
        // Cleared as well, so the next drag starts in the pull state.
        releaseToRefresh = false;
        setNormalMode();
        smoothScrollTo(0);
    }
}
