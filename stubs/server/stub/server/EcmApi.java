// Stand-in server (stubs/server): the ECM terminal-management REST API ({ecm}/ecm/...: ISP and crypto
// key, terminal register/login, the vms/oa domains, versions, log upload, agreements), the OA API
// ({oa}/cop-system/...) and a few /stub/... calls that play the outside parties tests cannot reach
// (the SMS gateway's inbox, the WeChat / WeCom / SSO identity providers, the ECM operator console,
// OA tokens running out).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import stub.server.Http.Req;
import stub.server.Http.Resp;

/**
 * Maps each ECM, OA and /stub/ route onto the shared State. State's crypto key decrypts the
 * terminal names, passwords and log-upload code that the app sends, and encrypts the secrets
 * handed back at registration. Register checks the terminal name, where a "temp" suffix makes a
 * temporary terminal, then checks the owner's login and either the password or, when there is
 * none, a live VMS token. It then issues a socket token along with the domain, ICE, MQ and IM
 * settings. Versions published through the operator route are kept in State, broadcast to
 * connected sockets, and downloaded as a zip holding only version.json under the Android package
 * media type.
 */
public class EcmApi extends Api {

    public EcmApi(StandInServer server, Http http) {
        super(server, http);
        route("GET", "/ecm/isp/getISP", this::getIsp);
        route("POST", "/ecm/terminal/register", this::register);
        route("GET", "/ecm/terminal/vms", req -> Resp.json(Json.obj("domain", server.httpBase())));
        route("GET", "/ecm/terminal/oa", req -> Resp.json(Json.obj("domain",
                Json.bool(state.config, "oaEnabled", true) ? server.httpBase() + ";" + server.httpBase() + "/oa-web" : "")));
        route("GET", "/ecm/terminal/version", this::version);
        route("GET", "/ecm/terminal/download/{type}/{file}", this::download);
        route("POST", "/ecm/terminalLog/upload", this::uploadLog);
        route("POST", "/ecm/agreement/getUnDoAgreement", req -> ok(state.undoneAgreements(
                Json.str(req.json(), "userId"), Json.str(req.json(), "deviceString", ""))));
        route("POST", "/ecm/agreement/getDoneAgreement", req -> ok(state.doneAgreements(
                Json.str(req.json(), "userId"), Json.str(req.json(), "deviceString", ""))));
        route("POST", "/ecm/agreement/promiseAgreement", this::promise);

        route("POST", "/cop-system/api/login", this::oaLogin);
        route("GET", "/cop-system/api/islogin", req -> {
            Object[] check = state.checkOaToken(req.header("authorization"));
            return (Integer) check[0] == 0 ? ok("ok", "已登录") : err(9000, "OA登录已失效");
        });
        route("GET", "/cop-system/pwdconfig/getConfig", req -> ok(passwordRule()));
        route("POST", "/cop-system/resetPwd/editPassword", this::oaEditPassword);

        route("GET", "/stub/sms/{phone}", req -> Resp.json(Json.obj("phone", req.params.get("phone"),
                "code", state.lastPhoneCode(req.params.get("phone")))));
        route("POST", "/stub/oauth/{provider}", this::oauthCode);
        route("POST", "/stub/ecm/push/{terminalName}", req -> Resp.json(Json.obj("sockets",
                server.channel().push(req.params.get("terminalName"), req.query.getOrDefault("event", "system-message"),
                        req.text()))));
        route("POST", "/stub/ecm/version/{type}", this::publishVersion);
        route("POST", "/stub/ecm/outage", req -> {
            server.channel().outage(Long.parseLong(req.query.getOrDefault("ms", "5000")));
            return Resp.json(Json.obj("down", true));
        });
        route("POST", "/stub/oa/expire", req -> {
            state.expireOaTokens();
            return Resp.json(Json.obj("expired", true));
        });
    }

    private Resp getIsp(Req req) {
        return Resp.json(Json.obj("code", "100", "ispName", Json.str(state.config, "ispName", "isp_default"),
                "cryptoType", "AES", "cryptoKey", state.crypto.keyBase64()));
    }

