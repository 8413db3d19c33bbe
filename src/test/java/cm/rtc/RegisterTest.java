/*
 * Tests the Register client of the CM room: each test starts a fresh EMCU server on the loopback
 * address and attaches a CM that routes calls in ROOM. register() builds a Register for a name and
 * number, with one Terminal serving as both observers, and waits until registering yields a
 * ConferenceInfo. send() emits call events to "system" the way CallManager does. The first test
 * follows a call from dial through ringing, answer, p2p signalling and hangup to logout, and the
 * second checks that an unknown number and an unknown room are refused with 404.
 */
package cm.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cm.CallManager;
import cm.listener.CallEventObserver;
import cm.listener.FunCallback;
import cm.listener.RegisterServerObserver;
import cm.model.UlinkError;
import cm.model.call.CallData;
import cm.model.call.CallEvent;
import cm.model.call.CallMedia;
import cm.model.call.OneCall;
import cm.model.call.RegisterStatus;

import com.mideto.base.json.JsonUtils;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import owt.base.ActionCallback;
import owt.base.OwtError;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;
import owt.p2p.SignalingChannelInterface;

import stub.server.cm.CmServer;
import stub.server.emcu.EmcuServer;

/**
 * Two Registers in the CM room of the EMCU stand-in, routed by the stand-in CM: a call, its ringing and
 * answer, the p2p signalling relayed for it, the hangup; and the failures (unknown number, no CM room).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegisterTest {
    /**
     * The CM is attached to this room and every Register joins it; a Register given any other room
     * is refused, as the second test shows.
     */
    private static final String ROOM = "ulink-cm";
    private EmcuServer emcu;

    /** One terminal's observers: every event as "name" with the call or participant it carried. */
    private static class Terminal implements CallEventObserver, RegisterServerObserver {
        /**
         * Callbacks arrive on client threads, so events go into a blocking queue that the test
         * thread polls.
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        void add(String name, Object detail) {
            queue.add(new Object[]{name, detail});
        }

        /**
         * Polls in 100 ms steps for up to 30 seconds and drops events with other names, so a test
         * must wait for events in the order they come.
         */
        Object next(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                Object[] event = queue.poll(100, TimeUnit.MILLISECONDS);
                if (event != null && name.equals(event[0])) {
                    return event[1];
                }
            }
            throw new AssertionError("no " + name + " event");
        }

        @Override
        public void onHangup(OneCall call) {
            add("hangup", call);
        }

        @Override
        public void onCalling(OneCall call) {
            add("calling", call);
        }

        @Override
        public void onRing(OneCall call) {
            add("ring", call);
        }

        @Override
        public void onAnswer(OneCall call) {
            add("answer", call);
        }

        @Override
        public void onReject(OneCall call) {
            add("reject", call);
        }

        @Override
        public void onError(int errCode, String error, OneCall call) {
            // Only the code is kept, boxed as an Integer, which is what assertEquals(404, ...)
            // compares against.
            add("error", errCode);
        }

        @Override
        public void onIncommingCall(OneCall call) {
            add("incoming", call);
        }

        @Override
        public void onServerConnected() {
            add("connected", null);
        }

        /**
         * Connecting is not recorded, so tests wait only for the final connected or disconnected
         * state.
         */
        @Override
        public void onServerConnecting() {
        }

        @Override
        public void onServerDisconnect(int errCode, String error) {
            add("disconnected", errCode);
        }

        @Override
        public void onOthersLogin(Participant participant) {
            add("login", participant);
        }

        @Override
        public void onOthersLogout(Participant participant) {
            add("logout", participant);
        }

        @Override
        public void onCall(OneCall call) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new server per test means no registrations or calls carry over between tests, and the
        // address always comes from getUrl.
        emcu = EmcuServer.start("127.0.0.1", 0, 0);
        // Attaching the CM to ROOM is what lets calls between numbers registered in that room be
        // routed.
        CmServer.attach(emcu, ROOM, Collections.emptyMap(), null);
    }

    @After
    public void tearDown() {
        emcu.stop();
    }

    private Register register(String name, String number, Terminal terminal) throws InterruptedException {
        // The same Terminal receives both call events and server events, so one queue shows their
        // combined order.
        Register register = new Register(emcu.getUrl(), name, number, ROOM, terminal, terminal);
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        register.register(new FunCallback<ConferenceInfo>() {
            @Override
            public void onSuccess(ConferenceInfo info) {
                result.add(info);
            }

            @Override
            public void onFailure(UlinkError error) {
                result.add(error);
            }
        });
        // poll returns null after 15 seconds, and String.valueOf turns that into "null", so the
        // failed assertion prints the actual outcome, an error or nothing.
        Object outcome = result.poll(15, TimeUnit.SECONDS);
        assertTrue(String.valueOf(outcome), outcome instanceof ConferenceInfo);
        return register;
    }

    /** Sends a call event to "system" as CallManager does, and waits until it went out. */
    private static void send(Register register, OneCall call) throws InterruptedException {
        BlockingQueue<Object> sent = new LinkedBlockingQueue<>();
        // The call is wrapped in a "call-event" CallEvent and addressed to "system", the recipient
        // the CM routes call events from.
        register.sendMessage(JsonUtils.toJson(new CallEvent<>("call-event", call)), "system", new FunCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                sent.add("ok");
            }

            @Override
            public void onFailure(UlinkError error) {
                sent.add(error);
            }
        });
        // A failure or a 15-second timeout leaves something other than "ok" in the queue, so this
        // assertion fails.
        assertEquals("ok", sent.poll(15, TimeUnit.SECONDS));
    }

    private static OneCall dial(String number) {
        // Video is enabled in the CallMedia, which the callee later sees as isVideo true.
        OneCall call = new OneCall(new CallData(number, false, new CallMedia(true, true), null));
        // "call" starts a call; the same object is later sent with "call_resp" for ringing and
        // answer and with "bye" for hangup.
        call.setAction("call");
        return call;
    }

    @Test
    public void twoRegistersExchangeACallAndItsAnswer() throws Exception {
        Terminal alice = new Terminal();
        Terminal bob = new Terminal();
        Register ra = register("Alice", "8001", alice);
        Register rb = register("Bob", "8003", bob);
        assertEquals(RegisterStatus.CONNECTED, ra.getStatus());
        assertTrue(ra.isHasCM());
        assertEquals(CmServer.CM_ID, rb.getCmId());
        // The first Register learns of the second through a login event carrying the second's user
        // id.
        assertEquals(rb.getUserId(), ((Participant) alice.next("login")).id);
        // Only the second Register is listed; after it logs out the list is empty, so a Register
        // does not count itself.
        assertEquals(1, ra.getAllUsers().size());

        OneCall call = dial("8003");
        send(ra, call);
        // The caller's own "calling" event carries the same call id and is flagged outgoing.
        OneCall calling = (OneCall) alice.next("calling");
        assertEquals(call.getCallid(), calling.getCallid());
        assertTrue(calling.isOutgoingCall());
        OneCall incoming = (OneCall) bob.next("incoming");
        assertEquals("Alice", incoming.getCallerName());
        assertEquals("8001", incoming.getCallerUri());
        // The caller's identity arrives as a list of user ids, here the caller Register's own id.
        assertEquals(Collections.singletonList(ra.getUserId()), incoming.getCallerId());
        assertEquals(Boolean.TRUE, incoming.getCall().getMedia().isVideo());

        // The callee answers with the incoming object itself: code 180 makes the caller fire ring,
        // and code 200 in the next send makes it fire answer.
        incoming.setAction("call_resp");
        incoming.setCode(180);
        incoming.setMessage("RINGING");
        send(rb, incoming);
        alice.next("ring");
        incoming.setCode(200);
        send(rb, incoming);
        OneCall answer = (OneCall) alice.next("answer");
        assertEquals(Collections.singletonList(rb.getUserId()), answer.getCalledId());
        assertEquals("Bob", answer.getCalledName());
        // After the answer the caller's Register holds a call under the original id that equals
        // the answered one.
        assertEquals(answer, ra.getCallById(call.getCallid()));

        // p2p signalling of the call, through the app's channel of the "out" and "in" clients
        CallManager.mCurrentCallId = call.getCallid();
        BlockingQueue<String> relayed = new LinkedBlockingQueue<>();
        // The callee listens on an "in" channel and the caller sends on an "out" channel, both
        // over the Registers just connected.
        CmSignalingChannelImpl bobIn = new CmSignalingChannelImpl(rb, "in");
        bobIn.addObserver(new SignalingChannelInterface.SignalingChannelObserver() {
            @Override
            public void onMessage(String peerId, String message) {
                relayed.add(peerId + " " + message);
            }

            @Override
            public void onServerDisconnected() {
            }
        });
        // The connect callbacks are left empty; the test relies on the relayed message instead.
        bobIn.connect(rb.getUserId(), new ActionCallback<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(OwtError error) {
            }
        });
        // The offer goes to the callee's user id, and a failure is queued as text so the assertion
        // below shows it instead of timing out quietly.
        new CmSignalingChannelImpl(ra, "out").sendMessage(rb.getUserId(), "{\"type\":\"offer\"}", new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(OwtError error) {
                relayed.add("failed " + error);
            }
        });
        // The callee's observer gets the sender's user id and the payload unchanged, joined by a
        // space.
        assertEquals(ra.getUserId() + " {\"type\":\"offer\"}", relayed.poll(15, TimeUnit.SECONDS));

        // The caller sends "bye" with the answered call, and both sides then get a hangup for that
        // call id; each side has its own queue, so the order of the two checks says nothing about
        // arrival order.
        answer.setAction("bye");
        send(ra, answer);
        assertEquals(call.getCallid(), ((OneCall) bob.next("hangup")).getCallid());
        assertEquals(call.getCallid(), ((OneCall) alice.next("hangup")).getCallid());

        // Logging out disconnects the callee's own Terminal, and the caller sees a logout carrying
        // the callee's user id.
        rb.logout();
        bob.next("disconnected");
        assertEquals(rb.getUserId(), ((Participant) alice.next("logout")).id);
        assertEquals(0, ra.getAllUsers().size());
        ra.logout();
    }

    @Test
    public void aCallToAnUnknownNumberFailsAndAnUnknownRoomRefusesTheRegister() throws Exception {
        Terminal alice = new Terminal();
        Register ra = register("Alice", "8001", alice);
        // No Register holds number 9999, so the CM answers the call with an error whose code is
        // 404.
        send(ra, dial("9999"));
        assertEquals(404, alice.next("error"));
        ra.logout();

        // The room has no CM attached, so registering fails with 404, the status becomes ERROR,
        // and no user id or CM is set.
        Register lost = new Register(emcu.getUrl(), "Alice", "8001", "no-such-room", alice, alice);
        BlockingQueue<UlinkError> failure = new LinkedBlockingQueue<>();
        lost.register(new FunCallback<ConferenceInfo>() {
            @Override
            public void onSuccess(ConferenceInfo info) {
            }

            @Override
            public void onFailure(UlinkError error) {
                failure.add(error);
            }
        });
        assertEquals(404, failure.poll(15, TimeUnit.SECONDS).errorCode);
        assertEquals(RegisterStatus.ERROR, lost.getStatus());
        assertNull(lost.getUserId());
        assertTrue(!lost.isHasCM());
    }
}
