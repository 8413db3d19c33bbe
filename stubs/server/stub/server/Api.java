// Stand-in server (stubs/server): what the API classes share: the VMS answer envelope, the token
// check (codes 1000 / 1002; a few reads also let a guest with no token through) and the sign-header check of the app's SignInterceptor.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stub.server.Http.Handler;
import stub.server.Http.Req;
import stub.server.Http.Resp;

public abstract class Api {
    /** Calls that must carry a valid sign header; others are checked only when they carry one. */
    private static final String[] SIGN_REQUIRED = {
            "/admin/api/auth/login", "/admin/api/auth/getLoginPhoneCheckCode",
            "/admin/api/v2/auth/resetPassword", "/ecm/terminal/register", "/cop-system/api/login"};

    protected final StandInServer server;
    protected final State state;
    private final Http http;
    private final Set<String> signRequired = new HashSet<>();

    protected Api(StandInServer server, Http http) {
        this.server = server;
        this.state = server.state();
        this.http = http;
        JsonArray custom = Json.arr(state.config, "signRequired");
        if (state.config.has("signRequired")) {
            for (JsonElement e : custom) {
                signRequired.add(e.getAsString());
            }
        } else {
            signRequired.addAll(Arrays.asList(SIGN_REQUIRED));
        }
    }

    /** Adds a route whose calls pass the sign check first. */
    protected void route(String method, String pattern, Handler handler) {
        http.route(method, pattern, req -> {
            String problem = checkSign(req);
            if (problem != null) {
                StandInServer.log("sign check failed for " + req.path + ": " + problem);
                return Resp.json(403, Json.obj("code", 403, "message", problem, "result", "403", "msg", problem));
            }
            return handler.handle(req);
        });
    }

    /** Null when the call is fine; else why not. sign = encrypt(nonce + timeMillis). */
    private String checkSign(Req req) {
        String sign = req.header("sign");
        if (sign == null || sign.isEmpty() || req.path.contains("ecm/terminalLog/upload")) {
            return signRequired.contains(req.path) ? "缺少签名(sign)" : null;
        }
        String nonce = req.header("nonce");
        String text = state.crypto.decrypt(sign);
        if (nonce == null || text == null || !text.startsWith(nonce)) {
            return "签名无效";
        }
        try {
            long time = Long.parseLong(text.substring(nonce.length()));
            if (Math.abs(time - state.now()) > state.seconds("signToleranceSeconds", 300) * 1000) {
                return "签名已过期，请校准时间";
            }
        } catch (NumberFormatException e) {
            return "签名无效";
        }
        return null;
    }

    /** A route that needs a valid VMS token in the Authorization header; req.user is its user. */
    protected void authed(String method, String pattern, Handler handler) {
        authed(method, pattern, handler, false);
    }

    /** As above; with guests, a call with no token (a guest's, before any sign-in) passes too, with req.user null. */
    protected void authed(String method, String pattern, Handler handler, boolean guests) {
        route(method, pattern, req -> {
            String token = req.header("authorization");
            if (guests && (token == null || token.isEmpty())) {
                return handler.handle(req);
            }
            Object[] check = state.checkToken(token);
            int code = (Integer) check[0];
            if (code != 0) {
                return err(code, code == 1002 ? "登录已过期，请重新登录" : "token无效，请重新登录");
            }
            req.user = (JsonObject) check[1];
            return handler.handle(req);
        });
    }

    protected static Resp ok(Object data) {
        return ok(data, "操作成功");
    }

    protected static Resp ok(Object data, String message) {
        return Resp.json(Json.obj("code", 0, "message", message, "data", data));
    }

    protected static Resp err(int code, String message) {
        return Resp.json(Json.obj("code", code, "message", message, "data", null));
    }
}
