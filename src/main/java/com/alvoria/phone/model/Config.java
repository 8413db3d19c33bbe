/*
 * Central settings for server endpoints. It holds compiled defaults, reads overrides from
 * SharedPreferences through SpfUtils, and builds the ICE server list for WebRTC from stored STUN
 * and TURN JSON. The two ECM defaults come from app resources when the class loads, and each
 * getter queries SpfUtils on every call instead of caching.
 */
package com.alvoria.phone.model;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.mideto.base.ContextManager;
import com.mideto.base.util.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class Config {
    /**
     * Resolved in the static initializer, so ContextManager must already hold a context the first
     * time Config is touched.
     */
    public static final String ecmHost = ContextManager.getContext().getString(R.string.ecmHost);
    public static final int ecmPort = ContextManager.getContext().getResources().getInteger(R.integer.ecmPort);
    public static final String vmsHost = "https://192.168.244.144";
    public static final String emcuUrl = "https://192.168.241.176";
    public static final String turnServerUri = "192.168.241.176:3678";
    public static final String stunServerUri = "192.168.241.176:3678";

    /**
     * Not final, so any code can replace this shared token at run time.
     */
    public static String EMCU_TOKEN = "";
    public static final String API_GET_SYSTEM_TIME = "/admin/api/v2/auth/getSysTime";
    /**
     * The {TYPE} placeholder stays literal here; the caller must substitute it before sending the
     * request.
     */
    public static final String API_APP_UPDATE = "/ecm/terminal/version?type={TYPE}";
    // read from SharedPreferences
    public static String getVmsToken() {
        return SpfUtils.getString("sp_token", "");
    }

    public static String getVmsUrl() {
        return SpfUtils.getString("sp_vms_host", vmsHost);
    }

    public static String getEcmUrl() {
        String host = SpfUtils.getString("sp_ecm_host", ecmHost);
        int port = SpfUtils.getInt("sp_ecm_port", ecmPort);
        if (port > 0) {
            host = host + ":" + port;
        }
        return host;
    }

    public static List<PeerConnection.IceServer> getIceServers() {
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // The default is a JSON array with one entry whose url is "stun:" followed by
        // stunServerUri.
        String stunServerStr = SpfUtils.getString("sp_stun_server", "[{\"url\":\"stun:" + stunServerUri + "\"}]");
        String turnServerStr = SpfUtils.getString("sp_turn_server", turnServerUri);

        LogUtil.d("json", "turnServerStr: " + turnServerStr);
        // STUN and TURN parse in separate try blocks, so a malformed STUN string still lets TURN
        // servers be added, and entries added before a parse error stay in the result.
        try {
            JSONArray jsonarray = new JSONArray(stunServerStr);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);
                PeerConnection.IceServer stunServer = PeerConnection.IceServer.builder(obj.optString("url")).createIceServer();
                iceServers.add(stunServer);
            }
        } catch (JSONException e) {
            LogUtil.d("json", "解析stun json失败");
        }

        try {
            JSONArray jsonarray = new JSONArray(turnServerStr);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);
                // Missing keys become empty strings through optString, and the stored password
                // passes through CryptoUtil.decrypt before it reaches the builder.
                PeerConnection.IceServer turnServer = PeerConnection.IceServer.builder(obj.optString("url")).setUsername(obj.optString("username")).setPassword(CryptoUtil.decrypt(obj.optString("password"))).createIceServer();

                iceServers.add(turnServer);
            }
        } catch (JSONException e) {
            LogUtil.d("json", "解析turn json失败");
        }

        // only the count is logged, the servers carry decrypted credentials
        LogUtil.d("json", "iceServers count = " + iceServers.size());

        return iceServers;
    }

    /**
     * 设置是否开启debug模式
     */
    public static final boolean DEFAULT_ENABLE_DEBUG = true;
    // 设置默认打开摄像头还是麦克风
    public static final boolean DEFAULT_AUDIO_SETTING = false;
    public static final boolean DEFAULT_VIDEO_SETTING = false;
    public static final String API_GET_CRYPTO_TYPE = "/ecm/isp/getISP";
}
