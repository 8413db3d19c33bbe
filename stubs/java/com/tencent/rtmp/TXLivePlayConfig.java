// Stand-in for the Tencent LiteAV live player's settings (LiteAV is native-only on Central): cache and
// reconnect settings, kept as given.
package com.tencent.rtmp;

public class TXLivePlayConfig {
    private boolean autoAdjustCacheTime = true;
    private float minAutoAdjustCacheTime = 1f;
    private float maxAutoAdjustCacheTime = 5f;
    private int connectRetryCount = 3;
    private int connectRetryInterval = 3;

    public void setAutoAdjustCacheTime(boolean autoAdjust) {
        this.autoAdjustCacheTime = autoAdjust;
    }

    public boolean isAutoAdjustCacheTime() {
        return autoAdjustCacheTime;
    }

    public void setMinAutoAdjustCacheTime(float seconds) {
        this.minAutoAdjustCacheTime = seconds;
    }

    public float getMinAutoAdjustCacheTime() {
        return minAutoAdjustCacheTime;
    }

    public void setMaxAutoAdjustCacheTime(float seconds) {
        this.maxAutoAdjustCacheTime = seconds;
    }

    public float getMaxAutoAdjustCacheTime() {
        return maxAutoAdjustCacheTime;
    }

    public void setConnectRetryCount(int count) {
        this.connectRetryCount = count;
    }

    public int getConnectRetryCount() {
        return connectRetryCount;
    }

    public void setConnectRetryInterval(int seconds) {
        this.connectRetryInterval = seconds;
    }

    public int getConnectRetryInterval() {
        return connectRetryInterval;
    }
}
