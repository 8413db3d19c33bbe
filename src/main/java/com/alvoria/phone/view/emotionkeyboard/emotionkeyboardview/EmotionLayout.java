/*
 * A LinearLayout that inflates layout_emotion into itself in each constructor and exposes the
 * pager and selector row found there. EmotionKeyboard fills both and sets this view's height and
 * visibility.
 */
package com.alvoria.phone.view.emotionkeyboard.emotionkeyboardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvoria.phone.R;

/**
 * 用于表情的装载
 */
public class EmotionLayout extends LinearLayout {

    private ViewPager2 vpEmotionPager;
    private RecyclerView rvEmotionSelector;
    private View emotionLayout;

    public EmotionLayout(Context context) {
        super(context);
        initView();
    }

    public EmotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EmotionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // With this as the root and attaching on by default, the inflated children become this
        // layout's own children, and the returned view is this layout.
        emotionLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_emotion, this);
        vpEmotionPager = emotionLayout.findViewById(R.id.vp_emotion_pager);
        rvEmotionSelector = emotionLayout.findViewById(R.id.rv_emotion_selector);
    }

    /**
     * Returns null if layout_emotion has no view with that id.
     */
    public ViewPager2 getEmotionPager() {
        return vpEmotionPager;
    }

    public RecyclerView getEmotionSelector() {
        return rvEmotionSelector;
    }
}
