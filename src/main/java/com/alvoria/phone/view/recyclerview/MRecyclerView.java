/*
 * Extends RecyclerView with pull-to-refresh, extra head views and load-more at the end of the
 * list. setAdapter wraps the caller's adapter: position 0 is the refresh header, positions 1 to n
 * are the added head views, and the caller's items follow, shifted by n + 1. While the list is at
 * its start, onTouchEvent turns finger movement along the scroll axis into onMove calls on the
 * current RefreshHeader. When the finger lifts, it either starts a refresh and calls the listener
 * or snaps the header back. onScrolled records the last visible position, and onScrollStateChanged
 * uses it when scrolling stops to call onLoadMore once, until loadComplete or setNoMore clears the
 * loading flag.
 */
package com.alvoria.phone.view.recyclerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alvoria.phone.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MRecyclerView extends RecyclerView {

    /**
     * 刷新头部的视图类型
     */
    private final static int REFRESH_HEADER_TYPE = 100000;

    /**
     * 上拉加载脚部视图类型
     */
    private final static int REFRESH_FOOTER_TYPE = REFRESH_HEADER_TYPE + 1;

    /**
     * 头部视图可能有多个，区别于上面的刷新头部
     */
    private final static int HEAD_VIEW_TYPE = REFRESH_HEADER_TYPE + 2;

    /**
     * 头部视图
     */
    private List<View> mHeadViewList;

    /**
     * 头部视图的序号，标记在总共数据中哪一项是头部View
     */
    private int headPosition = 1;

    /**
     * 头部视图类型与头部序号的对应关系
     */
    private SparseIntArray mHeadViewType;

    /**
     * 加载数据的回调接口
     */
    private OnRefreshListener listener;

    /**
     * 下拉刷新头部
     */
    private RefreshHeader mRefreshHeader;

    /**
     * 上拉加载脚部
     */
    private MRefreshFooter mRefreshFooter;

    /**
     * 用于判断最终手指滑动的位置
     */
    private float mLastY = -1;

    /**
     * 控制是否有上拉加载更多功能
     */
    private boolean mLoadMoreEnabled = false;

    /**
     * 区分布局管理器类型
     */
    private int layoutManagerType = -1;

    /**
     * Last adapter position seen on screen, counting the refresh header and head views. It is
     * updated only in onScrolled and read when scrolling goes idle, so it stays 0 until the first
     * scroll.
     */
    private int mLastVisibleItemPosition;

    /**
     * 判断当前是否正在加载数据
     */
    private boolean mLoadingData;

    /**
     * 当前数据是否已经全部加载完毕
     */
    private boolean isNoMore;

    /**
     * 是否具有刷新功能
     */
    private boolean refresh = true;

    public MRecyclerView(Context context) {
        this(context, null);
    }

    public MRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All three constructors end here, so the header, footer and head-view storage exist
        // before any setter runs.
        init();
    }

    private void init() {
        //1. 初始化
        this.setHasFixedSize(true);
        mHeadViewList = new ArrayList<>();
        mHeadViewType = new SparseIntArray();

        // Null installs the default MRefreshHeader; setLayoutManager may replace it later.
        setRefreshView(null);
        mRefreshFooter = new MRefreshFooter(getContext());
    }

    /**
     * 添加HeadView
     *
     * @param view 头部
     */
    public void addHeadView(View view) {
        //1. 设置头部详细信息
        mHeadViewList.add(view);
        // Keys the view type HEAD_VIEW_TYPE + n to the one-based index n; getItemViewType builds
        // the same key from position n, so the n-th added view appears at position n.
        mHeadViewType.put(HEAD_VIEW_TYPE + headPosition, headPosition);

        //2. 控制头部View个数
        headPosition++;
    }

    /**
     * Pass null for the default header. A horizontal LinearLayoutManager set later replaces
     * whatever is set here, so call this after setLayoutManager to keep a custom header.
     */
    public void setRefreshView(RefreshHeader refreshHeader) {
        if (refreshHeader == null) {
            mRefreshHeader = new MRefreshHeader(getContext());
        } else {
            mRefreshHeader = refreshHeader;
        }
    }

    /**
     * When false, onTouchEvent skips all pull handling and only normal scrolling remains.
     */
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public int getHeadViewCount() {
        return mHeadViewList.size();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // onScrolled detects the new manager's type again.
        layoutManagerType = -1;
        // GridLayoutManager extends LinearLayoutManager, so a horizontal grid also gets the
        // horizontal header; staggered grids keep the current one.
        if (layout instanceof LinearLayoutManager) {
            int orientation = ((LinearLayoutManager) layout).getOrientation();
            // The header's view is taken when the holder for position 0 is created, so swapping
            // headers after that holder exists leaves the old view in the list unless the holder
            // is created again.
            if (orientation == RecyclerView.HORIZONTAL) {
                //表示水平方向
                mRefreshHeader = new MHorizontalRefreshHeader(getContext());
            }
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Wrapping even a null adapter lets getAdapter cast the stored adapter back and unwrap it;
        // with a null inner adapter the wrapper still shows the refresh header and head views.
        AdapterWrapper wrapper = new AdapterWrapper(adapter);
        super.setAdapter(wrapper);
    }

    @Override
    public Adapter getAdapter() {
        // Returns the caller's adapter, whose positions exclude the header rows.
        AdapterWrapper adapter = (AdapterWrapper) super.getAdapter();
        if (adapter != null) {
            return adapter.adapter;
        }
        return null;
    }

    public void refreshComplete() {
        mRefreshHeader.refreshComplete();
    }

    public void loadComplete() {
        if (mLoadingData) {
            mLoadingData = false;
        }
    }

    /**
     * 设置数据加载完毕
     *
     * @param noMore 是 true 否 false
     */
    public void setNoMore(boolean noMore) {
        // Also clears the loading flag: false allows onLoadMore again at the next idle stop at the
        // bottom, while true blocks it until called again with false.
        mLoadingData = false;
        isNoMore = noMore;
    }

    /**
     * 单独设计一个刷新函数，允许外部函数调用，进行手动刷新
     */
    public void onRefresh() {
        // Opens the header and enters its refresh state without calling the listener, so the
        // caller starts the load itself; refreshes started by touch call the listener instead.
        mRefreshHeader.smoothScrollTo(mRefreshHeader.getMeasuredHeight());
        mRefreshHeader.onRefresh();
    }

    private class AdapterWrapper extends Adapter {

        /**
         * The caller's adapter; it may be null, which getItemCount and the observer and attach
         * methods check for.
         */
        Adapter adapter;

        public AdapterWrapper(Adapter adapter) {
            this.adapter = adapter;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Header checks come before the inner adapter, so the inner adapter's view types must
            // not be 100000 or 100001 or above 100002, or they land in these branches.
            if (viewType == REFRESH_HEADER_TYPE) {
                //返回头部
                return new SimpleViewHolder(mRefreshHeader.getContainer());
            } else if (viewType > HEAD_VIEW_TYPE) {
                //头部View类型的，序号从1开始
                int index = mHeadViewType.get(viewType) - 1;
                // The map turns the type back into the one-based index; for example, type 100004
                // gives 2, which is list index 1, the second added view.
                return new SimpleViewHolder(mHeadViewList.get(index));
            } else if (viewType == REFRESH_FOOTER_TYPE) {
                return new SimpleViewHolder(mRefreshFooter.getContainer());
            }

            //中间部分
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            // Header rows are fixed views with nothing to bind.
            if (isHeader(i) || isRefreshHeader(i)) {
                return;
            }

            //本来的index = i - 1 - head.size
            i = i - getHeadViewCount() - 1;

            //防止越界
            if (i < adapter.getItemCount()) {
                // Adapter position i maps to inner index i - n - 1 for n head views: with 2 head
                // views, position 5 binds inner item 2. Positions past the inner list are skipped.
                adapter.onBindViewHolder(viewHolder, i);
            }
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List payloads) {
            // An empty payload list means a full rebind, done by the two-argument version;
            // otherwise the same shift is applied and the payloads are passed on.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                if (isHeader(position) || isRefreshHeader(position)) {
                    return;
                }
                //本来的index = i - 1 - head.size
                position = position - getHeadViewCount() - 1;

                //防止越界
                if (position < adapter.getItemCount()) {
                    adapter.onBindViewHolder(holder, position, payloads);
                }
            }
        }

        @Override
        public int getItemCount() {
            if (adapter != null) {
                // One extra row for the refresh header plus one per head view: 20 items and 2 head
                // views give 23.
                return adapter.getItemCount() + 1 + getHeadViewCount();
            }

            return getHeadViewCount() + 1; //刷新头部和头部视图的数量
        }

        @Override
        public int getItemViewType(int position) {
            if (isRefreshHeader(position)) {
                return REFRESH_HEADER_TYPE;
            }

            if (isHeader(position)) {
                // Head views get HEAD_VIEW_TYPE + position, the same key addHeadView stored for
                // that position.
                return HEAD_VIEW_TYPE + position;
            }
            // Other positions ask the inner adapter with the shifted index; such positions exist
            // only when an inner adapter is set.
            return adapter.getItemViewType(position - getHeadViewCount() - 1);
        }

        @Override
        public void unregisterAdapterDataObserver(@NonNull AdapterDataObserver observer) {
            if (adapter != null) {
                adapter.unregisterAdapterDataObserver(observer);
            }
        }

        @Override
        public void registerAdapterDataObserver(@NonNull AdapterDataObserver observer) {
            // Observers go to the inner adapter rather than the wrapper, so notify calls made on
            // the caller's adapter reach the RecyclerView directly; with a null inner adapter
            // nothing is registered.
            if (adapter != null) {
                adapter.registerAdapterDataObserver(observer);
            }
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            LayoutManager layoutManager = recyclerView.getLayoutManager();
            // In a grid, the refresh header and head views take a whole row and every other
            // position one span.
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridManager = ((GridLayoutManager) layoutManager);
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // 头部和刷新头部占满一行
                        return isHeader(position) || isRefreshHeader(position) ? gridManager.getSpanCount() : 1;
                    }
                });
            }
            // Forwarded so the inner adapter's own attach logic still runs.
            if (adapter != null) {
                adapter.onAttachedToRecyclerView(recyclerView);
            }
        }

        /**
         * 判断是否头部
         *
         * @param position 位置
         * @return 头部 true 非头部 false
         */
        public boolean isHeader(int position) {
            // Head views occupy positions 1 to n, right after the refresh header at 0.
            return position > 0 && position <= mHeadViewList.size();
        }

        /**
         * 判断是否刷新头部
         *
         * @param position 位置
         * @return 刷新头部 true 非刷新头部 false
         */
        public boolean isRefreshHeader(int position) {
            return position == 0;
        }

        /**
         * Holder for the header rows; it only keeps the view.
         */
        class SimpleViewHolder extends MViewHolder {
            public SimpleViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Pull handling runs only while the first visible position is 0 or 1, and every event still
     * goes to RecyclerView at the end so ordinary scrolling keeps working.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Defaults to 1, so before the first onScrolled sets the type a touch counts as being at the
        // top.
        int firstVisibleItemPosition = 1;

        //1. 获取第一个可见项的位置
        switch (layoutManagerType) {
            case 1: {
                LinearLayoutManager manager = ((LinearLayoutManager) getLayoutManager());
                firstVisibleItemPosition = manager.findFirstVisibleItemPosition();
            }
            break;
            case 2: {
                GridLayoutManager manager = ((GridLayoutManager) getLayoutManager());
                firstVisibleItemPosition = manager.findFirstVisibleItemPosition();
            }
            break;
            case 3: {
                // The first span holds position 0, the refresh header.
                StaggeredGridLayoutManager manager = ((StaggeredGridLayoutManager) getLayoutManager());
                firstVisibleItemPosition = manager.findFirstVisibleItemPositions(null)[0];
            }
            break;
        }

        //2. 位于顶部时处理下拉刷新
        if (refresh && (firstVisibleItemPosition == 1 || firstVisibleItemPosition == 0)) {
            // -1 means no start point. Setting it on the first event seen here covers gestures
            // whose down event arrived while the list was not at its start.
            if (mLastY == -1) {
                mLastY = getRawCoordinateByDirection(e);
            }

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mLastY = getRawCoordinateByDirection(e);
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    // Only a third of the finger travel reaches the header: 90 px of movement
                    // passes 30 to onMove.
                    float deltaY = getRawCoordinateByDirection(e) - mLastY;
                    mLastY = getRawCoordinateByDirection(e);
                    mRefreshHeader.onMove(deltaY / 3);
                }
                break;
                // Any action other than down and move, including up, cancel and secondary-pointer
                // actions, ends the pull and clears the start point.
                default: {
                    mLastY = -1;
                    // A release in the ready state starts one refresh and tells the listener, but
                    // only if none is already running; a running refresh is left as is.
                    if (mRefreshHeader.isReleaseToRefresh()) {
                        //开始刷新
                        if (!mRefreshHeader.isRefreshing()) {
                            mRefreshHeader.onRefresh();
                            if (listener != null) {
                                listener.onRefresh();
                            }
                        }
                    } else {
                        // Short of the threshold, an idle header collapses, while a refreshing one
                        // snaps back to its full size.
                        if (!mRefreshHeader.isRefreshing()) {
                            mRefreshHeader.smoothScrollTo(0);
                        } else {
                            //刷新头部
                            mRefreshHeader.smoothScrollTo(mRefreshHeader.getMeasuredHeight());
                        }
                    }
                }
            }
        }
        return super.onTouchEvent(e);
    }

    /**
     * 获取垂直或者水平的方向
     *
     * @param e MotionEvent
     * @return float
     */
    private float getRawCoordinateByDirection(MotionEvent e) {
        // Horizontal linear and grid managers use raw x; all others, staggered grids included, use
        // raw y.
        float rawCoordinate = e.getRawY();
        LayoutManager manager = getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) manager;
            int direction = linearLayoutManager.getOrientation();
            if (direction == RecyclerView.VERTICAL) {
                //垂直滚动
                rawCoordinate = e.getRawY();
            } else if (direction == RecyclerView.HORIZONTAL) {
                //水平滚动
                rawCoordinate = e.getRawX();
            }
        }
        return rawCoordinate;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        LayoutManager layoutManager = getLayoutManager();
        // The type is detected once and cached until setLayoutManager resets it to -1; any other
        // manager type throws here.
        if (layoutManagerType == -1) {
            // GridLayoutManager extends LinearLayoutManager, so grids also match here and get type
            // 1, which reads the same last visible position.
            if (layoutManager instanceof LinearLayoutManager) {
                layoutManagerType = 1;
            } else if (layoutManager instanceof GridLayoutManager) {
                layoutManagerType = 2;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                layoutManagerType = 3;
            } else {
                throw new RuntimeException("LayoutManager不符合规范!");
            }
        }

        switch (layoutManagerType) {
            case 1: {
                LinearLayoutManager manager = ((LinearLayoutManager) layoutManager);
                mLastVisibleItemPosition = manager.findLastVisibleItemPosition();
            }
            break;
            case 2: {
                GridLayoutManager manager = ((GridLayoutManager) layoutManager);
                mLastVisibleItemPosition = manager.findLastVisibleItemPosition();
            }
            break;
            case 3: {
                // The largest of the spans' last visible positions.
                StaggeredGridLayoutManager manager = ((StaggeredGridLayoutManager) layoutManager);
                int[] positions = manager.findLastVisibleItemPositions(null);
                mLastVisibleItemPosition = positions[0];
                // Example: spans ending at 7, 9 and 8 give 9.
                for (int position : positions) {
                    mLastVisibleItemPosition = Math.max(mLastVisibleItemPosition, position);
                }
            }
            break;
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        // Load-more is checked only when scrolling stops.
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            LayoutManager layoutManager = getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            // The counts include the refresh header and head views, since the manager sees the
            // wrapper's rows.
            int totalItemCount = layoutManager.getItemCount();
            LogUtil.d("MRecyclerView", String.format("visibleItemCount=%d, totalItemCount=%d, mLastVisibleItemPosition=%d", visibleItemCount, totalItemCount, mLastVisibleItemPosition));

            //1.判断是否滚动最底部
            if (visibleItemCount > 0 && mLastVisibleItemPosition >= totalItemCount - 1 && !isNoMore) {
                // Example: with 23 rows, this runs when the last visible position is 22 or more,
                // at least one child is laid out and setNoMore(true) is not in force.
                if (mLoadingData) {
                    return;
                }
                // Set even without a listener, so load-more stays blocked until loadComplete or
                // setNoMore clears it.
                mLoadingData = true;
                if (listener != null) {
                    LogUtil.d("MRecyclerView", "加载更多");
                    listener.onLoadMore();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the references to the added head views when the list leaves the window.
        mHeadViewList.clear();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * onRefresh follows a touch release in the ready state, and onLoadMore follows an idle stop at
     * the end of the list; refreshComplete and loadComplete or setNoMore end each.
     */
    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }
}
