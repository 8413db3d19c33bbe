/*
 * Hosts one fragment in fl_container, chosen by the integer content_type intent extra, and sets a
 * matching header title. The intent's whole extras bundle is passed as that fragment's arguments,
 * so any values the caller puts in the intent are available to the fragment. initView only adds
 * the call to hideSpliteLine after the base setup, and all of the choosing happens in initData.
 */
package com.alvoria.phone.activity;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.AccountSelectorFragment;
import com.alvoria.phone.fragment.ContactSelectorFragment;
import com.alvoria.phone.fragment.RoomSelectorFragment;
import com.alvoria.phone.fragment.ScheduleFragment;
import com.alvoria.phone.fragment.UserSelectedFragment;
import com.alvoria.phone.fragment.UserStatusFragment;
import com.alvoria.phone.view.phonecode.CountryPickerFragment;

public class ContainerActivity extends BaseHeadActivity {

    @Override
    public int getLayoutResourceId() {
        // Supplies the layout, which must contain fl_container, the container every branch below
        // switches into.
        return R.layout.activity_container;
    }

    @Override
    public void initView() {
        super.initView();
        hideSpliteLine();
    }

    @Override
    public void initData() {
        // A missing extra gives -1, and so does any value outside 0 to 6; no branch matches,
        // leaving the container empty and the title unset by this method.
        int type = getIntent().getIntExtra("content_type", -1);
        if (type == 0) {
            setTitle(getString(R.string.participants));
            ContactSelectorFragment fragment = new ContactSelectorFragment();
            fragment.setArguments(getIntent().getExtras());
            switchFragment(fragment, R.id.fl_container);
        } else if (type == 1) {
            // A missing account_type defaults to 0 and gets the company account title; any other
            // value, for example 2, gets the personal conference account title.
            int accountType = getIntent().getIntExtra("account_type", 0);
            if (accountType == 0) {
                setTitle(getString(R.string.company_account));
            } else {
                setTitle(getString(R.string.personal_conference_account));
            }
            // Only the title depends on account_type; the same fragment type is used either way,
            // and it can read account_type itself from the arguments.
            AccountSelectorFragment fragment = new AccountSelectorFragment();
            fragment.setArguments(getIntent().getExtras());
            switchFragment(fragment, R.id.fl_container);
        } else if (type == 2) {
            setTitle(getString(R.string.room));
            RoomSelectorFragment fragment = new RoomSelectorFragment();
            fragment.setArguments(getIntent().getExtras());
            switchFragment(fragment, R.id.fl_container);
        } else if (type == 3) {
            // Uses the resource-id overload of setTitle, while the other branches resolve the
            // string first with getString.
            setTitle(R.string.schedule);
            ScheduleFragment fragment = new ScheduleFragment();
            fragment.setArguments(getIntent().getExtras());
            switchFragment(fragment, R.id.fl_container);
        } else if (type == 4) {
            setTitle(getString(R.string.selected_participants));
            UserSelectedFragment fragment = new UserSelectedFragment();
            fragment.setArguments(getIntent().getExtras());
            switchFragment(fragment, R.id.fl_container);
        } else if (type == 5) {
            // Types 5 and 6 use literal title strings instead of string resources, so these two
            // titles do not change with the device language.
            setTitle("选择国家和地区");
            CountryPickerFragment fragment = new CountryPickerFragment();
            fragment.setArguments(getIntent().getExtras());
            switchFragment(fragment, R.id.fl_container);
        } else if (type == 6) {
            setTitle("我的状态");
            UserStatusFragment fragment = new UserStatusFragment();
            fragment.setArguments(getIntent().getExtras());
            switchFragment(fragment, R.id.fl_container);
        }
    }

}
