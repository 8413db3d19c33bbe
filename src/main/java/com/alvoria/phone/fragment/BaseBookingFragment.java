/*
 * Base fragment for meeting-booking screens. It holds the meeting's start and end times, the
 * invited users and rooms, and two caches filled from the server, one entry per template code the
 * subclass lists: meeting templates and parameter option lists. initData sets default times,
 * creates empty adapters and starts both fetches; each fetch counts as complete once a map holds
 * as many entries as there are codes. Selection screens opened through ContainerActivity return
 * their lists in onActivityResult, which rebuilds the adapters. Once queryConfInfo finds the
 * conference already running, isStartedMeeting makes most edit actions show a toast and return
 * unchanged.
 */
package com.alvoria.phone.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.model.ConferenceRes;
import api.model.Result;
import api.model.UserInvite;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.BookingAcitivity;
import com.alvoria.phone.activity.ConfInfoActivity;
import com.alvoria.phone.activity.ContainerActivity;
import com.alvoria.phone.adapter.RoomInviteAdapter;
import com.alvoria.phone.adapter.UserInviteAdapter;
import com.alvoria.phone.model.CloudRoomSelector;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.ConfigOption;
import com.alvoria.phone.model.Template;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.pickerview.pickerview.builder.TimePickerBuilder;
import com.alvoria.phone.view.pickerview.pickerview.view.TimePickerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;

import ecm.model.ConfInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;

/**
 * Implements both adapter listener interfaces so taps on user and room items come back to
 * onUserItemClick and onRoomItemClick, which keep the adapters and the users and rooms lists in
 * step.
 */
