/*
 * Shows live WebRTC video statistics in three panels: outgoing video, incoming camera video and
 * incoming screen-share content. A caller passes each RTCStatsReport to updateStats along with its
 * direction and whether it is screen share. updateStats turns cumulative byte and frame counters
 * into per-interval rates using the last* fields, which are kept separately for each stream. It
 * then writes bitrate, codec, resolution and frame rate to the matching panel inside
 * runOnUiThread. clearStats hides one panel, and visibility changes from the close button, hiding
 * and view destruction are passed to an optional OnHiddenChangedListener.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.gyf.immersionbar.ImmersionBar;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class SFUStatsFragment extends BaseFragment {

    private Button        btnStatsClose;
    private LinearLayout  llSentStats;
    private LinearLayout  llRecvStats;
    private LinearLayout  llContentRecvStats;

    private TextView tvStatsInboundBitrate;
    private TextView tvStatsInboundDelay;
    private TextView tvStatsInboundEncoder;
    private TextView tvStatsInboundFps;
    private TextView tvStatsInboundRes;
    private TextView tvStatsInboundJitter;
    private TextView tvStatsInboundLoserate;
    private TextView tvStatsContentEncoder;
    private TextView tvStatsContentFps;
    private TextView tvStatsContentRes;
    private TextView tvStatsContentJitter;
    private TextView getTvStatsContentLoserate;
    private TextView tvStatsContentBitrate;
    private TextView tvStatsContentDelay;
    private TextView tvStatsOutboundLoseRate;
    private TextView tvStatsOutboundBitrate;
    private TextView tvStatsOutboundDelay;
    private TextView tvStatsOutboundFps;
    private TextView tvStatsOutboundJitter;
    private TextView tvStatsOutboundRes;
    private TextView tvStatsOutboundEncoder;

    /**
     * Cumulative byte counters from the previous report for each stream. They start at zero, so
     * the first report's delta is the whole running total. Sent, received camera and received
     * content are kept apart so that calls for different streams don't mix their deltas.
     */
    private BigInteger lastBytesSent = BigInteger.valueOf(0);
    private BigInteger lastBytesReceived = BigInteger.valueOf(0);
    private BigInteger lastContentBytesReceived = BigInteger.valueOf(0);

    /**
     * Previous cumulative frame counters, kept for each stream in the same way as the byte
     * counters.
     */
    private long lastFpsSent = 0;
    private long lastFpsReceived = 0;
    private long lastContentFpsReceived = 0;

    /**
     * Told when the panel is shown or hidden; may be null, and every use checks for that.
     */
    private OnHiddenChangedListener mListener;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_sfu_stats;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        btnStatsClose = view.findViewById(R.id.btn_stats_close);
        tvStatsInboundBitrate = view.findViewById(R.id.tv_stats_inbound_bitrate);
        tvStatsInboundDelay = view.findViewById(R.id.tv_stats_inbound_delay);
        tvStatsInboundEncoder = view.findViewById(R.id.tv_stats_inbound_encoder);
        tvStatsInboundFps = view.findViewById(R.id.tv_stats_inbound_fps);
        tvStatsInboundRes = view.findViewById(R.id.tv_stats_inbound_res);
        tvStatsInboundLoserate = view.findViewById(R.id.tv_stats_inbound_loserate);
        tvStatsInboundJitter = view.findViewById(R.id.tv_stats_inbound_jitter);
        tvStatsOutboundBitrate = view.findViewById(R.id.tv_stats_outbound_bitrate);
        tvStatsOutboundDelay = view.findViewById(R.id.tv_stats_outbound_delay);
        tvStatsOutboundFps = view.findViewById(R.id.tv_stats_outbound_fps);
        tvStatsOutboundLoseRate = view.findViewById(R.id.tv_stats_outbound_loserate);
        tvStatsOutboundJitter = view.findViewById(R.id.tv_stats_outbound_jitter);
        tvStatsOutboundRes = view.findViewById(R.id.tv_stats_outbound_res);
        tvStatsOutboundEncoder = view.findViewById(R.id.tv_stats_outbound_encoder);

        tvStatsContentBitrate = view.findViewById(R.id.tv_stats_content_bitrate);
        tvStatsContentDelay = view.findViewById(R.id.tv_stats_content_delay);
        tvStatsContentEncoder = view.findViewById(R.id.tv_stats_content_encoder);
        tvStatsContentFps = view.findViewById(R.id.tv_stats_content_fps);
        tvStatsContentJitter = view.findViewById(R.id.tv_stats_content_jitter);
        getTvStatsContentLoserate = view.findViewById(R.id.tv_stats_content_loserate);
        tvStatsContentRes = view.findViewById(R.id.tv_stats_content_res);

        llContentRecvStats = view.findViewById(R.id.ll_content_recv_stats);
        llSentStats = view.findViewById(R.id.ll_sent_stats);
        llRecvStats = view.findViewById(R.id.ll_recv_stats);

        // The sent panel is pushed below the status bar and the close button is lifted above the
        // navigation bar, so neither sits under the system bars.
        int statusBarHeight = ImmersionBar.getStatusBarHeight(this);
        int navigationBarHeight = ImmersionBar.getNavigationBarHeight(this);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llSentStats.getLayoutParams();
        layoutParams.topMargin = statusBarHeight;
        llSentStats.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) btnStatsClose.getLayoutParams();
        layoutParams1.bottomMargin = navigationBarHeight;
        btnStatsClose.setLayoutParams(layoutParams1);

        btnStatsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentManager() != null) {
                    // Hiding rather than removing keeps the fragment and its counters; the hide
                    // leads to onHiddenChanged(true), which passes the change to the listener.
                    getFragmentManager().beginTransaction().hide(SFUStatsFragment.this).commit();
                }
            }
        });

        // Reports the panel as shown once its views exist; a listener set after initView has run
        // misses this event.
        if (mListener != null) {
            mListener.onHiddenChanged(false);
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mListener != null) {
            mListener.onHiddenChanged(hidden);
        }
    }

    @Override
    public void onDestroyView() {
        // For the listener, destroying the view counts the same as hiding it.
        super.onDestroyView();
        if (mListener != null) {
            mListener.onHiddenChanged(true);
        }
    }

    /**
     * Picks the panel the same way updateStats does: outbound selects the sent panel, otherwise
     * isScreenCast chooses content or camera receive. The stored counters are left unchanged.
     */
    public void clearStats(boolean outbound, boolean isScreenCast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (outbound) {
                    llSentStats.setVisibility(View.GONE);
                } else {
                    if (isScreenCast) {
                        llContentRecvStats.setVisibility(View.GONE);
                    } else {
                        llRecvStats.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void updateStats(RTCStatsReport statsReport, boolean outbound, boolean isScreenCast) {
        long bytesScR = 0;
    	long height = 0;
    	long width = 0;
    	long fpsScR = 0;
    	String codecPayloadType = null;

        // Every entry is scanned; if several entries match a branch, the last one processed sets
        // the values.
        for (RTCStats stats : statsReport.getStatsMap().values()) {
            // Only the RTP entry for the requested direction whose mediaType is video supplies the
            // codec id and the byte delta.
            if (stats.getType().equals(outbound ? "outbound-rtp" : "inbound-rtp")) {
                Map<String, Object> statsMembers = stats.getMembers();
                if ("video".equals(statsMembers.get("mediaType"))) {
                	codecPayloadType = (String) statsMembers.get("codecId");
                	if (outbound) {
                        BigInteger bytesSent = (BigInteger) statsMembers.get("bytesSent");
                        // Delta against the previous report for this stream, e.g. 1,250,000 bytes
                        // now after 625,000 before gives 625,000.
                        bytesScR = bytesSent.longValue() - lastBytesSent.longValue();
                        lastBytesSent = bytesSent;
                	} else if (!isScreenCast) {
                        BigInteger bytesReceived = (BigInteger) statsMembers.get("bytesReceived");
                        bytesScR = bytesReceived.longValue() - lastBytesReceived.longValue();
                        lastBytesReceived = bytesReceived;
                	} else {
                        BigInteger bytesReceived = (BigInteger) statsMembers.get("bytesReceived");
                        bytesScR = bytesReceived.longValue() - lastContentBytesReceived.longValue();
                        lastContentBytesReceived = bytesReceived;
                	}
                }
            }
            // Resolution comes from the video "track" entry; a missing frameWidth or frameHeight
            // keeps the previous value.
            if ("track".equals(stats.getType())) {
                Map<String, Object> statsMembers = stats.getMembers();
                if ("video".equals(statsMembers.get("kind"))) {
                    long reportedWidth =  statsMembers.get("frameWidth") != null ? (Long) statsMembers.get("frameWidth") : width;
                    long reportedHeight =  statsMembers.get("frameHeight") != null ? (Long) statsMembers.get("frameHeight") : height;

                    height = reportedHeight;
                    width  = reportedWidth;

                    // The frame delta uses the same previous-value scheme, with framesSent for
                    // outbound and framesReceived split by screen share, e.g. 450 frames now after
                    // 300 gives 150.
                    if (outbound && (statsMembers.get("framesSent") != null)) {
                        long fpsSent = (Long) statsMembers.get("framesSent");
                        fpsScR = fpsSent - lastFpsSent;
                        lastFpsSent = fpsSent;
                    } else if (!isScreenCast && (statsMembers.get("framesReceived") != null)) {
                        long fpsReceived = (Long) statsMembers.get("framesReceived");
                        fpsScR = fpsReceived - lastFpsReceived;
                        lastFpsReceived = fpsReceived;
                    } else if (isScreenCast && (statsMembers.get("framesReceived") != null)) {
                        long fpsReceived = (Long) statsMembers.get("framesReceived");
                        fpsScR = fpsReceived - lastContentFpsReceived;
                        lastContentFpsReceived = fpsReceived;
                    }
                }

            }
        }

        // codecId is the key of the codec entry in the same report; that entry's mimeType, such as
        // video/VP8, is shown as the encoder. Without a codecId the text is empty.
        String encoder = codecPayloadType != null
                ? (String) statsReport.getStatsMap().get(codecPayloadType).getMembers().get("mimeType")
                : "";

		// The divisors treat each delta as covering five seconds: 625,000 bytes * 8 / 5000 = 1000
		// kbps, and 150 frames / 5 = 30. Integer division truncates.
		String displayBps = "" + (bytesScR * 8) / 5000 + "kbps";
        String displayRes = "" + width + "x" + height;
        String displayFps = "" + fpsScR / 5;

        // Values are computed first and captured as effectively final locals, so the posted
        // Runnable only sets text and visibility.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        if (outbound) {
        	llSentStats.setVisibility(View.VISIBLE);
        	tvStatsOutboundBitrate.setText(displayBps);
        	tvStatsOutboundEncoder.setText(encoder);
        	tvStatsOutboundRes.setText(displayRes);
        	tvStatsOutboundFps.setText(displayFps);
        } else {
    			if (!isScreenCast) {
    	        	llRecvStats.setVisibility(View.VISIBLE);
    	        	tvStatsInboundBitrate.setText(displayBps);
    	        	tvStatsInboundEncoder.setText(encoder);
    	        	tvStatsInboundRes.setText(displayRes);
    	        	tvStatsInboundFps.setText(displayFps);
    			} else {
    				llContentRecvStats.setVisibility(View.VISIBLE);
    	        	tvStatsContentBitrate.setText(displayBps);
    	        	tvStatsContentEncoder.setText(encoder);
    	        	tvStatsContentRes.setText(displayRes);
    	        	tvStatsContentFps.setText(displayFps);
    			}
		}
            }});
    }

    /**
     * Set this before the view is created to receive the first shown event from initView.
     */
    public void setOnHiddenChangedListener(OnHiddenChangedListener listener) {
        this.mListener = listener;
    }

    public static interface OnHiddenChangedListener {
        void onHiddenChanged(boolean hidden);
    }



}
