// Stand-in server (stubs/server): what joining and running a meeting calls on the VMS: the meeting password
// check, extend and change PIN, the in-meeting control endpoints (host, hands, speaker, roll call, chat and
// waiting-room switches), the periodic-meeting lookup and the satisfaction surveys. Each change to a
// conference is told to its subscribers (ECM subscribe-message) and, inside the meeting, to its EMCU room
// as the "system" text UlinkConfInfo_Change carrying the conference; whoever joins the room is told it at once.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.server.Http.Req;
import stub.server.Http.Resp;

public class ControlApi extends Api implements stub.server.emcu.EmcuServer.Listener {
    /** The answer checkPwd gives for a wrong meeting password (the app toasts its message). */
    static final int WRONG_PASSWORD = 9000;

    public ControlApi(StandInServer server, Http http) {
        super(server, http);
        // A guest joining by number has no token: the password check is open.
        route("GET", "/admin/api/v2/conference/checkPwd/{confId}/{pwd}", this::checkPwd);
        route("GET", "/admin/conf/getPeriodicConf/{periodicId}/{page}", this::periodic);
        host("POST", "/admin/api/v2/conference/longer/{confId}", this::longer);
        host("POST", "/admin/api/v2/conference/changePwd/{confId}", this::changePwd);
        host("POST", "/admin/api/v2/control/{confId}/setHost", (req, c) -> {
            String uuid = Json.str(req.json(), "hostUuid", "");
            if (uuid.isEmpty()) {
                return err(400, "主持人不能为空");
            }
            c.addProperty("hostMail", uuid);
            return null;
        });
        host("POST", "/admin/api/v2/control/{confId}/setSpeaker", (req, c) -> {
            JsonObject b = req.json();
            c.addProperty("speaker", Json.bool(b, "active", false) ? Json.str(b, "participantId", "") : "");
            return null;
        });
        host("POST", "/admin/conf/callTheRoll/{confId}", (req, c) -> {
            JsonArray ids = Json.arr(req.json(), "uuids");
            c.addProperty("callTheRolledPid", Json.bool(req.json(), "active", false) && ids.size() > 0
                    ? Json.asText(ids.get(0)) : "");
            return null;
        });
        host("POST", "/admin/api/v2/control/setConferenceConfigTemplate/{confId}", this::template);
        // Anyone raises or lowers their own hand; only the host lowers another's.
        authed("POST", "/admin/api/v2/control/{confId}/setHander", req -> change(req, false, this::hand));
        authed("POST", "/admin/api/v2/associated/getSatisfaction", this::survey);
        authed("POST", "/admin/api/v2/associated/answerConfSatisfaction", req -> answer(req, 1));
        authed("POST", "/admin/api/v2/associated/answerSatisfaction", req -> answer(req, 2));
        // The stand-in's own console: a seeded user's phone joins the meeting's room as one more participant
        // (kept in the server, no connection or media), so that a meeting has a second person in it.
        route("POST", "/stub/conference/{confId}/join/{login}", this::consoleJoin);
        // ... and the meeting's EMCU sends a user's phone away (its session lost, as after a network outage).
        route("POST", "/stub/conference/{confId}/drop/{login}", this::consoleDrop);
        // What such a participant was sent by the others in the room (texts such as allMute, changeName).
        route("POST", "/stub/conference/{confId}/heard/{login}", this::consoleHeard);
    }

    /** The texts the console's participants were sent, by room and participant ("100002/bob-ANDROID"). */
    private final Map<String, List<String>> heard = new ConcurrentHashMap<>();

    private Resp consoleHeard(Req req) {
        JsonObject c = conference(state, req.params.get("confId"));
        List<String> texts = c == null ? null : heard.get(Json.str(c, "confNum") + "/" + req.params.get("login") + "-ANDROID");
        if (texts == null) {
            return err(404, "会议中没有该用户");
        }
        JsonArray list = new JsonArray();
        texts.forEach(list::add);
        return ok(list);
    }

