/*
 * Sizes and places renderer tiles itself. onMeasure gives each child an exact size: a grid cell in
 * normal mode, or the full page for the scaled tile and 0×0 for the rest. onLayout then places
 * children by index, row by row, from those measured sizes. scaledView is the shared state: each
 * RendererView's double-click listener, set in onViewAdded, toggles it, removing that tile clears
 * it, and each change calls requestLayout so both passes rerun.
 */
package api.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One pager page: lays its RendererViews out in columnCount equal columns and as many equal rows as
 * needed. Double-clicking a tile enters scale mode, where that tile fills the page and the others
 * are hidden; another double click, or resetScaleMode(), returns to the grid.
 */
public class RendererGrid extends ViewGroup {
    private int columnCount = 1;
    private View scaledView;

    public RendererGrid(Context context) {
        super(context);
    }

    public void setColumnCount(int columnCount) {
        // Clamped to at least 1 so the column division in onMeasure can never divide by zero.
        this.columnCount = Math.max(1, columnCount);
        requestLayout();
    }

    /**
     * The type of the first tile, or null for an empty grid.
     */
    public RendererView.ViewType getViewType() {
        View first = getChildAt(0);
        return first instanceof RendererView ? ((RendererView) first).getViewType() : null;
    }

    public boolean isScaleMode() {
        return scaledView != null;
    }

    public void resetScaleMode() {
        scaledView = null;
        requestLayout();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RendererView) {
            ((RendererView) child).setOnDoubleClickListener(view -> {
                // Double-clicking the scaled tile again clears scale mode; double-clicking another
                // tile switches straight to that one.
                scaledView = scaledView == view ? null : view;
                requestLayout();
            });
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Clearing here keeps scale mode from pointing at a tile that is no longer a child.
        if (child == scaledView) {
            scaledView = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int count = getChildCount();
        // Columns never exceed the tile count: columnCount 3 with 2 tiles gives 2 half-width
        // columns; 5 tiles give 3 columns and (5+2)/3 = 2 rows.
        int columns = Math.min(columnCount, Math.max(count, 1));
        int rows = (count + columns - 1) / columns;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int w = scaledView == null ? width / columns : (child == scaledView ? width : 0);
            // Math.max(rows, 1) guards the empty grid, where rows is 0.
            int h = scaledView == null ? height / Math.max(rows, 1) : (child == scaledView ? height : 0);
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int columns = Math.min(columnCount, Math.max(count, 1));
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (scaledView != null) {
                // Hidden tiles are also measured 0×0, so they take no space while still attached.
                child.setVisibility(child == scaledView ? VISIBLE : INVISIBLE);
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                continue;
            }
            child.setVisibility(VISIBLE);
            // Every cell has the same measured size, so position is index times size: with 3
            // columns, tile 4 sits at column 1, row 1. Pixels left over from the integer division
            // stay empty at the right and bottom edges.
            int left = (i % columns) * child.getMeasuredWidth();
            int top = (i / columns) * child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
