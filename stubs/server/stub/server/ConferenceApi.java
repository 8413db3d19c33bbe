// Stand-in server (stubs/server): the VMS conference API of the meeting-management jobs: listing and querying
// conferences, booking, editing, cancelling and closing them, starting one now, its invite text, the booking
// screens' look-ups (meeting types, templates, settings items, licence, cloud-room accounts, meeting rooms,
// participants by token) and adding or renaming participants. Booking checks the caller's rights, times,
// PIN rule, licence and whether the account or a meeting room is taken (code 2002 with the conflicts); a booked
// conference gets its EMCU room. Every change is pushed as subscribe-message to the sockets subscribed to
// the conference and to the participants' terminals, and to the meeting's EMCU room as UlinkConfInfo_Change.
// Seeded from conference.json beside seed.json. Register before VmsApi (fixed GET paths under conference/).
package stub.server;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stub.server.Http.Req;
import stub.server.Http.Resp;

public class ConferenceApi extends Api {
    /** The answer of a booking whose account or meeting room is taken; data lists the conflicts. */
    static final int BUSY = 2002;
    private final JsonObject seed;
    private final Map<String, JsonArray> participantTokens = new HashMap<>();

    public ConferenceApi(StandInServer server, Http http) throws IOException {
        super(server, http);
        seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        authed("POST", "/admin/api/v2/conference/getConferenceInfo", this::query);
        authed("GET", "/admin/api/v2/conference/getConferenceInfo/{id}", req -> {
            JsonObject c = own(req, req.params.get("id"));
            return c == null ? err(404, "会议不存在") : ok(view(c));
        }, true);
        authed("POST", "/admin/api/v2/conference", this::create);
        authed("PUT", "/admin/api/v2/conference", this::update);
        authed("DELETE", "/admin/api/v2/conference", this::delete);
        authed("POST", "/admin/api/v2/conference/setConferenceInfo/{confId}", this::setInfo);
        authed("POST", "/admin/api/v2/conference/saveConferenceInfo/{confId}", this::setInfo);
        authed("POST", "/admin/api/v2/conference/addParticipant/{confId}", this::addParticipants);
        authed("POST", "/admin/api/v2/conference/setParticipantName", this::rename);
        authed("GET", "/admin/api/v2/conference/getConfTypes", req -> {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonElement> e : state.dictType("CONFTYPE").entrySet()) {
                list.add(Json.obj("dkey", e.getKey(), "dvalue", Json.asText(e.getValue())));
            }
            return ok(list);
        });
        authed("GET", "/admin/api/v2/conference/listConfparamitemsType/{type}", req -> {
            JsonArray items = Json.arr(Json.child(seed, "paramItems"), req.params.get("type"));
            return items.size() == 0 ? err(404, "未配置该类型的会议参数") : ok(items.deepCopy());
        }, true);
        authed("GET", "/admin/api/v2/associated/getConfParamByType/{key}", req -> {
            JsonObject t = Json.child(Json.child(seed, "templates"), req.params.get("key"));
            JsonArray list = new JsonArray();
            if (t.size() > 0) {
                list.add(t.deepCopy());
            }
            return ok(list);
        });
        authed("GET", "/admin/api/v2/conference/getTenantLicense/{tenantId}", req -> {
            String tenant = req.params.get("tenantId");
            if (!tenant.equals(Json.str(req.user, "tenantId"))) {
                return err(403, "无权查看该租户的授权");
            }
            return ok(Json.obj("licese", license(tenant).deepCopy()));
        });
        route("GET", "/admin/api/v2/control/getConfInvite/{id}", this::invite);
        authed("GET", "/admin/api/v2/control/{confId}/startNow", this::startNow);
        authed("POST", "/admin/api/v2/cloudRoom/getCloudRoom", this::cloudRooms);
        authed("POST", "/admin/api/v2/associated/getRoom", this::meetingRooms);
        authed("GET", "/admin/api/v2/associated/getParticipantsByToken/{token}", this::participantsByToken);
        // The stand-in's own console: a participants token as another system (e.g. a chat group) hands it out.
        authed("POST", "/stub/conference/participantsToken", req -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            synchronized (participantTokens) {
                participantTokens.put(token, Json.arr(req.json(), "userIds").deepCopy());
            }
            return ok(token);
        });
    }

    private static String readSeed() throws IOException {
        try (InputStream in = ConferenceApi.class.getResourceAsStream("conference.json")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new String(Files.readAllBytes(Paths.get("stubs/server/stub/server/conference.json")), StandardCharsets.UTF_8);
    }

    // ---- reading -----------------------------------------------------------------------------

    /** A conference of the caller's tenant (any tenant's, for a guest), by id or number, or null. */
    private JsonObject own(Req req, String idOrNum) {
        JsonObject c = ControlApi.conference(state, idOrNum);
        return c != null && (req.user == null || Json.str(c, "tenantId", "").equals(Json.str(req.user, "tenantId", ""))) ? c : null;
    }

    private JsonObject view(JsonObject c) {
        return view(server, c);
    }

    /** The conference as the app reads it (VMS, ECM, meeting room): with its join link and (possibly empty) sub-conference list. */
    static JsonObject view(StandInServer server, JsonObject c) {
        synchronized (server.state()) {
            JsonObject v = c.deepCopy();
            if (!v.has("emeeing_joinurl")) {
                v.addProperty("emeeing_joinurl", server.httpBase() + "/join?confId=" + Json.str(c, "id"));
            }
            if (!v.has("subConferenceList")) {
                v.add("subConferenceList", new JsonArray());
            }
            return v;
        }
    }

    private static boolean takesPart(JsonObject c, String userId) {
        if (userId.equals(Json.str(c, "bookingUserId"))) {
            return true;
        }
        for (JsonElement p : Json.arr(c, "participants")) {
            if (Json.num(p.getAsJsonObject(), "ptType", 1) == 1 && userId.equals(Json.str(p.getAsJsonObject(), "ptId"))) {
                return true;
            }
        }
        return false;
    }

    /** Meetings whose end has passed are over (10); called before lists are read. */
    private void expire() {
        long now = state.now();
        synchronized (state) {
            for (JsonObject c : state.conferences.values()) {
                long status = Json.num(c, "status", 0);
                if ((status == 0 || status == 1) && Json.num(c, "endTime", Long.MAX_VALUE) < now) {
                    c.addProperty("status", 10);
                    c.addProperty("realEndTime", Json.num(c, "endTime", now));
                }
            }
        }
    }

    /** By id; or by user (booker or participant), statuses and a time window; sorted by start, paged. */
    private Resp query(Req req) {
        expire();
        JsonObject b = req.json();
        String id = Json.str(b, "id", "");
        String userId = Json.str(b, "userId", "");
        Set<String> statuses = new HashSet<>();
        for (JsonElement e : Json.arr(b, "statusList")) {
            statuses.add(Json.asText(e));
        }
        long from = Json.num(b, "startTime", Long.MIN_VALUE);
        long to = Json.num(b, "endTime", Long.MAX_VALUE);
        List<JsonObject> found = new ArrayList<>();
        synchronized (state) {
            for (JsonObject c : state.conferences.values()) {
                if (!Json.str(c, "tenantId", "").equals(Json.str(req.user, "tenantId", ""))
                        || !id.isEmpty() && !id.equals(Json.str(c, "id"))
                        || !userId.isEmpty() && !takesPart(c, userId)
                        || !statuses.isEmpty() && !statuses.contains(Json.str(c, "status", "0"))
                        || Json.num(c, "startTime", 0) > to || Json.num(c, "endTime", 0) < from) {
                    continue;
                }
                found.add(view(c));
            }
        }
        int sign = "desc".equalsIgnoreCase(Json.str(b, "sort", "asc")) ? -1 : 1;
        found.sort((x, y) -> sign * Long.compare(Json.num(x, "startTime", 0), Json.num(y, "startTime", 0)));
        int page = (int) Math.max(1, Json.num(b, "page", 1));
        int rows = (int) Math.max(1, Json.num(b, "rows", 20));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(found.size(), page * rows); i++) {
            list.add(found.get(i));
        }
        return ok(Json.obj("conferences", list, "currentPage", page, "total", found.size()));
    }

    private Resp invite(Req req) {
        JsonObject c = ControlApi.conference(state, req.params.get("id"));
        if (c == null) {
            return err(404, "会议不存在");
        }
        JsonObject v = view(c);
        String url = Json.str(v, "emeeing_joinurl");
        return ok(Json.obj("confId", Json.str(v, "id"), "confName", Json.str(v, "description"),
                "confNumber", Json.str(v, "confNum"), "confPassword", Json.str(v, "pin", ""),
                "startTime", Json.str(v, "startTime"), "endTime", Json.str(v, "endTime"),
                "status", Json.num(v, "status", 0), "cloudRoomName", Json.str(v, "cloudRoomName", ""),
                "tenantId", Json.str(v, "tenantId"), "joinUrl", url, "qrcodeurl", url,
                "helpContent", Json.str(seed, "inviteHelp", "")));
    }

    private JsonObject license(String tenantId) {
        return Json.child(Json.child(seed, "licenses"), tenantId);
    }

    // ---- booking -----------------------------------------------------------------------------

    /** POST: a new conference from the booking form. */
    private Resp create(Req req) {
        JsonObject b = req.json();
        JsonObject schedule = Json.arr(b, "schedule").size() > 0 ? Json.arr(b, "schedule").get(0).getAsJsonObject() : new JsonObject();
        String type = Json.first(b, "all_conference_type", "type");
        if (type == null || state.dict("CONFTYPE", type.split("-")[0]) == null) {
            return err(400, "未知会议类型");
        }
        if (!allowed(req.user, type.split("-")[0])) {
            return err(403, "您没有预约该类型会议的权限");
        }
        if (!Json.str(b, "tenantId", Json.str(req.user, "tenantId")).equals(Json.str(req.user, "tenantId"))) {
            return err(403, "不能为其他租户预约会议");
        }
        long start = Json.num(schedule, "startTime", 0);
        long end = Json.num(schedule, "endTime", 0);
        if (Json.bool(b, "instant", false)) {
            end = state.now() + Math.max(end - start, 60_000);
            start = state.now();
        }
        String id = "c" + UUID.randomUUID().toString().substring(0, 8);
        JsonObject c = Json.obj("id", id, "status", 0, "lifecycle", 0, "tenantId", Json.str(req.user, "tenantId"),
                "bookingUserId", Json.str(req.user, "id"), "bookingUserName", Json.str(req.user, "name"),
                "allConferenceType", type, "joinConfAuthType", 1, "createTime", state.now());
        Resp refused;
        synchronized (state) {
            refused = apply(req, c, b, start, end, Json.arr(b, "participants"));
            if (refused == null) {
                c.addProperty("confNum", nextNumber());
                state.conferences.put(id, c);
            }
        }
        if (refused != null) {
            return refused;
        }
        server.emcu().createRoom(Json.str(c, "confNum"), Json.str(c, "pin", ""));
        StandInServer.log("VMS conference booked: " + id + " " + Json.str(c, "confNum") + " " + Json.str(c, "description"));
        if (Json.bool(b, "instant", false)) {
            start(c);
        } else {
            changed(c);
        }
        JsonArray list = new JsonArray();
        list.add(view(c));
        return ok(Json.obj("conferences", list), "预约成功");
    }

    /** PUT: a booked (not yet started) conference edited: {id, baseInfo{..}, participants}. */
    private Resp update(Req req) {
        JsonObject b = req.json();
        JsonObject base = Json.child(b, "baseInfo");
        JsonObject c = own(req, Json.str(b, "id"));
        if (c == null) {
            return err(404, "会议不存在");
        }
        Resp refused;
        synchronized (state) {
            if (!Json.str(req.user, "id", "").equals(Json.str(c, "bookingUserId"))) {
                return err(403, "只有会议预约人可以修改会议");
            }
            if (Json.num(c, "status", 0) != 0) {
                return err(400, Json.num(c, "status", 0) == 1 ? "会议已开始，请在会中修改" : "会议已结束或已取消");
            }
            JsonObject next = c.deepCopy();
            refused = apply(req, next, base, Json.num(base, "startTime", 0), Json.num(base, "endTime", 0), Json.arr(b, "participants"));
            if (refused == null) {
                for (Map.Entry<String, JsonElement> e : next.entrySet()) {
                    c.add(e.getKey(), e.getValue());
                }
            }
        }
        if (refused != null) {
            return refused;
        }
        server.emcu().createRoom(Json.str(c, "confNum"), Json.str(c, "pin", ""));
        changed(c);
        return ok(null, "修改成功");
    }

    /** Checks a booking form and writes it into c; null when done, else the refusal. Under the state lock. */
    private Resp apply(Req req, JsonObject c, JsonObject form, long start, long end, JsonArray people) {
        String name = Json.str(form, "description", "").trim();
        if (name.isEmpty()) {
            return err(400, "会议名称不能为空");
        }
        if (end <= start) {
            return err(400, "结束时间必须大于开始时间");
        }
        if (end < state.now()) {
            return err(400, "结束时间不能小于当前时间");
        }
        String pin = Json.first(form, "pin", "password");
        long pinLength = Json.num(state.dictType("CONFCONFIG"), "passwordLength", 6);
        if (pin != null && !pin.matches("\\d{" + pinLength + "}")) {
            return err(400, "会议密码须为" + pinLength + "位数字");
        }
        JsonObject lic = license(Json.str(req.user, "tenantId", ""));
        if (Json.bool(form, "live", false) && !licensed(lic, "FEATURE_LIVING")) {
            return err(400, "租户未授权会议直播");
        }
        if (Json.bool(form, "record", false) && !licensed(lic, "FEATURE_RECORDING")) {
            return err(400, "租户未授权会议录制");
        }
        JsonObject tenant = state.tenants.get(Json.str(req.user, "tenantId", ""));
        String roomId = Json.str(form, "cloudRoomId", "");
        JsonObject account = state.cloudRooms.get(roomId);
        if (!roomId.isEmpty() && (account == null || !Json.str(account, "tenantId", "").equals(Json.str(req.user, "tenantId"))
                || Json.num(account, "type", 0) == 1 && !Json.str(account, "ownerId", "").equals(Json.str(req.user, "id")))) {
            return err(400, "会议账号不存在或无权使用");
        }
        if (account == null && Json.num(tenant, "isAutoCloudRoom", 0) != 1) {
            return err(400, "请选择一个会议账号");
        }
        JsonArray participants = new JsonArray();
        JsonArray conflicts = new JsonArray();
        if (account != null) {
            busy(conflicts, Json.str(account, "name"), Json.str(c, "id"), start, end, o -> roomId.equals(Json.str(o, "cloudRoomId")));
        }
        for (JsonElement e : people) {
            JsonObject p = e.getAsJsonObject();
            int ptType = (int) Json.num(p, "type", Json.num(p, "ptType", 1));
            String ptId = Json.first(p, "id", "ptId");
            JsonObject known = ptType == 1 ? state.users.get(ptId == null ? "" : ptId) : meetingRoom(ptId);
            if (known == null || !Json.str(known, "tenantId", "").equals(Json.str(req.user, "tenantId"))) {
                return err(400, "参会人不存在：" + Json.str(p, "name", ptId));
            }
            if (ptType == 0) {
                busy(conflicts, Json.str(known, "name"), Json.str(c, "id"), start, end, o -> {
                    for (JsonElement q : Json.arr(o, "participants")) {
                        if (Json.num(q.getAsJsonObject(), "ptType", 1) == 0 && ptId.equals(Json.str(q.getAsJsonObject(), "ptId"))) {
                            return true;
                        }
                    }
                    return false;
                });
            }
            participants.add(Json.obj("id", ptId, "ptId", ptId, "ptType", ptType, "name", Json.str(known, "name"),
                    "alias", Json.str(p, "alias", Json.str(known, "alias", "")), "email", Json.str(known, "email", ""),
                    "mobilephone", Json.str(known, "mobilephone", ""), "roleType", Json.num(p, "roleType", 1)));
        }
        if (conflicts.size() > 0) {
            return Resp.json(Json.obj("code", BUSY, "message", "以下资源在该时段已被占用：", "data", Json.obj("conferenceInfos", conflicts)));
        }
        c.addProperty("description", name);
        c.addProperty("startTime", start);
        c.addProperty("endTime", end);
        c.addProperty("pin", pin == null ? "" : pin);
        c.addProperty("live", Json.bool(form, "live", false));
        c.addProperty("record", Json.bool(form, "record", false));
        c.addProperty("joinLiveAuthType", Json.bool(form, "live", false) ? 1 : 0);
        c.addProperty("cloudRoomId", account == null ? null : roomId);
        c.addProperty("cloudRoomName", account == null ? "" : Json.str(account, "name"));
        c.addProperty("cloudRoomType", account == null ? "" : Json.num(account, "type", 0) == 1 ? "1" : "0");
        String params = Json.str(form, "parametersConfig", "");
        if (!params.isEmpty()) {
            c.addProperty("parametersConfig", params);
            c.addProperty("fkTemplateConfig", Json.str(form, "fkTemplateconfig", ""));
        }
        c.add("participants", participants);
        return null;
    }

    private interface Uses {
        boolean test(JsonObject conf);
    }

    /** Adds {name, conferences:[..]} when another booked or running conference uses the resource then. */
    private void busy(JsonArray into, String resource, String self, long start, long end, Uses uses) {
        JsonArray hits = new JsonArray();
        for (JsonObject o : state.conferences.values()) {
            if (!Json.str(o, "id", "").equals(self) && Json.num(o, "status", 0) <= 1 && uses.test(o)
                    && Json.num(o, "startTime", 0) < end && Json.num(o, "endTime", 0) > start) {
                hits.add(Json.obj("id", Json.str(o, "id"), "description", Json.str(o, "description"),
                        "startTime", Json.num(o, "startTime", 0), "endTime", Json.num(o, "endTime", 0),
                        "userName", Json.str(o, "bookingUserName", "")));
            }
        }
        if (hits.size() > 0) {
            into.add(Json.obj("name", resource, "conferences", hits));
        }
    }

    private boolean licensed(JsonObject lic, String feature) {
        String until = Json.str(lic, feature, "");
        return Json.num(lic, feature + "_CONFNUM", 0) > 0 && !until.isEmpty()
                && until.compareTo(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(state.now()))) >= 0;
    }

    private boolean allowed(JsonObject user, String type) {
        for (JsonElement p : Json.arr(state.role(user), "permissions")) {
            if (("AppConfTypeControl:" + type).equals(p.getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** The next free six-digit meeting number. Under the state lock. */
    private String nextNumber() {
        long max = 100000;
        for (JsonObject o : state.conferences.values()) {
            max = Math.max(max, Json.num(o, "confNum", 0));
        }
        return String.valueOf(max + 1);
    }

    private JsonObject meetingRoom(String id) {
        for (JsonElement e : Json.arr(seed, "meetingRooms")) {
            if (Json.str(e.getAsJsonObject(), "id", "").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- changing a conference ---------------------------------------------------------------

    /** DELETE {id:[..]}: the booker cancels a booked meeting (2) or closes a running one (10). */
    private Resp delete(Req req) {
        List<JsonObject> done = new ArrayList<>();
        synchronized (state) {
            for (JsonElement e : Json.arr(req.json(), "id")) {
                JsonObject c = own(req, Json.asText(e));
                if (c == null) {
                    return err(404, "会议不存在");
                }
                if (!Json.str(req.user, "id", "").equals(Json.str(c, "bookingUserId"))) {
                    return err(403, "只有会议预约人可以取消会议");
                }
                if (Json.num(c, "status", 0) > 1) {
                    return err(400, "会议已结束或已取消");
                }
                done.add(c);
            }
            for (JsonObject c : done) {
                boolean running = Json.num(c, "status", 0) == 1;
                c.addProperty("status", running ? 10 : 2);
                if (running) {
                    c.addProperty("realEndTime", state.now());
                }
            }
        }
        for (JsonObject c : done) {
            changed(c);
            server.emcu().deleteRoom(Json.str(c, "confNum"));
        }
        return ok(null, "操作成功");
    }

    /** A booked or running meeting's name, end or PIN changed by its booker or host. */
    private Resp setInfo(Req req) {
        JsonObject b = req.json();
        JsonObject c = own(req, req.params.get("confId"));
        if (c == null) {
            return err(404, "会议不存在");
        }
        synchronized (state) {
            if (!ControlApi.isHost(state, c, req.user)) {
                return err(403, "仅主持人可操作");
            }
            if (Json.num(c, "status", 0) > 1) {
                return err(400, "会议已结束");
            }
            long end = Json.num(b, "endTime", Json.num(c, "endTime", 0));
            if (end <= Math.max(state.now(), Json.num(c, "startTime", 0))) {
                return err(400, "结束时间必须晚于当前时间和开始时间");
            }
            String pin = Json.first(b, "password", "pin");
            long pinLength = Json.num(state.dictType("CONFCONFIG"), "passwordLength", 6);
            if (pin != null && !pin.matches("\\d{" + pinLength + "}")) {
                return err(400, "会议密码须为" + pinLength + "位数字");
            }
            String name = Json.first(b, "desc", "description");
            if (name != null && !name.trim().isEmpty()) {
                c.addProperty("description", name.trim());
            }
            c.addProperty("endTime", end);
            if (b.has("password") || b.has("pin")) {
                c.addProperty("pin", pin == null ? "" : pin);
            }
        }
        server.emcu().createRoom(Json.str(c, "confNum"), Json.str(c, "pin", ""));
        changed(c);
        return ok(null, "修改成功");
    }

    /** GET startNow: the booker starts a booked meeting at once. */
    private Resp startNow(Req req) {
        JsonObject c = own(req, req.params.get("confId"));
        if (c == null) {
            return err(404, "会议不存在");
        }
        synchronized (state) {
            if (!Json.str(req.user, "id", "").equals(Json.str(c, "bookingUserId"))) {
                return err(403, "只有会议预约人可以立即开会");
            }
            if (Json.num(c, "status", 0) != 0) {
                return err(400, Json.num(c, "status", 0) == 1 ? "会议已开始" : "会议已结束或已取消");
            }
        }
        start(c);
        return ok(null, "会议已开始");
    }

    private void start(JsonObject c) {
        synchronized (state) {
            c.addProperty("status", 1);
            c.addProperty("lifecycle", 1);
            c.addProperty("realStartTime", state.now());
            if (Json.num(c, "endTime", 0) <= state.now()) {
                c.addProperty("endTime", state.now() + 3600_000);
            }
        }
        server.emcu().createRoom(Json.str(c, "confNum"), Json.str(c, "pin", ""));
        StandInServer.log("VMS conference started: " + Json.str(c, "id"));
        changed(c);
    }

    /** Participants added by the host of a booked or running meeting (new ones only). */
    private Resp addParticipants(Req req) {
        JsonObject c = own(req, req.params.get("confId"));
        JsonElement body = req.jsonElement();
        if (c == null) {
            return err(404, "会议不存在");
        }
        if (body == null || !body.isJsonArray()) {
            return err(400, "参会人列表格式错误");
        }
        synchronized (state) {
            if (!ControlApi.isHost(state, c, req.user)) {
                return err(403, "仅主持人可操作");
            }
            if (Json.num(c, "status", 0) > 1) {
                return err(400, "会议已结束");
            }
            JsonArray list = Json.arr(c, "participants");
            for (JsonElement e : body.getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject();
                String ptId = Json.str(p, "ptId", "");
                int ptType = (int) Json.num(p, "ptType", 1);
                JsonObject known = ptType == 1 ? state.users.get(ptId) : meetingRoom(ptId);
                if (known == null || !Json.str(known, "tenantId", "").equals(Json.str(req.user, "tenantId"))) {
                    return err(400, "参会人不存在：" + Json.str(p, "name", ptId));
                }
                boolean present = false;
                for (JsonElement q : list) {
                    present |= ptId.equals(Json.str(q.getAsJsonObject(), "ptId"));
                }
                if (!present) {
                    list.add(Json.obj("id", ptId, "ptId", ptId, "ptType", ptType, "name", Json.str(known, "name"),
                            "alias", Json.str(p, "alias", ""), "master", Json.bool(p, "master", false)));
                }
            }
            c.add("participants", list);
        }
        changed(c);
        return ok(null, "添加成功");
    }

    /** A SIP participant's display name in a running meeting, by its number. */
    private Resp rename(Req req) {
        JsonObject b = req.json();
        JsonObject c = own(req, Json.str(b, "confId"));
        String name = Json.str(b, "name", "").trim();
        String number = Json.str(b, "number", "");
        if (c == null) {
            return err(404, "会议不存在");
        }
        if (name.isEmpty() || name.length() > state.seconds("nickNameMaxLength", 20) || number.isEmpty()) {
            return err(400, "名称不能为空且不能超过" + state.seconds("nickNameMaxLength", 20) + "个字");
        }
        synchronized (state) {
            if (Json.num(c, "status", 0) != 1) {
                return err(400, "会议未在进行中");
            }
            JsonObject names = Json.child(c, "participantNames");
            names.addProperty(number, name);
            c.add("participantNames", names);
        }
        changed(c);
        return ok(null, "修改成功");
    }

    /** Pushes the conference as it is now: subscribers, the participants' terminals and its EMCU room. */
    private void changed(JsonObject c) {
        JsonObject v = view(c);
        String id = Json.str(v, "id");
        EcmChannel ch = server.channel();
        if (ch != null) {
            ch.publish("conf", id, v);
            Set<String> reached = new HashSet<>();
            for (SocketIOClient s : ch.viewers("conf:" + id)) {
                reached.addAll(s.getAllRooms());
            }
            Set<String> users = new HashSet<>();
            users.add(Json.str(v, "bookingUserId", ""));
            for (JsonElement p : Json.arr(v, "participants")) {
                if (Json.num(p.getAsJsonObject(), "ptType", 1) == 1) {
                    users.add(Json.str(p.getAsJsonObject(), "ptId", ""));
                }
            }
            List<String> terminals = new ArrayList<>();
            synchronized (state) {
                for (JsonObject t : state.terminals.values()) {
                    if (users.contains(Json.str(t, "userId", Json.str(t, "guestOf", ""))) && !reached.contains("terminal:" + Json.str(t, "name"))) {
                        terminals.add(Json.str(t, "name"));
                    }
                }
            }
            for (String t : terminals) {
                ch.sendSubscribe(t, "conf", v);
            }
        }
        server.emcu().sendText(Json.str(v, "confNum"), null, Json.obj("event", "UlinkConfInfo_Change", "data", v.toString()).toString());
    }

    // ---- pickers -----------------------------------------------------------------------------

    /** When the window is given, the other booked or running meetings that use the resource then. */
    private JsonArray busyInfo(long start, long end, Uses uses) {
        JsonArray list = new JsonArray();
        if (end <= start) {
            return list;
        }
        for (JsonObject o : state.conferences.values()) {
            if (Json.num(o, "status", 0) <= 1 && uses.test(o) && Json.num(o, "startTime", 0) < end && Json.num(o, "endTime", 0) > start) {
                JsonObject booker = state.users.get(Json.str(o, "bookingUserId", ""));
                list.add(Json.obj("description", Json.str(o, "description"), "startTime", Json.num(o, "startTime", 0),
                        "endTime", Json.num(o, "endTime", 0), "userName", Json.str(o, "bookingUserName", ""),
                        "userEmail", Json.str(booker, "email", ""), "userMobilephone", Json.str(booker, "mobilephone", "")));
            }
        }
        return list;
    }

    /** Meeting accounts: type 1 the caller's personal ones, else the tenant's shared ones; with their bookings. */
    private Resp cloudRooms(Req req) {
        JsonObject b = req.json();
        boolean personal = Json.num(b, "type", 0) == 1;
        String name = Json.str(b, "name", "").trim();
        long start = Json.num(b, "startTime", 0);
        long end = Json.num(b, "endTime", 0);
        List<JsonObject> found = new ArrayList<>();
        synchronized (state) {
            for (JsonObject r : state.cloudRooms.values()) {
                boolean mine = Json.num(r, "type", 0) == 1;
                if (!Json.str(r, "tenantId", "").equals(Json.str(req.user, "tenantId")) || mine != personal
                        || mine && !Json.str(r, "ownerId", "").equals(Json.str(req.user, "id"))
                        || !name.isEmpty() && !Json.str(r, "name", "").contains(name)) {
                    continue;
                }
                JsonObject v = r.deepCopy();
                v.addProperty("alias", Json.str(r, "number", ""));
                JsonObject tenant = state.tenants.get(Json.str(r, "tenantId", ""));
                v.add("tenant", tenant == null ? null : tenant.deepCopy());
                String id = Json.str(r, "id");
                v.add("busyInfo", busyInfo(start, end, o -> id.equals(Json.str(o, "cloudRoomId"))));
                found.add(v);
            }
        }
        return ok(Json.obj("cloudRooms", page(found, b), "currentPage", Math.max(1, Json.num(b, "page", 1)), "total", found.size()));
    }

    /** Meeting rooms of an organisation (and below; all the tenant's without one), with terminals and bookings. */
    private Resp meetingRooms(Req req) {
        JsonObject b = req.json();
        String orgId = Json.str(b, "orgId", "");
        Set<String> orgs = orgId.isEmpty() ? null : state.orgSubtree(orgId);
        String name = Json.str(b, "name", "").trim();
        long start = Json.num(b, "startTime", 0);
        long end = Json.num(b, "endTime", 0);
        List<JsonObject> found = new ArrayList<>();
        synchronized (state) {
            for (JsonElement e : Json.arr(seed, "meetingRooms")) {
                JsonObject r = e.getAsJsonObject();
                if (!Json.str(r, "tenantId", "").equals(Json.str(req.user, "tenantId"))
                        || orgs != null && !orgs.contains(Json.str(r, "orgId", ""))
                        || !name.isEmpty() && !Json.str(r, "name", "").contains(name)) {
                    continue;
                }
                JsonObject v = r.deepCopy();
                JsonArray terms = new JsonArray();
                for (JsonElement t : Json.arr(r, "terminals")) {
                    JsonObject term = state.terminals.get(t.getAsString());
                    if (term != null) {
                        terms.add(Json.obj("name", Json.str(term, "name"), "type", Json.str(term, "type"),
                                "status", Json.str(term, "status", "0"), "callnumber", Json.str(term, "number", "")));
                    }
                }
                v.add("terminals", terms);
                String id = Json.str(r, "id");
                v.add("busyInfo", busyInfo(start, end, o -> {
                    for (JsonElement q : Json.arr(o, "participants")) {
                        if (Json.num(q.getAsJsonObject(), "ptType", 1) == 0 && id.equals(Json.str(q.getAsJsonObject(), "ptId"))) {
                            return true;
                        }
                    }
                    return false;
                }));
                found.add(v);
            }
        }
        return ok(Json.obj("rows", page(found, b), "currentPage", Math.max(1, Json.num(b, "page", 1)), "total", found.size()));
    }

    private static JsonArray page(List<JsonObject> found, JsonObject b) {
        int page = (int) Math.max(1, Json.num(b, "page", 1));
        int rows = (int) Math.max(1, Json.num(b, "rows", 50));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(found.size(), page * rows); i++) {
            list.add(found.get(i));
        }
        return list;
    }

    /** A bare array of the users a participants token stands for (booking pre-fill). */
    private Resp participantsByToken(Req req) {
        JsonArray ids;
        synchronized (participantTokens) {
            ids = participantTokens.get(req.params.get("token"));
        }
        if (ids == null) {
            return err(404, "参会人令牌无效");
        }
        JsonArray users = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject u = state.users.get(Json.asText(id));
            if (u != null && Json.str(u, "tenantId", "").equals(Json.str(req.user, "tenantId"))) {
                users.add(state.userView(u));
            }
        }
        return Resp.json(users);
    }
}
