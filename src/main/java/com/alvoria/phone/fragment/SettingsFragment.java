/*
 * Shows details of the current meeting and, when the user is host, lets them extend the meeting or
 * change its password through the VMS admin API. initData reads the meeting from the fragment
 * arguments and decides host status by comparing the uuid and host strings. initView then fills
 * the views. Both run each time the fragment is shown again, so the arguments bundle acts as the
 * source of truth, and updateConfInfo writes new data back into it. Dialog input is checked,
 * turned into a JSON body chosen by conference type, and posted by execPostRequest.
 */
package com.alvoria.phone.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.gyf.immersionbar.ImmersionBar;

import ecm.model.ConfInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {
    /**
     * Password to display. It falls back to the no_password string when the argument is absent.
     */
    private String password;
    /**
     * Current meeting. It may be null, and each use below checks for null before reading it.
     */
    private ConfInfo confInfo;

    @BindView(R.id.settings_title)
    FrameLayout flTitle;

    @BindView(R.id.tv_meeting_topic)
    TextView tvMeetingTopic;

    @BindView(R.id.tv_booking_user)
    TextView tvBookingUser;

    @BindView(R.id.tv_start_time)
    TextView tvStartTime;

    @BindView(R.id.tv_end_time)
    TextView tvEndTime;

    @BindView(R.id.tv_meeting_password)
    TextView tvMeetingPassword;

    @BindView(R.id.tv_meeting_account)
    TextView tvMeetingAccount;

    @BindView(R.id.tv_meeting_number)
    TextView tvMeetingNumber;

    @BindView(R.id.rl_meeting_account)
    RelativeLayout rlMeetingAccount;

    @BindView(R.id.tv_settings_back)
    TextView tvSettingsBack;

    @BindView(R.id.tv_longer_time)
    TextView tvLongerTime;

    @BindView(R.id.tv_change_password)
    TextView tvChangePassword;

    /**
     * Each dialog is created on first use and reused afterwards, so text typed earlier is still in
     * the field when the dialog reopens.
     */
    private NormalDialog longerTimeDialog;
    private NormalDialog changePwdDialog;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Status bar text is dark while the fragment is visible and light once it is hidden. The
        // title bar view is passed so ImmersionBar can lay it out against the status bar.
        ImmersionBar.with(this)
                .statusBarDarkFont(!hidden)
                .titleBar(flTitle)
                .keyboardEnable(true)
                .init();
        // Hiding does not refresh anything. Showing re-reads the arguments and redraws, which
        // picks up data stored by updateConfInfo while the fragment was hidden.
        if (!hidden) {
            initData();
            initView();
        }
    }

    @Override
    public void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            confInfo = bundle.getParcelable("confInfo");
            password = bundle.getString("ulink_meeting_passowrd", getString(R.string.no_password));
            String uuid = bundle.getString("uuid", "");
            String host = bundle.getString("host", "");

            // The user counts as host only when host is non-empty and equal to uuid. Both default
            // to an empty string, which would compare equal, so the emptiness check stops missing
            // arguments from granting host controls.
            if (!TextUtils.isEmpty(host) && TextUtils.equals(uuid, host)) {
                hostChanged(true);
            } else {
                hostChanged(false);
            }
        }

    }

    @Override
    public void initView() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .titleBar(flTitle)
                .keyboardEnable(true)
                .init();
        // Depends on initData having run first. Otherwise password and confInfo are still null,
        // which gives the no-password text and the empty-info toast.
        updatePassword(password);
        initMeetingInfo(confInfo);
    }

    private void initMeetingInfo(ConfInfo confInfo) {
        // The account row is hidden when the auto_cloud_room preference is true, and shown when it
        // is false or unset.
        rlMeetingAccount.setVisibility(SpfUtils.getBoolean("auto_cloud_room",false)?View.GONE:View.VISIBLE);
        if (confInfo != null) {
            tvMeetingTopic.setText(confInfo.getDescription());
            tvMeetingAccount.setText(confInfo.getCloudRoomName());
            tvBookingUser.setText(confInfo.getBookingUserName());
            tvMeetingNumber.setText(confInfo.getConfNum());
            long startTime = confInfo.getStartTime();
            // A zero timestamp is treated as missing and shown as the query-failed text instead of
            // being formatted as a date.
            if (startTime == 0) {
                tvStartTime.setText(getString(R.string.query_failed));
            } else {
                tvStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(startTime, "yyyy-MM-dd HH:mm"));
            }

            long endTime = confInfo.getEndTime();
            if (endTime == 0) {
                tvEndTime.setText(getString(R.string.query_failed));
            } else {
                tvEndTime.setText(TimeUtil.unixTimestamp2BeijingTime(endTime, "yyyy-MM-dd HH:mm"));
            }
        } else {
            ToastUtil.toast(getActivity(), "会议室信息为空");
        }

    }

    @OnClick({R.id.tv_settings_back, R.id.tv_longer_time, R.id.tv_change_password})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_settings_back:
                // Hiding, rather than removing, keeps the fragment and its arguments alive.
                // onHiddenChanged then runs with hidden set to true.
                getParentFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
                break;
            case R.id.tv_longer_time:
                showLongerTimeDialog();
                break;
            case R.id.tv_change_password:
                showChangePwdDialog();
                break;
        }
    }

    private void showLongerTimeDialog() {
        if (longerTimeDialog == null) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_longer_time, null);
            longerTimeDialog = new NormalDialog(mActivity)
                    .setTitle(getString(R.string.longer_time))
                    .setContent(view)
                    .setYesOnclickListener(getString(R.string.dialog_confirm), (view12, dialog) -> {
                        EditText editText = view12.findViewById(R.id.et_longer_time);
                        String time = editText.getText().toString();
                        if (TextUtils.isEmpty(time)) {
                            ToastUtil.toast(mActivity, getString(R.string.time_empty));
                            return;
                        }
                        // Accepts 1 to 60 inclusive, so 75 or 0 is rejected. On rejection the
                        // dialog stays open, because dismiss is reached only after both checks
                        // pass.
                        if (NumberUtil.parseInt(time, 0) < 1 || NumberUtil.parseInt(time, 0) > 60) {
                            //范围1-60
                            ToastUtil.toast(mActivity, getString(R.string.time_range_invalid));
                            return;
                        }
                        // The dialog closes before the request starts, so the loading dialog is
                        // not drawn on top of it.
                        dialog.dismiss();
                        longerTime(time);
                    })
                    .setNoOnclickListener(getString(R.string.dialog_cancel), (view1, dialog) -> dialog.dismiss());
            longerTimeDialog.show();
        } else {
            if (!longerTimeDialog.isShowing()) {
                longerTimeDialog.show();
            }
        }
    }

    private void showChangePwdDialog() {
        if (changePwdDialog == null) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_change_password, null);
            changePwdDialog = new NormalDialog(mActivity)
                    .setTitle(getString(R.string.change_password))
                    .setContent(view)
                    .setYesOnclickListener(getString(R.string.dialog_confirm), (view12, dialog) -> {
                        EditText editText = view12.findViewById(R.id.et_change_pwd);
                        String pwd = editText.getText().toString();
                        // The text is sent without any check, an empty string included. Its length
                        // is limited only by the filter set below.
                        dialog.dismiss();
                        changePassword(pwd);
                    })
                    .setNoOnclickListener(getString(R.string.dialog_cancel), (view1, dialog) -> dialog.dismiss());

            // A positive pwd_length preference caps the input length, while 0 or unset leaves it
            // unlimited. The filter is applied once, when the dialog is first built, so a later
            // change to the preference does not reach an existing dialog.
            int pwd_length = SpfUtils.getInt("pwd_length",0);
            if (pwd_length > 0){
                EditText editText = view.findViewById(R.id.et_change_pwd);
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pwd_length)});
            }

            changePwdDialog.show();
        } else {
            if (!changePwdDialog.isShowing()) {
                changePwdDialog.show();
            }
        }
    }

    private void longerTime(String time) {
        int newTime = NumberUtil.parseInt(time, 0);
        if (confInfo != null) {
            String url;
            JSONObject jsonObject = new JSONObject();
            // Type 1 conferences get a new absolute end time through setConferenceInfo. Other
            // types use the longer endpoint, which is given a count of minutes.
            if ("1".equals(confInfo.getAllConferenceType())) {
                //通过setConferenceInfo接口设置会议延时
                url = Config.getVmsUrl() + "/admin/api/v2/conference/setConferenceInfo/" + confInfo.getId();
                try {
                    // Minutes become milliseconds using long arithmetic, so there is no int
                    // overflow. For example, 15 adds 15 * 60 * 1000 = 900000 to the current end
                    // time.
                    jsonObject.put("endTime", confInfo.getEndTime() + newTime * 60L * 1000L);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                //通过延时接口设置会议延时
                url = Config.getVmsUrl() + "/admin/api/v2/conference/longer/" + confInfo.getId();
                try {
                    jsonObject.put("time", newTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            execPostRequest(url, jsonObject.toString());
        } else {
            ToastUtil.toast(getActivity(), "会议信息为空");
        }
    }

    private void changePassword(String pwd) {
        if (confInfo != null) {
            JSONObject jsonObject = new JSONObject();
            String url;
            // The two endpoints expect different field names, password and pwd, so the key must
            // follow the URL chosen.
            if ("1".equals(confInfo.getAllConferenceType())) {
                //通过setConferenceInfo接口设置会议密码
                url = Config.getVmsUrl() + "/admin/api/v2/conference/setConferenceInfo/" + confInfo.getId();
                try {
                    jsonObject.put("password", pwd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                url = Config.getVmsUrl() + "/admin/api/v2/conference/changePwd/" + confInfo.getId();
                try {
                    jsonObject.put("pwd", pwd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            execPostRequest(url, jsonObject.toString());
        } else {
            ToastUtil.toast(getActivity(), "会议信息为空");
        }
    }

    public void hostChanged(boolean self) {
        // For type 1 conferences the button visibility is never changed here. When confInfo is
        // still null, the method goes on and applies self.
        if (confInfo != null && "1".equals(confInfo.getAllConferenceType())) {
            return;
        }
        // Posted to the UI thread so that callers on other threads can report a host change.
        runOnUiThread(() -> {
            if (self) {
                tvLongerTime.setVisibility(View.VISIBLE);
                tvChangePassword.setVisibility(View.VISIBLE);
            } else {
                tvLongerTime.setVisibility(View.GONE);
                tvChangePassword.setVisibility(View.GONE);
                // Losing host status also closes any open dialog, so nothing is submitted from a
                // dialog that was opened while the user was host.
                if (longerTimeDialog != null && longerTimeDialog.isShowing()) {
                    longerTimeDialog.dismiss();
                }
                if (changePwdDialog != null && changePwdDialog.isShowing()) {
                    changePwdDialog.dismiss();
                }
            }
        });

    }

    /**
     * An empty or null value shows the no-password string instead of a blank field.
     */
    public void updatePassword(String pwdUnEncrypt) {
        tvMeetingPassword.setText(TextUtils.isEmpty(pwdUnEncrypt) ? getString(R.string.no_password) : pwdUnEncrypt);
    }

    /**
     * Null is ignored. Storing the meeting in the arguments keeps it for later initData calls,
     * which would otherwise restore the old meeting when the fragment is shown again.
     */
    public void updateConfInfo(ConfInfo confInfo) {
        if (confInfo != null) {
            this.confInfo = confInfo;
            Bundle bundle = getArguments();
            if (bundle != null) {
                bundle.putParcelable("confInfo", confInfo);
            }
            // The meeting pin is what the password field displays.
            String pwd = confInfo.getPin();
            updatePassword(pwd);
            initMeetingInfo(confInfo);
        }
    }

    /**
     * 基础POST请求
     */
    private void execPostRequest(String url, String params) {
        // The VMS token is sent as the Authorization header. The tag matches the one used for the
        // loading dialog below.
        AsyncHttpUtil.postJson().url(url)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("execPostRequest")
                .mainThread(true)
                .reqObj(params)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(mActivity, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        // Code 0 means success. initData only re-reads the arguments and host
                        // status; it does not redraw the meeting views, so a new end time or
                        // password appears only after updateConfInfo.
                        if (responseInfo.getCode() == 0) {
                            initData();
                            ToastUtil.toast(mActivity,getString(R.string.edit_successfully));
                        }else {
                            ToastUtil.toast(mActivity,responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading dialog opened here is closed in onFinish.
                        LoadingProgressDialog.showLoading(getActivity(), getString(R.string.loading), "execPostRequest");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }
}
