/*
 * Runs the screen where a user waits to be admitted to a meeting, registering itself as the
 * meeting client's callback for the whole stay. initData reads the call message from the intent
 * and either reuses the client of a room the user just left, flagging them as waiting again, or
 * gets a display name, checks it with an HTTP call and builds a new client that joins. Join
 * success unlocks the chat, rename and stats buttons; becoming host or being moved out of waiting
 * clears the waiting flag and reopens this intent in the meeting screen chosen by sfu_mode. Chat
 * messages are buffered until the chat panel first opens. Leaving goes through a confirm dialog,
 * client.leave and a finish delayed by three seconds.
 */
package com.alvoria.phone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.IMeetingClient;
import api.MeetingClientManager;
import api.callback.MeetingCallback;
import api.model.JoinInfo;
import api.model.ParticipantInfo;
import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.ChatFragment;
import com.alvoria.phone.model.Config;
import api.model.ErrorMsg;
import com.alvoria.phone.utils.FixSizeLinkedList;
import com.alvoria.phone.utils.InputMethodUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.log.LogManager;
import com.mideto.base.util.Base64Util;
import com.mideto.base.util.CryptoUtil;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;

import ecm.EcmClient;
import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.LiveMessage;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.conference.RemoteStream;

public class WaitingRoomActivity extends BaseActivity implements MeetingCallback {
    private static final String TAG = WaitingRoomActivity.class.getSimpleName();