public abstract class BaseBookingFragment extends BaseFragment implements UserInviteAdapter.ItemClickListener,
        RoomInviteAdapter.OnItemEventListener {

    private static final String TAG = "BaseBookingFragment";
    /**
     * Set to now and now plus 60 minutes in initData, changed by the time pickers, and read as
     * epoch milliseconds by openRoomsActivity.
     */
    protected Calendar startTime;
    protected Calendar endTime;
    /**
     * Built lazily by initTimePicker; until then they are null and chooseDateTime does not show
     * anything.
     */
    protected TimePickerView startTimePicker;
    protected TimePickerView endTimePicker;

    /**
     * Filled only in queryMyInfo, from the tenant of the signed-in user when the server returns
     * one.
     */
    protected String tenantId;
    /**
     * True only after queryConfInfo loads a conference whose status is 1; every edit handler
     * checks it first.
     */
    protected boolean isStartedMeeting;
    /**
     * Keyed by the template code as the subclass lists it, including any "copy" text. A code gets
     * an entry only after a successful, non-empty response, and a RESULT_CODE_CONFIG result
     * replaces the whole map.
     */
    private HashMap<String, Template> templates;
    /**
     * Keyed like templates, but a successful response stores its list even when that list is
     * empty.
     */
    private HashMap<String, ArrayList<ConfigOption>> configOptions;
    /**
     * Read from the "ulink_confid" argument, or "" when the argument is absent.
     */
    protected String confId;
    /**
     * Extra keys for the time window passed to the room screen; the values are epoch milliseconds.
     */
    protected static final String EXTRA_START_TIME = "start_time";
    protected static final String EXTRA_END_TIME = "end_time";

    /**
     * onActivityResult compares these constants with the result code the returning screen sets,
     * not with the request code. RESULT_CODE_USER and RESULT_CODE_ROOM are also used as request
     * codes.
     */
    public static final int RESULT_CODE_CONFIG = 999;
    private static final int RESULT_CODE_USER = 0;
    private static final int RESULT_CODE_ROOM = 2;
    private static final int RESULT_CODE_USERS_SELECTED = 4;

    /**
     * The signed-in user, loaded by queryMyInfo, marked selected and appended to users.
     */
    protected UserSelector me;
    /**
     * Sent as preselected extras to the selection screens and replaced by what those screens
     * return. Item taps remove entries from these lists. queryMyInfo appends to users, so users
     * must be non-null before that call.
     */
    protected ArrayList<UserSelector> users;
    protected ArrayList<CloudRoomSelector> rooms;

    @BindView(R.id.tv_meeting_start_time)
    TextView tvMeetingStartTime;
    @BindView(R.id.tv_meeting_end_time)
    TextView tvMeetingEndTime;
    @BindView(R.id.et_meeting_name)
    EditText etMeetingName;
    @BindView(R.id.btn_update_room)
    Button btnUpdateRoom;
    @BindView(R.id.btn_create_room)
    Button btnCreateRoom;
    @BindView(R.id.sc_startnow)
    SwitchCompat scStartNow;

    @BindView(R.id.rv_room_list)
    RecyclerView rvRoomList;
    @BindView(R.id.rv_user_list)
    RecyclerView rvUserList;

    /**
     * Each adapter is created by the first initUserList or initRoomList call; later calls only
     * hand it a new list.
     */
    private UserInviteAdapter userAdapter;
    private RoomInviteAdapter roomAdapter;

    /**
     * 是否在初始化时自动查询会议模板
     */
    public abstract boolean autoQueryTemplates();

    /**
     * The order matters: the maps must exist before the queries run, because the response handlers
     * put entries into them and the completeness checks read their sizes.
     */
    @Override
    public void initData() {
        startTime = Calendar.getInstance();
        endTime = Calendar.getInstance();
        // For example, a start of 10:15 gives a default end of 11:15.
        endTime.add(Calendar.MINUTE, 60);
        Bundle arguments = getArguments();
        confId = arguments.getString("ulink_confid", "");
        // Empty lists make sure both RecyclerViews have an adapter before any data arrives, so
        // later calls take the setUserList and setRooms branch.
        initUserList(new ArrayList<>());
        initRoomList(new ArrayList<>());
        templates = new HashMap<>();

        // Templates are fetched here only when the subclass opts in. The callbacks only log; the
        // results themselves go into the templates map inside queryTemplate.
        if (autoQueryTemplates()) {
            queryTemplates(new ActionCallback<HashMap<String, Template>>() {
                @Override
                public void onSuccess(HashMap<String, Template> result) {
                    LogUtil.d(TAG, "查询建会模板成功");
                }

                @Override
                public void onFailure(OwtError error) {
                    LogUtil.e(TAG, "查询建会模板失败：" + error.errorMessage);
                }
            });
        }

        // Option lists are always requested at start-up, whatever autoQueryTemplates returns.
        configOptions = new HashMap<>();
        queryConfigOptions(new ActionCallback<HashMap<String, ArrayList<ConfigOption>>>() {
            @Override
            public void onSuccess(HashMap<String, ArrayList<ConfigOption>> result) {
                LogUtil.d(TAG, "查询参数配置模板成功");
            }

            @Override
            public void onFailure(OwtError error) {
                LogUtil.e(TAG, "查询参数配置模板失败：" + error.errorMessage);
            }
        });
    }

    /**
     * 获取子类需要的模板列表
     */
    public abstract String[] getTemplateCodeList();

    public abstract int getMeetingTypeCode();

    public abstract String getMeetingType();

    /**
     * Returns the cached template's config string, or "" when the code has no entry, for example
     * because its request failed or returned no data.
     */
    public String getTemplates(String key) {
        if (null != templates.get(key)) {
            return templates.get(key).getConfigstr();
        } else {
            return "";
        }
    }

    /**
     * Returns the field itself, so changes made by the caller show up in the cache.
     */
    public HashMap<String, Template> getTemplates() {
        return templates;
    }

    public HashMap<String, ArrayList<ConfigOption>> getConfigOptions() {
        return configOptions;
    }

    /**
     * Same lookup as getTemplates(key), but returns the template id, or "" when the code has no
     * entry.
     */
    public String getTemplateId(String key) {
        if (null != templates.get(key)) {
            return templates.get(key).getId();
        } else {
            return "";
        }
    }

    /**
     * If the cache already holds one entry per code, the callback fires at once with no request.
     * Otherwise one request goes out for every code, including codes already cached. An empty code
     * array with an empty map counts as complete, so it succeeds straight away.
     */
    protected void queryTemplates(ActionCallback<HashMap<String, Template>> callback) {
        if (null == getTemplateCodeList()) {
            callback.onFailure(new OwtError("没有会议类型"));
            return;
        }
        if (isTemplatesComplete()) {
            callback.onSuccess(templates);
        } else {
            String[] templateCodeList = getTemplateCodeList();
            // Responses arrive in any order, and each one rechecks completeness, so onSuccess can
            // fire more than once. Each failed request calls onFailure separately. If any code
            // never gets an entry, no success is reported.
            for (String templateCode : templateCodeList) {
                queryTemplate(templateCode, callback);
            }
        }
    }


    protected void queryTemplate(final String key, ActionCallback<HashMap<String, Template>> callback) {
        // Every "copy" substring is stripped for the URL only. For example, "videocopy" requests
        // the path for "video" but is stored under "videocopy".
        final String url = Config.getVmsUrl() + "/admin/api/v2/associated/getConfParamByType/" + key.replace("copy", "");
        AsyncHttpUtil.get()
                .url(url).addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true).responseType(new TypeToken<Result<List<Template>>>(){}.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build().request(new JsonRequestCallable<Result<List<Template>>>() {
            @Override
            public void onSuccess(Result<List<Template>> responseInfo) {
                // Only the first template in the response list is kept for this code.
                if (responseInfo.getCode() == 0 && responseInfo.getData() != null && responseInfo.getData().size() > 0) {
                    templates.put(key, responseInfo.getData().get(0));
                }
                // mainThread(true) delivers this on the main thread, where the check compares the
                // entry count with the number of codes.
                if (isTemplatesComplete()) {
                    callback.onSuccess(templates);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                callback.onFailure(new OwtError(errorCode, errorMsg));
            }
        });
    }

    /**
     * Unlike queryTemplates, an empty code array is also rejected here, so that case reports
     * failure instead of success.
     */
    protected void queryConfigOptions(ActionCallback<HashMap<String, ArrayList<ConfigOption>>> callback) {
        if (null == getTemplateCodeList() || getTemplateCodeList().length == 0) {
            callback.onFailure(new OwtError("没有会议类型"));
            return;
        }
        if (isConfigOptionsComplete()) {
            callback.onSuccess(configOptions);
        } else {
            String[] templateCodeList = getTemplateCodeList();
            for (String templateCode : templateCodeList) {
                queryConfigOption(templateCode, callback);
            }
        }
    }

    /**
     * Follows the same pattern as queryTemplate: the URL is the code with "copy" removed, and the
     * entry is stored under the code as given.
     */
    protected void queryConfigOption(String type, ActionCallback<HashMap<String, ArrayList<ConfigOption>>> callback) {
        final String url = Config.getVmsUrl() + "/admin/api/v2/conference/listConfparamitemsType/" + type.replace("copy", "");
        AsyncHttpUtil.get()
                .url(url).addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true).responseType(new TypeToken<Result<ArrayList<ConfigOption>>>(){}.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build().request(new JsonRequestCallable<Result<ArrayList<ConfigOption>>>() {
            @Override
            public void onSuccess(Result<ArrayList<ConfigOption>> responseInfo) {
                // An empty list is stored too, so it counts toward completion, unlike an empty
                // template response.
                if (responseInfo.getCode() == 0 && responseInfo.getData() != null) {
                    configOptions.put(type, responseInfo.getData());
                }
                if (isConfigOptionsComplete()) {
                    callback.onSuccess(configOptions);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                callback.onFailure(new OwtError(errorCode, errorMsg));
            }
        });
    }

    /**
     * Compares counts only, not keys. For example, three codes and three entries count as complete
     * even when a map returned through onActivityResult holds different keys.
     */
    private synchronized boolean isTemplatesComplete() {
        if (templates.size() == getTemplateCodeList().length) {
            return true;
        } else {
            return false;
        }
    }

    private synchronized boolean isConfigOptionsComplete() {
        if (configOptions.size() == getTemplateCodeList().length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Chains the two caches: templates first, then option lists. The callback gets null on
     * success, and any single failure is passed straight through. Whatever is already complete is
     * not requested again.
     */
    protected void getTemplatesAndConfigOptions(ActionCallback<Void> callback) {
        ActionCallback<HashMap<String, ArrayList<ConfigOption>>> configCallback = new ActionCallback<HashMap<String, ArrayList<ConfigOption>>>() {
            @Override
            public void onSuccess(HashMap<String, ArrayList<ConfigOption>> result) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(OwtError error) {
                callback.onFailure(error);
            }
        };
        ActionCallback<HashMap<String, Template>> templateCallback = new ActionCallback<HashMap<String, Template>>() {
            @Override
            public void onSuccess(HashMap<String, Template> result) {
                // The option query started in initData may have finished while templates were
                // loading, so this checks again before sending another round.
                if (isConfigOptionsComplete()) {
                    callback.onSuccess(null);
                } else {
                    queryConfigOptions(configCallback);
                }
            }

            @Override
            public void onFailure(OwtError error) {
                callback.onFailure(error);
            }
        };

        if (isTemplatesComplete()) {
            if (isConfigOptionsComplete()) {
                callback.onSuccess(null);
            } else {
                queryConfigOptions(configCallback);
            }
        } else {
            queryTemplates(templateCallback);
        }
    }

    /**
     * The branch depends on resultCode. With RESULT_CODE_CONFIG a template map is expected;
     * results 0 and 2 carry the selection list under "result".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CODE_CONFIG) {
            if (data != null && data.getSerializableExtra("MEETING_TEMPLATE") != null) {
                // Replaces the whole cache with the returned map, so entries fetched earlier are
                // dropped. The cast is unchecked.
                templates = (HashMap<String, Template>) data.getSerializableExtra("MEETING_TEMPLATE");
            }
        } else {
            if (resultCode == RESULT_CODE_USER) {
                if (data != null) {
                    users = data.getParcelableArrayListExtra("result");
                    if (users != null) {
                        LogUtil.d(TAG, "选中user人数：" + users.size());
                        // Passes the returned list to the adapter, so the grid shows exactly the
                        // returned selection.
                        initUserList(users);
                    }
                }

            } else if (resultCode == RESULT_CODE_ROOM) {
                if (data != null) {
                    rooms = data.getParcelableArrayListExtra("result");
                    if (rooms != null) {
                        initRoomList(rooms);
                    }
                }
            }
        }
    }

    /**
     * Posts data to the conference-update endpoint for confId and reads the raw response string
     * itself instead of a typed result. The loading dialog is tagged "updateStartedMeeting" and is
     * closed in onFinish.
     */
    protected void updateStartedMeeting(String confId, JSONObject data) {
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/conference/setConferenceInfo/" + confId)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(data).tag("updateStartedMeeting")
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result<Void>>() {
                }.getType())
                .build().request(new StringRequestCallable() {
            @Override
            public void onSuccess(String responseInfo) {
                try {
                    JSONObject result = new JSONObject(responseInfo);
                    // A response with no "code" field reads as -1 and ends up in the generic
                    // branch, which shows the server's "message".
                    int code = result.optInt("code", -1);
                    if (code == 0) {
                        ToastUtil.toast(mActivity, getStringSafe(R.string.edit_successfully));
                        closeActivity();
                    } else if (code == 2002) {
                        ToastUtil.toast(mActivity, wrapBusyErrorMessage(result));
                    } else {
                        ToastUtil.toast(mActivity, result.optString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.toast(mActivity, "解析失败");
                    // When the response text can't be parsed, the activity is still closed, just
                    // as after a successful update.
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
                LoadingProgressDialog.showLoading(mActivity, "修改会议", "updateStartedMeeting");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                LoadingProgressDialog.stopLoading();
            }
        });
    }

    /**
     * 根据token获取参会人信息, 如果token为空不请求直接返回空列表
     */
    protected void getParticipantsByToken(ActionCallback<ArrayList<UserSelector>> callback) {
        // Unlike getParticipants, this does not check getArguments() for null. Here the
        // "Participants" argument is used as a token in the URL path.
        Bundle bundle = getArguments();
        String participants = bundle.getString("Participants");
        if (TextUtils.isEmpty(participants)) {
            LogUtil.d(TAG, "getPariticipantsByToken, token为空");
            callback.onSuccess(new ArrayList<>());
        } else {
            final String url = Config.getVmsUrl() + "/admin/api/v2/associated/getParticipantsByToken/" + participants;
            AsyncHttpUtil.get().url(url).mainThread(true).tag("getParticipantsByToken")
                    .addHeaderParam("Authorization", Config.getVmsToken())
                    .responseInterceptor(new GsonResponseInterceptor<>())
                    .responseType(new TypeToken<ArrayList<UserSelector>>() {
                    }.getType())
                    .build().request(new JsonRequestCallable<ArrayList<UserSelector>>() {
                @Override
                public void onSuccess(ArrayList<UserSelector> responseInfo) {
                    // Every returned participant is marked selected before the list reaches the
                    // caller, so it shows up as preselected.
                    for (UserSelector userSelector : responseInfo) {
                        userSelector.setSelected(true);
                    }
                    callback.onSuccess(responseInfo);
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    callback.onFailure(new OwtError(errorCode, errorMsg));
                }

                @Override
                public void onStart() {
                    super.onStart();
                    LoadingProgressDialog.showLoading(mActivity, "获取参会人", "getParticipantsByToken");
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
     * 从参数中解析参会人，并全部标记为选中
     */
    protected ArrayList<UserSelector> getParticipants() {
        // Reads the same "Participants" argument as getParticipantsByToken, but treats it as a
        // JSON array of users. When the arguments are missing or parsing yields null, an empty
        // list comes back.
        if (getArguments() != null) {
            String participants = getArguments().getString("Participants");
            LogUtil.d(TAG, "Participants: " + participants);
            ArrayList<UserSelector> users = JsonUtils.fromJson(participants, new TypeToken<ArrayList<UserSelector>>() {
            }.getType());
            if (users != null) {
                for (UserSelector userSelector : users) {
                    userSelector.setSelected(true);
                }
                return users;
            }
        }
        return new ArrayList<>();
    }

    /**
     * 查询会议入会时的音频开关状态，优先读取参数设置，如果无则根据静音覆盖参数
     */
    protected boolean getConfInfoJoinAudio(ConfInfo confInfo) {
        // Traces: an empty config with mute override true gives false. A config of "{}" gives
        // false, because optBoolean defaults to false whatever the override says. Text that isn't
        // valid JSON falls back to the override rule.
        boolean joinAudio = false;
        if (TextUtils.isEmpty(confInfo.getParametersConfig())) {
            joinAudio = !confInfo.isJoinAudioMuteOverride();
        } else {
            JSONObject parametersConfig = null;
            try {
                parametersConfig = new JSONObject(confInfo.getParametersConfig());
                joinAudio = parametersConfig.optBoolean("joinAudio");
            } catch (JSONException e) {
                e.printStackTrace();
                joinAudio = !confInfo.isJoinAudioMuteOverride();
            }
        }
        return joinAudio;
    }

    /**
     * 查询会议入会时的视频开关状态，优先读取参数设置，如果无则根据静音覆盖参数
     */
    protected boolean getConfInfoJoinVideo(ConfInfo confInfo) {
        // Follows the same rules as getConfInfoJoinAudio, using "joinVideo" and the video mute
        // override.
        boolean joinVideo = false;
        if (TextUtils.isEmpty(confInfo.getParametersConfig())) {
            joinVideo = !confInfo.isJoinVideoMuteOverride();
        } else {
            JSONObject parametersConfig = null;
            try {
                parametersConfig = new JSONObject(confInfo.getParametersConfig());
                joinVideo = parametersConfig.optBoolean("joinVideo");
            } catch (JSONException e) {
                e.printStackTrace();
                joinVideo = !confInfo.isJoinVideoMuteOverride();
            }
        }
        return joinVideo;
    }

    /**
     * 检查会议的音视频开关是否被修改过
     */
    protected void checkMediaStatusChanged(JSONObject confInfo, boolean isAudioEnabled, boolean isVideoEnabled) {
        // A missing "parametersConfig" reads as "", which fails to parse, so the method returns
        // without setting any result.
        JSONObject baseInfo = confInfo.optJSONObject("baseInfo");
        String parametersConfigStr = baseInfo.optString("parametersConfig");
        JSONObject parametersConfig = null;
        try {
            LogUtil.d(TAG, "parametersConfigStr: " + parametersConfigStr);
            parametersConfig = new JSONObject(parametersConfigStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        boolean newJoinAudio = parametersConfig.optBoolean("joinAudio");
        boolean newJoinVideo = parametersConfig.optBoolean("joinVideo");
        // The bundle only holds the switches that differ. For example, isAudioEnabled true with
        // joinAudio false puts sp_audio_default=false. When nothing differs, an empty bundle is
        // still saved with result code 0.
        Bundle bundle = new Bundle();
        if (newJoinAudio != isAudioEnabled) {
            LogUtil.d(TAG, "修改了音频开关：" + newJoinAudio);
            bundle.putBoolean("sp_audio_default", newJoinAudio);
        }
        if (newJoinVideo != isVideoEnabled) {
            LogUtil.d(TAG, "修改了视频开关：" + newJoinVideo);
            bundle.putBoolean("sp_video_default", newJoinVideo);
        }
        saveResult(0, bundle);
    }

    /**
     * Does nothing when the fragment has no activity; otherwise it sets the bundle as that
     * activity's result extras.
     */
    protected void saveResult(int resultCode, Bundle bundle) {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.putExtras(bundle);
            getActivity().setResult(resultCode, intent);
        }
    }

    /**
     * 查询confId相关的会议信息，跳转到会议详情或填充到界面
     */
    protected void queryConfInfo(String confId, boolean jump2ConfInfo) {
        // Asks for page 1 with one row, filtered by confId, and only the first conference returned
        // is used.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("page", 1);
            jsonObject.put("rows", 1);
            jsonObject.put("id", confId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/conference/getConferenceInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("queryConfInfo").reqObj(jsonObject)
                .responseType(new TypeToken<Result<ConferenceRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true).build()
                .request(new JsonRequestCallable<Result<ConferenceRes>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading), "queryConfInfo");
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.e(TAG, errorMsg);
                        ToastUtil.toast(mActivity, errorMsg);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                        // With jump2ConfInfo set, this closes the activity after success and after
                        // failure alike; on success ConfInfoActivity has already been started by
                        // then.
                        if (jump2ConfInfo) {
                            closeActivity();
                        }

                    }

                    @Override
                    public void onSuccess(Result<ConferenceRes> responseInfo) {
                        if (responseInfo.getCode() == 0 && responseInfo.getData() != null
                                && responseInfo.getData().getConferences() != null && responseInfo.getData().getConferences().size() > 0) {
                            List<ConfInfo> confInfos = responseInfo.getData().getConferences();
                            ConfInfo confInfo = confInfos.get(0);
                            if (jump2ConfInfo) {
                                jump2ConferenceInfoActivity(confInfo);
                            } else {
                                // Status 1 marks the meeting as started, which locks the time,
                                // user and room edits in this fragment.
                                isStartedMeeting = confInfo.getStatus() == 1;
                                initConfInfo(confInfo);
                            }
                        } else {
                            // This also runs when the code is 0 but no conference came back; it
                            // shows the server message.
                            ToastUtil.toast(mActivity, responseInfo.getMessage());
                        }
                    }
                });
    }

    protected void initUserList(ArrayList<UserSelector> users) {
        LogUtil.d(TAG, "initUserList: " + users.size());
        if (userAdapter == null) {
            userAdapter = new UserInviteAdapter(users);
            userAdapter.setListener(this);
            // Four columns. Vertical scrolling is turned off, so the grid does not scroll on its
            // own.
            GridLayoutManager manager = new GridLayoutManager(mActivity, 4) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            rvUserList.setLayoutManager(manager);
            rvUserList.setAdapter(userAdapter);
        } else {
            userAdapter.setUserList(users);
        }
    }

    protected void initRoomList(ArrayList<CloudRoomSelector> rooms) {
        if (roomAdapter == null) {
            roomAdapter = new RoomInviteAdapter(rooms);
            roomAdapter.setOnItemClickListener(this);
            // A vertical list with its own scrolling turned off, like the user grid.
            LinearLayoutManager manager = new LinearLayoutManager(mActivity) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            rvRoomList.setLayoutManager(manager);
            rvRoomList.setAdapter(roomAdapter);
        } else {
            roomAdapter.setRooms(rooms);
        }
    }

    /**
     * Invites with ptType 1 become users and all other invites become rooms (see getInviteRoom),
     * so each invite lands in exactly one of the two lists. Null or empty input gives an empty
     * list.
     */
    protected ArrayList<UserSelector> getInviteUser(List<UserInvite> userInvites) {
        ArrayList<UserSelector> inUsers = new ArrayList<>();
        if (userInvites != null && userInvites.size() > 0) {
            for (UserInvite invite : userInvites) {
                if (invite.getPtType() == 1) {
                    inUsers.add(UserSelector.wrapUserInvite(invite));
                }
            }
        }
        return inUsers;
    }

    protected ArrayList<CloudRoomSelector> getInviteRoom(List<UserInvite> userInvites) {
        ArrayList<CloudRoomSelector> inRooms = new ArrayList<>();
        if (userInvites != null && userInvites.size() > 0) {
            for (UserInvite invite : userInvites) {
                if (invite.getPtType() != 1) {
                    inRooms.add(new CloudRoomSelector().wrapUserInvite(invite));
                }
            }
        }
        return inRooms;
    }

    /**
     * Passes the id, the conference number and the whole ConfInfo, which ConfInfoActivity can read
     * under these keys.
     */
    protected void jump2ConferenceInfoActivity(ConfInfo confInfo) {
        Intent intent = new Intent(mActivity, ConfInfoActivity.class);
        intent.putExtra("ulink_confid", confInfo.getId());
        intent.putExtra("ulink_meeting_number", confInfo.getConfNum());
        intent.putExtra("ConfInfo", confInfo);
        startActivity(intent);
    }

    /**
     * Only finishes the host when it is a BookingAcitivity and the fragment is still attached;
     * otherwise nothing happens.
     */
    protected void closeActivity() {
        if (mActivity instanceof BookingAcitivity && isAdded()) {
            mActivity.finish();
        }
    }

    /**
     * Needs startTime, endTime and the bound views in place, so it must run after initData and
     * view binding. Each picker is built only once.
     */
    protected void initTimePicker() {
        if (startTimePicker == null) {
            startTimePicker = new TimePickerBuilder(mActivity, (date, v) -> {
                startTime.setTime(date);
                tvMeetingStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(date.getTime(), "yyyy-MM-dd HH:mm"));
                //如果结束时间由用户主动修改过，则不再跟随开始时间自动修改结束时间
                if (tvMeetingEndTime.getTag() == null) {
                    endTime.setTime(date);
                    endTime.add(Calendar.MINUTE, 60);
                    tvMeetingEndTime.setText(TimeUtil.unixTimestamp2BeijingTime(endTime.getTime(), "yyyy-MM-dd HH:mm"));
                    endTimePicker.setDate(endTime);
                }
            }).setDate(startTime).setType(new boolean[]{true, true, true, true, true, false}).isDialog(true)
                    .setItemVisibleCount(5).setLineSpacingMultiplier(2.0f).isAlphaGradient(true).build();

            // Makes the dialog's container full width and pins the dialog to the bottom of the
            // window with a slide animation and a light dim.
            Dialog mDialog = startTimePicker.getDialog();
            if (mDialog != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);

                params.leftMargin = 0;
                params.rightMargin = 0;
                startTimePicker.getDialogContainerLayout().setLayoutParams(params);

                Window dialogWindow = mDialog.getWindow();
                if (dialogWindow != null) {
                    dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                    dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                    dialogWindow.setDimAmount(0.3f);
                }
            }
        }
        if (endTimePicker == null) {
            endTimePicker = new TimePickerBuilder(mActivity, (date, v) -> {
                endTime.setTime(date);
                tvMeetingEndTime.setText(TimeUtil.unixTimestamp2BeijingTime(date.getTime(), "yyyy-MM-dd HH:mm"));
                // Once this tag is set, the start picker stops moving the end time for the rest of
                // this view's life.
                tvMeetingEndTime.setTag("custom"); //标记为用户主动修改过
            }).setDate(endTime).setType(new boolean[]{true, true, true, true, true, false}).isDialog(true)
                    .setItemVisibleCount(5).setLineSpacingMultiplier(2.0f).isAlphaGradient(true).build();

            // Same bottom, full-width dialog setup as the start picker.
            Dialog mDialog = endTimePicker.getDialog();
            if (mDialog != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);

                params.leftMargin = 0;
                params.rightMargin = 0;
                endTimePicker.getDialogContainerLayout().setLayoutParams(params);

                Window dialogWindow = mDialog.getWindow();
                if (dialogWindow != null) {
                    dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                    dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                    dialogWindow.setDimAmount(0.3f);
                }
            }
        }
    }

    /**
     * The user id comes from preferences, or "" when none is stored. This request is the only
     * place btnCreateRoom is enabled and the default meeting name is set.
     */
    protected void queryMyInfo() {
        String userId = SpfUtils.getString("sp_userid", "");
        final String url = Config.getVmsUrl() + "/admin/api/v2/associated/getUser/" + userId;
        AsyncHttpUtil.get().url(url).tag("getMyInfo").addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true).responseType(new TypeToken<Result<UserSelector>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build().request(new JsonRequestCallable<Result<UserSelector>>() {
            @Override
            public void onSuccess(Result<UserSelector> responseInfo) {
                // Returns early if the activity was destroyed while the request was running, so no
                // views are touched.
                if (mActivity.isDestroyed()) {
                    return;
                }
                if (responseInfo.getCode() == 0) {
                    me = responseInfo.getData();
                    me.setSelected(true);
                    // The current user is added to whatever users already holds and shown as
                    // selected.
                    users.add(me);

                    //设置租户信息
                    if (me.getTenant() != null) {
                        tenantId = me.getTenant().getId();
                    }
                    LogUtil.d(TAG, "添加当前登录用户" + users.size());
                    initUserList(users);
                    // The default meeting name is the user's name followed by a string resource.
                    etMeetingName.setText(me.getName() + getStringSafe(R.string.someone_meeting));
                    btnCreateRoom.setEnabled(true);
                } else {
                    ToastUtil.toast(mActivity, responseInfo.getMessage());
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtil.toast(mActivity, errorMsg);
            }

            @Override
            public void onStart() {
                super.onStart();
                LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading),
                        "getMyInfo");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                LoadingProgressDialog.stopLoading();
            }
        });
    }

    /**
     * Sends the current room selection (content_type 2) and a time window so the room screen can
     * work with that period.
     */
    @OnClick(R.id.btn_update_room)
    public void openRoomsActivity() {
        if (isStartedMeeting) {
            ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
            return;
        }
        Intent intent = new Intent(mActivity, ContainerActivity.class);
        intent.putExtra("room_selected", rooms);
        intent.putExtra("content_type", 2);
        if (scStartNow.isChecked()) {
            //如果立即开始，时间直接取值
            long startTime = new Date().getTime();
            intent.putExtra(EXTRA_START_TIME, startTime);
            intent.putExtra(EXTRA_END_TIME, startTime + 3600 * 1000);
        } else {
            intent.putExtra(EXTRA_START_TIME, startTime.getTime().getTime());
            intent.putExtra(EXTRA_END_TIME, endTime.getTime().getTime());
        }
        startActivityForResult(intent, RESULT_CODE_ROOM);
    }

    /**
     * Opens the user screen with content_type 4. It uses RESULT_CODE_USER, so its result comes
     * back through the same user branch in onActivityResult.
     */
    @OnClick(R.id.btn_create_user)
    public void openUsersSelectedActivity() {
        if (isStartedMeeting) {
            ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
            return;
        }
        Intent intent = new Intent(mActivity, ContainerActivity.class);
        intent.putExtra("users_selected", users);
        intent.putExtra("content_type", 4);
        startActivityForResult(intent, RESULT_CODE_USER);
    }

    /**
     * Only the start time is locked once the meeting has started; the end-time picker can still be
     * opened.
     */
    @OnClick({R.id.tv_meeting_start_time, R.id.tv_meeting_end_time})
    public void chooseDateTime(View view) {
        switch (view.getId()) {
            case R.id.tv_meeting_start_time:
                if (isStartedMeeting) {
                    ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
                } else {
                    if (startTimePicker != null) {
                        startTimePicker.show(true);
                    }
                }
                break;
            case R.id.tv_meeting_end_time:
                if (endTimePicker != null) {
                    endTimePicker.show(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * isPressed separates a user's tap from a programmatic change. When a started meeting's switch
     * is tapped, toggle flips it back and a toast is shown.
     */
    @OnCheckedChanged(R.id.sc_startnow)
    public void enableStartNow(CompoundButton v, boolean checked) {
        //非用户触发及未开始会议不做操作
        if (!v.isPressed() || !isStartedMeeting) {
            return;
        }
        v.toggle();
        ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
    }

    /**
     * Position 0 opens user selection with content_type 0. Any other position removes users[pos -
     * 1] and adapter item pos; for example, pos 3 removes the user at index 2.
     */
    @Override
    public void onUserItemClick(View view, int pos) {
        if (isStartedMeeting) {
            ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
            return;
        }
        if (pos == 0) {
            Intent intent = new Intent(mActivity, ContainerActivity.class);
            intent.putExtra("users_selected", users);
            intent.putExtra("content_type", 0);
            startActivityForResult(intent, RESULT_CODE_USER);
        } else {
            //减去+按钮的位置0
            if (users != null && users.size() > pos - 1) {
                users.remove(pos - 1);
            }
            userAdapter.removeItem(pos);
        }
    }

    /**
     * Room positions map straight onto rooms indexes. The adapter item is removed only when the
     * list actually had that index.
     */
    @Override
    public void onRoomItemClick(View view, int pos) {
        if (isStartedMeeting) {
            ToastUtil.toast(mActivity, "会议已开始，该选项无法修改");
            return;
        }
        //各种边界判断
        if (rooms != null && rooms.size() > pos) {
            rooms.remove(pos);
            roomAdapter.removeItem(pos);
        }
    }

    /**
     * Starts with "message", then adds one line per entry in data.conferenceInfos[].conferences[],
     * formatted as description(start-end) with "yyyy-MM-dd HH:mm" times. An exception while
     * looping is logged, and the text built so far is returned.
     */
    public String wrapBusyErrorMessage(JSONObject result) {
        StringBuilder builder = new StringBuilder();
        builder.append(result.optString("message"));
        JSONObject data = result.optJSONObject("data");
        JSONArray conferenceInfos = data.optJSONArray("conferenceInfos");
        try {
            for (int i = 0; i < conferenceInfos.length(); i++) {
                JSONObject conferenceInfo = conferenceInfos.getJSONObject(i);
                JSONArray conferences = conferenceInfo.optJSONArray("conferences");
                for (int j = 0; j < conferences.length(); j++) {
                    builder.append("\n");
                    JSONObject conference = conferences.getJSONObject(j);
                    builder.append(conference.optString("description"));
                    builder.append("(");
                    // startTime and endTime are read with optLong, so a missing value becomes 0
                    // before it is formatted.
                    builder.append(TimeUtil.unixTimestamp2BeijingTime(conference.optLong("startTime"), "yyyy-MM-dd HH:mm"));
                    builder.append("-");
                    builder.append(TimeUtil.unixTimestamp2BeijingTime(conference.optLong("endTime"), "yyyy-MM-dd HH:mm"));
                    builder.append(")");
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "wrapBusyErrorMessage ERROR: " + e.getLocalizedMessage());
        }
        return builder.toString();
    }

    /**
     * 由子类将查询到的会议信息填充到界面
     */
    public abstract void initConfInfo(ConfInfo confInfo);

    /**
     * Has no body; the views are set up in initData and initTimePicker instead.
     */
    @Override
    public void initView() {

    }
}
