/*
 * Drives the in-call video screen: one full-size renderer and one draggable small renderer show a
 * local stream, a remote stream and, while someone shares a screen, a remote shared-content
 * stream, and the fragment swaps which stream sits where. The host must call init with an EGL
 * context before the view is built, then feeds streams through attachVideo, onScreenSharingStart
 * and onScreenSharingStop. Each renderer remembers its current stream in a view tag, so that
 * stream can be detached before the next one is attached. Tapping the small renderer swaps the two
 * views, and the full renderer's watermark is shown or hidden by whether it now shows shared
 * content. WebRTC stats reports passed to updateStats become bitrate, codec, resolution and
 * frame-rate text in three separate panels, and a listener hears about renderer setup, clicks and
 * swaps.
 */
package com.alvoria.phone.fragment;

import android.content.res.Configuration;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cm.rtc.SipConferenceConnection;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.ConferenceActivity;
import com.alvoria.phone.activity.SipConferenceActivity;
import com.alvoria.phone.model.WaterMarkConfig;
import api.util.DensityUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.gestureviewbinder.GestureViewBinder;
import com.gyf.immersionbar.ImmersionBar;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.EglBase;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.SurfaceViewRendererWithWaterMark;

import owt.base.LocalStream;
import owt.base.Stream;
import owt.conference.RemoteMixedStream;
import owt.conference.RemoteStream;

public class VideoFragment extends BaseFragment {
    private static final String TAG = "VideoFragment";
    /**
     * Set to true by the first drag of the small renderer and read by callers through
     * isLocalViewMoved.
     */
    private boolean isLocalViewMoved = false;

    @BindView(R.id.full_renderer)
    SurfaceViewRendererWithWaterMark fullRenderer;

    @BindView(R.id.small_renderer)
    SurfaceViewRenderer smallRenderer;

    @BindView(R.id.fl_small_renderer_wrapper)
    FrameLayout smallRendererWrapper;

    @BindView(R.id.ll_sent_stats)
    LinearLayout llSentStats;

    @BindView(R.id.ll_recv_stats)
    LinearLayout llRecvStats;

    @BindView(R.id.ll_content_recv_stats)
    LinearLayout llContentRecvStats;

    @BindView(R.id.sv_stats)
    ScrollView svStats;

    @BindView(R.id.btn_stats_close)
    Button btnStatsClose;

    @BindView(R.id.tv_stats_outbound_bitrate)
    TextView tvStatsOutboundBitrate;

    @BindView(R.id.tv_stats_outbound_encoder)
    TextView tvStatsOutboundEncoder;

    @BindView(R.id.tv_stats_outbound_res)
    TextView tvStatsOutboundRes;

    @BindView(R.id.tv_stats_outbound_fps)
    TextView tvStatsOutboundFps;

    @BindView(R.id.tv_stats_inbound_bitrate)
    TextView tvStatsInboundBitrate;

    @BindView(R.id.tv_stats_inbound_loserate)
    TextView tvStatsInboundLoserate;

    @BindView(R.id.tv_stats_inbound_delay)
    TextView tvStatsInboundDelay;

    @BindView(R.id.tv_stats_inbound_jitter)
    TextView tvStatsInboundJitter;

    @BindView(R.id.tv_stats_inbound_encoder)
    TextView tvStatsInboundEncoder;

    @BindView(R.id.tv_stats_inbound_res)
    TextView tvStatsInboundRes;

    @BindView(R.id.tv_stats_inbound_fps)
    TextView tvStatsInboundFps;

    @BindView(R.id.tv_stats_content_bitrate)
    TextView tvStatsContentBitrate;

    @BindView(R.id.tv_stats_content_loserate)
    TextView getTvStatsContentLoserate;

    @BindView(R.id.tv_stats_content_delay)
    TextView tvStatsContentDelay;

    @BindView(R.id.tv_stats_content_jitter)
    TextView tvStatsContentJitter;

