/*
 * Shows the fragment_room layout with no view setup or data loading.
 */
package com.alvoria.phone.fragment;

import com.alvoria.phone.R;

public class RoomFragment extends BaseFragment {

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_room;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }
}
