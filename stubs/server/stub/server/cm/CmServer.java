// Stand-in server (stubs/server), CM part: the call manager of the converged-communication (CM) room. It
// keeps the EMCU room named by the ECM's cmName with the CM in it (participant "cm", role "cm") and, as
// "system", routes the call events registered terminals send it ({"event":"call-event","data":{action,
// callid, ..}}): a call to the number (user "uri") of a registered user rings that user ("callin") and
// answers the caller "calling" 200; call_resp, bye and the call's p2p messages go to the other party, bye
// is answered "byte_resp". A seeded terminal that no client has registered is played by the stand-in: a
// room terminal (type 40) is a SIP endpoint behind the gateway room and answers at once; any other rings
// ("call_resp" 180) until the console answers, rejects or hangs up for it (answer, reject, hangup, call
// below), and once answered it publishes its stream to the other party over the call's p2p messages, as
// the app's P2P client does. A call to the name of an EMCU room (a conference number) is a SIP conference
// call the room answers at once; it ends when the caller's SIP leg leaves the room. Any other number is
// answered "call_resp" 404. DTMF digits sent into a call are kept with it. Built on the EMCU stand-in's
// Java API (texts sent as "system", the Listener hearing texts to "system"); events of other rooms go on
// to the next listener.
package stub.server.cm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.StandInServer;
import stub.server.emcu.EmcuServer;

public final class CmServer implements EmcuServer.Listener {
    public static final String CM_ID = "cm";
    private static final String ROOM_TERMINAL = "40";
    private static final EmcuServer.Listener NONE = new EmcuServer.Listener() {
    };

    private final EmcuServer emcu;
    private final String roomName;
    /** The EMCU room of the SIP gateway that room terminals are reached through. */
    private final String gatewayRoom;
    /** The seeded terminals by name; those no client registered are played here. */
    private final Map<String, JsonObject> terminals;
    private final EmcuServer.Listener next;
    /** Calls under way, by call id. */
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** Call ids of the SIP legs' joiners in other rooms, by participant id. */
    private final Map<String, String> sipJoiners = new ConcurrentHashMap<>();

    private static final class Call {
        final String caller;
        /** The called participant or played terminal, or null when a room answered. */
        final String called;
        final JsonObject call;
        final StringBuilder dtmf = new StringBuilder();
        volatile boolean answered;
        /** A played terminal's stream went out. */
        volatile boolean published;

        Call(String caller, String called, JsonObject call) {
            this.caller = caller;
            this.called = called;
            this.call = call;
        }

        String other(String party) {
            return party.equals(caller) ? called : party.equals(called) ? caller : null;
        }
    }

    private CmServer(EmcuServer emcu, String roomName, Map<String, JsonObject> terminals, EmcuServer.Listener next) {
        this.emcu = emcu;
        this.roomName = roomName;
        this.gatewayRoom = roomName + "-gw";
        this.terminals = terminals;
        this.next = next != null ? next : NONE;
    }

    /**
     * Makes the CM room with the CM in it and the gateway room, and becomes the EMCU's listener; terminals
     * (by name) are the seeded ones it may play; what happens in other rooms goes on to next (may be null).
     */
    public static CmServer attach(EmcuServer emcu, String roomName, Map<String, JsonObject> terminals, EmcuServer.Listener next) {
        CmServer cm = new CmServer(emcu, roomName, terminals, next);
        emcu.createRoom(roomName);
        emcu.createRoom(cm.gatewayRoom);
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
        JsonObject u = parse(user);
        if (!roomName.equals(room) && u.has("sipcall") && str(u, "callid") != null) {
            sipJoiners.put(participantId, str(u, "callid"));
        }
        next.onParticipantJoined(room, participantId, role, user);
    }

