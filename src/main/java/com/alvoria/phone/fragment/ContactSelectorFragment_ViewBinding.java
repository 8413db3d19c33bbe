/*
 * Wires a ContactSelectorFragment to its layout. The constructor looks up each required view,
 * fills the fragment's three view fields, and attaches click, touch and focus listeners that
 * forward to the fragment's handlers. unbind clears those fields and detaches every listener. Five
 * views are kept in private fields so their listeners can be removed later, because tv_select_all,
 * btn_ok and et_search have no field on the fragment. Construction must come before unbind, and
 * unbind may run once.
 */
package com.alvoria.phone.fragment;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

/**
 * Binds the contact selector's header, select-all row and confirm button. The select-all label
 * is tv_select_all (the raw id on selectAll), the same pairing RoomSelectorFragment uses: the
 * radio button reacts to touches, its label to clicks.
 */
public class ContactSelectorFragment_ViewBinding implements Unbinder {
    private ContactSelectorFragment target;

    private View ivBackView;

    private View rbSelectAllView;

    private View tvSelectAllView;

    private View btnOkView;

    private View etSearchView;

    public ContactSelectorFragment_ViewBinding(final ContactSelectorFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws an IllegalStateException carrying this description if the id is
        // missing, and castView throws the same way if the view is not an ImageView.
        view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'goUpperLevel'");
        target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
        ivBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.goUpperLevel();
            }
        });
        view = Utils.findRequiredView(source, R.id.rb_select_all, "field 'rbSelectAll' and method 'touchSelectAllRadioButton'");
        target.rbSelectAll = Utils.castView(view, R.id.rb_select_all, "field 'rbSelectAll'", RadioButton.class);
        rbSelectAllView = view;
        // A touch listener, not a click listener: the handler consumes the touch, so the button
        // does not toggle itself.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p0, MotionEvent p1) {
                return target.touchSelectAllRadioButton(p1);
            }
        });
        target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_select_all, "method 'selectAll'");
        tvSelectAllView = view;
        // DebouncingOnClickListener drops further clicks until a runnable posted on the view
        // re-enables them, so a rapid double tap runs selectAll once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.selectAll();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_ok, "method 'confirmSelect'");
        btnOkView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.confirmSelect();
            }
        });
        view = Utils.findRequiredView(source, R.id.et_search, "method 'searchSelected'");
        etSearchView = view;
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                // castParam checks that the listener's view argument is an EditText before passing
                // it on; p1 is true when the field gains focus and false when it loses it.
                target.searchSelected(Utils.castParam(p0, "onFocusChange", 0, "searchSelected", 0, EditText.class), p1);
            }
        });
    }

    @Override
    public void unbind() {
        // The target is read into a local and the field is nulled before anything else, so a
        // second call finds null and throws instead of touching the views twice.
        ContactSelectorFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivBack = null;
        target.rbSelectAll = null;
        target.tvCount = null;

        // Listeners are removed so the views no longer reference the fragment.
        ivBackView.setOnClickListener(null);
        ivBackView = null;
        rbSelectAllView.setOnTouchListener(null);
        rbSelectAllView = null;
        tvSelectAllView.setOnClickListener(null);
        tvSelectAllView = null;
        btnOkView.setOnClickListener(null);
        btnOkView = null;
        etSearchView.setOnFocusChangeListener(null);
        etSearchView = null;
    }
}
