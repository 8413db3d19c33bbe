// Stand-in server (stubs/server): the VMS admin REST API ({vms}/admin/...) for login, tokens, users,
// organisations, tenant, menus, dictionaries, a conference by number and the IM helpers. Answers use the VMS envelope
// {code, message, data[, sessionId]}; code 1000 / 1002 for a missing, wrong or expired token.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stub.server.Http.Req;
import stub.server.Http.Resp;

public class VmsApi extends Api {
    private final EcmApi ecm;

    public VmsApi(StandInServer server, Http http, EcmApi ecm) {
        super(server, http);
        this.ecm = ecm;
        route("GET", "/admin/api/v2/auth/getSysTime", req -> ok(state.now()));
        route("POST", "/admin/api/auth/login", this::login);
        route("POST", "/admin/api/auth/getLoginPhoneCheckCode", this::sendPhoneCode);
        authed("GET", "/admin/api/v2/auth/refreshToken", req -> ok(state.refresh(req.header("authorization"), req.user), "刷新成功"));
        authed("GET", "/admin/api/v2/auth/getUserPermission", this::permissions);
        authed("POST", "/admin/api/v2/auth/resetPassword", this::resetPassword);
        route("POST", "/admin/noauth/checkNickName", this::checkNickName);
        route("POST", "/admin/user/disableUser", this::disableUser);

        route("GET", "/admin/dict/getDictName/{type}/{key}", req -> {
            String value = state.dict(req.params.get("type"), req.params.get("key"));
            return value == null ? err(404, "字典项不存在") : Resp.json(Json.obj("code", 0, "message", value, "data", value));
        });
        authed("POST", "/admin/api/v2/dict/getDictionary", this::dictionary);

        authed("GET", "/admin/api/v2/associated/getPortalMenuTreeList/{userId}", this::menus);
        authed("GET", "/admin/api/v2/associated/getUser/{id}", req -> {
            JsonObject u = state.users.get(req.params.get("id"));
            return u == null || !sameTenant(u, req.user) ? err(404, "用户不存在") : ok(view(u, req.user));
        });
        authed("POST", "/admin/api/v2/associated/getUser", this::queryUsers);
        authed("PUT", "/admin/api/v2/associated/updateUser", this::updateUser);
        authed("GET", "/admin/api/v2/associated/getRootOrg", this::rootOrg);
        authed("POST", "/admin/api/v2/associated/getOrganization", this::organizations);
        authed("GET", "/admin/api/v2/associated/getTenant/{id}", req -> {
            JsonObject t = state.tenants.get(req.params.get("id"));
            return t == null ? err(404, "租户不存在") : ok(t.deepCopy());
        }, true);

        authed("POST", "/admin/api/v2/im/getUserInfoByLoginName", this::usersByLoginName);
        authed("POST", "/admin/api/v2/im/updateImUserOnlineStatus", this::onlineStatus);
        route("POST", "/admin/im/api/userRelation/starList", this::starList);
        route("POST", "/admin/im/api/userRelation/addStar", req -> star(req, true));
        route("POST", "/admin/im/api/userRelation/cancelStar", req -> star(req, false));
        // Last: a fixed GET path under conference/ (getConfTypes) registered above it wins.
        route("GET", "/admin/api/v2/conference/{confNumOrId}", this::conference);
    }

    private static boolean sameTenant(JsonObject a, JsonObject b) {
        return Json.str(a, "tenantId", "").equals(Json.str(b, "tenantId", ""));
    }

    private JsonObject view(JsonObject user, JsonObject viewer) {
        JsonObject v = state.userView(user);
        boolean star = false;
        for (JsonElement e : Json.arr(viewer, "stars")) {
            star |= e.getAsString().equals(Json.str(user, "loginName"));
        }
        v.addProperty("star", star);
        return v;
    }

    // ---- login -------------------------------------------------------------------------------

