package com.alvoria.phone;

import com.alvoria.phone.model.Config;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import stub.server.StandInServer;

/**
 * The stand-in server for AppHost and ScreensTest, and the app's own settings that point it there
 * (SpfUtils keys sp_ecm_host, sp_ecm_port, sp_vms_host), never at the addresses written in Config.
 */
final class StandIn {
    static final String HOST = "http://127.0.0.1";

    private StandIn() {
    }

    /** Port 0 = a free one. Without a broker no presence is published. */
    static StandInServer start(int httpPort, int socketPort, boolean broker) throws IOException {
        StandInServer.Options o = new StandInServer.Options();
        o.httpPort = httpPort;
        o.socketPort = socketPort;
        o.broker = broker;
        return StandInServer.start(o);
    }

    /** The settings that point the app at a stand-in server on 127.0.0.1:httpPort. */
    static Map<String, Object> serverSettings(int httpPort) {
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
    static void writeSettings(Map<String, ?> values) throws IOException {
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
    static void checkPointed(int httpPort) {
        String want = HOST + ":" + httpPort;
        if (!want.equals(Config.getEcmUrl()) || !want.equals(Config.getVmsUrl())) {
            throw new IllegalStateException("the app is not pointed at the stand-in server: ECM "
                    + Config.getEcmUrl() + ", VMS " + Config.getVmsUrl() + " (wanted " + want + ")");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
