/*
 * Connects BaseBookingFragment to its layout. The constructor looks up each required view by id,
 * stores it in the fragment's fields and wires change and click listeners that forward to the
 * fragment's handler methods. Views that carry a listener are also kept here so unbind can detach
 * them. unbind then clears the fragment's fields and may run only once.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class BaseBookingFragment_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; null marks the bindings as already released.
     */
    private BaseBookingFragment target;

    /**
     * These views are held only so unbind can remove the listeners set on them.
     */
    private View startNowView;
    private View startTimeView;
    private View endTimeView;
    private View roomsHolderView;
    private View participantsHolderView;

    public BaseBookingFragment_ViewBinding(final BaseBookingFragment target, View source) {
        this.target = target;

        target.etMeetingName = Utils.findRequiredViewAsType(source, R.id.et_meeting_name, "field 'etMeetingName'", EditText.class);
        target.rvUserList = Utils.findRequiredViewAsType(source, R.id.rv_user_list, "field 'rvUserList'", RecyclerView.class);
        target.rvRoomList = Utils.findRequiredViewAsType(source, R.id.rv_room_list, "field 'rvRoomList'", RecyclerView.class);
        // findRequiredView fails with the quoted description if the id is missing from the layout.
        // The switch forwards every checked change, with the button and its new state.
        View view = Utils.findRequiredView(source, R.id.sc_startnow, "field 'scStartNow' and method 'enableStartNow'");
        target.scStartNow = Utils.castView(view, R.id.sc_startnow, "field 'scStartNow'", SwitchCompat.class);
        startNowView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.enableStartNow(p0, p1);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_meeting_start_time, "field 'tvMeetingStartTime' and method 'chooseDateTime'");
        target.tvMeetingStartTime = Utils.castView(view, R.id.tv_meeting_start_time, "field 'tvMeetingStartTime'", TextView.class);
        startTimeView = view;
        // The debouncing listener ignores rapid repeat clicks, so a quick double tap reaches
        // chooseDateTime once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.chooseDateTime(p0);
            }
        });
        // Start and end time share chooseDateTime. The clicked view is passed so the handler can
        // tell which one fired.
        view = Utils.findRequiredView(source, R.id.tv_meeting_end_time, "field 'tvMeetingEndTime' and method 'chooseDateTime'");
        target.tvMeetingEndTime = Utils.castView(view, R.id.tv_meeting_end_time, "field 'tvMeetingEndTime'", TextView.class);
        endTimeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.chooseDateTime(p0);
            }
        });
        target.btnCreateRoom = Utils.findRequiredViewAsType(source, R.id.btn_create_room, "field 'btnCreateRoom'", Button.class);
        target.btnUpdateRoom = Utils.findRequiredViewAsType(source, R.id.btn_update_room, "field 'btnUpdateRoom'", Button.class);
        // These two holders get only a click handler and no fragment field, so they are kept here
        // only to be unbound.
        view = Utils.findRequiredView(source, R.id.tv_meeting_rooms_holder, "method 'openRoomsActivity'");
        roomsHolderView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openRoomsActivity();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_meeting_participants_holder, "method 'openUsersSelectedActivity'");
        participantsHolderView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openUsersSelectedActivity();
            }
        });
    }

    @Override
    public void unbind() {
        BaseBookingFragment target = this.target;
        // target is nulled on the first call, so a second unbind throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etMeetingName = null;
        target.rvUserList = null;
        target.rvRoomList = null;
        target.scStartNow = null;
        target.tvMeetingStartTime = null;
        target.tvMeetingEndTime = null;
        target.btnCreateRoom = null;
        target.btnUpdateRoom = null;

        ((CompoundButton) startNowView).setOnCheckedChangeListener(null);
        startNowView = null;
        startTimeView.setOnClickListener(null);
        startTimeView = null;
        endTimeView.setOnClickListener(null);
        endTimeView = null;
        roomsHolderView.setOnClickListener(null);
        roomsHolderView = null;
        participantsHolderView.setOnClickListener(null);
        participantsHolderView = null;
    }
}
