/*
 * Runs the EcmClient singleton end to end against a local server started for each test with its
 * broker option off. setUp points CryptoUtil and the server-time lookup at that server and
 * registers an Events listener. tearDown logs out and removes the listener, so neither state nor
 * listener carries into the next test. Listener callbacks are queued as they arrive, and each test
 * waits for the next event of a given name. So the steps run in order: login, then opening the
 * socket channel with the login's domain and token, then subscription, calls and logout.
 */
package ecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import api.callback.SignalingListenerImpl;

import com.google.gson.JsonObject;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.util.CryptoUtil;

import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.LoginResponse;
import ecm.model.SubscribeMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.server.StandInServer;

/**
 * EcmClient against the stand-in server: login, the socket channel opened as MeetingService opens it,
 * a conference subscription and its subscribe-message, makecall, logout; and the refusals (wrong
 * password, socket token not issued).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EcmClientTest {
    private static final String TERMINAL = "alice-ANDROID";
    private StandInServer server;
    private final Events events = new Events();

    /** Records what EcmClient hands its listeners, as "name" or "name:detail". */
    private static class Events extends SignalingListenerImpl {
        /**
         * A blocking queue because callbacks may come from threads other than the test's; each
         * entry is {name, detail}.
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        @Override
        public void onLoginResult(LoginResponse response) {
            queue.add(new Object[]{"login", response});
        }

        @Override
        public void onConnectSuccess() {
            queue.add(new Object[]{"connected", null});
        }

        @Override
        public void onConnectFailed(String reason) {
            queue.add(new Object[]{"failed", reason});
        }

        @Override
        public void onDisconnected() {
            queue.add(new Object[]{"disconnected", null});
        }

        @Override
        public void onSubscribeMessage(SubscribeMessage message) {
            queue.add(new Object[]{"subscribe", message});
        }

        @Override
        public void onCallMessage(CallMessage message) {
            queue.add(new Object[]{"call", message});
        }

        /** The detail of the next event of that name; other events before it are skipped. */
        Object next(String name) throws InterruptedException {
            // Waits up to 30 s overall in 100 ms polls; events of other names taken meanwhile are
            // dropped, so a later next for them will not find them.
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                Object[] event = queue.poll(100, TimeUnit.MILLISECONDS);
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
        CryptoUtil.resetCryptoServerPath(server.httpBase() + "/ecm/isp/getISP");
        AsyncHttpUtil.resetSysTimeServerPath(server.httpBase() + "/admin/api/v2/auth/getSysTime");
        EcmClient.instance().addSignalingObserver(events);
    }

    @After
    public void tearDown() {
        // Runs even when a test never logged in or connected.
        EcmClient.instance().logout();
        EcmClient.instance().removeObserver(events);
        server.stop();
    }

    private LoginResponse login(String password) throws InterruptedException {
        EcmClient.instance().login(server.httpBase(), TERMINAL, "alice", password, "", 100);
        return (LoginResponse) events.next("login");
    }

    /** What MeetingService.onLoginResult does with an accepted login. */
    private void openChannel(LoginResponse response, String token) {
        // The socket goes to the domain from the login answer, which the first test checks equals
        // the server's socket base.
        EcmSignalingChannel socket = new EcmSignalingChannel(response.getEcmInfo().getDomain());
        socket.setTerminalName(response.getTerminalInfo().getTerminalName());
        socket.setAutUser("alice");
        // The channel always gets Alice@123 encrypted with the served key, whatever password login
        // used. initSocket comes before connect, and the token is passed separately so a test can
        // offer one the server never issued.
        socket.setAuthPwd(CryptoUtil.encrypt("Alice@123"));
        socket.setIspName(response.getTerminalInfo().getIspName());
        EcmClient.instance().initSocket(socket);
        EcmClient.instance().connect(token, null);
    }

    @Test
    public void logsInReceivesASubscribeMessageAndJoinsAConference() throws Exception {
        LoginResponse response = login("Alice@123");
        assertEquals("100", response.getResult());
        assertEquals(TERMINAL, response.getTerminalInfo().getTerminalName());
        assertEquals(server.socketBase(), response.getEcmInfo().getDomain());

        openChannel(response, response.getToken());
        events.next("connected");
        assertTrue(EcmClient.instance().isConnected());

        EcmClient.instance().addConfSubscribe("c1");
        // The ECM answers a subscription with the conference as it is (booked, status 0).
        assertEquals(0, ((ConfInfo) ((SubscribeMessage) events.next("subscribe")).getInfo()).getStatus());
        // deepCopy leaves the server's own record of c1 untouched, so the push differs from it
        // only in status 1.
        JsonObject info = server.state().conferences.get("c1").deepCopy();
        info.addProperty("status", 1);
        long end = System.currentTimeMillis() + 30000;
        // publish is retried every 100 ms, for up to 30 s, while it returns 0.
        while (server.channel().publish("conf", "c1", info) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        SubscribeMessage message = (SubscribeMessage) events.next("subscribe");
        assertEquals("conf", message.getType());
        ConfInfo conf = (ConfInfo) message.getInfo();
        assertEquals("c1", conf.getId());
        assertEquals("100001", conf.getConfNum());
        assertEquals(1, conf.getStatus());
        end = System.currentTimeMillis() + 30000;
        // The server keeps each push in its unacked list until the channel acks it, so the test
        // polls for up to 30 s before asserting.
        while (unacked(message.getId()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse("the channel acks each subscribe-message", unacked(message.getId()));

        // Conference password 000000 is refused with msgCode 201; 123456 is accepted with 200, the
        // joinconf operator and the emcu details, whose password arrives encrypted with the served
        // key.
        EcmClient.instance().makecall("8001", "Alice (Android)", "c1", "000000");
        CallMessage refused = (CallMessage) events.next("call");
        assertEquals("201", refused.getMsgCode());

        EcmClient.instance().makecall("8001", "Alice (Android)", "c1", "123456");
        CallMessage joined = (CallMessage) events.next("call");
        assertEquals("200", joined.getMsgCode());
        assertEquals("joinconf", joined.getOperator());
        assertEquals("c1", joined.getConfId());
        assertEquals("100001", joined.getConfInfo().getConfNum());
        assertNotNull(joined.getEmcu().getDomain());
        assertEquals("emcu-secret", CryptoUtil.decrypt(joined.getEmcu().getPassword()));

        EcmClient.instance().logout();
        // Logout is reported through onDisconnected.
        events.next("disconnected");
        assertTrue(EcmClient.instance().isDisconnected());
    }

    private boolean unacked(String id) {
        // True while the server still lists a push with this id among the unacked ones.
        for (JsonObject pushed : server.channel().unacked()) {
            if (id.equals(pushed.get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aWrongPasswordIsRefusedAtLogin() throws Exception {
        LoginResponse response = login("not-her-password");
        // Result 103 refuses the login, and the client stays unconnected.
        assertEquals("103", response.getResult());
        assertFalse(EcmClient.instance().isConnected());
    }

    @Test
    public void aSocketTokenTheEcmDidNotIssueIsRefused() throws Exception {
        LoginResponse response = login("Alice@123");
        assertEquals("100", response.getResult());
        openChannel(response, "not-the-token");
        // A token the server did not issue ends in onConnectFailed instead of connected.
        assertNotNull(events.next("failed"));
        assertFalse(EcmClient.instance().isConnected());
    }

    @Test
    public void anUnreachableEcmIsAConnectFailure() throws Exception {
        // Port 1 on the loopback is expected to refuse the connection; the failure is reported
        // through onConnectFailed and leaves the client disconnected.
        EcmClient.instance().login("http://127.0.0.1:1", TERMINAL, "alice", "Alice@123", "", 100);
        assertNotNull(events.next("failed"));
        assertTrue(EcmClient.instance().isDisconnected());
    }
}