    @Override
    public void onText(String room, String from, String to, String message) {
        heard.forEach((key, texts) -> {
            String id = key.substring(key.indexOf('/') + 1);
            if (key.startsWith(room + "/") && !id.equals(from) && (id.equals(to) || "all".equals(to))) {
                texts.add(message);
            }
        });
        // A held phone answers a changeWaiting sent to it as the app does: it moves its own user in or out.
        if (heard.containsKey(room + "/" + to) && message.contains("\"changeWaiting\"")) {
            JsonElement waiting = JsonParser.parseString(message).getAsJsonObject().getAsJsonObject("data").get("waiting");
            for (Map<String, Object> p : server.emcu().getParticipants(room)) {
                JsonObject user = to.equals(p.get("id")) ? JsonParser.parseString(String.valueOf(p.get("user"))).getAsJsonObject() : null;
                if (user != null && !waiting.equals(user.get("waiting"))) {
                    user.add("waiting", waiting);
                    server.emcu().updateParticipantUser(room, to, user.toString());
                }
            }
        }
    }

    private Resp consoleJoin(Req req) {
        JsonObject c = conference(state, req.params.get("confId"));
        JsonObject u = state.findUserByLogin(req.params.get("login"));
        if (c == null || u == null) {
            return err(404, "会议或用户不存在");
        }
        String uuid = Json.str(u, "loginName") + "-ANDROID";
        // As the app joins: with the waiting room open (the meeting's parametersConfig), anyone but the booker waits there.
        boolean waiting = Json.bool(parameters(c), "joinWaitingRoom", false) && !Json.str(u, "id").equals(Json.str(c, "bookingUserId"));
        JsonObject user = Json.obj("confId", Json.str(c, "id"), "number", Json.str(c, "confNum"), "name", Json.str(u, "name"),
                "uuid", uuid, "platform", "ANDROID", "waiting", waiting, "userId", Json.str(u, "id"));
        if (!server.emcu().addServerParticipant(Json.str(c, "confNum"), uuid, "presenter", user.toString())) {
            return err(409, "已在会议中");
        }
        heard.put(Json.str(c, "confNum") + "/" + uuid, new CopyOnWriteArrayList<>());
        return ok(uuid);
    }

    /** Whoever joins a meeting's room is told the conference as it is now (host, speaker, hands, switches). */
    @Override
    public void onParticipantJoined(String room, String participantId, String role, String user) {
        JsonObject c = conference(state, room);
        if (c != null) {
            String view = ConferenceApi.view(server, c).toString();
            server.emcu().sendText(room, participantId, Json.obj("event", "UlinkConfInfo_Change", "data", view).toString());
        }
    }

    private Resp consoleDrop(Req req) {
        JsonObject c = conference(state, req.params.get("confId"));
        String uuid = "\"uuid\":\"" + req.params.get("login") + "-ANDROID\"";
        int n = 0;
        for (Map<String, Object> p : c == null ? List.<Map<String, Object>>of() : server.emcu().getParticipants(Json.str(c, "confNum"))) {
            if (String.valueOf(p.get("user")).contains(uuid) && server.emcu().dropParticipant(Json.str(c, "confNum"), String.valueOf(p.get("id")))) {
                n++;
            }
        }
        return n > 0 ? ok(n) : err(404, "会议或参会者不存在");
    }

    /** A change to one conference: null when done, else the refusal. */
    private interface Change {
        Resp apply(Req req, JsonObject conf) throws Exception;
    }

    private void host(String method, String pattern, Change change) {
        authed(method, pattern, req -> change(req, true, change));
    }

    private Resp change(Req req, boolean hostOnly, Change change) throws Exception {
        JsonObject conf = conference(state, req.params.get("confId"));
        if (conf == null) {
            return err(404, "会议不存在");
        }
        JsonObject view;
        synchronized (state) {
            if (hostOnly && !isHost(state, conf, req.user)) {
                return err(403, "仅主持人可操作");
            }
            if (Json.num(conf, "status", 0) > 1) {
                return err(400, "会议已结束");
            }
            Resp refused = change.apply(req, conf);
            if (refused != null) {
                return refused;
            }
            view = ConferenceApi.view(server, conf);
        }
        changed(view);
        return ok(null, "操作成功");
    }