    /** One endpoint, five ways in; the kind is told by the fields the request carries. */
    private Resp login(Req req) {
        JsonObject b = req.json();
        JsonObject user;
        String phone = Json.first(b, "phone", "mobilephone", "mobilePhone", "mobile", "phoneNumber");
        String code = Json.first(b, "code", "checkCode", "phoneCode", "smsCode", "verifyCode", "verificationCode");
        if (Json.first(b, "wxSSOCode") != null) {
            String openId = state.useOAuthCode("wx", Json.str(b, "wxSSOCode"));
            if (openId == null) {
                return err(2004, "微信授权码无效或已过期");
            }
            user = state.findUserBy("wxOpenId", openId);
            if (user == null) {
                // Not bound yet: the app opens the bind page with the WeChat id in data.
                state.awaitBind(openId, "wxOpenId");
                return Resp.json(Json.obj("code", 8107, "message", "微信账号未绑定", "data", openId));
            }
        } else if (Json.first(b, "midetoSSOCode") != null) {
            String ssoId = state.useOAuthCode("sso", Json.str(b, "midetoSSOCode"));
            if (ssoId == null) {
                return err(2004, "SSO授权码无效或已过期");
            }
            user = state.findUserBy("ssoUserId", ssoId);
            if (user == null) {
                return err(2005, "该SSO账号未关联用户");
            }
        } else if (Json.first(b, "password") != null) {
            String name = Json.first(b, "username", "userName", "loginName", "loginId", "account", "name");
            String pwd = state.crypto.decryptDeep(Json.str(b, "password"));
            if (pwd == null) {
                return err(2002, "密码未按约定加密");
            }
            String stamp = state.crypto.decrypt(Json.first(b, "enterpriseCode"));
            try {
                if (Math.abs(Long.parseLong(stamp) - state.now()) > state.seconds("signToleranceSeconds", 300) * 1000) {
                    return err(2003, "企业校验码已过期，请校准时间");
                }
            } catch (NumberFormatException e) {
                return err(2003, "企业校验码无效");
            }
            user = state.findUserByLogin(name);
            if (user == null || !pwd.equals(Json.str(user, "password"))) {
                return err(2001, "用户名或密码错误");
            }
            // From the bind page: the WeChat or WeCom id that was refused as unbound now stands for this user.
            String wxId = Json.first(b, "wxId");
            String field = state.takeBind(wxId);
            if (field != null) {
                synchronized (state) {
                    user.addProperty(field, wxId);
                }
                StandInServer.log("VMS " + field + " " + wxId + " bound to " + name);
            }
        } else if (phone != null && code != null) {
            String problem = state.usePhoneCode(phone, code);
            if (problem != null) {
                return err(2007, problem);
            }
            user = state.findUserBy("mobilephone", phone);
            if (user == null) {
                return err(2008, "该手机号未注册");
            }
        } else if (Json.first(b, "qyWxSSOCode", "code") != null) {
            String wwId = state.useOAuthCode("ww", Json.first(b, "qyWxSSOCode", "code"));
            if (wwId == null) {
                return err(2004, "企业微信授权码无效或已过期");
            }
            user = state.findUserBy("wwUserId", wwId);
            if (user == null) {
                state.awaitBind(wwId, "wwUserId");
                return Resp.json(Json.obj("code", 8107, "message", "企业微信账号未绑定", "data", wwId));
            }
        } else {
            return err(2000, "不支持的登录方式");
        }
        if (!State.isActive(user)) {
            return err(2006, "账号已停用");
        }
        state.signedIn(Json.str(user, "id"));
        JsonObject data = state.issueLogin(user);
        String session = Json.bool(b, "needSession", true) ? state.issueSession(user) : null;
        StandInServer.log("VMS login " + Json.str(user, "loginName") + " ok");
        return Resp.json(Json.obj("code", 0, "message", "登录成功", "sessionId", session, "data", data));
    }

    /** No SMS gateway here: the code is kept and written on the console (and readable at /stub/sms/{phone}). */
    private Resp sendPhoneCode(Req req) {
        JsonObject b = req.json();
        String phone = Json.str(b, "phone");
        if (phone == null || phone.isEmpty()) {
            return err(2008, "手机号不能为空");
        }
        if (state.findUserBy("mobilephone", phone) == null) {
            return err(2008, "该手机号未注册");
        }
        String code = state.issuePhoneCode(phone);
        if (code == null) {
            return err(2009, "发送过于频繁，请稍后再试");
        }
        StandInServer.log("SMS to " + Json.str(b, "prefix", "") + " " + phone + ": 验证码 " + code);
        return ok(null, "验证码已发送");
    }

