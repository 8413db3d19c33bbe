/*
 * Shows one participant's video in a WebRTC SurfaceViewRenderer, with a placeholder showing the
 * first character of their name and an overlay shown while video is muted. After construction,
 * call init before the other methods, because initView finds the child views that the setters use.
 * attachStream connects a stream to the renderer only when the stream has video. Double taps are
 * detected from the time between two presses in a row. The size setters change the layout params
 * directly, so the view must already have params.
 */
package api.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.android.sdk.R;
import com.mideto.base.log.LogManager;

import java.util.UUID;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import owt.base.Stream;

public class HeadRendererView extends RelativeLayout {

    private static final String TAG = HeadRendererView.class.getSimpleName();

    /**
     * inflate with a non-null root attaches the layout to this view and returns the root, so
     * rootView is this view.
     */
    private ViewGroup rootView;    //根布局
    private ViewType mViewType;    //视图类型
    private EglBase mEglBase;
    private SurfaceViewRenderer renderer;    //渲染器
    private TextView tvParticipantPhoto;    //与会者
    private String mParticipantName;    //与会者姓名
    private FrameLayout flAudioMode;    //声音模式
    private boolean videoMute;    //视频是否被静音
    private Stream mStream;
    private boolean audioMute;    //音频是否被静音
    /**
     * The double-tap window, in milliseconds.
     */
    private final long doubleClickDuration = 200;
    private long lastClickTime;
    private OnDoubleClickListener onDoubleClickListener;
    /**
     * A random id made per instance, so two views stay distinct even with the same stream or name.
     */
    private String uuid;    //唯一标识

    public HeadRendererView(Context context) {
        super(context);
        rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_head_renderer_view, this);
        uuid = UUID.randomUUID().toString();
    }

    public void init(ViewType mViewType, EglBase eglBase) {
        this.mViewType = mViewType;
        this.mEglBase = eglBase;
        initView();
    }

    private void initView() {
        renderer = rootView.findViewById(R.id.renderer);
        tvParticipantPhoto = rootView.findViewById(R.id.tv_participant_photo);
        flAudioMode = rootView.findViewById(R.id.fl_audio_mode);

        // The renderer is initialized only when an EGL base is given; the steps below still run
        // either way.
        if (mEglBase != null)
            renderer.init(mEglBase.getEglBaseContext(), null);
        renderer.setEnableHardwareScaler(true);

        switch (mViewType) {
            case LOCAL:
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                renderer.setZOrderMediaOverlay(true);
                break;
            case REMOTE:
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case SCREEN_CAST:
                // Both arguments are FIT, so screen content is letterboxed and never cropped,
                // whether or not its orientation matches the view.
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
        }
    }

    public void setParticipantName(String name) {
        // The update is posted to the view's thread, and the name is stored inside the runnable,
        // so getParticipantName returns the old value until the post runs.
        tvParticipantPhoto.post(new Runnable() {
            @Override
            public void run() {
                mParticipantName = name;
                tvParticipantPhoto.setText(getFirstName(mParticipantName));
            }
        });
    }

    /**
     * Returns one character after trimming, so "  Alice " gives "A", and null or blank names give
     * "".
     */
    private String getFirstName(String name) {
        if (TextUtils.isEmpty(name) || name.trim().isEmpty()) {
            return "";
        }
        return name.trim().substring(0, 1);
    }

    public void setAudioStatus(boolean isMute) {
        // The flag is only stored for isAudioMute; nothing on screen changes.
        this.audioMute = isMute;
    }

    public void setVideoStatus(boolean isMute) {
        flAudioMode.post(new Runnable() {
            @Override
            public void run() {
                videoMute = isMute;
                if (videoMute) {
                    // Clearing the image removes the last frame, so stale video is not left
                    // showing under the overlay.
                    renderer.clearImage();
                    flAudioMode.setVisibility(VISIBLE);
                } else {
                    flAudioMode.setVisibility(GONE);
                }
            }
        });
    }

    public String getUuid() {
        return uuid;
    }

    public ViewType getViewType() {
        return mViewType;
    }

    public SurfaceViewRenderer getRenderer() {
        return renderer;
    }

    public void attachStream(Stream stream) {
        // The stream is kept even when it has no video, but then no renderer is attached.
        this.mStream = stream;
        if (stream.hasVideo()) {
            mStream.attach(renderer);
        }
    }

    public String getParticipantName() {
        return mParticipantName;
    }

    public boolean isAudioMute() {
        return audioMute;
    }

    public boolean isVideoMute() {
        return videoMute;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener onDoubleClickListener) {
        this.onDoubleClickListener = onDoubleClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN counts. With presses at 1000 and 1150 ms, the gap of 150 is under 200,
        // so the listener fires. lastClickTime updates on every press, so each further quick press
        // fires again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < doubleClickDuration && onDoubleClickListener != null) {
                LogManager.d(TAG, "触发双击事件");
                onDoubleClickListener.onDoubleClick(this);
            }
            lastClickTime = clickTime;
        }
        // The double-tap check only watches the event; whether it is consumed is still up to the
        // parent class.
        return super.onTouchEvent(event);
    }

    public void setTrueWidth(int width) {
        // Throws NullPointerException if the view has no layout params yet; requestLayout makes
        // the new width take effect.
        getLayoutParams().width = width;
        requestLayout();
    }

    public int getTrueWidth() {
        // Returns the value set in the params, which may be MATCH_PARENT or WRAP_CONTENT rather
        // than a measured pixel width.
        return getLayoutParams().width;
    }

    public void setTrueHeight(int height) {
        getLayoutParams().height = height;
        requestLayout();
    }

    public int getTrueHeight() {
        return getLayoutParams().height;
    }

    public void setMirror(boolean isMirror) {
        renderer.setMirror(isMirror);
    }

    public interface OnDoubleClickListener {
        void onDoubleClick(View headRendererView);
    }

    public enum ViewType {
        LOCAL, REMOTE, SCREEN_CAST;
    }


}