    @BindView(R.id.tv_stats_content_encoder)
    TextView tvStatsContentEncoder;

    @BindView(R.id.tv_stats_content_res)
    TextView tvStatsContentRes;

    @BindView(R.id.tv_stats_content_fps)
    TextView tvStatsContentFps;

    @BindView(R.id.tv_stats_outbound_loserate)
    TextView tvStatsOutboundLoseRate;

    @BindView(R.id.tv_stats_outbound_delay)
    TextView tvStatsOutboundDelay;

    @BindView(R.id.tv_stats_outbound_jitter)
    TextView tvStatsOutboundJitter;

    /**
     * Gesture handling for the full renderer inside the parent layout; resetView is called on it
     * after rotation.
     */
    private GestureViewBinder gestureViewBindingVideoView;
    /**
     * Offset from the touch point to the small view's top-left corner, captured on ACTION_DOWN so
     * the view follows the finger without jumping.
     */
    private float xLocal;
    private float yLocal;
    private EglBase eglBase;
    /**
     * Last cumulative byte and frame counters seen for each of the three streams; updateStats
     * subtracts them from the new totals, so outbound, inbound and shared-content counts are kept
     * apart.
     */
    private BigInteger lastBytesSent = BigInteger.valueOf(0);
    private BigInteger lastBytesReceived = BigInteger.valueOf(0);
    private BigInteger lastContentBytesReceived = BigInteger.valueOf(0);
    private long lastFpsSent = 0;
    private long lastFpsReceived = 0;
    private long lastContentFpsReceived = 0;
    /**
     * Reused buffer filled with the display size, shared by the touch listener and
     * moveLocalRenderer.
     */
    private final Point point = new Point();
    /**
     * Offset above the small renderer's default position; it must be set through setBannerHeight
     * before initView and before moveLocalRenderer to take effect.
     */
    private float bannerHeight;
    private Stream localStream;
    private Stream remoteStream;
    private Stream remoteScreenStream;
    /**
     * False in the default layout, true after an odd number of taps on the small renderer has
     * swapped the two views; onScreenSharingStart and onScreenSharingStop put it back to false.
     */
    private boolean switchSmallAndFull;
    private VideoFragmentListener listener;

    @BindView(R.id.layout_audio_mode)
    ConstraintLayout layoutAudioMode;

    @BindView(R.id.tv_user_head)
    TextView tvUserHead;

    @BindView(R.id.tv_user_displayname)
    TextView tvUserDisplayname;

    //是否需要显示普通画面水印
    private boolean needMainWaterMark;

    //是否需要显示共享画面水印
    private boolean needSlideWaterMark;

    /**
     * Volatile so a read through isScreenSharing from another thread sees the latest value written
     * by the sharing callbacks.
     */
    private volatile boolean screenSharing;
    /**
     * Time of the last ACTION_DOWN, used to tell a tap from a drag.
     */
    private long lastTimestamp;

    public void setListener(VideoFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_video;
    }

    /**
     * Must be called before initView; without an EglBase neither renderer is initialised or given
     * listeners.
     */
    public void init(EglBase eglBase) {
        this.eglBase = eglBase;
    }

    public boolean isScreenSharing() {
        return screenSharing;
    }

