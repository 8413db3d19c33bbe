/*
 * Runs the video area of a peer-to-peer call on three WebRTC renderers: a small one for the local
 * preview, a full one for remote video and a screen one for a remote screen share. attachVideo
 * records which stream belongs to which renderer, and every later swap pairs dettachCurrentStream
 * with attachVideoInternal, using the R.id.render_stream view tag to know what is attached.
 * shrinkLocalView, shrinkRemoteView and enlargeRemoteView resize renderers into or out of a
 * floating corner window, marked by the "small" tag. The touch listeners let a floating window be
 * dragged, and a short tap swaps streams. setListener must be called before initView, or the
 * renderers are never handed out.
 */
package com.alvoria.phone.fragment;

import android.content.res.Configuration;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alvoria.phone.R;
import api.util.DensityUtil;
import com.alvoria.phone.utils.LogUtil;
import com.gyf.immersionbar.ImmersionBar;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import owt.base.Stream;

public class P2PVideoFragment extends BaseFragment {

    private static final String TAG = "P2PVideoFragment";

    @BindView(R.id.small_renderer)
    SurfaceViewRenderer smallRenderer;

    @BindView(R.id.full_renderer)
    SurfaceViewRenderer fullRenderer;

    @BindView(R.id.screen_renderer)
    SurfaceViewRenderer screenRenderer;

    /**
     * Receives the three renderers once, from initView; a listener set after initView gets
     * nothing.
     */
    private VideoFragmentListener listener;

    /**
     * Set only in onConfigurationChanged, so it starts false and the shrink methods use the
     * portrait 90x160 dp size until the first configuration change.
     */
    private boolean isLand;

    /**
     * Shared display-size buffer, overwritten by getSize in several places; the drag code reads it
     * on MOVE after refreshing it on DOWN.
     */
    final Point point = new Point();

    /**
     * Kept by attachVideo so that the swap methods can re-attach a stream to another renderer
     * later.
     */
    private Stream localStream;
    private Stream remoteStream;
    private Stream remoteScreenStream;

    // switch small video
    private boolean remoteVideoSmall;
    /**
     * True while the remote screen share sits in the floating fullRenderer and the remote video in
     * screenRenderer; fullRendererClick toggles it and shrinkRemoteView resets it.
     */
    private boolean remoteScreenSmall;

    public interface VideoFragmentListener {
        void onRenderer(SurfaceViewRenderer small, SurfaceViewRenderer full, SurfaceViewRenderer screen, SurfaceView shareScreenSurfaceView);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_video_p2p;
    }

    @Override
    public void initData() {

    }