    private Resp permissions(Req req) {
        JsonArray list = new JsonArray();
        for (JsonElement p : Json.arr(state.role(req.user), "permissions")) {
            list.add(Json.obj("permission", p.getAsString(), "checked", true));
        }
        return ok(list);
    }

    private Resp resetPassword(Req req) {
        JsonObject b = req.json();
        JsonObject self = req.user;
        String loginId = Json.str(b, "login_id", "");
        if (!loginId.equals(Json.str(self, "loginId")) && !loginId.equals(Json.str(self, "loginName"))) {
            return err(2010, "只能修改自己的密码");
        }
        String oldPwd = state.crypto.decryptDeep(Json.str(b, "password"));
        String newPwd = state.crypto.decryptDeep(Json.str(b, "new_password"));
        if (oldPwd == null || !oldPwd.equals(Json.str(self, "password"))) {
            return err(2011, "原密码错误");
        }
        if (newPwd == null) {
            return err(2002, "新密码未按约定加密");
        }
        if (newPwd.equals(oldPwd)) {
            return err(2012, "新密码不能与原密码相同");
        }
        String problem = ecm.checkPasswordRule(newPwd);
        if (problem != null) {
            return err(2012, problem);
        }
        synchronized (state) {
            self.addProperty("password", newPwd);
        }
        state.revokeAll(Json.str(self, "id"));
        return ok(null, "密码修改成功");
    }

    private Resp checkNickName(Req req) {
        String name = Json.str(req.json(), "nickName", "").trim();
        if (name.isEmpty()) {
            return err(1, "昵称不能为空");
        }
        if (name.length() > state.seconds("nickNameMaxLength", 20)) {
            return err(1, "昵称过长");
        }
        for (JsonElement w : Json.arr(state.config, "sensitiveWords")) {
            if (name.toLowerCase(Locale.ROOT).contains(w.getAsString().toLowerCase(Locale.ROOT))) {
                return err(1, "昵称包含敏感词");
            }
        }
        return ok(name, "昵称可用");
    }

    /** Account deletion (the app sends no token here): the account is closed and its tokens end. */
    private Resp disableUser(Req req) {
        JsonObject u = state.users.get(req.param("userId") == null ? "" : req.param("userId"));
        if (u == null) {
            return err(404, "用户不存在");
        }
        synchronized (state) {
            u.addProperty("isactive", 0);
        }
        state.revokeAll(Json.str(u, "id"));
        return ok(null, "账号已注销");
    }

