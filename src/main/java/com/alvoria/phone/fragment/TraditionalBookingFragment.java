/*
 * Runs a booking form that either creates a new conference or edits an existing one, and picks the
 * mode by whether the inherited confId is empty. initView and initData set up a blank form for a
 * new booking, and initConfInfo fills the form from a loaded ConfInfo when editing. Both the
 * create and update buttons go to createRoom, which checks the inherited startTime and endTime
 * calendars before it calls createMeeting or updateMeeting. Those two methods build JSON from the
 * form widgets and the shared users and rooms lists. They send it to the conference endpoint under
 * Config's VMS URL, with the VMS token as the Authorization header.
 */
package com.alvoria.phone.fragment;

import android.text.TextUtils;
import android.view.View;

import api.model.Result;
import api.model.Terminal;

import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.RoomInviteAdapter;
import com.alvoria.phone.adapter.UserInviteAdapter;
import com.alvoria.phone.model.CloudRoomSelector;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;

import ecm.model.ConfInfo;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;

public class TraditionalBookingFragment extends BaseBookingFragment implements UserInviteAdapter.ItemClickListener, RoomInviteAdapter.OnItemEventListener {
    /**
     * Log tag used by the LogUtil.d calls that print each outgoing payload.
     */
    private static final String TAG = "TraditionalBookingFragment";

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_traditional_booking;
    }

    /**
     * An empty confId means a new booking: the picker starts from the current startTime and
     * endTime values, and only the create button is visible. Otherwise the conference is queried
     * by its id and no default times are shown here.
     */
    @Override
    public void initView() {
        // 预约会议
        if (TextUtils.isEmpty(confId)) {
            initTimePicker();
            btnCreateRoom.setVisibility(View.VISIBLE);
            btnUpdateRoom.setVisibility(View.GONE);
            // Both times are shown in the pattern yyyy-MM-dd HH:mm, the same format initConfInfo
            // uses in edit mode.
            tvMeetingStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(startTime.getTime(), "yyyy-MM-dd HH:mm"));
            tvMeetingEndTime.setText(TimeUtil.unixTimestamp2BeijingTime(endTime.getTime(), "yyyy-MM-dd HH:mm"));
        } else {
            // 修改会议
            queryConfInfo(confId, false);
        }
    }

    /**
     * Only a new booking loads data here. In edit mode, users and rooms come from initConfInfo
     * instead.
     */
    @Override
    public void initData() {
        super.initData();
        if (TextUtils.isEmpty(confId)) {
            // users is reset to an empty list first, so the payload builders can loop over it even
            // if the participant request has not answered. If the request fails, users stays empty
            // and only the error message is toasted.
            users = new ArrayList<>();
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
            // rooms starts empty for a new booking, so the room loop in the payload builders adds
            // nothing until rooms is filled.
            rooms = new ArrayList<>();
            queryMyInfo();
        }
    }

    /**
     * Edit-mode setup: users and rooms are both split out of the same participant list of the
     * loaded conference.
     */
    @Override
    public void initConfInfo(ConfInfo confInfo) {
        users = getInviteUser(confInfo.getParticipants());
        rooms = getInviteRoom(confInfo.getParticipants());
        // 初始化时间选择器
        startTime.setTimeInMillis(confInfo.getStartTime());
        endTime.setTimeInMillis(confInfo.getEndTime());
        initTimePicker();
        etMeetingName.setText(confInfo.getDescription());

        // The update button replaces the create button and is enabled here. createRoom tells the
        // two buttons apart only by view id.
        btnCreateRoom.setVisibility(View.GONE);
        btnUpdateRoom.setVisibility(View.VISIBLE);
        btnUpdateRoom.setEnabled(true);

        // 显示开始时间、结束时间
        tvMeetingStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(startTime.getTime(), "yyyy-MM-dd HH:mm"));
        tvMeetingEndTime.setText(TimeUtil.unixTimestamp2BeijingTime(endTime.getTime(), "yyyy-MM-dd HH:mm"));
        initUserList(users);
        initRoomList(rooms);
    }

    /**
     * This string goes into all_conference_type in both the create and update payloads. The
     * numeric code below goes only into the create payload's type field.
     */
    @Override
    public String getMeetingType() {
        return "6";
    }

    @Override
    public int getMeetingTypeCode() {
        return 6;
    }

    /**
     * A single template code is reported for this booking type.
     */
    @Override
    public String[] getTemplateCodeList() {
        return new String[]{"06"};
    }

    /**
     * Returns false for this booking type; the template code above is still reported through
     * getTemplateCodeList.
     */
    @Override
    public boolean autoQueryTemplates() {
        return false;
    }

    /**
     * Shared click handler for the create and update buttons. The time checks run first, then the
     * view id picks the request.
     */
    @OnClick(value = {R.id.btn_create_room, R.id.btn_update_room})
    public void createRoom(View v) {
        // Start must be strictly before end. For example, with start and end both at 10:00, equals
        // is true, so the click is rejected with a toast.
        if (startTime.after(endTime) || startTime.equals(endTime)) {
            ToastUtil.toast(mActivity, "结束时间必须大于开始时间");
            return;
        }
        // End is compared with a fresh Calendar for the current moment. A booking ending at 09:00
        // when it is 09:30 is refused, but a start in the past passes as long as the end is still
        // ahead.
        if (endTime.before(Calendar.getInstance())) {
            ToastUtil.toast(mActivity, "结束时间不能小于当前时间");
            return;
        }
        // Any view other than the create button is treated as an update.
        if (v.getId() == R.id.btn_create_room) {
            createMeeting();
        } else {
            updateMeeting();
        }
    }

    /**
     * 创建会议
     */
    private void createMeeting() {
        // The payload is built from the form and the lists as they stand at click time.
        JSONObject reqJson = getBookingConfInfo();
        LogUtil.d(TAG, "createRoom: " + reqJson);
        // POSTs the new conference. Callbacks toast results and never throw out of this method.
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/conference")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("createRoom")
                .mainThread(true)
                .reqObj(reqJson)
                .build()
                .request(new StringRequestCallable() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // A loading dialog tagged createRoom covers the request; onFinish closes
                        // it.
                        LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading), "createRoom");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }

                    @Override
                    public void onSuccess(String responseInfo) {
                        // Only code 0 counts as success. optInt defaults to -1, so a response
                        // without a code falls into the message branch.
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo);
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                ToastUtil.toast(mActivity, getStringSafe(R.string.conference_reserve_success));
                                // The new conference is read from data.conferences[0]. A missing
                                // data object or an empty array throws here and lands in the
                                // catch, which toasts a parse failure and closes the activity.
                                ConfInfo confInfo = JsonUtils.fromJson(((JSONObject) jsonObject.optJSONObject("data").optJSONArray("conferences").get(0)).toString(), ConfInfo.class);
                                // 创建会议成功后再次查询会议详情
                                queryConfInfo(confInfo.getId(), true);
                            } else if (code == 2002) {
                                // Code 2002 gets a message built by wrapBusyErrorMessage from the
                                // whole response. Every other non-zero code shows the server's
                                // message field.
                                ToastUtil.toast(mActivity, wrapBusyErrorMessage(jsonObject));
                            } else {
                                ToastUtil.toast(mActivity, jsonObject.optString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.toast(mActivity, "解析失败");
                            closeActivity();
                        }
                    }

                    // A transport failure only toasts the error, and the form stays as it was.
                    @Override
                    public void onFailed(int code, String errorInfo) {
                        ToastUtil.toast(mActivity, errorInfo);
                    }

                });
    }

    /**
     * 修改会议
     */
    private void updateMeeting() {
        // isStartedMeeting picks between a reduced update for a meeting that is already running
        // and a full PUT of the conference.
        if (isStartedMeeting) {
            // 会议已开始，只传两个参数
            JSONObject reqJson = getStartedMeetingUpdateInfo();
            LogUtil.d(TAG, "已开始会议，修改之后的会议信息：" + reqJson);
            // Sends only the name and end time, through the inherited updateStartedMeeting, keyed
            // by confId.
            updateStartedMeeting(confId, reqJson);
        } else {
            // 修改会议
            JSONObject reqJson = getUpdateConfInfo();
            LogUtil.d(TAG, "未开始会议，修改之后的会议信息：" + reqJson.toString());
            // Same path as create but with PUT. The body is parsed into Result by the Gson
            // interceptor before onSuccess runs.
            AsyncHttpUtil.putJson()
                    .url(Config.getVmsUrl() + "/admin/api/v2/conference")
                    .addHeaderParam("Authorization", Config.getVmsToken())
                    .tag("updateRoom")
                    .mainThread(true)
                    .reqObj(reqJson)
                    .responseClazz(Result.class)
                    .responseInterceptor(new GsonResponseInterceptor<Result>())
                    .build()
                    .request(new JsonRequestCallable<Result>() {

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


                        @Override
                        public void onSuccess(Result responseInfo) {
                            // On code 0 the activity closes, while create stays open and queries
                            // again. Other codes toast Result's message.
                            if (responseInfo.getCode() == 0) {
                                ToastUtil.toast(mActivity, getStringSafe(R.string.edit_successfully));
                                closeActivity();
                            } else {
                                ToastUtil.toast(mActivity, responseInfo.getMessage());
                            }
                        }

                        @Override
                        public void onFailed(int code, String errorInfo) {
                            ToastUtil.toast(mActivity, errorInfo);
                        }

                    });
        }
    }

    /**
     * Builds the create payload. The times are epoch milliseconds taken from the calendars and
     * sent as a one-element schedule array. A JSONException is only printed, so the partly filled
     * object is still returned and posted.
     */
    private JSONObject getBookingConfInfo() {
        String name = etMeetingName.getText().toString();
        long start_time = startTime.getTime().getTime();
        long end_time = endTime.getTime().getTime();
        boolean instant = scStartNow.isChecked();
        JSONObject bookingConfInfo = new JSONObject();
        JSONArray schedules = new JSONArray();
        JSONArray participants = new JSONArray();
        try {
            // Each user becomes a participant of type 1, with one callInfo entry whose terminalTag
            // is the login name.
            for (UserSelector userSelector : users) {
                JSONArray callInfoArray = new JSONArray();
                JSONObject callInfo = new JSONObject();
                callInfo.put("terminalTag", userSelector.getLoginName());
                callInfoArray.put(callInfo);
                JSONObject userInfo = new JSONObject();
                userInfo.put("type", 1);
                userInfo.put("id", userSelector.getId());
                userInfo.put("name", userSelector.getName());
                userInfo.put("priority", 0);
                userInfo.put("email", userSelector.getEmail());
                userInfo.put("mobilephone", userSelector.getMobilephone());
                userInfo.put("roleType", 1);
                userInfo.put("noticeType", 1);
                userInfo.put("callInfo", callInfoArray);
                participants.put(userInfo);
            }

            // Each room becomes type 0, with one callInfo entry per terminal: the terminal name as
            // terminalTag and its call number as address. For example, two terminals give two
            // entries. A room with null terminals is still added, with an empty callInfo array.
            for (CloudRoomSelector room : rooms) {
                JSONArray callInfoArray = new JSONArray();
                if (room.getTerminals() != null) {
                    for (Terminal terminal : room.getTerminals()) {
                        JSONObject callInfo = new JSONObject();
                        callInfo.put("terminalTag", terminal.getName());
                        callInfo.put("address", terminal.getCallnumber());
                        callInfoArray.put(callInfo);
                    }
                }
                JSONObject roomInfo = new JSONObject();
                roomInfo.put("type", 0);
                roomInfo.put("id", room.getId());
                roomInfo.put("name", room.getName());
                roomInfo.put("alias", room.getAlias());
                roomInfo.put("priority", 0);
                roomInfo.put("roleType", 1);
                roomInfo.put("noticeType", 1);
                roomInfo.put("callInfo", callInfoArray);
                participants.put(roomInfo);
            }

            JSONObject scheduleInfo = new JSONObject();
            scheduleInfo.put("startTime", start_time);
            scheduleInfo.put("endTime", end_time);
            schedules.put(scheduleInfo);
            // Carries both the string meeting type and the numeric code, plus the inherited
            // tenantId.
            bookingConfInfo.put("all_conference_type", getMeetingType());
            bookingConfInfo.put("tenantId", tenantId);
            bookingConfInfo.put("description", name);
            bookingConfInfo.put("type", getMeetingTypeCode());
            bookingConfInfo.put("schedule", schedules);
            bookingConfInfo.put("participants", participants);
            // instant comes from the scStartNow switch.
            bookingConfInfo.put("instant", instant);
            bookingConfInfo.put("noticeType", 2);
            bookingConfInfo.put("remark", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bookingConfInfo;
    }

    /**
     * 获取修改之后的会议信息
     */
    protected JSONObject getUpdateConfInfo() {
        // Update payload with the same participant encoding as getBookingConfInfo. The times,
        // name, instant and type string sit flat inside baseInfo rather than in a schedule array,
        // and no numeric type or tenantId is sent.
        String name = etMeetingName.getText().toString();
        long start_time = startTime.getTime().getTime();
        long end_time = endTime.getTime().getTime();
        boolean instant = scStartNow.isChecked();
        JSONObject confInfo = new JSONObject();
        JSONObject baseInfo = new JSONObject();
        JSONArray participants = new JSONArray();
        try {
            for (UserSelector userSelector : users) {
                JSONArray callInfoArray = new JSONArray();
                JSONObject callInfo = new JSONObject();
                callInfo.put("terminalTag", userSelector.getLoginName());
                callInfoArray.put(callInfo);
                JSONObject userInfo = new JSONObject();
                userInfo.put("type", 1);
                userInfo.put("id", userSelector.getId());
                userInfo.put("name", userSelector.getName());
                userInfo.put("priority", 0);
                userInfo.put("email", userSelector.getEmail());
                userInfo.put("mobilephone", userSelector.getMobilephone());
                userInfo.put("roleType", 1);
                userInfo.put("noticeType", 1);
                userInfo.put("callInfo", callInfoArray);
                participants.put(userInfo);
            }

            for (CloudRoomSelector room : rooms) {
                JSONArray callInfoArray = new JSONArray();
                if (room.getTerminals() != null) {
                    for (Terminal terminal : room.getTerminals()) {
                        JSONObject callInfo = new JSONObject();
                        callInfo.put("terminalTag", terminal.getName());
                        callInfo.put("address", terminal.getCallnumber());
                        callInfoArray.put(callInfo);
                    }
                }
                JSONObject roomInfo = new JSONObject();
                roomInfo.put("type", 0);
                roomInfo.put("id", room.getId());
                roomInfo.put("name", room.getName());
                roomInfo.put("alias", room.getAlias());
                roomInfo.put("priority", 0);
                roomInfo.put("roleType", 1);
                roomInfo.put("noticeType", 1);
                roomInfo.put("callInfo", callInfoArray);
                participants.put(roomInfo);
            }
            baseInfo.put("startTime", start_time);
            baseInfo.put("endTime", end_time);
            baseInfo.put("description", name);
            baseInfo.put("instant", instant);
            baseInfo.put("all_conference_type", getMeetingType());
            // confId is sent twice, as id and as confIdForNotice.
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
     * 获取修改之后的会议信息(已开始会议的前提下，需要传递两个参数)
     */
    private JSONObject getStartedMeetingUpdateInfo() {
        // For a running meeting only the description and the end time in milliseconds are sent.
        // The start time and the participants are left out.
        String name = etMeetingName.getText().toString();
        long end_time = endTime.getTime().getTime();
        JSONObject confInfo = new JSONObject();
        try {
            confInfo.put("description", name);
            confInfo.put("endTime", end_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return confInfo;
    }
}
