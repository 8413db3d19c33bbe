package com.alvoria.phone.view.recyclerview;

import android.view.View;

/**
 * 头部刷新接口
 */
public interface RefreshHeader {

    /**
     * 平滑滚动
     *
     * @param to px
     */
    void smoothScrollTo(int to);

    /**
     * 获取测量的高度
     *
     * @return 像素
     */
    int getMeasuredHeight();

    /**
     * 是否处于松手即刷新的状态
     *
     * @return true  false
     */
    boolean isReleaseToRefresh();

    /**
     * 是否在刷新中
     *
     * @return true  false
     */
    boolean isRefreshing();

    /**
     * 移动距离
     *
     * @param delta px
     */
    void onMove(float delta);

    /**
     * 返回头部视图
     *
     * @return View
     */
    View getContainer();

    /**
     * 下拉刷新
     */
    void onRefresh();

    /**
     * 刷新完成
     */
    void refreshComplete();
}
