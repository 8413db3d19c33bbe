/*
 * Shows one meeting-config page per meeting template under a tab strip, and hands the edited
 * templates back to the caller when the user leaves. initData reads the template map, the per-type
 * config options and a read-only flag from the launching intent. initViewPager builds a
 * MeetingConfigFragment for each template key and names each tab from the template's type code. On
 * back, from the header button or the back key, getTemplates collects each fragment's current
 * template into the same map, which is returned as the result with RESULT_CODE_CONFIG.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.MainPagerAdapter;
import com.alvoria.phone.fragment.BaseBookingFragment;
import com.alvoria.phone.fragment.MeetingConfigFragment;
import com.alvoria.phone.model.ConfigOption;
import com.alvoria.phone.model.Template;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class MeetingConfigActivity extends BaseHeadActivity {

    private static final String TAG = MeetingConfigActivity.class.getSimpleName();

    @BindView(R.id.tl_meeting_type)
    TabLayout tlMeetingType;
    @BindView(R.id.vp_meeting_config)
    ViewPager2 vpMeetingConfig;

    /**
     * Keyed by type code; the same map is updated with the edited templates and returned as the
     * result.
     */
    private HashMap<String, Template> templates;

    private HashMap<String, ArrayList<ConfigOption>> configOptions;

    /**
     * Index i matches page i because both this list and the pages come from iterating the same
     * HashMap while it is unchanged, and its keySet and values visit entries in the same order.
     */
    private List<Template> templateList;

    private boolean onlyRead;

    @Override
    public void initView() {
        // initViewPager reads templates and configOptions, so initData must have filled them
        // before this runs.
        super.initView();
        setTitle("高级设置");
        initViewPager();
    }

    @Override
    public void initData() {
        templates = (HashMap<String, Template>) getIntent().getSerializableExtra("MEETING_TEMPLATE");
        configOptions = (HashMap<String, ArrayList<ConfigOption>>) getIntent().getSerializableExtra("CONFIG_OPTIONS");
        onlyRead = getIntent().getBooleanExtra("ONLY_READ", false);
        // templates must be present in the intent. This list is a snapshot of the values taken
        // before any page edits.
        templateList = new ArrayList<>(templates.values());
    }

    private void initViewPager() {
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        Bundle bundle;
        for (String typecode : templates.keySet()) {
            Fragment configFragment = new MeetingConfigFragment();
            bundle = new Bundle();
            // Each page gets its own template, the options for its type and the shared read-only
            // flag. configOptions.get returns null for a type with no entry, and that null is what
            // the fragment receives.
            bundle.putParcelable("MEETING_TEMPLATE", templates.get(typecode));
            bundle.putParcelableArrayList("CONFIG_OPTIONS", configOptions.get(typecode));
            bundle.putBoolean("ONLY_READ", onlyRead);
            configFragment.setArguments(bundle);
            mainPagerAdapter.addFragment(configFragment);
        }
        // Keeps one page on each side of the current one alive.
        vpMeetingConfig.setOffscreenPageLimit(1);
        vpMeetingConfig.setAdapter(mainPagerAdapter);
        // The tab at position p takes its label from templateList.get(p). For example, a template
        // with type code "03" gets the name returned for "03".
        new TabLayoutMediator(tlMeetingType, vpMeetingConfig, (tab, position) -> tab.setText(getTemplateNameByType(templateList.get(position).getTypecode()))).attach();
    }

    @Override
    protected void onBackClick() {
        Intent intent = new Intent();
        intent.putExtra("MEETING_TEMPLATE", getTemplates());
        // The result is set before super.onBackClick so it is in place when the activity finishes.
        setResult(BaseBookingFragment.RESULT_CODE_CONFIG, intent);
        super.onBackClick();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key sets a result. The event still goes to super, which performs the
        // actual back navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("MEETING_TEMPLATE", getTemplates());
            setResult(BaseBookingFragment.RESULT_CODE_CONFIG, intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_meeting_config;
    }

    /**
     * Maps only the codes "01", "03" and "08" to fixed names; any other code gives an empty tab
     * label.
     */
    private String getTemplateNameByType(String type) {
        switch (type) {
            case "01":
                return "思科视频会议";
            case "03":
                return "ULink会议";
            case "08":
                return "腾讯会议";
            default:
                return "";
        }
    }

    private HashMap<String, Template> getTemplates() {
        MainPagerAdapter adapter = (MainPagerAdapter) vpMeetingConfig.getAdapter();
        if (adapter != null) {
            // Every page added in initViewPager is a MeetingConfigFragment, which is what this
            // cast relies on.
            for (Fragment fragment : adapter.getFragments()) {
                try {
                    Template template = ((MeetingConfigFragment) fragment).getTemplate();
                    // The entry under the template's type code is replaced. If getTemplate throws
                    // JSONException, the previous entry for that type stays and the loop moves on
                    // to the next page.
                    templates.put(template.getTypecode(), template);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // With no adapter, the map read from the intent comes back unchanged.
        return templates;
    }
}