    /** The booker, or the user whose terminal is the conference's host (hostMail). */
    static boolean isHost(State state, JsonObject conf, JsonObject user) {
        String userId = Json.str(user, "id", "");
        if (userId.equals(Json.str(conf, "bookingUserId"))) {
            return true;
        }
        JsonObject t = state.terminals.get(Json.str(conf, "hostMail", ""));
        return t != null && userId.equals(Json.str(t, "userId", Json.str(t, "guestOf", "")));
    }

    /** A conference by id or number, or null. */
    public static JsonObject conference(State state, String idOrNum) {
        synchronized (state) {
            for (JsonObject c : state.conferences.values()) {
                if (idOrNum != null && (idOrNum.equals(Json.str(c, "id")) || idOrNum.equals(Json.str(c, "confNum")))) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Tells the conference's subscribers and everyone in its meeting room what it is now. */
    private void changed(JsonObject view) {
        if (server.channel() != null) {
            server.channel().publish("conf", Json.str(view, "id"), view);
        }
        JsonObject text = Json.obj("event", "UlinkConfInfo_Change", "data", view.toString());
        server.emcu().sendText(Json.str(view, "confNum"), null, text.toString());
    }

    private Resp checkPwd(Req req) throws NoSuchAlgorithmException {
        JsonObject conf = conference(state, req.params.get("confId"));
        if (conf == null) {
            return err(404, "会议不存在");
        }
        String pin = Json.str(conf, "pin", "");
        String given = req.params.get("pwd");
        if (!pin.isEmpty() && !md5(pin).equalsIgnoreCase(given)) {
            return err(WRONG_PASSWORD, "会议密码错误");
        }
        return ok(null, "密码正确");
    }

    static String md5(String text) throws NoSuchAlgorithmException {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    /** The meetings of a periodic series, the next one first. */
    private Resp periodic(Req req) {
        String id = req.params.get("periodicId");
        JsonArray list = new JsonArray();
        synchronized (state) {
            state.conferences.values().stream()
                    .filter(c -> id.equals(Json.str(c, "periodicId")) && Json.num(c, "status", 0) <= 1)
                    .sorted((a, b) -> Long.compare(Json.num(a, "startTime", 0), Json.num(b, "startTime", 0)))
                    .forEach(c -> list.add(c.deepCopy()));
        }
        return ok(list);
    }

    private Resp longer(Req req, JsonObject conf) {
        long minutes = Json.num(req.json(), "time", 0);
        if (minutes < 1 || minutes > 60) {
            return err(400, "延长时间须在1到60分钟之间");
        }
        conf.addProperty("endTime", Json.num(conf, "endTime", state.now()) + minutes * 60_000);
        return null;
    }

    private Resp changePwd(Req req, JsonObject conf) {
        String pwd = Json.str(req.json(), "pwd", "");
        long length = Json.num(state.dictType("CONFCONFIG"), "passwordLength", 6);
        if (!pwd.isEmpty() && (!pwd.matches("\\d+") || pwd.length() != length)) {
            return err(400, "会议密码须为" + length + "位数字");
        }
        conf.addProperty("pin", pwd);
        server.emcu().createRoom(Json.str(conf, "confNum"), pwd);
        return null;
    }

    /** Switches of the running meeting (chat, waiting room), kept in its parametersConfig too. */
    private Resp template(Req req, JsonObject conf) {
        JsonObject params = parameters(conf);
        boolean any = false;
        for (String key : new String[]{"confTalkEnable", "joinWaitingRoom"}) {
            JsonElement v = req.json().get(key);
            if (v != null && v.isJsonPrimitive()) {
                params.addProperty(key, v.getAsBoolean());
                conf.addProperty(key, v.getAsBoolean());
                any = true;
            }
        }
        if (!any) {
            return err(400, "没有可修改的设置");
        }
        conf.addProperty("parametersConfig", params.toString());
        return null;
    }

    /** The meeting's parametersConfig (its switches), or an empty object when it has none or it is not JSON. */
    private static JsonObject parameters(JsonObject conf) {
        try {
            return JsonParser.parseString(Json.str(conf, "parametersConfig", "{}")).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private Resp hand(Req req, JsonObject conf) {
        String uuid = Json.str(req.json(), "handerUuid", "");
        boolean up = Json.bool(req.json(), "active", false);
        JsonObject t = state.terminals.get(uuid);
        boolean own = t != null && Json.str(req.user, "id", "").equals(Json.str(t, "userId", Json.str(t, "guestOf", "")));
        if (!own && (up || !isHost(state, conf, req.user))) {
            return err(403, "仅主持人可操作");
        }
        JsonArray hands = new JsonArray();
        for (JsonElement e : Json.arr(conf, "hands")) {
            if (!Json.asText(e).equals(uuid)) {
                hands.add(e);
            }
        }
        if (up) {
            hands.add(uuid);
        }
        conf.add("hands", hands);
        return null;
    }

    // ---- satisfaction ------------------------------------------------------------------------

    /** The survey of a kind (1 after a meeting, 2 the tenant's), from the server's settings. */
    private JsonObject surveyOf(int type) {
        for (JsonElement e : Json.arr(state.config, "satisfactions")) {
            if (Json.num(e.getAsJsonObject(), "type", 0) == type) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Where answers to a survey are kept: on the conference, or on the tenant. */
    private JsonObject target(int type, String id, JsonObject user) {
        if (type == 1) {
            return conference(state, id);
        }
        JsonObject t = state.tenants.get(id == null ? "" : id);
        return t != null && id.equals(Json.str(user, "tenantId")) ? t : null;
    }

    private Resp survey(Req req) {
        JsonObject b = req.json();
        int type = (int) Json.num(b, "type", 0);
        JsonObject s = surveyOf(type);
        if (target(type, Json.str(b, type == 1 ? "conferenceId" : "tenantId"), req.user) == null) {
            return err(404, type == 1 ? "会议不存在" : "租户不存在");
        }
        JsonArray data = new JsonArray();
        if (s != null) {
            data.add(s.deepCopy());
        }
        return ok(data);
    }

    private Resp answer(Req req, int type) {
        JsonObject b = req.json();
        JsonObject s = surveyOf(type);
        JsonObject target = target(type, Json.str(b, "destId"), req.user);
        if (target == null) {
            return err(404, type == 1 ? "会议不存在" : "租户不存在");
        }
        if (s == null || !Json.str(s, "id", "").equals(Json.str(b, "fkSatisfaction"))) {
            return err(404, "调查不存在");
        }
        JsonObject given = new JsonObject();
        for (JsonElement e : Json.arr(b, "resultDetailList")) {
            given.addProperty(Json.str(e.getAsJsonObject(), "id", ""), Json.str(e.getAsJsonObject(), "result", ""));
        }
        for (JsonElement e : Json.arr(s, "satisfactionDetailList")) {
            JsonObject q = e.getAsJsonObject();
            if (Json.num(q, "isRequired", 0) == 1 && Json.str(given, Json.str(q, "id"), "").isEmpty()) {
                return err(400, Json.str(q, "subject") + "是必填项");
            }
        }
        String userId = Json.str(req.user, "id");
        synchronized (state) {
            JsonArray answers = Json.arr(target, "satisfactionAnswers");
            for (JsonElement e : answers) {
                if (userId.equals(Json.str(e.getAsJsonObject(), "userId"))) {
                    return err(409, "您已提交过反馈");
                }
            }
            answers.add(Json.obj("userId", userId, "time", state.now(), "results", given));
            target.add("satisfactionAnswers", answers);
        }
        return ok(null, "感谢您的反馈");
    }
}
