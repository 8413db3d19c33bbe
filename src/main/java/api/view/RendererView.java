/*
 * Builds a single video tile around a WebRTC SurfaceViewRenderer, with a name label, an
 * initial-letter badge, an audio-mute icon and an overlay shown when video is muted. The
 * constructor inflates the layout and, if given an EGL context, initialises the renderer; it then
 * sets scaling according to whether the tile is local, remote or a screen cast. The name and mute
 * setters post their work to the views' UI thread, and the stored fields change only when those
 * runnables run. attachStream sends the stream's video to the renderer, and two ACTION_DOWNs close
 * together report a double click to the listener.
 */
package api.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.android.sdk.R;
import com.mideto.base.log.LogManager;

import java.util.UUID;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import owt.base.Stream;

public class RendererView extends RelativeLayout {

    private static final String TAG = RendererView.class.getSimpleName();

    /**
     * The longest gap in milliseconds between two presses that still counts as a double click.
     */
    private static final long doubleClickDuration = 200;
    /**
     * A random id created once per instance and kept unchanged for its lifetime.
     */
    private String uuid;
    private ViewType mViewType;
    private SurfaceViewRenderer renderer;
    private ImageView ivAudioStatus;
    private TextView tvParticipantName;
    private FrameLayout flAudioMode;
    private ViewGroup rootView;
    private TextView tvParticipantPhoto;
    private long lastClickTime;

    private OnDoubleClickListener onDoubleClickListener;

    public enum ViewType {
        LOCAL, // 本地
        REMOTE, // 远程
        SCREEN_CAST,
    }

    private Stream mStream;
    private String mParticipantName;
    private boolean audioMute;
    private boolean videoMute;
    private EglBase mEglBase;

    /**
     * eglBase may be null; in that case the renderer is not initialised here.
     */
    public RendererView(Context context, ViewType viewType, EglBase eglBase) {
        super(context);
        this.uuid = UUID.randomUUID().toString();
        this.mViewType = viewType;
        this.mEglBase = eglBase;
        initView();
    }

    private void initView() {
        // Inflating with this as root attaches the layout's children to this view.
        rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_renderer_view, this);
        renderer = rootView.findViewById(R.id.renderer);
        ivAudioStatus = rootView.findViewById(R.id.iv_audio_status);
        tvParticipantName = rootView.findViewById(R.id.tv_participant_name);
        tvParticipantPhoto = rootView.findViewById(R.id.tv_participant_photo);
        flAudioMode = rootView.findViewById(R.id.fl_audio_mode);

        if (mEglBase != null) {
            renderer.init(mEglBase.getEglBaseContext(), null);
        }

        renderer.setEnableHardwareScaler(true);

        // Local and remote tiles fill and crop the frame. The local surface is also set as a media
        // overlay so it draws above other video surfaces. Screen casts fit the whole frame, in
        // both matching and mismatched orientations.
        switch (mViewType) {
            case LOCAL: {
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                renderer.setZOrderMediaOverlay(true);

                tvParticipantName.setText("我");

                break;
            }

            case REMOTE: {
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            }

            case SCREEN_CAST: {
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            }
        }
    }

    public void setParticipantName(String participantName) {
        // The field is assigned inside the runnable, so getParticipantName returns the previous
        // name until the post has run.
        tvParticipantName.post(new Runnable() {
            @Override
            public void run() {
                mParticipantName = participantName;
                tvParticipantPhoto.setText(getFirstName(mParticipantName));
                tvParticipantName.setText(mParticipantName);
            }
        });
    }

    /**
     * Returns the first char of the trimmed name, so "  Ann " gives "A"; null, empty or
     * all-whitespace input gives "".
     */
    private String getFirstName(String name) {
        if (TextUtils.isEmpty(name) || name.trim().isEmpty()) {
            return "";
        }
        String trimStr = name.trim();
        return trimStr.substring(0, 1);
    }


    public void setAudioStatus(boolean mute) {
        ivAudioStatus.post(new Runnable() {
            @Override
            public void run() {
                audioMute = mute;
                ivAudioStatus.setSelected(audioMute);
            }
        });
    }

    public void setVideoStatus(boolean mute) {
        flAudioMode.post(new Runnable() {
            @Override
            public void run() {
                videoMute = mute;
                // Clears the last frame before showing the overlay so no stale image remains
                // behind it.
                if (videoMute) {
                    renderer.clearImage();
                    flAudioMode.setVisibility(View.VISIBLE);
                } else {
                    flAudioMode.setVisibility(View.GONE);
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

    /**
     * The stream must be non-null; it is stored either way, but attached to the renderer only when
     * it has video.
     */
    public void attachStream(Stream stream) {
        this.mStream = stream;
        if (stream.hasVideo()) {
            this.mStream.attach(renderer);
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
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long nowClickTime = System.currentTimeMillis();
            // 如果时间差在有效点击时间内，则判断为双击事件
            if ((nowClickTime - lastClickTime) < doubleClickDuration) {
                if (onDoubleClickListener != null) {
                    LogManager.d(TAG, "触发双击事件");
                    onDoubleClickListener.onDoubleClick(this);
                }
            }
            lastClickTime = nowClickTime;
        }
        return super.onTouchEvent(event);
    }


    /**
     * Needs layout params already set, for example by being added to a parent. It changes them in
     * place and then requests layout.
     */
    public void setTrueWidth(int width) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        requestLayout();
    }

    /**
     * Returns the requested width, which can be a MATCH_PARENT or WRAP_CONTENT constant rather
     * than pixels.
     */
    public int getTrueWidth() {
        return getLayoutParams().width;
    }

    public void setTrueHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        requestLayout();
    }

    public int getTrueHeight() {
        return getLayoutParams().height;
    }


    public void setMirror(boolean mirror) {
        renderer.setMirror(mirror);
    }


    public interface OnDoubleClickListener {
        void onDoubleClick(View view);
    }

}
