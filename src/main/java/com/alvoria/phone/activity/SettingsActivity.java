/*
 * Shows the settings screens inside one container. On start it places a SettingsRootFragment that
 * carries the caller's register_user flag, and its back control steps back through the fragment
 * back stack before closing the activity.
 */
package com.alvoria.phone.activity;

import android.os.Bundle;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.SettingsRootFragment;

public class SettingsActivity extends BaseHeadActivity {
    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_settings;
    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.settings));
    }

    @Override
    public void initData() {
        SettingsRootFragment rootFragment = new SettingsRootFragment();
        Bundle data = new Bundle();
        // A missing extra is passed on as false.
        data.putBoolean("register_user", getIntent().getBooleanExtra("register_user", false));
        rootFragment.setArguments(data);
        switchFragment(rootFragment, R.id.fl_settings_container);
    }

    @Override
    public void onBackClick() {
        // Pops only while more than one entry is stacked; otherwise back finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            finish();
        }
    }
}
