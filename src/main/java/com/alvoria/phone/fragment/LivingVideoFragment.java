/*
 * Shows a live stream or its recording in a Tencent TXLivePlayer, or a cover with a status text,
 * depending on a LiveInfo taken from the arguments or passed in through updateLiveUIByStatus.
 * initData reads the arguments, then initView builds the player, links its events to the loading,
 * refresh and progress views, and calls showLiveUIByStatus. That method either sets a cover text,
 * starts the live URL, or, for status 10, fetches fresh details over HTTP and plays the recording.
 * The overlay controls (render mode, buffering strategy, rate, orientation, lock, seek bar) hide
 * after a 10-second Timer that restarts each time they are shown and is cancelled in onDestroy.
 * The isVod flag is set only when an .mp4 URL starts, and ivPlay's selected state also serves as
 * the user-paused flag.
 */
package com.alvoria.phone.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.LivingAcitivity;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import ecm.model.LiveInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the SeekBar listener itself, so dragging sbPlay drives the seek tip overlay and, on
 * release, a player seek.
 */
public class LivingVideoFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = LivingVideoFragment.class.getSimpleName();
    /**
     * ButterKnife fills the fields below from fragment_living_video, so they are null until
     * binding runs; showLiveCover and hideLiveCover guard coverViews for that case.
     */
    @BindView(R.id.iv_cover)
    ImageView ivCover;
    /**
     * Shown by showLiveCover and hidden by hideLiveCover; a Group's visibility applies to every
     * view it references.
     */
    @BindView(R.id.cover_views)
    Group coverViews;
    @BindView(R.id.iv_exit_full_screen)
    ImageView ivExitFullScreen;
    /**
     * videoViewClick and onConfigurationChanged read its visibility to know whether the overlay is
     * currently shown.
     */
    @BindView(R.id.group_live_controlls)
    Group liveControlls;
    @BindView(R.id.video_view)
    TXCloudVideoView videoView;
    @BindView(R.id.pb_living_loading)
    ProgressBar pbLoading;
    @BindView(R.id.tv_render_mode)
    TextView tvRenderMode;
    @BindView(R.id.tv_strategy)
    TextView tvStrategy;
    @BindView(R.id.tv_play_rate)
    TextView tvPlayRate;
    @BindView(R.id.fl_refresh)
    FrameLayout flRefresh;
    @BindView(R.id.iv_refresh)
    ImageView ivRefresh;
    @BindView(R.id.iv_device_orientation)
    ImageView ivDeviceOrientation;
    /**
     * Selected means the screen is locked: a tap on the video then only toggles this button and
     * leaves the other controls alone.
     */
    @BindView(R.id.iv_lock)
    ImageView icLock;
    @BindView(R.id.tv_resolution)
    TextView tvResolution;
    @BindView(R.id.tv_play_url)
    TextView tvPlayUrl;
    @BindView(R.id.tv_live_status_desc)
    TextView tvLiveStatusDesc;
    /**
     * Shown when an .mp4 starts playing; the other show and hide paths touch it only when isVod is
     * true.
     */
    @BindView(R.id.group_vod_controlls)
    Group vodControlls;
    /**
     * Selected means the user has paused; isUserPause reads this state instead of a separate flag.
     */
    @BindView(R.id.iv_play)
    ImageView ivPlay;
    /**
     * Max, progress and secondary progress all hold the millisecond values taken from the player's
     * progress event.
     */
    @BindView(R.id.sb_living_play)
    SeekBar sbPlay;
    @BindView(R.id.tv_play_time)
    TextView tvPlayTime;
    @BindView(R.id.tv_total_time)
    TextView tvTotalTime;
    /**
     * Visible only while the user drags sbPlay; hidden again in onStopTrackingTouch.
     */
    @BindView(R.id.group_seek_tip)
    Group seekTips;
    @BindView(R.id.tv_seek_time)
    TextView tvSeekTime;
    @BindView(R.id.pb_seek_progress)
    ProgressBar pbSeekProgress;
    /**
     * Touches on this layout are remapped onto sbPlay, so a wider band around the bar can drag it.
     */
    @BindView(R.id.sb_parent_layout)
    LinearLayout llParentLayout;

    /**
     * Empty when the argument is absent; startPlay on an empty string fails both prefix checks and
     * only shows the unsupported-type toast.
     */
    private String liveUrl;//直播地址
    /**
     * Created in initView; the public entry points check it for null before use.
     */
    private TXLivePlayer mLivePlayer;
    /**
     * Passed straight to setRenderMode; switchRenderMode flips it between 1 and 0 and updates the
     * button text to match.
     */
    private int renderMode = 1;// 0 or 1
    /**
     * Holds at most one pending hide task, because startAutoHide cancels the old one before
     * scheduling a new one.
     */
    private Timer autoHideContollersTimer;
    /**
     * Drives showLiveUIByStatus; it is replaced by updateLiveUIByStatus or by the detail response
     * for status 10.
     */
    private LiveInfo liveInfo;

    /**
     * From the arguments; when false, the seek bar and its wider touch layout consume touches, so
     * the position can't be dragged.
     */
    private boolean isReplayControllEnable;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch, so progress events don't move the
     * thumb under the finger.
     */
    private boolean isSeekBarTouching;
    /**
     * Highest progress seen so far, not accumulated time: progress 90,000 followed by a seek to
     * 30,000 still leaves 90,000.
     */
    private int totalWatchTimeMs = 0;
    private boolean isVod;
    /**
     * Notified only from switchPlayLive; the play button path informs the activity instead.
     */
    private LivePlayListener livePlayListener;

    /**
     * 直播播放状态监听器
     */
    public interface LivePlayListener {
        /**
         * 直播播放状态回调
         * @param isPlaying 是否在播放直播
         */
        void onLivePlayStatus(boolean isPlaying);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_living_video;
    }

    /**
     * Reads three arguments; without a bundle the fields keep false, null and null.
     */
    @Override
    public void initData() {
        if (getArguments() != null) {
            isReplayControllEnable = getArguments().getBoolean("replay_controll_enable");
            liveInfo = getArguments().getParcelable("live_info");
            liveUrl = getArguments().getString("living_url", "");
        }
    }

    @Override
    public void initView() {
        // The player draws into videoView and starts with renderMode's current value.
        mLivePlayer = new TXLivePlayer(mActivity);
        mLivePlayer.setPlayerView(videoView);
        mLivePlayer.setRenderMode(renderMode);
        mLivePlayer.setRenderRotation(0);
        mLivePlayer.setPlayListener(new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int event, Bundle param) {
                // Drops events once the fragment is no longer added, since every branch below
                // touches its views.
                if (!isAdded()) {
                    return;
                }
                LogUtil.d("live", "playEvent=" + event);
                // Each code is matched as a plain number from the player and only toggles views;
                // codes not listed do nothing.
                switch (event) {
                    // Hides both the refresh button and the loading spinner.
                    case 2001:
                        flRefresh.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);
                        break;
                    case 2005://视频播放进度
                        int currentPlayTimeMs = param.getInt("EVT_PLAY_PROGRESS_MS");
                        // Keeps the maximum, so seeking back never lowers the value returned by
                        // getTotalWatchTimeMs.
                        totalWatchTimeMs = Math.max(currentPlayTimeMs, totalWatchTimeMs);
                        if (!isSeekBarTouching) { // 进度条被拖动时，不要更新进度
                            // Duration is read again on every progress event, so the bar's max
                            // follows the length the player reports.
                            int maxTime = param.getInt("EVT_PLAY_DURATION_MS");
                            sbPlay.setMax(maxTime);
                            tvTotalTime.setText(TimeUtil.unixTimestamp2BeijingTime(maxTime, "mm:ss"));
                            // The playable duration is drawn as the secondary progress behind the
                            // thumb.
                            int playableTime = param.getInt("EVT_PLAYABLE_DURATION_MS");
                            sbPlay.setSecondaryProgress(playableTime);
                            sbPlay.setProgress(currentPlayTimeMs);
                            tvPlayTime.setText(TimeUtil.unixTimestamp2BeijingTime(currentPlayTimeMs, "mm:ss"));
                            LogUtil.d("LiveVideoFragment", "max=" + maxTime + ", playable=" + playableTime + ", progress=" + currentPlayTimeMs);
                        }
                        break;
                    // Like the first case, it clears the spinner and refresh button, and it also
                    // hides the status cover.
                    case 2004:
                        hideLiveCover();
                        flRefresh.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);
                        break;
                    // Both codes show the spinner and hide the refresh button.
                    case 2007:
                    case 2103:
                        flRefresh.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.VISIBLE);
                        break;
                    // Reveals only the refresh button and leaves the spinner as it was.
                    case 2014:
                        flRefresh.setVisibility(View.VISIBLE);
                        break;
                    // While liveInfo still has status 1, the cover shows the aborted text along
                    // with the refresh button; for any other status, or no liveInfo, the whole
                    // status UI is rebuilt.
                    case -2301:
                    case 3005:
                        if (liveInfo != null && liveInfo.getStatus() == 1) {
                            showLiveCover(getStringSafe(R.string.live_aborted));
                            pbLoading.setVisibility(View.GONE);
                            flRefresh.setVisibility(View.VISIBLE);
                        } else {
                            showLiveUIByStatus();
                        }
                        break;
                    default:
                        break;
                }
            }

            // The view updates are posted with runOnUiThread, so they run on the main thread
            // whichever thread delivers this callback.
            @Override
            public void onNetStatus(Bundle param) {
                int videoWidth = param.getInt("VIDEO_WIDTH");
                int videoHeight = param.getInt("VIDEO_HEIGHT");

                if (isAdded()) {
                    mActivity.runOnUiThread(() -> {
                        // Example: width 1280 and height 720 give "1280x720", shown as 720P; a
                        // size such as 0x0 is shown unchanged.
                        tvResolution.setText(translateResolution(videoWidth + "x" + videoHeight));
                        tvPlayUrl.setText(param.getString("SERVER_IP"));
                    });
                }
            }
        });
        // The starting cache settings (auto-adjust between 1 and 5) are the same values the Auto
        // option in showStrategy sets.
        TXLivePlayConfig mPlayConfig = new TXLivePlayConfig();
        mPlayConfig.setAutoAdjustCacheTime(true);
        mPlayConfig.setMinAutoAdjustCacheTime(1f);
        mPlayConfig.setMaxAutoAdjustCacheTime(5f);
        // Retries the connection up to 99999 times at an interval of 3, so an interrupted stream
        // keeps reconnecting.
        mPlayConfig.setConnectRetryCount(99999);
        mPlayConfig.setConnectRetryInterval(3);
        mLivePlayer.setConfig(mPlayConfig);

        // Consuming every touch on the cover keeps taps from reaching the video view below, whose
        // click toggles the controls.
        ivCover.setOnTouchListener((v, event) -> true);//防止封面点击事件向下传递

        // Runs after the player is configured, because status 1 may call startPlay right away.
        showLiveUIByStatus();

        // Controls start out visible and hide after 10 seconds unless the user touches them.
        startAutoHide();
        expandViewClickArea();

        sbPlay.setOnSeekBarChangeListener(this);
        // Returning true consumes the touch, so the bar never moves while replay control is
        // disabled; returning false lets SeekBar handle it as usual. The toast appears once per
        // press, on ACTION_DOWN.
        sbPlay.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && !isReplayControllEnable){
                ToastUtil.toast(getActivity(), "很抱歉！该视频不允许拖动进度条");
            }
            return !isReplayControllEnable;
        });

        llParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //将事件分发给seekbar处理
                if (!isReplayControllEnable){
                    // With replay control off, every touch on the layout is consumed and nothing
                    // reaches the bar.
                    return true;
                }
                // The hit rect is in the coordinates of sbPlay's parent.
                Rect rect = new Rect();
                sbPlay.getHitRect(rect);
                // Accepts touches within 500 pixels above or below the bar. Example: with top 1000
                // and bottom 1040, y from 500 to 1540 is accepted.
                if (event.getY() >= (rect.top - 500) && event.getY() <= (rect.bottom + 500)) {
                    // y is pinned to the bar's vertical centre, so the new event always lands on
                    // the bar; with the integer division, top 1000 and height 41 give 1020.
                    float y = rect.top + rect.height() / 2;
                    // x is shifted into the bar's own coordinates and clamped to 0..width.
                    // Example: left 40, width 600 and touch x 700 give 660, clamped to 600, the
                    // far end.
                    float x = event.getX() - rect.left;
                    if (x < 0) {
                        x = 0;
                    } else if (x > rect.width()) {
                        x = rect.width();
                    }

                    // The new event keeps the original times and action, so SeekBar sees a normal
                    // down, move, up sequence.
                    MotionEvent event1 = MotionEvent.obtain(
                            event.getDownTime(),
                            event.getEventTime(),
                            event.getAction(),
                            x,
                            y,
                            event.getMetaState());
                    // SeekBar's own result is returned, and that result decides whether this
                    // layout keeps receiving the rest of the gesture; returning false on a down
                    // event outside the band stops later moves from arriving here.
                    return sbPlay.onTouchEvent(event1);
                }
