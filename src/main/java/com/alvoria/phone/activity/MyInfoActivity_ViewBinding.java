/*
 * Binds MyInfoActivity's views and its remove-account click handler from a root view, and clears
 * them all again in unbind. The parent binding handles the views of the shared header first.
 * Construction and unbind must pair one to one.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class MyInfoActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
    private MyInfoActivity target;

    private View tvRemoveAccountView;

    public MyInfoActivity_ViewBinding(MyInfoActivity target) {
        // The window's decor view is used as the root, so every id is looked up across the whole
        // activity layout.
        this(target, target.getWindow().getDecorView());
    }

    public MyInfoActivity_ViewBinding(final MyInfoActivity target, View source) {
        super(target, source);

        this.target = target;

        // findRequiredViewAsType throws if a view is missing or has a different type, so a layout
        // that lacks any of these ids fails at bind time.
        target.tvMyDepartment = Utils.findRequiredViewAsType(source, R.id.tv_my_department, "field 'tvMyDepartment'", TextView.class);
        target.tvMyMobile = Utils.findRequiredViewAsType(source, R.id.tv_my_mobile, "field 'tvMyMobile'", TextView.class);
        target.tvMyMail = Utils.findRequiredViewAsType(source, R.id.tv_my_mail, "field 'tvMyMail'", TextView.class);
        target.tvMyCode = Utils.findRequiredViewAsType(source, R.id.tv_my_code, "field 'tvMyCode'", TextView.class);
        target.ivAndroidStatus = Utils.findRequiredViewAsType(source, R.id.iv_android_status, "field 'ivAndroidStatus'", ImageView.class);
        target.ivIosStatus = Utils.findRequiredViewAsType(source, R.id.iv_ios_status, "field 'ivIosStatus'", ImageView.class);
        target.ivWebStatus = Utils.findRequiredViewAsType(source, R.id.iv_web_status, "field 'ivWebStatus'", ImageView.class);
        target.ivPcStatus = Utils.findRequiredViewAsType(source, R.id.iv_pc_status, "field 'ivPcStatus'", ImageView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.tv_remove_account, "field 'tvRemoveAccount' and method 'removeAccount'");
        target.tvRemoveAccount = Utils.castView(view, R.id.tv_remove_account, "field 'tvRemoveAccount'", TextView.class);
        // The view is kept so that unbind can remove the listener even after the target's field
        // has been set to null.
        tvRemoveAccountView = view;
        // The debouncing listener drops clicks that come in quick succession, so a double tap does
        // not open two confirm dialogs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.removeAccount(p0);
            }
        });
    }

    @Override
    public void unbind() {
        MyInfoActivity target = this.target;
        // A second unbind throws, because target is nulled on the first call.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tvMyDepartment = null;
        target.tvMyMobile = null;
        target.tvMyMail = null;
        target.tvMyCode = null;
        target.ivAndroidStatus = null;
        target.ivIosStatus = null;
        target.ivWebStatus = null;
        target.ivPcStatus = null;
        target.tvRemoveAccount = null;

        // The listener is detached so the view no longer holds the activity through the anonymous
        // class.
        tvRemoveAccountView.setOnClickListener(null);
        tvRemoveAccountView = null;
        super.unbind();
    }
}
