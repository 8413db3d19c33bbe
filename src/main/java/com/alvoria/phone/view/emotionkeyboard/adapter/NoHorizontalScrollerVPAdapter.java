/*
 * ViewPager2 adapter over a list of fragments supplied by the caller: createFragment hands back
 * the existing instance for each position instead of creating one, and the page count follows the
 * list's size, with a null list giving no pages.
 */
package com.alvoria.phone.view.emotionkeyboard.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Pages of the emotion panel, one fragment each, for a pager whose swiping is turned off.
 */
public class NoHorizontalScrollerVPAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments;

    public NoHorizontalScrollerVPAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, List<Fragment> fragments) {
        super(fragmentManager, lifecycle);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The same instance is returned every time a position is asked for.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments == null ? 0 : fragments.size();
    }
}
