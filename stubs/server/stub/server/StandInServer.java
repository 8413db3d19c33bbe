// Stand-in server (stubs/server) for the servers the app talks to and that cannot be had here: the ECM
// terminal manager (REST + socket.io channel), the VMS admin API and the OA API, answering from an
// in-memory state seeded by seed.json, and publishing terminal presence to a real RabbitMQ broker.
// It listens on 127.0.0.1 only and hands out domains built from its own ports.
//   main():  HTTP (ECM + VMS + OA) on 18080, ECM socket.io on 18081, broker 127.0.0.1:5672.
//   tests:   StandInServer s = StandInServer.start(new StandInServer.Options());  // free ports
//            ... s.httpBase() ... s.stop();
package stub.server;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import stub.server.cm.CmServer;
import stub.server.emcu.EmcuServer;

public class StandInServer {
    /** How to start: ports (0 = a free one), seed (path or JSON text), broker. */
    public static class Options {
        public int httpPort;
        public int socketPort;
        /** Path of the seed file; null = the default seed (see {@link #defaultSeed()}). */
        public String seedPath;
        /** Seed JSON text; wins over seedPath. */
        public String seedJson;
        public String brokerHost = "127.0.0.1";
        public int brokerPort = 5672;
        public String brokerUser = "guest";
        public String brokerPassword = "guest";
        /** The EMCU REST API and its conference portal (0 = a free one). */
        public int emcuHttpPort;
        public int emcuPortalPort;
        /** False: no RabbitMQ at all (the register answer then has no rabbitMq). */
        public boolean broker = true;
    }

    public static volatile boolean quiet = Boolean.getBoolean("stub.server.quiet");

    private final State state;
    private final Http http = new Http();
    private EcmChannel channel;
    private EmcuServer emcu;
    private CmServer cm;
    private Presence presence;
    private int httpPort;
    private int socketPort;

    private StandInServer(State state) {
        this.state = state;
    }

    public static StandInServer start(Options o) throws IOException {
        String seed = o.seedJson != null ? o.seedJson
                : o.seedPath != null ? new String(Files.readAllBytes(new File(o.seedPath).toPath()), StandardCharsets.UTF_8)
                : defaultSeed();
        StandInServer s = new StandInServer(State.fromText(seed));
        try {
            EcmApi ecm = new EcmApi(s, s.http);
            new ConferenceApi(s, s.http); // before VmsApi: fixed GET paths under conference/
            LiveApi live = new LiveApi(s, s.http); // before ControlApi: live questionnaires share its satisfaction paths
            new VmsApi(s, s.http, ecm);
            ControlApi control = new ControlApi(s, s.http);
            ConfChat chat = new ConfChat(s, s.http);
            s.http.route("GET", "/oa-web", req -> new Http.Resp(200, "text/html;charset=utf-8",
                    "<html><body><h3>OA 工作台</h3></body></html>"));
            if (o.broker) {
                s.presence = new Presence(o.brokerHost, o.brokerPort, o.brokerUser, o.brokerPassword);
                s.presence.start();
            }
            s.emcu = EmcuServer.start("127.0.0.1", o.emcuHttpPort, o.emcuPortalPort);
            s.state.config.addProperty("emcuDomain", s.emcu.getUrl());
            s.emcu.setCredentials(Json.str(s.state.config, "emcuUser", "emcu"), Json.str(s.state.config, "emcuPassword", "emcu-secret"));
            for (JsonObject c : s.state.conferences.values()) {
                s.emcu.createRoom(Json.str(c, "confNum"), Json.str(c, "pin"));
            }
            s.cm = CmServer.attach(s.emcu, Json.str(s.state.config, "cmName", "cm"),
                    new LinkedHashMap<>(s.state.terminals), control);
            s.http.route("POST", "/stub/cm/{number}/{action}", req -> {
                JsonObject call = s.cm.console(req.params.get("number"), req.params.get("action"), req.param("to"),
                        !"false".equals(req.param("video")));
                return call != null ? Http.Resp.json(call) : Http.Resp.json(404, Json.obj("message",
                        "no such call for a terminal the stand-in plays: " + req.params.get("number")));
            });
            s.httpPort = s.http.start(o.httpPort);
            s.socketPort = o.socketPort > 0 ? o.socketPort : freePort();
            s.channel = new EcmChannel(s);
            chat.attach(s.channel);
            live.attach(s.channel);
            s.channel.start(s.socketPort);
        } catch (IOException | RuntimeException e) {
            s.stop(); // what started would keep the process alive
            throw e;
        }
        log("stand-in server up: HTTP (ECM, VMS, OA) " + s.httpBase() + ", ECM socket.io " + s.socketBase() + ", EMCU " + s.emcu.getUrl()
                + ", RabbitMQ " + (s.presence == null ? "off" : s.presence.host + ":" + s.presence.port
                + (s.presence.isUp() ? " (connected)" : " (not running)")));
        return s;
    }

