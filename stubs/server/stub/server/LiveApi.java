// Stand-in server (stubs/server): the live side of the VMS (live list and detail, the guest's phone check and
// live token, pre-registration, likes, live questionnaires, lotteries with real draws from the seeded prizes),
// the ECM's play addresses and chat image upload, and the ECM socket's live-operate / live-message: a viewer
// joins a live's room with join_live, and chat goes to the other viewers of the same live. Seeded from
// live.json beside seed.json; POST /stub/live/{id}/{operate} plays the live operator's console (changes the
// live, publishes a questionnaire, launches or ends a lottery, switches chat) and pushes the live-operate.
package stub.server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import stub.server.Http.Req;
import stub.server.Http.Resp;

public class LiveApi extends Api {
    private static final Map<StandInServer, LiveApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());
    /** Live fields that stay on the server. */
    private static final Set<String> PRIVATE = new HashSet<>(Arrays.asList("registerForm", "thumbsUp", "chatEnabled", "tenantId"));
    private static final String VIEWER = "live-viewer:";

    private final JsonObject seed;
    private final Map<String, JsonObject> lives = new LinkedHashMap<>();
    private final Map<String, JsonObject> questionnaires = new LinkedHashMap<>();
    private final Map<String, JsonObject> lotteries = new LinkedHashMap<>();
    /** Guest live tokens: token to {phone, liveUserId, expiresAt}; phone to its guest id. */
    private final Map<String, JsonObject> guestTokens = new HashMap<>();
    private final Map<String, String> guestIds = new HashMap<>();
    private final Map<String, Set<String>> watched = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Random random = new SecureRandom();
    /** What the server now holds: pre-registrations, questionnaire answers, draws, relayed chat. */
    public final List<JsonObject> registrations = new ArrayList<>();
    public final List<JsonObject> answers = new ArrayList<>();
    public final List<JsonObject> awardLogs = new ArrayList<>();
    public final List<JsonObject> messages = new ArrayList<>();

    public LiveApi(StandInServer server, Http http) throws IOException {
        super(server, http);
        seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        index("lives", lives);
        index("questionnaires", questionnaires);
        index("lotteries", lotteries);
        for (JsonObject l : lives.values()) {
            l.addProperty("startTimeStamp", System.currentTimeMillis() + Json.num(l, "startOffsetMinutes", 0) * 60_000);
            l.remove("startOffsetMinutes");
        }
        INSTANCES.put(server, this);

        String v2 = "/admin/api/v2/associated/";
        authed("POST", v2 + "getLiveList", this::liveList);
        route("POST", v2 + "getLiveDetail", req -> {
            JsonObject l = lives.get(Json.str(req.json(), "id", ""));
            return l == null ? err(404, "直播不存在") : ok(view(l));
        });
        route("POST", v2 + "sendPhoneCode", this::sendPhoneCode);
        route("POST", v2 + "checkPhoneCode", this::checkPhoneCode);
        route("POST", v2 + "checkLiveToken", this::checkLiveToken);
        route("POST", v2 + "checkLiveRegister", this::checkLiveRegister);
        route("POST", v2 + "getLiveRegister", req -> {
            JsonObject l = lives.get(Json.str(req.json(), "id", ""));
            return l == null || !l.has("registerForm") ? err(404, "该直播无需预登记") : ok(l.get("registerForm").deepCopy());
        });
        route("GET", v2 + "getProvinceList", req -> ok(Json.arr(seed, "provinces").deepCopy()));
        route("POST", v2 + "answerLiveRegister", this::answerLiveRegister);
        route("POST", v2 + "thumbsUp", this::thumbsUp);
        route("POST", v2 + "getTodoLiveSatis", this::todoQuestionnaires);
        // Shared paths: calls about other questionnaires (meetings, tenants) go on to the next route.
        route("POST", v2 + "getSatisfaction", this::questionnaire);
        route("POST", v2 + "answerSatisfaction", this::answerQuestionnaire);
        route("POST", "/admin/lottery/getInitializeConfig", this::lotteryConfig);
        route("POST", "/admin/lottery/getAward", this::draw);
        route("PUT", "/admin/lottery/changeLotteryAwardLog/{logId}", this::claim);
        route("GET", "/admin/lottery/awardLog/getAwardStatus", this::awardStatus);
        route("GET", "/ecm/terminal/live", req -> Resp.json(Json.obj("domain", http(Json.arr(seed, "playDomains").toString()))));
        route("POST", "/ecm/msg/fileUpload", this::upload);
        route("GET", "/ecm/msg/file/{name}", req -> {
            byte[] data;
            synchronized (this) {
                data = files.get(req.params.get("name"));
            }
            return data == null ? Resp.json(404, Json.obj("message", "文件不存在")) : Resp.bytes("image/jpeg", data);
        });
        route("GET", "/live/watch", req -> page(req.param("confId"), "正在打开直播"));
        route("GET", "/live/checkin", req -> page(req.param("confId"), "签到成功"));
        route("POST", "/stub/live/{id}/{operate}", this::console);
    }

    /** Takes live-operate and live-message for lives on the ECM channel; other ids go to the handlers already there. */
    public void attach(EcmChannel channel) {
        EcmChannel.Handler otherOperate = channel.eventHandler("live-operate");
        EcmChannel.Handler otherMessage = channel.eventHandler("live-message");
        channel.onEvent("live-operate", (client, reg, msg, ack) -> {
            if (lives.containsKey(Json.str(msg, "live_id", ""))) {
                operate(client, reg, msg, ack);
            } else if (otherOperate != null) {
                otherOperate.handle(client, reg, msg, ack);
            } else {
                ack(ack, "error: 直播不存在");
            }
        });
        channel.onEvent("live-message", (client, reg, msg, ack) -> {
            if (lives.containsKey(Json.first(msg, "live_id", "liveId") + "")) {
                chat(client, msg, ack);
            } else if (otherMessage != null) {
                otherMessage.handle(client, reg, msg, ack);
            } else {
                ack(ack, "error: 直播不存在");
            }
        });
    }

    /** The live part of a running stand-in server (tests read what it holds). */
    public static LiveApi of(StandInServer server) {
        return INSTANCES.get(server);
    }

    private static String readSeed() throws IOException {
        try (InputStream in = LiveApi.class.getResourceAsStream("live.json")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new String(Files.readAllBytes(Paths.get("stubs/server/stub/server/live.json")), StandardCharsets.UTF_8);
    }

    private void index(String key, Map<String, JsonObject> into) {
        for (JsonElement e : Json.arr(seed, key)) {
            into.put(Json.str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
    }

    public synchronized JsonObject live(String id) {
        return lives.get(id);
    }

    public synchronized JsonObject lottery(String id) {
        return lotteries.get(id);
    }

    /** The live as the app reads it (LiveInfo): with its share link and the number of viewers so far. */
    private synchronized JsonObject view(JsonObject live) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> e : live.entrySet()) {
            if (!PRIVATE.contains(e.getKey())) {
                v.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        String id = Json.str(live, "id");
        v.addProperty("url", server.httpBase() + "/live/watch?confId=" + id);
        v.addProperty("isDefaultCover", Json.str(live, "coverUrl", "").isEmpty() ? 1 : 0);
        v.addProperty("watchCount", watched.getOrDefault(id, Collections.emptySet()).size());
        return JsonParser.parseString(http(v.toString())).getAsJsonObject();
    }

    /** The seed writes this server's own address as {http}; known only once it listens. */
    private String http(String text) {
        return text.replace("{http}", server.httpBase());
    }

    private static boolean allows(JsonObject live, String userId) {
        JsonArray list = Json.arr(live, "authorizedList");
        return list.size() == 0 || list.contains(Json.of(userId));
    }

    // ---- lives ---------------------------------------------------------------------------------

    /** The caller's tenant's lives it may watch, by status (-1 all) and subject, newest first, paged. */
    private Resp liveList(Req req) {
        JsonObject b = req.json();
        long status = Json.num(b, "status", -1);
        String subject = Json.str(b, "subject", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        synchronized (this) {
            for (JsonObject l : lives.values()) {
                if (Json.str(l, "tenantId", "").equals(Json.str(req.user, "tenantId")) && allows(l, Json.str(req.user, "id"))
                        && (status == -1 || Json.num(l, "status", 0) == status)
                        && Json.str(l, "subject", "").toLowerCase(Locale.ROOT).contains(subject)) {
                    found.add(l);
                }
            }
        }
        found.sort((x, y) -> Long.compare(Json.num(y, "startTimeStamp", 0), Json.num(x, "startTimeStamp", 0)));
        int page = (int) Math.max(1, Json.num(b, "page", 1));
        int rows = (int) Math.max(1, Json.num(b, "rows", 10));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(found.size(), page * rows); i++) {
            list.add(view(found.get(i)));
        }
        return ok(Json.obj("data", list, "total", found.size(), "page", page));
    }

    private Resp page(String liveId, String text) {
        JsonObject l = lives.get(liveId == null ? "" : liveId);
        return new Resp(l == null ? 404 : 200, "text/html;charset=utf-8", "<html><body><h3>"
                + (l == null ? "直播不存在" : Json.str(l, "subject") + "</h3><p>" + text) + "</p></body></html>");
    }

    // ---- guests: phone check, live token, pre-registration ---------------------------------------

    /** No SMS gateway: the code is kept and logged like the login code (readable at /stub/sms/{phone}). */
    private Resp sendPhoneCode(Req req) {
        JsonObject b = req.json();
        String prefix = Json.str(b, "prefix", "+86");
        String phone = Json.str(b, "mobilePhone", "");
        if (!("+86".equals(prefix) ? phone.matches("1\\d{10}") : phone.matches("\\d{5,15}"))) {
            return err(2008, "手机号格式不正确");
        }
        String code = state.issuePhoneCode(phone);
        if (code == null) {
            return err(2009, "发送过于频繁，请稍后再试");
        }
        StandInServer.log("SMS to " + prefix + " " + phone + ": 直播验证码 " + code);
        return ok(null, "验证码已发送");
    }

    private Resp checkPhoneCode(Req req) {
        JsonObject b = req.json();
        String phone = Json.str(b, "mobilePhone", "");
        String problem = state.usePhoneCode(phone, Json.str(b, "code", ""));
        if (problem != null) {
            return err(2007, problem);
        }
        synchronized (this) {
            String guest = guestIds.computeIfAbsent(phone, p -> "lu" + (guestIds.size() + 1));
            return ok(Json.obj("token", issueGuestToken(phone, guest), "liveUserId", guest), "验证成功");
        }
    }

    private synchronized String issueGuestToken(String phone, String guestId) {
        String token = State.randomToken();
        guestTokens.put(token, Json.obj("phone", phone, "liveUserId", guestId,
                "expiresAt", state.now() + Json.num(seed, "liveTokenTtlSeconds", 86400) * 1000));
        return token;
    }

    /** The guest a live token stands for, or null when unknown or expired. */
    private synchronized JsonObject guest(String token) {
        JsonObject g = token == null ? null : guestTokens.get(token);
        return g == null || Json.num(g, "expiresAt", 0) < state.now() ? null : g;
    }

    /** A valid token is exchanged for a fresh one; the old one ends. */
    private Resp checkLiveToken(Req req) {
        String token = Json.str(req.json(), "token", "");
        synchronized (this) {
            JsonObject g = guest(token);
            if (g == null) {
                return err(1003, "身份验证已失效，请重新验证手机号");
            }
            guestTokens.remove(token);
            return ok(Json.obj("token", issueGuestToken(Json.str(g, "phone"), Json.str(g, "liveUserId"))));
        }
    }

    private synchronized JsonObject registration(String liveId, String phone) {
        for (JsonObject r : registrations) {
            if (liveId.equals(Json.str(r, "liveId")) && phone.equals(Json.str(r, "phone"))) {
                return r;
            }
        }
        return null;
    }

    /** code 1: may enter (registered, or no registration needed); message: the guest's name either way. */
    private Resp checkLiveRegister(Req req) {
        JsonObject b = req.json();
        JsonObject g = guest(Json.str(b, "token"));
        JsonObject live = lives.get(Json.str(b, "destId", ""));
        if (g == null || live == null) {
            return err(1003, live == null ? "直播不存在" : "身份验证已失效，请重新验证手机号");
        }
        String phone = Json.str(g, "phone");
        JsonObject r = registration(Json.str(live, "id"), phone);
        if (r != null || Json.num(live, "isPreRegister", 0) != 1) {
            return Resp.json(Json.obj("code", 1, "message", r != null ? Json.str(r, "name") : guestName(phone), "data", null));
        }
        return Resp.json(Json.obj("code", 0, "message", guestName(phone), "data", null));
    }

    private static String guestName(String phone) {
        return "游客" + (phone.length() >= 4 ? phone.substring(phone.length() - 4) : "");
    }

    private Resp answerLiveRegister(Req req) {
        JsonObject b = req.json();
        JsonObject g = guest(Json.str(b, "token"));
        if (g == null) {
            return err(1003, "身份验证已失效，请重新验证手机号");
        }
        JsonObject live = null;
        synchronized (this) {
            for (JsonObject l : lives.values()) {
                if (Json.str(b, "fkSatisfaction", "").equals(Json.str(Json.child(l, "registerForm"), "id"))) {
                    live = l;
                }
            }
        }
        if (live == null) {
            return err(404, "预登记表不存在");
        }
        Map<String, String> given = results(b);
        JsonObject answer = Json.obj("liveId", Json.str(live, "id"), "phone", Json.str(g, "phone"),
                "liveUserId", Json.str(g, "liveUserId"), "name", guestName(Json.str(g, "phone")));
        for (JsonElement e : Json.arr(Json.child(live, "registerForm"), "satisfactionDetailList")) {
            JsonObject q = e.getAsJsonObject();
            String value = given.getOrDefault(Json.str(q, "id"), "").trim();
            if (Json.num(q, "isRequired", 0) == 1 && value.replace(",", "").isEmpty()) {
                return err(2013, Json.str(q, "subject") + "不能为空");
            }
            if (Json.num(q, "qesType", 0) == 1 && !value.isEmpty() && !Json.str(q, "content", "").contains("\"key\":" + value + ",")) {
                return err(2013, Json.str(q, "subject") + "选项无效");
            }
            answer.addProperty(Json.str(q, "id"), value);
            if (!value.isEmpty() && "name".equals(Json.str(q, "caseType"))) {
                answer.addProperty("name", value);
            }
        }
        synchronized (this) {
            JsonObject old = registration(Json.str(live, "id"), Json.str(g, "phone"));
            if (old != null) {
                registrations.remove(old);
            }
            registrations.add(answer);
        }
        return ok(null, "预登记成功");
    }

    private static Map<String, String> results(JsonObject body) {
        Map<String, String> given = new HashMap<>();
        for (JsonElement e : Json.arr(body, "resultDetailList")) {
            given.put(Json.str(e.getAsJsonObject(), "id", ""), Json.str(e.getAsJsonObject(), "result", ""));
        }
        return given;
    }

    /**
     * Who calls: {userType, id, name} of a registered user (valid Authorization), a guest (live token) or
     * a terminal (its name); null when none of them checks out.
     */
    private String[] caller(Req req, String token, String terminalName) {
        Object[] check = state.checkToken(req.header("authorization"));
        if ((Integer) check[0] == 0) {
            JsonObject u = (JsonObject) check[1];
            return new String[]{"2", Json.str(u, "id"), Json.str(u, "name")};
        }
        JsonObject g = guest(token);
        if (g != null) {
            return new String[]{"1", Json.str(g, "liveUserId"), guestName(Json.str(g, "phone"))};
        }
        if (terminalName != null && state.terminal(terminalName) != null) {
            return new String[]{"3", terminalName, terminalName};
        }
        return null;
    }

    // ---- likes ---------------------------------------------------------------------------------

    private Resp thumbsUp(Req req) {
        JsonObject b = req.json();
        JsonObject live = lives.get(Json.str(b, "fkLive", ""));
        if (live == null) {
            return err(404, "直播不存在");
        }
        long count = Json.num(b, "count", 0);
        boolean known = state.users.containsKey(Json.str(b, "userId", "")) || guest(Json.str(b, "token")) != null;
        if (count < 0 || count > 100 || count > 0 && !known) {
            return err(2013, "点赞无效");
        }
        if (count > 0 && (Json.num(live, "isThumbsUp", 0) != 1 || Json.num(live, "status", 0) != 1)) {
            return err(2014, "当前直播不能点赞");
        }
        synchronized (this) {
            live.addProperty("thumbsUp", Json.num(live, "thumbsUp", 0) + count);
            return ok(Json.obj("totalCount", Json.num(live, "thumbsUp", 0)));
        }
    }

    // ---- questionnaires ------------------------------------------------------------------------

    private synchronized boolean answered(String questionnaireId, String who) {
        for (JsonObject a : answers) {
            if (questionnaireId.equals(Json.str(a, "fkSatisfaction")) && who.equals(Json.str(a, "createUserId"))) {
                return true;
            }
        }
        return false;
    }

    /** The published questionnaires of a live the caller has not answered yet. */
    private Resp todoQuestionnaires(Req req) {
        JsonObject b = req.json();
        String[] who = caller(req, Json.str(b, "token"), Json.str(b, "terminalName"));
        if (who == null) {
            return err(1003, "身份无效");
        }
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (JsonObject q : questionnaires.values()) {
                if (Json.str(b, "destId", "").equals(Json.str(q, "liveId")) && Json.bool(q, "published", false)
                        && !answered(Json.str(q, "id"), who[1])) {
                    list.add(Json.obj("id", Json.str(q, "id"), "name", Json.str(q, "name")));
                }
            }
        }
        return ok(list);
    }

    /** type 3: a live questionnaire by id; null (the next route) for the other types. */
    private Resp questionnaire(Req req) {
        JsonObject b = req.json();
        if (Json.num(b, "type", 0) != 3) {
            return null;
        }
        JsonObject q = questionnaires.get(Json.str(b, "id", ""));
        if (q == null || !Json.str(q, "liveId", "").equals(Json.str(b, "destId"))) {
            return err(404, "问卷不存在");
        }
        JsonArray list = new JsonArray();
        list.add(q.deepCopy());
        return ok(list);
    }

    /** Answers to a live's questionnaire (destId a live); others go on to the next route. */
    private Resp answerQuestionnaire(Req req) {
        JsonObject b = req.json();
        if (!lives.containsKey(Json.str(b, "destId", ""))) {
            return null;
        }
        JsonObject q = questionnaires.get(Json.str(b, "fkSatisfaction", ""));
        String[] who = caller(req, Json.str(b, "token"), Json.str(b, "terminalName"));
        if (q == null || !Json.str(b, "destId").equals(Json.str(q, "liveId"))) {
            return err(404, "问卷不存在");
        }
        if (who == null || !who[1].equals(Json.str(b, "createUserId"))) {
            return err(1003, "身份无效");
        }
        if (answered(Json.str(q, "id"), who[1])) {
            return err(2015, "您已提交过该问卷");
        }
        Map<String, String> given = results(b);
        for (JsonElement e : Json.arr(q, "satisfactionDetailList")) {
            JsonObject item = e.getAsJsonObject();
            if (Json.num(item, "isRequired", 0) == 1 && given.getOrDefault(Json.str(item, "id"), "").trim().isEmpty()) {
                return err(2013, Json.str(item, "subject") + "是必填项");
            }
        }
        JsonObject answer = b.deepCopy();
        answer.addProperty("createUserId", who[1]);
        synchronized (this) {
            answers.add(answer);
        }
        JsonObject lottery = lotteries.get(Json.str(q, "activityId", ""));
        return ok(lottery == null ? null : Json.obj("activityId", Json.str(lottery, "id"), "activityName", Json.str(lottery, "name")),
                "提交成功");
    }

    // ---- lotteries -----------------------------------------------------------------------------

    /** Null when liveUserId / userType are the caller's own, else why not. */
    private String checkDrawer(Req req, JsonObject b) {
        String type = Json.str(b, "userType", "");
        String id = Json.str(b, "liveUserId", "");
        Object[] check = state.checkToken(req.header("authorization"));
        boolean ok;
        synchronized (this) {
            ok = "2".equals(type) ? (Integer) check[0] == 0 && id.equals(Json.str((JsonObject) check[1], "id"))
                    : "1".equals(type) ? guestIds.containsValue(id)
                    : "3".equals(type) && state.terminal(id) != null;
        }
        return ok ? null : "抽奖身份无效";
    }

    private synchronized int drawsUsed(String activityId, String type, String id) {
        int n = 0;
        for (JsonObject log : awardLogs) {
            n += activityId.equals(Json.str(log, "activityId")) && type.equals(Json.str(log, "userType"))
                    && id.equals(Json.str(log, "liveUserId")) ? 1 : 0;
        }
        return n;
    }

    private synchronized boolean eligible(JsonObject lottery, String type, String id) {
        String needs = Json.str(lottery, "requiresQuestionnaire");
        return needs == null || answered(needs, id);
    }

    private Resp lotteryConfig(Req req) {
        JsonObject b = req.json();
        String problem = checkDrawer(req, b);
        if (problem != null) {
            return err(1003, problem);
        }
        String type = Json.str(b, "userType");
        String id = Json.str(b, "liveUserId");
        String only = Json.str(b, "activityId");
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (JsonObject l : lotteries.values()) {
                if (!Json.str(b, "liveId", "").equals(Json.str(l, "liveId")) || only != null && !only.equals(Json.str(l, "id"))
                        || Json.num(l, "status", 0) != Json.num(b, "status", 1) || !eligible(l, type, id)) {
                    continue;
                }
                long left = Json.num(l, "drawsPerUser", 1) - drawsUsed(Json.str(l, "id"), type, id);
                if (left <= 0 && only == null) {
                    continue;
                }
                list.add(Json.obj("lotteryAwardActivity", Json.obj("id", Json.str(l, "id"), "name", Json.str(l, "name"),
                        "status", Json.num(l, "status", 0)), "lotteryAwardInfos", Json.arr(l, "prizes").deepCopy(),
                        "leftTime", String.valueOf(Math.max(0, left))));
            }
        }
        JsonObject u = state.users.get(id);
        JsonObject info = "2".equals(type) && u != null
                ? Json.obj("name", Json.str(u, "name"), "phone", Json.str(u, "mobilephone"), "company", Json.str(state.tenants.get(Json.str(u, "tenantId", "")), "name"))
                : Json.obj("name", "", "phone", "", "company", "");
        synchronized (this) {
            for (JsonObject r : registrations) {
                if (id.equals(Json.str(r, "liveUserId"))) {
                    info = Json.obj("name", Json.str(r, "name"), "phone", Json.str(r, "phone"), "company", Json.str(r, "r2", ""));
                }
            }
        }
        return ok(Json.obj("userInfo", info, "initialLotteryConfigList", list));
    }

    /** One draw from the lottery's box: its prizes left and its blank tickets left; a win is logged with a logId. */
    private Resp draw(Req req) {
        JsonObject b = req.json();
        String problem = checkDrawer(req, b);
        if (problem != null) {
            return err(1003, problem);
        }
        String type = Json.str(b, "userType");
        String id = Json.str(b, "liveUserId");
        synchronized (this) {
            JsonObject l = lotteries.get(Json.str(b, "activityId", ""));
            if (l == null || !Json.str(b, "liveId", "").equals(Json.str(l, "liveId")) || Json.num(l, "status", 0) != 1) {
                return ok(Json.obj("code", "-5", "leftTime", "0"), "抽奖已结束");
            }
            if (!eligible(l, type, id)) {
                return ok(Json.obj("code", "-5", "leftTime", "0"), "请先完成问卷");
            }
            long left = Json.num(l, "drawsPerUser", 1) - drawsUsed(Json.str(l, "id"), type, id);
            if (left <= 0) {
                return ok(Json.obj("code", "-5", "leftTime", "0"), "您的抽奖次数已用完");
            }
            long tickets = Json.num(l, "blanks", 0);
            for (JsonElement p : Json.arr(l, "prizes")) {
                tickets += Json.num(p.getAsJsonObject(), "count", 0);
            }
            long pick = tickets <= 0 ? -1 : (long) (random.nextDouble() * tickets);
            JsonObject prize = null;
            for (JsonElement p : Json.arr(l, "prizes")) {
                pick -= Json.num(p.getAsJsonObject(), "count", 0);
                if (pick < 0 && prize == null && tickets > 0) {
                    prize = p.getAsJsonObject();
                }
            }
            String logId = "log" + (awardLogs.size() + 1);
            JsonObject log = Json.obj("id", logId, "activityId", Json.str(l, "id"), "liveId", Json.str(l, "liveId"),
                    "userType", type, "liveUserId", id, "time", state.now(), "won", prize != null);
            if (prize != null) {
                prize.addProperty("count", Json.num(prize, "count", 0) - 1);
                log.addProperty("awardName", Json.str(prize, "name"));
                log.addProperty("awardUrl", Json.str(prize, "url", ""));
            } else if (tickets > 0) {
                l.addProperty("blanks", Json.num(l, "blanks", 0) - 1);
            }
            awardLogs.add(log);
            String leftTime = String.valueOf(left - 1);
            return prize == null ? ok(Json.obj("code", "0", "leftTime", leftTime), "很遗憾，未中奖")
                    : ok(Json.obj("code", "1", "leftTime", leftTime, "logId", logId, "awardName", Json.str(prize, "name"),
                    "awardUrl", Json.str(prize, "url", "")), "恭喜中奖");
        }
    }

    /** The winner's delivery details for a win. */
    private Resp claim(Req req) {
        JsonObject b = req.json();
        for (String f : new String[]{"name", "phone", "company", "address"}) {
            if (Json.str(b, f, "").trim().isEmpty()) {
                return err(2013, "收货信息不完整");
            }
        }
        if (!Json.str(b, "phone").matches("(\\+86|0086)?\\s*1\\d{10}")) {
            return err(2013, "电话号码不正确");
        }
        synchronized (this) {
            for (JsonObject log : awardLogs) {
                if (Json.str(log, "id", "").equals(req.params.get("logId")) && Json.bool(log, "won", false)) {
                    for (String f : new String[]{"name", "phone", "company", "address"}) {
                        log.addProperty(f, Json.str(b, f));
                    }
                    return ok(null, "提交成功");
                }
            }
        }
        return err(404, "中奖记录不存在");
    }

    private Resp awardStatus(Req req) {
        String activity = req.param("activityId") == null ? "" : req.param("activityId");
        synchronized (this) {
            JsonObject l = lotteries.get(activity);
            if (l == null) {
                return err(404, "抽奖不存在");
            }
            JsonObject last = null;
            for (JsonObject log : awardLogs) {
                if (activity.equals(Json.str(log, "activityId")) && Json.str(log, "liveUserId", "").equals(req.param("fkId"))
                        && Json.str(log, "userType", "").equals(req.param("userType"))) {
                    last = Json.bool(log, "won", false) || last == null ? log : last;
                }
            }
            String left = String.valueOf(Math.max(0, Json.num(l, "drawsPerUser", 1)
                    - drawsUsed(activity, req.param("userType") + "", req.param("fkId") + "")));
            return ok(last != null && Json.bool(last, "won", false)
                    ? Json.obj("code", "1", "leftTime", left, "logId", Json.str(last, "id"), "awardName", Json.str(last, "awardName"),
                    "awardUrl", Json.str(last, "awardUrl"))
                    : Json.obj("code", "0", "leftTime", left));
        }
    }

    // ---- ECM: chat images, socket events -------------------------------------------------------

    /** multipart/form-data, part "file": kept in memory and served at /ecm/msg/file/{name}. */
    private Resp upload(Req req) {
        String type = req.header("content-type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        String raw = new String(req.body, StandardCharsets.ISO_8859_1);
        int part = raw.indexOf("name=\"file\"");
        if (at < 0 || part < 0) {
            return Resp.json(Json.obj("result", "FAILED", "message", "缺少文件"));
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        int start = raw.indexOf("\r\n\r\n", part) + 4;
        int end = raw.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0 || end == start) {
            return Resp.json(Json.obj("result", "FAILED", "message", "文件为空"));
        }
        String name;
        synchronized (this) {
            name = "img" + (files.size() + 1) + ".jpg";
            files.put(name, Arrays.copyOfRange(req.body, start, end));
        }
        String url = server.httpBase() + "/ecm/msg/file/" + name;
        return Resp.json(Json.obj("result", "SUCCESS", "message", "上传成功", "data", Json.obj("urlPath", url, "thumbnail", url + "?thumb=1")));
    }

    public synchronized byte[] file(String url) {
        return files.get(url.substring(url.lastIndexOf('/') + 1).split("\\?")[0]);
    }

    private static void ack(AckRequest ack, Object data) {
        if (ack != null && ack.isAckRequested()) {
            ack.sendAckData(data);
        }
    }

    /** live-operate from a viewer: join_live (checked like the app's entry), out_live, live_keepalive, cancel_image. */
    private void operate(SocketIOClient client, State.Registration reg, JsonObject msg, AckRequest ack) {
        String id = Json.str(msg, "live_id");
        JsonObject live = lives.get(id);
        JsonObject data = Json.child(msg, "data");
        switch (Json.str(msg, "operate", "")) {
            case "join_live": {
                boolean member = "ulink".equals(Json.str(data, "user_type"));
                String user = Json.str(data, "user_id", "");
                String refused = member && reg.userId != null && !reg.userId.equals(user) ? "用户与终端不匹配"
                        : !member && Json.num(live, "isLoginNeed", 0) == 1 ? "仅允许登录用户观看"
                        : !allows(live, member ? user : "") ? "暂无权限观看" : null;
                if (refused != null) {
                    ack(ack, "error: " + refused);
                    return;
                }
                data.addProperty("terminalName", reg.terminalName);
                client.set(VIEWER + id, data);
                client.joinRoom(VIEWER + id);
                synchronized (this) {
                    watched.computeIfAbsent(id, k -> new HashSet<>()).add(user.isEmpty() ? reg.terminalName : user);
                }
                ack(ack, "ok");
                return;
            }
            case "out_live":
                client.leaveRoom(VIEWER + id);
                client.del(VIEWER + id);
                break;
            case "live_keepalive": {
                JsonObject viewer = client.get(VIEWER + id);
                if (viewer != null) {
                    viewer.addProperty("watchTime", Json.num(msg, "recordWatchTime", 0));
                }
                break;
            }
            case "cancel_image":
                push(id, "live-operate", Json.obj("operate", "cancel_image", "live_id", id, "data", data.toString()), null);
                break;
            default:
                ack(ack, "error: 不支持的操作");
                return;
        }
        ack(ack, "ok");
    }

    /** A viewer's chat message, to the other viewers of the same live. */
    private void chat(SocketIOClient client, JsonObject msg, AckRequest ack) {
        String id = Json.first(msg, "live_id", "liveId");
        JsonObject live = lives.get(id);
        JsonObject viewer = client.get(VIEWER + id);
        String refused = viewer == null ? "未加入直播" : Json.num(live, "isLiveChat", 0) != 1 || Json.num(live, "status", 0) == 2
                ? "当前直播不能聊天" : !Json.bool(live, "chatEnabled", true) ? "主持人已禁用聊天功能" : null;
        if (refused != null) {
            ack(ack, "error: " + refused);
            return;
        }
        JsonObject out = Json.obj("live_id", id, "from_id", Json.str(viewer, "user_id", Json.str(viewer, "terminalName")),
                "from", Json.str(msg, "from", Json.str(viewer, "display_name")), "to", Json.str(msg, "to", ""), "msg", msg.get("msg"));
        synchronized (this) {
            messages.add(out);
        }
        ack(ack, push(id, "live-message", out, client));
    }

    /** An event to the viewers of a live (but the sender); how many sockets it reached. */
    private int push(String liveId, String event, JsonObject payload, SocketIOClient except) {
        int n = 0;
        for (SocketIOClient c : server.channel().viewers(VIEWER + liveId)) {
            if (c != except) {
                c.sendEvent(event, payload.toString());
                n++;
            }
        }
        StandInServer.log("ECM socket live " + liveId + " <- " + event + " (" + n + "): " + payload);
        return n;
    }

    // ---- the live operator's console -----------------------------------------------------------

    /**
     * live_info (body: fields to change), satisfaction_info (?id= publishes a questionnaire),
     * lottery_info (?activityId=&action=launch|end|log), confTalkEnable (?enable=true|false).
     */
    private Resp console(Req req) {
        String id = req.params.get("id");
        JsonObject live = lives.get(id);
        if (live == null) {
            return err(404, "直播不存在");
        }
        JsonObject data;
        synchronized (this) {
            switch (req.params.get("operate")) {
                case "live_info":
                    for (Map.Entry<String, JsonElement> e : req.json().entrySet()) {
                        live.add(e.getKey(), e.getValue());
                    }
                    data = Json.obj("info", view(live));
                    server.channel().publish("live", id, view(live));
                    break;
                case "satisfaction_info": {
                    JsonObject q = questionnaires.get(req.param("id") + "");
                    if (q == null || !id.equals(Json.str(q, "liveId"))) {
                        return err(404, "问卷不存在");
                    }
                    q.addProperty("published", true);
                    data = Json.obj("id", Json.str(q, "id"));
                    break;
                }
                case "lottery_info": {
                    JsonObject l = lotteries.get(req.param("activityId") + "");
                    String action = req.param("action") + "";
                    if (l == null || !id.equals(Json.str(l, "liveId")) || !action.matches("launch|end|log")) {
                        return err(404, "抽奖不存在");
                    }
                    l.addProperty("status", "launch".equals(action) ? 1 : "end".equals(action) ? 2 : Json.num(l, "status", 0));
                    JsonArray winners = new JsonArray();
                    for (JsonObject log : awardLogs) {
                        String phone = Json.str(log, "phone", "");
                        if (Json.str(l, "id").equals(Json.str(log, "activityId")) && Json.bool(log, "won", false)) {
                            winners.add(Json.obj("name", Json.str(log, "name", Json.str(log, "liveUserId")), "phone",
                                    phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone));
                        }
                    }
                    data = Json.obj("action", action, "activityId", Json.str(l, "id"), "activityName", Json.str(l, "name"),
                            "lotteryLogListInfo", winners);
                    break;
                }
                case "confTalkEnable":
                    live.addProperty("chatEnabled", "true".equals(req.param("enable")));
                    data = Json.obj("confTalkEnable", Json.bool(live, "chatEnabled", true));
                    break;
                default:
                    return err(400, "operate: live_info | satisfaction_info | lottery_info | confTalkEnable");
            }
        }
        int n = push(id, "live-operate", Json.obj("operate", req.params.get("operate"), "live_id", id, "data", data.toString()), null);
        return ok(Json.obj("sockets", n));
    }
}