    private static Resp registerFail(String result, String msg) {
        return Resp.json(Json.obj("result", result, "msg", msg));
    }

    /** Terminal login ("pre-register"): checks the terminal and its user, issues the socket token. */
    private Resp register(Req req) {
        String rawName = req.param("terminalName");
        String name = rawName == null ? null : state.crypto.decryptDeep(rawName);
        if (name == null) {
            name = rawName;
        }
        if (name == null || name.trim().isEmpty()) {
            return registerFail("101", "终端名称为空");
        }
        String login = req.param("userId");
        String rawPwd = req.param("userPwd");
        String pwd = null;
        if (rawPwd != null && !rawPwd.isEmpty()) {
            pwd = state.crypto.decryptDeep(rawPwd);
            if (pwd == null) {
                return registerFail("105", "密码解密失败");
            }
            // An encrypted empty password (logins without one) counts as none.
            pwd = pwd.isEmpty() ? null : pwd;
        }
        if ("logout".equalsIgnoreCase(req.param("operate"))) {
            state.unregister(name);
            return registerFail("100", "已注销");
        }

        JsonObject terminal;
        String ownerId = null;
        if (name.endsWith("temp")) {
            // An unbound device pre-registers a temporary terminal under its device id.
            JsonObject guest = state.users.get(login == null ? "" : login);
            terminal = state.tempTerminal(name, guest == null ? null : Json.str(guest, "id"));
        } else {
            terminal = state.terminal(name);
            if (terminal == null) {
                return registerFail("104", "终端不存在：" + name);
            }
            ownerId = Json.str(terminal, "userId");
            JsonObject owner = ownerId == null ? null : state.users.get(ownerId);
            if (owner != null) {
                JsonObject user = state.findUserByLogin(login);
                if (user == null) {
                    user = state.users.get(login == null ? "" : login);
                }
                if (user != owner) {
                    return registerFail("103", "用户与终端不匹配");
                }
                if (!State.isActive(owner)) {
                    return registerFail("106", "账号已停用");
                }
                // Logins without a password (phone code, WeChat, SSO) are let in while the user
                // holds a live VMS token.
                boolean ok = pwd != null ? pwd.equals(Json.str(owner, "password"))
                        : state.hasLiveToken(ownerId);
                if (!ok) {
                    return registerFail("103", "用户名或密码错误");
                }
            } else if (pwd == null || !pwd.equals(Json.str(terminal, "password"))) {
                return registerFail("103", "终端密码错误");
            }
        }

        String isp = req.param("isp");
        if (isp == null || isp.isEmpty() || "null".equals(isp)) {
            isp = Json.str(state.config, "ispName", "isp_default");
        }
        State.Registration reg = state.register(name, ownerId, isp, req.param("location"));
        StandInServer.log("ECM register " + name + " (user " + login + ", version " + req.param("versionCode") + ") ok");

        JsonObject ecmInfo = Json.obj("domain", server.socketBase());
        JsonObject emcu = Json.obj("domain", Json.str(state.config, "emcuDomain", server.httpBase()),
                "userId", Json.str(state.config, "emcuUser", "emcu"),
                "password", state.crypto.encrypt(Json.str(state.config, "emcuPassword", "emcu-secret")));
        JsonObject info = Json.obj("terminalName", name, "ispName", isp,
                "displayName", Json.str(terminal, "displayName", name), "number", Json.str(terminal, "number", ""));
        JsonArray ice = new JsonArray();
        for (JsonElement e : Json.arr(state.config, "iceServers")) {
            JsonObject s = e.getAsJsonObject();
            String cred = Json.str(s, "credential", "");
            ice.add(Json.obj("domain", Json.str(s, "domain"), "username", Json.str(s, "username", ""),
                    "credential", cred.isEmpty() ? "" : state.crypto.encrypt(cred)));
        }
        JsonObject mq = null;
        Presence presence = server.presence();
        if (presence != null && presence.isUp()) {
            mq = Json.obj("domain", Json.obj("url", presence.host, "app_port", String.valueOf(presence.port)).toString(),
                    "userId", presence.user, "passWd", state.crypto.encrypt(presence.password));
        }
        JsonObject im = Json.child(state.config, "im");
        return Resp.json(Json.obj("result", "100", "msg", "登录成功", "token", reg.token,
                "ecm_info", ecmInfo, "ecmInfo", ecmInfo, "emcu_info", emcu, "emcuInfo", emcu,
                "terminalInfo", info, "iceList", ice,
                "rcxUrl", Json.obj("navi", Json.str(im, "navi", ""), "file", Json.str(im, "file", "")).toString(),
                "rabbitMq", mq, "cmName", Json.str(state.config, "cmName", "cm")));
    }

