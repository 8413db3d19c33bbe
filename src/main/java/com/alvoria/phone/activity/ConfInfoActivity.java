/*
 * Shows one conference's details and lets the user act on it: start it now, join it, open its live
 * stream, copy its number, summary text, link or QR code, edit or delete it, and view its advanced
 * settings read-only. The ConfInfo comes from the launching Intent or the saved state and is drawn
 * at once. It is then replaced by a fresh server copy and by later pushes from onSubscribeMessage,
 * and each of these redraws goes through updateMeetingInfo, which ignores other conference ids and
 * ends in handleBottomButton. The confInfo, templates and configOptions fields are shared state:
 * updateMeetingSettings fills templates, queryConfigOptions fills configOptions, and templates
 * decide who may join and which conference screen opens. Joining calls either CallManager directly
 * or EcmClient, whose reply arrives in onCallMessage and leads to startConferenceActivity.
 */
package com.alvoria.phone.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import api.model.Result;
import api.model.Tenant;
import api.model.UserInvite;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnLongClick;

import cm.CallManager;
import cm.listener.FunCallback;
import cm.model.UlinkError;
import cm.model.call.CallData;
import cm.model.call.CallMedia;
import cm.model.call.OneCall;
import cm.rtc.FastPermissions;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.SimpleTextListAdapter;
import com.alvoria.phone.fragment.VideoBackgroundSelectorFragment;
import com.alvoria.phone.model.ConfInviteModel;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.ConfigOption;
import api.model.ErrorMsg;
import com.alvoria.phone.model.Template;
import com.alvoria.phone.utils.FileUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import ecm.EcmClient;
import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.SubscribeMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;

/**
 * 会议信息界面，分为历史会议，详情，已经开始会议
 */
public class ConfInfoActivity extends BaseHeadActivity {

    private static final String TAG = "ConfInfoActivity";
    /**
     * Used for two things: the request code when BookingAcitivity is opened for editing (checked
     * in onActivityResult) and the permission request code in copyQrcode (checked in its
     * onResult).
     */
    private static final int UPDATE_MEETING = 0;

