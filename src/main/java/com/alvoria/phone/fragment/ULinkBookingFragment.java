/*
 * Books a new conference of meeting type 3, or edits an existing one, using the single template
 * code "03" and the form fields inherited from BaseBookingFragment. An empty confId means create
 * mode: the time pickers, the participant list and the password length are set up locally. A
 * non-empty confId means edit mode: the conference is queried and initConfInfo later copies its
 * values into the form. In both modes, license and tenant queries run in the background and decide
 * whether the live, recording and account views are shown. The create and update buttons validate
 * the form and load templates and config options before sending one of three request bodies: a
 * POST for a new conference, a PUT for one not yet started, or a reduced POST for one already
 * running.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import api.model.ConferenceTemplate;
import api.model.Result;
import api.model.Tenant;
import api.model.Terminal;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.ContainerActivity;
import com.alvoria.phone.activity.MeetingConfigActivity;
import com.alvoria.phone.model.CloudRoomSelector;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.Template;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;

import ecm.model.ConfInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;

/**
 * Ulink创建会议界面
 */

public class ULinkBookingFragment extends BaseBookingFragment {
    /**
     * Tag for debug logs that print request bodies and the templates being edited.
     */
    private static final String TAG = "EMCUBookingFragment";
    /**
     * Passed as the request code to startActivityForResult, while onActivityResult compares it
     * with resultCode, so the account page has to finish with result code 1 for its selection to
     * be read.
     */
    private static final int RESULT_CODE_ACCOUNT = 1;

    @BindView(R.id.tv_enterprise_account)
    TextView tvAccount;
    @BindView(R.id.tv_enterprise_account_title)
    TextView tvEnterpriseAccountTitle;
    @BindView(R.id.tv_living)
    TextView tvLiving;
    @BindView(R.id.sc_living)
    SwitchCompat scLiving;
    @BindView(R.id.sc_recording)
    SwitchCompat scRecording;
    @BindView(R.id.tv_recording)
    TextView tvRecording;
    @BindView(R.id.sc_password)
    SwitchCompat scPassword;
    @BindView(R.id.et_meeting_password)
    EditText etMeetingPassword;
    @BindView(R.id.iv_refresh_password)
    ImageView ivRefreshPassword;
    @BindView(R.id.tv_meeting_account_holder)
    View meetingAccountHolder;
    @BindView(R.id.tv_meeting_account_type)
    TextView tvMeetingAccountType;
    /**
     * Shown once an account is picked, when the tenant assigns rooms automatically, or when an
     * existing conference is loaded.
     */
    @BindView(R.id.group_config)
    androidx.constraintlayout.widget.Group groupConfig;

    /**
     * Set from the account page result or rebuilt from the loaded conference; its id becomes
     * cloudRoomId in both request bodies, and createRoom requires it unless isAutoCloudRoom is
     * true.
     */
    private CloudRoomSelector selectedRoom;//企业会议账号
    /**
     * Hidden by queryTenantInfo when the tenant assigns cloud rooms automatically, so the user
     * cannot pick an account.
     */
    @BindView(R.id.meeting_account_views)
    Group meetingAccountViews;
    /**
     * False until the tenant response arrives with isAutoCloudRoom equal to 1, so an account is
     * required when the flag is 0, when the query fails or when it has not yet returned.
     */
    private boolean isAutoCloudRoom;
    /**
     * Audio and video flags of the conference as loaded, passed to checkMediaStatusChanged after a
     * successful update so the new settings can be compared with them.
     */
    private boolean oldAudio;
    private boolean oldVideo;
    /**
     * Read from the "pwd_length" preference, default 0, in initData for create mode or
     * initConfInfo for edit mode; it sets the input length filter, the length of generated
     * passwords and the minimum length createRoom accepts.
     */
    private int pwdLen;