    private Resp dictionary(Req req) {
        String type = Json.str(req.json(), "type", "");
        String key = Json.str(req.json(), "dkey", "");
        if (key.isEmpty()) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonElement> e : state.dictType(type).entrySet()) {
                list.add(Json.obj("key", e.getKey(), "value", Json.asText(e.getValue())));
            }
            return list.size() == 0 ? err(404, "字典类型不存在") : ok(list);
        }
        String value = state.dict(type, key);
        return value == null ? err(404, "字典项不存在") : ok(Json.obj("key", key, "value", value));
    }

    /** Asked without a token before a join: the conference by number or id, with the caller's address. */
    private Resp conference(Req req) {
        String key = req.params.get("confNumOrId");
        synchronized (state) {
            for (JsonObject c : state.conferences.values()) {
                if (key.equals(Json.str(c, "id")) || key.equals(Json.str(c, "confNum"))) {
                    JsonObject view = c.deepCopy();
                    view.addProperty("remoteIp", req.remoteIp);
                    return ok(view);
                }
            }
        }
        return err(404, "会议不存在：" + key);
    }

    private Resp menus(Req req) {
        JsonObject u = state.users.get(req.params.get("userId"));
        if (u == null || !sameTenant(u, req.user)) {
            return err(404, "用户不存在");
        }
        JsonArray menus = Json.arr(state.role(u), "menus").deepCopy();
        // The workspace tab is the OA's page: it is listed only after a sign-in that signed in to the OA as well.
        if (!state.oaSignedIn(Json.str(u, "id"))) {
            for (int i = menus.size() - 1; i >= 0; i--) {
                if ("workspace".equals(Json.str(menus.get(i).getAsJsonObject(), "permission"))) {
                    menus.remove(i);
                }
            }
        }
        return ok(menus);
    }

    // ---- users and organisations -------------------------------------------------------------

    /** The orgs a scoped caller may see: its own subtree and the path up to the root. */
    private Set<String> scope(JsonObject caller) {
        Set<String> ids = state.orgSubtree(Json.str(caller, "orgId"));
        JsonObject o = state.orgs.get(Json.str(caller, "orgId", ""));
        while (o != null) {
            ids.add(Json.str(o, "id"));
            o = state.orgs.get(Json.str(o, "parentId", ""));
        }
        return ids;
    }

    private Resp queryUsers(Req req) {
        JsonObject b = req.json();
        String orgId = Json.str(b, "orgId", "");
        String name = Json.str(b, "name", "").trim().toLowerCase(Locale.ROOT);
        Set<String> orgFilter = orgId.isEmpty() ? null
                : Json.bool(b, "isShowChildUser", false) ? state.orgSubtree(orgId) : Set.of(orgId);
        Set<String> scope = Json.bool(b, "isNeedOrgScope", false) ? state.orgSubtree(Json.str(req.user, "orgId")) : null;
        List<JsonObject> found = new ArrayList<>();
        synchronized (state) {
            for (JsonObject u : state.users.values()) {
                String org = Json.str(u, "orgId", "");
                if (!sameTenant(u, req.user) || orgFilter != null && !orgFilter.contains(org)
                        || scope != null && !scope.contains(org)
                        || Json.num(b, "isactive", -1) == 1 && !State.isActive(u)
                        || Json.num(b, "isAddressBook", -1) == 1 && Json.num(u, "isAddressBook", 1) != 1) {
                    continue;
                }
                if (!name.isEmpty()) {
                    boolean hit = false;
                    for (String f : new String[]{"name", "loginName", "mobilephone", "email", "userCode"}) {
                        hit |= Json.str(u, f, "").toLowerCase(Locale.ROOT).contains(name);
                    }
                    if (!hit) {
                        continue;
                    }
                }
                found.add(u);
            }
        }
        int page = (int) Math.max(1, Json.num(b, "page", 1));
        int rows = (int) Math.max(1, Json.num(b, "rows", 20));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(found.size(), page * rows); i++) {
            list.add(view(found.get(i), req.user));
        }
        return ok(Json.obj("rows", list, "currentPage", page, "total", found.size(),
                "totalPage", (found.size() + rows - 1) / rows));
    }

    private Resp updateUser(Req req) {
        JsonObject b = req.json();
        JsonObject self = req.user;
        if (!Json.str(b, "id", "").equals(Json.str(self, "id"))) {
            return err(2010, "只能修改自己的资料");
        }
        String phone = Json.str(b, "mobilephone");
        String email = Json.str(b, "email");
        if (phone != null && !phone.isEmpty() && !phone.matches("\\+?\\d{5,20}")) {
            return err(2013, "手机号格式不正确");
        }
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return err(2013, "邮箱格式不正确");
        }
        synchronized (state) {
            for (JsonObject u : state.users.values()) {
                if (u != self && (phone != null && !phone.isEmpty() && phone.equals(Json.str(u, "mobilephone"))
                        || email != null && !email.isEmpty() && email.equalsIgnoreCase(Json.str(u, "email", "")))) {
                    return err(2014, "手机号或邮箱已被其他用户使用");
                }
            }
            if (phone != null) {
                self.addProperty("mobilephone", phone);
            }
            if (email != null) {
                self.addProperty("email", email);
            }
        }
        return ok(view(self, self), "修改成功");
    }

    private Resp rootOrg(Req req) {
        synchronized (state) {
            for (JsonObject o : state.orgs.values()) {
                if (Json.str(o, "parentId", "").isEmpty() && sameTenant(o, req.user)) {
                    return ok(state.orgView(o));
                }
            }
        }
        return err(404, "未找到根机构");
    }

    /** "next": the sub-organisations of nodeId (returnLevel levels down); "pre": its parents. */
    private Resp organizations(Req req) {
        JsonObject b = req.json();
        String node = Json.str(b, "nodeId", "");
        int levels = (int) Math.max(1, Json.num(b, "returnLevel", 1));
        Set<String> scope = Json.bool(b, "isNeedOrgScope", false) ? scope(req.user) : null;
        JsonArray list = new JsonArray();
        synchronized (state) {
            if ("pre".equals(Json.str(b, "queryType"))) {
                JsonObject o = state.orgs.get(node);
                for (int i = 0; o != null && i < levels; i++) {
                    o = state.orgs.get(Json.str(o, "parentId", ""));
                    if (o != null) {
                        list.add(state.orgView(o));
                    }
                }
                return ok(list);
            }
            List<String> level = new ArrayList<>(List.of(node));
            for (int i = 0; i < levels && !level.isEmpty(); i++) {
                List<String> next = new ArrayList<>();
                for (JsonObject o : state.orgs.values()) {
                    String id = Json.str(o, "id");
                    if (level.contains(Json.str(o, "parentId", "")) && sameTenant(o, req.user)
                            && (scope == null || scope.contains(id) || scope.contains(Json.str(o, "parentId")))) {
                        list.add(state.orgView(o));
                        next.add(id);
                    }
                }
                level = next;
            }
        }
        return ok(list);
    }

    private Resp usersByLoginName(Req req) {
        JsonArray list = new JsonArray();
        for (JsonElement e : Json.arr(req.json(), "userIds")) {
            JsonObject u = state.findUserBy("loginName", e.getAsString());
            if (u == null) {
                u = state.findUserBy("loginId", e.getAsString());
            }
            if (u != null && sameTenant(u, req.user)) {
                list.add(view(u, req.user));
            }
        }
        return ok(list);
    }

    private Resp onlineStatus(Req req) {
        JsonObject b = req.json();
        String status = Json.str(b, "imUserOnlineStatus", "");
        if (!Json.str(b, "loginName", "").equals(Json.str(req.user, "loginName"))
                && !Json.str(b, "loginName", "").equals(Json.str(req.user, "loginId"))) {
            return err(2010, "只能修改自己的状态");
        }
        if (!status.matches("[0-4]")) {
            return err(2013, "状态无效");
        }
        synchronized (state) {
            req.user.addProperty("onlineStatus", status);
        }
        return ok(null, "状态已更新");
    }

    // ---- IM relation API (header vmstoken = the login's sessionId) ---------------------------

    private JsonObject sessionUser(Req req, String loginName) {
        Object[] check = state.checkSession(req.header("vmstoken"));
        JsonObject u = (JsonObject) check[1];
        return u != null && Json.str(u, "loginName", "").equals(loginName) ? u : null;
    }

    private Resp starList(Req req) {
        JsonObject b = req.json();
        JsonObject self = sessionUser(req, Json.str(b, "srcLoginName", ""));
        if (self == null) {
            return err(1000, "会话无效");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : Json.arr(self, "stars")) {
            JsonObject u = state.findUserBy("loginName", e.getAsString());
            if (u != null) {
                list.add(view(u, self));
            }
        }
        return ok(list);
    }

    private Resp star(Req req, boolean add) {
        JsonObject self = sessionUser(req, req.param("srcLoginName") == null ? "" : req.param("srcLoginName"));
        String dst = req.param("dstLoginName");
        if (self == null) {
            return err(1000, "会话无效");
        }
        if (state.findUserBy("loginName", dst) == null) {
            return err(404, "用户不存在");
        }
        synchronized (state) {
            JsonArray stars = Json.arr(self, "stars");
            JsonArray next = new JsonArray();
            for (JsonElement e : stars) {
                if (!e.getAsString().equals(dst)) {
                    next.add(e);
                }
            }
            if (add) {
                next.add(dst);
            }
            self.add("stars", next);
        }
        return ok(null, add ? "已加星标" : "已取消星标");
    }
}
