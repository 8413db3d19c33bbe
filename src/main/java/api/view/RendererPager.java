/*
 * Shows RendererGrid children as horizontal pages, each one container wide, and lets the user drag
 * between them and snap to the nearest page. Every touch first goes to a GestureDetector, whose
 * onScroll moves the content with scrollBy unless the drag would pass the first or last page.
 * onTouchEvent then tracks the drag: it counts a move as a real drag once it exceeds the touch
 * slop, and it keeps position set to the nearest page. On ACTION_UP it starts the Scroller, which
 * computeScroll applies frame by frame until the snap is done. The rendererGrids list and the
 * child views are updated together by the add and remove methods.
 */
package api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.mideto.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class RendererPager extends FrameLayout {

    private static final String TAG = RendererPager.class.getSimpleName();

    /**
     * Kept in the same order as the child views, and sized the same, because page edges and
     * resetScale index into this list.
     */
    private final List<RendererGrid> rendererGrids = new ArrayList<>();

    private final Scroller scroller;

    /**
     * Copied from getScrollX on each ACTION_MOVE; the snap on ACTION_UP starts from this value,
     * and onScroll uses it to detect the edges.
     */
    private int scrollX; // 当前滚动X
    private boolean mScrolled; // 是否已滚动

    /**
     * Index of the page that the next snap targets; it is clamped to the valid pages when a page
     * is removed.
     */
    private int position;
    private int downScrollX; // 按下时的滚动X
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int startX = 0;
            boolean side = false;

            if (e1.getAction() == MotionEvent.ACTION_DOWN) {
                startX = (int) e1.getX();
            }

            if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                int scrollX = (int) e2.getX() - startX;
                if (scrollX < 0 && RendererPager.this.scrollX >= getWidth() * (rendererGrids.size() - 1))
                    side = true;
                if (scrollX > 0 && RendererPager.this.scrollX <= 0)
                    side = true;
            }
            if (!side)
                scrollBy((int) distanceX, 0);

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });

    public RendererPager(Context context) {
        super(context);
        scroller = new Scroller(getContext());
    }

    public RendererPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(getContext());
    }

    public RendererPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(getContext());
    }

    public void addRendererGrid(RendererGrid rendererGrid) {
        addRendererGrid(rendererGrid, 0);
    }

    /**
     * Inserts at the same index in the list and among the children; onLayout places children by
     * index, so pos 0 makes the grid the first page.
     */
    public void addRendererGrid(RendererGrid rendererGrid, int pos) {
        rendererGrids.add(pos, rendererGrid);
        addView(rendererGrid, pos);
    }

    /**
     * If the removed page was before the current one, position is decremented so the same grid
     * stays in view. For example, removing page 0 while on page 2 gives position 1. It is then
     * clamped to the remaining children, and move2 jumps there without animation.
     */
    public void removeRendererGrid(int pos) {
        if (pos < rendererGrids.size() && pos >= 0) {
            rendererGrids.remove(pos);
        }
        removeViewAt(pos);
        if (pos < position)
            position--;
        position = Math.max(Math.min(position, getChildCount() - 1), 0);
        move2(position);
        scrollX = getScrollX();
    }

    public void removeRendererGrid(RendererGrid rendererGrid) {
        rendererGrids.remove(rendererGrid);
        removeView(rendererGrid);
    }

    public RendererGrid getRendererGridAt(int pos) {
        return (RendererGrid) getChildAt(pos);
    }

    public List<RendererGrid> getRendererGrids() {
        return rendererGrids;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LogManager.d(TAG, "onLayout: changed=" + changed + ", childCount=" + getChildCount() + ", currentPosition=" + position);

        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            child.layout(getWidth() * i, 0, getWidth() * (i + 1), bottom - top);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mScrolled = false;
                downScrollX = getScrollX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                scrollX = getScrollX();
                if (Math.abs(scrollX - downScrollX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mScrolled = true;
                }
                // Adding half a width rounds to the nearest page. With width 1000, a scroll of
                // 1400 gives page 1 and a scroll of 1600 gives page 2. Overscroll is clamped to
                // the first or last page.
                position = (scrollX + getWidth() / 2) / getWidth();
                if (scrollX >= getWidth() * (rendererGrids.size() - 1))
                    position = rendererGrids.size() - 1;
                if (scrollX <= 0) {
                    position = 0;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The distance is position*width - scrollX. From 1400 with position 1, it scrolls
                // -400 back to 1000; invalidate makes computeScroll run.
                scroller.startScroll(scrollX, 0, -(scrollX - position * getWidth()), 0);
                invalidate();

                // Scale modes are reset only after a drag beyond the touch slop, not after a tap.
                if (mScrolled)
                    resetScale();

                break;
            }
        }
        return true;
    }


    @Override
    public void computeScroll() {
        super.computeScroll();

        // Keeps posting invalidates until the Scroller reports that the animation has finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    private void move2(int position) {
        scrollTo(Math.max(Math.min(position, getChildCount() - 1), 0) * getWidth(), 0);
    }

    /**
     * If the page now shown is still scaled, nothing changes; otherwise every scaled grid is
     * reset.
     */
    private void resetScale() {
        RendererGrid rendererGrid = rendererGrids.get(position);
        LogManager.d(TAG, "还原, position: " + position + ", scaleMode: " + rendererGrid.isScaleMode());

        if (rendererGrid.isScaleMode())
            return;

        for (RendererGrid grid : rendererGrids)
            if (grid.isScaleMode())
                grid.resetScaleMode();
    }

}
