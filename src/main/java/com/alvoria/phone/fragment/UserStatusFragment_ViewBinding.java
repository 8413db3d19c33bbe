/*
 * Connects UserStatusFragment to its inflated layout. The constructor looks up the four check-mark
 * images and stores them in the fragment's fields. It also looks up the four status rows and gives
 * each one a debouncing listener that forwards the clicked view to clickUserStatus, which tells
 * the rows apart by id. unbind undoes all of this and may be called only once per binding.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class UserStatusFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null here marks the binding as already cleared.
     */
    private UserStatusFragment target;

    /**
     * The row views are kept only so unbind can detach their listeners; the fragment itself has no
     * fields for them.
     */
    private View rlOnlineView;
    private View rlOfflineView;
    private View rlNotDisturbView;
    private View rlInvisibilityView;

    public UserStatusFragment_ViewBinding(final UserStatusFragment target, View source) {
        this.target = target;

        // Throws if the id is absent or the view is not an ImageView; the description string names
        // the field in that error.
        target.ivOnlineCheck = Utils.findRequiredViewAsType(source, R.id.iv_online_check, "field 'ivOnlineCheck'", ImageView.class);
        target.ivOfflineCheck = Utils.findRequiredViewAsType(source, R.id.iv_offline_check, "field 'ivOfflineCheck'", ImageView.class);
        target.ivNotDisturbCheck = Utils.findRequiredViewAsType(source, R.id.iv_not_disturb_check, "field 'ivNotDisturbCheck'", ImageView.class);
        target.ivInvisibilityCheck = Utils.findRequiredViewAsType(source, R.id.iv_invisibility_check, "field 'ivInvisibilityCheck'", ImageView.class);
        // All four rows share one handler, so the id of the clicked view passed through is what
        // selects the status.
        rlOnlineView= Utils.findRequiredView(source, R.id.rl_online,"method 'clickUserStatus'");
        // Butterknife's debouncing listener ignores further clicks until the current one has been
        // handled, so a double tap sends one status request.
        rlOnlineView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickUserStatus(view);
            }
        });
        rlOfflineView= Utils.findRequiredView(source, R.id.rl_offline,"method 'clickUserStatus'");
        rlOfflineView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickUserStatus(view);
            }
        });
        rlNotDisturbView= Utils.findRequiredView(source, R.id.rl_not_disturb,"method 'clickUserStatus'");
        rlNotDisturbView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickUserStatus(view);
            }
        });
        rlInvisibilityView= Utils.findRequiredView(source, R.id.rl_invisibility,"method 'clickUserStatus'");
        rlInvisibilityView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickUserStatus(view);
            }
        });
    }

    @Override
    public void unbind() {
        UserStatusFragment target = this.target;
        // A second call throws instead of failing later on an already-nulled row view.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivOnlineCheck = null;
        target.ivOfflineCheck = null;
        target.ivNotDisturbCheck = null;
        target.ivInvisibilityCheck = null;
        // Removing the listener drops the row's reference to the anonymous class, which holds the
        // fragment.
        rlOnlineView.setOnClickListener(null);
        rlOnlineView = null;
        rlOfflineView.setOnClickListener(null);
        rlOfflineView = null;
        rlNotDisturbView.setOnClickListener(null);
        rlNotDisturbView = null;
        rlInvisibilityView.setOnClickListener(null);
        rlInvisibilityView = null;
    }
}