    /** The default seed: resource stub/server/seed.json, else the file of that name under stubs/server. */
    public static String defaultSeed() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        File f = new File(System.getProperty("stub.seed", "stubs/server/stub/server/seed.json"));
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    public void stop() {
        if (channel != null) {
            channel.stop();
        }
        http.stop();
        if (emcu != null) {
            emcu.stop();
        }
        if (presence != null) {
            presence.stop();
        }
        log("stand-in server stopped");
    }

    public State state() {
        return state;
    }

    public EmcuServer emcu() {
        return emcu;
    }

    /** The CM stand-in (the console's terminals, DTMF received). */
    public CmServer cm() {
        return cm;
    }

    public EcmChannel channel() {
        return channel;
    }

    /** The RabbitMQ publisher, or null when started without a broker. */
    public Presence presence() {
        return presence;
    }

    public int httpPort() {
        return httpPort;
    }

    public int socketPort() {
        return socketPort;
    }

    /** What the app's sp_ecm_host takes; sp_ecm_port is httpPort(). */
    public String ecmHost() {
        return "http://127.0.0.1";
    }

    /** The base of ECM, VMS and OA calls ({ecm}, {vms}, {oa}). */
    public String httpBase() {
        return "http://127.0.0.1:" + httpPort;
    }

    /** The ECM socket.io address handed out as ecm_info.domain. */
    public String socketBase() {
        return "http://127.0.0.1:" + socketPort;
    }

    public static void log(String line) {
        if (!quiet) {
            System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [stand-in] " + line);
        }
    }

    /** Arguments: [--http PORT] [--socket PORT] [--seed FILE] [--broker HOST:PORT | --no-broker]. */
    public static void main(String[] args) throws Exception {
        Options o = new Options();
        o.httpPort = 18080;
        o.socketPort = 18081;
        o.emcuHttpPort = 18082;
        o.emcuPortalPort = 18083;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--http":
                    o.httpPort = Integer.parseInt(args[++i]);
                    break;
                case "--socket":
                    o.socketPort = Integer.parseInt(args[++i]);
                    break;
                case "--seed":
                    o.seedPath = args[++i];
                    break;
                case "--broker":
                    String[] hp = args[++i].split(":");
                    o.brokerHost = hp[0];
                    o.brokerPort = hp.length > 1 ? Integer.parseInt(hp[1]) : 5672;
                    break;
                case "--no-broker":
                    o.broker = false;
                    break;
                default:
                    throw new IllegalArgumentException("unknown argument " + args[i]
                            + "; use [--http PORT] [--socket PORT] [--seed FILE] [--broker HOST:PORT | --no-broker]");
            }
        }
        StandInServer s;
        try {
            s = start(o);
        } catch (Exception e) {
            System.err.println("stand-in server failed to start: " + e);
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        log("app settings: sp_ecm_host=" + s.ecmHost() + " sp_ecm_port=" + s.httpPort() + "; Ctrl-C stops");
        Thread.currentThread().join();
    }
}
