// Stand-in for the Tencent LiteAV live player (LiteAV is native-only on Central). It decodes nothing:
// it keeps its settings and play state, and reports its play events for the URL it is given on the
// main thread: PLAY_EVT_PLAY_BEGIN when started with a URL, PLAY_EVT_PLAY_END when stopped. The view
// shows a plain placeholder.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0;
    public static final int PLAY_TYPE_LIVE_FLV = 1;
    public static final int PLAY_TYPE_VOD_HLS = 3;
    public static final int PLAY_TYPE_VOD_MP4 = 4;

    /** Play event: playback began. */
    public static final int PLAY_EVT_PLAY_BEGIN = 2004;
    /** Play event: playback ended. */
    public static final int PLAY_EVT_PLAY_END = 2006;

    /** Bundle key of an event's description. */
    public static final String EVT_MSG = "EVT_MSG";
    /** Bundle key of the URL an event is about. */
    public static final String EVT_PLAY_URL = "EVT_PLAY_URL";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener listener;
    private TXCloudVideoView playerView;
    private TXLivePlayConfig config = new TXLivePlayConfig();
    private int renderMode;
    private int renderRotation;
    private float rate = 1.0f;
    private String url;
    private int playType;
    private boolean playing;
    private boolean paused;
    private int seekSeconds;

    public TXLivePlayer(Context context) {
        this.context = context;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.playerView = view;
    }

    public void setRenderMode(int mode) {
        this.renderMode = mode;
    }

    public void setRenderRotation(int rotation) {
        this.renderRotation = rotation;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public void setConfig(TXLivePlayConfig config) {
        this.config = config;
    }

    public TXLivePlayConfig getConfig() {
        return config;
    }

    /**
     * Starts playing a URL; returns 0, or -1 (and reports nothing) when the URL is empty.
     */
    public int startPlay(String url, int playType) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        this.url = url;
        this.playType = playType;
        this.playing = true;
        this.paused = false;
        this.seekSeconds = 0;
        report(PLAY_EVT_PLAY_BEGIN, "play begin", url);
        return 0;
    }

    /**
     * Stops playback; reports PLAY_EVT_PLAY_END when something was playing. Returns 0.
     */
    public int stopPlay(boolean clearLastFrame) {
        if (url != null) {
            report(PLAY_EVT_PLAY_END, "play end", url);
        }
        playing = false;
        paused = false;
        url = null;
        return 0;
    }

    public boolean isPlaying() {
        return playing && !paused;
    }

    public void pause() {
        if (playing) {
            paused = true;
        }
    }

    public void resume() {
        paused = false;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }

    public void seek(int seconds) {
        this.seekSeconds = Math.max(0, seconds);
    }

    public String getPlayUrl() {
        return url;
    }

    public int getPlayType() {
        return playType;
    }

    private void report(final int event, String message, String eventUrl) {
        final Bundle param = new Bundle();
        param.putString(EVT_MSG, message);
        param.putString(EVT_PLAY_URL, eventUrl);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ITXLivePlayListener l = listener;
                if (l != null) {
                    l.onPlayEvent(event, param);
                }
            }
        });
    }
}