    @Override
    public void initView() {
        // An empty confId selects create mode; otherwise the existing conference is queried by id
        // and the form is not filled here.
        if (TextUtils.isEmpty(confId)) {
            // 创建会议
            initTimePicker();
            btnCreateRoom.setVisibility(View.VISIBLE);
            btnUpdateRoom.setVisibility(View.GONE);
            // Both times are shown as "yyyy-MM-dd HH:mm" through TimeUtil's Beijing-time
            // conversion of the Calendar values.
            tvMeetingStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(startTime.getTime(), "yyyy-MM-dd HH:mm"));
            tvMeetingEndTime.setText(TimeUtil.unixTimestamp2BeijingTime(endTime.getTime(), "yyyy-MM-dd HH:mm"));
            etMeetingPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pwdLen)});
        } else {
            // 修改会议
            queryConfInfo(confId, false);
        }
        // These two run in both modes, and their responses change which views are visible after
        // the form is already on screen.
        queryLicense();
        queryTenantInfo();
    }

    @Override
    public void initData() {
        super.initData();
        // In create mode the participant and room lists start empty, so the request builders can
        // loop over them even if the participant query fails or has not answered yet.
        if (TextUtils.isEmpty(confId)) {
            // 创建会议，初始化参会人员和参会设备的数据
            users = new ArrayList<>();

            // On success the fetched participants replace the empty list and are drawn. On failure
            // a toast is shown and the list stays empty.
            getParticipantsByToken(new ActionCallback<ArrayList<UserSelector>>() {
                @Override
                public void onSuccess(ArrayList<UserSelector> result) {
                    users = result;
                    initUserList(users);
                }

                @Override
                public void onFailure(OwtError error) {
                    ToastUtil.toast(mActivity, error.errorMessage);
                }
            });
            rooms = new ArrayList<>();

            // Read here only in create mode; edit mode reads the same preference in initConfInfo.
            pwdLen = SpfUtils.getInt("pwd_length", 0);
            queryMyInfo();
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_emcu_booking;
    }

    /**
     * The string form "3" is written as all_conference_type by assembleTemplate. The integer form
     * returned by getMeetingTypeCode is sent as "type" in the booking body.
     */
    @Override
    public String getMeetingType() {
        return "3";
    }

    /**
     * Exactly one code is returned, so assembleTemplate takes its single-template branch and
     * initConfInfo never stores a sub-conference template.
     */
    @Override
    public String[] getTemplateCodeList() {
        return new String[]{"03"};
    }

    /**
     * Templates are queried automatically when there are no arguments or when the "ulink_confid"
     * argument is missing or empty; Bundle.getString returns the "" default when the key is
     * absent.
     */
    @Override
    public boolean autoQueryTemplates() {
        return (getArguments() == null ||
                getArguments().getString("ulink_confid", "").isEmpty());
    }

    @Override
    public int getMeetingTypeCode() {
        return 3;
    }

    /**
     * Opens ContainerActivity with content type 1 to pick an account, passing the current
     * selection, the meeting time window and the account type; this is refused once the meeting
     * has started.
     */
    @OnClick(R.id.tv_enterprise_account)
    public void openEnterpriseAccountActivity() {
        if (isStartedMeeting) {
            ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
            return;
        }

        Intent intent = new Intent(mActivity, ContainerActivity.class);
        intent.putExtra("account_selected", selectedRoom);
        intent.putExtra("content_type", 1);
        // With "start now" checked, the window runs from the current time to one hour later: 60 *
        // 60 * 1000 = 3,600,000 ms, so a start of 1,000,000 gives an end of 4,600,000.
        if (scStartNow.isChecked()) {
            long date = new Date().getTime();
            intent.putExtra("start_time", date);
            intent.putExtra("end_time", date + 60 * 60 * 1000);
        } else {
            intent.putExtra("start_time", startTime.getTime().getTime());
            intent.putExtra("end_time", endTime.getTime().getTime());
        }

        // The account type sent is 1 only when the displayed text equals the literal "个人账号"; any
        // other text, including an empty label, sends 0.
        if ("个人账号".equals(tvMeetingAccountType.getText().toString())) {
            //个人账号
            intent.putExtra("account_type", 1);
        } else {
            //企业账号
            intent.putExtra("account_type", 0);
        }

        startActivityForResult(intent, RESULT_CODE_ACCOUNT);
    }

    @OnClick(R.id.tv_meeting_account_type)
    public void openAccountTypeDialog() {
        if (isStartedMeeting) {
            ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
            return;
        }

        // The personal-account option is hidden when me is null or has no cloud rooms, so in that
        // case only the enterprise option can be chosen.
        final BottomDialog dialog = new BottomDialog(mActivity, R.layout.dialog_account_type);
        if (me == null || me.getCloudRooms() == null || me.getCloudRooms().size() == 0) {
            //隐藏个人账号选项
            dialog.showItem(R.id.tv_personal_account, false);
        }
        // Either choice relabels the type and title and clears the shown account name.
        // selectedRoom keeps its previous value until the account page returns a new one.
        dialog.setOnItemClickListener((view, text) -> {
            if (view.getId() == R.id.tv_personal_account) {
                tvMeetingAccountType.setText(R.string.personal_conference_account);
                tvEnterpriseAccountTitle.setText(R.string.personal_conference_account);
                tvAccount.setHint(R.string.please_select_company_account);
                tvAccount.setText("");
            } else if (view.getId() == R.id.tv_enterprise_account) {
                tvMeetingAccountType.setText(R.string.company_account);
                tvEnterpriseAccountTitle.setText(R.string.company_account);
                tvAccount.setHint(R.string.please_select_company_account);
                tvAccount.setText("");
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Copies a loaded conference into the form for editing, stores its template, and locks the
     * account-type choice.
     */
    @Override
    public void initConfInfo(ConfInfo confInfo) {
        // These are kept so that updateMeeting can compare them with the new settings after a
        // successful save.
        oldAudio = getConfInfoJoinAudio(confInfo);
        oldVideo = getConfInfoJoinVideo(confInfo);
        // The one participant list from the server is split into user entries and room entries.
        users = getInviteUser(confInfo.getParticipants());
        rooms = getInviteRoom(confInfo.getParticipants());
        startTime.setTimeInMillis(confInfo.getStartTime());
        endTime.setTimeInMillis(confInfo.getEndTime());
        pwdLen = SpfUtils.getInt("pwd_length", 0);
        initTimePicker();
        // Stores the conference's own template id and parametersConfig under code "03", so
        // assembleTemplate sends them back unchanged unless the config page replaces them.
        getTemplates().put(getTemplateCodeList()[0], new Template(confInfo.getFkTemplateConfig(), "Ulink建会模板", getTemplateCodeList()[0], confInfo.getParametersConfig()));

        // A sub-conference template is stored only when more than one template code exists; with
        // the single code returned here, this branch adds nothing.
        if (confInfo.getSubConferenceList() != null && confInfo.getSubConferenceList().size() > 0) {
            if (getTemplateCodeList().length > 1) {
                ConfInfo.SubConf subConf = confInfo.getSubConferenceList().get(0);
                getTemplates().put(getTemplateCodeList()[1], new Template(subConf.getSubConfConfigTemplateId(), "腾讯会议建会模板", getTemplateCodeList()[1], subConf.getSubConfConfig()));
            }
        }
        LogUtil.d(TAG, "要修改的会议模板：" + JsonUtils.toJson(getTemplates()));
        etMeetingName.setText(confInfo.getDescription());
        //如果会议密码不为空，开启密码开关,让用户看到密码，如果为空,则不用开启，后续传空值。
        if (!TextUtils.isEmpty(confInfo.getPin())) {
            // Checking the switch fires enablePassword, which writes a random password. Setting
            // the stored pin on the next lines overwrites it, so this order keeps the real pin.
            scPassword.setChecked(true);
            etMeetingPassword.setVisibility(View.VISIBLE);
            ivRefreshPassword.setVisibility(View.VISIBLE);
            etMeetingPassword.setText(confInfo.getPin());
        }
        tvAccount.setText(confInfo.getCloudRoomName());
        // In edit mode the account type cannot be changed: both views stop taking clicks and the
        // type is greyed out.
        meetingAccountHolder.setClickable(false);
        tvMeetingAccountType.setClickable(false);
        tvMeetingAccountType.setTextColor(Color.GRAY);
        // A cloudRoomType of "0" shows the company label; any other value, including null, shows
        // the personal label.
        tvMeetingAccountType.setText("0".equals(confInfo.getCloudRoomType()) ? R.string.company_account : R.string.personal_conference_account);
        tvEnterpriseAccountTitle.setText("0".equals(confInfo.getCloudRoomType()) ? R.string.company_account : R.string.personal_conference_account);
        // Rebuilt from the stored id and name, so the account check in createRoom passes and the
        // same cloudRoomId is sent back.
        selectedRoom = new CloudRoomSelector(true, confInfo.getCloudRoomId(), confInfo.getCloudRoomName());
        btnCreateRoom.setVisibility(View.GONE);
        btnUpdateRoom.setVisibility(View.VISIBLE);
        btnUpdateRoom.setEnabled(true);
        tvMeetingStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(startTime.getTime(), "yyyy-MM-dd HH:mm"));
        tvMeetingEndTime.setText(TimeUtil.unixTimestamp2BeijingTime(endTime.getTime(), "yyyy-MM-dd HH:mm"));
        // LengthFilter stops typing at pwdLen characters.
        etMeetingPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pwdLen)});

        // These setChecked calls also reach enableLivingAndRecording, but isPressed is false for
        // programmatic changes, so nothing is reverted.
        scLiving.setChecked(confInfo.isLive());
        scRecording.setChecked(confInfo.isRecord());
        groupConfig.setVisibility(View.VISIBLE);
        initUserList(users);
        initRoomList(rooms);
    }

    /**
     * Runs on every change, including the programmatic check in initConfInfo. It always writes a
     * fresh random password, even when unchecking, but an unchecked switch sends "" as the pin.
     */
    @OnCheckedChanged(R.id.sc_password)
    public void enablePassword(CompoundButton v, boolean isChecked) {
        etMeetingPassword.setText(getRandomPassword(pwdLen));
        etMeetingPassword.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        ivRefreshPassword.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Only a change made by the user's press is reverted, and only after the meeting has started;
     * programmatic changes from initConfInfo pass through.
     */
    @OnCheckedChanged({R.id.sc_living, R.id.sc_recording})
    public void enableLivingAndRecording(CompoundButton v, boolean isChecked) {
        if (v.isPressed() && isStartedMeeting) {
            //手动操作
            v.toggle();
            ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
        }
    }

    /**
     * 随机更新一个会议密码。
     */
    @OnClick(R.id.iv_refresh_password)
    public void refreshPassword() {
        etMeetingPassword.setText(getRandomPassword(pwdLen));
    }

    /**
     * Builds pwdLen decimal digits, each drawn from SecureRandom.nextInt(10), so leading zeros are
     * kept: a length of 6 can give "042917", and a length of 0 gives "".
     */
    private String getRandomPassword(int pwdLen) {
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < pwdLen; i++) {
            SecureRandom random = new SecureRandom();
            pwd.append(random.nextInt(10));
        }
        return pwd.toString();
    }

    /**
     * Shared by the create and update buttons. Each check returns after its toast, so only the
     * first failing rule is reported.
     */
    @OnClick({R.id.btn_create_room, R.id.btn_update_room})
    public void createRoom(View view) {
        // Equal times are rejected as well: a start of 10:00 with an end of 10:00 fails here.
        if (startTime.after(endTime) || startTime.equals(endTime)) {
            ToastUtil.toast(mActivity, "结束时间必须大于开始时间");
            return;
        }
        // A start time already in the past is allowed, as long as the end time is still later than
        // now.
        if (endTime.before(Calendar.getInstance())) {
            ToastUtil.toast(mActivity, "结束时间不能小于当前时间");
            return;
        }
        // When the tenant assigns rooms automatically, cloudRoomId is sent as null and no account
        // is needed.
        if (!isAutoCloudRoom && selectedRoom == null) {
            ToastUtil.toast(mActivity, "请选择一个会议账号");
            return;
        }
        // Applies only while the switch is on: with pwdLen 6, the password "1234" has 4 characters
        // and is rejected.
        if (scPassword.isChecked() && etMeetingPassword.getText().length() < pwdLen) {
            ToastUtil.toast(mActivity, "密码位数不能少于" + pwdLen + "位");
            return;
        }
        // Templates and config options load first so that assembleTemplate has data. The button's
        // view id then chooses between a new booking and an update.
        getTemplatesAndConfigOptions(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view.getId() == R.id.btn_create_room)
                    createMeeting();
                else updateMeeting();
            }

            @Override
            public void onFailure(OwtError error) {
                ToastUtil.toast(mActivity, error.errorMessage);
            }
        });
    }

    /**
     * 会议配置
     */
    @OnClick(R.id.btn_more_config)
    public void openConfig() {
        // Refused once the meeting has started, because the template settings can no longer
        // change.
        if (isStartedMeeting) {
            ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
            return;
        }
        // The loading dialog is stopped in both callbacks before the config page opens or an error
        // is shown.
        LoadingProgressDialog.showLoading(mActivity);
        getTemplatesAndConfigOptions(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                LoadingProgressDialog.stopLoading();
                Intent intent = new Intent(mActivity, MeetingConfigActivity.class);
                intent.putExtra("MEETING_TEMPLATE", getTemplates());
                intent.putExtra("CONFIG_OPTIONS", getConfigOptions());
                // The override below only reacts to result code 1, so the result from this config
                // page is left to super.onActivityResult.
                startActivityForResult(intent, 999);
            }

            @Override
            public void onFailure(OwtError error) {
                LoadingProgressDialog.stopLoading();
                ToastUtil.toast(mActivity, error.errorMessage);
            }
        });
    }
    /**==================================================================通用方法区域===========================================================================*/

    private void createMeeting() {
        // Posts the full booking body with the VMS token, and the callbacks run on the main
        // thread.
        JSONObject json = getBookingConfInfo();
        LogUtil.d(TAG, "createRoom: " + json);
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/conference")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("createRoom")
                .mainThread(true)
                .reqObj(json)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(final String responseBody) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            int code = json.optInt("code", -1);
                            // Code 0 takes the first entry of data.conferences and queries it
                            // again by id. Code 2002 is shown through wrapBusyErrorMessage. Any
                            // other code shows the server message.
                            if (code == 0) {
                                ToastUtil.toast(mActivity, getStringSafe(R.string.conference_reserve_success));
                                JSONArray confArray = json.optJSONObject("data").optJSONArray("conferences");
                                ConfInfo confInfo = JsonUtils.fromJson(confArray.get(0).toString(), ConfInfo.class);
                                String confId = confInfo.getId();
                                queryConfInfo(confId, true);
                            } else if (code == 2002) {
                                ToastUtil.toast(mActivity, wrapBusyErrorMessage(json));
                            } else {
                                ToastUtil.toast(mActivity, json.optString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.toast(mActivity, "解析失败");
                            closeActivity();
                        }
                    }

                    @Override
                    public void onFailed(final int errorCode, final String errorMsg) {
                        // A transport failure only shows a toast, so the form stays open and can
                        // be sent again.
                        ToastUtil.toast(mActivity, errorMsg);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The dialog tag matches the request tag "createRoom"; the dialog stays up
                        // from onStart to onFinish.
                        LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading), "createRoom");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    private void updateMeeting() {
        // A running conference only accepts the reduced body sent to saveConferenceInfo, so the
        // full PUT below is skipped.
        if (isStartedMeeting) {
            JSONObject json2 = getStartedMeetingUpdateInfo();
            LogUtil.d(TAG, "已开始会议，修改之后的会议信息：" + json2);
            updateStartedUlinkMeeting(confId, json2);
            return;
        }
        // Built before the request so that the success callback can pass the same object to
        // checkMediaStatusChanged.
        final JSONObject confInfoObj = getUpdateConfInfo();
        LogUtil.d(TAG, "未开始会议，修改之后的会议信息：" + confInfoObj.toString());
        AsyncHttpUtil.putJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/conference")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("updateRoom")
                .mainThread(true)
                .reqObj(confInfoObj)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(final String responseBody) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            int code = json.optInt("code", -1);
                            if (code == 0) {
                                ToastUtil.toast(mActivity, getStringSafe(R.string.edit_successfully));
                                // The media comparison runs before closeActivity, while the
                                // fragment and its old flags are still available.
                                checkMediaStatusChanged(confInfoObj, oldAudio, oldVideo);
                                closeActivity();
                            } else if (code == 2002) {
                                ToastUtil.toast(mActivity, wrapBusyErrorMessage(json));
                            } else {
                                ToastUtil.toast(mActivity, json.optString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.toast(mActivity, "解析失败");
                            closeActivity();
                        }
                    }

                    @Override
                    public void onFailed(final int errorCode, final String errorMsg) {
                        ToastUtil.toast(mActivity, errorMsg);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading), "updateRoom");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * POST with the conference id in the path. The body is the reduced object built by
     * getStartedMeetingUpdateInfo.
     */
    protected void updateStartedUlinkMeeting(String confId, JSONObject json) {
        // Parsed by Gson into Result<Void>. Code 0 shows success and closes the screen; any other
        // code shows the server message and stays open.
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/conference/saveConferenceInfo/" + confId)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(json)
                .tag("updateStartedMeeting")
                .mainThread(true)  // 在主线程中回调
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result<Void>>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result<Void>>() {

                    @Override
                    public void onFailed(final int errorCode, final String errorMsg) {//请求接口失败
                        ToastUtil.toast(mActivity, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<Void> responseInfo) {//请求接口成功
                        if (responseInfo.getCode() == 0) {
                            ToastUtil.toast(mActivity, getStringSafe(R.string.edit_successfully));
                            closeActivity();
                        } else {
                            ToastUtil.toast(mActivity, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();  // 转圈圈
                        LoadingProgressDialog.showLoading(mActivity, "修改会议", "updateStartedMeeting");
                    }

                    @Override
                    public void onFinish() {//结束转圈圈
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }


    /**
     * Reads the whole form into the POST body. When isAutoCloudRoom is false, selectedRoom must be
     * non-null, which createRoom has already checked.
     */
    private JSONObject getBookingConfInfo() {
        String confName = etMeetingName.getText().toString();
        String cloudRoomId = isAutoCloudRoom ? null : selectedRoom.getId();
        long startTime = this.startTime.getTime().getTime();
        long endTime = this.endTime.getTime().getTime();
        boolean isNow = scStartNow.isChecked();
        boolean openLiving = scLiving.isChecked();
        boolean openRecording = scRecording.isChecked();
        // With the switch off the pin is the empty string, whatever text is still in the field.
        String pin = scPassword.isChecked() ? etMeetingPassword.getText().toString() : "";

        JSONObject json = new JSONObject();
        JSONArray scheduleArray = new JSONArray();
        JSONArray attendees = new JSONArray();

        try {
            // Users are written as type 1 with email and phone. Rooms below are written as type 0
            // with an alias and a list of call entries.
            for (UserSelector user : users) {
                JSONObject attendee = new JSONObject();
                attendee.put("type", 1);
                attendee.put("id", user.getId());
                attendee.put("name", user.getName());
                attendee.put("priority", 0);
                attendee.put("email", user.getEmail());
                attendee.put("mobilephone", user.getMobilephone());
                attendee.put("roleType", 1);
                attendee.put("noticeType", 1);
                attendees.put(attendee);
            }
            for (CloudRoomSelector room : rooms) {
                JSONArray callInfoList = new JSONArray();
                // A room with null terminals still gets an empty callInfo array rather than no key
                // at all.
                if (room.getTerminals() != null) {
                    for (Terminal terminal : room.getTerminals()) {
                        JSONObject callInfo = new JSONObject();
                        callInfo.put("terminalTag", terminal.getName());
                        callInfo.put("address", terminal.getCallnumber());
                        callInfoList.put(callInfo);
                    }
                }
                JSONObject attendee = new JSONObject();
                attendee.put("type", 0);
                attendee.put("id", room.getId());
                attendee.put("name", room.getName());
                attendee.put("alias", room.getAlias());
                attendee.put("priority", 0);
                attendee.put("roleType", 1);
                attendee.put("noticeType", 1);
                attendee.put("callInfo", callInfoList);
                attendees.put(attendee);
            }
            // The times are epoch milliseconds inside a single schedule entry in the array.
            JSONObject schedule = new JSONObject();
            schedule.put("startTime", startTime);
            schedule.put("endTime", endTime);



            scheduleArray.put(schedule);
            // The template keys are written first, then the other fields. A null cloudRoomId
            // removes that key, because Android's JSONObject.put drops a key whose value is null.
            assembleTemplate(json);
            json.put("record", openRecording);
            json.put("live", openLiving);
            json.put("tenantId", tenantId);
            json.put("description", confName);
            json.put("type", getMeetingTypeCode());
            json.put("cloudRoomId", cloudRoomId);
            json.put("schedule", scheduleArray);
            json.put("participants", attendees);
            json.put("instant", isNow);  // 是否立即召开
            json.put("pin", pin);
            json.put("noticeType", 2);
            json.put("remark", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * 根据界面内容组装未开始会议的修改信息
     */
    private JSONObject getUpdateConfInfo() {

        // Uses the same participant encoding as getBookingConfInfo. The difference is that times,
        // template and flags go flat under baseInfo rather than a schedule array, and that
        // tenantId, type and noticeType are not sent.
        String confName = etMeetingName.getText().toString();
        String cloudRoomId = isAutoCloudRoom ? null : selectedRoom.getId();
        long startTime = this.startTime.getTime().getTime();
        long endTime = this.endTime.getTime().getTime();
        boolean isNow = scStartNow.isChecked();
        boolean openLiving = scLiving.isChecked();
        boolean openRecording = scRecording.isChecked();
        String pin = scPassword.isChecked() ? etMeetingPassword.getText().toString() : "";


        JSONObject confInfoObj = new JSONObject();
        JSONObject baseInfoObj = new JSONObject();
        JSONArray participantList = new JSONArray();

        try {
            for (UserSelector user : users) {
                JSONObject attendee = new JSONObject();
                attendee.put("type", 1);
                attendee.put("id", user.getId());
                attendee.put("name", user.getName());
                attendee.put("priority", 0);
                attendee.put("email", user.getEmail());
                attendee.put("mobilephone", user.getMobilephone());
                attendee.put("roleType", 1);
                attendee.put("noticeType", 1);
                participantList.put(attendee);
            }
            for (CloudRoomSelector room : rooms) {
                JSONArray callInfoList = new JSONArray();
                if (room.getTerminals() != null) {
                    for (Terminal terminal : room.getTerminals()) {
                        JSONObject callInfo = new JSONObject();
                        callInfo.put("terminalTag", terminal.getName());
                        callInfo.put("address", terminal.getCallnumber());
                        callInfoList.put(callInfo);
                    }
                }
                JSONObject attendee = new JSONObject();
                attendee.put("type", 0);
                attendee.put("id", room.getId());
                attendee.put("name", room.getName());
                attendee.put("alias", room.getAlias());
                attendee.put("priority", 0);
                attendee.put("roleType", 1);
                attendee.put("noticeType", 1);
                attendee.put("callInfo", callInfoList);
                participantList.put(attendee);

            }
            assembleTemplate(baseInfoObj);
            baseInfoObj.put("startTime", startTime);
            baseInfoObj.put("endTime", endTime);
            baseInfoObj.put("description", confName);
            baseInfoObj.put("cloudRoomId", cloudRoomId);
            baseInfoObj.put("instant", isNow);
            baseInfoObj.put("pin", pin);
            baseInfoObj.put("live", openLiving);
            baseInfoObj.put("record", openRecording);


            // The conference id is sent twice: as the record id and as confIdForNotice.
            confInfoObj.put("id", confId);
            confInfoObj.put("baseInfo", baseInfoObj);
            confInfoObj.put("participants", participantList);
            confInfoObj.put("confIdForNotice", confId);

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return confInfoObj;
    }

    /**
     * 根据界面内容组装已经开始的会议的修改信息
     */
    private JSONObject getStartedMeetingUpdateInfo() {
        //修改已经开始的会议时，使用这里
        String desc = etMeetingName.getText().toString();
        // Only the name, end time and password are sent for a running meeting; participants, start
        // time, account and live or record flags are left out.
        long endTime = this.endTime.getTime().getTime();
        String password = scPassword.isChecked() ? etMeetingPassword.getText().toString() : "";
        JSONObject json = new JSONObject();
        try {
            json.put("desc", desc);
            json.put("endTime", endTime);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The first code's template config and id always go into parametersConfig and
     * fkTemplateconfig. Any further codes add two arrays in the same order, starting from index 1:
     * with two codes, each array holds one entry. An empty code list writes nothing.
     */
    protected JSONObject assembleTemplate(JSONObject obj) throws JSONException {
        if (getTemplateCodeList().length == 1) {
            obj.put("all_conference_type", getMeetingType());
            obj.put("parametersConfig", getTemplates(getTemplateCodeList()[0]));
            obj.put("fkTemplateconfig", getTemplateId(getTemplateCodeList()[0]));
        } else if (getTemplateCodeList().length > 1) {//处理多模版创建
            obj.put("all_conference_type", getMeetingType());
            obj.put("parametersConfig", getTemplates(getTemplateCodeList()[0]));
            obj.put("fkTemplateconfig", getTemplateId(getTemplateCodeList()[0]));

            JSONArray subTemplateIds = new JSONArray();
            for (int i = 1; i < getTemplateCodeList().length; i++) {
                subTemplateIds.put(getTemplateId(getTemplateCodeList()[i]));
            }
            JSONArray subConfigTemplateIds = new JSONArray();
            for (int i = 1; i < getTemplateCodeList().length; i++) {
                subConfigTemplateIds.put(getTemplates(getTemplateCodeList()[i]));
            }
            obj.put("subConfConfigTemplateIds", subTemplateIds);
            obj.put("subConfConfigs", subConfigTemplateIds);
        }
        return obj;
    }
    /**==================================================================接收数据区域===========================================================================*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first so that it can handle results from its own requests.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CODE_ACCOUNT && data != null) {
            selectedRoom = data.getParcelableExtra("result");
            if (selectedRoom != null) {
                // If the chosen account's tenant carries a conference template, that template
                // replaces the one stored under its own typecode. When that typecode is "03", it
                // becomes the template sent by assembleTemplate.
                if (selectedRoom.getTenant() != null && selectedRoom.getTenant().getConferenceTemplate()
                        != null) {
                    ConferenceTemplate confTemp = selectedRoom.getTenant().getConferenceTemplate();
                    Template template = new Template(
                            confTemp.getId(),
                            confTemp.getName(),
                            confTemp.getTypecode(),
                            confTemp.getConfigstr()
                    );
                    getTemplates().put(confTemp.getTypecode(), template);
                    LogUtil.d(TAG, "configStr=" + confTemp.getConfigstr());
                }

                // Shows the account name and reveals the config group that stays hidden until an
                // account exists.
                tvAccount.setText(selectedRoom.getName());
                groupConfig.setVisibility(View.VISIBLE);
            }
        }
    }

    private void queryLicense() {
        // The tenant id comes from preferences. If it is empty, the path ends in a slash with no
        // id.
        String tenantId = SpfUtils.getString("tenant_id", "");
        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/api/v2/conference/getTenantLicense/" + tenantId)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(final String responseBody) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            // Only code 0 with a data object is used. The "licese" object may be
                            // missing, in which case handleLicense returns and the switches keep
                            // their default visibility.
                            if (json.optInt("code", -1) == 0) {
                                json = json.optJSONObject("data");
                                if (json != null) {
                                    json = json.optJSONObject("licese");
                                    handleLicense(json);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(final int errorCode, final String errorMsg) {
                        ToastUtil.toast(mActivity, "获取License失败：" + errorMsg);
                    }
                });
    }

    /**
     * Failures are ignored here, so isAutoCloudRoom stays false and an account must be chosen.
     */
    private void queryTenantInfo() {
        String tenantId = SpfUtils.getString("tenant_id", "");
        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getTenant/" + tenantId)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .responseType(new TypeToken<Result<Tenant>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<Tenant>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                    }

                    @Override
                    public void onSuccess(Result<Tenant> tenantResult) {
                        if (tenantResult.getData() != null) {
                            // The tenant flag is an int, and only 1 turns on automatic rooms; any
                            // other value leaves the account views as they are.
                            isAutoCloudRoom = tenantResult.getData().isAutoCloudRoom() == 1;
                            if (isAutoCloudRoom) {
                                meetingAccountViews.setVisibility(View.GONE);
                                groupConfig.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Shows each switch only when its licensed count parses above 0 and TimeUtil.compareDate
     * returns 1 for the license date against today's "yyyy-MM-dd".
     */
    private void handleLicense(JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing count defaults to "0", which parses to 0 and hides that feature. A missing
        // date defaults to "", which is passed to compareDate as is.
        String livingCount = json.optString("FEATURE_LIVING_CONFNUM", "0");
        String livingDate = json.optString("FEATURE_LIVING", "");

        String recordingCount = json.optString("FEATURE_RECORDING_CONFNUM", "0");
        String recordingDate = json.optString("FEATURE_RECORDING", "");

        boolean livingValidate = NumberUtil.parseInt(livingCount) > 0 && TimeUtil.compareDate(livingDate, TimeUtil.getCurrentTime("yyyy-MM-dd"), "yyyy-MM-dd") == 1;
        boolean recordingValidate = NumberUtil.parseInt(recordingCount) > 0 && TimeUtil.compareDate(recordingDate, TimeUtil.getCurrentTime("yyyy-MM-dd"), "yyyy-MM-dd") == 1;

        // Live streaming also needs the "conf:liveButton" preference, which defaults to true.
        // Recording has no such preference.
        boolean enableLiving = SpfUtils.getBoolean("conf:liveButton", true);

        tvLiving.setVisibility(livingValidate && enableLiving ? View.VISIBLE : View.GONE);
        scLiving.setVisibility(livingValidate && enableLiving ? View.VISIBLE : View.GONE);
        tvRecording.setVisibility(recordingValidate ? View.VISIBLE : View.GONE);
        scRecording.setVisibility(recordingValidate ? View.VISIBLE : View.GONE);
    }
}
