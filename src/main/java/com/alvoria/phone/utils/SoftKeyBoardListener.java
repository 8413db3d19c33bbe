/*
 * Detects when the soft keyboard is shown or hidden in an activity by checking the visible window
 * frame of its decor view on every global layout pass. The first pass only records a starting
 * height and width. Later passes compare against the stored height: a shrink of more than 200
 * pixels at the same width counts as shown, and a growth of more than 200 counts as hidden, and
 * the stored height is updated in both cases. setListener builds an instance and attaches the
 * callback, and both registrations are removed when the activity is destroyed.
 */
package com.alvoria.phone.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.gyf.immersionbar.ImmersionBar;

import java.lang.ref.WeakReference;

/**
 * <p>
 * 描述：关于判断键盘显示状态的类：可以获取键盘 显示/隐藏 状态；键盘高度的回调
 */
public class SoftKeyBoardListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View rootView;//activity的根视图
    private int rootViewVisibleHeight;//纪录根视图的显示高度
    private int rootViewVisibleWidth;//纪录根视图的显示宽度
    private OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;
    /**
     * Read only for the navigation bar height; if it has been cleared, the bar height counts as 0.
     */
    private WeakReference<AppCompatActivity> activityRef;

    public SoftKeyBoardListener(final AppCompatActivity activity) {
        activityRef = new WeakReference<>(activity);
        //获取activity的根视图
        rootView = activity.getWindow().getDecorView();
        //监听视图树中全局布局发生改变或者视图树中的某个视图的可视状态发生改变
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // On ON_DESTROY the layout listener and this observer are removed, so the view tree stops
        // calling into this instance.
        activity.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            void onDestroy(LifecycleOwner owner) {
                activity.getLifecycle().removeObserver(this);
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(SoftKeyBoardListener.this);
            }
        });
    }

    private void setOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener) {
        this.onSoftKeyBoardChangeListener = onSoftKeyBoardChangeListener;
    }

    @Override
    public void onGlobalLayout() {

        //获取当前根视图在屏幕上显示的大小
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        final int visibleHeight = rect.height();
        final int visibleWidth = rect.width();
        // No baseline yet, so this pass only records the sizes and reports nothing.
        if (rootViewVisibleHeight == 0) {
            rootViewVisibleHeight = visibleHeight;
            rootViewVisibleWidth = visibleWidth;
            return;
        }
        //根视图显示高度没有变化，可以看作软键盘显示／隐藏状态没有改变
        if (rootViewVisibleHeight == visibleHeight) {
            return;
        }

        // Shown: for example, baseline 2000, visible 1100 and navigation bar 120 report 2000 -
        // 1100 - 120 = 780; requiring the same width keeps a rotation from being read as a
        // keyboard.
        if (rootViewVisibleHeight - visibleHeight > 200
                && visibleWidth == rootViewVisibleWidth) {//说明显示
            if (onSoftKeyBoardChangeListener != null) {
                int softButtonsBarHeight = getSoftButtonsBarHeight(activityRef.get());
                onSoftKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight
                        - softButtonsBarHeight);
            }
            //更新根视图的显示高度
            rootViewVisibleHeight = visibleHeight;
            return;
        }
        //根视图显示高度变化大于200，可以看作软键盘显示／隐藏状态发生了改变
        if (visibleHeight - rootViewVisibleHeight > 200) {//说明隐藏
            if (onSoftKeyBoardChangeListener != null) {
                onSoftKeyBoardChangeListener.keyBoardHide();
            }
            //更新根视图的显示高度
            rootViewVisibleHeight = visibleHeight;
        }
    }

    /**
     * 底部虚拟按键栏的高度
     *
     * @return 高度，activity为空时为0
     */
    private int getSoftButtonsBarHeight(Activity activity) {
        if (activity == null) return 0;
        return ImmersionBar.getNavigationBarHeight(activity);
    }


    /**
     * The only way to attach a callback, since the setter is private; the instance stays reachable
     * through the view tree observer.
     */
    public static void setListener(AppCompatActivity activity, OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener) {
        new SoftKeyBoardListener(activity).setOnSoftKeyBoardChangeListener(onSoftKeyBoardChangeListener);
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int keyBoardHeight);

        void keyBoardHide();
    }
}