    /** The published version of a platform ("300" = there is one), or, without type, a liveness answer. */
    private Resp version(Req req) {
        String type = req.param("type");
        if (type == null || type.isEmpty()) {
            JsonObject all = new JsonObject();
            state.versions.forEach(all::add);
            return Resp.json(Json.obj("code", "100", "message", "ECM运行正常", "data", null, "versions", all));
        }
        JsonObject v = state.versions.get(type.toUpperCase(Locale.ROOT));
        if (v == null) {
            return Resp.json(Json.obj("code", "200", "message", "暂无新版本", "data", null));
        }
        return Resp.json(Json.obj("code", "300", "message", "有新版本", "data", v.deepCopy()));
    }

    /**
     * The operator publishes a version ({code, version, string, isupdate}): kept as the type's
     * version, its package served at the download address, and told to every connected terminal
     * (version-message), whose app compares the code with its own.
     */
    private Resp publishVersion(Req req) {
        String type = req.params.get("type").toUpperCase(Locale.ROOT);
        JsonObject v = req.json();
        if (Json.num(v, "code", 0) <= 0 || Json.str(v, "version") == null) {
            return Resp.json(400, Json.obj("message", "code and version required"));
        }
        if (Json.str(v, "download", "").isEmpty()) {
            v.addProperty("download", server.httpBase() + "/ecm/terminal/download/" + type + "/" + Json.num(v, "code", 0) + ".apk");
        }
        synchronized (state) {
            state.versions.put(type, v);
        }
        int sockets = server.channel().broadcast("version-message",
                Json.obj("code", "300", "message", "有新版本", "data", v.deepCopy()).toString());
        StandInServer.log("ECM version " + type + " " + Json.str(v, "version") + " published to " + sockets + " sockets");
        return Resp.json(Json.obj("sockets", sockets, "version", v));
    }

