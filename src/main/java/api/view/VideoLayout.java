/*
 * Stacks a full-size RendererPager of remote tiles under an optional local RendererView. The local
 * view is either full screen or a small draggable window, placed top-right in portrait and
 * bottom-left in landscape. Screen size is read once at construction, and the small window's
 * position is derived from the shorter side. Every touch goes to a GestureDetector before normal
 * dispatch, so a single tap anywhere, even on a child, reaches the click listener. A configuration
 * change repositions the small window, but only while it is shrunk.
 */
package api.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import api.util.DensityUtil;

import com.mideto.base.log.LogManager;

public class VideoLayout extends RelativeLayout {

    private static final String TAG = VideoLayout.class.getSimpleName();

    /**
     * Screen size in pixels, captured once; shrinkLocalView uses the smaller of the two as the
     * short side.
     */
    private int screenWidth;
    private int screenHeight;

    private RendererPager mRemoteView;
    private RendererView mSelfView;

    /**
     * Starts true because addLocalView adds the view at full size; only shrinkLocalView sets it
     * false.
     */
    private boolean mLocalViewFull = true;
    private boolean mShowLocalView;

    public VideoLayout(Context context) {
        super(context);
        initView();
    }

    public VideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        mRemoteView = new RendererPager(getContext());
        // Added first so that a local view added later draws above the pager.
        addView(mRemoteView);
    }


    /**
     * 远程view
     */
    public RendererPager getRemoteView() {
        return mRemoteView;
    }

    /**
     * 本地view是否全屏显示
     */
    public boolean isLocalViewFull() {
        return mLocalViewFull;
    }

    public boolean isLocalViewShow() {
        return mSelfView != null && mSelfView.getVisibility() == View.VISIBLE;
    }

    public void enlargeLocalView() {
        if (mSelfView != null) {
            mLocalViewFull = true;
            // The start action switches the params to MATCH_PARENT as the view animates back to
            // 0,0.
            mSelfView.post(() ->
                    mSelfView.animate()
                            .x(0)
                            .y(0)
                            .setDuration(300)
                            .withStartAction(() -> {
                                LayoutParams layoutParams = (LayoutParams) mSelfView.getLayoutParams();
                                layoutParams.width = LayoutParams.MATCH_PARENT;
                                layoutParams.height = LayoutParams.MATCH_PARENT;
                                mSelfView.setLayoutParams(layoutParams);
                            }));

        }
    }

    public void shrinkLocalView() {
        if (mSelfView != null) {
            mLocalViewFull = false;
            // A 16 dp margin kept between the small window and the screen edges.
            int edge = DensityUtil.dp2px(getContext(), 16);

            ViewGroup.LayoutParams layoutParams = mSelfView.getLayoutParams();
            mSelfView.post(() -> {
                // In portrait the window is 90×160 dp at the top right: x = short side - width -
                // edge. At 3x density with a 1080 px short side, that is 1080-270-48 = 762, with y
                // 48. Landscape mirrors this at the bottom left, with y = 1080-270-48 = 762.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    LogManager.d(TAG, "移动到右上角");
                    layoutParams.width = DensityUtil.dp2px(getContext(), 90);
                    layoutParams.height = DensityUtil.dp2px(getContext(), 160);
                    mSelfView.setLayoutParams(layoutParams);
                    mSelfView.animate()
                            .x(Math.min(screenWidth, screenHeight) - layoutParams.width - edge)
                            .y(edge)
                            .setDuration(300)
                            .start();
                } else {
                    LogManager.d(TAG, "移动到左下角");
                    layoutParams.width = DensityUtil.dp2px(getContext(), 160);
                    layoutParams.height = DensityUtil.dp2px(getContext(), 90);
                    mSelfView.setLayoutParams(layoutParams);
                    mSelfView.animate()
                            .x(edge)
                            .y(Math.min(screenWidth, screenHeight) - layoutParams.height - edge)
                            .setDuration(300)
                            .start();
                }
            });
        }
    }

    /**
     * 添加本地view
     */
    public void addLocalView(RendererView selfView) {
        mSelfView = selfView;
        // The touch listener makes the view draggable. It starts full size and shrinks at once
        // only if the remote pager already has pages.
        mSelfView.setOnTouchListener(localTouchListener);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mSelfView, layoutParams);

        if (mRemoteView.getChildCount() > 0) {
            shrinkLocalView();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogManager.d(TAG, "onConfigurationChanged");
        if (!isLocalViewFull()) {
            shrinkLocalView();
        }
    }

    private View.OnTouchListener localTouchListener = new View.OnTouchListener() {
        // Offset from the finger's raw position to the view's position, captured on ACTION_DOWN.
        float xLocal = 0.0f;

        float yLocal = 0.0f;

        long lastTimestamp = 0L;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTimestamp = System.currentTimeMillis();
                    xLocal = v.getX() - event.getRawX();
                    yLocal = v.getY() - event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The new position is raw + offset, clamped inside this layout. With the view
                    // at x 700 and the finger at 750, the offset is -50; moving to 900 gives 850.
                    // With a 300 wide view in a 1080 wide layout, 850+300 > 1080 clamps it to 780.
                    float moveX = event.getRawX() + xLocal;
                    float moveY = event.getRawY() + yLocal;

                    if (v.getWidth() + moveX > getWidth()) {
                        moveX = getWidth() - v.getWidth();
                    } else if (moveX < 0) {
                        moveX = 0;
                    }

                    if (v.getHeight() + moveY > getHeight()) {
                        moveY = getHeight() - v.getHeight();
                    } else if (moveY < 0) {
                        moveY = 0;
                    }

                    // A zero-length animation moves the view immediately.
                    v.animate().x(moveX).y(moveY).setDuration(0).start();
                    break;
            }
            // Returning true consumes every event, so the local view's own onTouchEvent does not
            // run for it.
            return true;
        }
    };

    private OnVideoLayoutClickListener mOnVideoLayoutClickListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Fires for single taps anywhere in the layout, because the detector is fed from
            // dispatchTouchEvent.
            if (mOnVideoLayoutClickListener != null)
                mOnVideoLayoutClickListener.onVideoLayoutClick(VideoLayout.this);

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    public void showLocalView(boolean show) {
        // The flag is stored even when there is no local view yet. Showing restores visibility and
        // normal frame rate; hiding sets both views GONE and pauses the renderer's video.
        mShowLocalView = show;
        if (mSelfView == null) {
            LogManager.e(TAG, "mSelfView isNULL");
            return;
        }
        if (mShowLocalView) {

            LogManager.d(TAG, "显示本地画面");
            mSelfView.setVisibility(View.VISIBLE);
            mSelfView.getRenderer().setVisibility(View.VISIBLE);
            mSelfView.getRenderer().disableFpsReduction();

        } else {

            LogManager.d(TAG, "隐藏本地画面");
            mSelfView.setVisibility(View.GONE);
            mSelfView.getRenderer().setVisibility(View.GONE);
            mSelfView.getRenderer().pauseVideo();

        }
    }

    public void setOnVideoLayoutClickListener(OnVideoLayoutClickListener listener) {
        mOnVideoLayoutClickListener = listener;
    }

    public interface OnVideoLayoutClickListener {
        void onVideoLayoutClick(View view);
    }
}
