// Stand-in server (stubs/server): the in-memory state every endpoint works on, seeded from a small JSON
// file (users, tenants, org tree, terminals, cloud rooms, conferences, dictionaries, roles with menus and
// permissions, agreements, versions) plus what the server issues at run time (tokens, sessions, SMS and
// OAuth codes, ECM registrations, accepted agreements). Entities stay JSON objects so later endpoints
// can read and add fields without new classes. All methods lock on the state.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class State {
    /** User fields that never leave the server. */
    private static final Set<String> SECRET = new HashSet<>(Arrays.asList(
            "password", "wxOpenId", "wwUserId", "ssoUserId", "role", "mustChangePassword", "stars"));
    private static final SecureRandom RANDOM = new SecureRandom();

    public final Crypto crypto;
    public final JsonObject config;
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, JsonObject> tenants = new LinkedHashMap<>();
    public final Map<String, JsonObject> orgs = new LinkedHashMap<>();
    public final Map<String, JsonObject> terminals = new LinkedHashMap<>();
    public final Map<String, JsonObject> cloudRooms = new LinkedHashMap<>();
    public final Map<String, JsonObject> conferences = new LinkedHashMap<>();
    public final Map<String, JsonObject> roles = new LinkedHashMap<>();
    public final Map<String, JsonObject> versions = new LinkedHashMap<>();
    public final JsonObject dicts;
    public final List<JsonObject> agreements = new ArrayList<>();
    /** Terminal log uploads received (id, size, time, files: the zip's entry names). */
    public final List<JsonObject> uploads = new ArrayList<>();
    /** Accepted agreement ids per "user:<loginId>" or "device:<deviceString>". */
    private final Map<String, Set<String>> promised = new HashMap<>();

    /** An issued token or code: who it is for and until when it holds. */
    public static class Grant {
        public final String value;
        public final String subject;
        public long expiresAt;
        public String extra;

        Grant(String value, String subject, long expiresAt) {
            this.value = value;
            this.subject = subject;
            this.expiresAt = expiresAt;
        }
    }

    /** An ECM terminal registration: the socket token and the terminal it is for. */
    public static class Registration {
        public final String token;
        public final String terminalName;
        public final String userId;
        public final String isp;
        public final String location;
        public long expiresAt;
        public int connections;

        Registration(String token, String terminalName, String userId, String isp, String location, long expiresAt) {
            this.token = token;
            this.terminalName = terminalName;
            this.userId = userId;
            this.isp = isp;
            this.location = location;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> sessions = new HashMap<>();
    private final Map<String, Grant> oaTokens = new HashMap<>();
    /** Users whose latest sign-in went on to sign in to the OA (only the app's password login does). */
    private final Set<String> oaSignedIn = new HashSet<>();
    private final Map<String, Grant> phoneCodes = new HashMap<>();
    private final Map<String, Grant> oauthCodes = new HashMap<>();
    /** WeChat / WeCom ids answered as not bound yet, with the user field a bind sets. */
    private final Map<String, String> unboundIds = new HashMap<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private long clockOffset;
    private int tempNumber = 9000;

    public State(JsonObject seed) {
        config = Json.child(seed, "server");
        String key = Json.str(config, "cryptoKey");
        crypto = new Crypto(key == null ? null : java.util.Base64.getDecoder().decode(key));
        index(seed, "users", "id", users);
        index(seed, "tenants", "id", tenants);
        index(seed, "orgs", "id", orgs);
        index(seed, "terminals", "name", terminals);
        index(seed, "cloudRooms", "id", cloudRooms);
        index(seed, "conferences", "id", conferences);
        // Seeded conferences give their times relative to the server's start.
        for (JsonObject c : conferences.values()) {
            if (c.has("startOffsetMinutes")) {
                long start = System.currentTimeMillis() + Json.num(c, "startOffsetMinutes", 0) * 60_000;
                c.addProperty("startTime", start);
                c.addProperty("endTime", start + Json.num(c, "durationMinutes", 60) * 60_000);
                c.remove("startOffsetMinutes");
                c.remove("durationMinutes");
            }
        }
        for (Map.Entry<String, JsonElement> e : Json.child(seed, "roles").entrySet()) {
            roles.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : Json.child(seed, "versions").entrySet()) {
            versions.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        dicts = Json.child(seed, "dicts");
        for (JsonElement e : Json.arr(seed, "agreements")) {
            agreements.add(e.getAsJsonObject());
        }
    }

    public static State fromText(String seedJson) {
        return new State(JsonParser.parseString(seedJson).getAsJsonObject());
    }

    private static void index(JsonObject seed, String name, String key, Map<String, JsonObject> into) {
        for (JsonElement e : Json.arr(seed, name)) {
            JsonObject o = e.getAsJsonObject();
            into.put(Json.str(o, key), o);
        }
    }

    // ---- clock -------------------------------------------------------------------------------

    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Moves the server's clock on (tests: let tokens and codes run out without waiting). */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    public long seconds(String configKey, long def) {
        return Json.num(config, configKey, def);
    }

    public static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- users -------------------------------------------------------------------------------

    /** A user by login id, login name, phone or email (the names a person may log in with). */
    public synchronized JsonObject findUserByLogin(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String n = name.trim();
        for (JsonObject u : users.values()) {
            for (String f : new String[]{"loginId", "loginName", "mobilephone", "email"}) {
                if (n.equalsIgnoreCase(Json.str(u, f, ""))) {
                    return u;
                }
            }
        }
        return null;
    }

    public synchronized JsonObject findUserBy(String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonObject u : users.values()) {
            if (value.equals(Json.str(u, field))) {
                return u;
            }
        }
        return null;
    }

    public static boolean isActive(JsonObject user) {
        return user != null && Json.num(user, "isactive", 1) == 1;
    }

    /** The user as the app reads it: no secrets, with tenant, organization, terminals and rooms. */
    public synchronized JsonObject userView(JsonObject user) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> e : user.entrySet()) {
            if (!SECRET.contains(e.getKey())) {
                v.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        String id = Json.str(user, "id");
        JsonObject tenant = tenants.get(Json.str(user, "tenantId", ""));
        v.add("tenant", tenant == null ? null : tenant.deepCopy());
        JsonObject org = orgs.get(Json.str(user, "orgId", ""));
        v.add("organization", org == null ? null : orgView(org));
        JsonArray terms = new JsonArray();
        for (JsonObject t : terminals.values()) {
            if (id.equals(Json.str(t, "userId"))) {
                terms.add(Json.obj("name", Json.str(t, "name"), "type", Json.str(t, "type"),
                        "status", Json.str(t, "status", "0"), "callnumber", Json.str(t, "number", "")));
            }
        }
        v.add("terminals", terms);
        JsonArray rooms = new JsonArray();
        for (JsonObject r : cloudRooms.values()) {
            if (id.equals(Json.str(r, "ownerId"))) {
                rooms.add(r.deepCopy());
            }
        }
        v.add("cloudRooms", rooms);
        if (!v.has("onlineStatus")) {
            v.addProperty("onlineStatus", "0");
        }
        return v;
    }

    public synchronized JsonObject orgView(JsonObject org) {
        JsonObject v = org.deepCopy();
        String id = Json.str(org, "id");
        boolean hasChildren = false;
        for (JsonObject o : orgs.values()) {
            if (id.equals(Json.str(o, "parentId"))) {
                hasChildren = true;
                break;
            }
        }
        String parent = Json.str(org, "parentId", "");
        v.addProperty("root", parent.isEmpty());
        // The contact list shows the "more" arrow for organisations that have sub-organisations.
        v.addProperty("leafNode", hasChildren);
        if (!v.has("type")) {
            v.addProperty("type", 0);
        }
        return v;
    }

    /** The org ids at and below the given one. */
    public synchronized Set<String> orgSubtree(String orgId) {
        Set<String> ids = new HashSet<>();
        if (orgId == null) {
            return ids;
        }
        ids.add(orgId);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (JsonObject o : orgs.values()) {
                if (ids.contains(Json.str(o, "parentId", "")) && ids.add(Json.str(o, "id"))) {
                    grown = true;
                }
            }
        }
        return ids;
    }

    public synchronized JsonObject role(JsonObject user) {
        JsonObject r = roles.get(Json.str(user, "role", "user"));
        return r == null ? new JsonObject() : r;
    }

    // ---- VMS tokens and sessions -------------------------------------------------------------

    /** Issues an access token for the user; the login answer's data. */
    public synchronized JsonObject issueLogin(JsonObject user) {
        long ttl = seconds("tokenTtlSeconds", 7200);
        Grant g = new Grant(randomToken(), Json.str(user, "id"), now() + ttl * 1000);
        accessTokens.put(g.value, g);
        JsonObject data = Json.obj("expiredIn", ttl, "acessToken", g.value,
                "imToken", Json.bool(user, "imEnabled", Json.bool(config, "imEnabled", false)) ? "im-" + randomToken() : "",
                "user", userView(user));
        return data;
    }

    public synchronized String issueSession(JsonObject user) {
        Grant g = new Grant(randomToken(), Json.str(user, "id"), now() + seconds("tokenTtlSeconds", 7200) * 1000);
        sessions.put(g.value, g);
        return g.value;
    }

    /** 0 and the user, or 1000 (missing or unknown token) / 1002 (expired token). */
    public synchronized Object[] checkToken(String token) {
        return check(accessTokens, token);
    }

    public synchronized Object[] checkSession(String session) {
        return check(sessions, session);
    }

    public synchronized Object[] checkOaToken(String token) {
        return check(oaTokens, token);
    }

    private Object[] check(Map<String, Grant> map, String token) {
        if (token == null || token.isEmpty()) {
            return new Object[]{1000, null};
        }
        Grant g = map.get(token.startsWith("Bearer ") ? token.substring(7) : token);
        if (g == null) {
            return new Object[]{1000, null};
        }
        if (g.expiresAt < now()) {
            return new Object[]{1002, null};
        }
        JsonObject user = users.get(g.subject);
        if (!isActive(user)) {
            return new Object[]{1000, null};
        }
        return new Object[]{0, user};
    }

    /** A fresh token for the holder of a valid one; the old one keeps working a short while. */
    public synchronized JsonObject refresh(String oldToken, JsonObject user) {
        Grant old = accessTokens.get(oldToken);
        if (old != null) {
            old.expiresAt = Math.min(old.expiresAt, now() + seconds("refreshGraceSeconds", 60) * 1000);
        }
        return issueLogin(user);
    }

    /** Ends every token and session of a user (password changed, account disabled). */
    public synchronized void revokeAll(String userId) {
        for (Map<String, Grant> m : Arrays.asList(accessTokens, sessions, oaTokens)) {
            m.values().removeIf(g -> userId.equals(g.subject));
        }
    }

    /** Lets every issued access token run out now (tests: the next call answers 1002). */
    public synchronized void expireTokens() {
        for (Grant g : accessTokens.values()) {
            g.expiresAt = Math.min(g.expiresAt, now() - 1);
        }
    }

    /** Lets every issued OA token run out now (the OA's islogin then answers 9000). */
    public synchronized void expireOaTokens() {
        for (Grant g : oaTokens.values()) {
            g.expiresAt = Math.min(g.expiresAt, now() - 1);
        }
    }

    public synchronized boolean hasLiveToken(String userId) {
        long now = now();
        for (Grant g : accessTokens.values()) {
            if (userId.equals(g.subject) && g.expiresAt >= now) {
                return true;
            }
        }
        return false;
    }

    public synchronized String issueOaToken(JsonObject user) {
        Grant g = new Grant(randomToken(), Json.str(user, "id"), now() + seconds("tokenTtlSeconds", 7200) * 1000);
        oaTokens.put(g.value, g);
        oaSignedIn.add(g.subject);
        return g.value;
    }

    /** A new sign-in of the user: it has no OA session until the app signs in to the OA too. */
    public synchronized void signedIn(String userId) {
        oaSignedIn.remove(userId);
    }

    /** Whether the user's latest sign-in also signed in to the OA, which the workspace tab needs. */
    public synchronized boolean oaSignedIn(String userId) {
        return oaSignedIn.contains(userId);
    }

    // ---- SMS and OAuth codes -----------------------------------------------------------------

    /** A new 6-digit login code for the phone, or null while the last one is younger than the resend gap. */
    public synchronized String issuePhoneCode(String phone) {
        Grant last = phoneCodes.get(phone);
        long gap = seconds("smsResendSeconds", 60) * 1000;
        if (last != null && last.expiresAt - seconds("smsCodeTtlSeconds", 300) * 1000 + gap > now()) {
            return null;
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        phoneCodes.put(phone, new Grant(code, phone, now() + seconds("smsCodeTtlSeconds", 300) * 1000));
        return code;
    }

    /** Null when the code is right (it is then used up), else the reason. */
    public synchronized String usePhoneCode(String phone, String code) {
        Grant g = phoneCodes.get(phone);
        if (g == null) {
            return "请先获取验证码";
        }
        if (g.expiresAt < now()) {
            phoneCodes.remove(phone);
            return "验证码已过期";
        }
        if (!g.value.equals(code)) {
            return "验证码错误";
        }
        phoneCodes.remove(phone);
        return null;
    }

    /** The last code sent to a phone (tests read it here instead of from the console). */
    public synchronized String lastPhoneCode(String phone) {
        Grant g = phoneCodes.get(phone);
        return g == null ? null : g.value;
    }

    /**
     * A one-time authorization code of the stand-in identity provider ("wx" WeChat, "ww" WeCom,
     * "sso" Mideto SSO) for an external identity, as the provider's SDK would hand it to the app.
     */
    public synchronized String issueOAuthCode(String provider, String identity) {
        Grant g = new Grant(provider + "-" + randomToken().substring(0, 16), identity, now() + 300_000);
        g.extra = provider;
        oauthCodes.put(g.value, g);
        return g.value;
    }

    /** The identity a code stands for (the code is used up), or null. */
    public synchronized String useOAuthCode(String provider, String code) {
        Grant g = code == null ? null : oauthCodes.remove(code);
        if (g == null || !provider.equals(g.extra) || g.expiresAt < now()) {
            return null;
        }
        return g.subject;
    }

    /** Keeps an external id the login refused as unbound, so the bind page's login can bind it. */
    public synchronized void awaitBind(String id, String field) {
        unboundIds.put(id, field);
    }

    /** The user field to bind an id to (the id is taken), or null when no login refused it. */
    public synchronized String takeBind(String id) {
        return id == null ? null : unboundIds.remove(id);
    }

    // ---- agreements --------------------------------------------------------------------------

    private static String agreementKey(String userId, String device) {
        return userId != null && !userId.isEmpty() ? "user:" + userId : "device:" + device;
    }

    /** Active agreements not yet accepted by the user (or, without one, the device). */
    public synchronized JsonArray undoneAgreements(String userId, String device) {
        Set<String> done = promised.getOrDefault(agreementKey(userId, device), new HashSet<>());
        JsonArray list = new JsonArray();
        for (JsonObject a : agreements) {
            if (Json.num(a, "isActive", 1) == 1 && !done.contains(Json.str(a, "id"))) {
                list.add(a.deepCopy());
            }
        }
        return list;
    }

    public synchronized JsonArray doneAgreements(String userId, String device) {
        Set<String> done = promised.getOrDefault(agreementKey(userId, device), new HashSet<>());
        JsonArray list = new JsonArray();
        for (JsonObject a : agreements) {
            if (done.contains(Json.str(a, "id"))) {
                list.add(a.deepCopy());
            }
        }
        return list;
    }

    /** Records acceptance; the number of known agreement ids accepted. */
    public synchronized int promise(String userId, String device, JsonArray ids) {
        Set<String> done = promised.computeIfAbsent(agreementKey(userId, device), k -> new HashSet<>());
        int n = 0;
        for (JsonElement id : ids) {
            for (JsonObject a : agreements) {
                if (Json.asText(id).equals(Json.str(a, "id"))) {
                    done.add(Json.str(a, "id"));
                    n++;
                }
            }
        }
        return n;
    }

    // ---- ECM registrations -------------------------------------------------------------------

    /** A temporary terminal for an unbound device ("<deviceId>-androidtemp"), made on first use. */
    public synchronized JsonObject tempTerminal(String name, String userId) {
        JsonObject t = terminals.get(name);
        if (t == null) {
            t = Json.obj("name", name, "type", "20", "number", String.valueOf(++tempNumber),
                    "displayName", name, "temporary", true, "status", "0");
            terminals.put(name, t);
        }
        JsonObject owner = users.get(userId == null ? "" : userId);
        if (owner != null) {
            t.addProperty("guestOf", Json.str(owner, "id"));
        }
        return t;
    }

    public synchronized Registration register(String terminalName, String userId, String isp, String location) {
        registrations.values().removeIf(r -> r.terminalName.equals(terminalName) && r.connections == 0);
        Registration r = new Registration(randomToken(), terminalName, userId, isp, location,
                now() + seconds("ecmTokenTtlSeconds", 3600) * 1000);
        registrations.put(r.token, r);
        return r;
    }

    /** The registration of a socket token, or null when it is unknown, expired or for another terminal. */
    public synchronized Registration registration(String token, String terminalName) {
        Registration r = token == null ? null : registrations.get(token);
        if (r == null || (r.connections == 0 && r.expiresAt < now())) {
            return null;
        }
        if (terminalName != null && !terminalName.isEmpty() && !terminalName.equals(r.terminalName)) {
            return null;
        }
        return r;
    }

    /** Counts a socket in or out; true when the terminal's online state changed. */
    public synchronized boolean connected(Registration r, boolean in) {
        r.connections = Math.max(0, r.connections + (in ? 1 : -1));
        r.expiresAt = now() + seconds("ecmTokenTtlSeconds", 3600) * 1000;
        int total = 0;
        for (Registration o : registrations.values()) {
            if (o.terminalName.equals(r.terminalName)) {
                total += o.connections;
            }
        }
        JsonObject t = terminals.get(r.terminalName);
        String status = total > 0 ? "1" : "0";
        if (t == null || status.equals(Json.str(t, "status", "0"))) {
            return false;
        }
        t.addProperty("status", status);
        return true;
    }

    public synchronized JsonObject terminal(String name) {
        return terminals.get(name);
    }

    /** Keeps a connected registration's token alive (keepalive-msg). */
    public synchronized void touch(Registration r) {
        r.expiresAt = now() + seconds("ecmTokenTtlSeconds", 3600) * 1000;
    }

    public synchronized void unregister(String terminalName) {
        registrations.values().removeIf(r -> r.terminalName.equals(terminalName));
    }

    /** The login name presence messages carry for a terminal (its owner's), or "". */
    public synchronized String ownerLoginName(String terminalName) {
        JsonObject t = terminals.get(terminalName);
        JsonObject u = t == null ? null : users.get(Json.str(t, "userId", Json.str(t, "guestOf", "")));
        return u == null ? "" : Json.str(u, "loginName", Json.str(u, "loginId", ""));
    }

    // ---- dictionaries ------------------------------------------------------------------------

    /** A dictionary value as text (objects in the seed become JSON text), or null. */
    public synchronized String dict(String type, String key) {
        JsonObject t = Json.child(dicts, type);
        return t.has(key) ? Json.asText(t.get(key)) : null;
    }

    public synchronized JsonObject dictType(String type) {
        return Json.child(dicts, type);
    }
}
