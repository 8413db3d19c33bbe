/*
 * Runs the meeting client under Robolectric against a local server that is started fresh for each
 * test, with the crypto, system-time and VMS endpoints pointed at it. join() creates a client
 * through MeetingClientManager and records its callbacks in an Events queue. Each test then waits
 * for events by name with next(), which keeps running the main looper while polling. tearDown
 * makes every created client leave before stopping the server.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import api.callback.SimpleMeetingCallback;
import api.model.JoinInfo;
import api.model.ParticipantInfo;
import api.util.StreamUtil;

import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.SpfUtils;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.util.Base64Util;
import com.mideto.base.util.CryptoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import owt.conference.RemoteStream;

import stub.server.StandInServer;

/**
 * MeetingClient as WaitingRoomActivity and SFUMeetingActivity create and join it (VMS conference by
 * number, EMCU room by name, EMCU token, OWT join) against the stand-in server: the mixed "common"
 * stream and a second participant; and the refusals (wrong meeting password, unknown conference number).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class MeetingClientTest {
    private StandInServer server;
    /**
     * Every client join() creates is kept here so tearDown can make each one leave, even when a
     * test fails midway.
     */
    private final List<IMeetingClient> clients = new ArrayList<>();

    /** Records the callbacks a client hands on, as {"name", detail}. */
    private static class Events extends SimpleMeetingCallback {
        /**
         * A blocking queue, so callbacks can be added from any thread while next() polls it.
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        @Override
        public void onJoinSuccess() {
            queue.add(new Object[]{"joined", null});
        }

        @Override
        public void onJoinFailed(int errorCode, String errorMsg) {
            queue.add(new Object[]{"failed", errorCode + " " + errorMsg});
        }

        @Override
        public void onParticipantJoin(ParticipantInfo participantInfo, boolean earlierThanMe) {
            // earlierThanMe splits participants who were already in the room ("present", the
            // client itself included) from those who join later ("arrived").
            queue.add(new Object[]{earlierThanMe ? "present" : "arrived", participantInfo});
        }

        @Override
        public void onStreamAdd(RemoteStream remoteStream) {
            queue.add(new Object[]{"stream", remoteStream});
        }

        /** The detail of the next event of that name, running the main looper (HTTP answers arrive there). */
        Object next(String name) throws InterruptedException {
            // Each wait is capped at 30 seconds, after which next() fails the test with the
            // missing event's name.
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                // Robolectric runs main-looper tasks only when asked, so without this idle() the
                // posted HTTP answers would never be delivered and no event would arrive.
                shadowOf(Looper.getMainLooper()).idle();
                // The 50 ms poll interval means the looper is idled about twenty times a second
                // while waiting.
                Object[] event = queue.poll(50, TimeUnit.MILLISECONDS);
                // Events with other names are dropped, so asking for a later event discards any
                // earlier ones still queued, and tests must ask in arrival order.
                if (event != null && name.equals(event[0])) {
                    return event[1];
                }
            }
            throw new AssertionError("no " + name + " event");
        }
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.Options options = new StandInServer.Options();
        options.broker = false;
        server = StandInServer.start(options);
        // These paths are reset to this test's server before any client is created, so the HTTP
        // calls made during a join go to the server started just above.
        CryptoUtil.resetCryptoServerPath(server.httpBase() + "/ecm/isp/getISP");
        AsyncHttpUtil.resetSysTimeServerPath(server.httpBase() + "/admin/api/v2/auth/getSysTime");
        SpfUtils.putString("sp_vms_host", server.httpBase());
    }

    @After
    public void tearDown() {
        for (IMeetingClient client : clients) {
            // Clients leave while the server is still running, so their connections close against
            // a live peer.
            client.leave();
        }
        server.stop();
    }

    /** What WaitingRoomActivity.joinWaitingRoom does with the ECM's joinconf answer (emcu domain and credentials). */
    private Events join(String terminal, String userId, String name, String confNum, String pin) {
        Events events = new Events();
        IMeetingClient client = MeetingClientManager.createClient(RuntimeEnvironment.getApplication(), true,
                Config.getIceServers());
        clients.add(client);
        client.setCallback(events);
        // The EMCU credentials are joined by a colon and Base64-encoded into the token the join
        // carries.
        String token = Base64Util.encode(("emcu:" + "emcu-secret").getBytes());
        client.join(new JoinInfo(terminal, userId, name, confNum, pin, "isp_default", server.emcu().getUrl(),
                Config.getVmsUrl(), token, false, null));
        return events;
    }

    @Test
    public void joinsByNumberAndSeesTheMixedStreamAndASecondParticipant() throws Exception {
        // The first client gets "joined", then a "present" event for itself, then the room's mixed
        // stream, and next() is asked for them in that order.
        Events alice = join("alice-ANDROID", "u1", "Alice Wang", "100001", "123456");
        alice.next("joined");
        ParticipantInfo self = (ParticipantInfo) alice.next("present");
        assertTrue(self.isSelf());
        assertEquals("alice-ANDROID", self.getTerminalName());
        assertTrue("the room's mixed stream with view common", StreamUtil.isCommonStream((RemoteStream) alice.next("stream")));
        IMeetingClient aliceClient = clients.get(0);
        assertEquals("c1", aliceClient.getConfInfo().getId());
        assertEquals("100001", aliceClient.getConfInfo().getConfNum());

        Events bob = join("bob-ANDROID", "u2", "Bob Li", "100001", "123456");
        bob.next("joined");
        // the list is filled after onJoinSuccess, one participant before each of these
        bob.next("present");
        bob.next("present");
        // The second join reaches the first client as "arrived", carrying the newcomer's name and
        // user id.
        ParticipantInfo arrived = (ParticipantInfo) alice.next("arrived");
        assertEquals("Bob Li", arrived.getUserName());
        assertEquals("u2", arrived.getUserId());
        assertFalse(arrived.isSelf());
        // Both clients now list the same two participants, and the assertion below checks that
        // their own ids differ.
        assertEquals(2, aliceClient.getParticipants().size());
        assertEquals(2, clients.get(1).getParticipants().size());
        assertNotEquals(aliceClient.getMyInfo().getId(), clients.get(1).getMyInfo().getId());
    }

    @Test
    public void aWrongMeetingPasswordOrAnUnknownNumberFailsTheJoin() throws Exception {
        // Pin "000000" is not the meeting's pin, so the join fails and the failure text carries
        // the server's "Wrong password" message.
        String refused = (String) join("alice-ANDROID", "u1", "Alice Wang", "100001", "000000").next("failed");
        assertTrue(refused, refused.contains("Wrong password"));

        String unknown = (String) join("alice-ANDROID", "u1", "Alice Wang", "999999", "123456").next("failed");
        // onJoinFailed is recorded as code, space, message, so the "404 " prefix means error code
        // 404, and the message names the unknown number.
        assertTrue(unknown, unknown.startsWith("404 ") && unknown.contains("999999"));
    }
}
