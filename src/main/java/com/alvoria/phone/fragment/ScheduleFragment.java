/*
 * Hosts a two-tab pager of meeting schedules for one user: an ongoing list and an ended list, each
 * a MeetingScheduleFragment set up through its arguments. initData reads the user id before
 * initView builds the pages. The pager's drag threshold is then raised by reflection, so small
 * sideways movements don't switch tabs.
 */
package com.alvoria.phone.fragment;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.MainPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.lang.reflect.Field;

public class ScheduleFragment extends BaseFragment {

    @BindView(R.id.tl_schedule)
    TabLayout tlSchedule;
    @BindView(R.id.vp_schedule)
    ViewPager2 vpSchedule;

    /**
     * Tab titles by page position; the order must match the order in which initSchedule adds the
     * fragments.
     */
    private final int[] titles = new int[]{R.string.scheduled, R.string.ended};
    private String userId;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_schedule;
    }

    @Override
    public void initData() {

        if(getArguments() != null) {
            // Without arguments userId stays null and is passed on to both pages as null.
            userId = getArguments().getString("user_id", "");
        }
    }

    @Override
    public void initView() {
        initSchedule();
        updateViewPager2Sensitivity();
    }

    /**
     * Reads ViewPager2's private RecyclerView and that view's private touch slop and multiplies
     * the slop by five, e.g. 8 px becomes 40 px, so a drag must travel further before paging
     * starts. If either field can't be found or read, the stack trace is printed and the default
     * slop stays.
     */
    private void updateViewPager2Sensitivity() {
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(vpSchedule);
            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            int touchSlop = (int) touchSlopField.get(recyclerView);
            //5倍touchSlop
            touchSlopField.set(recyclerView, touchSlop * 5);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void initSchedule() {
        // The child fragment manager and this fragment's lifecycle tie the pages to this fragment
        // rather than to the activity.
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getChildFragmentManager(), getLifecycle());
        MeetingScheduleFragment livingFragment = new MeetingScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        bundle.putString("type", "living");
        livingFragment.setArguments(bundle);

        MeetingScheduleFragment endFragment = new MeetingScheduleFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putString("user_id", userId);
        bundle2.putString("type", "end");
        endFragment.setArguments(bundle2);

        mainPagerAdapter.addFragment(livingFragment);
        mainPagerAdapter.addFragment(endFragment);
        vpSchedule.setAdapter(mainPagerAdapter);
        // The mediator creates one tab per page and labels each tab from titles by its position.
        new TabLayoutMediator(tlSchedule, vpSchedule, (tab, position) -> tab.setText(titles[position])).attach();
    }
}
