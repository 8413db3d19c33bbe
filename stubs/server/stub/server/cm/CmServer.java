// Stand-in server (stubs/server), CM part: the call manager of the converged-communication (CM) room. It
// keeps the EMCU room named by the ECM's cmName with the CM in it (participant "cm", role "cm") and, as
// "system", routes the call events registered terminals send it ({"event":"call-event","data":{action,
// callid, ..}}): a call to the number (user "uri") of a registered user rings that user ("callin") and
// answers the caller "calling" 200; call_resp, bye and the call's p2p messages go to the other party, bye
// is answered "byte_resp". A call to the name of an EMCU room (a conference number) is a SIP call the room
// answers at once; any other number gets "calling" 404. Built on the EMCU stand-in's Java API (texts sent
// as "system", the Listener hearing texts to "system"); events of other rooms go on to the next listener.
package stub.server.cm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.emcu.EmcuServer;

public final class CmServer implements EmcuServer.Listener {
    public static final String CM_ID = "cm";
    private static final EmcuServer.Listener NONE = new EmcuServer.Listener() {
    };

    private final EmcuServer emcu;
    private final String roomName;
    private final EmcuServer.Listener next;
    /** Calls under way, by call id. */
    private final Map<String, Call> calls = new ConcurrentHashMap<>();

    private static final class Call {
        final String caller;
        /** The called participant, or null when a conference room answered. */
        final String called;
        final JsonObject call;

        Call(String caller, String called, JsonObject call) {
            this.caller = caller;
            this.called = called;
            this.call = call;
        }

        String other(String party) {
            return party.equals(caller) ? called : party.equals(called) ? caller : null;
        }
    }

    private CmServer(EmcuServer emcu, String roomName, EmcuServer.Listener next) {
        this.emcu = emcu;
        this.roomName = roomName;
        this.next = next != null ? next : NONE;
    }

    /**
     * Makes the CM room with the CM in it and becomes the EMCU's listener; what happens in other rooms
     * goes on to next (may be null).
     */
    public static CmServer attach(EmcuServer emcu, String roomName, EmcuServer.Listener next) {
        CmServer cm = new CmServer(emcu, roomName, next);
        emcu.createRoom(roomName);
        JsonObject user = new JsonObject();
        user.addProperty("name", "CM");
        user.addProperty("platform", "CM");
        emcu.addServerParticipant(roomName, CM_ID, "cm", user.toString());
        emcu.setListener(cm);
        return cm;
    }

    public int callsUnderWay() {
        return calls.size();
    }

    @Override
    public void onParticipantJoined(String room, String participantId, String role, String user) {
        next.onParticipantJoined(room, participantId, role, user);
    }

    /** A registered user who leaves hangs up its calls. */
    @Override
    public void onParticipantLeft(String room, String participantId) {
        if (!roomName.equals(room)) {
            next.onParticipantLeft(room, participantId);
            return;
        }
        for (Map.Entry<String, Call> entry : calls.entrySet()) {
            Call call = entry.getValue();
            if (participantId.equals(call.caller) || participantId.equals(call.called)) {
                calls.remove(entry.getKey());
                send(call.other(participantId), event(entry.getKey(), "bye", 200, "对方已离线", call.call));
            }
        }
    }

    @Override
    public void onText(String room, String from, String to, String message) {
        if (!roomName.equals(room)) {
            next.onText(room, from, to, message);
            return;
        }
        if (!"system".equals(to) && !CM_ID.equals(to)) {
            return;
        }
        JsonObject data;
        try {
            JsonObject root = JsonParser.parseString(message).getAsJsonObject();
            if (!"call-event".equals(str(root, "event")) || !root.get("data").isJsonObject()) {
                return;
            }
            data = root.getAsJsonObject("data");
        } catch (RuntimeException e) {
            return;
        }
        String callId = str(data, "callid");
        if (callId == null) {
            return;
        }
        switch (String.valueOf(str(data, "action"))) {
            case "call":
                call(from, callId, data.has("data") && data.get("data").isJsonObject()
                        ? data.getAsJsonObject("data") : new JsonObject());
                break;
            case "call_resp":
                respond(from, callId, data);
                break;
            case "bye":
                bye(from, callId);
                break;
            case "message":
                Call call = calls.get(callId);
                String other = call != null ? call.other(from) : null;
                if (other != null) {
                    send(other, message);
                }
                break;
            default:
                // ack, dtmf: nothing to route
        }
    }

