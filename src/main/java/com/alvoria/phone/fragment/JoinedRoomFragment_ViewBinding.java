/*
 * Binds a JoinedRoomFragment to its layout. The participant list and three text actions are stored
 * in the fragment, and each action gets its own debounced listener that forwards the clicked view
 * to the single onClick handler. The three private view fields let unbind detach those listeners
 * after the fragment's own fields are nulled. unbind may run once; a second call throws.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

/**
 * Binds the participant list and the invite, mute-all and unmute-all actions. All three actions
 * go to onClick(View), which tells them apart by the view's id.
 */
public class JoinedRoomFragment_ViewBinding implements Unbinder {
    private JoinedRoomFragment target;

    private View tvInviteView;

    private View tvAllMuteView;

    private View tvAllUnMuteView;

    public JoinedRoomFragment_ViewBinding(final JoinedRoomFragment target, View source) {
        this.target = target;

        View view;
        target.rvParticipantList = Utils.findRequiredViewAsType(source, R.id.rv_participant_list, "field 'rvParticipantList'", RecyclerView.class);
        // If tv_invite is missing or is not a TextView, binding fails at once with an exception
        // carrying this description, rather than leaving a null field.
        view = Utils.findRequiredView(source, R.id.tv_invite, "field 'tvInvite' and method 'onClick'");
        target.tvInvite = Utils.castView(view, R.id.tv_invite, "field 'tvInvite'", TextView.class);
        tvInviteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // onClick receives the clicked view, so it can tell the actions apart only while
                // tv_invite, tv_all_mute and tv_all_unmute keep distinct ids.
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_all_mute, "field 'tvAllMute' and method 'onClick'");
        target.tvAllMute = Utils.castView(view, R.id.tv_all_mute, "field 'tvAllMute'", TextView.class);
        tvAllMuteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_all_unmute, "field 'tvAllUnMute' and method 'onClick'");
        target.tvAllUnMute = Utils.castView(view, R.id.tv_all_unmute, "field 'tvAllUnMute'", TextView.class);
        tvAllUnMuteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        JoinedRoomFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvParticipantList = null;
        target.tvInvite = null;
        target.tvAllMute = null;
        target.tvAllUnMute = null;

        // Removing the listeners drops the anonymous classes that capture target, so the views no
        // longer hold the fragment.
        tvInviteView.setOnClickListener(null);
        tvInviteView = null;
        tvAllMuteView.setOnClickListener(null);
        tvAllMuteView = null;
        tvAllUnMuteView.setOnClickListener(null);
        tvAllUnMuteView = null;
    }
}
