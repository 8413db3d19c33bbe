/*
 * Builds a form of meeting configuration rows from a template's JSON config string and a list of
 * option definitions, then writes the edited values back into the template as JSON. initData reads
 * the template, option list and read-only flag from the fragment arguments. initView relies on
 * them: it parses the JSON, sorts the options, and adds one row to llConfigList for each option
 * whose name is a JSON key, in option order. Each row's value view carries its key as tags, and
 * getTemplate walks the rows by position to rebuild the JSON. Three flags read from the JSON link
 * rows: the sign-in switch shows or hides two time rows, and the designated participants switch
 * forces and locks the needLogin switch.
 */
package com.alvoria.phone.fragment;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.ConfigOption;
import com.alvoria.phone.model.Template;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.HelpBottomDialog;
import com.alvoria.phone.view.MultiItemBottomDialog;
import com.gyf.immersionbar.ImmersionBar;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingConfigFragment extends BaseFragment {
    private static final String TAG = "MeetingConfigFragment";
    @BindView(R.id.ll_config_list)
    LinearLayout llConfigList;
    @BindView(R.id.scroll_view)
    ScrollView scrollView;
    private Template template;
    /**
     * Sorted in place by its natural ordering in initTemplate; that order fixes the order of the
     * rows.
     */
    private List<ConfigOption> configOptions;
    /**
     * When true every row keeps its value but the input is disabled or replaced by plain text.
     */
    private boolean onlyRead;
    /**
     * Set only from the JSON; it decides whether the signInStartTime and releaseResourceTime rows
     * start visible, and later toggles go straight to handleSignViewDisplay instead.
     */
    private boolean openSignIn;
    /**
     * If true when the needLogin row is built, that switch is shown checked and locked.
     */
    private boolean designatedParticipants;
    /**
     * The user's own needLogin setting: starts from the JSON, follows each toggle of the needLogin
     * switch, and is put back when designated participants is turned off.
     */
    private boolean oldNeedLogin;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_meeting_config;
    }

    @Override
    public void initView() {
        ImmersionBar.with(this).keyboardEnable(true).init();
        try {
            // Only the JSONObject constructor can throw here, before any row exists, so bad JSON
            // leaves the form empty and a later getTemplate writes "{}" as the config string.
            initTemplate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initData() {
        // Without arguments the three fields keep their defaults (null, null, false).
        if (getArguments() != null) {
            template = getArguments().getParcelable("MEETING_TEMPLATE");
            configOptions = getArguments().getParcelableArrayList("CONFIG_OPTIONS");
            onlyRead = getArguments().getBoolean("ONLY_READ");
        }
    }

    private void initTemplate() throws JSONException {
        JSONObject jsonObject = new JSONObject(template.getConfigstr());
        Collections.sort(configOptions);
        // This first pass reads the flags before any row is built, because the needLogin and
        // sign-in time rows consult them and the JSON may list those keys after the rows that need
        // them; matching here ignores case.
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("openSignIn".equalsIgnoreCase(key)) {
                openSignIn = jsonObject.optBoolean(key, false);
            } else if ("designatedParticipants".equalsIgnoreCase(key)) {
                designatedParticipants = jsonObject.optBoolean(key, false);
            } else if ("needLogin".equalsIgnoreCase(key)) {
                oldNeedLogin = jsonObject.optBoolean(key, false);
            }
        }
        // The outer loop follows the sorted options, not the JSON order, and the inner match is
        // exact and case-sensitive: an option with no matching key gets no row, and a JSON key
        // with no option gets no row and so is dropped by getTemplate.
        for (ConfigOption configOption : configOptions) {
            Iterator<String> serverKeys = jsonObject.keys();
            while (serverKeys.hasNext()) {
                String key = serverKeys.next();
                Object value = jsonObject.opt(key);
                if (TextUtils.equals(configOption.getName(), key)) {
                    createOption(key, value, configOption);
                }
            }
        }
    }

    /**
     * 生成选项view
     */
    private void createOption(String key, Object value, ConfigOption configOption) {
        if (configOption == null) {
            return;
        }

        // Value types 0, 2 and 4 build rows; any other type adds nothing.
        switch (configOption.getValuetype()) {
            case 0://字符型
                createInputOption(key, value, configOption);
                break;
            case 2://dropdown
                // A dropdown whose default is "true" or "false" becomes a switch. A Boolean value
                // is used as is, a String is true only when exactly "true" (so "TRUE" gives
                // false), and any other value type adds no row.
                if (isSwitchOption(configOption)) {//切换按钮
                    if (value instanceof Boolean) {
                        createSwitchOption(key, (Boolean) value, configOption);
                    } else if (value instanceof String) {
                        createSwitchOption(key, "true".equals(value), configOption);
                    }
                } else {
                    createDropdownOption(key, value, configOption);
                }
                break;
            case 4://输入框：只能输入数字
                createNumberInputOption(key, value, configOption);
                break;
        }
    }

    private boolean isSwitchOption(ConfigOption configOption) {
        // Comparison ignores case, so a default of "True" also counts; a null default gives false.
        return "true".equalsIgnoreCase(configOption.getDefaultvalue()) || "false".equalsIgnoreCase(configOption.getDefaultvalue());
    }

    /**
     * create输入型选项
     */
    private void createInputOption(String key, Object value, ConfigOption configOption) {
        View rootView = View.inflate(mActivity, R.layout.layout_input_config_item, null);
        // Hidden rows are still added, so getTemplate still writes their values back.
        rootView.setVisibility("1".equals(configOption.getIsShow()) ? View.VISIBLE : View.GONE);
        int height = getResources().getDimensionPixelSize(R.dimen.dp_50);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        llConfigList.addView(rootView, layoutParams);
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        EditText etValue = rootView.findViewById(R.id.et_value);
        // The help icon and its click only appear when remarks are non-empty; the icon is sized to
        // one line of the title.
        if (!TextUtils.isEmpty(configOption.getRemarks())) {
            tvTitle.setCompoundDrawables(null, null, getDrawableSimple(R.drawable.ic_help, tvTitle.getLineHeight(), tvTitle.getLineHeight()), null);
            tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelpDialog(configOption.getRemarks());
                }
            });
        }
        tvTitle.setText(configOption.getDescription());

        // The plain tag lets findViewWithTag find the view by key; tag_qes_key and tag_qes_value
        // are what getTemplate reads, and tag_qes_value keeps the original JSON value.
        etValue.setTag(key);
        etValue.setTag(R.id.tag_qes_key, key);
        etValue.setTag(R.id.tag_qes_value, value);
        // Only Integer, Float, Double and String values are shown; any other type leaves the field
        // empty.
        if (value instanceof Integer) {
            etValue.setText(String.valueOf((int) value));
        } else if (value instanceof Float) {
            etValue.setText(String.valueOf((float) value));
        } else if (value instanceof Double) {
            etValue.setText(String.valueOf((double) value));
        } else if (value instanceof String) {
            etValue.setText((String) value);
        }
        // Read-only only disables editing; the row's current text is still collected by
        // getTemplate.
        if (onlyRead) {
            rootView.setClickable(false);
            rootView.setOnClickListener(null);
            etValue.setEnabled(false);
            etValue.setOnClickListener(null);
        }
    }

    /**
     * create开关型选项
     */
    private void createSwitchOption(String key, boolean value, ConfigOption configOption) {
        View rootView = View.inflate(mActivity, R.layout.layout_switch_config_item, null);
        rootView.setVisibility("1".equals(configOption.getIsShow()) ? View.VISIBLE : View.GONE);
        int height = getResources().getDimensionPixelSize(R.dimen.dp_50);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        llConfigList.addView(rootView, layoutParams);
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        SwitchCompat scValue = rootView.findViewById(R.id.sc_value);
        TextView tvSwitchDesc = rootView.findViewById(R.id.tv_switch_desc);
        if (!TextUtils.isEmpty(configOption.getRemarks())) {
            tvTitle.setCompoundDrawables(null, null, getDrawableSimple(R.drawable.ic_help, tvTitle.getLineHeight(), tvTitle.getLineHeight()), null);
            tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelpDialog(configOption.getRemarks());
                }
            });
        }
        tvTitle.setText(configOption.getDescription());
        // The initial state is set before the listener is attached at the end, so building the row
        // does not run any linked-row handling or touch oldNeedLogin.
        scValue.setChecked(value);
        scValue.setTag(key);
        if (onlyRead) {
            rootView.setClickable(false);
            rootView.setOnClickListener(null);
            scValue.setVisibility(View.GONE);
            scValue.setClickable(false);
            // In read-only mode the switch is hidden and a 是/否 text shows the value instead.
            tvSwitchDesc.setText(value ? "是" : "否");
            tvSwitchDesc.setVisibility(View.VISIBLE);
        }
        // This setChecked also runs before the listener exists, so oldNeedLogin keeps the JSON
        // value and can be restored when designated participants is turned off.
        if ("needLogin".equalsIgnoreCase(key) && designatedParticipants) {
            scValue.setChecked(true);
            scValue.setClickable(false);
        }
        scValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch's key tag picks the linked behaviour, ignoring case; other switches
                // only change their own state.
                if ("openSignIn".equalsIgnoreCase((String) buttonView.getTag())) {
                    handleSignViewDisplay(isChecked);
                } else if ("designatedParticipants".equalsIgnoreCase((String) buttonView.getTag())) {
                    handleNeedJoinViewDisable(isChecked);
                } else if ("needLogin".equalsIgnoreCase((String) buttonView.getTag())) {
                    oldNeedLogin = isChecked;
                }
            }
        });
    }

    /**
     * create下拉选型菜单项
     */
    private void createDropdownOption(String key, Object value, ConfigOption configOption) {
        View rootView = View.inflate(mActivity, R.layout.layout_dropdown_config_item, null);
        rootView.setVisibility("1".equals(configOption.getIsShow()) ? View.VISIBLE : View.GONE);
        int height = getResources().getDimensionPixelSize(R.dimen.dp_50);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        llConfigList.addView(rootView, layoutParams);
        // For the two sign-in time rows this replaces the isShow visibility set above.
        if ("signInStartTime".equalsIgnoreCase(key) || "releaseResourceTime".equalsIgnoreCase(key)) {
            rootView.setVisibility(openSignIn ? View.VISIBLE : View.GONE);
        }
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        TextView tvValue = rootView.findViewById(R.id.tv_value);
        TextView tvSelectedValue = rootView.findViewById(R.id.tv_selected_value);
        if (!TextUtils.isEmpty(configOption.getRemarks())) {
            tvTitle.setCompoundDrawables(null, null, getDrawableSimple(R.drawable.ic_help, tvTitle.getLineHeight(), tvTitle.getLineHeight()), null);
            tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelpDialog(configOption.getRemarks());
                }
            });
        }
        rootView.setOnClickListener(view -> {
            // valueoption holds value:label pairs separated by ';'; for example "15:a;30:b" gives
            // {15→a, 30→b}. Pieces without ':' are skipped, a repeated value keeps its last label,
            // and a label containing ':' is cut at that colon.
            String optionStr = configOption.getValueoption();
            String[] optionArray = optionStr.split(";");
            HashMap<String, String> options = new HashMap<>();
            for (String str : optionArray) {
                String[] singleOption = str.split(":");
                if (singleOption.length > 1) {
                    options.put(singleOption[0], singleOption[1]);
                }
            }
            new MultiItemBottomDialog(mActivity, options)
                    .setOnItemClickListener((view1, data) -> {
                        tvValue.setText(view1.getText());
                        tvValue.setTag(R.id.tag_qes_value, data);
                    }).show();
        });

        // If no option matches the stored value, getDisplayValue gives "" and the row shows blank
        // while the tag still holds the original value.
        String optionValue = getDisplayValue(configOption, value.toString());
        tvTitle.setText(configOption.getDescription());
        tvValue.setText(optionValue);
        tvValue.setTag(key);
        tvValue.setTag(R.id.tag_qes_key, key);
        // Until something is picked, tag_qes_value is the raw JSON value, so an untouched dropdown
        // writes back the same value and type.
        tvValue.setTag(R.id.tag_qes_value, value);
        if (onlyRead) {
            rootView.setClickable(false);
            rootView.setOnClickListener(null);
            tvValue.setVisibility(View.GONE);
            tvSelectedValue.setText(optionValue);
            tvSelectedValue.setVisibility(View.VISIBLE);
        }
    }

    /**
     * create只能输入数字的选项
     */
    private void createNumberInputOption(String key, Object value, ConfigOption configOption) {
        View rootView = View.inflate(mActivity, R.layout.layout_input_config_item, null);
        rootView.setVisibility("1".equals(configOption.getIsShow()) ? View.VISIBLE : View.GONE);
        int height = getResources().getDimensionPixelSize(R.dimen.dp_50);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        llConfigList.addView(rootView, layoutParams);
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        EditText etValue = rootView.findViewById(R.id.et_value);
        if (!TextUtils.isEmpty(configOption.getRemarks())) {
            tvTitle.setCompoundDrawables(null, null, getDrawableSimple(R.drawable.ic_help, tvTitle.getLineHeight(), tvTitle.getLineHeight()), null);
            tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelpDialog(configOption.getRemarks());
                }
            });
        }
        tvTitle.setText(configOption.getDescription());
        // TYPE_CLASS_NUMBER set here is how getTemplate tells number rows from text rows.
        etValue.setText(String.valueOf(value));
        etValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        etValue.setTag(key);
        etValue.setTag(R.id.tag_qes_key, key);
        etValue.setTag(R.id.tag_qes_value, value);
        etValue.addTextChangedListener(new TextWatcher() {
            // lastText is the last accepted text; valueoption is expected as "min-max", so "1-100"
            // allows 1 to 100, while any other shape, such as "-5-10" (three parts), skips the
            // check and only logs.
            String lastText = String.valueOf(value);
            final String defaultValue = configOption.getValueoption();
            final String[] inputNumberRanges = defaultValue.split("-");

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (inputNumberRanges.length == 2) {
                    // With range "1-100", typing "150" parses to 150, which is above 100, so the
                    // text reverts to lastText and a toast shows 不能大于100.
                    int number = NumberUtil.parseInt(s.toString(), 0);
                    int leftRange = NumberUtil.parseInt(inputNumberRanges[0], 0);
                    int rightRange = NumberUtil.parseInt(inputNumberRanges[1], 0);
                    if (number < leftRange) {
                        // The watcher is removed around setText so the revert does not re-enter
                        // onTextChanged and check itself again.
                        etValue.removeTextChangedListener(this);
                        etValue.setText(lastText);
                        etValue.addTextChangedListener(this);
                        ToastUtil.toast(getContext(), "不能小于" + inputNumberRanges[0]);
                    } else if (number > rightRange) {
                        etValue.removeTextChangedListener(this);
                        etValue.setText(lastText);
                        etValue.addTextChangedListener(this);
                        ToastUtil.toast(getContext(), "不能大于" + inputNumberRanges[1]);
                    } else {
                        // Only accepted text is remembered, so the next out-of-range edit reverts
                        // to the last valid value.
                        lastText = s.toString();
                    }
                } else {
                    lastText = s.toString();
                    LogUtil.w(TAG, "number input range: " + configOption.getValueoption());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (onlyRead) {
            rootView.setClickable(false);
            rootView.setOnClickListener(null);
            etValue.setEnabled(false);
            etValue.setOnClickListener(null);
        }
    }

    /**
     * 根据ConfigOption获取选项描述
     */
    private String getDisplayValue(ConfigOption configOption, String value) {
        // Uses the same value:label format as the dropdown click but returns the first match; with
        // "0:off;1:on" and value "1" it returns "on", and with no match it returns "".
        String optionStr = configOption.getValueoption();
        String[] optionArray = optionStr.split(";");
        for (String optionStr1 : optionArray) {
            String[] singleOption = optionStr1.split(":");
            if (singleOption.length > 1) {
                if (TextUtils.equals(singleOption[0], value)) {
                    return singleOption[1];
                }
            }
        }
        return "";
    }

    /**
     * 获取template
     */
    public Template getTemplate() throws JSONException {
        // When llConfigList is null the template is returned with its config string unchanged.
        if (llConfigList != null) {
            // The JSON is rebuilt only from rows, so keys that had no row are not in the new
            // config string.
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < llConfigList.getChildCount(); i++) {
                ViewGroup itemView = (ViewGroup) llConfigList.getChildAt(i);
                // Each row's value view must be its second child. SwitchCompat and EditText are
                // both TextView subclasses, so they must be tested before the plain TextView
                // branch.
                View contentView = itemView.getChildAt(1);
                if (contentView instanceof SwitchCompat) {
                    SwitchCompat switchCompat = (SwitchCompat) contentView;
                    jsonObject.put((String) switchCompat.getTag(), switchCompat.isChecked());
                } else if (contentView instanceof EditText) {
                    EditText editText = (EditText) contentView;
                    // An empty number field writes back its original value from tag_qes_value;
                    // otherwise the text is written as a String, so a number 30 entered or kept
                    // becomes "30".
                    if (editText.getInputType() == InputType.TYPE_CLASS_NUMBER && TextUtils.isEmpty(editText.getText().toString())) {
                        jsonObject.put((String) contentView.getTag(R.id.tag_qes_key), contentView.getTag(R.id.tag_qes_value));
                    } else {
                        jsonObject.put((String) contentView.getTag(R.id.tag_qes_key), editText.getText().toString());
                    }
                } else if (contentView instanceof TextView) {
                    LogUtil.d("test", contentView.getTag(R.id.tag_qes_key) + "---" + contentView.getTag(R.id.tag_qes_value));
                    jsonObject.put((String) contentView.getTag(R.id.tag_qes_key), contentView.getTag(R.id.tag_qes_value));
                }
            }
            // The template from the arguments is changed in place and the same object is returned.
            template.setConfigstr(jsonObject.toString());
        }
        return template;
    }

    private Drawable getDrawableSimple(int resId, int width, int height) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, mActivity.getTheme());
        if (drawable != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set; a
            // missing resource returns null and the title simply gets no icon.
            drawable.setBounds(0, 0, width, height);
        }
        return drawable;
    }

    private void showHelpDialog(String helpContent) {
        new HelpBottomDialog(mActivity, helpContent).show();
    }

    /**
     * 开启会议签到时的选项控制
     */
    private void handleSignViewDisplay(boolean isChecked) {
        // The dropdown value view is found by its plain key tag, matched exactly; its parent is
        // the whole row.
        View signViewStart = llConfigList.findViewWithTag("signInStartTime");
        int signBottomStart = 0;
        int signBottomEnd = 0;
        if (signViewStart != null && signViewStart.getParent() != null) {
            ((View) signViewStart.getParent()).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            // getBottom gives the position from the last layout pass; a row that has never been
            // laid out reports 0.
            signBottomStart = ((View) signViewStart.getParent()).getBottom();
        } else {
            LogUtil.e(TAG, "找不到signInStartTime： " + signViewStart);
        }
        View signViewEnd = llConfigList.findViewWithTag("releaseResourceTime");
        if (signViewEnd != null && signViewEnd.getParent() != null) {
            ((View) signViewEnd.getParent()).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            signBottomEnd = ((View) signViewEnd.getParent()).getBottom();

        } else {
            LogUtil.e(TAG, "找不到releaseResourceTime： " + signViewEnd);
        }
        // Scrolling to the lower of the two bottoms brings both rows into view; when both are 0 no
        // scroll happens, and the scroll is posted to run after the current message.
        int position = Math.max(signBottomStart, signBottomEnd);
        if (isChecked && position != 0) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, position);
                }
            });
        }
    }

    /**
     * 指定与会人时的选项控制
     */
    private void handleNeedJoinViewDisable(boolean isChecked) {
        //禁用needLogin
        SwitchCompat switchCompat = llConfigList.findViewWithTag("needLogin");
        // While designated participants is on, the needLogin switch cannot be toggled by the user.
        switchCompat.setClickable(!isChecked);
        if (isChecked) {
            // setChecked runs the needLogin switch's own listener, which copies the new state into
            // oldNeedLogin, so the user's own setting is kept aside and put back afterwards.
            boolean savedNeedLogin = oldNeedLogin;
            switchCompat.setChecked(isChecked);
            oldNeedLogin = savedNeedLogin;
        } else {
            // This setChecked runs the needLogin listener, which sets oldNeedLogin to the same
            // value it already holds.
            switchCompat.setChecked(oldNeedLogin);
        }
    }
}