// 如果不在 SeekBar 的区域内，则返回 false
                return false;
            }
        });
    }

    /**
     * 扩展控制视图点击区域，以便于操作
     */
    private void expandViewClickArea() {
        // Works only inside LivingAcitivity, passing each view to addDelegateItem with four extra
        // sizes; in any other host the controls keep their normal touch area.
        if (mActivity instanceof LivingAcitivity) {
            LivingAcitivity livingAcitivity = (LivingAcitivity) mActivity;
            // The exit button gets the largest extension and the lock button gets 30 on two sides;
            // the other four share one setting.
            livingAcitivity.addDelegateItem(ivExitFullScreen, 50, 10, 50, 30);
            livingAcitivity.addDelegateItem(tvStrategy, 10, 10, 10, 30);
            livingAcitivity.addDelegateItem(tvPlayRate, 10, 10, 10, 30);
            livingAcitivity.addDelegateItem(tvRenderMode, 10, 10, 10, 30);
            livingAcitivity.addDelegateItem(ivDeviceOrientation, 10, 10, 10, 30);
            livingAcitivity.addDelegateItem(icLock, 10, 30, 10, 30);
        }
    }

    /**
     * 根据状态以及网络运营商更新直播状态显示
     */
    public void showLiveUIByStatus() {

        // The ISP check comes first and returns early, so when the saved isp_name equals isp_live
        // the restriction text wins over every status.
        LogUtil.d(TAG, "showLiveUIByStatus: " + SpfUtils.getString("isp_name", ""));
        // 运营商名称为isp_live时，提示切换到4G/5G接入观看直播
        if ("isp_live".equals(SpfUtils.getString("isp_name", ""))) {
            showLiveCover("内网策略限制，请关闭WIFI，切换到4G/5G接入观看直播。");
            return;
        }

        // With no liveInfo nothing else changes, and the view stays as it was.
        if (liveInfo == null) {
            return;
        }
        LogUtil.d(TAG, "更新直播信息：" + JsonUtils.toJson(liveInfo));
        // Only statuses 0, 1, 2 and 10 change anything; any other value leaves the current UI
        // untouched.
        switch (liveInfo.getStatus()) {
            // Shows only the will-start text and does not stop a player that is already running.
            case 0: {
                showLiveCover(getStringSafe(R.string.live_will_start));

            }
            break;
            case 1: {
                hideLiveCover();
                if (mLivePlayer != null) {
                    // Plays only when getHasStream() is 1; otherwise the player is stopped and the
                    // aborted text is shown.
                    if (liveInfo.getHasStream() == 1) {
                        // A user pause is respected: the video view is just made visible, so a
                        // status refresh doesn't resume playback the user stopped.
                        if (isUserPause()) {
                            videoView.setVisibility(View.VISIBLE);
                        } else if (!mLivePlayer.isPlaying()) {
                            LogUtil.d(TAG, "播放：" + liveUrl);
                            startPlay(liveUrl);
                        }
                    } else {
                        LogUtil.d(TAG, "没有流，停止播放");
                        mLivePlayer.stopPlay(true);
                        showLiveCover(getStringSafe(R.string.live_aborted));
                    }

                }
            }
            break;
            case 2: {
                showLiveCover(getStringSafe(R.string.live_canceled));
            }
            break;
            // Stops the live player at once, then fetches fresh details so the recording fields
            // are current.
            case 10: {
                if (mLivePlayer != null) {
                    mLivePlayer.stopPlay(true);
                }
                // Requested with mainThread(true) in queryLiveInfo; both callbacks update views
                // directly.
                queryLiveInfo(liveInfo.getId(), new JsonRequestCallable<Result<LiveInfo>>() {
                    @Override
                    public void onSuccess(Result<LiveInfo> responseInfo) {
                        // A nonzero code and empty data both end at the plain ended text.
                        if (responseInfo.getCode() != 0) {
                            LogUtil.e(TAG, responseInfo.getMessage());
                            showLiveCover(getStringSafe(R.string.live_ended));
                            return;
                        }
                        if (responseInfo.getData() == null) {
                            showLiveCover(getStringSafe(R.string.live_ended));
                            return;
                        }

                        // The fetched info replaces liveInfo, so later calls see its recording
                        // fields; the ended text is shown first and may be replaced below.
                        liveInfo = responseInfo.getData();
                        showLiveCover(getStringSafe(R.string.live_ended));
                        // Checks run in order: empty path, then URL shape, then replay allowed,
                        // then file ready. A failed URL check keeps the ended text and only shows
                        // a toast.
                        if (TextUtils.isEmpty(liveInfo.getRecordFilePath())) {
                            showLiveCover(getStringSafe(R.string.live_ended_no_replay));
                            return;
                        }

                        if (!Patterns.WEB_URL.matcher(liveInfo.getRecordFilePath()).matches()) {
                            ToastUtil.toast(mActivity, "回放地址不正确");
                            return;
                        }

                        // Both flags must be 1 to play; replay allowed but not ready shows the
                        // not-ready text.
                        if (liveInfo.getIsRecordPlay() == 1) {
                            if (liveInfo.getIsRecordReady() == 1) {
                                hideLiveCover();
                                // startPlay picks the player type from the path's prefix and
                                // suffix; an .mp4 path also switches the fragment into VOD mode.
                                startPlay(liveInfo.getRecordFilePath());
                            } else {
                                showLiveCover(getStringSafe(R.string.live_ended_recording_file_not_ready));
                            }
                        } else {
                            showLiveCover(getStringSafe(R.string.live_ended_no_replay));
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.e(TAG, errorMsg);
                        showLiveCover(getStringSafe(R.string.live_ended));
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * Posts {"id": liveId} as JSON to the detail path under Config.getVmsUrl() and has Gson parse
     * the reply into Result<LiveInfo>.
     */
    private void queryLiveInfo(String liveId, JsonRequestCallable<Result<LiveInfo>> callable) {
        JSONObject postData = new JSONObject();
        // If put throws, the trace is printed and the request is still sent with whatever postData
        // holds.
        try {
            postData.put("id", liveId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil
                .postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getLiveDetail")
                .tag("queryLiveInfoAndJoin")
                .reqObj(postData.toString())
                .mainThread(true)
                .responseType(new TypeToken<Result<LiveInfo>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(callable);
    }

    /**
     * 根据状态显示UI
     *
     * @param info 直播信息
     */
    public void updateLiveUIByStatus(LiveInfo info) {
        // Replaces liveInfo before rebuilding, so the host's status change takes effect at once;
        // with null, showLiveUIByStatus stops right after the ISP check.
        this.liveInfo = info;
        showLiveUIByStatus();
    }

    /**
     * 开始播放音视频流
     *
     * @param url 音视频流地址
     */
    private void startPlay(String url) {
        // The type comes from the URL text: an rtmp prefix plays RTMP; an http prefix with .flv
        // plays FLV, with .m3u8 plays HLS, and with .mp4 plays MP4 with VOD controls. Anything
        // else only shows a toast, including a URL with text after the extension.
        if (url.startsWith("rtmp")) {
            mLivePlayer.startPlay(url, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
        } else if (url.startsWith("http")) {
            if (url.endsWith(".flv")) {
                mLivePlayer.startPlay(url, TXLivePlayer.PLAY_TYPE_LIVE_FLV);
            } else if (url.endsWith(".m3u8")) {
                mLivePlayer.startPlay(url, TXLivePlayer.PLAY_TYPE_VOD_HLS);
            } else if (url.endsWith(".mp4")) {
                // Only ever set to true, so once an .mp4 has started, the VOD controls take part
                // in every later show and hide.
                isVod = true;
                vodControlls.setVisibility(View.VISIBLE);
                mLivePlayer.startPlay(url, TXLivePlayer.PLAY_TYPE_VOD_MP4);
            } else {
                ToastUtil.toast(mActivity, getStringSafe(R.string.unsupport_live_type) + url);
            }
        } else {
            ToastUtil.toast(mActivity, getStringSafe(R.string.unsupport_live_type) + url);
        }
    }

    /**
     * 显示直播封面及状态信息
     *
     * @param status 直播状态信息
     */
    private void showLiveCover(String status) {
        // Returns when coverViews is still null, before binding.
        if (coverViews == null) {
            return;
        }
        // With a default cover the status text is constrained on all four sides and so centred;
        // otherwise clearing end and bottom pins it to the top-start corner.
        if (liveInfo != null && liveInfo.getIsDefaultCover() == 1) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tvLiveStatusDesc.getLayoutParams();
            params.startToStart = ConstraintSet.PARENT_ID;
            params.topToTop = ConstraintSet.PARENT_ID;
            params.endToEnd = ConstraintSet.PARENT_ID;
            params.bottomToBottom = ConstraintSet.PARENT_ID;
            tvLiveStatusDesc.setLayoutParams(params);
        } else {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tvLiveStatusDesc.getLayoutParams();
            params.startToStart = ConstraintSet.PARENT_ID;
            params.topToTop = ConstraintSet.PARENT_ID;
            params.endToEnd = ConstraintSet.UNSET;
            params.bottomToBottom = ConstraintSet.UNSET;
            tvLiveStatusDesc.setLayoutParams(params);
        }
        coverViews.setVisibility(View.VISIBLE);
        tvLiveStatusDesc.setText(status);

        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.mipmap.default_live_video_bg) // 加载中显示的占位图片
                .error(R.mipmap.default_live_video_bg); // 加载失败显示的占位图片
        // On a failed load the status text is re-centred, the same layout as the default-cover
        // case, since the fallback image is shown; returning false lets Glide still apply the
        // error image.
        RequestListener coverListener = new RequestListener() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tvLiveStatusDesc.getLayoutParams();
                params.startToStart = ConstraintSet.PARENT_ID;
                params.topToTop = ConstraintSet.PARENT_ID;
                params.endToEnd = ConstraintSet.PARENT_ID;
                params.bottomToBottom = ConstraintSet.PARENT_ID;
                // The layout change is posted through runOnUiThread.
                runOnUiThread(() -> {
                    tvLiveStatusDesc.setLayoutParams(params);
                });
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };
        // The default options apply to this request manager, so the same image covers both the
        // loading and the failed states.
        RequestManager glideRequestManager = Glide.with(ivCover.getContext()).applyDefaultRequestOptions(requestOptions);
        glideRequestManager
                .load(liveInfo == null ? R.mipmap.default_live_video_bg : liveInfo.getCoverUrl())
                .listener(coverListener)
                .into(ivCover);
    }

    /**
     * 隐藏直播封面信息
     */
    private void hideLiveCover() {
        if (coverViews != null) {
            coverViews.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the hide timer first so no pending task remains, then stops the player and
        // releases the video view before the base teardown.
        stopAutoHide();
        if (mLivePlayer != null) {
            mLivePlayer.stopPlay(true);
        }
        if (videoView != null) {
            videoView.onDestroy();
        }
        super.onDestroy();
    }

    @OnClick(R.id.iv_play)
    public void play() {
        // Pauses or resumes based on the player's current state and mirrors it in ivPlay's
        // selected flag, which isUserPause reads later; unlike switchPlayLive, it notifies the
        // activity rather than livePlayListener.
        if (mLivePlayer.isPlaying()) {
            LogUtil.d(TAG, "暂停播放");
            mLivePlayer.pause();
            ivPlay.setSelected(true);
        } else {
            LogUtil.d(TAG, "开始播放");
            mLivePlayer.resume();
            ivPlay.setSelected(false);
        }
        //播放/暂停状态变更通知
        ((LivingAcitivity) mActivity).sendScreenLockNotification();
    }

    @OnClick(R.id.video_view)
    public void videoViewClick() {
        // While locked, a tap only shows or hides the lock button; otherwise it flips the whole
        // overlay.
        if (icLock.isSelected()) {
            icLock.setVisibility(icLock.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else {
            if (liveControlls.getVisibility() == View.VISIBLE) {
                // Hiding cancels the countdown; showing in the branch below restarts it, and the
                // exit button appears only in landscape.
                stopAutoHide();
                icLock.setVisibility(View.GONE);
                liveControlls.setVisibility(View.GONE);
                ivExitFullScreen.setVisibility(View.GONE);
                if (isVod) {
                    vodControlls.setVisibility(View.GONE);
                }
            } else {
                startAutoHide();
                icLock.setVisibility(View.VISIBLE);
                liveControlls.setVisibility(View.VISIBLE);
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ivExitFullScreen.setVisibility(View.VISIBLE);
                }
                if (isVod) {
                    vodControlls.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @OnClick(R.id.tv_strategy)
    public void strategyClick() {
        showStrategy();
    }

    @OnClick(R.id.iv_exit_full_screen)
    public void exit() {
        // Requests portrait only when the screen is currently in landscape; in portrait, or in
        // another host, nothing happens.
        if (mActivity instanceof LivingAcitivity) {
            LivingAcitivity livingAcitivity = (LivingAcitivity) mActivity;
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                livingAcitivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @OnClick(R.id.tv_play_rate)
    public void switchPlayRate() {
        showRate();
    }

    @OnClick(R.id.tv_render_mode)
    public void switchRenderMode() {
        // Example: starting from 1, a tap sets 0 with the render_fill label, and the next tap goes
        // back to 1 with render_adjust.
        if (renderMode == 1) {
            renderMode = 0;
            tvRenderMode.setText(R.string.render_fill);
        } else {
            renderMode = 1;
            tvRenderMode.setText(R.string.render_adjust);
        }
        mLivePlayer.setRenderMode(renderMode);
    }

    @OnClick(R.id.iv_full_screen)
    public void fullScreen() {
        // Requests landscape and then asks the activity to go full screen; in another host nothing
        // happens.
        if (mActivity instanceof LivingAcitivity) {
            ((LivingAcitivity) mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ((LivingAcitivity) mActivity).videoFullScreen();
        }
    }

    /**
     * 锁屏按钮点击事件
     */
    @OnClick(R.id.iv_lock)
    public void lockScreen() {
        // Unlocking brings back the whole overlay (the exit button only in landscape) without
        // restarting the hide timer; locking hides everything except the lock button.
        if (icLock.isSelected()) {
            icLock.setVisibility(View.VISIBLE);
            liveControlls.setVisibility(View.VISIBLE);
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ivExitFullScreen.setVisibility(View.VISIBLE);
            }
            if (isVod) {
                vodControlls.setVisibility(View.VISIBLE);
            }
            icLock.setSelected(false);
        } else {
            liveControlls.setVisibility(View.GONE);
            ivExitFullScreen.setVisibility(View.GONE);
            if (isVod) {
                vodControlls.setVisibility(View.GONE);
            }
            icLock.setSelected(true);
        }
    }

    @OnClick(R.id.iv_refresh)
    public void refresh() {
        // Pausing and then resuming the same player is the retry; the refresh button is hidden
        // right away rather than on the next event.
        if (mLivePlayer != null) {
            mLivePlayer.pause();
            mLivePlayer.resume();
            flRefresh.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.iv_device_orientation)
    public void changeDeviceOrientation() {
        // Flips between portrait and landscape based on the current configuration, and only inside
        // LivingAcitivity.
        if (mActivity instanceof LivingAcitivity) {
            LivingAcitivity livingAcitivity = (LivingAcitivity) mActivity;
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                livingAcitivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                livingAcitivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * 弹窗显示“播放策略”选项
     */
    private void showStrategy() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_strategy, null, false);
        // measure(0, 0) uses UNSPECIFIED specs, so the popup's natural height is known before it
        // is shown.
        view.measure(0, 0);
        TextView tvSpeed = view.findViewById(R.id.tv_speed);
        TextView tvSmooth = view.findViewById(R.id.tv_smooth);
        TextView tvAuto = view.findViewById(R.id.tv_auto);
        PopupWindow popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.anim.anim_pop);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor((v, event) -> {
            return false;
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // In landscape the popup opens above the button: the offset is the button height plus the
        // popup height, negated. Example: a 40 button and a 200 popup give -240, putting the
        // popup's bottom at the button's top.
        int y = 0;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            y = tvStrategy.getMeasuredHeight() + view.getMeasuredHeight();
        }
        popupWindow.showAsDropDown(tvStrategy, 0, -y);

        // Each option builds a fresh TXLivePlayConfig with only the cache fields shown here and
        // sets the label text.
        tvSpeed.setOnClickListener(v -> {
            popupWindow.dismiss();
            // Speed option: auto-adjust with min and max both 1.
            TXLivePlayConfig mPlayConfig = new TXLivePlayConfig();
            mPlayConfig.setAutoAdjustCacheTime(true);
            mPlayConfig.setMinAutoAdjustCacheTime(1f);
            mPlayConfig.setMaxAutoAdjustCacheTime(1f);
            mLivePlayer.setConfig(mPlayConfig);
            tvStrategy.setText("极速");
        });
        tvSmooth.setOnClickListener(v -> {
            popupWindow.dismiss();
            // Smooth option: auto-adjust off, with both bounds at 5.
            TXLivePlayConfig mPlayConfig = new TXLivePlayConfig();
            mPlayConfig.setAutoAdjustCacheTime(false);
            mPlayConfig.setMinAutoAdjustCacheTime(5f);
            mPlayConfig.setMaxAutoAdjustCacheTime(5f);
            mLivePlayer.setConfig(mPlayConfig);
            tvStrategy.setText("流畅");
        });
        tvAuto.setOnClickListener(v -> {
            popupWindow.dismiss();
            // Auto option: the same 1 to 5 auto-adjust range as the initial config.
            TXLivePlayConfig mPlayConfig = new TXLivePlayConfig();
            mPlayConfig.setAutoAdjustCacheTime(true);
            mPlayConfig.setMinAutoAdjustCacheTime(1f);
            mPlayConfig.setMaxAutoAdjustCacheTime(5f);
            mLivePlayer.setConfig(mPlayConfig);
            tvStrategy.setText("自动");
        });
    }

    /**
     * 弹窗显示“播放速度”选项
     */
    private void showRate() {
        // Every direct child of the rate layout gets the same listener, which maps the child's id
        // to a rate.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.layout_rate, null, false);
        PopupWindow popupWindow = new PopupWindow(viewGroup,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        viewGroup.measure(0, 0);

        // An unmatched id plays at 1.0. Example: tv_rate_1_5 sets 1.5 and the label reads "1.5X";
        // the default case gives "1.0X".
        View.OnClickListener onClickListener = view -> {
            float rate = 1.0f;
            switch (view.getId()) {
                case R.id.tv_rate_0_5:
                    rate = 0.5f;
                    break;
                case R.id.tv_rate_1_25:
                    rate = 1.25f;
                    break;
                case R.id.tv_rate_1_5:
                    rate = 1.5f;
                    break;
                case R.id.tv_rate_2_0:
                    rate = 2.0f;
                    break;
                default:
                    break;
            }
            mLivePlayer.setRate(rate);
            popupWindow.dismiss();
            tvPlayRate.setText(rate + "X");
        };
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = viewGroup.getChildAt(i);
            childAt.setOnClickListener(onClickListener);
        }
        popupWindow.setAnimationStyle(R.anim.anim_pop);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor((view, motionEvent) -> {
            return false;
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        int y = 0;
        int orientation = getResources().getConfiguration().orientation;
        // Same landscape lift as in showStrategy, using the rate button and this layout's measured
        // heights.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            y = tvPlayRate.getMeasuredHeight() + viewGroup.getMeasuredHeight();
        }
        popupWindow.showAsDropDown(tvPlayRate, 0, -y);
    }

    private void startAutoHide() {
        // Cancelling first means the 10,000 ms countdown always restarts from the latest call.
        stopAutoHide();
        autoHideContollersTimer = new Timer();
        autoHideContollersTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, hence the isAdded check and the post to
                // the UI thread.
                if (isAdded()) {
                    mActivity.runOnUiThread(() -> {
                        ivExitFullScreen.setVisibility(View.GONE);
                        liveControlls.setVisibility(View.GONE);
                        icLock.setVisibility(View.GONE);
                        if (isVod) {
                            vodControlls.setVisibility(View.GONE);
                        }
                    });
                }

            }
        }, 10 * 1000);
    }

    private void stopAutoHide() {
        // Clearing the field lets the next startAutoHide create a new Timer, since a cancelled
        // Timer can't schedule again.
        if (autoHideContollersTimer != null) {
            autoHideContollersTimer.cancel();
            autoHideContollersTimer = null;
        }
    }

    /**
     * 分辨率转换，如1280x720转成720P
     * @param resolution 分辨率字符串
     * @return ”720P“、”1080P“，其他分辨率原样返回
     */
    private String translateResolution(String resolution) {
        // Only these exact strings are mapped, with both orientations of 720 and 1080 giving one
        // label; anything else, such as "640x360", is returned unchanged.
        switch (resolution) {
            case "1280x720":
            case "720x1280":
                return "720P";
            case "1920x1080":
            case "1080x1920":
                return "1080P";
            default:
                break;
        }
        return resolution;
    }

    /**
     * 直播是否处于播放状态
     *
     * @return true 播放中
     */
    public boolean isLivePlaying() {
        // False before initView has created the player.
        if (mLivePlayer != null) {
            return mLivePlayer.isPlaying();
        }
        return false;
    }

    /**
     * 切换直播的播放状态（播放或者暂停）
     */
    public void switchPlayLive() {
        // The same toggle as play(), but it reports to livePlayListener, passing the state read
        // from the player after the change.
        if (mLivePlayer != null) {
            if (mLivePlayer.isPlaying()) {
                mLivePlayer.pause();
                ivPlay.setSelected(true);
            } else {
                mLivePlayer.resume();
                ivPlay.setSelected(false);
            }
            if (livePlayListener != null) {
                livePlayListener.onLivePlayStatus(mLivePlayer.isPlaying());
            }
        }
    }

    public void setLivePlayListener(LivePlayListener livePlayListener) {
        this.livePlayListener = livePlayListener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags update the tip; progress set by the progress event arrives with fromUser
        // false. Example: progress 65,000 of max 300,000 sets the small bar to the same values.
        if (fromUser) { // 只处理用户拖动引起的进度变化
            seekTips.setVisibility(View.VISIBLE);
            int max = seekBar.getMax();
            tvSeekTime.setText(TimeUtil.unixTimestamp2BeijingTime(progress, "mm:ss") + "/" + TimeUtil.unixTimestamp2BeijingTime(max, "mm:ss"));
            pbSeekProgress.setMax(max);
            pbSeekProgress.setProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The flag stops progress events from overwriting the thumb, and pausing auto-hide keeps
        // the controls up during the drag.
        isSeekBarTouching = true;
        stopAutoHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekTips.setVisibility(View.GONE);
        isSeekBarTouching = false;
        startAutoHide();
        if (mLivePlayer != null) {
            // seek gets whole seconds: progress 65,432 ms becomes 65 and the 432 ms remainder is
            // dropped.
            mLivePlayer.seek(seekBar.getProgress() / 1000);
        }
        LogUtil.d("LiveVideoFragment", "onStopTrackingTouch=" + seekBar.getProgress());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the exit button follows rotation: portrait always hides it, and landscape shows it
        // only when the overlay is already visible.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ivExitFullScreen.setVisibility(View.GONE);
        } else {
            if (liveControlls.getVisibility() == View.VISIBLE) {
                ivExitFullScreen.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 获取已播放到的最大进度
     *
     * @return 播放时间
     */
    public int getTotalWatchTimeMs() {
        return totalWatchTimeMs;
    }

    /**
     * 用户是否手动暂停了播放
     *
     * @return true 已暂停
     */
    private boolean isUserPause() {
        // play() and switchPlayLive set this to true on pause and to false on resume; nothing else
        // shown here changes it.
        return ivPlay.isSelected();
    }
}
