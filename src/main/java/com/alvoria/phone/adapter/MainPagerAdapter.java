/*
 * Pager adapter over a list of fragment instances: createFragment hands back the stored instance
 * instead of building a new one. Adding or removing a page edits the list and notifies the pager
 * of the single position that changed. Item ids come from each fragment's identity hash, and
 * containsItem scans the list for that id.
 */
package com.alvoria.phone.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager2 pages from a list of ready-made fragments. Pages may be added or removed while the
 * adapter is attached; each fragment keeps its own item id, so removal drops the right page.
 */
public class MainPagerAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public MainPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
        // The new page is always appended, so the inserted position is the last index.
        notifyItemInserted(fragments.size() - 1);
    }

    public void removeFragment(int position) {
        // Positions outside the list are ignored without an error.
        if (position >= 0 && position < fragments.size()) {
            fragments.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * The list itself is returned, not a copy.
     */
    public List<Fragment> getFragments() {
        return fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        // The id follows the fragment instance, not its position; after page 0 is removed, the old
        // page 1 keeps its id at position 0.
        return System.identityHashCode(fragments.get(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        for (Fragment fragment : fragments) {
            if (System.identityHashCode(fragment) == itemId) {
                return true;
            }
        }
        return false;
    }
}
