/*
 * Connects a UserSelectedFragment to its inflated view: rvUserList is found by id, and the confirm
 * button calls confirm through a debouncing listener. unbind clears both references, and it may
 * run only once; a second call throws IllegalStateException.
 */
package com.alvoria.phone.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

/**
 * Binds the list of chosen users and the confirm button that hands the list back.
 */
public class UserSelectedFragment_ViewBinding implements Unbinder {
    private UserSelectedFragment target;

    /**
     * Kept so that unbind can remove the click listener it set.
     */
    private View btnConfirmView;

    public UserSelectedFragment_ViewBinding(final UserSelectedFragment target, View source) {
        this.target = target;

        View view;
        // Throws if the view is missing or is not a RecyclerView; the text names the field in that
        // error.
        target.rvUserList = Utils.findRequiredViewAsType(source, R.id.rv_user_list, "field 'rvUserList'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'confirm'");
        btnConfirmView = view;
        // The debouncing listener ignores rapid repeated taps, so confirm is not run twice by a
        // double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.confirm();
            }
        });
    }

    @Override
    public void unbind() {
        UserSelectedFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvUserList = null;

        btnConfirmView.setOnClickListener(null);
        btnConfirmView = null;
    }
}