    public void setListener(VideoFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void initView() {
        // Only the small and full surfaces are media overlays, so they stack above the screen
        // renderer's surface in the window.
        fullRenderer.setZOrderMediaOverlay(true);
        smallRenderer.setZOrderMediaOverlay(true);

        // Starts mirrored and filled because it starts with the local stream; smallRendererClick
        // moves these settings along with the local stream.
        smallRenderer.setMirror(true);
        smallRenderer.setEnableHardwareScaler(true);
        smallRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        fullRenderer.setEnableHardwareScaler(true);
        fullRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        screenRenderer.setEnableHardwareScaler(true);
        screenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        // The null check means a missing listener just skips the hand-off.
        if (listener != null) {
            listener.onRenderer(smallRenderer, fullRenderer, screenRenderer, null);
        }
    }

    /**
     * Sizes the small renderer 160x90 dp in landscape or 90x160 dp in portrait, then slides it to
     * the top-right corner 16 dp inside the edge and below the status bar. At density 3 in
     * portrait on a 1080 px wide display: width 270 px, margin 48 px, so x = 1080 - 270 - 48 =
     * 762.
     */
    public void shrinkLocalView() {
        runOnUiThread(() -> {
            smallRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            int marginPx = DensityUtil.dp2px(mActivity, 16);
            ViewGroup.LayoutParams params = smallRenderer.getLayoutParams();

            if(isLand){
                params.width = DensityUtil.dp2px(mActivity, 160);
                params.height = DensityUtil.dp2px(mActivity, 90);
            }else{
                params.width = DensityUtil.dp2px(mActivity, 90);
                params.height = DensityUtil.dp2px(mActivity, 160);
            }

            smallRenderer.setLayoutParams(params);
            // Posted so the position is computed after the new layout params are queued, with a
            // freshly read display size.
            smallRenderer.post(() -> {
                mActivity.getWindowManager().getDefaultDisplay().getSize(point);
                smallRenderer.animate()
                        .x(point.x - params.width - marginPx)
                        .y(ImmersionBar.getStatusBarHeight(this) + marginPx)
                        .setDuration(300)
                        .start();
            });
            // The "small" tag marks the window as floating; onConfigurationChanged and
            // smallRendererClick check it.
            smallRenderer.setTag("small");
            smallRenderer.setOnTouchListener(localTouchListener);
        });
    }

    /**
     * Hides the local preview, shows the screen renderer and puts remote video into fullRenderer
     * shrunk to the floating corner size. Whatever is already attached to screenRenderer is left
     * in place. Both swap flags are reset because the layout now matches their false state.
     */
    public void shrinkRemoteView() {
        runOnUiThread(() -> {
            fullRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            fullRenderer.setMirror(false);
            remoteVideoSmall = false;
            remoteScreenSmall = false;

            screenRenderer.setVisibility(View.VISIBLE);
            smallRenderer.setVisibility(View.INVISIBLE);

            // Detaching must come first: attachVideoInternal overwrites the render_stream tag, so
            // detaching afterwards would lose track of the previous stream.
            dettachCurrentStream(fullRenderer);
            dettachCurrentStream(smallRenderer);

            attachVideoInternal(remoteStream, fullRenderer);
            // This cast requires the renderer's parent to be a RelativeLayout; shrinkLocalView
            // uses the plain ViewGroup type instead.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullRenderer.getLayoutParams();
           if(isLand){
               params.width = DensityUtil.dp2px(mActivity, 160);
               params.height = DensityUtil.dp2px(mActivity, 90);
            }else{
                params.width = DensityUtil.dp2px(mActivity, 90);
                params.height = DensityUtil.dp2px(mActivity, 160);
            }

            fullRenderer.setLayoutParams(params);
            fullRenderer.post(() -> {
                mActivity.getWindowManager().getDefaultDisplay().getSize(point);

                int marginPx = DensityUtil.dp2px(mActivity, 16);
                fullRenderer.animate()
                        .x(point.x - params.width - marginPx)
                        .y(ImmersionBar.getStatusBarHeight(this) + marginPx)
                        .setDuration(300)
                        .start();
            });
            fullRenderer.setTag("small");
            // From here on, drags and taps on fullRenderer go to remoteTouchListener.
            fullRenderer.setOnTouchListener(remoteTouchListener);
        });
    }

    /**
     * Returns to the normal layout: the screen renderer is hidden and emptied, the local preview
     * goes back into smallRenderer, and remote video fills fullRenderer. In portrait it is full
     * width, in landscape full height. The "small" tag and the touch listener are removed so it is
     * no longer floating.
     */
    public void enlargeRemoteView() {
        runOnUiThread(() -> {
            screenRenderer.setVisibility(View.GONE);
            dettachCurrentStream(screenRenderer);

            smallRenderer.setVisibility(View.VISIBLE);
            dettachCurrentStream(smallRenderer);
            smallRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            smallRenderer.setMirror(true);
            attachVideoInternal(localStream, smallRenderer);

            dettachCurrentStream(fullRenderer);
            fullRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            fullRenderer.setMirror(false);
            // Matches the layout just built, with local in small and remote in full, so the next
            // smallRendererClick swaps in the right direction.
            remoteVideoSmall = false;
            attachVideoInternal(remoteStream, fullRenderer);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullRenderer.getLayoutParams();
            params.width = isLand ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = isLand ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT;

            fullRenderer.setLayoutParams(params);
            fullRenderer.setTag(null);

            // Runs after layout so getWidth and getHeight are the new size, and centers the view
            // instantly. With a 1080x1920 display and a 1080x608 view: x = 0, y = (1920 - 608) / 2
            // = 656.
            fullRenderer.post( new Runnable() {
                @Override
                public void run() {
                    mActivity.getWindowManager().getDefaultDisplay().getSize(point);
                    fullRenderer.animate()
                            .x((point.x - fullRenderer.getWidth()) / 2.0F)
                            .y((point.y - fullRenderer.getHeight()) / 2.0F)
                            .setDuration(0)
                            .start();
                }
            } );
            fullRenderer.setOnTouchListener(null);
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is read from the new configuration, not from the display, and point is
        // refreshed once here for the posted animations below.
        isLand = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        mActivity.getWindowManager().getDefaultDisplay().getSize(point);
        LogUtil.d(TAG, "screenSize: " + point.x + "," + point.y + "----view: " + smallRenderer.getX() + ", " + smallRenderer.getY());
        int marginPx = DensityUtil.dp2px(mActivity, 16);

        // 本地小视频窗朝向更改
        if ("small".equals(smallRenderer.getTag())) {
            // Re-runs the full shrink so the local window gets the size for the new orientation
            // and is moved back to the corner.
            shrinkLocalView();
        }

        // 远端小视频窗朝向更改
        if ("small".equals(fullRenderer.getTag())) {
            ViewGroup.LayoutParams params = fullRenderer.getLayoutParams();
            if(isLand){
                params.width = DensityUtil.dp2px(mActivity, 160);
                params.height = DensityUtil.dp2px(mActivity, 90);
            }else{
                params.width = DensityUtil.dp2px(mActivity, 90);
                params.height = DensityUtil.dp2px(mActivity, 160);
            }

            fullRenderer.setLayoutParams(params);
            // Reuses point as read at the start of this method, not re-read after layout.
            fullRenderer.post(() -> {

                fullRenderer.animate()
                        .x(point.x - params.width - marginPx)
                        .y(ImmersionBar.getStatusBarHeight(this) + marginPx)
                        .setDuration(300)
                        .start();
            });
        } else {
            // 远端大视频窗朝向更改
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullRenderer.getLayoutParams();
            params.width = isLand ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = isLand ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT;
            fullRenderer.setLayoutParams(params);
            fullRenderer.setTag(null);

            fullRenderer.post( new Runnable() {
                @Override
                public void run() {
                    fullRenderer.animate()
                            .x((point.x - fullRenderer.getWidth()) / 2.0F)
                            .y((point.y - fullRenderer.getHeight()) / 2.0F)
                            .setDuration(0)
                            .start();
                }
            } );

        }

        // 共享窗
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) screenRenderer.getLayoutParams();
        // The share view fills the width in portrait and the height in landscape, like the
        // enlarged remote view.
        params.width = isLand ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = isLand ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT;
        screenRenderer.setLayoutParams(params);
    }

    /**
     * Drags the floating local window. On DOWN it stores the offset between the view and the
     * finger, so the view does not jump under the finger. On MOVE it clamps the view to the
     * display. Example: view at x 700 and finger at 750 give xLocal = -50; if the finger moves to
     * 1100 with a 270 px view on a 1080 px display, x = 1050 overflows and is clamped to 810.
     */
    private View.OnTouchListener localTouchListener = new View.OnTouchListener() {
        private long lastTimestamp = 0L;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only handles the small renderer's own id, so attaching this listener elsewhere does
            // nothing.
            if (v.getId() == R.id.small_renderer) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTimestamp = System.currentTimeMillis();
                        mActivity.getWindowManager().getDefaultDisplay().getSize(point);
                        xLocal = v.getX() - event.getRawX();
                        yLocal = v.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x = event.getRawX() + xLocal;
                        float y = event.getRawY() + yLocal;

                        if ((x + v.getWidth()) > point.x) {
                            x = point.x - v.getWidth();
                        } else if (x < 0) {
                            x = 0;
                        }

                        if ((y + v.getHeight()) > point.y) {
                            y = point.y - v.getHeight();
                        } else if (y < 0) {
                            y = 0;
                        }

                        v.animate()
                                .x(x)
                                .y(y)
                                .setDuration(0)
                                .start();

                        break;
                    case MotionEvent.ACTION_UP:
                        // A DOWN-to-UP time under 200 ms counts as a tap even if the finger moved.
                        if ((System.currentTimeMillis() - lastTimestamp) < 200) {
                            smallRendererClick();
                        }
                        break;
                }
            }
            // Consuming every event keeps MOVE and UP arriving after DOWN.
            return true;
        }
    };


    /**
     * Same drag, clamp and tap logic as localTouchListener, but for the floating fullRenderer,
     * with its own offsets and timestamp.
     */
    private View.OnTouchListener remoteTouchListener = new View.OnTouchListener() {
        private long lastTimestamp = 0L;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.full_renderer) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTimestamp = System.currentTimeMillis();
                        mActivity.getWindowManager().getDefaultDisplay().getSize(point);
                        xRemote = v.getX() - event.getRawX();
                        yRemote = v.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x = event.getRawX() + xRemote;
                        float y = event.getRawY() + yRemote;

                        if ((x + v.getWidth()) > point.x) {
                            x = point.x - v.getWidth();
                        } else if (x < 0) {
                            x = 0;
                        }

                        if ((y + v.getHeight()) > point.y) {
                            y = point.y - v.getHeight();
                        } else if (y < 0) {
                            y = 0;
                        }

                        v.animate()
                                .x(x)
                                .y(y)
                                .setDuration(0)
                                .start();
                        break;
                    case MotionEvent.ACTION_UP:
                        if ((System.currentTimeMillis() - lastTimestamp) < 200) {
                            fullRendererClick();
                        }
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Finger-to-view offsets written on DOWN and read on each MOVE, one pair per listener.
     */
    private float xLocal, yLocal;
    private float xRemote, yRemote;

    /**
     * Swaps local and remote video between the small and full renderers, but only while the small
     * window is floating. Mirroring and scaling follow the stream: the local stream is mirrored
     * and filled, the remote one is unmirrored and fitted.
     */
    public void smallRendererClick() {
        LogUtil.d(TAG, "smallRendererClick:" + smallRenderer.getTag() + ", switchSmallAndFull=" + remoteVideoSmall);
        if ("small".equals(smallRenderer.getTag())) {
            if (remoteVideoSmall) {
                dettachCurrentStream(smallRenderer);
                smallRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                smallRenderer.setMirror(true);
                attachVideoInternal(localStream, smallRenderer);

                dettachCurrentStream(fullRenderer);
                fullRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                fullRenderer.setMirror(false);
                attachVideoInternal(remoteStream, fullRenderer);
            } else {
                dettachCurrentStream(smallRenderer);
                smallRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                smallRenderer.setMirror(false);
                attachVideoInternal(remoteStream, smallRenderer);

                dettachCurrentStream(fullRenderer);
                fullRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                fullRenderer.setMirror(true);
                attachVideoInternal(localStream, fullRenderer);
            }

            remoteVideoSmall = !remoteVideoSmall;
        }
    }

    /**
     * While fullRenderer is floating, swaps remote video and the remote screen share between
     * fullRenderer and screenRenderer. Scaling and mirroring are left as they are.
     */
    public void fullRendererClick() {
        if ("small".equals(fullRenderer.getTag())) {
            if (remoteScreenSmall) {
                // show video in small
                dettachCurrentStream(fullRenderer);
                attachVideoInternal(remoteStream, fullRenderer);

                dettachCurrentStream(screenRenderer);
                attachVideoInternal(remoteScreenStream, screenRenderer);
            } else {
                // show share screen in small
                dettachCurrentStream(fullRenderer);
                attachVideoInternal(remoteScreenStream, fullRenderer);

                dettachCurrentStream(screenRenderer);
                attachVideoInternal(remoteStream, screenRenderer);
            }

            remoteScreenSmall = !remoteScreenSmall;
        }
    }

    /**
     * The renderer's identity decides which stream field is updated; a null stream clears that
     * field and attaches nothing.
     */
    public void attachVideo(Stream stream, SurfaceViewRenderer renderer) {
        if (renderer == null) {
            return;
        }

        if (renderer.equals(smallRenderer)) {
            localStream = stream;
        } else if (renderer.equals(fullRenderer)) {
            remoteStream = stream;
        } else if (renderer.equals(screenRenderer)) {
            remoteScreenStream = stream;
        }

        attachVideoInternal(stream, renderer);
    }

    /**
     * Attaches only streams with video; a stream without video leaves the renderer's previous
     * render_stream tag in place.
     */
    public void attachVideoInternal(Stream stream, SurfaceViewRenderer renderer) {
        if (stream == null || renderer == null) {
            return;
        }
        if (stream.hasVideo()) {
            renderer.setTag(R.id.render_stream, stream);
            stream.attach(renderer);
        }

    }

    /**
     * Finds the stream through the render_stream tag and clears the last frame before detaching.
     * The tag is not cleared, so attachBeforeStream can re-attach it later.
     */
    public void dettachCurrentStream(SurfaceViewRenderer renderer) {
        if (renderer == null) {
            return;
        }
        if (renderer.getTag(R.id.render_stream) instanceof Stream) {
            Stream stream = (Stream) renderer.getTag(R.id.render_stream);
            if (stream.hasVideo()) {
                renderer.clearImage();
                stream.detach(renderer);
            }
        }
    }

    /**
     * Re-attaches whatever stream the render_stream tag last recorded, for example after
     * dettachCurrentStream.
     */
    public void attachBeforeStream(SurfaceViewRenderer renderer) {
        if (renderer == null) {
            return;
        }
        if (renderer.getTag(R.id.render_stream) instanceof Stream) {
            Stream stream = (Stream) renderer.getTag(R.id.render_stream);
            if (stream.hasVideo()) {
                stream.attach(renderer);
            }
        }
    }

    /**
     * Keeps the last two characters of the trimmed name: "Alice" becomes "ce", a single-character
     * name is kept whole, a blank name becomes empty, and null leaves the text unchanged.
     */
    private void setLastTwoDisplayname(String displayName, TextView textView) {
        if (displayName != null) {
            displayName = displayName.trim();
            int size = displayName.length();
            if (size > 0) {
                int lastIndex = size - 2;
                if (lastIndex >= 0) {
                    displayName = displayName.substring(lastIndex);
                }
            } else {
                displayName = "";
            }
            textView.setText(displayName);
        }
    }
}
