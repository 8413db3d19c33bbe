/*
 * Polls WebRTC statistics every STATS_INTERVAL_MS for up to three streams of the shared
 * SipConferenceConnection: the local publication, the mixed subscription and the screen-share
 * subscription. For each stream it shows the change since the previous poll in three view groups.
 * A Timer thread starts each poll, each stream's getStats callback feeds updateStats, and all view
 * changes are posted with runOnUiThread. The cumulative-counter baselines are fields that live
 * between polls. Polling runs while the fragment is started and visible: it starts in onStart or
 * on show and stops in onStop or on hide.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.OnClick;

import cm.rtc.SipConferenceConnection;

import com.alvoria.phone.R;

import java.math.BigInteger;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import owt.base.ActionCallback;
import owt.base.OwtError;
import owt.conference.Publication;
import owt.conference.Subscription;

public class StatsFragment extends BaseFragment {

    /**
     * Sets the timer period and is also the bitrate divisor; the frame-rate text divides by the
     * literal 3, which is this period in seconds.
     */
    public final static long STATS_INTERVAL_MS = 3000;
    private static final String TAG = "StatsFragment";

    @BindView(R.id.tv_stats_inbound_bitrate)
    TextView tvStatsInboundBitrate;
    @BindView(R.id.tv_stats_inbound_encoder)
    TextView tvStatsInboundEncoder;
    @BindView(R.id.tv_stats_inbound_fps)
    TextView tvStatsInboundFps;
    @BindView(R.id.tv_stats_inbound_res)
    TextView tvStatsInboundRes;
    @BindView(R.id.tv_stats_inbound_packet_lose)
    TextView tvStatsInboundLoserate;
    @BindView(R.id.tv_stats_inbound_jitter)
    TextView tvStatsInboundJitter;
    @BindView(R.id.tv_stats_inbound_delay)
    TextView tvStatsInboundDelay;

    @BindView(R.id.tv_stats_outbound_bitrate)
    TextView tvStatsOutboundBitrate;
    @BindView(R.id.tv_stats_outbound_fps)
    TextView tvStatsOutboundFps;
    @BindView(R.id.tv_stats_outbound_packet_lose)
    TextView tvStatsOutboundLoseRate;
    @BindView(R.id.tv_stats_outbound_jitter)
    TextView tvStatsOutboundJitter;
    @BindView(R.id.tv_stats_outbound_res)
    TextView tvStatsOutboundRes;
    @BindView(R.id.tv_stats_outbound_encoder)
    TextView tvStatsOutboundEncoder;
    @BindView(R.id.tv_stats_outbound_delay)
    TextView tvStatsOutboundDelay;

    @BindView(R.id.tv_stats_content_bitrate)
    TextView tvStatsContentBitrate;
    @BindView(R.id.tv_stats_content_encoder)
    TextView tvStatsContentEncoder;
    @BindView(R.id.tv_stats_content_fps)
    TextView tvStatsContentFps;
    @BindView(R.id.tv_stats_content_jitter)
    TextView tvStatsContentJitter;
    @BindView(R.id.tv_stats_content_packet_lose)
    TextView getTvStatsContentLoserate;
    @BindView(R.id.tv_stats_content_res)
    TextView tvStatsContentRes;
    @BindView(R.id.tv_stats_content_delay)
    TextView tvStatsContentDelay;

    @BindView(R.id.group_content_stats)
    Group contentRecvStats;
    @BindView(R.id.group_send_stats)
    Group sentStats;
    @BindView(R.id.group_receive_stats)
    Group recvStats;

    /**
     * Non-null only while polling runs, so start and stop use it as their running flag.
     */
    private Timer statsTimer;

    /**
     * Baselines for packet loss, kept only for the mixed inbound stream, since loss is computed
     * only when both send and content are false.
     */
    private long lastPacketRecv;
    private int lastPacketLost;
    /**
     * Kept between polls, so a report without a video jitter value shows the last jitter seen.
     */
    private double recvJitter = 0;

    /**
     * There is one byte baseline per stream, because updateStats serves all three. Each starts at
     * zero, so the first report's delta is the whole cumulative byte count.
     */
    private BigInteger lastBytesSent = BigInteger.valueOf(0);
    private BigInteger lastBytesReceived = BigInteger.valueOf(0);
    private BigInteger lastContentBytesReceived = BigInteger.valueOf(0);
    /**
     * Frame-count baselines per stream, with the same first-poll behaviour as the byte baselines.
     */
    private long lastFpsSent = 0;
    private long lastFpsReceived = 0;
    private long lastContentFpsReceived = 0;

    @Override
    public void onStart() {
        super.onStart();

        startStatsCollect();
    }

    @Override
    public void onStop() {
        super.onStop();

        stopStatsCollect();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // close() hides the fragment, which reaches this branch and stops polling until it is
        // shown again.
        if (hidden) {
            stopStatsCollect();
        } else {
            startStatsCollect();
        }
    }

    /**
     * The null check keeps onStart and a later show from creating a second timer. A delay of 0
     * runs the first poll at once, then every 3000 ms on the Timer's own thread. The connection
     * singleton is read on each tick, so streams that appear or disappear later are picked up.
     */
    public void startStatsCollect() {
        if (statsTimer == null) {
            statsTimer = new Timer();
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SipConferenceConnection conferenceConnection = SipConferenceConnection.getInstance();
                    getStats(conferenceConnection.getPublication(),
                            conferenceConnection.getMixSubscription(),
                            conferenceConnection.getScreenSubscription());
                }
            }, 0, STATS_INTERVAL_MS);
        }
    }

    public void stopStatsCollect() {
        if (statsTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // start builds a new one.
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    /**
     * Makes up to three independent asynchronous requests. Failures are ignored, so that stream's
     * group keeps its last values, and an absent stream has its group hidden instead.
     */
    private void getStats(Publication publication, Subscription subscription, Subscription screenShrare) {
        if (publication != null) {
            publication.getStats(new ActionCallback<RTCStatsReport>() {
                @Override
                public void onSuccess(RTCStatsReport result) {
                    updateStats(result, true, false);
                }

                @Override
                public void onFailure(OwtError error) {
                }
            });
        } else {
            clearStats(true, false);
        }

        if (subscription != null) {
            subscription.getStats(new ActionCallback<RTCStatsReport>() {
                @Override
                public void onSuccess(RTCStatsReport result) {
                    updateStats(result, false, false);
                }

                @Override
                public void onFailure(OwtError error) {
                }
            });
        } else {
            clearStats(false, false);
        }

        if (screenShrare != null) {
            screenShrare.getStats(new ActionCallback<RTCStatsReport>() {
                @Override
                public void onSuccess(RTCStatsReport result) {
                    updateStats(result, false, true);
                }

                @Override
                public void onFailure(OwtError error) {
                }
            });
        } else {
            clearStats(false, true);
        }
    }

    /**
     * The flags pick one group: send wins over content, and both false means the mixed inbound
     * group.
     */
    public void clearStats(boolean send, boolean content) {
        mActivity.runOnUiThread(() -> {
            if (send) {
                sentStats.setVisibility(View.GONE);

            } else if (content) {
                contentRecvStats.setVisibility(View.GONE);
            } else {
                recvStats.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Makes one pass over every entry in the report, picking entries by type and media kind. It
     * turns cumulative counters into per-poll deltas using the baselines for the chosen stream,
     * then formats the values and posts them to that stream's views.
     */
    public void updateStats(RTCStatsReport report, boolean send, boolean content) {
        String codecId = null;
        String tcodec = "";

        long bitrate = 0;
        long resolutionWidth = 0;
        long resolutionHeight = 0;
        long framePerSeconds = 0;
        long loseRate = 0;

        for (RTCStats rtcStats : report.getStatsMap().values()) {
            Map<String, Object> statsMember = rtcStats.getMembers();

            // Outbound entries are used for the publication and inbound entries for both
            // subscriptions. The content flag then chooses which receive baseline the byte delta
            // is taken against.
            if (rtcStats.getType().equals(send ? "outbound-rtp" : "inbound-rtp")
                    && "video".equals(statsMember.get("mediaType"))) {
                codecId = ((String) statsMember.get("codecId"));

                if (send) {
                    BigInteger bytes = (BigInteger) statsMember.get("bytesSent");
                    bitrate = bytes.longValue() - lastBytesSent.longValue();
                    lastBytesSent = bytes;
                } else if (!content) {
                    BigInteger bytes = (BigInteger) statsMember.get("bytesReceived");
                    bitrate = bytes.longValue() - lastBytesReceived.longValue();
                    lastBytesReceived = bytes;
                } else {
                    BigInteger bytes = (BigInteger) statsMember.get("bytesReceived");
                    bitrate = bytes.longValue() - lastContentBytesReceived.longValue();
                    lastContentBytesReceived = bytes;
                }
            }
            // If a track entry lacks frameWidth or frameHeight, the value found earlier in the
            // same report is kept; if none was found it stays 0.
            if ("track".equals(rtcStats.getType()) && "video".equals(statsMember.get("kind"))) {
                resolutionWidth = statsMember.get("frameWidth") != null ? (long) statsMember.get("frameWidth") : resolutionWidth;
                resolutionHeight = statsMember.get("frameHeight") != null ? (long) statsMember.get("frameHeight") : resolutionHeight;

                // Frame counts are also deltas: 2790 frames now minus 2700 last time gives 90,
                // shown later as 30 per second.
                if (send && statsMember.get("framesSent") != null) {
                    long fps = (long) statsMember.get("framesSent");
                    framePerSeconds = fps - lastFpsSent;
                    lastFpsSent = fps;
                } else if (!content && statsMember.get("framesReceived") != null) {
                    long fps = (long) statsMember.get("framesReceived");
                    framePerSeconds = fps - lastFpsReceived;
                    lastFpsReceived = fps;
                } else if (content && statsMember.get("framesReceived") != null) {
                    long fps = (long) statsMember.get("framesReceived");
                    framePerSeconds = fps - lastContentFpsReceived;
                    lastContentFpsReceived = fps;
                }
            }
            // Loss and jitter are computed and shown only for the mixed inbound stream.
            if (!send && !content) {
                if ("video".equals(statsMember.get("kind"))
                        && statsMember.get("packetsReceived") != null
                        && statsMember.get("packetsLost") != null) {
                    long packetsRecv = (long) statsMember.get("packetsReceived");
                    int packetsLost = (int) statsMember.get("packetsLost");
                    // No new packets since the last report: keep the rate at 0.
                    if (packetsRecv != lastPacketRecv) {
                        // Here loss is a percentage of the new packets: lost going from 12 to 17
                        // while received goes from 1000 to 1250 gives 5 * 100 / 250 = 2, shown as
                        // "2%".
                        loseRate = (packetsLost - lastPacketLost) * 100L / (packetsRecv - lastPacketRecv);
                    }
                    lastPacketRecv = packetsRecv;
                    lastPacketLost = packetsLost;
                }
                if ("video".equals(statsMember.get("kind")) && statsMember.get("jitter") != null) {
                    recvJitter = (double) statsMember.get("jitter");
                }
            }
        }
        // The rtp entry's codecId is the id of a separate codec entry in the same report map,
        // which holds the mime type.
        if (codecId != null) {
            // Resolve the video codec's mime type from its stats entry.
            final String searchId = codecId;
            RTCStats stat = report.getStatsMap().get(searchId);
            Map<String, Object> codecMap = stat.getMembers();

            tcodec = (String) codecMap.get("mimeType");
        }
        // Byte delta over one poll period to kbps, e.g. 750000 bytes * 8 / 3000 ms = 2000 kbps.
        final String bitrateRet = bitrate * 8 / STATS_INTERVAL_MS + "kbps";
        final String resolution2 = resolutionWidth + "x" + resolutionHeight;
        // The frame delta covers one 3-second poll, so dividing by 3 gives frames per second,
        // using integer division.
        final String framePerSeconds2 = framePerSeconds / 3 + "";
        final String loseRate2 = loseRate + "%";
        final String videoCodec = tcodec;
        // This also makes the group visible again after clearStats hid it while its stream was
        // absent.
        mActivity.runOnUiThread(() -> {
            if (send) {
                sentStats.setVisibility(View.VISIBLE);

                tvStatsOutboundBitrate.setText(bitrateRet);
                tvStatsOutboundEncoder.setText(videoCodec);
                tvStatsOutboundRes.setText(resolution2);
                tvStatsOutboundFps.setText(framePerSeconds2);
            } else if (!content) {
                recvStats.setVisibility(View.VISIBLE);

                tvStatsInboundBitrate.setText(bitrateRet);
                tvStatsInboundEncoder.setText(videoCodec);
                tvStatsInboundRes.setText(resolution2);
                tvStatsInboundFps.setText(framePerSeconds2);
                tvStatsInboundLoserate.setText(loseRate2);
                // WebRTC reports jitter in seconds, so 0.012 is shown as about 12 ms.
                tvStatsInboundJitter.setText(recvJitter * 1000 + "ms");
            } else {
                contentRecvStats.setVisibility(View.VISIBLE);

                tvStatsContentBitrate.setText(bitrateRet);
                tvStatsContentEncoder.setText(videoCodec);
                tvStatsContentRes.setText(resolution2);
                tvStatsContentFps.setText(framePerSeconds2);
            }
        });
    }

    /**
     * Hides the fragment without removing it, so its views and baselines remain and polling stops
     * through onHiddenChanged.
     */
    @OnClick(R.id.btn_stats_close)
    public void close() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_stats;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }
}
