package com.alvoria.phone;

import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.PasswordLoginReq;
import com.alvoria.phone.utils.UserUtil;
import com.google.gson.reflect.TypeToken;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.util.CryptoUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import api.model.Result;
import api.model.UserLoginRes;
import okhttp3.Response;
import stub.server.StandInServer;

/**
 * The stand-in server for AppHost and ScreensTest, and the app's own settings that point it there
 * (SpfUtils keys sp_ecm_host, sp_ecm_port, sp_vms_host), never at the addresses written in Config.
 */
public final class StandIn {
    static final String HOST = "http://127.0.0.1";

    private StandIn() {
    }

    /** Port 0 = a free one. Without a broker no presence is published. */
    public static StandInServer start(int httpPort, int socketPort, boolean broker) throws IOException {
        StandInServer.Options o = new StandInServer.Options();
        o.httpPort = httpPort;
        o.socketPort = socketPort;
        o.broker = broker;
        return StandInServer.start(o);
    }

    /** The settings that point the app at a stand-in server on 127.0.0.1:httpPort. */
    public static Map<String, Object> serverSettings(int httpPort) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sp_ecm_host", HOST);
        m.put("sp_ecm_port", httpPort);
        m.put("sp_vms_host", HOST + ":" + httpPort);
        return m;
    }

    /**
     * Writes settings into the app's SharedPreferences file ("ulink") in the sandbox's data dir, so
     * UlinkApplication.onCreate already reads them. Only in a class run with
     * {@code @LazyApplication(LazyLoad.ON)} and before anything touches the application (Robolectric
     * makes the data dir &lt;temp&gt;/&lt;package&gt;-dataDir when it creates the application).
     * Values: String, Integer, Long, Boolean.
     */
    public static void writeSettings(Map<String, ?> values) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
        for (Map.Entry<String, ?> e : values.entrySet()) {
            Object v = e.getValue();
            String type = v instanceof String ? "string" : v instanceof Integer ? "int"
                    : v instanceof Long ? "long" : v instanceof Boolean ? "boolean" : null;
            if (type == null) {
                throw new IllegalArgumentException("unsupported setting type: " + e.getKey() + "=" + v);
            }
            xml.append("    <").append(type).append(" name=\"").append(escape(e.getKey())).append('"');
            xml.append(v instanceof String ? ">" + escape((String) v) + "</string>\n" : " value=\"" + v + "\" />\n");
        }
        Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists(BuildConfig.APPLICATION_ID + "-dataDir")
                .resolve("shared_prefs");
        Files.createDirectories(dir);
        Files.write(dir.resolve("ulink.xml"), xml.append("</map>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** After the application started: fails unless the app reads the server's addresses. */
    public static void checkPointed(int httpPort) {
        String want = HOST + ":" + httpPort;
        if (!want.equals(Config.getEcmUrl()) || !want.equals(Config.getVmsUrl())) {
            throw new IllegalStateException("the app is not pointed at the stand-in server: ECM "
                    + Config.getEcmUrl() + ", VMS " + Config.getVmsUrl() + " (wanted " + want + ")");
        }
    }

    /** Logs in through the VMS login as the password screen does and saves the session like it. */
    public static void logIn(String user, String password) throws IOException {
        String encrypted = CryptoUtil.encrypt(password);
        PasswordLoginReq req = new PasswordLoginReq(user, encrypted, CryptoUtil.encrypt(String.valueOf(System.currentTimeMillis())));
        Result<UserLoginRes> result;
        try (Response r = AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/auth/login").reqObj(req)
                .requestInterceptor(new GsonRequestInterceptor()).build().request()) {
            result = JsonUtils.fromJson(r.body().string(), new TypeToken<Result<UserLoginRes>>() { }.getType());
        }
        if (result == null || !Integer.valueOf(0).equals(result.getCode())) {
            throw new IllegalStateException("login at the stand-in server failed: " + (result == null ? null : result.getMessage()));
        }
        UserUtil.saveUserInfo(result, encrypted);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
