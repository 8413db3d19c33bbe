package com.alvoria.phone.view.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A pull-to-refresh list with load-more at the end, both on by default. The adapter's rows sit
 * one position down, after the refresh header at position 0. Finish each load with
 * refreshComplete() or loadMoreComplete().
 */
public class XRecyclerView extends MRecyclerView {
    private LoadingListener loadingListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    public XRecyclerView(Context context) {
        super(context);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadingListener(LoadingListener listener) {
        this.loadingListener = listener;
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }

            @Override
            public void onLoadMore() {
                if (loadingMoreEnabled) {
                    listener.onLoadMore();
                } else {
                    loadComplete();
                }
            }
        });
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
        setRefresh(enabled);
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
        if (!enabled) {
            loadComplete();
        }
    }

    public void loadMoreComplete() {
        loadComplete();
    }

    /** Opens the header and asks the listener for fresh data, as a pull would. */
    public void refresh() {
        if (pullRefreshEnabled && loadingListener != null) {
            onRefresh();
            loadingListener.onRefresh();
        }
    }
}
