/*
 * Contract for a pull-to-refresh header. onMove receives drag distance, releaseAction returns a
 * boolean on release, and refreshComplete ends the cycle, with the four constants as its states.
 */
package com.alvoria.phone.view.recyclerview;

interface BaseRefreshHeader {
    /**
     * 初始状态，下拉刷新
     */
    public static final int STATE_NORMAL = 0;
    /**
     * 释放立即刷新状态
     */
    public static final int STATE_RELEASE_TO_REFRESH = 1;

    /**
     * 正在刷新
     */
    public static final int STATE_REFRESHING = 2;

    /**
     * 刷新完成
     */
    public static final int STATE_DONE = 3;

    void onMove(float delta);

    boolean releaseAction();

    void refreshComplete();
}