    /** The published version's package: a zip naming the version (the installer is outside the app). */
    private Resp download(Req req) throws Exception {
        JsonObject v;
        synchronized (state) {
            v = state.versions.get(req.params.get("type").toUpperCase(Locale.ROOT));
        }
        if (v == null || !Json.str(v, "download", "").endsWith("/" + req.params.get("file"))) {
            return Resp.json(404, Json.obj("message", "no such package"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.json"));
            zip.write(v.toString().getBytes(StandardCharsets.UTF_8));
        }
        return Resp.bytes("application/vnd.android.package-archive", out.toByteArray());
    }

    /** Log zip upload: header code = encrypt(uuid), sign = md5(uuid); part "file", kept with its entries' names. */
    private Resp uploadLog(Req req) throws Exception {
        String uuid = state.crypto.decrypt(req.header("code"));
        String sign = req.header("sign");
        if (uuid == null || sign == null) {
            return Resp.json(Json.obj("result", "FAILED", "message", "缺少校验信息"));
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(uuid.getBytes(StandardCharsets.UTF_8));
        if (!String.format("%032x", new BigInteger(1, md5)).equalsIgnoreCase(sign)) {
            return Resp.json(Json.obj("result", "FAILED", "message", "校验失败"));
        }
        byte[] file = req.part("file");
        if (file == null) {
            return Resp.json(Json.obj("result", "FAILED", "message", "缺少文件"));
        }
        JsonArray names = new JsonArray();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        if (names.isEmpty()) {
            return Resp.json(Json.obj("result", "FAILED", "message", "不是日志压缩包"));
        }
        synchronized (state) {
            state.uploads.add(Json.obj("id", uuid, "size", file.length, "time", state.now(), "files", names));
        }
        StandInServer.log("ECM terminal log kept: " + names);
        return Resp.json(Json.obj("result", "SUCCESS", "message", "上传成功", "data", Json.obj("id", uuid)));
    }

    private Resp promise(Req req) {
        JsonObject body = req.json();
        int n = state.promise(Json.str(body, "userId"), Json.str(body, "deviceString", ""), Json.arr(body, "promiseIds"));
        return ok(n, "已同意");
    }

    private JsonObject passwordRule() {
        JsonObject rule = Json.child(state.config, "passwordRule").deepCopy();
        if (!rule.has("pwd_min")) {
            rule.addProperty("pwd_min", 6);
        }
        if (!rule.has("pwd_max")) {
            rule.addProperty("pwd_max", 20);
        }
        if (!rule.has("pwd_complex")) {
            rule.addProperty("pwd_complex", 0);
        }
        return rule;
    }

    /** Null when the new password fits the password rule, else why not. */
    String checkPasswordRule(String pwd) {
        JsonObject rule = passwordRule();
        if (pwd.length() < Json.num(rule, "pwd_min", 6) || pwd.length() > Json.num(rule, "pwd_max", 20)) {
            return "密码长度不符合要求";
        }
        long complex = Json.num(rule, "pwd_complex", 0);
        if (complex == 1 && !pwd.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]+$")) {
            return "密码须包含大写字母、小写字母和数字";
        }
        if (complex == 2 && !pwd.matches("^(?=.*[A-Za-z])(?=.*\\d)(?=.*[$@!%*#?&])[A-Za-z\\d$@!%*#?&]+$")) {
            return "密码须包含字母、数字和特殊字符";
        }
        return null;
    }

    private Resp oaLogin(Req req) {
        JsonObject user = state.findUserByLogin(req.param("loginname"));
        String pwd = state.crypto.decryptDeep(req.param("password"));
        if (user == null || pwd == null || !pwd.equals(Json.str(user, "password")) || !State.isActive(user)) {
            return err(1, "用户名或密码错误");
        }
        String token = state.issueOaToken(user);
        if (Json.bool(user, "mustChangePassword", false)) {
            return Resp.json(Json.obj("code", 9001, "message", "请修改初始密码", "data", token));
        }
        return Resp.json(Json.obj("code", 0, "message", "登录成功", "data", token));
    }

    private Resp oaEditPassword(Req req) {
        JsonObject user = state.findUserByLogin(req.param("loginName"));
        String oldPwd = state.crypto.decryptDeep(req.param("oldPassword"));
        String newPwd = state.crypto.decryptDeep(req.param("newPassword"));
        if (user == null || oldPwd == null || !oldPwd.equals(Json.str(user, "password"))) {
            return err(1, "原密码错误");
        }
        if (newPwd == null) {
            return err(1, "新密码无效");
        }
        String problem = checkPasswordRule(newPwd);
        if (problem != null) {
            return err(1, problem);
        }
        synchronized (state) {
            user.addProperty("password", newPwd);
            user.remove("mustChangePassword");
        }
        return ok("修改成功", "修改成功");
    }

    /** The stand-in identity provider: a one-time code for an external identity (?identity=). */
    private Resp oauthCode(Req req) {
        String provider = req.params.get("provider");
        String identity = req.param("identity");
        if (!"wx".equals(provider) && !"ww".equals(provider) && !"sso".equals(provider) || identity == null) {
            return Resp.json(400, Json.obj("message", "provider wx|ww|sso and identity required"));
        }
        String code = state.issueOAuthCode(provider, identity);
        StandInServer.log("OAuth " + provider + " code for " + identity + ": " + code);
        return Resp.json(Json.obj("code", code));
    }
}
