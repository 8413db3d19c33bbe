package com.alvoria.phone.activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import bo.uvc.h264.VideoMixer;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.ChatFragment;
import com.alvoria.phone.fragment.VideoFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.DensityUtil;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.YuvHandler;

import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceInfo;
import owt.conference.Publication;
import owt.conference.RemoteStream;
import owt.conference.Subscription;
import owt.conference.SubscriptionCapabilities;
import owt.utils.OwtVideoCapturer;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Conference screen that publishes the local stream, subscribes to the mixed stream and the screen
 * share, and drives the camera, mic and onlooker footer buttons. Button state and the stored mute
 * flags are kept in sync through updateMediaUI.
 */
@BindEventBus
public class ConferenceActivity extends BaseActivity implements
        ConferenceClient.ConferenceClientObserver, View.OnClickListener, VideoFragment.VideoFragmentListener,
        EasyPermissions.PermissionCallbacks, Subscription.SubscriptionObserver, YuvHandler {
    private boolean connected;
    private VideoFragment videoFragment;
    private VideoMixer videoMixer;
    private boolean inPreachMode;
    @BindView(R.id.ll_cam_switch)
    LinearLayout llCamSwitch;
    @BindView(R.id.include_conference_footer)
    LinearLayout llConferenceFooter;
    @BindView(R.id.include_conference_header)
    ConstraintLayout llConferenceHeader;
    @BindView(R.id.ll_mic_switch)
    LinearLayout llMicSwitch;
    @BindView(R.id.ll_onlooker)
    LinearLayout llOnlooker;

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when some view has focus and is attached to a window.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Posts this user's hand-raise state for the conference. Only failures are shown, as a toast.
     */
    private void hands(boolean isRaise) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("handerUuid", myUUID);
            obj.put("active", isRaise);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/control/" + confId + "/setHander")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true)
                .reqObj(obj.toString())
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String response) {

                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        ToastUtil.toast(ConferenceActivity.this, msg);
                    }
                });
    }

    @OnClick({2131296729, 2131296893, 2131296864, 2131296897, 2131296894, 2131296896})
    @Override
    public void onClick(View v) {
        // Every button is blocked while reconnecting, including the participants, more and
        // camera-direction buttons.
        if (reconnecting) {
            ToastUtil.toast(this, "网络异常，请检查网络设置");
            return;
        }
        switch (v.getId()) {
            case R.id.ll_cam_switch:
                if (inPreachMode) {
                    ToastUtil.toast(this, getString(R.string.preach_mode));
                    break;
                }
                if (localStream == null || publication == null || !connected) {
                    return;
                }
                // 切换摄像头
                updateMediaUI(llCamSwitch, !videoMute, false, false);
                muteMedia(MediaConstraints.TrackKind.VIDEO, videoMute);
                removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, videoMute);
                break;
            case R.id.ll_mic_switch:
                if (inPreachMode) {
                    ToastUtil.toast(this, getString(R.string.preach_mode));
                    break;
                }
                if (localStream == null || publication == null || !connected) {
                    return;
                }
                // Same ordering as the camera case: audioMute is flipped first, and muteMedia then
                // reads the new value.
                updateMediaUI(llMicSwitch, !audioMute, false, false);
                muteMedia(MediaConstraints.TrackKind.AUDIO, audioMute);
                removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, audioMute);
                break;
            case R.id.ll_onlooker:
                if (inPreachMode) {
                    ToastUtil.toast(this, getString(R.string.preach_mode));
                    break;
                }
                if (publication == null || !connected) {
                    return;
                }
                boolean enableNoMedia = !noMedia;
                // isTemp is true here, so only the buttons' look changes. videoMute and audioMute
                // keep their stored values, which lets publish() restore them later.
                updateMediaUI(llOnlooker, enableNoMedia, false, true);
                updateMediaUI(llCamSwitch, enableNoMedia || videoMute, false, true);
                updateMediaUI(llMicSwitch, enableNoMedia || audioMute, false, true);
                if (enableNoMedia) {
                    unpublish();
                } else {
                    publish();
                }
                break;
            case R.id.ll_participants:
                switchParticipantsPanel();
                break;
            case R.id.ll_more:
                if (conferenceInfo != null) {
                    showMoreDialog();
                }
                break;
            case R.id.iv_cam_direction_switch:
                // The mixer is stopped and its input reset before the capturer switches lenses, so
                // frames from the old camera are not mixed in with the new one.
                if (videoMixer != null) {
                    videoMixer.stop();
                }
                if (videoMixer != null) {
                    videoMixer.resetInput();
                }
                if (capturer != null) {
                    capturer.switchCamera();
                }
                break;
            default:
                break;
        }
    }

    public void switchHeadFooter() {
        // 反转隐藏显示头尾View
        isHeaderFooterShow = !isHeaderFooterShow;
        if (videoFragment != null) {
            // The banner height is taken from the header before its visibility changes. It is 0
            // once the bars are hidden.
            videoFragment.setBannerHeight(isHeaderFooterShow ? llConferenceHeader.getHeight() : 0);
        }
        llConferenceFooter.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);
        llConferenceHeader.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);
        // On API 30 and above, bar visibility is not changed here. Only the title bar padding and
        // keyboard handling are applied again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ImmersionBar.with(this).titleBar(llConferenceHeader).keyboardEnable(true).init();
        } else {
            ImmersionBar.with(this)
                    .hideBar(isHeaderFooterShow ? BarHide.FLAG_SHOW_BAR : BarHide.FLAG_HIDE_STATUS_BAR)
                    .titleBar(llConferenceHeader)
                    .keyboardEnable(true)
                    .init();
        }
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT && videoFragment != null && !videoFragment.isLocalViewMoved()) {
            // In portrait, and only if the user has not dragged the local view, it sits 16dp below
            // the header. For example, at density 2 with a 112px header: 32 + 112 = 144px, or 32px
            // when the header is hidden.
            int margin = DensityUtil.dp2px(this, 16);
            margin += isHeaderFooterShow ? llConferenceHeader.getHeight() : 0;
            videoFragment.moveLocalView(margin);
        }
    }

    public void hideHeadFooter(boolean hide) {
        // Unlike switchHeadFooter, this sets the state explicitly. It also returns early, after
        // updating the bars, when there is no video fragment.
        isHeaderFooterShow = !hide;
        llConferenceFooter.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);
        llConferenceHeader.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ImmersionBar.with(this).titleBar(llConferenceHeader).keyboardEnable(true).init();
        } else {
            ImmersionBar.with(this)
                    .hideBar(isHeaderFooterShow ? BarHide.FLAG_SHOW_BAR : BarHide.FLAG_HIDE_STATUS_BAR)
                    .titleBar(llConferenceHeader)
                    .keyboardEnable(true)
                    .init();
        }

        int ori = getResources().getConfiguration().orientation;
        if (videoFragment == null) return;
        videoFragment.setBannerHeight(isHeaderFooterShow ? llConferenceHeader.getHeight() : 0);
        if (ori == Configuration.ORIENTATION_PORTRAIT && !videoFragment.isLocalViewMoved()) {
            int margin = DensityUtil.dp2px(this, 16);
            margin += isHeaderFooterShow ? llConferenceHeader.getHeight() : 0;
            videoFragment.moveLocalView(margin);
        }
    }

    private boolean noMedia;
    private boolean audioMute;
    private boolean videoMute;

    private void updateMediaUI(MediaConstraints.TrackKind kind, boolean enable, boolean clickable, boolean isTemp) {
        switch (kind) {
            case AUDIO:
                updateMediaUI(llMicSwitch, enable, clickable, isTemp);
                break;
            case VIDEO:
                updateMediaUI(llCamSwitch, enable, clickable, isTemp);
                break;
            case AUDIO_AND_VIDEO:
                updateMediaUI(llMicSwitch, enable, clickable, isTemp);
                updateMediaUI(llCamSwitch, enable, clickable, isTemp);
                break;
            default:
                break;
        }
    }

    /**
     * All changes are posted to the UI thread. With isTemp set, the button's selected state
     * changes but the stored mute flag is left alone. A null button falls through to the default
     * case as id 0 and is only logged.
     */
    private void updateMediaUI(LinearLayout llMediaBtn, boolean enable, boolean clickable, boolean isTemp) {
        runOnUiThread(() -> {
            int id = llMediaBtn != null ? llMediaBtn.getId() : 0;
            switch (id) {
                case R.id.ll_cam_switch:
                    videoMute = isTemp ? videoMute : enable;
                    LogUtil.d("ConferenceActivity", "updateMediaUI: 设置摄像头按钮：" + enable);
                    llMediaBtn.setClickable(clickable);
                    // Child 0 carries the on/off look through its selected state. The onlooker
                    // button also expects child 1 to be a TextView.
                    llMediaBtn.getChildAt(0).setSelected(enable);
                    break;
                case R.id.ll_mic_switch:
                    audioMute = isTemp ? audioMute : enable;
                    LogUtil.d("ConferenceActivity", "updateMediaUI: 设置麦克风按钮：" + enable);
                    llMediaBtn.setClickable(clickable);
                    llMediaBtn.getChildAt(0).setSelected(enable);
                    // When the username watermark is on, the mixer gets an audio-off icon layer
                    // while the mic is muted. Passing null removes that layer on unmute.
                    if (videoMixer != null && enableUsernameWatermark) {
                        videoMixer.updateLayer(enable ? ImageUtil.getBitmap(this,
                                R.drawable.ic_audio_off_small) : null
                                , true);
                    }
                    break;
                case R.id.ll_onlooker:
                    noMedia = enable;
                    LogUtil.d("ConferenceActivity", "updateMediaUI: 设置旁观者按钮：" + enable);
                    llMediaBtn.setClickable(clickable);
                    llMediaBtn.getChildAt(0).setSelected(noMedia);
                    ((TextView) llMediaBtn.getChildAt(1)).setText(noMedia ?
                            R.string.footer_exit_onlooker : R.string.footer_onlooker_mode);
                    break;
                default:
                    LogUtil.d("ConferenceActivity", "非法控件ID：" + id);
                    break;
            }
        });

    }

    /**
     * Sends a JSON patch that adds or removes this publication's audio and/or video in the
     * "common" view. kind.kind is expected to be "audio", "video" or "av". Any other value, or a
     * JSON build error, sends no request. conferenceInfo and publication must both be non-null.
     */
    private void removeMediaFromMix(MediaConstraints.TrackKind kind, boolean isRemove) {
        JSONArray array = new JSONArray();
        JSONObject opAudio = new JSONObject();
        JSONObject opVideo = new JSONObject();
        try {
            opAudio.put("op", isRemove ? "removeaudio" : "addaudio");
            opAudio.put("path", "/info/inViews");
            opAudio.put("value", "common");
            opVideo.put("op", isRemove ? "removevideo" : "addvideo");
            opVideo.put("path", "/info/inViews");
            opVideo.put("value", "common");
        } catch (JSONException e) {
            return;
        }

        switch (kind.kind) {
            case "audio":
                array.put(opAudio);
                break;
            case "video":
                array.put(opVideo);
                break;
            case "av":
                array.put(opAudio);
                array.put(opVideo);
                break;
            default:
                break;
        }
        if (array.length() > 0) {
            AsyncHttpUtil.patchJson()
                    .url(emcuUrl + "/rooms/" + conferenceInfo.id() + "/streams/" + publication.id())
                    .addHeaderParam("Authorization", Config.EMCU_TOKEN)
                    .mainThread(true)
                    .reqObj(array)
                    .build()
                    .request(new StringRequestCallable() {
                        @Override
                        public void onSuccess(String response) {

                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            ToastUtil.toast(ConferenceActivity.this, msg);
                        }
                    });
        }
    }

    /**
     * Does nothing when there is no publication. Both callbacks pass clickable as true, which
     * re-enables the button that onClick disabled.
     */
    private void muteMedia(MediaConstraints.TrackKind kind, boolean isMute) {
        if (publication != null) {
            ActionCallback callback = new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    LogUtil.d("ConferenceActivity", "muteMedia onSuccess");
                    switch (kind) {
                        case AUDIO:
                            // A mic change made while the activity is in the background is also
                            // reported through the screen-lock notification.
                            if (!isActivityForeground) {
                                sendScreenLockNotification();
                            }
                            updateMediaUI(llMicSwitch, inPreachMode || audioMute, true, false);
                            break;
                        case VIDEO:
                            // If the small and full views were swapped and no screen share is
                            // shown, they are swapped back before the local preview is hidden.
                            if (videoFragment != null && videoFragment.isSwitchSmallAndFull()
                                    && stream2Screen == null) {
                                videoFragment.smallRendererClick();
                            }
                            releaseCamera(isMute);
                            hideLocalRenderer(isMute);
                            updateMediaUI(llCamSwitch, inPreachMode || videoMute, true, false);
                            break;
                        case AUDIO_AND_VIDEO:
                            updateMediaUI(llOnlooker, true, true, false);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onFailure(OwtError error) {
                    switch (kind) {
                        case AUDIO:
                            // Passing the flipped flag with isTemp false rolls the stored mute
                            // state back to what it was before the click.
                            updateMediaUI(llMicSwitch, !audioMute, true, false);
                            break;
                        case VIDEO:
                            updateMediaUI(llCamSwitch, !videoMute, true, false);
                            break;
                        case AUDIO_AND_VIDEO:
                            updateMediaUI(llOnlooker, false, true, false);
                            break;
                        default:
                            break;
                    }
                    LogUtil.e("ConferenceActivity", "muteMedia onFailure: " + error.errorMessage);
                }
            };
            if (isMute) {
                publication.mute(kind, callback);
            } else {
                publication.unmute(kind, callback);
            }
        }
    }

    private void stopPublication() {
        if (publication != null) {
            // The observer is added before stop() so that onEnded is seen. The local stream is
            // disposed only when a real underlying stream exists.
            publication.addObserver(new Publication.PublicationObserver() {
                @Override
                public void onEnded() {
                    if (localStream != null && !localStream.isRealStreamNull()) {
                        localStream.dispose();
                        localStream = null;
                    }
                }

                @Override
                public void onMute(MediaConstraints.TrackKind trackKind) {

                }


                @Override
                public void onUnmute(MediaConstraints.TrackKind trackKind) {

                }
            });
            LogUtil.d("ConferenceActivity", "stop publish");
            publication.stop();
        }
    }

    private void stopSubscription() {
        if (subscription != null) {
            subscription.stop();
            subscription = null;
        }
    }

    private void stopScreenSubscription() {
        if (screenSubscription != null) {
            screenSubscription.stop();
            screenSubscription = null;
        }
    }

    private void releaseCamera(boolean isMute) {
        if (capturer != null) {
            if (isMute) {
                // Errors from stopping the capturer are logged and ignored, so muting still goes
                // on to hide the preview.
                try {
                    capturer.stopCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Capture restarts at 360x640 and 15 fps whenever video is unmuted.
                capturer.startCapture(360, 640, 15);
            }
        }
    }

    private void hideLocalRenderer(boolean hide) {
        if (videoFragment == null) return;
        // The local preview is touched only while no screen-share stream is shown.
        boolean setVisible = stream2Screen == null;
        if (setVisible) {
            runOnUiThread(() -> {
                // Hiding the preview, a muted camera or onlooker mode all keep the preview
                // detached, whatever hide says.
                if (hidePreview || videoMute || noMedia) {
                    videoFragment.detachCurrentStream(localRenderer);
                    localRenderer.setVisibility(View.GONE);
                } else {
                    if (hide) {
                        videoFragment.detachCurrentStream(localRenderer);
                        localRenderer.setVisibility(View.GONE);
                    } else {
                        videoFragment.attachBeforeStream(localRenderer);
                        localRenderer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;

    @Override
    public void onRenderer(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        this.localRenderer = local;
        this.remoteRenderer = remote;
        // In landscape the bars overlay the video, so they get a translucent background. 0x80 is
        // the ARGB alpha, about 50%.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llConferenceHeader.setBackgroundColor(0x80141414);
            llConferenceFooter.setBackgroundColor(0x80141414);
        }
        // 推送本地音视频流
        publish();
        // 拉取混合流
        subscribeMixedStream();
    }

    @Override
    public void onFragmentClick() {
        hideInputMethod();
        // 切换显示隐藏头尾
        switchHeadFooter();
        if (chatFragment != null) chatFragment.interceptBackPress();
    }

    @Override
    public void onRendererExchange(boolean mixViewSmall, boolean screenViewSmall) {
        LogUtil.d("ConferenceActivity", "mixViewSmall = " + mixViewSmall + ", screenViewSmall = " + screenViewSmall);
        // The view shown small gets the lowest quality options and the full view gets the highest.
        // Audio options are left as null.
        if (subscription != null) {
            subscription.applyOptions(getMaxOrMinOption(mixVideoSubCap, mixViewSmall), null);
        }
        if (screenSubscription != null) {
            screenSubscription.applyOptions(getMaxOrMinOption(sharingVideoSubCap, screenViewSmall), null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private boolean isHeaderFooterShow;
    private LocalStream localStream;
    private Publication publication;
    private Subscription subscription;
    private Subscription screenSubscription;
    private boolean hidePreview;
    private String confId;
    private String myUUID;
    private ConferenceInfo conferenceInfo;
    private boolean reconnecting;
    private ChatFragment chatFragment;
    private String emcuUrl;
    private boolean enableUsernameWatermark;
    private OwtVideoCapturer capturer;

    private SubscriptionCapabilities.VideoSubscriptionCapabilities mixVideoSubCap;
    private SubscriptionCapabilities.VideoSubscriptionCapabilities sharingVideoSubCap;

    /**
     * Builds video options for a subscription from the server's advertised capabilities. When
     * minimal is true it picks the smallest 16:9 or 9:16 resolution and the lowest bitrate
     * multiplier; otherwise it picks the largest of each. The frameRates and bitrateMultipliers
     * lists must not be empty, and every resolution map needs both "width" and "height" keys. If
     * no resolution has a 16:9 or 9:16 ratio, width and height stay 0.
     */
    private Subscription.VideoUpdateOptions getMaxOrMinOption(
            SubscriptionCapabilities.VideoSubscriptionCapabilities videoSubCap, boolean minimal) {
        int maxWidth = 0, maxHeight = 0, maxFrame = videoSubCap.frameRates.get(0);
        double maxBitrate = videoSubCap.bitrateMultipliers.get(0);
        if (minimal) {
            // 只考虑16:9或9:16的分辨率
            for (HashMap<String, Integer> resolution : videoSubCap.resolutions) {
                Integer width = resolution.get("width");
                Integer height = resolution.get("height");
                // The ratio is tested by cross-multiplying, so no division is done. For example,
                // 1280x720 passes (1280*9 = 720*16 = 11520), while 800x600 fails (7200 vs 9600).
                if ((width * 9 == height * 16) || (width * 16 == height * 9)) {
                    // A width of 0 means nothing has been picked yet, so the first matching entry
                    // is always taken. For [1280x720, 640x360], this branch ends with 640x360.
                    if (maxWidth == 0) {
                        maxWidth = width;
                        maxHeight = height;
                    } else if (width < maxWidth) {
                        maxWidth = width;
                        maxHeight = height;
                    }
                }
            }
            for (Integer frame : videoSubCap.frameRates) {
                if (frame < maxFrame) maxFrame = frame;
            }
            for (Double multiper : videoSubCap.bitrateMultipliers) {
                if (multiper < maxBitrate) maxBitrate = multiper;
            }
        } else {
            for (HashMap<String, Integer> resolution : videoSubCap.resolutions) {
                Integer width = resolution.get("width");
                Integer height = resolution.get("height");
                if ((width * 9 == height * 16) || (width * 16 == height * 9)) {
                    // Starts from 0, so any matching entry wins over the initial value. For
                    // [640x360, 1280x720], this branch ends with 1280x720.
                    if (width > maxWidth) {
                        maxWidth = width;
                        maxHeight = height;
                    }
                }
            }
            for (Integer frame : videoSubCap.frameRates) {
                if (frame > maxFrame) maxFrame = frame;
            }
            for (Double multiper : videoSubCap.bitrateMultipliers) {
                if (multiper > maxBitrate) maxBitrate = multiper;
            }
        }

        LogUtil.d("ConferenceActivity", "getMaxOrMinOption: " + maxWidth + "x" + maxHeight + "@" + maxFrame + "@" + maxBitrate);
        // The chosen frame rate is only logged above; it is not set on these options.
        Subscription.VideoUpdateOptions options = new Subscription.VideoUpdateOptions();
        options.resolutionWidth = maxWidth;
        options.resolutionHeight = maxHeight;
        options.bitrateMultiplier = maxBitrate;

        return options;
    }

    private RemoteStream stream2Screen;
    boolean isActivityForeground;

}
