/*
 * Shows the list of people in a meeting and lets the local user invite others and, when they are
 * host, manage each participant. `initData` reads the fragment arguments and starts two server
 * lookups; `initView` then builds the adapter from that state. The hosting activity keeps the list
 * current through the public update methods. Tapping a row stores `selectedParticipant` and opens
 * a reusable bottom sheet whose actions post JSON to the management server or call back into
 * `ConferenceActivity` or `SFUMeetingActivity`, whichever hosts the fragment. The invite sheet
 * copies a link, text or QR image to the clipboard, or opens SMS.
 */
package com.alvoria.phone.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.model.ParticipantInfo;
import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import cm.listener.FunCallback;
import cm.model.UlinkError;
import cm.rtc.FastPermissions;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.ConferenceActivity;
import com.alvoria.phone.activity.SFUMeetingActivity;
import com.alvoria.phone.adapter.ParticipantAdatper;
import com.alvoria.phone.model.ConfInviteModel;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.FileUtil;
import com.alvoria.phone.utils.InputMethodUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import ecm.model.ConfInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.MediaConstraints;
import owt.base.OwtError;

public class JoinedRoomFragment extends BaseFragment implements View.OnClickListener, ParticipantAdatper.OnItemClickListener {

    /**
     * Request code passed to `FastPermissions`; the result callback ignores any other code, so the
     * QR flow only continues for this one.
     */
    private static final int REQUEST_CODE_STORAGE = 0;
    /**
     * Views injected by ButterKnife from `fragment_joined_room`; the two mute-all buttons are
     * shown or hidden by `updateHost`, depending on whether the local user is host.
     */
    @BindView(R.id.rv_participant_list)
    RecyclerView rvParticipantList;
    @BindView(R.id.tv_invite)
    TextView tvInvite;
    @BindView(R.id.tv_all_mute)
    TextView tvAllMute;
    @BindView(R.id.tv_all_unmute)
    TextView tvAllUnMute;
    private static final String TAG = "JoinedRoomFragment";


    /**
     * Participants shown in the list, filled once in `initData` with the non-waiting entries from
     * the arguments and then handed to the adapter; later changes go through the adapter methods.
     */
    private ArrayList<ParticipantInfo> participantList;
    private ParticipantAdatper participantAdatper;

    private BottomDialog inviteDialog;
    private BottomDialog hostDialog;

