package com.alvoria.phone.activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import api.HumanSegVideoProcessor;
import api.MeetingClientManager;
import api.model.ConferenceRes;
import api.model.ParticipantInfo;
import api.model.Result;
import bo.uvc.h264.VideoMixer;
import bo.uvc.h264.VideoText;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.ChatFragment;
import com.alvoria.phone.fragment.ParticipantsFragment;
import com.alvoria.phone.fragment.VideoFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.MeetingBackgroundModel;
import com.alvoria.phone.model.VideoChatType;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.DensityUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NotifyUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.NormalDialog;
import com.alvoria.phone.view.popupmessageview.PopupMessage;
import com.alvoria.phone.view.popupmessageview.PopupMessageType;
import com.alvoria.phone.view.popupmessageview.PopupMessageView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;
import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.YuvHandler;
import owt.base.LocalStream;
import owt.base.MediaConstraints;
import owt.base.Stream;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;
import owt.conference.Publication;
import owt.conference.RemoteStream;
import owt.conference.Subscription;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity for one MCU conference. It observes the conference client, its own subscriptions and
 * the participants. It turns signalling messages into changes to local publishing and to the
 * participant and chat lists, and it also receives YUV frames.
 */
@BindEventBus
public class ConferenceActivity extends BaseActivity implements ConferenceClient.ConferenceClientObserver, View.OnClickListener, VideoFragment.VideoFragmentListener,
        EasyPermissions.PermissionCallbacks, Subscription.SubscriptionObserver, YuvHandler {
    private ConferenceClient client;
    private ConferenceInfo conferenceInfo;
    private boolean audioMute;
    private boolean videoMute;
    private boolean connected;
    private boolean noMedia;
    private boolean imHost;
    private LocalStream localStream;
    private boolean networkChanged;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private VideoFragment videoFragment;
    private boolean enableUsernameWatermark;

    private ParticipantsFragment participantsFragment;
    private ChatFragment chatFragment;

    @BindView(R.id.ll_cam_switch)
    LinearLayout llCamSwitch;
    @BindView(R.id.ll_mic_switch)
    LinearLayout llMicSwitch;
    @BindView(R.id.ll_onlooker)
    LinearLayout llOnlooker;
    @BindView(R.id.include_conference_header)
    ConstraintLayout llConferenceHeader;
    Chronometer chroTime;

    private Timer statsTimer;
    private Timer peerconnectionErrorCheckTimer;

    private VideoMixer videoMixer;

    private BottomDialog moreDialog;
    private NormalDialog leaveDialog;
    private NormalDialog reJoinDialog;
    private NormalDialog renameDialog;
    private PopupMessageView popupMessageView;
    private Timer toastTimer;
    String myDisplayName;
    private CallMessage callMessage;
    private ConfInfo confInfo;
    Publication screenPublication;
    private Publication publication;
    private HumanSegVideoProcessor mVideoProcessor;
    private boolean waiting;
    private boolean terminalReset;
    private String confId;
    private String myUUID;

    private final List<String> disconnectedParticipants;
    private boolean reconnecting;
    private NotifyUtil notifyUtil;
    private final ExecutorService executor;

    /**
     * Keeps the participant list in line with a remote stream's media. When the stream ends, audio
     * and video are both shown off. After an update, each counts as on only when its status is
     * "active".
     */
    private void subscribeNormalStreamInternal(RemoteStream remoteStream) {
        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {
                LogUtil.d("streamobserver", remoteStream.id() + " onEnded");
                if (participantsFragment != null) {
                    ParticipantInfo p = new ParticipantInfo();
                    p.setId(remoteStream.origin());
                    p.setVideo(false);
                    p.setAudio(false);
                    participantsFragment.updateParticipantMediaStatus(p, MediaConstraints.TrackKind.AUDIO_AND_VIDEO);
                }
            }

            @Override
            public void onUpdated() {
                LogUtil.d("streamobserver", remoteStream.id() + " updated");
                if (participantsFragment != null) {
                    ParticipantInfo p = new ParticipantInfo();
                    p.setId(remoteStream.origin());
                    p.setVideo("active".equals(remoteStream.videoStatus));
                    p.setAudio("active".equals(remoteStream.audioStatus));
                    participantsFragment.updateParticipantMediaStatus(p, MediaConstraints.TrackKind.AUDIO_AND_VIDEO);
                }
            }
        });
    }

    /**
     * A stream counts as screen sharing if either check matches.
     */
    private boolean isScreenSharingStream(RemoteStream remoteStream) {
        return isUlinkScreenSharingStream(remoteStream) || isSipScreenSharingStream(remoteStream);
    }

    private boolean isUlinkScreenSharingStream(RemoteStream remoteStream) {
        if (remoteStream != null) {
            Stream.StreamSourceInfo streamSourceInfo = remoteStream.getStreamSourceInfo();
            // A stream counts as a screen cast if either its source info or its "type" attribute
            // says so.
            if (streamSourceInfo.videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST) {
                return true;
            }
            if (remoteStream.getAttributes() != null && "screen-cast".equals(remoteStream.getAttributes().get("type"))) {
                return true;
            }
        }
        return false;
    }

    private boolean isSipScreenSharingStream(RemoteStream remoteStream) {
        // A SIP slide stream can only be recognised by "slide" in its id.
        return remoteStream != null && remoteStream.id().contains("slide");
    }

    private void addMediaStreamObserver(RemoteStream remoteStream) {
        // Only this client's own stream gets the republish observer. Streams from others, or a
        // stream seen before self is known, are skipped.
        if (conferenceInfo.self() == null) {
            return;
        }
        if (!remoteStream.origin().equals(conferenceInfo.self().id)) {
            return;
        }
        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {
                // Only republish when local video was supposed to be live
                if (videoMute || noMedia) {
                    return;
                }
                ToastUtil.toast(ConferenceActivity.this, "\u5a92\u4f53\u6d41\u79fb\u9664");
                // The republish after the stream ends runs on the UI thread: unpublish first, then
                // publish.
                runOnUiThread(() -> {
                    unpublish();
                    publish();
                });
            }

            @Override
            public void onUpdated() {}
        });
    }

    @Override
    public void onParticipantJoined(Participant participant) {
        // Monitors are ignored completely. They get no leave observer and no list entry.
        if ("monitor".equals(participant.role)) {
            return;
        }
        participant.addObserver(new Participant.ParticipantObserver() {
            @Override
            public void onLeft() {
                ParticipantInfo info = ParticipantInfo.wrapParticipant(participant);
                if (participantsFragment != null) {
                    participantsFragment.removeParticipant(info.getId());
                }
                if (chatFragment != null) {
                    chatFragment.removeParticipantFromList(info.getId());
                }
            }
        });
        // A new participant is listed with all media off. The stream observers update this later.
        ParticipantInfo pInfo = ParticipantInfo.wrapParticipant(participant);
        pInfo.setVideo(false);
        pInfo.setAudio(false);
        pInfo.setSharing(false);
        if (participantsFragment != null) {
            participantsFragment.addParticipant(pInfo);
        }
        // SIP participants appear in the participant list but not in the chat list, and they
        // produce no host popup.
        if ("sip".equals(participant.role)) {
            return;
        }
        if (chatFragment != null) {
            chatFragment.addParticipantToList(pInfo);
        }
        // Only the host is notified about joining participants
        if (TextUtils.equals(confInfo.getHostMail(), myUUID)) {
            if (popupMessageView == null) {
                // The popup is created once, anchored to the header and capped at 70% of the
                // screen height. For example, a 2000 px screen gives 1400 px.
                popupMessageView = new PopupMessageView(ConferenceActivity.this).setLocation(llConferenceHeader, 50, 50, ViewGroup.LayoutParams.WRAP_CONTENT, (int) (DensityUtil.getScreenHeightPixels(ConferenceActivity.this) * 0.7));
            }
            PopupMessageType messageType;
            String messageData;
            if (pInfo.isWaiting()) {
                messageType = PopupMessageType.WAITING_ROOM;
                messageData = String.format("%s\u8fdb\u5165\u4f1a\u8bae\u7b49\u5019\u5ba4", pInfo.getUserName());
            } else {
                messageType = PopupMessageType.JOINED_ROOM;
                messageData = String.format("%s\u52a0\u5165\u4e86\u4f1a\u8bae", pInfo.getUserName());
            }
            popupMessageView.popupMessage(new PopupMessage(messageType, messageData));
        }

    }

    @Override
    public void onMessageReceived(String message, String from, String to) {
        LogUtil.d("ConferenceActivity", "onMessageReceived: msg: " + message + ", from: " + from + ", to=" + to);
        JSONObject jsonObject;
        String event;
        try {
            // A message that is not JSON is dropped. A message with no event field gives an empty
            // string and matches no case.
            jsonObject = new JSONObject(message);
            event = jsonObject.optString("event");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        switch (event) {
            case "allMute":
                // The mute takes effect only on a live publication while connected. Otherwise the
                // command is ignored.
                if (allowChangeMedia(from) && localStream != null && publication != null && connected) {
                    updateMediaUI(llMicSwitch, true, false, false);
                    publication.mute(MediaConstraints.TrackKind.AUDIO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, true);
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u7981\u9ea6", from);
                }
                break;
            case "allUnMute":
                if (allowChangeMedia(from) && localStream != null && publication != null && connected) {
                    updateMediaUI(llMicSwitch, false, true, false);
                    updateMediaUI(llOnlooker, false, true, false);
                    publication.unmute(MediaConstraints.TrackKind.AUDIO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, false);
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u5f00\u9ea6", from);
                } else if (allowChangeMedia(from)) {
                    // Not publishing yet: republish with audio only
                    audioMute = false;
                    videoMute = true;
                    noMedia = false;
                    rePublish();
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u5f00\u9ea6", from);
                }
                break;
            case "allCameraOff":
                if (allowChangeMedia(from) && localStream != null && publication != null && connected) {
                    updateMediaUI(llCamSwitch, true, false, false);
                    publication.mute(MediaConstraints.TrackKind.VIDEO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, true);
                    releaseCamera(true);
                    hideLocalRenderer(true);
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u5173\u95ed\u6444\u50cf\u5934", from);
                }
                break;
            case "allCameraOn":
                if (allowChangeMedia(from) && localStream != null && publication != null && connected) {
                    updateMediaUI(llCamSwitch, false, true, false);
                    updateMediaUI(llOnlooker, false, true, false);
                    publication.unmute(MediaConstraints.TrackKind.VIDEO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, false);
                    releaseCamera(false);
                    hideLocalRenderer(false);
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u6253\u5f00\u6444\u50cf\u5934", from);
                } else if (allowChangeMedia(from)) {
                    // Not publishing yet: republish with video only
                    videoMute = false;
                    audioMute = true;
                    noMedia = false;
                    rePublish();
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u6253\u5f00\u6444\u50cf\u5934", from);
                }
                break;
            case "pubOff":
                if (publication != null && connected) {
                    updateMediaUI(llOnlooker, true, false, true);
                    updateMediaUI(llCamSwitch, true, false, true);
                    updateMediaUI(llMicSwitch, true, false, true);
                    // unpublish always runs on the UI thread, even when the message arrives on
                    // another thread.
                    runOnUiThread(this::unpublish);
                }
                break;
            case "pubOn":
                // Publishing resumes only if it was stopped by pubOff (noMedia). Each button keeps
                // its own mute state.
                if (noMedia && publication != null && connected) {
                    updateMediaUI(llOnlooker, false, false, true);
                    updateMediaUI(llCamSwitch, videoMute, false, true);
                    updateMediaUI(llMicSwitch, audioMute, false, true);
                    publish();
                }
                break;
            case "handsDown":
                hands(false);
                break;
            case "changeName":
                JSONObject data = jsonObject.optJSONObject("data");
                String participantID = data.optString("id");
                String newName = data.optString("name");

                // A rename of this client also updates its watermark, its video overlay and its
                // chat name. Every rename updates the lists.
                if (participantID.equals(client.info().self().id)) {
                    myDisplayName = newName;
                    if (enableUsernameWatermark) {
                        // The old text under the same key is removed before the new name is added.
                        videoMixer.removeText("mainText");
                        videoMixer.addText(new VideoText("mainText", 25, 20, 40, 255, 255, 255, newName));
                    }
                    if (videoFragment != null) {
                        videoFragment.updateWaterMarkContent(myDisplayName);
                    }
                    if (chatFragment != null) {
                        chatFragment.setMyName(myDisplayName);
                    }
                }
                if (participantsFragment != null) {
                    participantsFragment.updateParticipantName(participantID, newName);
                }
                if (chatFragment != null) {
                    chatFragment.updateParticipantNameInList(participantID, newName);
                }
                break;
            case "changeWaiting":
                jsonObject = jsonObject.optJSONObject("data");
                boolean waiting = jsonObject.optBoolean("waiting");
                if (waiting) {
                    // This must be set before finish(), so that onDestroy skips leaving the
                    // conference.
                    this.waiting = true;
                    Intent intent = getIntent();
                    // The current intent is reused so its existing extras carry over to the
                    // waiting room, with the conference info and a from-room flag added.
                    intent.setClass(this, WaitingRoomActivity.class);
                    callMessage.setConfInfo(confInfo);
                    intent.putExtra("message", callMessage);
                    intent.putExtra("come_from_room", true);
                    startActivity(intent);
                    finish();
                }
                break;
            case "sessionAborted":
                // {"event":"sessionAborted","direction":"out","data":"Access node exited unexpectedly"}
                String direction = jsonObject.optString("direction");
                String data1 = jsonObject.optString("data");
                // Only an unexpected exit of the access node rebuilds the media: both publications
                // are stopped and redone, and the subscriptions are reopened.
                if ("out".equals(direction) && "Access node exited unexpectedly".equals(data1)) {
                    if (publication != null) {
                        publication.stop();
                        publication = null;
                    }
                    if (screenPublication != null) {
                        screenPublication.stop();
                        screenPublication = null;
                        // Screen sharing is only republished if it was active when the session
                        // aborted.
                        publishScreen();
                    }
                    // Old subscriptions are stopped before publishing again and subscribing to the
                    // mixed stream, so the old and new subscriptions are never open together.
                    stopSubscription();
                    stopScreenSubscription();
                    publish();
                    subscribeMixedStream();
                }
                break;
            case "update participant":
                JSONObject dd = jsonObject.optJSONObject("data");
                String participantIdVal = dd.optString("id");
                // Only the first participant with a matching id is updated. The user field is
                // itself a JSON string that holds the waiting flag.
                for (Participant participant : client.info().getParticipants()) {
                    if (TextUtils.equals(participantIdVal, participant.id)) {
                        String userId = dd.optString("user");
                        participant.userId = userId;
                        // If that string is not valid JSON, the raw user value is still stored but
                        // the lists keep their old waiting state.
                        try {
                            JSONObject u = new JSONObject(userId);
                            boolean wait = u.optBoolean("waiting");
                            if (participantsFragment != null) {
                                participantsFragment.updateParticipantWaiting(participantIdVal, wait);
                            }
                            if (chatFragment != null) {
                                chatFragment.updateParticipantWaiting(ParticipantInfo.wrapParticipant(participant), wait);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                break;
            case "participant-online":
                JSONObject ddd = jsonObject.optJSONObject("data");
                String id = ddd.optString("id");
                // If the flag is missing the participant counts as online, which takes the id off
                // the disconnected list.
                boolean online = ddd.optBoolean("online", true);
                if (participantsFragment != null) {
                    participantsFragment.updateParticipantConnectionState(id, online);
                }
                if (online) {
                    disconnectedParticipants.remove(id);
                } else {
                    disconnectedParticipants.add(id);
                }
                break;
            case "UlinkConfInfo_Change":
                data1 = jsonObject.optString("data");
                ConfInfo meeting = JsonUtils.fromJson(data1, ConfInfo.class);
                // The meeting change is applied on the UI thread.
                runOnUiThread(() -> meetingChanged(meeting));
                break;
            default:
                break;
        }
    }

    // Commands from the meeting control system always apply; the host ignores host commands
    private boolean allowChangeMedia(String participantId) {
        return "system".equals(participantId) || !imHost;
    }

    @Override
    public void onServerDisconnected() {
        LogUtil.d("ConferenceActivity", "onServerDisconnected");
        // Once this device has been reset the page just closes, without querying the conference
        // state.
        if (terminalReset) {
            LogUtil.d("ConferenceActivity", "\u88ab\u6324\u4e0b\u7ebf\u76f4\u63a5\u7ed3\u675f\u5f53\u524d\u9875\u9762");
            finish();
        } else if (networkChanged) {
            if (reconnecting) {
                showReJoinDialog();
            } else {
                queryMeetingStatus(confId);
            }
        } else {
            queryMeetingStatus(confId);
        }
        // The flag only covers one disconnect, so it is cleared whatever branch ran.
        networkChanged = false;
    }

    /**
     * Commands from "system" name the meeting control staff; any other sender is named as the
     * host.
     */
    private void toastMediaControlOperate(String format, String participantId) {
        runOnUiThread(() -> {
            if ("system".equals(participantId)) {
                ToastUtil.toast(ConferenceActivity.this, String.format(format, "\u4f1a\u63a7\u4eba\u5458"),
                        17, 1);
            } else {
                ToastUtil.toast(ConferenceActivity.this, String.format(format, "\u4e3b\u6301\u4eba"),
                        17, 1);
            }
        });
    }

    /**
     * Decides what the feedback page shows once the conference connection is lost, then always
     * closes this page.
     */
    private void queryMeetingStatus(String id) {
        // Without a VMS token the conference state can't be queried
        if (TextUtils.isEmpty(Config.getVmsToken())) {
            jump2FeedbackActivity(confInfo);
            finish();
            return;
        }
        JSONObject object = new JSONObject();
        try {
            // One row on the first page is enough, because only the first conference returned is
            // used.
            object.put("page", 1);
            object.put("rows", 1);
            object.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/conference/getConferenceInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(object)
                .responseType(new TypeToken<Result<ConferenceRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<ConferenceRes>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.e("ConferenceActivity", errorMsg);
                        jump2FeedbackActivity(confInfo);
                        finish();
                    }

                    @Override
                    public void onSuccess(Result<ConferenceRes> responseInfo) {
                        // If the request fails, has a non-zero code or returns an empty list, the
                        // page falls back to the local conference info.
                        if (responseInfo.getCode() == 0 && responseInfo.getData() != null && responseInfo.getData().getConferences() != null && responseInfo.getData().getConferences().size() > 0) {
                            jump2FeedbackActivity(responseInfo.getData().getConferences().get(0));
                        } else {
                            jump2FeedbackActivity(confInfo);
                        }
                        finish();
                    }
                });

    }

    @Override
    protected void onDestroy() {
        if (mVideoProcessor != null) {
            mVideoProcessor.stop();
        }

        if (null != notifyUtil) {
            notifyUtil.clear(2);
        }

        // When the user is being moved to the waiting room, this is false: the client is not
        // released, the conference is not left and the subscription is not cancelled, so the
        // waiting room can take over the same session.
        if (!waiting) {
            // Reconnection is stopped before leaving, so the client does not rejoin the conference
            // it is leaving.
            MeetingClientManager.releaseClient();
            if (client != null) {
                client.forceStopReconnect();
            }
            leaveConf();
            // The conference subscription is kept only when the meeting is bound to this user.
            if (!UserUtil.isMyBindingMeeting(confInfo)) {
                cancelConfSubscribe(confId);
            }
        }

        // The observer is removed even when moving to the waiting room, so this activity receives
        // no more callbacks once it is destroyed.
        if (client != null) {
            client.removeObserver(this);
        }
        // shutdownNow interrupts running tasks and returns the queued ones that never started.
        // These are only logged.
        List<Runnable> runnables = executor.shutdownNow();
        LogUtil.d("ConferenceActivity", "\u672a\u6267\u884c\u7684\u7ebf\u7a0b\uff1a" + runnables);
        release();
        if (localRenderer != null) {
            LogUtil.d("ConferenceActivity", "\u91ca\u653elocalRenderer");
            localRenderer.release();
        }
        if (remoteRenderer != null) {
            LogUtil.d("ConferenceActivity", "\u91ca\u653eremoteRenderer");
            remoteRenderer.release();
        }
        // Because the event is sticky, a subscriber that registers later still receives it,
        // including the chronometer base.
        EventBus.getDefault().postSticky(new MeetingBackgroundModel("", chroTime.getBase(), false, false, VideoChatType.ULINK_MCU_CONF));
        unregisterLeaveConfReceiver();
        if (moreDialog != null) {
            moreDialog.dismiss();
        }
        if (leaveDialog != null) {
            leaveDialog.dismiss();
        }
        if (reJoinDialog != null) {
            reJoinDialog.dismiss();
        }
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
        // The timers are cancelled so that their tasks cannot run against this destroyed activity.
        if (toastTimer != null) {
            toastTimer.cancel();
        }
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        if (peerconnectionErrorCheckTimer != null) {
            peerconnectionErrorCheckTimer.cancel();
        }
        super.onDestroy();
    }

    @OnClick(R.id.ll_leave)
    public void onLeaveClick() {
        showLeaveDialog();
    }

    @OnClick(R.id.fl_center)
    public void onCenterClick() {
        // Tapping the centre closes the keyboard, toggles the header and footer, and lets the chat
        // fragment handle the back state.
        hideInputMethod();
        switchHeadFooter();
        if (chatFragment != null) {
            chatFragment.interceptBackPress();
        }
    }
}
