/*
 * Wires the video player fragment to its layout with ButterKnife. The constructor finds each view
 * by id in source, casts it to its widget type and stores it in a fragment field. For clickable
 * controls it also attaches a debounced listener that calls a fragment method such as play,
 * refresh or exit. Every view with a listener is held in a field here as well, because unbind must
 * later detach those listeners and clear the fragment's fields. unbind may run only once, and the
 * fragment's fields stay null afterwards.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class LivingVideoFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled at the start of unbind, which treats null here as a sign of
   * a repeated call.
   */
  private LivingVideoFragment target;

  /**
   * The View fields below each hold a view that has a click listener, so unbind can reach it even
   * when the fragment has no field for it.
   */
  private View videoViewView;

  private View ivPlayView;

  private View tvStrategyView;

  private View tvPlayRateView;

  private View icLockView;

  private View tvRenderModeView;

  private View ivDeviceOrientationView;

  private View ivRefreshView;

  private View ivExitFullScreenView;

  /**
   * The full-screen button has no fragment field; this is the only reference through which its
   * listener is removed.
   */
  private View fullScreenView;

  public LivingVideoFragment_ViewBinding(final LivingVideoFragment target, View source) {
    this.target = target;

    View view;
    // If video_view is missing, findRequiredView throws IllegalStateException, and its message
    // includes this field-and-method text.
    view = Utils.findRequiredView(source, R.id.video_view, "field 'videoView' and method 'videoViewClick'");
    // castView throws if the found view is not a TXCloudVideoView, so a change of widget type in
    // the layout fails here rather than at first use.
    target.videoView = Utils.castView(view, R.id.video_view, "field 'videoView'", TXCloudVideoView.class);
    videoViewView = view;
    // Each DebouncingOnClickListener ignores a click that arrives before the previous click's
    // reset has run, so a quick double tap on any of these controls triggers its method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is not passed on; videoViewClick and the other handlers here take no
        // arguments.
        target.videoViewClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_play, "field 'ivPlay' and method 'play'");
    target.ivPlay = Utils.castView(view, R.id.iv_play, "field 'ivPlay'", ImageView.class);
    ivPlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.play();
      }
    });
    // Views without a handler use findRequiredViewAsType, which finds and casts in one step. No
    // View field is kept for them, because unbind has no listener to remove.
    target.tvPlayTime = Utils.findRequiredViewAsType(source, R.id.tv_play_time, "field 'tvPlayTime'", TextView.class);
    target.tvTotalTime = Utils.findRequiredViewAsType(source, R.id.tv_total_time, "field 'tvTotalTime'", TextView.class);
    target.tvResolution = Utils.findRequiredViewAsType(source, R.id.tv_resolution, "field 'tvResolution'", TextView.class);
    // The Group ids are required as well; a missing group throws just as a missing single view
    // does.
    target.liveControlls = Utils.findRequiredViewAsType(source, R.id.group_live_controlls, "field 'liveControlls'", Group.class);
    target.vodControlls = Utils.findRequiredViewAsType(source, R.id.group_vod_controlls, "field 'vodControlls'", Group.class);
    view = Utils.findRequiredView(source, R.id.tv_strategy, "field 'tvStrategy' and method 'strategyClick'");
    target.tvStrategy = Utils.castView(view, R.id.tv_strategy, "field 'tvStrategy'", TextView.class);
    tvStrategyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.strategyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_play_rate, "field 'tvPlayRate' and method 'switchPlayRate'");
    target.tvPlayRate = Utils.castView(view, R.id.tv_play_rate, "field 'tvPlayRate'", TextView.class);
    tvPlayRateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchPlayRate();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_lock, "field 'icLock' and method 'lockScreen'");
    target.icLock = Utils.castView(view, R.id.iv_lock, "field 'icLock'", ImageView.class);
    icLockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.lockScreen();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_render_mode, "field 'tvRenderMode' and method 'switchRenderMode'");
    target.tvRenderMode = Utils.castView(view, R.id.tv_render_mode, "field 'tvRenderMode'", TextView.class);
    tvRenderModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchRenderMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_device_orientation, "field 'ivDeviceOrientation' and method 'changeDeviceOrientation'");
    target.ivDeviceOrientation = Utils.castView(view, R.id.iv_device_orientation, "field 'ivDeviceOrientation'", ImageView.class);
    ivDeviceOrientationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeDeviceOrientation();
      }
    });
    target.tvPlayUrl = Utils.findRequiredViewAsType(source, R.id.tv_play_url, "field 'tvPlayUrl'", TextView.class);
    // The field pbLoading is bound from id pb_living_loading; the id, not the field name, decides
    // which view is found.
    target.pbLoading = Utils.findRequiredViewAsType(source, R.id.pb_living_loading, "field 'pbLoading'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.iv_refresh, "field 'ivRefresh' and method 'refresh'");
    target.ivRefresh = Utils.castView(view, R.id.iv_refresh, "field 'ivRefresh'", ImageView.class);
    ivRefreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refresh();
      }
    });
    target.flRefresh = Utils.findRequiredViewAsType(source, R.id.fl_refresh, "field 'flRefresh'", FrameLayout.class);
    target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_cover, "field 'ivCover'", ImageView.class);
    target.tvLiveStatusDesc = Utils.findRequiredViewAsType(source, R.id.tv_live_status_desc, "field 'tvLiveStatusDesc'", TextView.class);
    target.coverViews = Utils.findRequiredViewAsType(source, R.id.cover_views, "field 'coverViews'", Group.class);
    view = Utils.findRequiredView(source, R.id.iv_exit_full_screen, "field 'ivExitFullScreen' and method 'exit'");
    target.ivExitFullScreen = Utils.castView(view, R.id.iv_exit_full_screen, "field 'ivExitFullScreen'", ImageView.class);
    ivExitFullScreenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.exit();
      }
    });
    target.sbPlay = Utils.findRequiredViewAsType(source, R.id.sb_living_play, "field 'sbPlay'", SeekBar.class);
    target.seekTips = Utils.findRequiredViewAsType(source, R.id.group_seek_tip, "field 'seekTips'", Group.class);
    target.tvSeekTime = Utils.findRequiredViewAsType(source, R.id.tv_seek_time, "field 'tvSeekTime'", TextView.class);
    target.pbSeekProgress = Utils.findRequiredViewAsType(source, R.id.pb_seek_progress, "field 'pbSeekProgress'", ProgressBar.class);
    // llParentLayout is bound from sb_parent_layout and must be a LinearLayout, or the cast
    // throws.
    target.llParentLayout = Utils.findRequiredViewAsType(source, R.id.sb_parent_layout, "field 'llParentLayout'", LinearLayout.class);
    // Only a method is bound here, so the view is not cast and only the local field keeps it.
    view = Utils.findRequiredView(source, R.id.iv_full_screen, "method 'fullScreen'");
    fullScreenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fullScreen();
      }
    });
  }

  @Override
  public void unbind() {
    LivingVideoFragment target = this.target;
    // Reading target into a local first lets the check and the clearing below use one reference
    // after this.target is nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these assignments, any fragment code that reads a bound view gets null.
    target.videoView = null;
    target.ivPlay = null;
    target.tvPlayTime = null;
    target.tvTotalTime = null;
    target.tvResolution = null;
    target.liveControlls = null;
    target.vodControlls = null;
    target.tvStrategy = null;
    target.tvPlayRate = null;
    target.icLock = null;
    target.tvRenderMode = null;
    target.ivDeviceOrientation = null;
    target.tvPlayUrl = null;
    target.pbLoading = null;
    target.ivRefresh = null;
    target.flRefresh = null;
    target.ivCover = null;
    target.tvLiveStatusDesc = null;
    target.coverViews = null;
    target.ivExitFullScreen = null;
    target.sbPlay = null;
    target.seekTips = null;
    target.tvSeekTime = null;
    target.pbSeekProgress = null;
    target.llParentLayout = null;

    // Each listener captures target, so it is detached before the view reference is dropped. These
    // fields are non-null here because the constructor either set all of them or threw.
    videoViewView.setOnClickListener(null);
    videoViewView = null;
    ivPlayView.setOnClickListener(null);
    ivPlayView = null;
    tvStrategyView.setOnClickListener(null);
    tvStrategyView = null;
    tvPlayRateView.setOnClickListener(null);
    tvPlayRateView = null;
    icLockView.setOnClickListener(null);
    icLockView = null;
    tvRenderModeView.setOnClickListener(null);
    tvRenderModeView = null;
    ivDeviceOrientationView.setOnClickListener(null);
    ivDeviceOrientationView = null;
    ivRefreshView.setOnClickListener(null);
    ivRefreshView = null;
    ivExitFullScreenView.setOnClickListener(null);
    ivExitFullScreenView = null;
    fullScreenView.setOnClickListener(null);
    fullScreenView = null;
  }
}
