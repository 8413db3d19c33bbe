// Stand-in server (stubs/server): the ECM's answer to a terminal's call-message "makecall" (join a
// conference given by id or number; its PIN travels as dtmf, an empty one is not checked, as on a rejoin).
// The answer is a call-message to that socket: operator "joinconf", msgCode "200", the conference as
// confInfo {"type":"conf","info":{..}} and the EMCU hosting it as emcu {domain, userId, password
// (encrypted)}; or the ECM error code with operator "makecall": 203 no such conference, 201 wrong PIN.
package stub.server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.JsonObject;

import java.util.UUID;

final class MakeCall implements EcmChannel.Handler {
    private final StandInServer server;

    MakeCall(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(SocketIOClient client, State.Registration reg, JsonObject msg, AckRequest ack) {
        State state = server.state();
        String key = Json.first(msg, "confId", "called");
        JsonObject conf = null;
        synchronized (state) {
            for (JsonObject c : state.conferences.values()) {
                if (key != null && (key.equals(Json.str(c, "id")) || key.equals(Json.str(c, "confNum")))) {
                    conf = ConferenceApi.view(server, c);
                }
            }
        }
        String pin = Json.str(msg, "dtmf", "");
        JsonObject answer = msg.deepCopy();
        answer.addProperty("terminalName", reg.terminalName);
        if (conf == null) {
            answer.addProperty("msgCode", "203");
            answer.addProperty("msg", "会议不存在：" + key);
        } else if (!pin.isEmpty() && !pin.equals(Json.str(conf, "pin", ""))) {
            answer.addProperty("msgCode", "201");
            answer.addProperty("msg", "会议密码错误");
        } else {
            answer.addProperty("operator", "joinconf");
            answer.addProperty("msgCode", "200");
            answer.addProperty("msg", "ok");
            answer.addProperty("confId", Json.str(conf, "id"));
            answer.addProperty("callId", UUID.randomUUID().toString());
            answer.addProperty("startTime", state.now());
            answer.add("emcu", Json.obj("domain", Json.str(state.config, "emcuDomain", server.httpBase()),
                    "userId", Json.str(state.config, "emcuUser", "emcu"),
                    "password", state.crypto.encrypt(Json.str(state.config, "emcuPassword", "emcu-secret"))));
            answer.add("confInfo", Json.obj("type", "conf", "info", conf));
        }
        StandInServer.log("ECM makecall " + reg.terminalName + " -> " + key + ": " + Json.str(answer, "msgCode"));
        if (ack != null && ack.isAckRequested()) {
            ack.sendAckData("ok");
        }
        client.sendEvent("call-message", answer.toString());
    }
}
