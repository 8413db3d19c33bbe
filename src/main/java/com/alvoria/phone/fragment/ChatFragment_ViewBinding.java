package com.alvoria.phone.fragment;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.MRecyclerView;

/**
 * Binds the receiver spinner, the message list and the input field. The list gets a touch
 * listener so a short tap on it closes the keyboards.
 */
public class ChatFragment_ViewBinding implements Unbinder {
    private ChatFragment target;

    private View rvMessageListView;

    public ChatFragment_ViewBinding(final ChatFragment target, View source) {
        this.target = target;

        View view;
        target.spToSomeOne = Utils.findRequiredViewAsType(source, R.id.sp_to_someone, "field 'spToSomeOne'", Spinner.class);
        view = Utils.findRequiredView(source, R.id.rv_message_list, "field 'rvMessageList' and method 'onMessageListTouch'");
        target.rvMessageList = Utils.castView(view, R.id.rv_message_list, "field 'rvMessageList'", MRecyclerView.class);
        rvMessageListView = view;
        // The handler returns false, so the list still scrolls and handles item clicks.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p0, MotionEvent p1) {
                return target.onMessageListTouch(p0, p1);
            }
        });
        target.etMessage = Utils.findRequiredViewAsType(source, R.id.et_message, "field 'etMessage'", EditText.class);
    }

    @Override
    public void unbind() {
        ChatFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.spToSomeOne = null;
        target.rvMessageList = null;
        target.etMessage = null;

        rvMessageListView.setOnTouchListener(null);
        rvMessageListView = null;
    }
}
