// Stand-in server (stubs/server): the chat of a running meeting, carried on the ECM socket's live-message
// with the conference id as live_id. A message goes to everyone in the meeting's EMCU room but the sender,
// or to the one participant named in "to", at the terminal its user names (uuid); the server keeps what
// it delivered. Console: POST /stub/conference/{confId}/say/{login} (body: the text; ?to=participant id)
// makes a participant the server holds send a text; GET or POST /stub/conference/{confId}/messages/{login}
// lists what that user's phone was sent.
package stub.server;

import com.corundumstudio.socketio.AckRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.server.Http.Req;
import stub.server.Http.Resp;

public class ConfChat extends Api {
    /** Every delivered message, with "toTerminal": the terminal it went to. */
    private final List<JsonObject> delivered = new ArrayList<>();

    public ConfChat(StandInServer server, Http http) {
        super(server, http);
        route("POST", "/stub/conference/{confId}/say/{login}", this::say);
        route("GET", "/stub/conference/{confId}/messages/{login}", this::messages);
        route("POST", "/stub/conference/{confId}/messages/{login}", this::messages);
    }

    /** Takes live-message for conferences; other ids go to the handler already there. */
    public void attach(EcmChannel channel) {
        EcmChannel.Handler other = channel.eventHandler("live-message");
        channel.onEvent("live-message", (client, reg, msg, ack) -> {
            JsonObject conf = ControlApi.conference(state, Json.first(msg, "live_id", "liveId"));
            if (conf != null) {
                ack(ack, relay(conf, reg.terminalName, msg));
            } else if (other != null) {
                other.handle(client, reg, msg, ack);
            } else {
                ack(ack, "error: 会议不存在");
            }
        });
    }

    private static void ack(AckRequest ack, Object data) {
        if (ack != null && ack.isAckRequested()) {
            ack.sendAckData(data);
        }
    }

    /** Delivers a message from the terminal in the meeting; the number of recipients, or the refusal. */
    private Object relay(JsonObject conf, String fromTerminal, JsonObject msg) {
        if (!Json.bool(conf, "confTalkEnable", true)) {
            return "error: 主持人已禁用聊天功能";
        }
        String to = Json.str(msg, "to", "");
        JsonObject out = Json.obj("live_id", Json.str(conf, "id"), "from_id", Json.first(msg, "from_id", "fromId"),
                "from", Json.str(msg, "from", ""), "to", to, "toName", Json.str(msg, "toName", ""), "msg", msg.get("msg"));
        int n = 0;
        for (Map<String, Object> p : server.emcu().getParticipants(Json.str(conf, "confNum"))) {
            String terminal = Json.str(JsonParser.parseString(String.valueOf(p.get("user"))).getAsJsonObject(), "uuid", "");
            if (!terminal.equals(fromTerminal) && (to.isEmpty() || to.equals(p.get("id")))) {
                JsonObject copy = out.deepCopy();
                synchronized (delivered) {
                    delivered.add(Json.obj("toTerminal", terminal, "message", copy));
                }
                server.channel().push(terminal, "live-message", copy.toString());
                n++;
            }
        }
        StandInServer.log("meeting chat " + Json.str(conf, "id") + " from " + fromTerminal + " to " + n + ": " + out);
        return n;
    }

    private Resp say(Req req) {
        JsonObject conf = ControlApi.conference(state, req.params.get("confId"));
        JsonObject u = state.findUserByLogin(req.params.get("login"));
        String uuid = u == null ? "" : Json.str(u, "loginName") + "-ANDROID";
        if (conf == null || u == null || server.emcu().getParticipants(Json.str(conf, "confNum")).stream()
                .noneMatch(p -> uuid.equals(p.get("id")))) {
            return err(404, "会议不存在或该用户不在会议中");
        }
        JsonObject msg = Json.obj("from_id", uuid, "from", Json.str(u, "name"), "to", req.param("to") == null ? "" : req.param("to"),
                "msg", req.text());
        Object sent = relay(conf, uuid, msg);
        return sent instanceof Integer ? ok(sent) : err(403, String.valueOf(sent).substring(7));
    }

    private Resp messages(Req req) {
        JsonObject u = state.findUserByLogin(req.params.get("login"));
        String uuid = u == null ? "" : Json.str(u, "loginName") + "-ANDROID";
        JsonObject conf = ControlApi.conference(state, req.params.get("confId"));
        JsonArray list = new JsonArray();
        synchronized (delivered) {
            for (JsonObject d : delivered) {
                JsonObject m = d.getAsJsonObject("message");
                if (conf != null && uuid.equals(Json.str(d, "toTerminal")) && Json.str(conf, "id").equals(Json.str(m, "live_id"))) {
                    list.add(m);
                }
            }
        }
        return ok(list);
    }
}