    /** A registered user who leaves hangs up its calls; a SIP leg's joiner who leaves ends its call. */
    @Override
    public void onParticipantLeft(String room, String participantId) {
        if (!roomName.equals(room)) {
            String callId = sipJoiners.remove(participantId);
            Call call = callId != null ? calls.remove(callId) : null;
            if (call != null) {
                send(call.caller, event(callId, "bye", 200, null, call.call));
            }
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
        Call call = calls.get(callId);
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
                String other = call != null ? call.other(from) : null;
                if (other != null) {
                    send(other, message);
                }
                break;
            case "dtmf":
                if (call != null && str(data, "dtmf") != null) {
                    call.dtmf.append(str(data, "dtmf"));
                    log("DTMF " + str(data, "dtmf") + " in call " + callId + " to " + number(call.call, "called"));
                }
                break;
            default:
                // ack: nothing to route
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
        JsonObject terminal = called == null && number != null ? terminal(number) : null;
        if (called != null) {
            call.add("called", party(called, "called"));
            calls.put(callId, new Call(from, called, call));
            send(from, event(callId, "calling", 200, null, call));
            send(called, event(callId, "callin", null, null, call));
        } else if (terminal != null && ROOM_TERMINAL.equals(str(terminal, "type"))) {
            call.add("called", kind("sip", sipInfo(str(terminal, "name"), str(terminal, "displayName"), number, gatewayRoom)));
            answerAtOnce(from, callId, call, str(terminal, "displayName"));
        } else if (terminal != null) {
            String name = str(terminal, "name");
            call.add("called", played(terminal, "called"));
            calls.put(callId, new Call(from, name, call));
            send(from, event(callId, "calling", 200, null, call));
            log(number + " " + str(terminal, "displayName") + " rings: " + media(call) + " call " + callId + " from "
                    + number(call, "caller") + "; POST /stub/cm/" + number + "/answer, /reject or /hangup");
            send(from, event(callId, "call_resp", 180, "RINGING", call));
        } else if (number != null && emcu.getRoomId(number) != null) {
            call.add("called", kind("sip", sipInfo(number, number, number, number)));
            JsonObject type = new JsonObject();
            type.addProperty("ctype", "confrence");
            call.add("calltype", type);
            answerAtOnce(from, callId, call, "conference " + number);
        } else {
            JsonObject info = new JsonObject();
            info.addProperty("id", number);
            call.add("called", kind("unknow", info));
            log("no terminal or conference has the number " + number + ": call " + callId + " answered 404");
            send(from, event(callId, "call_resp", 404, "Not Found", call));
        }
    }

    /** A SIP endpoint or conference answers: the caller hears "calling" 200, then "call_resp" 200. */
    private void answerAtOnce(String from, String callId, JsonObject call, String who) {
        calls.put(callId, new Call(from, null, call));
        log(who + " answers (SIP) call " + callId + " from " + number(call, "caller"));
        send(from, event(callId, "calling", 200, null, call));
        send(from, event(callId, "call_resp", 200, "OK", call));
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
        call.answered |= code == 200;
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

    // ---- the console's terminal: answer, reject, hang up, call --------------------------------

    /**
     * What the played terminal with that number does: "answer" or "reject" the call ringing there,
     * "hangup" (or cancel) its call, "call" the registered terminal numbered to. The call as it is then
     * ({callid, state, caller, called, media, dtmf}), or null when the terminal has no such call.
     */
    public JsonObject console(String number, String action, String to, boolean video) {
        JsonObject terminal = terminal(number);
        String name = terminal != null ? str(terminal, "name") : null;
        if (name == null || findUser(number, "") != null) {
            return null;
        }
        if ("call".equals(action)) {
            return dial(terminal, to, video);
        }
        for (Map.Entry<String, Call> entry : calls.entrySet()) {
            Call call = entry.getValue();
            String callId = entry.getKey();
            boolean ringingHere = name.equals(call.called) && !call.answered;
            if ("answer".equals(action) && ringingHere) {
                call.answered = true;
                log(number + " answers call " + callId);
                send(call.caller, event(callId, "call_resp", 200, "OK", call.call));
                return view(callId, call, "answered");
            } else if ("reject".equals(action) && ringingHere) {
                calls.remove(callId);
                log(number + " rejects call " + callId);
                send(call.caller, event(callId, "call_resp", 302, "busy", call.call));
                return view(callId, call, "rejected");
            } else if ("hangup".equals(action) && call.other(name) != null) {
                calls.remove(callId);
                log(number + " hangs up call " + callId);
                send(call.other(name), event(callId, "bye", 200, null, call.call));
                return view(callId, call, "ended");
            }
        }
        return null;
    }

    /** The played terminal calls the registered user numbered to: it hears "callin". */
    private JsonObject dial(JsonObject terminal, String to, boolean video) {
        String called = to == null ? null : findUser(to, "");
        if (called == null) {
            return null;
        }
        String callId = UUID.randomUUID().toString();
        JsonObject call = new JsonObject();
        call.addProperty("callid", callId);
        call.add("caller", played(terminal, "caller"));
        call.add("called", party(called, "called"));
        JsonObject media = new JsonObject();
        media.addProperty("audio", true);
        media.addProperty("video", video);
        call.add("media", media);
        call.addProperty("calltime", System.currentTimeMillis());
        Call c = new Call(str(terminal, "name"), called, call);
        calls.put(callId, c);
        log(str(terminal, "number") + " calls " + to + ": " + media(call) + " call " + callId);
        send(called, event(callId, "callin", null, null, call));
        return view(callId, c, "calling");
    }

    /** A played terminal hears a call event: it answers the other party's stream with its own. */
    private void hear(String name, String text) {
        JsonObject root = parse(text);
        JsonObject data = root.has("data") && root.get("data").isJsonObject() ? root.getAsJsonObject("data") : new JsonObject();
        String callId = str(data, "callid");
        Call call = callId != null ? calls.get(callId) : null;
        String action = String.valueOf(str(data, "action"));
        if (!"message".equals(action)) {
            log(str(terminals.get(name), "number") + " hears " + action + (data.has("code") ? " " + str(data, "code") : "")
                    + " in call " + callId);
        }
        if (call == null || call.published) {
            return;
        }
        JsonObject p2p = data.has("data") && data.get("data").isJsonObject() ? data.getAsJsonObject("data") : new JsonObject();
        boolean answeredByOther = "call_resp".equals(action) && "200".equals(str(data, "code")) && name.equals(call.caller);
        if (answeredByOther || "stream".equals(str(parse(str(p2p, "message")), "type"))) {
            call.published = true;
            JsonObject media = call.call.has("media") && call.call.get("media").isJsonObject()
                    ? call.call.getAsJsonObject("media") : new JsonObject();
            JsonObject stream = new JsonObject();
            stream.addProperty("type", "stream");
            stream.addProperty("id", name + "-camera");
            stream.addProperty("audio", "mic");
            if (!"false".equals(str(media, "video"))) {
                stream.addProperty("video", "camera");
            }
            stream.add("attributes", new JsonObject());
            JsonObject message = new JsonObject();
            message.addProperty("event", "p2p");
            message.addProperty("tag", "out");
            message.addProperty("from", name);
            message.addProperty("message", stream.toString());
            JsonObject out = new JsonObject();
            out.addProperty("action", "message");
            out.addProperty("callid", callId);
            out.add("data", message);
            JsonObject event = new JsonObject();
            event.addProperty("event", "call-event");
            event.add("data", out);
            send(call.other(name), event.toString());
        }
    }

    private JsonObject view(String callId, Call call, String state) {
        JsonObject v = new JsonObject();
        v.addProperty("callid", callId);
        v.addProperty("state", state);
        v.addProperty("caller", number(call.call, "caller"));
        v.addProperty("called", number(call.call, "called"));
        v.addProperty("media", media(call.call));
        v.addProperty("dtmf", call.dtmf.toString());
        return v;
    }

    /** The DTMF digits sent so far into the call under way to that number, or null when there is none. */
    public String dtmf(String number) {
        for (Call call : calls.values()) {
            if (number.equals(number(call.call, "called"))) {
                return call.dtmf.toString();
            }
        }
        return null;
    }

    // ---- parties -------------------------------------------------------------------------------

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

    /** The seeded terminal with that number, or null. */
    private JsonObject terminal(String number) {
        for (JsonObject terminal : terminals.values()) {
            if (number.equals(str(terminal, "number"))) {
                return terminal;
            }
        }
        return null;
    }

    /** A ulink party of a call: {kind:"ulink", info:[{id, role, userInfo:{name, uri}}]}, null if not in the room. */
    private JsonObject party(String participantId, String role) {
        for (Map<String, Object> participant : emcu.getParticipants(roomName)) {
            if (participantId.equals(participant.get("id"))) {
                JsonObject user = user(participant);
                return ulink(participantId, role, str(user, "name"), str(user, "uri"));
            }
        }
        return null;
    }

    /** A played terminal as a ulink party; its id is the terminal's name. */
    private static JsonObject played(JsonObject terminal, String role) {
        return ulink(str(terminal, "name"), role, str(terminal, "displayName"), str(terminal, "number"));
    }

    private static JsonObject ulink(String id, String role, String name, String uri) {
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("name", name);
        userInfo.addProperty("uri", uri);
        JsonObject info = new JsonObject();
        info.addProperty("id", id);
        info.addProperty("role", role);
        info.add("userInfo", userInfo);
        return kind("ulink", info);
    }

    /** A called SIP party reached through the EMCU room named gateway. */
    private JsonObject sipInfo(String id, String name, String uri, String gateway) {
        JsonObject info = new JsonObject();
        info.addProperty("id", id);
        info.addProperty("role", "called");
        info.addProperty("callName", name);
        info.addProperty("callURI", uri);
        info.addProperty("gw", gateway);
        info.addProperty("gwid", emcu.getRoomId(gateway));
        return info;
    }

    private static JsonObject kind(String kind, JsonObject info) {
        JsonObject party = new JsonObject();
        party.addProperty("kind", kind);
        JsonArray list = new JsonArray();
        list.add(info);
        party.add("info", list);
        return party;
    }

    /** The number (uri) of the call's caller or called party. */
    private static String number(JsonObject call, String role) {
        try {
            JsonObject info = call.getAsJsonObject(role).getAsJsonArray("info").get(0).getAsJsonObject();
            return info.has("userInfo") ? str(info.getAsJsonObject("userInfo"), "uri")
                    : info.has("callURI") ? str(info, "callURI") : str(info, "id");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String media(JsonObject call) {
        JsonElement media = call.get("media");
        return media != null && media.isJsonObject() && "true".equals(str(media.getAsJsonObject(), "video")) ? "video" : "audio";
    }

    private static JsonObject user(Map<String, Object> participant) {
        return parse(String.valueOf(participant.get("user")));
    }

    private static JsonObject parse(String text) {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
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

    /** To a participant of the CM room, or to a terminal played here. */
    private void send(String party, String text) {
        if (party != null && terminals.containsKey(party)) {
            hear(party, text);
        } else if (party != null) {
            emcu.sendText(roomName, party, text);
        }
    }

    private static void log(String line) {
        StandInServer.log("CM: " + line);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
