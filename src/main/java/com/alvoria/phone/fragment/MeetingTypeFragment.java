/*
 * Lets the user pick a meeting type for booking, then opens the matching booking screen in the
 * parent's booking container. initData reads the conference id from the arguments and starts a
 * chain of two requests: first the full list of configured types, then the user's permissions,
 * which filter that list. No allowed type ends with a toast. Exactly one opens its booking
 * fragment at once. Two or more are drawn as selectable rows and the next-step button is shown.
 * The selected row's tag is a type key, and nextStep turns it into a fragment. A failed request
 * swaps the button for a refresh link that restarts the chain.
 */
package com.alvoria.phone.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.MeetingType;
import com.alvoria.phone.model.MenuPermission;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MeetingTypeFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = "MeetingTypeFragment";

    /**
     * Holds one TextView row per allowed type. Each row's tag is its type key, and onClick keeps
     * at most one row selected.
     */
    @BindView(R.id.ll_meeting_type_list)
    LinearLayout llMeetingTypeList;
    /**
     * Shown only after either request fails. Clicking it hides the link and repeats the type
     * query.
     */
    @BindView(R.id.tv_refresh)
    TextView tvRefresh;
    /**
     * Made visible only when two or more types are allowed, and hidden again when either request
     * fails.
     */
    @BindView(R.id.btn_next_step)
    Button btnNextStep;

    /**
     * Conference id from the arguments, or empty when the key is absent. It stays null if there
     * are no arguments at all, and it is passed unchanged to every booking fragment this class
     * creates.
     */
    private String confId;
    /**
     * Prefix that marks a permission string as granting one meeting type. The text after it is
     * compared with the type key.
     */
    private final static String APP_CONF_TYPE_CONTROL = "AppConfTypeControl:";

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_meeting_type;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {
        if (getArguments() != null) {
            // Read before the query starts, so a booking fragment created from the response
            // already carries it.
            confId = getArguments().getString("ulink_confid", "");
        }
        queryMeetingType();
    }


    @OnClick(R.id.btn_next_step)
    public void nextStep() {
        // Stays empty when no row is selected. getBookingFragment maps the empty key to null,
        // which leads to the toast below.
        String selectType = "";
        // Takes the first selected row. onClick keeps selection to a single row, so this is either
        // the user's choice or the first row that initMeetingTypeList preselected.
        for (int i = 0; i < llMeetingTypeList.getChildCount(); i++) {
            View childAt = llMeetingTypeList.getChildAt(i);
            boolean selected = childAt.isSelected();
            if (selected) {
                selectType = (String) childAt.getTag();
                break;
            }
        }

        BaseBookingFragment fragment = getBookingFragment(selectType);
        if (fragment == null) {
            ToastUtil.toast(mActivity, "请选择一个会议类型");
            return;
        }

        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Using add rather than replace keeps this picker under the booking screen. The back-stack
        // entry named after the fragment class lets the back key return here.
        transaction.add(R.id.fl_booking_container, fragment);

        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }

    /**
     * Maps a type key to a new booking fragment. Its arguments carry the participants from this
     * fragment's arguments plus the conference id. Any key not listed, including the empty string
     * from nextStep, returns null, and both callers treat null as no usable type. For example, key
     * "3-8" yields a UTBookingFragment whose bundle holds confId.
     */
    private BaseBookingFragment getBookingFragment(String type) {
        BaseBookingFragment fragment = null;
        Bundle bundle = new Bundle();

        if (getArguments() != null) {
            // Participants are copied only when this fragment has arguments. Otherwise the booking
            // fragment's bundle holds just the conference id.
            LogUtil.d(TAG, "getBookingFragment: " + getArguments().getString("Participants"));
            bundle.putString("Participants", getArguments().getString("Participants"));
        }


        switch (type) {
            case "6":
                fragment = new TraditionalBookingFragment();
                bundle.putString("ulink_confid", confId);
                fragment.setArguments(bundle);
                break;

            case "1":
                fragment = new CMSBookingFragment();
                bundle.putString("ulink_confid", confId);
                fragment.setArguments(bundle);
                break;

            case "8":
                fragment = new TecentBookingFragment();
                bundle.putString("ulink_confid", confId);
                fragment.setArguments(bundle);
                break;

            case "1-8":
                fragment = new CTBookingFragment();
                bundle.putString("ulink_confid", confId);
                fragment.setArguments(bundle);
                break;

            case "3-8":
                fragment = new UTBookingFragment();
                bundle.putString("ulink_confid", confId);
                fragment.setArguments(bundle);
                break;

            case "3":
                fragment = new ULinkBookingFragment();
                bundle.putString("ulink_confid", confId);
                fragment.setArguments(bundle);
                break;

            case "3-3":
                fragment = new ULinkMixBookingFragment();
                bundle.putString("ulink_confid", confId);
                fragment.setArguments(bundle);
                break;

            case "3-12":
                fragment = new UZBookingFragment();
                bundle.putString("ulink_confid", confId);
                fragment.setArguments(bundle);
                break;
        }
        return fragment;
    }


    /**
     * 查询会议类型
     */
    private void queryMeetingType() {
        // Requests every configured meeting type with the token from Config. The response is
        // parsed as a Result wrapping a MeetingType list, and only a non-empty list moves on to
        // the permission check.
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/conference/getConfTypes")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true)
                .tag("getConfTypes")
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result<List<MeetingType>>>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result<List<MeetingType>>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading dialog is keyed by the request tag and closed in onFinish.
                        LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading), "getConfTypes");
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.e(TAG, errorMsg);
                        // Failure hides the next button and offers the refresh link. Any rows
                        // already drawn are left as they were.
                        btnNextStep.setVisibility(View.GONE);
                        tvRefresh.setVisibility(View.VISIBLE);
                        ToastUtil.toast(mActivity, errorMsg);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }

                    @Override
                    public void onSuccess(Result<List<MeetingType>> responseInfo) {
                        // Any code other than 0 shows the server's message. A null or empty list
                        // shows the not-configured toast and stops the chain.
                        if (responseInfo.getCode() == 0) {
                            if (responseInfo.getData() != null && !responseInfo.getData().isEmpty()) {
                                compareUserPermission(responseInfo.getData());
                            } else {
                                ToastUtil.toast(mActivity, "未配置会议类型，暂时无法提供会议预约功能，请联系管理员。");
                            }
                        } else {
                            ToastUtil.toast(mActivity, responseInfo.getMessage());
                        }
                    }
                });
    }

    /**
     * 比较用户权限
     *
     * @param meetingTypes 可配置的全量会议类型
     */
    private void compareUserPermission(List<MeetingType> meetingTypes) {
        // Second step of the chain. It fetches the current user's menu permissions and keeps only
        // the types from meetingTypes that some permission grants.
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/auth/getUserPermission")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true)
                .tag("getUserPermission")
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result<List<MenuPermission>>>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result<List<MenuPermission>>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading), "getUserPermission");
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        btnNextStep.setVisibility(View.GONE);
                        tvRefresh.setVisibility(View.VISIBLE);
                        ToastUtil.toast(mActivity, errorMsg);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }

                    @Override
                    public void onSuccess(Result<List<MenuPermission>> responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            List<MeetingType> userTypes = new ArrayList<>();
                            //保存用户拥有的权限
                            List<MenuPermission> data = responseInfo.getData();
                            // Each type is checked against every permission, and the result keeps
                            // the server's type order. For the permission
                            // "AppConfTypeControl:3-8", the prefix is stripped to "3-8", and a
                            // type whose key is "3-8" is kept. Empty strings and strings without
                            // the prefix are skipped. A type is added once per matching
                            // permission, so a permission listed twice adds its type twice.
                            for (MeetingType type : meetingTypes) {
                                for (MenuPermission permission : data) {
                                    String perm = permission.getPermission();
                                    if (!TextUtils.isEmpty(perm) && perm.startsWith(APP_CONF_TYPE_CONTROL)) {
                                        if (TextUtils.equals(type.getDkey(), perm.replace(APP_CONF_TYPE_CONTROL, ""))) {
                                            userTypes.add(type);
                                        }
                                    }
                                }
                            }

                            // An empty match list and a single type whose key getBookingFragment
                            // does not know both end with the same toast.
                            if (userTypes.isEmpty()) {
                                ToastUtil.toast(mActivity, "未配置用户权限，暂时无法提供会议预约功能，请联系管理员。");
                            } else if (userTypes.size() == 1) {
                                BaseBookingFragment fragment = getBookingFragment(userTypes.get(0).getDkey());
                                if (fragment == null) {
                                    ToastUtil.toast(mActivity, "未配置用户权限，暂时无法提供会议预约功能，请联系管理员。");
                                    return;
                                }
                                // A single allowed type skips the picker. replace swaps this
                                // fragment out with no back-stack entry. commitAllowingStateLoss
                                // lets the commit go through even when the response arrives after
                                // the host has saved its state.
                                getParentFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.fl_booking_container, fragment)
                                        .commitAllowingStateLoss();
                            } else {
                                // The button is revealed only on this path, since the one-type
                                // path never shows the picker.
                                btnNextStep.setVisibility(View.VISIBLE);
                                initMeetingTypeList(userTypes);
                            }
                        } else {
                            ToastUtil.toast(mActivity, responseInfo.getMessage());
                        }
                    }
                });
    }


    /**
     * Rebuilds the rows from scratch so a refresh does not append copies of earlier rows. Each row
     * shows getDvalue() text, stores getDkey() as the tag that nextStep reads, and routes clicks
     * to onClick. The first row starts selected, so next step works without a tap.
     */
    private void initMeetingTypeList(List<MeetingType> meetingTypes) {
        if (meetingTypes == null) return;

        llMeetingTypeList.removeAllViews();
        for (MeetingType type : meetingTypes) {
            TextView tv = new TextView(mActivity);
            tv.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.selector_meeting_type, mActivity.getTheme()));
            tv.setTextColor(ResourcesCompat.getColor(getResources(),
                    R.color.black, mActivity.getTheme()));
            int padding = getResources().getDimensionPixelSize(R.dimen.dp_25);
            tv.setPadding(padding, padding, padding, padding);
            // getDimension already returns pixels, so the unit must be COMPLEX_UNIT_PX. The
            // default unit would scale the size a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_13));
            tv.setText(type.getDvalue());
            tv.setTag(type.getDkey());
            tv.setOnClickListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_16);
            llMeetingTypeList.addView(tv, params);
        }
        if (llMeetingTypeList.getChildCount() > 0) {
            llMeetingTypeList.getChildAt(0).setSelected(true);
        }
    }

    /**
     * Makes the tapped row the only selected one. nextStep reads that state.
     */
    @Override
    public void onClick(View view) {
        for (int i = 0; i < llMeetingTypeList.getChildCount(); i++) {
            View childAt = llMeetingTypeList.getChildAt(i);
            if (childAt.equals(view)) {
                childAt.setSelected(true);
            } else {
                childAt.setSelected(false);
            }
        }

    }

    @OnClick(R.id.tv_refresh)
    public void refreshMeetingType() {
        // The link is hidden before the new query starts, and another failure shows it again.
        tvRefresh.setVisibility(View.GONE);
        queryMeetingType();
    }
}