    @Override
    public void initView() {
        if (eglBase != null) {
            fullRenderer.init(eglBase.getEglBaseContext(), null);
            fullRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            fullRenderer.setEnableHardwareScaler(true);
            fullRenderer.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFragmentClick();
                }
            });
            // Watermark text is the user name followed by today's date; updateWaterMarkContent can
            // replace it later.
            fullRenderer.setWaterMarkContent(getWaterMarkContent());

            smallRenderer.init(eglBase.getEglBaseContext(), null);
            smallRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            smallRenderer.setEnableHardwareScaler(true);
            // Draws the small renderer's surface above the full renderer's surface so the
            // overlapping picture stays visible.
            smallRenderer.setZOrderMediaOverlay(true);
            // The touch listener sits on the wrapper, so dragging moves the frame and its renderer
            // together.
            smallRendererWrapper.setOnTouchListener(localTouchListener);
            smallRenderer.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Each surface size change puts the small view back at its default corner for
                    // the current orientation.
                    moveLocalRenderer();
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            });
        }

        // The listener gets both renderers even when eglBase was null and they were left
        // uninitialised.
        if (listener != null) {
            listener.onRenderer(smallRenderer, fullRenderer);
        }
        gestureViewBindingVideoView = GestureViewBinder.bind(mActivity, (ViewGroup) view.findViewById(R.id.parent), fullRenderer);
        gestureViewBindingVideoView.setFullGroup(true);

        // The sent-stats panel is pushed below the status bar and the close button above the
        // navigation bar so neither sits under system bars.
        int statusBarHeight = ImmersionBar.getStatusBarHeight(this);
        int navigationBarHeight = ImmersionBar.getNavigationBarHeight(this);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llSentStats.getLayoutParams();
        layoutParams.topMargin = statusBarHeight;
        llSentStats.setLayoutParams(layoutParams);

        ConstraintLayout.LayoutParams statsCloseParams = (ConstraintLayout.LayoutParams) btnStatsClose.getLayoutParams();
        statsCloseParams.bottomMargin = navigationBarHeight;
        btnStatsClose.setLayoutParams(statsCloseParams);

        LogUtil.d("test", "bannerHeight: " + bannerHeight);
        // Initial vertical position is the banner height plus 16 dp, e.g. a 150 px banner at
        // density 3 gives 150 + 48 = 198 px.
        moveLocalView((int) (bannerHeight + DensityUtil.dp2px(mActivity, 16)));
    }

    @Override
    public void initData() {
        // Both watermark flags default to true when an argument is missing, and stay false, their
        // field default, when there are no arguments at all.
        if (getArguments() != null) {
            needSlideWaterMark = getArguments().getBoolean("need_slide_watermark", true);
            needMainWaterMark = getArguments().getBoolean("need_main_watermark", true);
        }

        // A stored config whose isShow is true clears both flags, which leaves showWaterMark with
        // no branch to take.
        WaterMarkConfig waterMarkConfig = SpfUtils.getObj("watermark_config", WaterMarkConfig.class);
        if (waterMarkConfig != null && waterMarkConfig.isShow()) {
            needSlideWaterMark = false;
            needMainWaterMark = false;
        }
        // Starts with the full renderer treated as showing normal video, not shared content.
        showWaterMark(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the EGL surface only if init supplied a context.
        if (eglBase != null) {
            eglBase.releaseSurface();
        }
    }

    /**
     * Drags the small renderer wrapper within the display bounds and treats a quick release as a
     * click that swaps the two renderers.
     */
    private View.OnTouchListener localTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    lastTimestamp = System.currentTimeMillis();
                    mActivity.getWindowManager().getDefaultDisplay().getSize(point);
                    // Stores the difference between the view's position and the raw screen point
                    // so later moves keep the same grab offset.
                    xLocal = view.getX() - event.getRawX();
                    yLocal = view.getY() - event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    isLocalViewMoved = true;
                    float x = event.getRawX() + xLocal;
                    float y = event.getRawY() + yLocal;
                    // Clamps so the view stays fully on screen: a 270 px wide view on a 1080 px
                    // display cannot go past x = 810, and negative values become 0.
                    if (view.getWidth() + x > point.x) {
                        x = point.x - view.getWidth();
                    } else if (x < 0) {
                        x = 0;
                    }
                    if (view.getHeight() + y > point.y) {
                        y = point.y - view.getHeight();
                    } else if (y < 0) {
                        y = 0;
                    }
                    // Zero duration makes the animator move the view at once to the new point.
                    view.animate().x(x).y(y).setDuration(0).start();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Counts as a click only if the wrapper's first child is visible and less than
                    // 200 ms passed since ACTION_DOWN; a short drag that ends within that time
                    // also counts.
                    if (smallRendererWrapper.getChildCount() > 0 && View.VISIBLE == smallRendererWrapper.getChildAt(0).getVisibility() && System.currentTimeMillis() - lastTimestamp < 200) {
                        if (mActivity instanceof ConferenceActivity) {
                            smallRendererClick();
                        } else if (mActivity instanceof SipConferenceActivity) {
                            // SIP conferences hand the swap to the shared connection instead of
                            // this fragment's smallRendererClick.
                            SipConferenceConnection.getInstance().smallRendererClick();
                        }
                    }
                    break;
                }
            }
            // Consumes every event so the gesture is not passed to views underneath.
            return true;
        }
    };

    public void setBannerHeight(float bannerHeight) {
        this.bannerHeight = bannerHeight;
    }

    /**
     * Hides only the panel matching the direction and stream kind; isScreenCast is ignored for
     * outbound.
     */
    public void clearStats(boolean isOutbound, boolean isScreenCast) {
        runOnUiThread(() -> {
            if (isOutbound) {
                llSentStats.setVisibility(View.GONE);
            } else {
                if (isScreenCast) {
                    llContentRecvStats.setVisibility(View.GONE);
                } else {
                    llRecvStats.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Walks one stats report: an outbound-rtp or inbound-rtp video entry gives the codec id and a
     * byte delta, and a video track entry gives resolution and a frame delta. Which stored counter
     * is used depends on isOutbound and isScreenCast, so each panel keeps its own history. If
     * several entries match, the last one read wins.
     */
    public void updateStats(RTCStatsReport report, boolean isOutbound, boolean isScreenCast) {
        long videoBytes = 0;
        String codec = null;
        long width = 0;
        long height = 0;
        long frameRate = 0;
        for (RTCStats stats : report.getStatsMap().values()) {
            if (stats.getType().equals(isOutbound ? "outbound-rtp" : "inbound-rtp")) {
                Map<String, Object> members = stats.getMembers();
                if (members.get("mediaType").equals("video")) {
                    codec = (String) members.get("codecId");
                    if (isOutbound) {
                        BigInteger bytesSent = (BigInteger) members.get("bytesSent");
                        // Counters are cumulative, so subtracting the previous total gives bytes
                        // since the last report; the new total is then kept for next time.
                        videoBytes = bytesSent.longValue() - lastBytesSent.longValue();
                        lastBytesSent = bytesSent;
                    } else {
                        if (!isScreenCast) {
                            BigInteger bytesReceived = (BigInteger) members.get("bytesReceived");
                            videoBytes = bytesReceived.longValue() - lastBytesReceived.longValue();
                            lastBytesReceived = bytesReceived;
                        } else {
                            BigInteger bytesReceived = (BigInteger) members.get("bytesReceived");
                            videoBytes = bytesReceived.longValue() - lastContentBytesReceived.longValue();
                            lastContentBytesReceived = bytesReceived;
                        }
                    }
                }
            }

            if ("track".equals(stats.getType())) {
                Map<String, Object> members = stats.getMembers();
                if ("video".equals(members.get("kind"))) {
                    // Keeps the previous value, starting at 0, when a size is missing, so a report
                    // with no size shows "0x0".
                    width = members.get("frameWidth") != null ? (long) members.get("frameWidth") : width;
                    height = members.get("frameHeight") != null ? (long) members.get("frameHeight") : height;
                    // 获取帧率
                    if (isOutbound && null != members.get("framesSent")) {
                        long frameSent = (long) members.get("framesSent");
                        frameRate = frameSent - lastFpsSent;
                        lastFpsSent = frameSent;
                    } else if (!isOutbound && !isScreenCast && null != members.get("framesReceived")) {
                        long frameReceived = (long) members.get("framesReceived");
                        frameRate = frameReceived - lastFpsReceived;
                        lastFpsReceived = frameReceived;
                    } else if (!isOutbound && isScreenCast && null != members.get("framesReceived")) {
                        long frameReceived = (long) members.get("framesReceived");
                        frameRate = frameReceived - lastContentFpsReceived;
                        lastContentFpsReceived = frameReceived;
                    }
                }
            }
        }

        // The codec id is a key into the same report; that entry's mime type is shown, or an empty
        // string when no video rtp entry was found.
        final String code = null != codec ? (String) report.getStatsMap().get(codec).getMembers().get("mimeType") : "";
        // A delta of 400000 bytes gives 400000 * 8 / 5000 = 640, shown as "640kbps"; integer
        // division drops any remainder.
        final String kbits = videoBytes * 8 / 5000 + "kbps";
        final String resolution = width + "x" + height;
        // Frame delta divided by the same 5 as the bitrate and truncated: 74 frames give "14".
        final String fr = frameRate / 5 + "";
        // Text views may only be touched on the main thread, so values are computed first and
        // posted; the matching panel is made visible again if clearStats had hidden it.
        runOnUiThread(() -> {
            if (isOutbound) {
                llSentStats.setVisibility(View.VISIBLE);
                tvStatsOutboundBitrate.setText(kbits);
                tvStatsOutboundEncoder.setText(code);
                tvStatsOutboundRes.setText(resolution);
                tvStatsOutboundFps.setText(fr);
            } else {
                if (!isScreenCast) {
                    llRecvStats.setVisibility(View.VISIBLE);
                    tvStatsInboundBitrate.setText(kbits);
                    tvStatsInboundEncoder.setText(code);
                    tvStatsInboundRes.setText(resolution);
                    tvStatsInboundFps.setText(fr);
                } else {
                    llContentRecvStats.setVisibility(View.VISIBLE);
                    tvStatsContentBitrate.setText(kbits);
                    tvStatsContentEncoder.setText(code);
                    tvStatsContentRes.setText(resolution);
                    tvStatsContentFps.setText(fr);
                }
            }
        });
    }

    @OnClick(R.id.btn_stats_close)
    public void onCloseStatsClick() {
        // Only the regular conference activity has a statistics panel toggle; other hosts ignore
        // the button.
        if (mActivity instanceof ConferenceActivity) {
            ((ConferenceActivity) mActivity).switchStatisticsPanel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.LayoutParams layoutParams = fullRenderer.getLayoutParams();
        // Portrait fills the width and wraps the height, landscape the reverse.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            }
        }
        // After rotation any pan or zoom on the full renderer is undone and the small renderer
        // moves to the corner for the new orientation.
        resetRemoteRenderer();
        moveLocalRenderer();
    }

    /**
     * Places the small renderer at its default corner: in portrait a 90x160 dp box at the right
     * edge below the banner, in landscape a 160x90 dp box at the bottom-left, both 16 dp from the
     * edges.
     */
    public void moveLocalRenderer() {
        // Returns early when the fragment is detached, since getResources needs an attached
        // fragment and a surface callback can still arrive.
        if (!isAdded()) {
            return;
        }
        mActivity.getWindowManager().getDefaultDisplay().getSize(point);
        int margin = DensityUtil.dp2px(mActivity, 16);
        int orientation = getResources().getConfiguration().orientation;
        ViewGroup.LayoutParams params = smallRendererWrapper.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = DensityUtil.dp2px(mActivity, 90);
            params.height = DensityUtil.dp2px(mActivity, 160);
            // In portrait at density 3 on a 1080 px wide display: width 270, margin 48, so x =
            // 1080 - 270 - 48 = 762 and y = banner height + 48.
            runOnUiThread(() -> smallRendererWrapper.animate().x(point.x - params.width - margin).y(bannerHeight + margin).setDuration(300).start());
        } else {
            params.width = DensityUtil.dp2px(mActivity, 160);
            params.height = DensityUtil.dp2px(mActivity, 90);
            // In landscape x is the 16 dp margin and y leaves the box height plus margin above the
            // bottom, e.g. 1080 - 270 - 48 = 762 on a 1080 px tall display.
            runOnUiThread(() -> smallRendererWrapper.animate().x(margin).y(point.y - params.height - margin).setDuration(300).start());
        }
    }

    private void resetRemoteRenderer() {
        if (gestureViewBindingVideoView != null) {
            gestureViewBindingVideoView.resetView();
        }
    }

    /**
     * The close button is shown and hidden together with the scroll view.
     */
    public void showStats(boolean showStats) {
        svStats.setVisibility(showStats ? View.VISIBLE : View.GONE);
        btnStatsClose.setVisibility(showStats ? View.VISIBLE : View.GONE);
    }

    public boolean isLocalViewMoved() {
        return isLocalViewMoved;
    }

    /**
     * Only the vertical position changes; nothing happens before the views are bound.
     */
    public void moveLocalView(int y) {
        if (smallRendererWrapper != null) {
            smallRendererWrapper.animate().y(y).setDuration(300).start();
        }
    }

    public void setLocalStream(Stream localStream) {
        this.localStream = localStream;
    }

    public void setRemoteScreenStream(Stream remoteScreenStream) {
        this.remoteScreenStream = remoteScreenStream;
    }

    public void setRemoteStream(Stream remoteStream) {
        this.remoteStream = remoteStream;
    }

    /**
     * Screen share begins: the remote camera goes to the small view and the shared content to the
     * full view, the swap flag is reset, and the watermark follows the shared-content rule.
     */
    public void onScreenSharingStart(RemoteStream remoteStream, RemoteStream remoteScreenStream) {
        screenSharing = true;
        switchSmallAndFull = false;
        attachVideo(remoteStream, smallRenderer);
        attachVideo(remoteScreenStream, fullRenderer);
        moveLocalRenderer();
        if (listener != null) {
            listener.onRendererExchange(true, false);
        }
        showWaterMark(true);
    }

    /**
     * Screen share ends: local video returns to the small view, kept hidden when hideLocal is
     * true, and remote video to the full view.
     */
    public void onScreenSharingStop(LocalStream localStream, RemoteStream remoteStream, boolean hideLocal) {
        screenSharing = false;
        switchSmallAndFull = false;
        attachVideo(localStream, smallRenderer, hideLocal);
        attachVideo(remoteStream, fullRenderer);
        moveLocalRenderer();
        if (listener != null) {
            listener.onRendererExchange(false, true);
        }
        showWaterMark(false);
    }

    /**
     * Same as the three-argument form with the view left visible.
     */
    public void attachVideo(Stream stream, SurfaceViewRenderer view) {
        attachVideo(stream, view, false);
    }

    /**
     * Detaches whatever stream the view shows now, records the new one in the field for its kind
     * so smallRendererClick can reuse it, then attaches it. Local video is mirrored by the stored
     * "preview_mirror" preference; remote video is not mirrored.
     */
    public void attachVideo(Stream stream, SurfaceViewRenderer view, boolean hide) {
        if (view != null) {
            detachCurrentStream(view);
            if (stream instanceof LocalStream) {
                boolean isMirror = SpfUtils.getBoolean("preview_mirror", false);
                LogUtil.d(TAG, "设置localStream，mirror：" + isMirror);
                localStream = stream;
                view.setMirror(isMirror);
            } else if (stream instanceof RemoteStream) {
                if (isScreenSharingStream((RemoteStream) stream)) {
                    LogUtil.d(TAG, "设置remoteScreenStream");
                    remoteScreenStream = stream;
                } else {
                    LogUtil.d(TAG, "设置remoteStream");
                    this.remoteStream = stream;
                }
                view.setMirror(false);
            }
            // A null stream or one without video leaves the view detached and keeps its previous
            // tag.
            attachVideoInternal(stream, view, hide);
        }
    }

    /**
     * A stream counts as shared content when either the conference check or the SIP check accepts
     * it.
     */
    private boolean isScreenSharingStream(RemoteStream stream) {
        return isUlinkScreenSharingStream(stream) || isSipScreenSharingStream(stream);
    }

    /**
     * True when the source info says SCREEN_CAST or the stream attribute "type" equals
     * "screen-cast"; null gives false.
     */
    private boolean isUlinkScreenSharingStream(RemoteStream stream) {
        if (stream != null) {
            if (stream.getStreamSourceInfo().videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST) {
                LogUtil.d(TAG, "是SCREEN_CAST");
                return true;
            }
            if (stream.getAttributes() != null && "screen-cast".equals(stream.getAttributes().get("type"))) {
                LogUtil.d(TAG, "是screen-cast");
                return true;
            }
        }
        return false;
    }

    /**
     * True when the stream id contains "slide"; otherwise a mixed stream counts only when its view
     * is "sipscreen", and any other stream is false.
     */
    private boolean isSipScreenSharingStream(RemoteStream stream) {
        if (stream != null) {
            if (stream.id().contains("slide")) {
                LogUtil.d(TAG, "是slide");
                return true;
            }
            if (stream instanceof RemoteMixedStream) {
                RemoteMixedStream mixedStream = (RemoteMixedStream) stream;
                LogUtil.d(TAG, "是sipscreen: " + "sipscreen".equals(mixedStream.view));
                return "sipscreen".equals(mixedStream.view);
            }
        }
        return false;
    }

    /**
     * The tag is set at once on the calling thread so detachCurrentStream and isScreenSharingFull
     * see the new stream, while clearing, visibility and attach are posted to the main thread.
     */
    public void attachVideoInternal(Stream stream, SurfaceViewRenderer view, boolean hide) {
        if (stream != null && stream.hasVideo() && view != null) {
            LogUtil.d(TAG, "attachVideoInternal");
            view.setTag(R.id.render_stream, stream);
            runOnUiThread(() -> {
                view.clearImage();
                view.setVisibility(hide ? View.GONE : View.VISIBLE);
                stream.attach(view);
            });
        }
    }

    /**
     * Detaches a given stream, unlike detachCurrentStream which uses the tag; the tag itself is
     * left as it was.
     */
    public void detachVideoInternal(Stream stream, SurfaceViewRenderer view) {
        if (stream != null && stream.hasVideo() && view != null) {
            stream.detach(view);
            view.clearImage();
        }
    }

    /**
     * Uses the tag written by attachVideoInternal to find the stream to detach; the tag stays, so
     * attachBeforeStream can put the same stream back.
     */
    public void detachCurrentStream(SurfaceViewRenderer view) {
        if (view != null && view.getTag(R.id.render_stream) instanceof Stream) {
            Stream stream = (Stream) view.getTag(R.id.render_stream);
            if (stream.hasVideo()) {
                stream.detach(view);
                view.clearImage();
            }
        }
    }

    public void attachBeforeStream(SurfaceViewRenderer view) {
        if (view != null && view.getTag(R.id.render_stream) instanceof Stream) {
            Stream stream = (Stream) view.getTag(R.id.render_stream);
            if (stream.hasVideo()) {
                stream.attach(view);
            }
        }
    }

    /**
     * Swaps the streams in the two views. With switchSmallAndFull false, the small view gets the
     * shared content during sharing or the remote camera otherwise, and the full view gets the
     * remote camera or the local camera; with it true the default arrangement is restored. Missing
     * streams are only logged, and attachVideo then leaves that view detached.
     */
    public void smallRendererClick() {
        LogUtil.d(TAG, "screenSharing:" + screenSharing + ", switchSmallAndFull=" + switchSmallAndFull);
        if (localStream == null) {
            LogUtil.e(TAG, "localStream is null");
        }
        if (remoteStream == null) {
            LogUtil.e(TAG, "remoteStream is null");
        }
        if (remoteScreenStream == null) {
            LogUtil.e(TAG, "remoteScreenStream is null");
        }
        if (switchSmallAndFull) {
            attachVideo((screenSharing ? remoteStream : localStream), smallRenderer);
            attachVideo((screenSharing ? remoteScreenStream : remoteStream), fullRenderer);
        } else {
            attachVideo((screenSharing ? remoteScreenStream : remoteStream), smallRenderer);
            attachVideo((screenSharing ? remoteStream : localStream), fullRenderer);
        }
        // The flag flips only after both views are reattached, so the next tap reverses this one.
        switchSmallAndFull = !switchSmallAndFull;
        // Reads the full view's tag rather than the flags, so the watermark follows what is
        // actually on screen.
        boolean isShowingScreenShare = isScreenSharingFull();
        LogUtil.d(TAG, "共享画面全屏显示：" + isShowingScreenShare);
        showWaterMark(isShowingScreenShare);
        // The listener hears about swaps only while sharing is active.
        if (listener != null && screenSharing) {
            listener.onRendererExchange(isShowingScreenShare, !isShowingScreenShare);
        }
    }

    //全屏是否正显示共享界面
    private boolean isScreenSharingFull() {
        // A local stream or an empty tag counts as not shared content.
        boolean isShowingScreenShare = false;
        Object object = fullRenderer.getTag(R.id.render_stream);
        if (object instanceof RemoteStream) {
            isShowingScreenShare = isScreenSharingStream((RemoteStream) object);
        }
        return isShowingScreenShare;
    }

    /**
     * Both flags: always shown; main only: shown unless shared content is full-screen; slide only:
     * shown only for shared content; neither: the renderer is left as it is.
     */
    private void showWaterMark(boolean isShowingScreenShare) {
        runOnUiThread(() -> {
            if (needMainWaterMark && needSlideWaterMark) {
                fullRenderer.showWaterMark(true);
            } else if (needMainWaterMark) {
                fullRenderer.showWaterMark(!isShowingScreenShare);
            } else if (needSlideWaterMark) {
                fullRenderer.showWaterMark(isShowingScreenShare);
            }
        });
    }

    /**
     * Shows the audio-only overlay with the given head text and display name over the video.
     */
    public void switchAudioMode(String header, String displayname) {
        runOnUiThread(() -> {
            tvUserHead.setText(header);
            tvUserDisplayname.setText(displayname);
            layoutAudioMode.setVisibility(View.VISIBLE);
        });
    }

    public void exitAudioMode() {
        runOnUiThread(() -> layoutAudioMode.setVisibility(View.GONE));
    }

    public boolean isSwitchSmallAndFull() {
        return switchSmallAndFull;
    }

    /**
     * Replaces the watermark text with the given content and today's date, then reapplies the
     * visibility rule for what is full-screen now.
     */
    public void updateWaterMarkContent(String content) {
        fullRenderer.setWaterMarkContent(String.format("%s %s", content, TimeUtil.unixTimestamp2BeijingTime(System.currentTimeMillis(), "yyyy-MM-dd")));
        showWaterMark(isScreenSharingFull());
    }

    private String getWaterMarkContent() {
        return String.format("%s %s", UserUtil.getUserName(), TimeUtil.unixTimestamp2BeijingTime(System.currentTimeMillis(), "yyyy-MM-dd"));
    }

    /**
     * Callbacks to the host: onRenderer after renderer setup in initView, onFragmentClick on a tap
     * on the full renderer, and onRendererExchange after a swap, with the two flags passed by the
     * share start, share stop and tap paths.
     */
    public interface VideoFragmentListener {
        void onRenderer(SurfaceViewRenderer smallRenderer, SurfaceViewRenderer fullRenderer);

        void onFragmentClick();

        void onRendererExchange(boolean fullPortrait, boolean smallPortrait);
    }
}
