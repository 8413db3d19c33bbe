/*
 * Butter Knife binding for ContactListSelectorFragment: it finds both XRecyclerView lists by ID in
 * the root view and assigns them, failing on a missing or mistyped view; unbind nulls them.
 */
package com.alvoria.phone.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.XRecyclerView;

public class ContactListSelectorFragment_ViewBinding implements Unbinder {
    private ContactListSelectorFragment target;

    public ContactListSelectorFragment_ViewBinding(ContactListSelectorFragment target, View source) {
        this.target = target;

        target.rvOrg = Utils.findRequiredViewAsType(source, R.id.rv_org, "field 'rvOrg'", XRecyclerView.class);
        target.rvPerson = Utils.findRequiredViewAsType(source, R.id.rv_person, "field 'rvPerson'", XRecyclerView.class);
    }

    @Override
    public void unbind() {
        ContactListSelectorFragment target = this.target;
        // Clearing target first makes a second unbind throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvOrg = null;
        target.rvPerson = null;
    }
}
