/*
 * Butter Knife binding for ContactListFragment: the constructor finds the two XRecyclerView lists
 * and the NestedScrollView in the given root view and stores them in the fragment's fields,
 * failing if an ID is missing or the view has another type; unbind then nulls those fields.
 */
package com.alvoria.phone.fragment;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.XRecyclerView;

public class ContactListFragment_ViewBinding implements Unbinder {
    private ContactListFragment target;

    public ContactListFragment_ViewBinding(ContactListFragment target, View source) {
        this.target = target;

        target.rvOrg = Utils.findRequiredViewAsType(source, R.id.rv_org, "field 'rvOrg'", XRecyclerView.class);
        target.rvPerson = Utils.findRequiredViewAsType(source, R.id.rv_person, "field 'rvPerson'", XRecyclerView.class);
        target.nsvList = Utils.findRequiredViewAsType(source, R.id.nsv_list, "field 'nsvList'", NestedScrollView.class);
    }

    @Override
    public void unbind() {
        ContactListFragment target = this.target;
        // Unbinding works only once: target is cleared first, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvOrg = null;
        target.rvPerson = null;
        target.nsvList = null;
    }
}
