/*
 * Full-screen dialog that previews the camera through a human-segmentation processor, lets the
 * user choose a virtual background and toggles mirroring of the preview. It either uses a stream
 * and processor handed in by the caller or, when none was given, builds its own capturer,
 * processor and stream once camera permission is granted. Whether mCapturer was created decides
 * what onDestroyView disposes, so a caller's stream and processor are only detached from the
 * renderer. The mirror choice is saved in preferences and passed to the listener. A background
 * choice is stored in BackgroundUtil, and the processor is then asked to redraw.
 */
package com.alvoria.phone.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.GlobalEgl;
import api.HumanSegVideoProcessor;
import api.model.VideoBackground;
import api.util.BackgroundUtil;

import cm.rtc.FastPermissions;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.VideoBackgroundAdapter;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MRecyclerView;
import com.gyf.immersionbar.ImmersionBar;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import owt.base.LocalStream;
import owt.base.MediaConstraints;
import owt.utils.OwtVideoCapturer;

public class VideoBackgroundSelectorFragment extends DialogFragment {
    private SurfaceViewRenderer renderer;
    private MRecyclerView rvBackground;
    private View btnConfirm;
    private SwitchCompat scPreviewMirror;
    /**
     * Non-null only when initData built the stream here, which makes it the ownership flag checked
     * in onDestroyView.
     */
    private OwtVideoCapturer mCapturer;
    private LocalStream localStream;
    private HumanSegVideoProcessor mVideoProcessor;
    private MirrorChangeListener mirrorChangeListener;

    public interface MirrorChangeListener {
        void onMirrorChange(boolean mirror);
    }

    public VideoBackgroundSelectorFragment() {
        // The system recreates fragments through the no-argument constructor, so a restored dialog
        // builds its own stream and has no mirror listener.
        this(null, null, null);
    }

    public VideoBackgroundSelectorFragment(LocalStream localStream, HumanSegVideoProcessor processor, MirrorChangeListener listener) {
        this.localStream = localStream;
        this.mVideoProcessor = processor;
        this.mirrorChangeListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_background_selector, container, false);

        // The views are found and wired only after the permission result, so renderer and the
        // other view fields stay null until then, and for good if the dialog is dismissed on
        // denial.
        new FastPermissions(this)
            .need(Manifest.permission.CAMERA)
            .subscribe(new FastPermissions.Subscribe() {
                @Override
                public void onResult(int requestCode, boolean grantAll, String[] allPermissions) {
                    if (grantAll) {
                        // initData must come first because initView attaches localStream to the
                        // renderer.
                        initData();
                        initView(view);
                    } else {
                        dismiss();
                    }
                }
            })
            .showDialog(true)
            .request(0);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window size is set in onStart because getDialog() and its window can still be null
        // earlier in the lifecycle.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setWindowAnimations(R.style.BottomDialogAnimation);
                dialog.setCanceledOnTouchOutside(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (localStream != null) {
            // Detaching happens for both owned and borrowed streams, so a borrowed stream stops
            // drawing into a renderer that is about to be released.
            localStream.detach(renderer);
        }
        // A borrowed stream and processor are left running for their owner; only the set built in
        // initData is disposed here.
        if (mCapturer != null) {
            mCapturer.dispose();
            if (localStream != null) {
                localStream.dispose();
                localStream = null;
            }
            if (mVideoProcessor != null) {
                mVideoProcessor.stop();
            }
        }
        // renderer is still null when permission was denied, because initView never ran.
        if (renderer != null) {
            renderer.release();
        }
    }

    private void initData() {
        if (localStream == null) {
            // The capturer asks for 720 by 1280 frames at this rate.
            int fps = 15;
            mCapturer = OwtVideoCapturer.create(720, 1280, fps, false, true, null);
            mVideoProcessor = new HumanSegVideoProcessor();

            localStream = new LocalStream(mCapturer,
                new MediaConstraints.AudioTrackConstraints(),
                mVideoProcessor);
        }
    }

    private void initView(View view) {
        renderer = view.findViewById(R.id.renderer);
        rvBackground = view.findViewById(R.id.rv_background);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        scPreviewMirror = view.findViewById(R.id.switch_preview_mirror);

        final int navigationBarHeight = ImmersionBar.getNavigationBarHeight(this);
        ConstraintLayout.LayoutParams rightBarLayoutParams = (ConstraintLayout.LayoutParams) btnConfirm.getLayoutParams();
        // Adds the navigation bar height to the margin from the layout, keeping the confirm button
        // above the bar; this runs once per inflated view.
        rightBarLayoutParams.bottomMargin += navigationBarHeight;
        btnConfirm.setLayoutParams(rightBarLayoutParams);

        // The saved mirror flag defaults to false and is applied to both the switch and the
        // renderer before the first frame is drawn.
        boolean preViewMirror = SpfUtils.getBoolean("preview_mirror", false);
        scPreviewMirror.setChecked(preViewMirror);
        scPreviewMirror.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SpfUtils.putBoolean("preview_mirror", isChecked);
                renderer.setMirror(isChecked);
                if (mirrorChangeListener != null) {
                    mirrorChangeListener.onMirrorChange(isChecked);
                }
            }
        });
        renderer.setMirror(preViewMirror);
        // The renderer is initialised with the shared EGL context before attach, so it can draw
        // frames the stream produces in that context.
        renderer.init(GlobalEgl.getEglBase().getEglBaseContext(), null);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        localStream.attach(renderer);

        if (mVideoProcessor != null) {
            // Passes true only when the current orientation is landscape.
            mVideoProcessor.refreshRenderWhenCapturerStopped(
                    getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE);
        }

        final VideoBackgroundAdapter videoBackgroundAdapter = new VideoBackgroundAdapter(BackgroundUtil.getBackgrounds());
        rvBackground.setAdapter(videoBackgroundAdapter);
        rvBackground.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvBackground.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State stat) {
                // Leaves a 15-pixel gap to the right of every background item.
                outRect.right = 15;
            }
        });
        videoBackgroundAdapter.setOnItemClickListener(new MAdapter.OnItemEventListener<VideoBackground>() {
            @Override
            public void onItemClick(View view, VideoBackground item, int position) {
                // Updates the highlight, then makes that index the active background, then asks
                // the processor to redraw so the preview shows the new background.
                videoBackgroundAdapter.setSelected(position);
                BackgroundUtil.setActiveBackground(position);
                if (mVideoProcessor != null) {
                    mVideoProcessor.refreshRenderWhenCapturerStopped(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE);
                }
            }
        });
        rvBackground.setRefresh(false);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mVideoProcessor != null) {
            // The refresh is called thirty times in a row on the main thread, with the same
            // orientation flag each time.
            for (int i=0;i<30;i++)
            {
                mVideoProcessor.refreshRenderWhenCapturerStopped(
                        newConfig.orientation ==Configuration.ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }
}
