/*
 * Hooks a custom footer view uses for loading-more, load-complete and no-more-data states.
 */
package com.alvoria.phone.view.recyclerview;

import android.view.View;

public interface CustomFooterViewCallBack {
    void onLoadingMore(View yourFooterView);

    void onLoadMoreComplete(View yourFooterView);

    void onSetNoMore(View yourFooterView, boolean noMore);
}
