/*
 * Holds the ButterKnife view binding for StatsFragment. The constructor fills each annotated field
 * from the inflated layout and attaches a debounced click handler that calls close(). unbind()
 * reverses both steps and may run only once per binding. The two must pair: views bound in the
 * constructor are released only by unbind().
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class StatsFragment_ViewBinding implements Unbinder {
  private StatsFragment target;

  /**
   * Keeps the close button so unbind can detach its listener after the target's fields are
   * cleared.
   */
  private View view7f0900b4;

  /**
   * Each required lookup fails straight away if its id is missing from source or the view has the
   * wrong type. So a layout that lacks any bound view breaks binding instead of leaving a null
   * field behind.
   */
  public StatsFragment_ViewBinding(final StatsFragment target, View source) {
    this.target = target;

    View view;
    target.tvStatsInboundBitrate = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_bitrate, "field 'tvStatsInboundBitrate'", TextView.class);
    target.tvStatsInboundEncoder = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_encoder, "field 'tvStatsInboundEncoder'", TextView.class);
    target.tvStatsInboundFps = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_fps, "field 'tvStatsInboundFps'", TextView.class);
    target.tvStatsInboundRes = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_res, "field 'tvStatsInboundRes'", TextView.class);
    target.tvStatsInboundLoserate = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_packet_lose, "field 'tvStatsInboundLoserate'", TextView.class);
    target.tvStatsInboundJitter = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_jitter, "field 'tvStatsInboundJitter'", TextView.class);
    target.tvStatsInboundDelay = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_delay, "field 'tvStatsInboundDelay'", TextView.class);
    target.tvStatsOutboundBitrate = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_bitrate, "field 'tvStatsOutboundBitrate'", TextView.class);
    target.tvStatsOutboundFps = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_fps, "field 'tvStatsOutboundFps'", TextView.class);
    target.tvStatsOutboundLoseRate = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_packet_lose, "field 'tvStatsOutboundLoseRate'", TextView.class);
    target.tvStatsOutboundJitter = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_jitter, "field 'tvStatsOutboundJitter'", TextView.class);
    target.tvStatsOutboundRes = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_res, "field 'tvStatsOutboundRes'", TextView.class);
    target.tvStatsOutboundEncoder = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_encoder, "field 'tvStatsOutboundEncoder'", TextView.class);
    target.tvStatsOutboundDelay = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_delay, "field 'tvStatsOutboundDelay'", TextView.class);
    target.tvStatsContentBitrate = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_bitrate, "field 'tvStatsContentBitrate'", TextView.class);
    target.tvStatsContentEncoder = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_encoder, "field 'tvStatsContentEncoder'", TextView.class);
    target.tvStatsContentFps = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_fps, "field 'tvStatsContentFps'", TextView.class);
    target.tvStatsContentJitter = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_jitter, "field 'tvStatsContentJitter'", TextView.class);
    target.getTvStatsContentLoserate = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_packet_lose, "field 'getTvStatsContentLoserate'", TextView.class);
    target.tvStatsContentRes = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_res, "field 'tvStatsContentRes'", TextView.class);
    target.tvStatsContentDelay = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_delay, "field 'tvStatsContentDelay'", TextView.class);
    target.contentRecvStats = Utils.findRequiredViewAsType(source, R.id.group_content_stats, "field 'contentRecvStats'", Group.class);
    target.sentStats = Utils.findRequiredViewAsType(source, R.id.group_send_stats, "field 'sentStats'", Group.class);
    target.recvStats = Utils.findRequiredViewAsType(source, R.id.group_receive_stats, "field 'recvStats'", Group.class);
    // The close button is looked up without a type check, because only a click listener is
    // attached to it and no field keeps it.
    view = Utils.findRequiredView(source, R.id.btn_stats_close, "method 'close'");
    view7f0900b4 = view;
    // Clicks that arrive too soon after a handled one are dropped, so a double tap calls close()
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    StatsFragment target = this.target;
    // A second unbind call throws, because the target reference was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so the binding no longer holds the fragment
    // after this call.
    this.target = null;

    target.tvStatsInboundBitrate = null;
    target.tvStatsInboundEncoder = null;
    target.tvStatsInboundFps = null;
    target.tvStatsInboundRes = null;
    target.tvStatsInboundLoserate = null;
    target.tvStatsInboundJitter = null;
    target.tvStatsInboundDelay = null;
    target.tvStatsOutboundBitrate = null;
    target.tvStatsOutboundFps = null;
    target.tvStatsOutboundLoseRate = null;
    target.tvStatsOutboundJitter = null;
    target.tvStatsOutboundRes = null;
    target.tvStatsOutboundEncoder = null;
    target.tvStatsOutboundDelay = null;
    target.tvStatsContentBitrate = null;
    target.tvStatsContentEncoder = null;
    target.tvStatsContentFps = null;
    target.tvStatsContentJitter = null;
    target.getTvStatsContentLoserate = null;
    target.tvStatsContentRes = null;
    target.tvStatsContentDelay = null;
    target.contentRecvStats = null;
    target.sentStats = null;
    target.recvStats = null;

    // Removing the listener stops the button from keeping the anonymous handler, and through it
    // the fragment, alive.
    view7f0900b4.setOnClickListener(null);
    view7f0900b4 = null;
  }
}