    /**
     * Room mode flag from the arguments; it controls whether the main-view and roll-call items
     * appear in the host sheet.
     */
    private boolean isMCU;
    private String myUUID = "";
    private boolean enableCallTheRoll;
    private String confId = "";
    /**
     * Conference details from the arguments; used for the invite link, the copied text and the
     * `${confNum}` substitution, and never replaced by `queryConfInfo`.
     */
    ConfInfo confInfo;
    private String host = "";
    /**
     * Cached dial-in help text from `getConfInvite`; while it is null, each `getExternalAccess`
     * call fetches it again, and once set it is reused.
     */
    private String helpContent;
    /**
     * Storage permissions asked for before the QR image is written to public storage.
     */
    private final String[] permissions = new String[]
            {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
    /**
     * Participant last tapped in the list; the host sheet's listener reads this field at click
     * time, so the reused sheet always acts on the current selection rather than on the one it was
     * built for.
     */
    ParticipantInfo selectedParticipant;
    /**
     * Whether the meeting's waiting room is open; it decides if the move-to-waiting-room item is
     * offered and is updated by `updateWaitingRoomStatus`.
     */
    private boolean waitingRoomOpened;


    @Override
    public void initView() {
        // Relies on fields set by `initData` (`participantList`, `myUUID`, `host`, `confInfo`), so
        // it must run after it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvParticipantList.setLayoutManager(layoutManager);

        participantAdatper = new ParticipantAdatper(participantList, myUUID);
        participantAdatper.addOnItemClickListener(this);
        rvParticipantList.setAdapter(participantAdatper);
        // Applies the host from the arguments, so the mute-all buttons and the host marker in the
        // list match the state at join time.
        updateHost(host);
        // Hand-raise state comes only from the argument copy of `confInfo`; without it, no hands
        // are shown until the activity calls `updateHands`.
        if (confInfo != null) {
            updateHands(confInfo.getHands());
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_joined_room;
    }

    @Override
    public void initData() {
        // Reads the join state passed by the activity; with no bundle, every id stays "" and the
        // list starts empty.
        participantList = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            isMCU = bundle.getBoolean("isMCU", false);
            myUUID = bundle.getString("uuid", "");
            confId = bundle.getString("confId", "");
            host = bundle.getString("host", "");
            confInfo = bundle.getParcelable("confInfo");
            waitingRoomOpened = bundle.getBoolean("waitingRoomOpened", false);
            List<ParticipantInfo> infoList = bundle.getParcelableArrayList("participants");
            if (infoList != null) {
                // Participants still in the waiting room are left out. For example, three entries
                // where one has `isWaiting()` true give a list of two.
                for (ParticipantInfo participantInfo : infoList) {
                    if (!participantInfo.isWaiting()) {
                        participantList.add(participantInfo);
                    }
                }
            }
        }
        // Roll call is offered only when this stored preference is true and the room is MCU (see
        // `showHostPowerDialog`).
        enableCallTheRoll = SpfUtils.getBoolean("conf:CallTheRoll", false);
        // Starts the two lookups: conference auth types, which decide the link lines in the copied
        // text, and the dial-in help text. Both use the argument `confId`.
        queryConfInfo(confId);
        getExternalAccess(confId, false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Bottom sheets created earlier are refitted to the new window size; sheets never opened
        // are still null and are skipped.
        if (hostDialog != null) {
            hostDialog.fitWindows();
        }
        if (inviteDialog != null) {
            inviteDialog.fitWindows();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, the join and live auth types are fetched again,
        // so the copied text reflects current server settings.
        if (!hidden) {
            queryConfInfo(confId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the sheets so they do not outlive the fragment, and cancels the lookups that
        // `initData` and `onHiddenChanged` start, by their tags.
        if (inviteDialog != null) {
            inviteDialog.dismiss();
        }
        if (hostDialog != null) {
            hostDialog.dismiss();
        }
        AsyncHttpUtil.cancelTag("queryConfInfo");
        AsyncHttpUtil.cancelTag("getConfInvite");
    }


    @OnClick({R.id.tv_invite, R.id.tv_all_mute, R.id.tv_all_unmute})
    @Override
    public void onClick(View v) {
        // Bound by the `@OnClick` annotation above; the mute-all buttons pass a null target,
        // meaning no single participant, and close the host sheet if it was built.
        switch (v.getId()) {
            case R.id.tv_invite:
                showInviteDialog();
                break;
            case R.id.tv_all_mute:
                muteParticipant(true, null, false);
                if (hostDialog != null) {
                    hostDialog.dismiss();
                }
                break;
            case R.id.tv_all_unmute:
                muteParticipant(false, null, false);
                if (hostDialog != null) {
                    hostDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Fetches the help text once and, when `copy` is true, copies the conference text after the
     * request ends, whether it succeeded or failed. If the text is already cached, it copies at
     * once without a request.
     */
    private void getExternalAccess(String confId, boolean copy) {
        if (helpContent == null) {
            AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/control/getConfInvite/" + confId)
                    .tag("getConfInvite")
                    .responseType(new TypeToken<Result<ConfInviteModel>>() {
                    }.getType())
                    .responseInterceptor(new GsonResponseInterceptor<>())
                    .build().request(new JsonRequestCallable<Result<ConfInviteModel>>() {
                @Override
                public void onSuccess(Result<ConfInviteModel> responseInfo) {
                    // Only a code of 0 with data counts. Otherwise `helpContent` stays null and
                    // the next call fetches it again.
                    if (responseInfo != null && responseInfo.getCode() == 0 && responseInfo.getData() != null) {
                        helpContent = responseInfo.getData().getHelpContent();
                        if (helpContent != null && confInfo != null && confInfo.getConfNum() != null) {
                            // Fills in the meeting number. For example, "dial ${confNum}" with
                            // conf number 123 becomes "dial 123"; if the number is missing, the
                            // placeholder stays as is.
                            helpContent = helpContent.replace("${confNum}", confInfo.getConfNum());
                        }
                    }
                    if (copy) {
                        copyConfText();
                    }
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    if (copy) {
                        copyConfText();
                    }
                }
            });
        } else if (copy) {
            copyConfText();
        }
    }

    /**
     * These methods forward list changes from the hosting activity to the adapter, which owns the
     * displayed rows; they need `initView` to have built the adapter first.
     */
    public void addParticipant(ParticipantInfo info) {
        participantAdatper.addParticipantToList(info);

    }

    /**
     * Returns whatever the adapter removed for the given value, so the caller can use the removed
     * entry.
     */
    public ParticipantInfo removeParticipant(String thisValue) {
        return participantAdatper.removeParticipantFromList(thisValue);
    }

    public void updateParticipantMediaStatus(ParticipantInfo participantInfo, MediaConstraints.TrackKind trackKind) {
        participantAdatper.updateParticipantMediaStatus(participantInfo, trackKind);
    }

    public void updateHost(String hostUuid) {
        // `TextUtils.equals` also treats two nulls as equal. The mute-all buttons are visible only
        // when the local uuid matches the host uuid.
        if (TextUtils.equals(myUUID, hostUuid)) {
            tvAllMute.setVisibility(View.VISIBLE);
            tvAllUnMute.setVisibility(View.VISIBLE);
        } else {
            tvAllMute.setVisibility(View.GONE);
            tvAllUnMute.setVisibility(View.GONE);
        }
        participantAdatper.updateHost(hostUuid);
    }

    public void updateSpeaker(String speaker) {
        participantAdatper.updateSpeaker(speaker);
    }

    public void updateHands(ArrayList<String> handUuids) {
        // A null list is ignored, so the current hand state stays as it is.
        if (handUuids != null) {
            participantAdatper.updateHands(handUuids);
        }
    }

    public void updateSharing(String shareUuid, boolean isMaste) {
        participantAdatper.updateSharing(shareUuid, isMaste);
    }

    public void updateCallTheRoll(String uuid) {
        participantAdatper.updateCallTheRoll(uuid);
    }

    public void updateParticipantName(String participantUuid, String name) {
        participantAdatper.updateName(participantUuid, name);
    }

    public void updateParticipantConnectionState(String participantUuid, boolean isConnected) {
        participantAdatper.updateConnectionState(participantUuid, isConnected);
    }

    /**
     * Flags that decide whether the join link and live link lines go into the copied text;
     * `queryConfInfo` sets both from the server's auth types.
     */
    private boolean showJoinMeeting = true;
    private boolean showJoinLive = false;

    /**
     * The sheet and its listener are built once and reused; each item dismisses the sheet itself
     * before acting.
     */
    private void showInviteDialog() {
        if (inviteDialog == null) {
            inviteDialog = new BottomDialog(mActivity, R.layout.dialog_invite_method);
            inviteDialog.setOnItemClickListener((view, itemData) -> {
                switch (view.getId()) {
                    case R.id.tv_sms_invite: {
                        if (inviteDialog != null) {
                            inviteDialog.dismiss();
                        }
                        try {
                            // Opens the messaging app with the join link prefilled as the message
                            // body; an empty link stops with a toast, and any failure to start the
                            // app is caught and shown as a toast.
                            String inviteUrl = confInfo.getEmeeing_joinurl();
                            if (TextUtils.isEmpty(inviteUrl)) {
                                ToastUtil.toast(mActivity, getStringSafe(R.string.link_empty));
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.putExtra("sms_body", getStringSafe(R.string.meeting_link) + inviteUrl);
                            intent.setType("vnd.android-dir/mms-sms");
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.toast(mActivity, getStringSafe(R.string.open_sms_failed));
                        }
                    }
                    break;
                    case R.id.tv_copy_url: {
                        if (inviteDialog != null) {
                            inviteDialog.dismiss();
                        }
                        // Copies only the bare join link; a missing `confInfo` or an empty link
                        // gives the link-empty toast instead.
                        String inviteUrl = confInfo != null ? confInfo.getEmeeing_joinurl() : null;
                        if (TextUtils.isEmpty(inviteUrl)) {
                            ToastUtil.toast(mActivity, getStringSafe(R.string.link_empty));
                            return;
                        }
                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(getStringSafe(R.string.meeting_link), inviteUrl);
                        clipboard.setPrimaryClip(clip);
                        ToastUtil.toast(mActivity, getStringSafe(R.string.copied_to_clipboard));
                    }
                    break;
                    case R.id.tv_copy_arcode: {
                        if (inviteDialog != null) {
                            inviteDialog.dismiss();
                        }
                        // Asks for storage permissions first; on grant, the QR image is built,
                        // saved and its URI copied. On denial, nothing further happens.
                        FastPermissions request = new FastPermissions(JoinedRoomFragment.this)
                                .need(permissions)//需要申请的权限数组
                                .showDialog(true);
                        request.subscribe(new FastPermissions.Subscribe() {
                            @Override
                            public void onResult(int requestCode, boolean result, String[] unGranteds) {
                                if (requestCode == REQUEST_CODE_STORAGE) {
                                    if (result) {
                                        Bitmap bitmap = null;
                                        try {
                                            BarcodeEncoder encoder = new BarcodeEncoder();
                                            String inviteUrl = confInfo.getEmeeing_joinurl();
                                            if (TextUtils.isEmpty(inviteUrl)) {
                                                ToastUtil.toast(mActivity, getStringSafe(R.string.link_empty));
                                                return;
                                            }
                                            // Encodes the join link as a 400×400 pixel QR code; an
                                            // encoding error ends the flow with a toast, before
                                            // anything is written.
                                            bitmap = encoder.encodeBitmap(inviteUrl, BarcodeFormat.QR_CODE, 400, 400);
                                        } catch (Exception e) {
                                            ToastUtil.toast(mActivity, getStringSafe(R.string.generate_qrcode_failed));
                                            return;
                                        }
                                        // The file name carries a timestamp in
                                        // "yyyy-MM-dd_HH.mm.ss" form under Documents/ulink/ of
                                        // public storage, so each copy writes a new file rather
                                        // than overwriting an older one.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.CHINA);
                                        String currentDate = sdf.format(new Date());
                                        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/ulink/";
                                        String imagePath = path + "ulink-qrcode-" + currentDate + ".jpg";
                                        // The clipboard gets the image only if the save reports
                                        // success, because `copyImage2Clipboard` points at the
                                        // file on disk.
                                        boolean saveSuccess = FileUtil.saveBitmap(mActivity, bitmap, imagePath);
                                        if (saveSuccess) {
                                            copyImage2Clipboard(imagePath);
                                        } else {
                                            ToastUtil.toast(mActivity, getStringSafe(R.string.qrcode_save_failed));
                                        }
                                    }
                                }
                            }
                        }).request(REQUEST_CODE_STORAGE);
                    }
                    break;
                    case R.id.tv_copy_text: {
                        if (confInfo == null) {
                            ToastUtil.toast(mActivity, "会议信息为空");
                        } else {
                            // Uses the id from `confInfo`, not the `confId` field; the copy itself
                            // happens later in the request callback, after the sheet has already
                            // been dismissed here.
                            getExternalAccess(confInfo.getId(), true);
                        }
                        if (inviteDialog != null) {
                            inviteDialog.dismiss();
                        }
                    }
                    break;
                    case R.id.tv_invite_cancel:
                        if (inviteDialog != null) {
                            inviteDialog.dismiss();
                        }
                        break;
                }

            });

        }
        inviteDialog.show();
    }

    /**
     * The authority built from the package name plus ".fileProvider" must match a FileProvider
     * declared by the app, or `getUriForFile` throws.
     */
    final void copyImage2Clipboard(String path) {
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the saved file's content URI, not the image data; the provider lets
        // the app that pastes it read the file.
        Uri imageUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileProvider", new File(path));
        ClipData clip = ClipData.newUri(mActivity.getContentResolver(), "URI", imageUri); // copy to clipboard
        clipboard.setPrimaryClip(clip); // copy to clipboard
        ToastUtil.toast(mActivity, getString(R.string.copy_qrcode_to_clipboard));
    }

    /**
     * Builds one line per field with a full-width colon and copies the whole text as plain text.
     * It reads `confInfo` directly, so it needs conference details to be present.
     */
    private void copyConfText() {
        StringBuilder builder = new StringBuilder();
        builder.append(getStringSafe(R.string.meeting_title)).append("：").append(confInfo.getDescription()).append("\n");
        builder.append(getStringSafe(R.string.meeting_start_time)).append("：").append(TimeUtil.unixTimestamp2BeijingTime(confInfo.getStartTime(), "yyyy-MM-dd HH:mm")).append("\n");
        builder.append(getStringSafe(R.string.meeting_end_time)).append("：").append(TimeUtil.unixTimestamp2BeijingTime(confInfo.getEndTime(), "yyyy-MM-dd HH:mm")).append("\n");
        // The account line is left out when the "auto_cloud_room" preference is true.
        if (!SpfUtils.getBoolean("auto_cloud_room", false)) {
            builder.append(getStringSafe(R.string.participant_account)).append("：").append(confInfo.getCloudRoomName()).append("\n");
        }
        builder.append(getStringSafe(R.string.meeting_number)).append("：").append(confInfo.getConfNum()).append("\n");
        // An empty PIN prints the no-password text instead of a blank.
        builder.append(getStringSafe(R.string.meeting_password)).append("：").append(TextUtils.isEmpty(confInfo.getPin()) ? getStringSafe(R.string.no_password) : confInfo.getPin()).append("\n");
        if (!TextUtils.isEmpty(helpContent)) {
            builder.append(getStringSafe(R.string.external_call)).append(helpContent).append("\n");
        }
        // The join link line appears only while `showJoinMeeting` is true (join auth type 1, or
        // the default before `queryConfInfo` answers). The live line needs both `showJoinLive` and
        // a live conference.
        if (showJoinMeeting) {
            builder.append(getStringSafe(R.string.meeting_url)).append(TextUtils.isEmpty(confInfo.getEmeeing_joinurl()) ? getStringSafe(R.string.nothing) : confInfo.getEmeeing_joinurl()).append("\n");
        }
        if (showJoinLive && confInfo.isLive()) {
            builder.append(getStringSafe(R.string.live_url)).append(TextUtils.isEmpty(confInfo.getLiveUrl()) ? getStringSafe(R.string.nothing) : confInfo.getLiveUrl()).append("\n");
        }

        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getStringSafe(R.string.meeting_link), builder.toString());
        clipboard.setPrimaryClip(clip);
        ToastUtil.toast(mActivity, getStringSafe(R.string.copy_text_to_clipboard));
    }

    /**
     * Confirms before handing host to the selected participant; the server is told by terminal
     * name (`hostUuid`), not by participant id.
     */
    private void showSetHostDialog() {
        if (selectedParticipant == null) {
            return;
        }
        String name = selectedParticipant.getUserName();
        NormalDialog normalDialog = new NormalDialog(mActivity);
        normalDialog.setTitle(getStringSafe(R.string.prompt)).setContent(getStringSafe(R.string.confirm_set_host).replace("{name}", name)).setYesOnclickListener(getStringSafe(R.string.dialog_confirm), (view, dialog) -> {
            dialog.dismiss();
            JSONObject body = new JSONObject();
            try {
                body.put("hostUuid", selectedParticipant.getTerminalName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            execPostRequest(Config.getVmsUrl() + "/admin/api/v2/control/" + confId + "/setHost", body.toString());
        }).setNoOnclickListener(getStringSafe(R.string.dialog_cancel), (view, dialog) -> dialog.cancel()).show();
    }

    /**
     * Works out which host actions fit the selected participant and their current state, then
     * shows the shared sheet. The flags are read before the sheet is built, and only the labels
     * and visibility use them.
     */
    private void showHostPowerDialog() {
        // true when the participant is muted, so the item offers "unmute"
        boolean audio = selectedParticipant.getAudio();
        // Inverts the audio flag for the label. For example, `getAudio()` false makes `audio`
        // true, so the item reads "unmute"; `getAudio()` true makes it read "mute".
        if (audio) {
            audio = false;
        } else {
            audio = true;
        }
        boolean isHost = selectedParticipant.getHost();
        boolean isSpeaker = selectedParticipant.getSpeaker();
        boolean hands = selectedParticipant.getHands();
        boolean callTheRoll = selectedParticipant.isCallTheRoll();
        if (hostDialog == null) {
            hostDialog = new BottomDialog(mActivity, R.layout.dialog_host_power);
            hostDialog.setOnItemClickListener((view, itemData) -> {
                switch (view.getId()) {
                    case R.id.tv_set_host:
                        showSetHostDialog();
                        break;
                    case R.id.tv_set_audio:
                        // Passes the participant's current `getAudio()` as the mute flag, so the
                        // action is the opposite of the participant's state. The sip role is
                        // forwarded because `ConferenceActivity` handles sip users separately.
                        muteParticipant(selectedParticipant.getAudio(), selectedParticipant.getId(), TextUtils.equals("sip", selectedParticipant.getRole()));
                        break;
                    case R.id.tv_remove_participant:
                        // Removal goes through whichever activity hosts the fragment; only the SFU
                        // path shows a loading dialog and reports errors, stopping the dialog on
                        // the UI thread in both outcomes.
                        if (mActivity instanceof ConferenceActivity) {
                            ((ConferenceActivity) mActivity).removeParticipantInRoom(selectedParticipant.getId(), selectedParticipant.getTerminalName());
                        } else if (mActivity instanceof SFUMeetingActivity) {
                            String thisValue = selectedParticipant.getId();
                            LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading));
                            ((SFUMeetingActivity) mActivity).removeParticipant(thisValue, new FunCallback<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    runOnUiThread(LoadingProgressDialog::stopLoading);
                                }

                                @Override
                                public void onFailure(UlinkError ulinkError) {
                                    runOnUiThread(() -> {
                                        LoadingProgressDialog.stopLoading();
                                        ToastUtil.toast(mActivity, ulinkError.errorMessage);
                                    });
                                }
                            });
                        }
                        break;
                    case R.id.tv_hands_down:
                        // Lowers the participant's raised hand by posting `active` false for their
                        // terminal name.
                        String url = Config.getVmsUrl() + "/admin/api/v2/control/" + confId + "/setHander";
                        JSONObject body = new JSONObject();
                        try {
                            body.put("handerUuid", selectedParticipant.getTerminalName());
                            body.put("active", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        execPostRequest(url, body.toString());
                        break;
                    case R.id.tv_set_active:
                        // Toggles the main view: `active` is the opposite of the current speaker
                        // flag, so a participant who is speaker gets unset.
                        String url2 = Config.getVmsUrl() + "/admin/api/v2/control/" + confId + "/setSpeaker";
                        JSONObject body2 = new JSONObject();
                        try {
                            body2.put("uuid", selectedParticipant.getTerminalName());
                            body2.put("participantId", selectedParticipant.getId());
                            body2.put("active", !selectedParticipant.getSpeaker());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        execPostRequest(url2, body2.toString());
                        break;
                    case R.id.tv_call_the_roll:
                        // Toggles roll call for one participant, sending their participant id in a
                        // one-element `uuids` array.
                        String url3 = Config.getVmsUrl() + "/admin/conf/callTheRoll/" + confId;
                        JSONObject body3 = new JSONObject();
                        try {
                            body3.put("active", !selectedParticipant.isCallTheRoll());
                            JSONArray array = new JSONArray();
                            array.put(selectedParticipant.getId());
                            body3.put("uuids", array);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        execPostRequest(url3, body3.toString());
                        break;
                    case R.id.tv_rename_participant:
                        showRenameDialog();
                        break;
                    case R.id.tv_move_waiting_room:
                        // After confirmation, sends the participant a `changeWaiting` message with
                        // `waiting` true through the hosting activity's messaging channel. A send
                        // failure only raises a toast.
                        new NormalDialog(mActivity)
                                .setTitle(String.format("确认将%s移入等候室？", selectedParticipant.getUserName())).setContent("移入等候室后，将暂停音视频通话功能。").setYesOnclickListener("确认", new NormalDialog.onYesOnclickListener() {
                                    @Override
                                    public void onYesClick(View view, Dialog dialog) {
                                        JSONObject data = new JSONObject();
                                        JSONObject sdp = new JSONObject();
                                        try {
                                            data.put("event", "changeWaiting");
                                            sdp.put("waiting", true);
                                            data.put("data", sdp);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (mActivity instanceof ConferenceActivity) {
                                            ((ConferenceActivity) mActivity).sendMessage(selectedParticipant.getId(), data.toString(), new ActionCallback<Void>() {
                                                @Override
                                                public void onSuccess(Void result) {
                                                }

                                                @Override
                                                public void onFailure(OwtError error) {
                                                    ToastUtil.toast(mActivity, error.errorMessage);
                                                }
                                            });
                                        } else if (mActivity instanceof SFUMeetingActivity) {
                                            ((SFUMeetingActivity) mActivity).sendMessage(selectedParticipant.getId(), data.toString(), new FunCallback<Void>() {
                                                @Override
                                                public void onSuccess(Void data) {

                                                }

                                                @Override
                                                public void onFailure(UlinkError ulinkError) {
                                                    ToastUtil.toast(mActivity, ulinkError.errorMessage);
                                                }
                                            });
                                        }
                                        dialog.dismiss();
                                    }
                                }).setNoOnclickListener("取消", new NormalDialog.onNoOnclickListener() {
                            @Override
                            public void onNoClick(View view, Dialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                        break;
                }
                // Runs after any item, so the sheet closes while a follow-up dialog (set host,
                // rename, waiting room) opens on its own.
                if (hostDialog != null) {
                    hostDialog.dismiss();
                }
            });
        }

        // The local host tapping their own row gets none of the per-participant actions, only the
        // main-view item.
        if (isHost && TextUtils.equals(myUUID, selectedParticipant.getTerminalName())) {
            hostDialog.showItem(R.id.tv_set_active, true);
            hostDialog.showItem(R.id.tv_set_host, false);
            hostDialog.showItem(R.id.tv_set_audio, false);
            hostDialog.showItem(R.id.tv_remove_participant, false);
            hostDialog.showItem(R.id.tv_hands_down, false);
            hostDialog.showItem(R.id.tv_move_waiting_room, false);
            hostDialog.showItem(R.id.tv_call_the_roll, false);

        } else {
            boolean sipUser = isSipUser(selectedParticipant);
            boolean terminalUser = isTerminalUser(selectedParticipant);
            // Sip and terminal participants cannot become host, and are not offered hand-down or
            // the waiting room; they can still be muted and removed.
            if (sipUser || terminalUser) {
                hostDialog.showItem(R.id.tv_set_host, false);
                hostDialog.showItem(R.id.tv_set_audio, true);
                hostDialog.showItem(R.id.tv_remove_participant, true);
                hostDialog.changeItemText(R.id.tv_set_audio, audio ? R.string.set_unmute : R.string.set_mute);
                hostDialog.showItem(R.id.tv_hands_down, false);
                hostDialog.showItem(R.id.tv_move_waiting_room, false);
                hostDialog.changeItemText(R.id.tv_call_the_roll, !callTheRoll ? R.string.call_the_roll : R.string.cancel_roll_call);

                // Roll call is visible only when the room is MCU and the preference
                // `enableCallTheRoll` is on; any other combination hides it.
                hostDialog.showItem(R.id.tv_call_the_roll, !isMCU ? false : enableCallTheRoll ? true : false);
            } else {
                hostDialog.showItem(R.id.tv_set_host, true);
                hostDialog.showItem(R.id.tv_set_audio, true);
                hostDialog.showItem(R.id.tv_remove_participant, true);
                hostDialog.changeItemText(R.id.tv_set_audio, audio ? R.string.set_unmute : R.string.set_mute);
                // Hand-down shows only when that participant has a hand raised, and the
                // waiting-room move only while the room's waiting room is open.
                hostDialog.showItem(R.id.tv_hands_down, hands);
                hostDialog.showItem(R.id.tv_move_waiting_room, waitingRoomOpened);
                hostDialog.changeItemText(R.id.tv_call_the_roll, !callTheRoll ? R.string.call_the_roll : R.string.cancel_roll_call);
                hostDialog.showItem(R.id.tv_call_the_roll, !isMCU ? false : enableCallTheRoll ? true : false);
            }
        }

        // Applied after both branches, so the main-view item is visible exactly when the room is
        // MCU, overriding the `true` set in the self-host branch. Its label follows the current
        // speaker flag.
        hostDialog.showItem(R.id.tv_set_active, isMCU);
        hostDialog.changeItemText(R.id.tv_set_active, isSpeaker ? R.string.unset_main_view : R.string.set_main_view);

        hostDialog.show();
    }

    private boolean isSipUser(ParticipantInfo participantInfo) {
        String role = participantInfo.getRole();
        return TextUtils.equals("sip", role);
    }

    private boolean isTerminalUser(ParticipantInfo participantInfo) {
        String platform = participantInfo.getPlatform();
        // "R-TERMINAL" is matched ignoring case but "W-TERMINAL" is not. For example, "r-terminal"
        // counts as a terminal and "w-terminal" does not.
        return "R-TERMINAL".equalsIgnoreCase(platform) || "W-TERMINAL".equals(platform);
    }

    /**
     * A null `targetId` comes from the mute-all buttons. `ConferenceActivity` is called directly
     * and any exception becomes a toast; `SFUMeetingActivity` works asynchronously with a loading
     * dialog closed on the UI thread.
     */
    private void muteParticipant(boolean audioMute, String targetId, boolean sipUser) {
        if (mActivity instanceof ConferenceActivity) {
            try {
                ((ConferenceActivity) mActivity).muteParticipant(audioMute, targetId, sipUser);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.toast(mActivity, e.getLocalizedMessage());
            }
        } else if (mActivity instanceof SFUMeetingActivity) {
            LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading));
            ((SFUMeetingActivity) mActivity).sendMuteMessage(audioMute, targetId, new FunCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    runOnUiThread(LoadingProgressDialog::stopLoading);
                }

                @Override
                public void onFailure(UlinkError ulinkError) {
                    runOnUiThread(() -> {
                        LoadingProgressDialog.stopLoading();
                        ToastUtil.toast(mActivity, ulinkError.errorMessage);
                    });
                }
            });
        }
    }

    @Override
    public void OnItemClick(View view, ParticipantInfo info) {
        // Stores the tap before showing the sheet, because the sheet's actions read
        // `selectedParticipant`; a null row only gives a toast.
        selectedParticipant = info;
        if (info != null) {
            showHostPowerDialog();
        } else {
            ToastUtil.toast(mActivity, "选中用户为空");
        }
    }

    /**
     * Posts a JSON management command with the stored token. Callbacks run on the main thread and
     * the loading dialog spans start to finish. A reply with a code other than 0 shows its
     * message; a transport failure shows the error text.
     */
    private void execPostRequest(String url, String reqJson) {
        AsyncHttpUtil.postJson().url(url)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("execPostRequest")
                .mainThread(true)
                .reqObj(reqJson)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result>() {
                    @Override
                    public void onSuccess(Result responseInfo) {
                        if (responseInfo.getCode() != 0) {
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
                        LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading), "execPostRequest");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }


    /**
     * Prefills the current name; on confirm, the new name is checked by the server first, and only
     * on code 0 does the dialog close and the rename go to the activity. Closing the dialog in any
     * way hides the keyboard.
     */
    private void showRenameDialog() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_rename, null);
        EditText editText = view.findViewById(R.id.et_name);
        if (selectedParticipant != null) {
            editText.setText(selectedParticipant.getUserName());
        }
        NormalDialog normalDialog = new NormalDialog(mActivity);
        normalDialog.setTitle(getStringSafe(R.string.rename_participant))
                .setContent(view)
                .setYesOnclickListener(getStringSafe(R.string.dialog_finish), (view1, dialog) -> {
                    // Looks up the field again at click time, and the name is read again when the
                    // check succeeds, so any edit made during the check is what gets sent.
                    EditText edt = view1.findViewById(R.id.et_name);
                    if (selectedParticipant != null) {
                        checkUserNameValid(edt.getText().toString(), new ActionCallback<Result<String>>() {
                            @Override
                            public void onSuccess(Result<String> result) {
                                if (result.getCode() == 0) {
                                    dialog.dismiss();
                                    changeName(selectedParticipant.getId(), edt.getText().toString());
                                } else {
                                    ToastUtil.toast(mActivity, result.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(OwtError error) {
                                ToastUtil.toast(mActivity, error.errorMessage);
                            }
                        });
                    }
                })
                .setNoOnclickListener(getStringSafe(R.string.dialog_cancel), (view12, dialog) -> dialog.dismiss())
                .setOnDialogDismissListener(dialog -> InputMethodUtil.closeInputMethod(mActivity))
                .show();

    }

    /**
     * Wraps the nickname check so the caller gets an `ActionCallback`: a transport failure becomes
     * an `OwtError` with the same code and message, and any reply, valid or not, is passed through
     * for the caller to check.
     */
    private void checkUserNameValid(String userName, ActionCallback<Result<String>> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("nickName", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/noauth/checkNickName")
                .tag("checkNickName").reqObj(body).mainThread(true).responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result<String>>() {
                }.getType())
                .build().request(new JsonRequestCallable<Result<String>>() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                callback.onFailure(new OwtError(errorCode, errorMsg));
            }

            @Override
            public void onSuccess(Result<String> responseInfo) {
                callback.onSuccess(responseInfo);
            }

            @Override
            public void onStart() {
                super.onStart();
                LoadingProgressDialog.showLoading(mActivity, getString(R.string.loading), "checkNickName");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                LoadingProgressDialog.stopLoading();
            }
        });
    }

    /**
     * Sends the rename to whichever activity hosts the fragment; with any other host activity,
     * nothing happens.
     */
    final void changeName(String id, String newName) {
        if (mActivity instanceof ConferenceActivity) {
            ((ConferenceActivity) mActivity).changeName(id, newName);
        } else if (mActivity instanceof SFUMeetingActivity) {
            ((SFUMeetingActivity) mActivity).changeName(id, newName);
        }
    }

    /**
     * Returns 0 before `initView` has created the adapter, so callers can ask at any time.
     */
    public int getParticipantCount() {
        return participantAdatper != null ? participantAdatper.getItemCount() : 0;
    }

    public void updateWaitingRoomStatus(boolean isOpen) {
        // The stored flag applies the next time the host sheet is set up; if the sheet is open
        // now, the item is updated at once.
        this.waitingRoomOpened = isOpen;
        if (hostDialog != null && hostDialog.isShowing())
            hostDialog.showItem(R.id.tv_move_waiting_room, isOpen);
    }

    /**
     * Only the two auth types are taken from the reply; `confInfo` is not replaced, and a failure
     * leaves both flags as they were.
     */
    private void queryConfInfo(String id) {
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/conference/getConferenceInfo/" + id)
                .tag("queryConfInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .responseType(new TypeToken<Result<ConfInfo>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<ConfInfo>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                    }

                    @Override
                    public void onSuccess(Result<ConfInfo> responseInfo) {
                        if (responseInfo.getCode() == 0 && responseInfo.getData() != null) {
                            ConfInfo info = responseInfo.getData();
                            // A value of 1 turns the line on and any other value turns it off. For
                            // example, join auth type 1 puts the meeting link into the copied
                            // text, and 2 leaves it out.
                            showJoinMeeting = info.getJoinConfAuthType() == 1;
                            showJoinLive = info.getJoinLiveAuthType() == 1;
                        }
                    }
                });
    }
}