    private void call(String from, String callId, JsonObject request) {
        String number = str(request, "uri");
        JsonObject caller = party(from, "caller");
        if (caller == null) {
            return;
        }
        JsonObject call = new JsonObject();
        call.addProperty("callid", callId);
        call.add("caller", caller);
        call.add("media", request.get("media"));
        call.add("params", request.get("params"));
        call.addProperty("calltime", System.currentTimeMillis());
        String called = number == null ? null : findUser(number, from);
        if (called != null) {
            call.add("called", party(called, "called"));
            calls.put(callId, new Call(from, called, call));
            send(from, event(callId, "calling", 200, null, call));
            send(called, event(callId, "callin", null, null, call));
        } else if (number != null && emcu.getRoomId(number) != null) {
            JsonObject info = new JsonObject();
            info.addProperty("id", number);
            info.addProperty("role", "called");
            info.addProperty("callName", number);
            info.addProperty("callURI", number);
            info.addProperty("gw", number);
            info.addProperty("gwid", emcu.getRoomId(number));
            call.add("called", kind("sip", info));
            calls.put(callId, new Call(from, null, call));
            send(from, event(callId, "calling", 200, null, call));
            send(from, event(callId, "call_resp", 200, "OK", call));
        } else {
            JsonObject info = new JsonObject();
            info.addProperty("id", number);
            call.add("called", kind("unknow", info));
            send(from, event(callId, "calling", 404, "号码不存在：" + number, call));
        }
    }

    private void respond(String from, String callId, JsonObject data) {
        Call call = calls.get(callId);
        String other = call != null ? call.other(from) : null;
        if (other == null) {
            return;
        }
        int code = data.has("code") && data.get("code").isJsonPrimitive() ? data.get("code").getAsInt() : 0;
        if (code == 301 || code == 302 || code == 404 || code == 480) {
            calls.remove(callId);
        }
        send(other, event(callId, "call_resp", code, str(data, "message"), call.call));
    }

    private void bye(String from, String callId) {
        Call call = calls.remove(callId);
        if (call == null) {
            return;
        }
        send(call.other(from), event(callId, "bye", 200, null, call.call));
        send(from, event(callId, "byte_resp", 200, null, call.call));
    }

    /** The registered participant (not from) whose user uri or number is the one dialled. */
    private String findUser(String number, String from) {
        for (Map<String, Object> participant : emcu.getParticipants(roomName)) {
            JsonObject user = user(participant);
            if (!from.equals(participant.get("id")) && !CM_ID.equals(participant.get("id"))
                    && (number.equals(str(user, "uri")) || number.equals(str(user, "number")))) {
                return String.valueOf(participant.get("id"));
            }
        }
        return null;
    }

    /** A ulink party of a call: {kind:"ulink", info:[{id, role, userInfo:{name, uri}}]}, null if not in the room. */
    private JsonObject party(String participantId, String role) {
        for (Map<String, Object> participant : emcu.getParticipants(roomName)) {
            if (participantId.equals(participant.get("id"))) {
                JsonObject user = user(participant);
                JsonObject userInfo = new JsonObject();
                userInfo.addProperty("name", str(user, "name"));
                userInfo.addProperty("uri", str(user, "uri"));
                JsonObject info = new JsonObject();
                info.addProperty("id", participantId);
                info.addProperty("role", role);
                info.add("userInfo", userInfo);
                return kind("ulink", info);
            }
        }
        return null;
    }

    private static JsonObject kind(String kind, JsonObject info) {
        JsonObject party = new JsonObject();
        party.addProperty("kind", kind);
        JsonArray list = new JsonArray();
        list.add(info);
        party.add("info", list);
        return party;
    }

    private static JsonObject user(Map<String, Object> participant) {
        try {
            return JsonParser.parseString(String.valueOf(participant.get("user"))).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String event(String callId, String action, Integer code, String message, JsonObject call) {
        JsonObject data = new JsonObject();
        data.addProperty("callid", callId);
        data.addProperty("action", action);
        if (code != null) {
            data.addProperty("code", code);
        }
        if (message != null) {
            data.addProperty("message", message);
        }
        data.add("call", call);
        JsonObject event = new JsonObject();
        event.addProperty("event", "call-event");
        event.add("data", data);
        return event.toString();
    }

    private void send(String participantId, String text) {
        if (participantId != null) {
            emcu.sendText(roomName, participantId, text);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
