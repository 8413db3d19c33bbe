/*
 * Books a new meeting or edits an existing one through the admin conference REST endpoints, using
 * the form fields and participant lists it inherits from BaseBookingFragment. An empty confId
 * means a new booking: defaults, the token's default participants and the PIN length are loaded.
 * Otherwise queryConfInfo fetches the meeting, and initConfInfo fills the form from a ConfInfo.
 * The create and update buttons share one validation path, refresh the templates, then send JSON
 * built from users, rooms, startTime, endTime and the switches. A license query decides whether
 * the live and recording switches are shown.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import api.model.Terminal;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.alvoria.phone.R;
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
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.json.JsonUtils;

import ecm.model.ConfInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;

public class CMSBookingFragment extends BaseBookingFragment {

    /**
     * Tag for the LogUtil debug lines that print each request body before it is sent.
     */
    private static final String TAG = "EMCUBookingFragment";
    @BindView(R.id.sc_password)
    SwitchCompat scPassword;
    @BindView(R.id.et_meeting_password)
    EditText etMeetingPassword;
    @BindView(R.id.iv_refresh_password)
    ImageView ivRefreshPassword;
    @BindView(R.id.sc_living)
    SwitchCompat scLiving;
    @BindView(R.id.sc_recording)
    SwitchCompat scRecording;
    @BindView(R.id.tv_living)
    TextView tvLiving;
    @BindView(R.id.tv_recording)
    TextView tvRecording;
    /**
     * Number of digits in a generated PIN and the maximum length of the PIN field. It is read from
     * the "pwd_length" preference with default 0, so with no stored value a generated PIN is
     * empty.
     */
    private int pwdLen;
    /**
     * Audio and video join flags of the meeting as loaded for editing, compared with the new
     * settings by checkMediaStatusChanged after a successful update.
     */
    private boolean oldAudio;
    private boolean oldVideo;


    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_cms_booking;
    }

    /**
     * Chooses between new-booking and edit mode by whether confId is empty. In edit mode the form
     * is filled later, from the queried conference.
     */
    @Override
    public void initView() {
        if (TextUtils.isEmpty(confId)) {
            initTimePicker();
            btnCreateRoom.setVisibility(View.VISIBLE);
            btnUpdateRoom.setVisibility(View.GONE);
            tvMeetingStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(startTime.getTime(), "yyyy-MM-dd HH:mm"));
            tvMeetingEndTime.setText(TimeUtil.unixTimestamp2BeijingTime(endTime.getTime(), "yyyy-MM-dd HH:mm"));
            // The length filter uses pwdLen as it stands when this line runs.
            etMeetingPassword.setFilters(new InputFilter[] {new InputFilter.LengthFilter(pwdLen)});
        } else {
            // 编辑已有会议，先查询会议信息
            queryConfInfo(confId, false);
        }
        // Runs in both modes, so the live and recording switches always follow the tenant license.
        queryLicense();
    }

    /**
     * Defaults are only loaded for a new booking. When editing, users, rooms and pwdLen come from
     * initConfInfo instead.
     */
    @Override
    public void initData() {
        super.initData();
        if (TextUtils.isEmpty(confId)) {
            // An empty list is set before the asynchronous fetch, so building a request body can
            // iterate users even if the fetch fails or has not returned yet.
            users = new ArrayList<>();
            // 获取默认参会列表
            getParticipantsByToken(new ActionCallback<ArrayList<UserSelector>>() {
                @Override
                public void onSuccess(ArrayList<UserSelector> result) {
                    users = result;
                    initUserList(result);
                }

                @Override
                public void onFailure(OwtError error) {
                    ToastUtil.toast(mActivity, error.errorMessage);
                }
            });
            rooms = new ArrayList<>();
            pwdLen = SpfUtils.getInt("pwd_length", 0);
            queryMyInfo();
        }
    }

    /**
     * With the single code "01", assembleTemplate takes its one-template branch, and the
     * sub-conference branch in initConfInfo never runs.
     */
    @Override
    public String[] getTemplateCodeList() {
        return new String[] {"01"};
    }

    /**
     * Templates are queried automatically when there are no arguments or when the "ulink_confid"
     * argument is absent or empty.
     */
    @Override
    public boolean autoQueryTemplates() {
        return getArguments() == null || getArguments().getString("ulink_confid", "").isEmpty();
    }

    /**
     * Fills the edit form from a loaded conference and switches the buttons to update mode.
     */
    @Override
    public void initConfInfo(ConfInfo confInfo) {
        oldAudio = getConfInfoJoinAudio(confInfo);
        oldVideo = getConfInfoJoinVideo(confInfo);
        users = getInviteUser(confInfo.getParticipants());
        rooms = getInviteRoom(confInfo.getParticipants());
        // Start and end are set from epoch milliseconds before initTimePicker, so the picker opens
        // on the meeting's own times.
        startTime.setTimeInMillis(confInfo.getStartTime());
        endTime.setTimeInMillis(confInfo.getEndTime());
        // Read again here because initData only loads pwdLen for new bookings.
        pwdLen = SpfUtils.getInt("pwd_length", 0);
        initTimePicker();
        // 回显会议模板
        getTemplates().put(getTemplateCodeList()[0],
                new Template(confInfo.getFkTemplateConfig(), "思科会议建会模板", getTemplateCodeList()[0], confInfo.getParametersConfig()));
        // The sub-conference template is restored only when the conference has at least one
        // sub-conference and more than one template code exists.
        if (confInfo.getSubConferenceList() != null && confInfo.getSubConferenceList().size() > 0 && getTemplateCodeList().length > 1) {
            ConfInfo.SubConf subConf = confInfo.getSubConferenceList().get(0);
            getTemplates().put(getTemplateCodeList()[1],
                    new Template(subConf.getSubConfConfigTemplateId(), "腾讯会议建会模板", getTemplateCodeList()[1], subConf.getSubConfConfig()));
        }

        etMeetingName.setText(confInfo.getDescription());
        // If the switch was off, setChecked fires enablePassword, which writes a random PIN. The
        // stored PIN is set afterwards, so it replaces the random one.
        if (!TextUtils.isEmpty(confInfo.getPin())) {
            scPassword.setChecked(true);
            etMeetingPassword.setVisibility(View.VISIBLE);
            ivRefreshPassword.setVisibility(View.VISIBLE);
            etMeetingPassword.setText(confInfo.getPin());
        }
        // 会议编辑状态
        btnCreateRoom.setVisibility(View.GONE);
        btnUpdateRoom.setVisibility(View.VISIBLE);
        // The update button is enabled explicitly when entering edit mode.
        btnUpdateRoom.setEnabled(true);
        tvMeetingStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(startTime.getTime(), "yyyy-MM-dd HH:mm"));
        tvMeetingEndTime.setText(TimeUtil.unixTimestamp2BeijingTime(endTime.getTime(), "yyyy-MM-dd HH:mm"));
        etMeetingPassword.setFilters(new InputFilter[] {new InputFilter.LengthFilter(pwdLen)});
        // These calls are not user presses, so enableLivingAndRecording does not revert them even
        // for a started meeting.
        scLiving.setChecked(confInfo.isLive());
        scRecording.setChecked(confInfo.isRecord());
        // 填充参会人和会议室列表
        initUserList(users);
        initRoomList(rooms);
    }

    /**
     * Writes a new random PIN on every toggle, including when the switch is turned off. Turning it
     * off only hides the field, and request bodies send an empty PIN whenever the switch is off.
     */
    @OnCheckedChanged(R.id.sc_password)
    public void enablePassword(CompoundButton buttonView, boolean isChecked) {
        etMeetingPassword.setText(getRandomPassword(pwdLen));
        etMeetingPassword.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        ivRefreshPassword.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    @OnCheckedChanged({R.id.sc_living, R.id.sc_recording})
    public void enableLivingAndRecording(CompoundButton buttonView, boolean isChecked) {
        // isPressed separates a user touch from a programmatic setChecked. For a started meeting,
        // toggle() flips the switch back, so the change is refused.
        if (buttonView.isPressed() && isStartedMeeting) {
            buttonView.toggle();
            ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
        }
    }

    @OnClick(R.id.iv_refresh_password)
    public void refreshPassword() {
        etMeetingPassword.setText(getRandomPassword(pwdLen));
    }

    /**
     * Builds len decimal digits, each 0–9, drawn from SecureRandom. Leading zeros are kept because
     * the result is a string. For example, len 6 gives six characters, and len 0 or less gives "".
     */
    private String getRandomPassword(int len) {
        StringBuilder password = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < len; i++) {
            password.append(random.nextInt(10));
        }
        return password.toString();
    }

    /**
     * Shared by the create and update buttons. The checks run in order, and the first failing
     * check shows a toast and stops.
     */
    @OnClick({R.id.btn_create_room, R.id.btn_update_room})
    public void createRoom(final View view) {
        // Equal times are rejected as well, for example a start and an end both at 10:00.
        if (startTime.after(endTime) || startTime.equals(endTime)) {
            ToastUtil.toast(mActivity, "结束时间必须大于开始时间");
            return;
        }
        // An end time already in the past is rejected, even when the start and end order is valid.
        if (endTime.before(Calendar.getInstance())) {
            ToastUtil.toast(mActivity, "结束时间不能小于当前时间");
            return;
        }
        // A PIN shorter than pwdLen is rejected only while the password switch is on. With pwdLen
        // 6, "12345" fails.
        if (scPassword.isChecked() && etMeetingPassword.getText().length() < pwdLen) {
            ToastUtil.toast(mActivity, "密码位数不能少于" + pwdLen + "位");
            return;
        }
        // 获取建会模板及配置回显
        getTemplatesAndConfigOptions(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The id of the clicked view decides between creating and updating, after
                // templates and config options have loaded.
                if (view.getId() == R.id.btn_create_room) {
                    createMeeting();
                } else {
                    updateMeeting();
                }
            }

            @Override
            public void onFailure(OwtError error) {
                ToastUtil.toast(mActivity, error.errorMessage);
            }
        });
    }

    /**
     * Opens the meeting configuration screen with the current templates and config options as
     * extras. The result comes back under request code 999. The action is refused once the meeting
     * has started.
     */
    @OnClick(2131296500)
    public void openConfig() {
        if (isStartedMeeting) {
            ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
            return;
        }
        // The loading dialog is stopped in both callbacks, so it never stays open after the
        // template fetch ends.
        LoadingProgressDialog.showLoading(mActivity);
        getTemplatesAndConfigOptions(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                LoadingProgressDialog.stopLoading();
                Intent intent = new Intent(mActivity, MeetingConfigActivity.class);
                intent.putExtra("MEETING_TEMPLATE", getTemplates());
                intent.putExtra("CONFIG_OPTIONS", getConfigOptions());
                startActivityForResult(intent, 999);
            }

            @Override
            public void onFailure(OwtError error) {
                LoadingProgressDialog.stopLoading();
                ToastUtil.toast(mActivity, error.errorMessage);
            }
        });
    }

    @Override
    public String getMeetingType() {
        // Meeting type as a string, written to "all_conference_type" by assembleTemplate.
        return "1";
    }

    @Override
    public int getMeetingTypeCode() {
        // Numeric meeting type, written to the "type" field of a new booking.
        return 1;
    }

    /**
     * POSTs the booking body with the VMS token as Authorization. Code 0 means success: the first
     * entry of data.conferences is parsed, and its info is queried again with the flag true. Code
     * 2002 shows a wrapped busy message. Any other code shows the server's "message".
     */
    private void createMeeting() {
        JSONObject confInfo = getBookingConfInfo();
        LogUtil.d(TAG, "createRoom: " + confInfo.toString());
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/conference")
                .addHeaderParam("Authorization", Config.getVmsToken()).tag("createRoom").mainThread(true)
                .reqObj(confInfo).build().request(new StringRequestCallable() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject confInfo = new JSONObject(responseBody);
                    int code = confInfo.optInt("code", -1);
                    if (code == 0) {
                        ToastUtil.toast(mActivity, getString(R.string.conference_reserve_success));
                        JSONObject data = confInfo.optJSONObject("data");
                        // Only the first conference in the returned array is used.
                        JSONObject confObj = (JSONObject) data.optJSONArray("conferences").get(0);
                        ConfInfo conf = JsonUtils.fromJson(confObj.toString(), ConfInfo.class);
                        queryConfInfo(conf.getId(), true);
                    } else if (code == 2002) {
                        ToastUtil.toast(mActivity, wrapBusyErrorMessage(confInfo));
                    } else {
                        ToastUtil.toast(mActivity, confInfo.optString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.toast(mActivity, "解析失败");
                    closeActivity();
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtil.toast(mActivity, errorMsg);
            }

            // The loading dialog is tagged "createRoom" and runs from request start to finish,
            // whether the request succeeds or fails.
            @Override
            public void onStart() {
                super.onStart();
                LoadingProgressDialog.showLoading(mActivity, getString(R.string.loading), "createRoom");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                LoadingProgressDialog.stopLoading();
            }
        });
    }

    /**
     * A started meeting only sends name, end time and password through updateStartedMeeting.
     * Otherwise the full body is PUT to the same conference path.
     */
    private void updateMeeting() {
        if (isStartedMeeting) {
            JSONObject confInfo1 = getStartedMeetingUpdateInfo();
            LogUtil.d(TAG, "已开始会议，修改之后的会议信息：" + confInfo1);
            updateStartedMeeting(confId, confInfo1);
        } else {
            // Declared final because the callback passes this body to checkMediaStatusChanged on
            // success.
            final JSONObject confInfo2 = getUpdateConfInfo();
            LogUtil.d(TAG, "未开始会议，修改之后的会议信息：" + confInfo2.toString());
            AsyncHttpUtil.putJson().url(Config.getVmsUrl() + "/admin/api/v2/conference")
                    .addHeaderParam("Authorization", Config.getVmsToken()).tag("updateRoom").mainThread(true)
                    .reqObj(confInfo2).build().request(new StringRequestCallable() {
                @Override
                public void onSuccess(String responseBody) {
                    try {
                        JSONObject conf = new JSONObject(responseBody);
                        int code = conf.optInt("code", -1);
                        if (code == 0) {
                            ToastUtil.toast(mActivity, getString(R.string.edit_successfully));
                            // The new media settings are compared with oldAudio and oldVideo
                            // before the activity closes.
                            checkMediaStatusChanged(confInfo2, oldAudio, oldVideo);
                            closeActivity();
                        } else if (code == 2002) {
                            ToastUtil.toast(mActivity, wrapBusyErrorMessage(conf));
                        } else {
                            ToastUtil.toast(mActivity, conf.optString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.toast(mActivity, "解析失败");
                        // A parse failure also closes the activity, the same as in createMeeting.
                        closeActivity();
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    ToastUtil.toast(mActivity, errorMsg);
                }

                @Override
                public void onStart() {
                    super.onStart();
                    LoadingProgressDialog.showLoading(mActivity, getString(R.string.loading), "updateRoom");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    LoadingProgressDialog.stopLoading();
                }
            });
        }

    }

    /**
     * Builds the create body. Each user becomes a type-1 participant with one callInfo carrying
     * its login name. Each room becomes a type-0 participant with one callInfo per terminal. For
     * example, 2 users plus 1 room with 3 terminals gives 3 participants, and the room carries 3
     * callInfos.
     */
    private JSONObject getBookingConfInfo() {
        String confName = etMeetingName.getText().toString();
        long startTimeStamp = startTime.getTime().getTime();
        long endTimeStamp = endTime.getTime().getTime();
        boolean instant = scStartNow.isChecked();
        boolean living = scLiving.isChecked();
        boolean recording = scRecording.isChecked();
        // An empty pin is sent whenever the switch is off, even if the hidden field still holds
        // digits.
        String pin = scPassword.isChecked() ? etMeetingPassword.getText().toString() : "";

        JSONObject confInfo = new JSONObject();
        JSONArray schedules = new JSONArray();
        JSONArray participants = new JSONArray();
        try {
            for (UserSelector user : users) {
                JSONArray callInfos = new JSONArray();
                JSONObject callInfos1 = new JSONObject();
                callInfos1.put("terminalTag", user.getLoginName());
                callInfos.put(callInfos1);
                JSONObject participants1 = new JSONObject();
                participants1.put("type", 1);
                participants1.put("id", user.getId());
                participants1.put("name", user.getName());
                participants1.put("priority", 0);
                participants1.put("email", user.getEmail());
                participants1.put("mobilephone", user.getMobilephone());
                participants1.put("roleType", 1);
                participants1.put("noticeType", 1);
                participants1.put("callInfo", callInfos);
                participants.put(participants1);
            }
            for (CloudRoomSelector room : rooms) {
                JSONArray callInfos = new JSONArray();
                // A room with null terminals is still sent, with an empty callInfo array.
                if (room.getTerminals() != null) {
                    for (Terminal terminal : room.getTerminals()) {
                        JSONObject callInfos1 = new JSONObject();
                        callInfos1.put("terminalTag", terminal.getName());
                        callInfos1.put("address", terminal.getCallnumber());
                        callInfos.put(callInfos1);
                    }
                }
                JSONObject participants2 = new JSONObject();
                participants2.put("type", 0);
                participants2.put("id", room.getId());
                participants2.put("name", room.getName());
                participants2.put("alias", room.getAlias());
                participants2.put("priority", 0);
                participants2.put("roleType", 1);
                participants2.put("noticeType", 1);
                participants2.put("callInfo", callInfos);
                participants.put(participants2);
            }
            // The schedule is an array holding a single entry, with start and end in epoch
            // milliseconds.
            JSONObject schedule1 = new JSONObject();
            schedule1.put("startTime", startTimeStamp);
            schedule1.put("endTime", endTimeStamp);
            schedules.put(schedule1);

            // Here the template fields go at the top level of the body. The update body puts them
            // inside baseInfo instead.
            assembleTemplate(confInfo);
            confInfo.put("record", recording);
            confInfo.put("live", living);
            confInfo.put("tenantId", tenantId);
            confInfo.put("description", confName);
            confInfo.put("type", getMeetingTypeCode());
            confInfo.put("schedule", schedules);
            confInfo.put("participants", participants);
            confInfo.put("instant", instant);
            confInfo.put("pin", pin);
            confInfo.put("noticeType", 2);
            confInfo.put("remark", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return confInfo;
    }

    /**
     * Builds the update body for a meeting that has not started. Its participants match those in
     * getBookingConfInfo, but times, description, instant, pin, live and record sit inside
     * baseInfo. The body's id and confIdForNotice both carry confId.
     */
    protected JSONObject getUpdateConfInfo() {
        String confName = etMeetingName.getText().toString();
        long startTimeStamp = startTime.getTime().getTime();
        long endTimeStamp = endTime.getTime().getTime();
        boolean instant = scStartNow.isChecked();
        boolean living = scLiving.isChecked();
        boolean recording = scRecording.isChecked();
        String pin = scPassword.isChecked() ? etMeetingPassword.getText().toString() : "";

        JSONObject confInfo = new JSONObject();
        JSONObject baseInfo = new JSONObject();
        JSONArray participants = new JSONArray();
        try {
            for (UserSelector user : users) {
                JSONArray callInfos = new JSONArray();
                JSONObject callInfos1 = new JSONObject();
                callInfos1.put("terminalTag", user.getLoginName());
                callInfos.put(callInfos1);
                JSONObject participants1 = new JSONObject();
                participants1.put("type", 1);
                participants1.put("id", user.getId());
                participants1.put("name", user.getName());
                participants1.put("priority", 0);
                participants1.put("email", user.getEmail());
                participants1.put("mobilephone", user.getMobilephone());
                participants1.put("roleType", 1);
                participants1.put("noticeType", 1);
                participants1.put("callInfo", callInfos);
                participants.put(participants1);
            }
            for (CloudRoomSelector room : rooms) {
                JSONArray callInfos = new JSONArray();
                if (room.getTerminals() != null) {
                    for (Terminal terminal : room.getTerminals()) {
                        JSONObject callInfos1 = new JSONObject();
                        callInfos1.put("terminalTag", terminal.getName());
                        callInfos1.put("address", terminal.getCallnumber());
                        callInfos.put(callInfos1);
                    }
                }
                JSONObject participants2 = new JSONObject();
                participants2.put("type", 0);
                participants2.put("id", room.getId());
                participants2.put("name", room.getName());
                participants2.put("alias", room.getAlias());
                participants2.put("priority", 0);
                participants2.put("roleType", 1);
                participants2.put("noticeType", 1);
                participants2.put("callInfo", callInfos);
                participants.put(participants2);
            }

            baseInfo.put("startTime", startTimeStamp);
            baseInfo.put("endTime", endTimeStamp);
            baseInfo.put("description", confName);
            baseInfo.put("instant", instant);
            baseInfo.put("pin", pin);
            baseInfo.put("live", living);
            baseInfo.put("record", recording);

            assembleTemplate(baseInfo);
            confInfo.put("id", confId);
            confInfo.put("baseInfo", baseInfo);
            confInfo.put("participants", participants);
            confInfo.put("confIdForNotice", confId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return confInfo;
    }


    /**
     * A started meeting can only change its description, end time and PIN. The PIN is sent under
     * the key "password", not "pin".
     */
    private JSONObject getStartedMeetingUpdateInfo() {
        String confName = etMeetingName.getText().toString();
        long endTimeStamp = endTime.getTime().getTime();
        String pin = scPassword.isChecked() ? etMeetingPassword.getText().toString() : "";

        JSONObject confInfo = new JSONObject();
        try {
            confInfo.put("description", confName);
            confInfo.put("endTime", endTimeStamp);
            confInfo.put("password", pin);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return confInfo;
    }

    /**
     * 将主会议及子会议的建会模板写入confInfo
     */
    protected JSONObject assembleTemplate(JSONObject confInfo) throws JSONException {
        // With one template code, only the main template id and config are written. With more
        // codes, the codes from index 1 onward fill two parallel arrays in the same order. For
        // example, codes {"01","02","03"} give ids [id of 02, id of 03] and configs [config of 02,
        // config of 03]. With no codes, nothing is written.
        if (getTemplateCodeList().length == 1) {
            confInfo.put("all_conference_type", getMeetingType());
            confInfo.put("conferenceConfig", getTemplates(getTemplateCodeList()[0]));
            confInfo.put("conferenceConfigTemplate", getTemplateId(getTemplateCodeList()[0]));
        } else if (getTemplateCodeList().length > 1) {
            confInfo.put("all_conference_type", getMeetingType());
            confInfo.put("conferenceConfig", getTemplates(getTemplateCodeList()[0]));
            confInfo.put("conferenceConfigTemplate", getTemplateId(getTemplateCodeList()[0]));

            JSONArray subConfConfigTemplateIds = new JSONArray();
            for (int i = 1; i < getTemplateCodeList().length; i++) {
                subConfConfigTemplateIds.put(getTemplateId(getTemplateCodeList()[i]));
            }
            JSONArray subConfConfigs = new JSONArray();
            for (int i = 1; i < getTemplateCodeList().length; i++) {
                subConfConfigs.put(getTemplates(getTemplateCodeList()[i]));
            }
            confInfo.put("subConfConfigTemplateIds", subConfConfigTemplateIds);
            confInfo.put("subConfConfigs", subConfConfigs);
        }

        return confInfo;
    }

    /**
     * 查询license
     */
    private void queryLicense() {
        // This local value, read from the "tenant_id" preference, shadows the tenantId field used
        // in the booking body.
        String tenantId = SpfUtils.getString("tenant_id", "");
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/conference/getTenantLicense/" + tenantId)
                .addHeaderParam("Authorization", Config.getVmsToken()).mainThread(true)
                .build().request(new StringRequestCallable() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject response = new JSONObject(responseBody);
                    int code = response.optInt("code", -1);
                    // Only code 0 with a non-null data object is handled. Other codes and bad JSON
                    // leave the switches as they are, without a message.
                    if (code == 0) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            JSONObject licese = data.optJSONObject("licese");
                            handleLicense(licese);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtil.toast(mActivity, "获取License失败：" + errorMsg);
            }
        });
    }

    /**
     * 处理license，根据license中的数量和到期时间判断功能是否可用
     * @param licese
     */
    private void handleLicense(JSONObject licese) {
        // A null license leaves the visibility of both switches unchanged.
        if (licese != null) {
            String livingNum = licese.optString("FEATURE_LIVING_CONFNUM", "0");
            String livingDate = licese.optString("FEATURE_LIVING", "");
            String recordingNum = licese.optString("FEATURE_RECORDING_CONFNUM", "0");
            String recordingDate = licese.optString("FEATURE_RECORDING", "");

            // A feature counts as valid when its count parses above 0 and compareDate returns 1
            // for its date against today's date in yyyy-MM-dd. For example, a count of "0" gives
            // false whatever the date.
            boolean livingValid = NumberUtil.parseInt(livingNum) > 0 && TimeUtil.compareDate(livingDate, TimeUtil.getCurrentTime("yyyy-MM-dd"), "yyyy-MM-dd") == 1;
            boolean recordingValid = NumberUtil.parseInt(recordingNum) > 0 && TimeUtil.compareDate(recordingDate, TimeUtil.getCurrentTime("yyyy-MM-dd"), "yyyy-MM-dd") == 1;

            // The "conf:liveButton" preference, default true, can hide the live switch even under
            // a valid license. It does not affect recording.
            boolean liveButtonVisible = SpfUtils.getBoolean("conf:liveButton", true);
            // 直播可用并且允许显示才显示
            tvLiving.setVisibility(livingValid && liveButtonVisible ? View.VISIBLE : View.GONE);
            scLiving.setVisibility(livingValid && liveButtonVisible ? View.VISIBLE : View.GONE);

            // license可用直接显示
            tvRecording.setVisibility(recordingValid ? View.VISIBLE : View.GONE);
            scRecording.setVisibility(recordingValid ? View.VISIBLE : View.GONE);
        }
    }
}