    /**
     * Holds chat messages that arrive before the chat panel exists; the panel receives this list
     * when it is first opened. Created with size 200 in initData.
     */
    private FixSizeLinkedList<LiveMessage> messageList;
    /**
     * Null until joinWaitingRoom creates it or initData takes the shared one from
     * MeetingClientManager; isJoinWaitingRoomSucceed treats null as not connected.
     */
    IMeetingClient client;
    private ConfInfo confInfo;
    private CallMessage callMessage;
    /**
     * Used only by countDownLeave, so its three-second sleep runs off the UI thread; onDestroy
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // ui
    @BindView(R.id.header) View llConferenceHeader;
    @BindView(R.id.footer) View llConferenceFooter;
    @BindView(R.id.tv_conference_status) TextView tvConferenceStatus;
    @BindView(R.id.tv_conference_title) TextView tvConferenceTitle;
    @BindView(R.id.tv_conference_start_time) TextView tvConferenceStartTime;
    @BindView(R.id.ll_stats) LinearLayout llStats;
    @BindView(R.id.ll_change_name) LinearLayout llChangeName;
    @BindView(R.id.ll_chat) LinearLayout llChat;

    private NormalDialog renameDialog;
    private EditText renameEditText;
    private NormalDialog leaveDialog;
    private ChatFragment chatFragment;

    private Animation headerInAnim;
    private Animation headerOutAnim;
    private Animation footerInAnim;
    private Animation footerOutAnim;

    /**
     * Mirrors the last hideHeadFooter call: true after the header and footer were animated in.
     */
    private boolean isHeaderFooterShow;
    /**
     * Guards countDownLeave; it is set by the queued task itself once that task starts running.
     */
    private boolean hasStartCountDownLeave;
    /**
     * True once the user confirms leaving, so onLeaveRoom can tell a self-leave from removal by
     * the host; onJoinSuccess resets it to false.
     */
    private boolean leaveByMyself;


    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_waiting_room;
    }

    @Override
    public void initView() {
        // Light status bar text, the header padded below the status bar, and layout that adjusts
        // to the soft keyboard.
        ImmersionBar.with(this).statusBarDarkFont(
                false).titleBar(llConferenceHeader).keyboardEnable(true).init();
        // Keeps the screen on while the user waits, which may take a long time.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Reads confInfo, which initData assigns, so initData must have run before this.
        initConferenceInfo(confInfo);
    }

    @Override
    public void initData() {
        messageList = new FixSizeLinkedList<>(200);
        // The "message" extra is required: its ConfInfo is read right away, so a missing extra
        // ends in a NullPointerException here.
        callMessage = getIntent().getParcelableExtra("message");
        confInfo = callMessage.getConfInfo();

        // True when the user comes back from the meeting screen, which already holds a connected
        // client.
        boolean comeFromRoom = getIntent().getBooleanExtra("come_from_room", false);
        if (comeFromRoom) {
            // 已在会议中，切换回等候室
            client = MeetingClientManager.getClient();
            // Re-points the shared client's events to this activity before flagging the user as
            // waiting again.
            client.setCallback(this);
            client.changeUserWaiting(client.getMyInfo().getId(), true, new FunCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }

                @Override
                public void onFailure(UlinkError error) {
                    ToastUtil.toast(WaitingRoomActivity.this, error.errorMessage);
                }
            });
        } else {
            String userName = getIntent().getStringExtra("ulink_name");
            // Without a name from the intent the user must type one, which is checked before
            // joining.
            if (TextUtils.isEmpty(userName)) {
                showInputNameDialog();
            } else {
                joinWaitingRoom(userName);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is sent to the leave confirmation instead of closing the screen, so leaving always
        // goes through client.leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showLeaveDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (leaveDialog != null){
            leaveDialog.dismiss();
        }
        // Stops the executor from accepting further work.
        executor.shutdown();
    }


    @OnClick(R.id.btn_leave)
    public void leave() {
        showLeaveDialog();
    }

    @OnClick(R.id.ll_chat)
    public void openChat() {
        // Chat needs a connected client for its conference and user data; until then only a
        // "connecting, please wait" toast is shown.
        if(isJoinWaitingRoomSucceed()){
            switchMessagePanel();
        }else{
            ToastUtil.toast(this,"连接中，请稍后");
        }
    }

    @OnClick(R.id.ll_change_name)
    public void openChangeName() {
        if(isJoinWaitingRoomSucceed()){
            showRenameDialog();
        }else{
            ToastUtil.toast(this,"连接中，请稍后");
        }
    }

    private void initConferenceInfo(ConfInfo confInfo) {
        tvConferenceTitle.setText(confInfo.getDescription());
        tvConferenceStartTime.setText(TimeUtil.unixTimestamp2BeijingTime(confInfo.getStartTime(),
                "yyyy-MM-dd HH:mm"));
        tvConferenceStatus.setText("进行中");
    }

    private boolean isJoinWaitingRoomSucceed(){
        // Connected means the client exists and reports isConnected.
        if(client == null || !client.isConnected()){
            return false;
        }

        return true;
    }

    private void showLeaveDialog() {
        // Built once and reused, so repeated back presses do not stack dialogs.
        if (leaveDialog == null) {
            leaveDialog = new NormalDialog(this)
                    .setTitle("提示")
                    .setContent("退出等候室？")
                    .setYesOnclickListener("确认", new NormalDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick(View view, Dialog dialog) {
                            dialog.dismiss();
                            // Set before client.leave so the onLeaveRoom it triggers does not show
                            // the "removed by host" toast.
                            leaveByMyself = true;
                            // Started first, so the screen closes about three seconds later even
                            // if no leave callback arrives.
                            countDownLeave();
                            if (client != null) {
                                client.leave();
                            }
                        }
                    }).setNoOnclickListener("取消", new NormalDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick(View view, Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
        }
        // Avoids calling show on a dialog that is already visible.
        if (!leaveDialog.isShowing()) {
            leaveDialog.show();
        }
    }

    private void showInputNameDialog() {
        // A hint stored in preferences; when empty, the generic prompt string becomes the dialog
        // title.
        String inputHints = SpfUtils.getString("username_input_hints","");
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_displayname, null);
        EditText etDisplayname = content.findViewById(R.id.et_displayname);
        etDisplayname.setHint(inputHints);
        new NormalDialog(this)
                .setTitle(inputHints.isEmpty() ? this.getString(R.string.prompt) : inputHints)
                .setContent(content)
                .setDialogCancelable(false)
                .setYesOnclickListener(this.getString(R.string.dialog_confirm), (v1, dialog) -> {
                    String userName = etDisplayname.getText().toString();
                    checkUserNameValid(userName, new ActionCallback<Result<String>>() {
                        @Override
                        public void onSuccess(Result<String> result) {
                            // A result code of 0 means the server accepted the name; any other
                            // code shows the server's message and keeps the dialog open.
                            if (result.getCode() == 0) {
                                dialog.dismiss();
                                InputMethodUtil.closeInputMethod(WaitingRoomActivity.this);
                                // Stored on this activity's intent because joinRoom forwards the
                                // same intent to the meeting screen.
                                getIntent().putExtra("ulink_name",userName);
                                joinWaitingRoom(userName);
                            } else {
                                ToastUtil.toast(WaitingRoomActivity.this, result.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(OwtError error) {
                            ToastUtil.toast(WaitingRoomActivity.this, error.errorMessage);
                        }
                    });
                })
                .setNoOnclickListener(this.getString(R.string.dialog_cancel), (v, dialog) -> {
                    dialog.dismiss();
                    // With no name there is nothing to join with, so cancelling closes the waiting
                    // room.
                    this.finish();
                })
                .show();
    }

    private void joinWaitingRoom(String userName){
        // 进入等候室
        String terminalName = SpfUtils.getString("sp_ecm_terminal_name", "");
        String terminalUuid = SpfUtils.getString("sp_userid", "");

        String confID = getIntent().getStringExtra("ulink_confid");
        boolean sfuMode = getIntent().getBooleanExtra("sfu_mode"  ,false);
        // The "extra" map is passed through to JoinInfo unchanged; a null map is only logged.
        Map args = (Map) getIntent().getSerializableExtra("extra");
        if(args == null){
            LogManager.d(TAG,"extra is NULL");
        }
        // A new client is created on every call and this activity is set as its callback before
        // join, so onJoinSuccess or onJoinFailed arrive here.
        client = MeetingClientManager.createClient(this, sfuMode, Config.getIceServers());
        client.setCallback(this);
        client.join(new JoinInfo(terminalName
                , terminalUuid, userName, confID, ""
                ,SpfUtils.getString("isp_name",""),getEmcuUrl(callMessage)
                ,Config.getVmsUrl(),getToken(callMessage),true,args));
    }

    private String getEmcuUrl(CallMessage callMessage){
        // Both helpers fall back to an empty string when the message or its emcu part is missing.
        if(callMessage == null || callMessage.getEmcu() == null){
            return "";
        }
        return callMessage.getEmcu().getDomain();
    }

    private String getToken(CallMessage callMessage){
        if(callMessage == null || callMessage.getEmcu() == null){
            return "";
        }
        // Builds a Base64 "userId:password" credential from the decrypted password; for user "u1"
        // and password "p" the text "u1:p" encodes to "dTE6cA==". getBytes uses the platform
        // default charset.
        return Base64Util.encode((callMessage.getEmcu().getUserId() + ":" + CryptoUtil.decrypt(callMessage.getEmcu().getPassword())).getBytes());
    }

    public void switchMessagePanel() {
        Bundle args = new Bundle();
        // Only the first call creates the fragment and hands it the buffered messages and the host
        // list; later calls reuse it and send only the values below.
        if (chatFragment == null) {
            chatFragment = new ChatFragment();
            args.putParcelable("conference_messages", messageList);
            ArrayList<ParticipantInfo> participantInfos = new ArrayList<>();
            // Walks the client's current participant list once; hosts who join later are not added
            // here.
            for (ParticipantInfo participantInfo : client.getParticipants()) {
                // 仅列出主持人，排除自己及 monitor、sip 角色
                if (participantInfo.getHost()
                        && !participantInfo.isSelf()
                        && !"monitor".equals(participantInfo.getRole())
                        && !"sip".equals(participantInfo.getRole())) {
                    participantInfos.add(participantInfo);
                }
            }
            args.putParcelableArrayList("conference_participants", participantInfos);
        }
        // These are read from the client on every call, so the chat sees the latest name and talk
        // settings.
        args.putString("ulink_confid", client.getConfInfo().getId());
        args.putString("ulink_name", client.getMyInfo().getUserName());
        args.putString("participant_id", client.getMyInfo().getId());
        args.putBoolean("conference_talk_enable", client.getConfInfo().isConfTalkEnable());
        args.putInt("conference_talk_length", client.getConfInfo().getConfTalkLength());
        // A user in the waiting room is never treated as host in chat.
        args.putBoolean("is_host", false);
        args.putBoolean("come_from_waiting_room", true);

        chatFragment.setArguments(args);
        // Shows the chat fragment in the chat container, including when it already exists.
        switchFragment(chatFragment, R.id.fl_chat_container);
    }

    private void initHeaderFooterAnim() {
        // Each animation is loaded once and kept in its field for later calls.
        if (headerInAnim == null) {
            headerInAnim = AnimationUtils.loadAnimation(this, R.anim.header_in);
            // fillAfter keeps the view at the end position, so a hidden header stays hidden after
            // the animation.
            headerInAnim.setFillAfter(true);
        }
        if (headerOutAnim == null) {
            headerOutAnim = AnimationUtils.loadAnimation(this, R.anim.header_out);
            headerOutAnim.setFillAfter(true);
        }
        if (footerInAnim == null) {
            footerInAnim = AnimationUtils.loadAnimation(this, R.anim.footer_in);
            footerInAnim.setFillAfter(true);
        }
        if (footerOutAnim == null) {
            footerOutAnim = AnimationUtils.loadAnimation(this, R.anim.footer_out);
            footerOutAnim.setFillAfter(true);
        }
    }

    public void hideHeadFooter(boolean isHide) {
        initHeaderFooterAnim();
        // true plays the out animations and hides both bars; false plays the in animations.
        llConferenceHeader.startAnimation(isHide ? headerOutAnim : headerInAnim);
        llConferenceFooter.startAnimation(isHide ? footerOutAnim : footerInAnim);
        isHeaderFooterShow = !isHide;
    }

    public void receiveChatMessage(LiveMessage message) {
        // Messages are dropped until the client knows its conference, since the id check below
        // needs it.
        if (client == null || client.getConfInfo() == null) {
            return;
        }

        // Messages without a recipient are not kept.
        if (TextUtils.isEmpty(message.getTo())) {
            return;
        }
        // Keeps only messages whose live id matches this conference.
        if (!TextUtils.equals(client.getConfInfo().getId(), message.getLiveId())) {
            return;
        }

        // An open chat panel gets the message at once; otherwise it waits in messageList for the
        // first switchMessagePanel.
        if (chatFragment != null) {
            chatFragment.addMessage(message);
        } else {
            messageList.add(message);
        }
    }

    private void showRenameDialog() {
        // The dialog and its text field are built once; later calls only reset the text.
        if (renameDialog == null) {
            View content = LayoutInflater.from(this).inflate(R.layout.layout_rename, null);
            renameEditText = content.findViewById(R.id.et_name);
            renameDialog = new NormalDialog(this);
            renameDialog.setTitle(this.getString(R.string.rename_participant))
                    .setContent(content)
                    .setYesOnclickListener(this.getString(R.string.dialog_confirm), (dialogView, dialog) -> {
                        // The name is read from the view passed to the listener, which holds the
                        // et_name field.
                        EditText editName = dialogView.findViewById(R.id.et_name);
                        checkUserNameValid(editName.getText().toString(), new ActionCallback<Result<String>>() {
                            @Override
                            public void onSuccess(Result<String> result) {
                                if (result.getCode() == 0) {
                                    dialog.dismiss();
                                    // This loading dialog is closed in either callback of
                                    // changeName.
                                    LoadingProgressDialog.showLoading(WaitingRoomActivity.this, WaitingRoomActivity.this.getString(R.string.loading), "changeName");
                                    // Renames the user's own participant id as the client
                                    // currently reports it.
                                    ParticipantInfo myInfo = client.getMyInfo();
                                    changeName(myInfo.getId(), editName.getText().toString());
                                } else {
                                    ToastUtil.toast(WaitingRoomActivity.this, result.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(OwtError error) {
                                ToastUtil.toast(WaitingRoomActivity.this, error.errorMessage);
                            }

                        });
                    })
                    .setNoOnclickListener(this.getString(R.string.dialog_cancel), (dialogView, dialog) -> {
                        dialog.dismiss();
                    })
                    .setOnDialogDismissListener(dialog -> {
                        InputMethodUtil.closeInputMethod(WaitingRoomActivity.this);
                    });
        }
        // Pre-fills the current name each time, so a cancelled edit is not shown again.
        renameEditText.setText(client.getMyInfo().getUserName());
        renameDialog.show();
    }

    public void changeName(String participantId, String newName) {
        client.changeName(participantId, newName, new FunCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Both results are posted with runOnUiThread, so dialog and toast work runs on the
                // main thread whatever thread the client uses.
                WaitingRoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingProgressDialog.stopLoading();
                        ToastUtil.toast(WaitingRoomActivity.this, "修改成功");
                    }
                });
            }

            @Override
            public void onFailure(UlinkError error) {
                WaitingRoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingProgressDialog.stopLoading();
                        ToastUtil.toast(WaitingRoomActivity.this, "修改失败");
                    }
                });
            }
        });
    }

    private void checkUserNameValid(String username, ActionCallback<Result<String>> callback) {
        JSONObject jsonObj = new JSONObject();
        try {
            // The name is sent as {"nickName": name}; a JSONException is only printed and the
            // request still goes out.
            jsonObj.put( "nickName", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A POST to the VMS base URL; the body is parsed with Gson into Result<String>.
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/noauth/checkNickName")
                .tag("checkNickName")
                .reqObj(jsonObj)
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor())
                .responseType(new TypeToken<Result<String>>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result<String>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        // HTTP failures become an OwtError, so callers handle a single failure
                        // type.
                        callback.onFailure(new OwtError(errorCode, errorMsg));
                    }

                    @Override
                    public void onSuccess(Result<String> responseInfo) {
                        callback.onSuccess(responseInfo);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // A loading dialog tagged checkNickName covers the request and closes in
                        // onFinish.
                        LoadingProgressDialog.showLoading(WaitingRoomActivity.this, WaitingRoomActivity.this.getString(R.string.loading), "checkNickName");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    @Override
    public void onLiveMessage(LiveMessage message) {
        // The base class handles the message first; then it goes through the conference and
        // recipient checks in receiveChatMessage.
        super.onLiveMessage(message);
        receiveChatMessage(message);
    }

    /**
     * 以下为来自 MeetingCallback 的回调
     */
    @Override
    public void onJoinSuccess() {
        // A fresh join resets the flag so a later removal shows the removed toast.
        leaveByMyself = false;

        EcmClient.instance().notifyJoinConfSuccess();

        //非本人绑定的会议才订阅
        if(!UserUtil.isMyBindingMeeting(confInfo)){
            EcmClient.instance().addConfSubscribe(confInfo.getId());
        }

        // Join callbacks may come off the main thread, so the buttons are enabled on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llChat.setClickable(true);
                llChangeName.setClickable(true);
                llStats.setClickable(true);
            }
        });
    }

    @Override
    public void onJoinFailed(int code, String reason) {
        // Known English reasons are matched ignoring case and shown in the current language; any
        // other reason is shown after a generic "join failed" prefix, for example "join failed: "
        // + "timeout".
        if(ErrorMsg.ERROR_ROOM_FULL.enMsg.equalsIgnoreCase(reason)) {
            ToastUtil.toast(this, ErrorMsg.ERROR_ROOM_FULL.getCurrentLangMsg(this));
        } else if(ErrorMsg.ERROR_ROOM_LOCKED.enMsg.equalsIgnoreCase(reason)) {
            ToastUtil.toast(this, ErrorMsg.ERROR_ROOM_LOCKED.getCurrentLangMsg(this));
        }else if(ErrorMsg.ERROR_EMCU_FULL_LOAD.enMsg.equalsIgnoreCase(reason)) {
            ToastUtil.toast(this, ErrorMsg.ERROR_EMCU_FULL_LOAD.getCurrentLangMsg(this));
        }else if(ErrorMsg.ERROR_EMCU_PREF_DISMATCH.enMsg.equalsIgnoreCase(reason)){
            ToastUtil.toast(this, ErrorMsg.ERROR_EMCU_PREF_DISMATCH.getCurrentLangMsg(this));
        } else {
            ToastUtil.toast(this, this.getString(R.string.join_failed_reason) + reason);
        }
        //加入等候室失败直接返回
        finish();
    }

    @Override
    public void onLeaveRoom(int code, String reason) {
        // Runs for both a self-leave and a removal; only the second shows the "removed from the
        // meeting by the host" toast.
        if (!leaveByMyself) {
            ToastUtil.toast(this, "您已被主持人移除会议");
        }
        EcmClient.instance().notifyLeaveConf();

        //非本人绑定的会议才取消订阅
        if(!UserUtil.isMyBindingMeeting(confInfo)){
            EcmClient.instance().removeConfSubscribe(confInfo.getId());
        }

        // The shared client is released before finishing, since no screen uses it after this.
        MeetingClientManager.releaseClient();
        finish();
    }

    @Override
    public void onParticipantNameChanged(ParticipantInfo participant) {
        // Only an open chat panel needs the new name; buffered messages are not changed.
        if (chatFragment != null) {
            chatFragment.updateParticipantNameInList(participant.getId(), participant.getUserName());
        }
    }

    @Override
    public void onHostChanged(ParticipantInfo participant) {
        // Only a change that makes this user host matters here: the user leaves the waiting state
        // and goes to the meeting.
        if (participant.isSelf()) {
            client.changeUserWaiting(participant.getId(), false, new FunCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Detaches this activity from the client before handing over, so no further
                    // events land on a closing screen.
                    client.setCallback(null);
                    joinRoom();
                }
                @Override
                public void onFailure(UlinkError error) {
                    ToastUtil.toast(WaitingRoomActivity.this, error.errorMessage);
                }
            });
        }
    }

    private void joinRoom(){
        // Reuses this activity's intent, so confid, name, sfu_mode and the extra map all reach the
        // meeting screen.
        Intent intent = getIntent();
        CallMessage callMessage = getIntent().getParcelableExtra("message");
        if (callMessage != null){
            // Replaces the conference info with the client's current copy before it is forwarded.
            callMessage.setConfInfo(client.getConfInfo());
            intent.putExtra("message", callMessage);
        }
        intent.putExtra("come_from_waiting_room", true);
        boolean sfuMode = getIntent().getBooleanExtra("sfu_mode"  ,false);

        // sfu_mode picks SFUMeetingActivity; otherwise ConferenceActivity opens.
        if(sfuMode){
            intent.setClass(WaitingRoomActivity.this, SFUMeetingActivity.class);
        }else {
            intent.setClass(WaitingRoomActivity.this, ConferenceActivity.class);
        }

        startActivity(intent);
        // Finishing removes the waiting room from the back stack once the meeting screen starts.
        finish();
    }

    @Override
    public void onParticipantWaitingChanged(ParticipantInfo participant, boolean isWaiting) {
        // Reacts only when this user is moved out of waiting; it confirms with the server and then
        // opens the meeting with a "moved into the meeting by the host" toast.
        if (participant.isSelf() && !isWaiting) {
            client.changeUserWaiting(participant.getId(), false, new FunCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    ToastUtil.toast(WaitingRoomActivity.this, "您已被主持人移入会议");
                    client.setCallback(null);
                    joinRoom();
                }

                @Override
                public void onFailure(UlinkError error) {
                    ToastUtil.toast(WaitingRoomActivity.this, error.errorMessage);
                }
            });
        }
    }

    /**
     * The remaining callbacks are empty: the waiting room has no media, sharing or participant
     * list to update.
     */
    @Override
    public void onParticipantJoin(ParticipantInfo participant, boolean isWaiting) {
    }

    @Override
    public void onParticipantMute(ParticipantInfo participant, MediaConstraints.TrackKind trackKind, boolean muted) {
    }

    @Override
    public void onMyMediaMute(MediaConstraints.TrackKind trackKind, boolean muted) {
    }

    @Override
    public void onParticipantLeave(ParticipantInfo participant) {
    }

    @Override
    public void onStreamAdd(RemoteStream stream) {
    }

    @Override
    public void onStreamRemove(RemoteStream stream) {
    }

    @Override
    public void onConfTalkEnable(boolean enable) {
    }

    @Override
    public void onRecordEnable(boolean enable) {
    }

    @Override
    public void onSpeakerChanged(ParticipantInfo participant) {
    }

    @Override
    public void onSharingStart(ParticipantInfo participant) {
    }

    @Override
    public void onSharingStop(ParticipantInfo participant) {
    }


    @Override
    public void onScreenSharingStatus(String status, String uri) {
    }

    private void countDownLeave() {
        // Only the first call queues a delayed finish while the flag is still false.
        if (!hasStartCountDownLeave) {
            // finish after 3s
            executor.execute(() -> {
                hasStartCountDownLeave = true;
                // Sleeps on the executor thread, so the UI thread stays responsive during the
                // three seconds.
                SystemClock.sleep(3000L);
                // finish is posted back to the UI thread.
                runOnUiThread(this::finish);
            });
        }
    }
}
