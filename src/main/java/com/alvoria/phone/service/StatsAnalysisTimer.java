/*
 * A timer task that polls a subscription's WebRTC stats on each run to detect a frozen remote
 * video. On each run it reads framesReceived from every video track entry and compares it with the
 * count kept from earlier runs. When the count is non-zero and unchanged, it reports to the
 * listener how long ago the count last changed.
 */
package com.alvoria.phone.service;

import com.alvoria.phone.utils.LogUtil;

import java.util.Map;
import java.util.TimerTask;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import owt.base.ActionCallback;
import owt.base.OwtError;
import owt.conference.Subscription;

public class StatsAnalysisTimer extends TimerTask {
    private static final String TAG = "StatsAnalysisTimer";
    private final Subscription subscription;
    private final StatsListener listener;

    /**
     * Kept across runs of this task: the last frame count seen and the time it was recorded.
     */
    private long lastFrames = 0;
    private long lastTime = 0;

    public interface StatsListener{
        void remoteMixStreamFrozen(Subscription subscription,long freezenDuration);
        void recvRemoteMixStreamBad(Subscription subscription);
    }



    public StatsAnalysisTimer(Subscription subscription, StatsListener listener) {
        this.subscription = subscription;
        this.listener = listener;
    }

    @Override
    public void run() {
        if(subscription != null){
            subscription.getStats(new ActionCallback<RTCStatsReport>() {
                @Override
                public void onSuccess(RTCStatsReport result) {
                    LogUtil.d(TAG,"subscription.getStats -> onSuccess");
                    for (Map.Entry<String, RTCStats> entry : result.getStatsMap().entrySet()) {
                        RTCStats rtcStats = entry.getValue();
                        String statsType = rtcStats.getType();
                        Map<String, Object> statsMembers = rtcStats.getMembers();

                        if ("track".equals(statsType) && "video".equals(statsMembers.get("kind"))) {
                            long framesReceived;
                            // A missing or non-Long framesReceived is treated as 0, which only
                            // resets the baseline and never reports a freeze.
                            if(statsMembers.get("framesReceived")instanceof Long){
                                framesReceived = (long) statsMembers.get("framesReceived");
                            }else{
                                framesReceived = 0;
                            }
                            // No new frames since the last check means the video is frozen
                            if(framesReceived == 0 || framesReceived - lastFrames != 0){
                                // A changed or zero count restarts the freeze clock at the current
                                // time.
                                lastTime = System.currentTimeMillis();
                                lastFrames = framesReceived;
                            }else {
                                if(listener != null){
                                    // If 300 frames were recorded at t=10000 and a later run still
                                    // sees 300 at t=12000, the listener is told the stream has
                                    // been frozen for 2000 ms. It keeps being told on every run
                                    // until the count changes.
                                    listener.remoteMixStreamFrozen(subscription,System.currentTimeMillis() - lastTime);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(OwtError error) {

                }
            });
        }
    }

}
