/*
 * Connects VideoFragment to its inflated layout. The constructor fills the fragment's fields with
 * a plain small renderer and a watermark-capable full renderer, the small renderer's wrapper, the
 * stats panel and its close button, and the text views for receive, send and content stats. It
 * also fills the stats group containers, the audio-mode layout and the user head and display-name
 * texts. Only the close button gets a listener, which calls onCloseStatsClick. unbind clears every
 * field and that listener, and may be called only once.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.SurfaceViewRendererWithWaterMark;

public class VideoFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null here marks the binding as already cleared.
     */
    private VideoFragment target;

    /**
     * Kept because it is the one view with a click listener, so unbind can remove it later.
     */
    private View btnStatsCloseView;

    public VideoFragment_ViewBinding(final VideoFragment target, View source) {
        this.target = target;

        // Every lookup throws if the id is missing or the view has the wrong type, so the layout
        // must contain all of these ids.
        target.smallRenderer = Utils.findRequiredViewAsType(source, R.id.small_renderer, "field 'smallRenderer'", SurfaceViewRenderer.class);
        target.fullRenderer = Utils.findRequiredViewAsType(source, R.id.full_renderer, "field 'fullRenderer'", SurfaceViewRendererWithWaterMark.class);
        target.svStats = Utils.findRequiredViewAsType(source, R.id.sv_stats, "field 'svStats'", ScrollView.class);
        // Found as a plain View first and then cast, because the same view serves as both a field
        // and a click source; the description names both uses in any error.
        View view = Utils.findRequiredView(source, R.id.btn_stats_close, "field 'btnStatsClose' and method 'onCloseStatsClick'");
        target.btnStatsClose = Utils.castView(view, R.id.btn_stats_close, "field 'btnStatsClose'", Button.class);
        btnStatsCloseView = view;

        // Butterknife's debouncing listener ignores further clicks until the current one has been
        // handled.
        btnStatsCloseView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCloseStatsClick();
            }
        });

        target.smallRendererWrapper = Utils.findRequiredViewAsType(source, R.id.fl_small_renderer_wrapper, "field 'smallRendererWrapper'", FrameLayout.class);
        // This group fills the received-stream stats: bitrate, delay, encoder, frame rate,
        // resolution, loss rate and jitter.
        target.tvStatsInboundBitrate = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_bitrate, "field 'tvStatsInboundBitrate'", TextView.class);
        target.tvStatsInboundDelay = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_delay, "field 'tvStatsInboundDelay'", TextView.class);
        target.tvStatsInboundEncoder = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_encoder, "field 'tvStatsInboundEncoder'", TextView.class);
        target.tvStatsInboundFps = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_fps, "field 'tvStatsInboundFps'", TextView.class);
        target.tvStatsInboundRes = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_res, "field 'tvStatsInboundRes'", TextView.class);
        target.tvStatsInboundLoserate = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_loserate, "field 'tvStatsInboundLoserate'", TextView.class);
        target.tvStatsInboundJitter = Utils.findRequiredViewAsType(source, R.id.tv_stats_inbound_jitter, "field 'tvStatsInboundJitter'", TextView.class);
        // This group fills the same measures for the sent stream.
        target.tvStatsOutboundBitrate = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_bitrate, "field 'tvStatsOutboundBitrate'", TextView.class);
        target.tvStatsOutboundDelay = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_delay, "field 'tvStatsOutboundDelay'", TextView.class);
        target.tvStatsOutboundFps = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_fps, "field 'tvStatsOutboundFps'", TextView.class);
        target.tvStatsOutboundLoseRate = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_loserate, "field 'tvStatsOutboundLoseRate'", TextView.class);
        target.tvStatsOutboundJitter = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_jitter, "field 'tvStatsOutboundJitter'", TextView.class);
        target.tvStatsOutboundRes = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_res, "field 'tvStatsOutboundRes'", TextView.class);
        target.tvStatsOutboundEncoder = Utils.findRequiredViewAsType(source, R.id.tv_stats_outbound_encoder, "field 'tvStatsOutboundEncoder'", TextView.class);
        // This group fills the same measures for the received content stream.
        target.tvStatsContentBitrate = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_bitrate, "field 'tvStatsContentBitrate'", TextView.class);
        target.tvStatsContentDelay = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_delay, "field 'tvStatsContentDelay'", TextView.class);
        target.tvStatsContentEncoder = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_encoder, "field 'tvStatsContentEncoder'", TextView.class);
        target.tvStatsContentFps = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_fps, "field 'tvStatsContentFps'", TextView.class);
        target.tvStatsContentJitter = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_jitter, "field 'tvStatsContentJitter'", TextView.class);
        target.getTvStatsContentLoserate = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_loserate, "field 'getTvStatsContentLoserate'", TextView.class);
        target.tvStatsContentRes = Utils.findRequiredViewAsType(source, R.id.tv_stats_content_res, "field 'tvStatsContentRes'", TextView.class);
        // The three containers group the content-received, sent and received stats.
        target.llContentRecvStats = Utils.findRequiredViewAsType(source, R.id.ll_content_recv_stats, "field 'llContentRecvStats'", LinearLayout.class);
        target.llSentStats = Utils.findRequiredViewAsType(source, R.id.ll_sent_stats, "field 'llSentStats'", LinearLayout.class);
        target.llRecvStats = Utils.findRequiredViewAsType(source, R.id.ll_recv_stats, "field 'llRecvStats'", LinearLayout.class);
        // The audio-mode layout and the two text views below it show the user's head text and
        // display name.
        target.layoutAudioMode = Utils.findRequiredViewAsType(source, R.id.layout_audio_mode, "field 'layoutAudioMode'", ConstraintLayout.class);
        target.tvUserHead = Utils.findRequiredViewAsType(source, R.id.tv_user_head, "field 'tvUserHead'", TextView.class);
        target.tvUserDisplayname = Utils.findRequiredViewAsType(source, R.id.tv_user_displayname, "field 'tvUserDisplayname'", TextView.class);
    }

    @Override
    public void unbind() {
        VideoFragment target = this.target;
        // A second call throws instead of failing on the already-nulled button view.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields stops the fragment from keeping views of a destroyed layout alive.
        target.smallRenderer = null;
        target.fullRenderer = null;
        target.svStats = null;
        target.btnStatsClose = null;
        target.smallRendererWrapper = null;
        target.tvStatsInboundBitrate = null;
        target.tvStatsInboundDelay = null;
        target.tvStatsInboundEncoder = null;
        target.tvStatsInboundFps = null;
        target.tvStatsInboundRes = null;
        target.tvStatsInboundLoserate = null;
        target.tvStatsInboundJitter = null;
        target.tvStatsOutboundBitrate = null;
        target.tvStatsOutboundDelay = null;
        target.tvStatsOutboundFps = null;
        target.tvStatsOutboundLoseRate = null;
        target.tvStatsOutboundJitter = null;
        target.tvStatsOutboundRes = null;
        target.tvStatsOutboundEncoder = null;
        target.tvStatsContentBitrate = null;
        target.tvStatsContentDelay = null;
        target.tvStatsContentEncoder = null;
        target.tvStatsContentFps = null;
        target.tvStatsContentJitter = null;
        target.getTvStatsContentLoserate = null;
        target.tvStatsContentRes = null;
        target.llContentRecvStats = null;
        target.llSentStats = null;
        target.llRecvStats = null;
        target.layoutAudioMode = null;
        target.tvUserHead = null;
        target.tvUserDisplayname = null;

        // The listener is removed last because it captured the fragment.
        btnStatsCloseView.setOnClickListener(null);
        btnStatsCloseView = null;
    }
}