    @BindView(R.id.view_divider_shadow)
    View dividerShadowView;
    @BindView(R.id.tv_meeting_start)
    TextView tvMeetingStart;
    @BindView(R.id.tv_meeting_end)
    TextView tvMeetingEnd;
    @BindView(R.id.rl_meeting_number)
    RelativeLayout rlMeetingNumber;
    @BindView(R.id.tv_tencent_meeting_number)
    TextView tvTencentMeetingNumber;
    @BindView(R.id.rl_tencent_meeting_number)
    RelativeLayout rlTencentMeetingNumber;
    @BindView(R.id.rl_meeting_settings)
    RelativeLayout rlMeetingSettings;
    @BindView(R.id.rl_meeting_password)
    RelativeLayout rlMeetingPassword;
    @BindView(R.id.cl_copy)
    ConstraintLayout clCopy;
    @BindView(R.id.btn_start)
    Button btnStart;
    @BindView(R.id.btn_join_meeting)
    Button btnJoinMeeting;
    @BindView(R.id.btn_living)
    Button btnLiving;
    @BindView(R.id.rl_meeting_countdown)
    RelativeLayout rlMeetingCountDown;
    @BindView(R.id.tv_meeting_countdown)
    TextView tvMeetingCountdown;
    @BindView(R.id.tv_meeting_number)
    TextView tvMeetingNumber;
    @BindView(R.id.tv_meeting_password)
    TextView tvMeetingPassword;
    @BindView(R.id.tv_meeting_status)
    TextView tvMeetingStatus;
    @BindView(R.id.tv_meeting_name)
    TextView tvMeetingName;
    @BindView(R.id.tv_meeting_type)
    TextView tvMeetingType;
    @BindView(R.id.rv_rooms)
    RecyclerView rvRooms;
    @BindView(R.id.tv_rooms_none)
    TextView tvRoomsNone;
    @BindView(R.id.rv_users)
    RecyclerView rvUsers;
    @BindView(R.id.tv_users_none)
    TextView tvUsersNone;
    @BindView(R.id.switch_auto_audio)
    SwitchCompat scAutoAudio;
    @BindView(R.id.switch_auto_video)
    SwitchCompat scAutoVideo;
    @BindView(R.id.tv_join_audio_mute_title)
    TextView tvJoinAudioMuteTitle;
    @BindView(R.id.tv_join_video_mute_title)
    TextView tvJoinVideoMuteTitle;
    @BindView(R.id.tv_booking_user)
    TextView tvBookingUser;
    @BindView(R.id.tv_meeting_account)
    TextView tvMeetingAccount;
    @BindView(R.id.tv_copy_qrcode)
    TextView tvCopyQrcode;
    @BindView(R.id.iv_copy_qrcode)
    ImageView ivCopyQrcode;
    @BindView(R.id.tv_copy_url)
    TextView tvCopyUrl;
    @BindView(R.id.iv_copy_url)
    ImageView ivCopyUrl;
    @BindView(R.id.cl_meeting_account)
    ConstraintLayout clMeetingAccount;
    @BindView(R.id.virtual_background_views)
    Group virtualBackgroundViews;
    /**
     * The conference shown on screen. Replaced by updateMeetingInfo only when the new copy has the
     * same id, and saved and restored across process death through the "ConfInfo" parcel key.
     */
    private ConfInfo confInfo;
    private BottomDialog meetingMoreDialog;
    private NormalDialog meetingStartDialog;
    /**
     * Keys are meeting type codes from getMeetingTypeCode, with a "copy" suffix when both codes
     * match; filled by updateMeetingSettings and counted by isTemplatesComplete. Its configstr
     * values feed the waiting-room, SFU and designated-participant checks.
     */
    private HashMap<String, Template> templates; //模板详细信息
    /**
     * One entry per meeting type code, added by queryConfigOption as each response arrives; it
     * counts as complete only when its size equals the number of type codes.
     */
    private HashMap<String, ArrayList<ConfigOption>> configOptions; //会议高级配置UI配置
    /**
     * Set from the tenant in queryTenantInfo; when true, copyConfText leaves the participant
     * account line out of the copied text.
     */
    private boolean isAutoCloudRoom; //租户是否自动创建云会议室
    /**
     * Latest message from onCallMessage. It stays null until the first one arrives, and it is what
     * gets passed on to the conference screens.
     */
    private CallMessage callMessage;
    /**
     * -1 until a not-started status (0) is seen. A later started status (1) then shows the start
     * prompt once and moves this to 1, so opening a meeting that is already running shows no
     * prompt.
     */
    private int lastMeetingStatus = -1;
    /**
     * From the "auto_join_meeting" extra; when true, a started status goes straight to
     * startConferenceActivity instead of showing the prompt.
     */
    private boolean autoJoinMeeting;
    /**
     * Password handed to the conference screens; updatePassword sets it to "" when the conference
     * has no pin.
     */
    private String newPin;
    /**
     * The one running countdown, or null. startCountDown and stopCountDown keep at most one alive.
     */
    private CountDownTimer timer;
    /**
     * Cached invite help text from getExternalAccess, with the conference number already filled
     * in. Null means not fetched yet, so the next copy fetches it again.
     */
    private String helpContent;
    /**
     * Both flags start false and are set only from the server copy of the conference (auth type ==
     * 1). Until that reply arrives, join, live and URL controls stay hidden and getCopyUrl returns
     * null.
     */
    private boolean showJoinMeeting;
    private boolean showJoinLive;

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.meeting_info));
        if (UserUtil.isRegisterUser()) {
            setTitleRight(R.drawable.ic_header_more);
        } else {
            hideRight();
        }

        // Intent extras win over the conference defaults. Without "sp_audio_default" the switch
        // follows getConfInfoJoinAudio, e.g. an empty parameters config with
        // isJoinAudioMuteOverride() true gives an unchecked switch.
        boolean checked = getIntent().getBooleanExtra("sp_audio_default", getConfInfoJoinAudio(confInfo));
        boolean openVideo = getIntent().getBooleanExtra("sp_video_default", getConfInfoJoinVideo(confInfo));
        scAutoAudio.setChecked(checked);
        scAutoVideo.setChecked(openVideo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //异常杀死进程恢复状态后恢复会议信息
        confInfo = savedInstanceState.getParcelable("ConfInfo");
        // If the state bundle held no conference, this shows a toast and finishes the screen.
        checkConfInfoNull(confInfo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the latest server copy so onRestoreInstanceState can bring it back after the
        // process is killed.
        outState.putParcelable("ConfInfo", confInfo);
    }

    @Override
    public void initData() {
        //清除会中状态
        Intent intent = new Intent();
        intent.setAction("LeaveConf");
        intent.putExtra("packageName", getPackageName());
        sendBroadcast(intent);

        templates = new HashMap<>();
        configOptions = new HashMap<>();
        // Read before confInfo so that the first updateMeetingInfo call below already knows
        // whether to auto-join.
        autoJoinMeeting = getIntent().getBooleanExtra("auto_join_meeting", false);
        confInfo = getIntent().getParcelableExtra("ConfInfo");
        // checkConfInfoNull only calls finish(), so the method keeps running; the null check below
        // stops the queries from using a missing conference.
        checkConfInfoNull(confInfo);
        if (confInfo != null) {
            // Asynchronous: the reply comes after the immediate render below. A code 0 reply with
            // data sets the join and live flags, loads the tenant and redraws with the server
            // copy; any other code or a failure only shows a toast.
            queryConfInfo(confInfo.getId(), new FunCallback<Result<ConfInfo>>() {
                @Override
                public void onSuccess(Result<ConfInfo> result) {
                    if (result.getCode() == 0) {
                        if (result.getData() == null) {
                            ToastUtil.toast(ConfInfoActivity.this, "会议信息为空");
                            return;
                        }
                        ConfInfo confInfo = result.getData();
                        LogManager.d(TAG, "confInfo======>" + JsonUtils.toJson(confInfo));
                        // These two flags gate every join, live, URL and switch control, so they
                        // are set before updateMeetingInfo redraws.
                        showJoinMeeting = confInfo.getJoinConfAuthType() == 1;
                        showJoinLive = confInfo.getJoinLiveAuthType() == 1;
                        queryTenantInfo(confInfo.getTenantId());
                        updateMeetingInfo(confInfo);
                    } else {
                        ToastUtil.toast(ConfInfoActivity.this, result.getMessage());
                    }
                }

                @Override
                public void onFailure(UlinkError error) {
                    ToastUtil.toast(ConfInfoActivity.this, error.errorMessage);
                }
            }
            );

            // Draws the Intent's copy right away, with both join flags still false, so the screen
            // is filled while the query is in flight.
            updateMeetingInfo(confInfo);

            //查询外部接入信息
            getExternalAccess(confInfo.getId(), false);

            //提前查询会议配置
            queryConfigOptions(new ActionCallback<HashMap<String, ArrayList<ConfigOption>>>() {
                @Override
                public void onSuccess(HashMap<String, ArrayList<ConfigOption>> result) {
                    LogUtil.d(TAG, "查询会议高级设置UI模板成功");
                }

                @Override
                public void onFailure(OwtError error) {
                    LogUtil.e(TAG, "查询会议高级设置UI模板失败");
                }
            }
            );

        }
    }

    /**
     * Reads the default microphone state. An empty parameters config, or one that is not valid
     * JSON, falls back to the negated mute override. Valid JSON without a "joinAudio" key gives
     * false through optBoolean.
     */
    private boolean getConfInfoJoinAudio(ConfInfo confInfo) {
        if (TextUtils.isEmpty(confInfo.getParametersConfig())) {
            return !confInfo.isJoinAudioMuteOverride();
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(confInfo.getParametersConfig());
            } catch (JSONException e) {
                e.printStackTrace();
                return !confInfo.isJoinAudioMuteOverride();
            }
            return json.optBoolean("joinAudio");
        }
    }

    /**
     * Same rule as getConfInfoJoinAudio, using the video mute override and the "joinVideo" key.
     */
    private boolean getConfInfoJoinVideo(ConfInfo confInfo) {
        if (TextUtils.isEmpty(confInfo.getParametersConfig())) {
            return !confInfo.isJoinVideoMuteOverride();
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(confInfo.getParametersConfig());
            } catch (JSONException e) {
                e.printStackTrace();
                return !confInfo.isJoinVideoMuteOverride();
            }
            return json.optBoolean("joinVideo");
        }
    }

    @OnLongClick(R.id.tv_meeting_number)
    public boolean onMeetingNumberLongClick() {
        // An empty number copies nothing. Returning true consumes the long press in every case, so
        // no click fires after it.
        String msgText = tvMeetingNumber.getText().toString();
        if (!TextUtils.isEmpty(msgText)) {
            ClipboardManager cm = (ClipboardManager) this
                .getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里
            cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.meeting_number), msgText));
            ToastUtil.toast(this, "已复制会议号码到剪切板");
        }
        return true;
    }

    @OnClick(R.id.cl_virtual_background)
    public void startVirtualBackground() {
        // Opens the background picker as a dialog fragment; this screen passes no arguments to it.
        new VideoBackgroundSelectorFragment(null, null, null).show(getSupportFragmentManager(), "VideoBackgroundSelectorFragment");
    }

    @OnCheckedChanged(R.id.switch_auto_video)
    public void enableVideo(CompoundButton v, boolean checked) {
        // For status 2 (cancelled text) or 10 (over text), the background row stays hidden
        // whatever the switch state; otherwise it follows the video switch.
        if (confInfo.getStatus() == 10 || confInfo.getStatus() == 2) {
            virtualBackgroundViews.setVisibility(View.GONE);
        } else {
            virtualBackgroundViews.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    @OnClick(R.id.tv_copy_url)
    public void copyUrl() {
        // Uses the same link rules as the QR code, so both show the same "link empty" toast when
        // no join or live link applies.
        final String copyUrl = getCopyUrl();
        if (TextUtils.isEmpty(copyUrl)) {
            ToastUtil.toast(this, getString(R.string.link_empty));
        } else {
            ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里
            cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.meeting_link), copyUrl));
            ToastUtil.toast(this, getString(R.string.copied_to_clipboard));
        }
    }

    @OnClick(R.id.tv_copy_text)
    public void copyText() {
        // Copying waits for the invite help text: getExternalAccess uses the cache or fetches it,
        // then calls copyConfText even if the fetch fails.
        getExternalAccess(confInfo.getId(), true);
    }

    @OnClick(R.id.tv_copy_qrcode)
    public void copyQrcode() {
        // The link is checked before any permission is asked for, so an empty link never shows a
        // permission dialog.
        final String arCodeUrl = getCopyUrl();
        if (TextUtils.isEmpty(arCodeUrl)) {
            ToastUtil.toast(this, getString(R.string.link_empty));
            return;
        }
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        new FastPermissions(this)
            .need(perms)
            .subscribe(new FastPermissions.Subscribe() {
                @Override
                public void onResult(int requestCode, boolean isOK, String[] perms) {
                    // Results for other request codes are ignored. A denied permission ends here
                    // with no message.
                    if (requestCode != UPDATE_MEETING) {
                        return;
                    }
                    if (isOK) {
                        //二维码编码生成
                        Bitmap bitmap;
                        try {
                            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                            // Encodes the link as a 400 x 400 pixel QR bitmap; any encoder error
                            // shows a toast and stops before any file is written.
                            bitmap = barcodeEncoder.encodeBitmap(arCodeUrl, BarcodeFormat.QR_CODE, 400, 400);

                        } catch (Exception e) {
                            ToastUtil.toast(ConfInfoActivity.this, getString(R.string.generate_qrcode_failed));
                            return;
                        }
                        // The timestamp to the second keeps each saved image name unique, e.g.
                        // "ulink-qrcode-" + time + ".jpg" inside the public Documents folder's
                        // ulink subfolder.
                        String currentTime = TimeUtil.getCurrentTime("yyyy-MM-dd_HH.mm.ss");
                        String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/ulink/";
                        String photo = "ulink-qrcode-" + currentTime + ".jpg";
                        String imagePath = folderPath + photo;
                        //保存到本地
                        boolean saveSuccess = FileUtil.saveBitmap(ConfInfoActivity.this, bitmap, imagePath);
                        if (saveSuccess) {
                            copyImage2Clipboard(imagePath);
                        } else {
                            ToastUtil.toast(ConfInfoActivity.this, getString(R.string.qrcode_save_failed));
                        }
                    }
                }
            }).showDialog(true).request(UPDATE_MEETING);
    }

    /**
     * Returns the link to share. Join rights take precedence over live rights. For types with a
     * type-8 sub-conference ("8", "1-8", "3-8") it is the join URL of the first type-8
     * sub-conference, and null if there is none; for other types it is the conference join URL.
     * With live rights only it is the live URL, and with neither right it is null.
     */
    @Nullable
    private String getCopyUrl() {
        String copyUrl = null;
        if (showJoinMeeting) {
            // Loops over the sub-conference list, which updateMeetingInfo fills from the previous
            // copy when a new copy arrives without one.
            if ("8".equals(confInfo.getAllConferenceType()) || "1-8".equals(confInfo.getAllConferenceType()) || "3-8".equals(confInfo.getAllConferenceType())) {
                for (ConfInfo.SubConf subConf : confInfo.getSubConferenceList()) {
                    if ("8".equals(subConf.getSubConferenceType())) {
                        copyUrl = subConf.getJoinUrl();
                        break;
                    }
                }
            } else {
                copyUrl = confInfo.getEmeeing_joinurl();
            }
        } else if (showJoinLive) {
            copyUrl = confInfo.getLiveUrl();
        }
        return copyUrl;
    }

    /**
     * Builds a multi-line summary in the same field order as the screen and puts it on the
     * clipboard as plain text. Lines are left out by type: type "6" has no number, password,
     * record or live lines, and type "8" has no main conference number.
     */
    private void copyConfText() {
        ConfInfo.SubConf info = null;
        // Only the first type-8 sub-conference is used; it adds a number line and, with join
        // rights, a URL line.
        for (ConfInfo.SubConf subConf : confInfo.getSubConferenceList()) {
            if ("8".equals(subConf.getSubConferenceType())) {
                info = subConf;
                break;
            }
        }
        StringBuilder confInfoMsg = new StringBuilder();
        confInfoMsg.append(getString(R.string.meeting_title)).append("：").append(confInfo.getDescription()).append("\n");
        confInfoMsg.append(getString(R.string.meeting_start_time)).append("：").append(TimeUtil.unixTimestamp2BeijingTime(confInfo.getStartTime(), "yyyy-MM-dd HH:mm")).append("\n");
        confInfoMsg.append(getString(R.string.meeting_end_time)).append("：").append(TimeUtil.unixTimestamp2BeijingTime(confInfo.getEndTime(), "yyyy-MM-dd HH:mm")).append("\n");
        confInfoMsg.append(getString(R.string.meeting_type)).append("：").append(getConfTypeName(confInfo.getAllConferenceType())).append("\n");
        // The account line appears only when the tenant does not create cloud rooms automatically
        // and the conference has a room name.
        if (!isAutoCloudRoom && !TextUtils.isEmpty(confInfo.getCloudRoomName())) {
            confInfoMsg.append(getString(R.string.participant_account)).append("：").append(confInfo.getCloudRoomName()).append("\n");
        }
        if (!"8".equals(confInfo.getAllConferenceType()) && !"6".equals(confInfo.getAllConferenceType())) {
            confInfoMsg.append(getString(R.string.meeting_number)).append("：").append(confInfo.getConfNum()).append("\n");
        }
        if (info != null) {//有腾讯子会议
            confInfoMsg.append(getString(R.string.tencent_meeting_number)).append("：").append(info.getMeetingCode()).append("\n");
        }
        // An empty pin is copied as the "no password" text, not as an empty value.
        if (!"6".equals(confInfo.getAllConferenceType())) {
            confInfoMsg.append(getString(R.string.meeting_password)).append("：").append(TextUtils.isEmpty(confInfo.getPin()) ? getString(R.string.no_password) : confInfo.getPin()).append("\n");
        }
        if (!"6".equals(confInfo.getAllConferenceType())) {
            confInfoMsg.append(getString(R.string.meeting_is_record)).append("：").append(confInfo.isRecord() ? getString(R.string.on) : getString(R.string.off)).append("\n");
        }
        if (!"6".equals(confInfo.getAllConferenceType())) {
            confInfoMsg.append(getString(R.string.meeting_is_live)).append("：").append(confInfo.isLive() ? getString(R.string.on) : getString(R.string.off)).append("\n");
        }
        // The help text is appended right after its label with no separator, because it comes from
        // the server already formatted.
        if (!TextUtils.isEmpty(helpContent)) {
            confInfoMsg.append(getString(R.string.external_call)).append(helpContent).append("\n");
        }
        // Each URL line needs join or live rights; an empty URL is written as the "nothing" text
        // so the label still has a value.
        if (showJoinMeeting && !"8".equals(confInfo.getAllConferenceType())) {//非腾讯会议
            confInfoMsg.append(getString(R.string.meeting_url)).append(TextUtils.isEmpty(confInfo.getEmeeing_joinurl()) ? getString(R.string.nothing) : confInfo.getEmeeing_joinurl()).append("\n");
        }
        if (showJoinMeeting && info != null) {
            confInfoMsg.append(getString(R.string.tencent_meeting_url)).append(TextUtils.isEmpty(info.getJoinUrl()) ? getString(R.string.nothing) : info.getJoinUrl()).append("\n");
        }
        if (showJoinLive && confInfo.isLive()) {
            confInfoMsg.append(getString(R.string.live_url)).append(TextUtils.isEmpty(confInfo.getLiveUrl()) ? getString(R.string.nothing) : confInfo.getLiveUrl());
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // 将文本内容放到系统剪贴板里
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.meeting_link), confInfoMsg.toString()));
        ToastUtil.toast(ConfInfoActivity.this, getString(R.string.copy_text_to_clipboard));
    }

    /**
     * Fetches the invite help text once and caches it in helpContent. When copy is true,
     * copyConfText runs in every case: from the cache, after a successful fetch, or after a failed
     * one, so the user always gets at least the basic text.
     */
    private void getExternalAccess(String id, boolean copy) {
        if (helpContent == null) {
            AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/control/getConfInvite/" + id)
                .tag("getConfInvite")
                .responseType(new TypeToken<Result<ConfInviteModel>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<ConfInviteModel>>())
                .build().request(new JsonRequestCallable<Result<ConfInviteModel>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        if (copy) {//查询信息失败，但是依然复制已有的信息
                            copyConfText();
                        }
                    }

                    @Override
                    public void onSuccess(Result<ConfInviteModel> responseInfo) {
                        // Only a code 0 reply with data updates the cache. Otherwise helpContent
                        // stays null and the next copy asks the server again.
                        if (responseInfo != null && responseInfo.getCode() == 0 && responseInfo.getData() != null) {
                            helpContent = responseInfo.getData().getHelpContent();
                            if (helpContent != null) {
                                // Fills the "${confNum}" placeholder with this conference's
                                // number, so the cached text is tied to the current conference.
                                helpContent = helpContent.replace("${confNum}", confInfo.getConfNum());
                            }
                        }
                        if (copy) {
                            copyConfText();
                        }
                    }
                });
        } else {
            if (copy) {
                copyConfText();
            }
        }
    }


    /**
     * Copies a content URI, not the bitmap. FileProvider.getUriForFile throws if no provider is
     * registered under packageName + ".fileProvider" or if its paths do not cover the saved file.
     */
    private void copyImage2Clipboard(String path) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newUri(getContentResolver(), "URI", FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", new File(path))));
        ToastUtil.toast(ConfInfoActivity.this, getString(R.string.copy_qrcode_to_clipboard));
    }

    /**
     * Single entry point for drawing a conference, called from the Intent copy, server queries and
     * pushes. It does nothing after the screen is finishing or destroyed, or for a different
     * conference id. It then stores the copy, refreshes the open menu, the password and settings,
     * draws the detail fields, applies the status switch and finally sets the bottom buttons.
     */
    private void updateMeetingInfo(ConfInfo confInfo) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Pushes can carry other conferences; comparing ids also stops a null copy from replacing
        // the current one.
        if (!isSameMeeting(confInfo)) {
            return;
        }
        // A copy without sub-conferences keeps the previous list, so getCopyUrl, copyConfText and
        // the sub-conference number row still find the type-8 entry.
        if (confInfo.getSubConferenceList() == null || confInfo.getSubConferenceList().isEmpty()) {
            confInfo.setSubConferenceList(this.confInfo.getSubConferenceList());
        }
        this.confInfo = confInfo;
        LogUtil.d(TAG, "startTime=" + confInfo.getStartTime() + ", realStartTime=" + confInfo.getRealStartTime() + ", endTime" + confInfo.getEndTime() + ", realEndTime=" + confInfo.getRealEndTime());
        // Keeps the open menu's items in step with a status change, e.g. "cancel meeting"
        // disappears once the status goes from 0 to 1.
        if (meetingMoreDialog != null && meetingMoreDialog.isShowing()) {
            showDialogItemByMeetingStatus();
        }
        updatePassword(confInfo.getPin());
        updateMeetingSettings(confInfo);

        // A cancelled conference (status 2) keeps the detail fields it showed last; only the
        // status area and buttons change.
        if (confInfo.getStatus() != 2) {
            String confType = confInfo.getAllConferenceType();
            tvMeetingName.setText(confInfo.getDescription());
            tvBookingUser.setText(confInfo.getBookingUserName());
            tvMeetingAccount.setText(TextUtils.isEmpty(confInfo.getCloudRoomName()) ? getString(R.string.nothing) : confInfo.getCloudRoomName());
            // Hides the participant account row for these types. The row is never shown again
            // here, but queryTenantInfo sets its visibility again when the tenant reply arrives.
            if ("1".equals(confType) || "6".equals(confType) || "8".equals(confType) || "1-8".equals(confType)) {
                clMeetingAccount.setVisibility(View.GONE);
            }
            //有腾讯子会议
            if ("8".equals(confType) || "1-8".equals(confType) || "3-8".equals(confType)) {
                // Shows only the first type-8 sub-conference's meeting code, using the "nothing"
                // text when the code is empty.
                for (ConfInfo.SubConf subConf : confInfo.getSubConferenceList()) {
                    if ("8".equals(subConf.getSubConferenceType())) {
                        tvTencentMeetingNumber.setText(TextUtils.isEmpty(subConf.getMeetingCode()) ? getString(R.string.nothing) : subConf.getMeetingCode());
                        rlTencentMeetingNumber.setVisibility(View.VISIBLE);
                        break; //只显示腾讯类型的子会议
                    }
                }
            }
            //腾讯会议和线下预约会议不显示会议号
            if ("8".equals(confType) || "6".equals(confType)) {
                // Rows are only hidden here, never made visible again, so a redraw with another
                // type keeps them hidden.
                rlMeetingNumber.setVisibility(View.GONE);
            }
            //线下预约会议没有密码
            if ("6".equals(confType)) {
                rlMeetingPassword.setVisibility(View.GONE);
            }
            tvMeetingNumber.setText(TextUtils.isEmpty(confInfo.getConfNum()) ? getString(R.string.nothing) : confInfo.getConfNum());
            tvMeetingType.setText(getConfTypeName(confInfo.getAllConferenceType()));
            // Real times win when the server has set them (> 0); otherwise the scheduled start and
            // end are shown.
            if (confInfo.getRealStartTime() > 0) {
                tvMeetingStart.setText(TimeUtil.unixTimestamp2BeijingTime(confInfo.getRealStartTime(), "yyyy-MM-dd HH:mm"));
            } else {
                tvMeetingStart.setText(TimeUtil.unixTimestamp2BeijingTime(confInfo.getStartTime(), "yyyy-MM-dd HH:mm"));
            }
            if (confInfo.getRealEndTime() > 0) {
                tvMeetingEnd.setText(TimeUtil.unixTimestamp2BeijingTime(confInfo.getRealEndTime(), "yyyy-MM-dd HH:mm"));
            } else {
                tvMeetingEnd.setText(TimeUtil.unixTimestamp2BeijingTime(confInfo.getEndTime(), "yyyy-MM-dd HH:mm"));
            }
            // Both lists are built from the same participants list, split by ptType.
            initRoomList(confInfo.getParticipants());
            initUserList(confInfo.getParticipants());
        }
        // Status values as this screen shows them: 0 not started, 1 started, 2 cancelled, 10 over;
        // any other value leaves the status text as it was.
        switch (confInfo.getStatus()) {
            case 0:
                lastMeetingStatus = 0;
                tvMeetingStatus.setText(R.string.meeting_not_started);
                // A positive value means the start is still ahead and the countdown runs; 0 (start
                // time reached or passed) hides the countdown row.
                final long countDown = getCountDown(confInfo);
                LogUtil.d(TAG, "countDownTime:" + countDown);
                if (countDown > 0) {
                    rlMeetingCountDown.setVisibility(View.VISIBLE);
                    startCountDown(countDown);
                } else {
                    rlMeetingCountDown.setVisibility(View.GONE);
                }
                break;
            case 1:
                tvMeetingStatus.setText(R.string.meeting_started);
                rlMeetingCountDown.setVisibility(View.GONE);
                // Auto-join passes whatever callMessage holds, which is null if onCallMessage has
                // not run.
                if (autoJoinMeeting) {
                    LogUtil.i(TAG, "autoJoinMeeting startConferenceActivity");
                    startConferenceActivity(callMessage);
                } else if (!"6".equals(this.confInfo.getAllConferenceType()) && lastMeetingStatus == 0) {//会议刚开始
                    lastMeetingStatus = 1;
                    if (showJoinMeeting) {
                        showMeetingStartDialog();
                    }
                }
                break;
            case 2:
                // Ending states remove the menu button, drop any pending join and stop the
                // countdown, so no timer later switches the screen back to "started".
                hideRight();
                cancelJoin();
                stopCountDown();
                rlMeetingCountDown.setVisibility(View.GONE);
                tvMeetingStatus.setText(R.string.meeting_cancel);
                break;
            case 10:
                hideRight();
                cancelJoin();
                stopCountDown();
                rlMeetingCountDown.setVisibility(View.GONE);
                tvMeetingStatus.setText(R.string.meeting_over);
                break;
            default:
                break;
        }
        // Runs after the status switch so the buttons match the status just drawn.
        handleBottomButton(confInfo);
    }

    /**
     * Sets the buttons, copy actions and join switches from the status and join rights. Type "6"
     * also loses the QR and link actions.
     */
    private void handleBottomButton(ConfInfo confInfo) {
        boolean offlineConf = "6".equals(confInfo.getAllConferenceType());
        if (offlineConf) {
            //线下预约会议不显示二维码和链接
            ivCopyQrcode.setVisibility(View.GONE);
            tvCopyQrcode.setVisibility(View.GONE);
            ivCopyUrl.setVisibility(View.GONE);
            tvCopyUrl.setVisibility(View.GONE);
        }
        switch (confInfo.getStatus()) {
            case 0:
                btnLiving.setVisibility(View.GONE);
                btnJoinMeeting.setVisibility(View.GONE);
                //设置开会按钮
                long delta = getCountDown(confInfo);
                // 15 * 60 * 1000 = 900000 ms, i.e. fifteen minutes. Because getCountDown never
                // returns less than 0, a past start time also passes this test.
                if (delta < 15 * 60 * 1000) {//少于15分钟，显示开会按钮
                    // The start button is hidden when the first lifecycle entry lists more than
                    // one conference. Otherwise it is shown only to the booking user; for anyone
                    // else it keeps whatever visibility it had.
                    if (confInfo.getLifcyleData() != null && confInfo.getLifcyleData().getData() != null && confInfo.getLifcyleData().getData().size() > 0
                        && confInfo.getLifcyleData().getData().get(0).getConferences() != null && confInfo.getLifcyleData().getData().get(0).getConferences().size() > 1) {//关联了待开会的会议就不显示立即开会按钮
                        btnStart.setVisibility(View.GONE);
                    } else if (UserUtil.isMyBookingMeeting(confInfo)) {//只有会议预约人才显示按钮
                        btnStart.setVisibility(View.VISIBLE);
                    }
                } else {
                    btnStart.setVisibility(View.GONE);
                }

                // Join switches appear only with join rights. The background row follows the
                // current video switch state, as in enableVideo.
                if (showJoinMeeting) {
                    tvJoinAudioMuteTitle.setVisibility(View.VISIBLE);
                    tvJoinVideoMuteTitle.setVisibility(View.VISIBLE);
                    scAutoAudio.setVisibility(View.VISIBLE);
                    scAutoVideo.setVisibility(View.VISIBLE);
                    virtualBackgroundViews.setVisibility(scAutoVideo.isChecked() ? View.VISIBLE : View.GONE);
                } else {
                    tvJoinAudioMuteTitle.setVisibility(View.GONE);
                    tvJoinVideoMuteTitle.setVisibility(View.GONE);
                    scAutoAudio.setVisibility(View.GONE);
                    scAutoVideo.setVisibility(View.GONE);
                    virtualBackgroundViews.setVisibility(View.GONE);
                }
                break;
            case 1:
                rlMeetingCountDown.setVisibility(View.GONE);
                btnStart.setVisibility(View.GONE);
                if (confInfo.isLive() && showJoinLive) {
                    btnLiving.setVisibility(View.VISIBLE);
                }
                if (!"6".equals(confInfo.getAllConferenceType()) && showJoinMeeting) {
                    btnJoinMeeting.setVisibility(View.VISIBLE);
                }
                if (showJoinMeeting) {
                    tvJoinAudioMuteTitle.setVisibility(View.VISIBLE);
                    tvJoinVideoMuteTitle.setVisibility(View.VISIBLE);
                    scAutoAudio.setVisibility(View.VISIBLE);
                    scAutoVideo.setVisibility(View.VISIBLE);
                    virtualBackgroundViews.setVisibility(scAutoVideo.isChecked() ? View.VISIBLE : View.GONE);
                } else {
                    tvJoinAudioMuteTitle.setVisibility(View.GONE);
                    tvJoinVideoMuteTitle.setVisibility(View.GONE);
                    scAutoAudio.setVisibility(View.GONE);
                    scAutoVideo.setVisibility(View.GONE);
                    virtualBackgroundViews.setVisibility(View.GONE);
                }
                break;
            case 2:
            case 10:
                tvJoinAudioMuteTitle.setVisibility(View.GONE);
                tvJoinVideoMuteTitle.setVisibility(View.GONE);
                scAutoAudio.setVisibility(View.GONE);
                scAutoVideo.setVisibility(View.GONE);
                dividerShadowView.setVisibility(View.GONE);
                virtualBackgroundViews.setVisibility(View.GONE);
                btnLiving.setVisibility(View.GONE);
                btnStart.setVisibility(View.GONE);
                btnJoinMeeting.setVisibility(View.GONE);
                clCopy.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Runs after the status switch, so for type "2", or type "9" with join rights, the join
        // button is visible in every status, ended ones included.
        if ("2".equals(confInfo.getAllConferenceType()) || ("9".equals(confInfo.getAllConferenceType()) && showJoinMeeting)) {
            //思科虚拟会议室和ULink虚拟会议室显示加入会议按钮
            btnJoinMeeting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the conference's own template under the first type code, but only when its parameters
     * config is non-empty, and the first sub-conference's template under the second code. Type "6"
     * has no settings row and adds no templates. Types without codes add nothing, so
     * isTemplatesComplete sees 0 == 0.
     */
    private void updateMeetingSettings(ConfInfo confInfo) {
        if (!"6".equals(confInfo.getAllConferenceType())) {
            rlMeetingSettings.setVisibility(View.VISIBLE);
            String[] meetingTypeCodes = getMeetingTypeCode();
            if (!TextUtils.isEmpty(confInfo.getParametersConfig()) && meetingTypeCodes.length > 0) {
                templates.put(meetingTypeCodes[0], new Template(confInfo.getFkTemplateConfig(), "", meetingTypeCodes[0], confInfo.getParametersConfig()));
            }
            if (confInfo.getSubConferenceList() != null && confInfo.getSubConferenceList().size() > 0 && meetingTypeCodes.length > 1) {
                ConfInfo.SubConf subConf = confInfo.getSubConferenceList().get(0);
                // When both codes are equal, the second entry gets a "copy" key so it does not
                // overwrite the first; the map size then still reaches the code count.
                templates.put(
                    meetingTypeCodes[1].equals(meetingTypeCodes[0]) ? meetingTypeCodes[1] + "copy" : meetingTypeCodes[1],
                    new Template(subConf.getSubConfConfigTemplateId(), "", meetingTypeCodes[1], subConf.getSubConfConfig()));
            }
        } else {
            rlMeetingSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Milliseconds until the start time measured against the current clock, never below 0. E.g. a
     * start 90 s ahead gives 90000, and a start 5 s ago gives 0.
     */
    private long getCountDown(ConfInfo confInfo) {
        long delta = confInfo.getStartTime() - System.currentTimeMillis();
        return Math.max(0L, delta);
    }

    /**
     * 会议准备开会提示
     */
    private void showMeetingStartDialog() {
        // Built once and reused, so repeated status changes reuse the same dialog; confirming
        // dismisses it and runs joinMeeting.
        if (meetingStartDialog == null) {
            meetingStartDialog = new NormalDialog(this)
                .setTitle(getString(R.string.prompt))
                .setContent(getString(R.string.meeting_started_enter))
                .setYesOnclickListener(getString(R.string.dialog_confirm), (view, dialog) -> {
                    //确定
                    dialog.dismiss();
                    joinMeeting();
                })
                .setNoOnclickListener(getString(R.string.dialog_cancel), (view, dialog) -> dialog.dismiss());
        }
        meetingStartDialog.show();
    }

    /**
     * 是否是同一个会议
     *
     * @param recvConfInfo
     * @return
     */
    private boolean isSameMeeting(ConfInfo recvConfInfo) {
        // False when either copy is null, so updateMeetingInfo cannot switch to, or be called
        // with, a missing conference.
        return this.confInfo != null && recvConfInfo != null && TextUtils.equals(this.confInfo.getId(), recvConfInfo.getId());
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds, and skips any part that is zero.
     * E.g. 90061000 = 86400000 + 3600000 + 60000 + 1000 gives 1 day 1 hour 1 minute 1 second,
     * 3600000 gives only the hour part, and values under 1000 give "".
     */
    public String formatTime(long timeMillis) {
        long days = timeMillis / (1000 * 60 * 60 * 24);
        long hours = (timeMillis % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long minutes = (timeMillis % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (timeMillis % (1000 * 60)) / (1000);
        StringBuilder timeStr = new StringBuilder();
        if (days > 0) {
            timeStr.append(days).append(getString(R.string.countdown_day));
        }
        if (hours > 0) {
            timeStr.append(hours).append(getString(R.string.countdown_hour));
        }
        if (minutes > 0) {
            timeStr.append(minutes).append(getString(R.string.countdown_minute));
        }
        if (seconds > 0) {
            timeStr.append(seconds).append(getString(R.string.countdown_second));
        }
        return timeStr.toString();
    }

    /**
     * Stops any earlier timer first, so a redraw that restarts the countdown never leaves two
     * timers writing to the same text.
     */
    private void startCountDown(long millis) {
        stopCountDown();
        timer = new CountDownTimer(millis, 1000) {//1秒刷新
            @Override
            public void onTick(long millisUntilFinished) {
                tvMeetingCountdown.setText(formatTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // Changes only the display: confInfo's status stays 0 until a push or query
                // reports the new status.
                tvMeetingStatus.setText(R.string.meeting_started);
                rlMeetingCountDown.setVisibility(View.GONE);
                btnStart.setVisibility(View.GONE);
                if (!"6".equals(confInfo.getAllConferenceType()) && showJoinMeeting) {
                    btnJoinMeeting.setVisibility(View.VISIBLE);
                }
                // Cancels this timer after it has finished. The timer field still points at it
                // until stopCountDown runs.
                cancel();
            }
        };
        timer.start();
    }

    /**
     * Safe to call repeatedly; clearing the field lets startCountDown and onDestroy skip a timer
     * that is already stopped.
     */
    private void stopCountDown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @OnClick(R.id.btn_start)
    public void start() {
        // Uses the "ulink_confid" extra from the Intent, not confInfo's id.
        startNow(getIntent().getStringExtra("ulink_confid"));
    }

    /**
     * 加入会议
     */
    @OnClick(R.id.btn_join_meeting)
    public void joinMeeting() {
        // When any template asks for designated participants, only a user for whom
        // UserUtil.isMyBindingMeeting is true may join; everyone else sees a toast and nothing is
        // sent.
        if (isDesignatedParticipants(templates) && !UserUtil.isMyBindingMeeting(confInfo)) {
            ToastUtil.toast(this, "当前会议您暂无权限加入");
            return;
        }
        // The "makeCall" loading dialog is stopped by the call result (makeCMCall) or by
        // onCallMessage. Cancelling it clears EcmClient's message cache.
        LoadingProgressDialog.showLoading(this, getString(R.string.loading), "makeCall", new LoadingProgressDialog.OnLoadingProgressListenner() {
            @Override
            public void onTagCancel(String tag) {
                EcmClient.instance().clearMessageCache();
            }
        });
        // Types "1" and "2" dial the conference number through CallManager with the switch states.
        // All others send a join request with id and pin through EcmClient, whose answer arrives
        // in onCallMessage.
        if ("1".equals(confInfo.getAllConferenceType()) || "2".equals(confInfo.getAllConferenceType())) {
            makeCMCall(confInfo.getConfNum());
        } else {
            makeCall(confInfo.getId(), confInfo.getPin());
        }
    }

    @OnClick(R.id.btn_living)
    public void joinLiving() {
        //直播
        startLivingActivity(confInfo.getId());
    }

    @OnClick(R.id.btn_meeting_config)
    public void openConfig() {
        // Fails with a toast when the templates are incomplete. Otherwise it loads any missing
        // config options, then opens the config screen read-only with both maps.
        LoadingProgressDialog.showLoading(this);
        getTemplatesAndConfigOptions(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                LoadingProgressDialog.stopLoading();
                Intent intent = new Intent(ConfInfoActivity.this, MeetingConfigActivity.class);
                intent.putExtra("MEETING_TEMPLATE", templates);
                intent.putExtra("CONFIG_OPTIONS", configOptions);
                intent.putExtra("ONLY_READ", true);
                startActivity(intent);
            }

            @Override
            public void onFailure(OwtError error) {
                LoadingProgressDialog.stopLoading();
                ToastUtil.toast(ConfInfoActivity.this, error.errorMessage);
            }
        });
    }

    private void startLivingActivity(String confId) {
        // The live screen only gets the conference id.
        Intent intent = new Intent(this, LivingAcitivity.class);
        intent.putExtra("ulink_confid", confId);
        startActivity(intent);
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();
        // Leaving also drops any join request still pending and, for conferences not bound to this
        // user, the subscription.
        cancelJoin();
    }

    @Override
    protected void onRightClick() {
        super.onRightClick();
        showMeetingMoreDialog();
    }

    /**
     * Answer to a join request. Code 200 with operator "joinconf" opens the conference; 200 with
     * another operator changes nothing here. Any other code, or text NumberUtil.parseInt turns
     * into another number, cancels the join, closes the loading dialog and shows the message for
     * that code.
     */
    @Override
    public void onCallMessage(CallMessage message) {
        super.onCallMessage(message);
        callMessage = message;
        int msgcode = NumberUtil.parseInt(message.getMsgCode());
        if (msgcode == 200) {
            if ("joinconf".equals(message.getOperator())) {
                startConferenceActivity(callMessage);
            }
        } else {
            cancelJoin();
            LoadingProgressDialog.stopLoading();
            ToastUtil.toast(this, ErrorMsg.getByCode(msgcode).getCurrentLangMsg(this));
        }
    }

    @Override
    public void onSubscribeMessage(SubscribeMessage message) {
        super.onSubscribeMessage(message);
        // Pushes may arrive off the UI thread, so the redraw is posted to it; updateMeetingInfo
        // still drops other conference ids.
        if ("conf".equals(message.getType()) && message.getInfo() instanceof ConfInfo) {
            runOnUiThread(() -> {
                ConfInfo confInfo = (ConfInfo) message.getInfo();
                updateMeetingInfo(confInfo);
            });
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_conf_info;
    }

    /**
     * Cancels the pending EcmClient request. The subscription is removed only when
     * UserUtil.isMyBindingMeeting is false for this conference.
     */
    private void cancelJoin() {
        EcmClient.instance().cancel();
        if (!UserUtil.isMyBindingMeeting(confInfo)) {
            EcmClient.instance().removeConfSubscribe(confInfo.getId());
        }
    }

    /**
     * Picks the target screen. A waiting room applies when any template enables one and the user
     * is not the booker. Otherwise any template with an SFU default mode gives the SFU screen, and
     * the MCU screen is the fallback.
     */
    private void startConferenceActivity(CallMessage callMessage) {
        //判断是否有等候室
        if (hasWaitingRoom(templates) && !UserUtil.isMyBookingMeeting(confInfo)) {
            startWaitingRoomActivity(callMessage);
        } else if (checkIsSFUModeFromTemplates(templates)) {
            startSFUConferenceActivity(callMessage);
        } else {
            startMCUConferenceActivity(callMessage);
        }
    }

    /**
     * Like the two conference launchers, this drops the subscription when not bound, closes the
     * loading dialog, passes the switch states and pin, then finishes this screen. It also tells
     * the waiting room which mode to use later.
     */
    private void startWaitingRoomActivity(CallMessage callMessage) {
        if (!UserUtil.isMyBindingMeeting(confInfo)) {
            EcmClient.instance().removeConfSubscribe(confInfo.getId());
        }
        LoadingProgressDialog.stopLoading();
        Intent intent = new Intent(ConfInfoActivity.this, WaitingRoomActivity.class);
        intent.putExtra("ulink_name", UserUtil.getUserName());
        intent.putExtra("ulink_meeting_number", confInfo.getConfNum());
        intent.putExtra("ulink_meeting_passowrd", newPin);
        intent.putExtra("ulink_confid", confInfo.getId());
        intent.putExtra("sp_audio_default", scAutoAudio.isChecked());
        intent.putExtra("sp_video_default", scAutoVideo.isChecked());
        intent.putExtra("message", callMessage);
        // Computed from the same templates, so the waiting room follows the same rule as
        // startConferenceActivity.
        intent.putExtra("sfu_mode", checkIsSFUModeFromTemplates(templates));
        startActivity(intent);
        finish();
    }

    /**
     * Hands over the join answer and switch states to the MCU conference screen; finish() removes
     * this screen from the back stack.
     */
    private void startMCUConferenceActivity(CallMessage callMessage) {
        if (!UserUtil.isMyBindingMeeting(confInfo)) {
            EcmClient.instance().removeConfSubscribe(confInfo.getId());
        }
        LoadingProgressDialog.stopLoading();
        Intent intent = new Intent(ConfInfoActivity.this, ConferenceActivity.class);
        intent.putExtra("ulink_name", UserUtil.getUserName());
        intent.putExtra("ulink_meeting_number", confInfo.getConfNum());
        intent.putExtra("ulink_meeting_passowrd", newPin);
        intent.putExtra("ulink_confid", confInfo.getId());
        intent.putExtra("sp_audio_default", scAutoAudio.isChecked());
        intent.putExtra("sp_video_default", scAutoVideo.isChecked());
        intent.putExtra("message", callMessage);
        startActivity(intent);
        finish();
    }

    /**
     * Same extras as the MCU launcher, sent to the SFU meeting screen.
     */
    private void startSFUConferenceActivity(CallMessage callMessage) {
        if (!UserUtil.isMyBindingMeeting(confInfo)) {
            EcmClient.instance().removeConfSubscribe(confInfo.getId());
        }
        LoadingProgressDialog.stopLoading();
        Intent intent = new Intent(ConfInfoActivity.this, SFUMeetingActivity.class);
        intent.putExtra("ulink_name", UserUtil.getUserName());
        intent.putExtra("ulink_meeting_number", confInfo.getConfNum());
        intent.putExtra("ulink_meeting_passowrd", newPin);
        intent.putExtra("ulink_confid", confInfo.getId());
        intent.putExtra("sp_audio_default", scAutoAudio.isChecked());
        intent.putExtra("sp_video_default", scAutoVideo.isChecked());
        intent.putExtra("message", callMessage);
        startActivity(intent);
        finish();
    }

    /**
     * True as soon as any template's JSON has "joinWaitingRoom" set to true. Templates whose
     * config is not valid JSON are skipped, and an empty map gives false.
     */
    private boolean hasWaitingRoom(Map<String, Template> templates) {
        for (Template value : templates.values()) {

            try {
                JSONObject json = new JSONObject(value.getConfigstr());
                if (json.optBoolean("joinWaitingRoom", false)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Case-insensitive, so "sfu" and "SFU" both count. Invalid JSON is skipped, and a missing key
     * gives "" from optString, which is not SFU.
     */
    private boolean checkIsSFUModeFromTemplates(Map<String, Template> templates) {
        //判断是否是SFU模式
        for (Template value : templates.values()) {
            try {
                JSONObject json = new JSONObject(value.getConfigstr());
                if ("SFU".equalsIgnoreCase(json.optString("defaultMode"))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True when any template's JSON has "designatedParticipants" set to true; invalid JSON is
     * skipped, and an empty map gives false.
     */
    private boolean isDesignatedParticipants(Map<String, Template> templates) {
        for (Template value : templates.values()) {
            try {
                JSONObject json = new JSONObject(value.getConfigstr());
                if (json.optBoolean("designatedParticipants", false)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 立即开会
     *
     * @param confId 会议id
     */
    private void startNow(String confId) {
        // Sends the start request with the VMS token. The loading dialog is tied to the request
        // through onStart and onFinish, and it is tagged "startNow" so onDestroy can cancel it.
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/control/" + confId + "/startNow")
            .addHeaderParam("Authorization", Config.getVmsToken())
            .tag("startNow").mainThread(true)
            .responseClazz(Result.class)
            .responseInterceptor(new GsonResponseInterceptor<Result>())
            .build()
            .request(new JsonRequestCallable<Result>() {
                @Override
                public void onSuccess(Result responseInfo) {
                    // A code 0 reply changes nothing locally; only non-zero codes and transport
                    // failures show a message.
                    if (responseInfo.getCode() != 0) {
                        ToastUtil.toast(ConfInfoActivity.this, responseInfo.getMessage());
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    ToastUtil.toast(ConfInfoActivity.this, errorMsg);
                }

                @Override
                public void onStart() {
                    super.onStart();
                    LoadingProgressDialog.showLoading(ConfInfoActivity.this, getString(R.string.starting), "startNow");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    LoadingProgressDialog.stopLoading();
                }
            });
    }

    /**
     * Keeps newPin in step with the shown password; an empty or null pin becomes "" and the text
     * shows the "no password" string.
     */
    private void updatePassword(String pin) {
        if (TextUtils.isEmpty(pin)) {
            newPin = "";
            tvMeetingPassword.setText(R.string.no_password);
        } else {
            newPin = pin;
            tvMeetingPassword.setText(pin);
        }
    }

    @Override
    protected void onDestroy() {
        //取消所有请求
        AsyncHttpUtil.cancelTag("queryConfInfo");
        // Each request this screen sends uses one of these tags, so a reply cannot reach views
        // after destroy. A new request needs its tag added here.
        AsyncHttpUtil.cancelTag("listConfparamitemsType");
        AsyncHttpUtil.cancelTag("getTenant");
        AsyncHttpUtil.cancelTag("getConfInvite");
        AsyncHttpUtil.cancelTag("startNow");
        AsyncHttpUtil.cancelTag("deleteMeeting");
        // Stops the countdown so no tick runs after the views are gone.
        stopCountDown();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 点击返回按钮取消加入会议的请求
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelJoin();
        }
        // The back key is still passed on, so the screen closes as normal after the join is
        // cancelled.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Names with ptType 1 go to this list and ptType 0 to initRoomList; other values appear in
     * neither. With no matching names, the "none" text replaces the list.
     */
    private void initUserList(List<UserInvite> participants) {
        List<String> users = new ArrayList<>();
        if (participants != null && participants.size() > 0) {
            for (UserInvite participant : participants) {
                if (participant.getPtType() == 1) {
                    users.add(participant.getName());
                }
            }
        }
        if (users.size() > 0) {
            tvUsersNone.setVisibility(View.GONE);
            rvUsers.setVisibility(View.VISIBLE);
            // A row-direction flex layout wraps the names like tags, starting at the left edge.
            FlexboxLayoutManager layout = new FlexboxLayoutManager(this);    //默认：横向、从左往右
            layout.setFlexDirection(FlexDirection.ROW);
            layout.setJustifyContent(JustifyContent.FLEX_START);
            rvUsers.setLayoutManager(layout);
            rvUsers.setAdapter(new SimpleTextListAdapter(users));
        } else {
            tvUsersNone.setVisibility(View.VISIBLE);
            rvUsers.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as initUserList, keeping the ptType 0 entries.
     */
    private void initRoomList(List<UserInvite> participants) {
        List<String> rooms = new ArrayList<>();
        if (participants != null && participants.size() > 0) {
            for (UserInvite participant : participants) {
                if (participant.getPtType() == 0) {
                    rooms.add(participant.getName());
                }
            }
        }
        if (rooms.size() > 0) {
            tvRoomsNone.setVisibility(View.GONE);
            rvRooms.setVisibility(View.VISIBLE);
            FlexboxLayoutManager layout = new FlexboxLayoutManager(this);    //默认：横向、从左往右
            layout.setFlexDirection(FlexDirection.ROW);
            layout.setJustifyContent(JustifyContent.FLEX_START);
            rvRooms.setLayoutManager(layout);
            rvRooms.setAdapter(new SimpleTextListAdapter(rooms));
        } else {
            tvRoomsNone.setVisibility(View.VISIBLE);
            rvRooms.setVisibility(View.GONE);
        }
    }

    /**
     * 通过CallManager呼叫会议号
     *
     * @param meetingNumber
     */
    private void makeCMCall(String meetingNumber) {
        // The switch states at the moment of joining set the call's audio and video. The loading
        // dialog closes on success and on failure.
        boolean isAudioOpen = scAutoAudio.isChecked();
        boolean isVideoOpen = scAutoVideo.isChecked();
        // The conference number is used as the dialled number; an empty number still reaches
        // CallManager.
        OneCall call = new OneCall(new CallData(meetingNumber, false, new CallMedia(isAudioOpen, isVideoOpen), null));
        CallManager.getInstance().call(call, new FunCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                LoadingProgressDialog.stopLoading();
            }

            @Override
            public void onFailure(UlinkError error) {
                LoadingProgressDialog.stopLoading();
                ToastUtil.toast(ConfInfoActivity.this, error.errorMessage);
            }
        });
    }

    /**
     * The caller's ECM number and name come from preferences, with "" when unset. The result is
     * reported through onCallMessage, not here.
     */
    private void makeCall(String meetingId, String meetingPassowrd) {
        String ecmNumber = SpfUtils.getString("sp_ecm_number", "");
        String ecmName = SpfUtils.getString("sp_ecm_name", "");
        EcmClient.instance().makecall(ecmNumber, ecmName, meetingId, meetingPassowrd);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return from BookingAcitivity. Switch states come back as extras when data is present,
        // and the conference is queried again whatever the result code, because the edit may have
        // changed it.
        if (requestCode == UPDATE_MEETING) {
            if (data != null) {
                boolean checked = data.getBooleanExtra("sp_audio_default", scAutoAudio.isChecked());
                boolean openVideo = data.getBooleanExtra("sp_video_default", scAutoVideo.isChecked());
                scAutoAudio.setChecked(checked);
                scAutoVideo.setChecked(openVideo);
            }
            // A code 0 reply with no data does nothing; a non-zero code shows the server message.
            queryConfInfo(confInfo.getId(), new FunCallback<Result<ConfInfo>>() {
                @Override
                public void onSuccess(Result<ConfInfo> result) {
                    if (result.getCode() == 0 && result.getData() != null) {
                        showJoinMeeting = result.getData().getJoinConfAuthType() == 1;
                        showJoinLive = result.getData().getJoinLiveAuthType() == 1;
                        updateMeetingInfo(result.getData());
                    } else if (result.getCode() != 0) {
                        ToastUtil.toast(ConfInfoActivity.this, result.getMessage());
                    }
                }

                @Override
                public void onFailure(UlinkError error) {
                    ToastUtil.toast(ConfInfoActivity.this, error.errorMessage);
                }
            });
        }
    }

    /**
     * Adds a blocking loading dialog tagged "queryConfInfo". Cancelling it closes this screen. The
     * callback may be null, and each outcome is reported to it once.
     */
    private void queryConfInfo(String id, FunCallback<Result<ConfInfo>> callback) {
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/conference/getConferenceInfo/" + id)
            .tag("queryConfInfo")
            .addHeaderParam("Authorization", Config.getVmsToken())
            .responseType(new TypeToken<Result<ConfInfo>>() {
            }.getType())
            .responseInterceptor(new GsonResponseInterceptor<Result<ConfInfo>>())
            .mainThread(true)
            .build()
            .request(new JsonRequestCallable<Result<ConfInfo>>() {
                @Override
                public void onSuccess(Result<ConfInfo> responseInfo) {
                    if (callback != null) {
                        callback.onSuccess(responseInfo);
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onFailure(new UlinkError(errorCode, errorMsg));
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    LoadingProgressDialog.showLoading(ConfInfoActivity.this, getString(R.string.loading), "queryConfInfo", new LoadingProgressDialog.OnLoadingProgressListenner() {
                        @Override
                        public void onTagCancel(String tag) {
                            ConfInfoActivity.this.finish();
                        }
                    });
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    LoadingProgressDialog.stopLoading();
                }
            });
    }

    /**
     * The menu is built once; each open recomputes which items show from the current status and
     * booking owner.
     */
    private void showMeetingMoreDialog() {
        if (meetingMoreDialog == null) {
            meetingMoreDialog = new BottomDialog(this, R.layout.dialog_meeting_modify);
            meetingMoreDialog.setOnItemClickListener((view, source) -> {
                switch (view.getId()) {
                    case R.id.tv_update_meeting:
                        meetingMoreDialog.dismiss();
                        Intent intent = new Intent(this, BookingAcitivity.class);
                        intent.putExtra("confId", confInfo.getId());
                        intent.putExtra("meetingType", confInfo.getAllConferenceType());
                        // Opened for a result so onActivityResult can reload the conference
                        // afterwards.
                        startActivityForResult(intent, UPDATE_MEETING);
                        break;
                    case R.id.tv_close_meeting:
                    case R.id.tv_cancel_meeting:
                        meetingMoreDialog.dismiss();
                        // Closing a started meeting and cancelling a pending one send the same
                        // delete request.
                        deleteMeeting(confInfo.getId());
                        break;
                    case R.id.tv_meeting_modify_cancel:
                        meetingMoreDialog.dismiss();
                        break;
                    default:
                        break;
                }
            });
        }
        showDialogItemByMeetingStatus();
        meetingMoreDialog.show();
    }

    /**
     * Only the booker sees the actions: edit for status 0 or 1, close only for 1, cancel only for
     * 0. For other statuses, or non-bookers, every action item is hidden.
     */
    private void showDialogItemByMeetingStatus() {
        boolean isMine = UserUtil.isMyBookingMeeting(confInfo);
        if ((confInfo.getStatus() == 0 || confInfo.getStatus() == 1) && isMine) {
            meetingMoreDialog.showItem(R.id.tv_update_meeting, true);
        } else {
            meetingMoreDialog.showItem(R.id.tv_update_meeting, false);
        }

        if (confInfo.getStatus() == 1 && isMine) {
            meetingMoreDialog.showItem(R.id.tv_close_meeting, true);
        } else {
            meetingMoreDialog.showItem(R.id.tv_close_meeting, false);
        }

        if (confInfo.getStatus() == 0 && isMine) {
            meetingMoreDialog.showItem(R.id.tv_cancel_meeting, true);
        } else {
            meetingMoreDialog.showItem(R.id.tv_cancel_meeting, false);
        }
    }

    /**
     * Sends a DELETE with a body like {"id":["<conference id>"]}; a list allows several ids, but
     * this screen sends one.
     */
    private void deleteMeeting(String confIds) {
        JSONObject objIds = new JSONObject();
        try {
            List<String> ids = new ArrayList<>();
            ids.add(confIds);
            objIds.put("id", new JSONArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Tagged "deleteMeeting" for onDestroy. The loading dialog follows the request through
        // onStart and onFinish.
        AsyncHttpUtil.delete().url(Config.getVmsUrl() + "/admin/api/v2/conference")
            .tag("deleteMeeting")
            .reqObj(objIds.toString())
            .mainThread(true)
            .addHeaderParam("Authorization", Config.getVmsToken())
            .responseClazz(Result.class)
            .responseInterceptor(new GsonResponseInterceptor<Result>())
            .build()
            .request(new JsonRequestCallable<Result>() {
                @Override

                public void onSuccess(Result responseInfo) {
                    // Only a zero result code closes the screen; otherwise the server message is
                    // shown.
                    if (responseInfo.getCode() == 0) {
                        ConfInfoActivity.this.finish();
                    } else {
                        ToastUtil.toast(ConfInfoActivity.this, responseInfo.getMessage());
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    ToastUtil.toast(ConfInfoActivity.this, errorMsg);
                }

                @Override
                public void onStart() {
                    super.onStart();
                    LoadingProgressDialog.showLoading(ConfInfoActivity.this, getString(R.string.loading), "deleteMeeting");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    LoadingProgressDialog.stopLoading();
                }
            });
    }

    /**
     * 查询会议模板和模板配置项
     *
     * @param callback
     */
    protected void getTemplatesAndConfigOptions(ActionCallback<Void> callback) {
        // Wraps the caller's void callback so the config-option result is dropped and only success
        // or failure passes on.
        ActionCallback<HashMap<String, ArrayList<ConfigOption>>> cb = new ActionCallback<HashMap<String, ArrayList<ConfigOption>>>() {
            @Override
            public void onSuccess(HashMap<String, ArrayList<ConfigOption>> result) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(OwtError error) {
                callback.onFailure(error);
            }
        };

        // Templates cannot be fetched here, so a conference missing any template fails at once.
        // Config options, if incomplete, are loaded before success is reported.
        if (isTemplatesComplete()) {
            if (isConfigOptionsComplete()) {
                callback.onSuccess(null);
            } else {
                queryConfigOptions(cb);
            }
        } else {
            callback.onFailure(new OwtError("会议高级设置不完整"));
        }
    }

    /**
     * Answers at once from the cache when complete. Otherwise it starts one request per type code,
     * all sharing the callback. With no type codes the cache counts as complete and success comes
     * straight away.
     */
    protected void queryConfigOptions(ActionCallback<HashMap<String, ArrayList<ConfigOption>>> callback) {
        if (isConfigOptionsComplete()) {
            callback.onSuccess(configOptions);
            return;
        }
        String[] types = getMeetingTypeCode();
        // Requests run in parallel and finish in any order; each success rechecks completeness in
        // queryConfigOption.
        for (String type : types) {
            queryConfigOption(type, callback);
        }
    }

    /**
     * Loads the option list for one type code and stores it under that code.
     */
    protected void queryConfigOption(String type, ActionCallback<HashMap<String, ArrayList<ConfigOption>>> callback) {
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/conference/listConfparamitemsType/" + type)
            .tag("listConfparamitemsType")
            .addHeaderParam("Authorization", Config.getVmsToken())
            .mainThread(true)
            .responseType(new TypeToken<Result<ArrayList<ConfigOption>>>() {
            }.getType())
            .responseInterceptor(new GsonResponseInterceptor<Result<ArrayList<ConfigOption>>>())
            .build()
            .request(new JsonRequestCallable<Result<ArrayList<ConfigOption>>>() {
                @Override
                public void onSuccess(Result<ArrayList<ConfigOption>> responseInfo) {
                    if (responseInfo.getCode() == 0 && responseInfo.getData() != null) {
                        // A non-zero code or missing data is dropped without calling onFailure, so
                        // the map stays short and success is never reported for that round.
                        configOptions.put(type, responseInfo.getData());
                    }
                    // Success is reported once the map holds an entry per type code, so with two
                    // codes only the later reply calls onSuccess.
                    if (isConfigOptionsComplete()) {
                        callback.onSuccess(configOptions);
                    }
                }


                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    // Each failed type reports its own failure, so with two failures the caller
                    // hears onFailure twice.
                    callback.onFailure(new OwtError(errorCode, errorMsg));
                }
            });
    }

    /**
     * Complete means one template per type code. E.g. "1-8" needs two; an empty parameters config
     * leaves only the sub-conference entry, giving 1 of 2 and openConfig fails.
     */
    private synchronized boolean isTemplatesComplete() {
        int typeCodesCount = getMeetingTypeCode().length;
        if (templates.size() == typeCodesCount) {
            return true;
        }
        return false;
    }

    /**
     * Complete means one option list per type code; types without codes are complete with an empty
     * map.
     */
    private synchronized boolean isConfigOptionsComplete() {
        int typeCodesCount = getMeetingTypeCode().length;
        if (configOptions.size() == typeCodesCount) {
            return true;
        }
        return false;
    }

    /**
     * Maps the conference type to the server's type codes, in template order: index 0 for the
     * conference itself, index 1 for its first sub-conference. "11" maps to "10", "3-3" has one
     * code, and "2", "9" or any other value give an empty array.
     */
    private String[] getMeetingTypeCode() {
        String[] types = new String[0];
        switch (confInfo.getAllConferenceType()) {
            case "1":
                types = new String[]{"01"};
                break;
            case "3":
                types = new String[]{"03"};
                break;
            case "6":
                types = new String[]{"06"};
                break;
            case "8":
                types = new String[]{"08"};
                break;
            case "11":
                types = new String[]{"10"};
                break;
            case "1-8":
                types = new String[]{"01", "08"};
                break;
            case "3-3":
                types = new String[]{"03"};
                break;
            case "3-8":
                types = new String[]{"03", "08"};
                break;
            case "3-12":
                types = new String[]{"03", "12"};
                break;
            default:
                break;
        }
        return types;
    }

    /**
     * Returns a fixed display label for each known type code. An empty or unknown code returns the
     * unknown-type label, and unknown non-empty codes are also logged.
     */
    private String getConfTypeName(String type) {
        if (TextUtils.isEmpty(type)) {
            return "未知会议类型";
        }
        switch (type) {
            case "1":
                return "思科视频会议";
            case "2":
                return "思科虚拟会议室";
            case "3":
                return "线上视频会议";
            case "6":
                return "线下预约会议";
            case "8":
                return "腾讯视频会议";
            case "9":
                return "ULink虚拟会议室";
            case "11":
                return "华为会议";
            case "1-8":
                return "思科+腾讯会议";
            case "3-3":
                return "ULink混合会议";
            case "3-8":
                return "ULink+腾讯会议";
            case "3-12":
                return "ULink+Zoom会议";
            default:
                LogUtil.d(TAG, "getConfTypeName: " + type);
                return "未知会议类型";
        }
    }

    /**
     * Reads whether the tenant creates cloud rooms automatically; the account row is hidden when
     * it does and shown when it does not. A reply without data or a failed request changes
     * nothing.
     */
    private void queryTenantInfo(String tenantId) {
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/associated/getTenant/" + tenantId)
            .tag("getTenant")
            .addHeaderParam("Authorization", Config.getVmsToken())
            .responseType(new TypeToken<Result<Tenant>>() {
            }.getType())
            .responseInterceptor(new GsonResponseInterceptor<Result<Tenant>>())
            .mainThread(true)
            .build()
            .request(new JsonRequestCallable<Result<Tenant>>() {
                @Override
                public void onSuccess(Result<Tenant> responseInfo) {
                    if (responseInfo.getData() != null) {
                        isAutoCloudRoom = responseInfo.getData().isAutoCloudRoom() == 1;
                        // Stored in preferences under "auto_cloud_room" for reading after this
                        // screen is gone.
                        SpfUtils.putBoolean("auto_cloud_room", isAutoCloudRoom);
                        clMeetingAccount.setVisibility(isAutoCloudRoom ? View.GONE : View.VISIBLE);
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                }

            });
    }

    /**
     * Shows a toast and finishes the screen when no conference is available; callers must still
     * guard against null themselves because execution continues.
     */
    private void checkConfInfoNull(ConfInfo confInfo) {
        if (confInfo == null) {
            ToastUtil.toast(this, "会议信息为空");
            finish();
        }
    }
}
