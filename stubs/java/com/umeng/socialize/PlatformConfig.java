// Stand-in for the Umeng share SDK's platform keys (the share SDK is not served): keeps the app ids
// and file providers the app sets.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public final class PlatformConfig {
    private static final Map<SHARE_MEDIA, String> APP_IDS = new EnumMap<>(SHARE_MEDIA.class);
    private static String wxFileProvider;
    private static String wxWorkFileProvider;
    private static String wxWorkAgentId;
    private static String wxWorkSchema;

    private PlatformConfig() {
    }

    public static synchronized void setWeixin(String appId, String appSecret) {
        APP_IDS.put(SHARE_MEDIA.WEIXIN, appId);
    }

    public static synchronized void setWXWork(String corpId, String secret, String agentId, String schema) {
        APP_IDS.put(SHARE_MEDIA.WXWORK, corpId);
        wxWorkAgentId = agentId;
        wxWorkSchema = schema;
    }

    public static synchronized void setWXFileProvider(String authority) {
        wxFileProvider = authority;
    }

    public static synchronized void setWXWorkFileProvider(String authority) {
        wxWorkFileProvider = authority;
    }

    /**
     * The app id set for a platform, or null.
     */
    public static synchronized String getAppId(SHARE_MEDIA platform) {
        return APP_IDS.get(platform);
    }
}
