/*
 * Runs call scenarios against the test server: after a password login in setup, the app's
 * background service and CMServer are started by hand and must register the phone as CONNECTED
 * with a CM before any call is placed. Each test opens screens through open, acts on them with
 * click and tap, and moves the far terminal with console, whose POST answers report the terminal's
 * call state. Assertions poll through until, because call setup, signalling and hangup reach the
 * screens and the server on other threads. Every activity controller and service controller is
 * recorded in a list so tearDown can close them, wait for the CM logout and then stop the server.
 */
package com.alvoria.phone.jobs;

import static com.alvoria.phone.jobs.Screens.settle;
import static com.alvoria.phone.jobs.Screens.started;
import static com.alvoria.phone.jobs.Screens.toast;
import static com.alvoria.phone.jobs.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.StandIn;
import com.alvoria.phone.activity.ConfInfoActivity;
import com.alvoria.phone.activity.MainActivity;
import com.alvoria.phone.activity.ManualJoinActivity;
import com.alvoria.phone.activity.SipCallActivity;
import com.alvoria.phone.activity.SipConferenceActivity;
import com.alvoria.phone.activity.UlinkCallActivity;
import com.alvoria.phone.activity.UserInfoActivity;
import com.alvoria.phone.service.CMServer;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.SpfUtils;
import com.google.gson.JsonObject;
import com.mideto.base.json.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import api.model.User;
import cm.CallManager;
import cm.model.call.RegisterStatus;
import ecm.EcmClient;
import ecm.model.ConfInfo;
import stub.server.StandInServer;

/**
 * The call jobs (jobs.md C25, C32-C34, E3) through the screens CMServer opens, after Alice's login: the
 * background service registers her phone at the ECM and CMServer in the CM room, as the dictionary's
 * connect_cm asks. The other party is a terminal the stand-in server plays, driven through its console
 * (POST /stub/cm/{number}/{answer|reject|hangup|call}), as from the start command.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CallJobsTest {
    /**
     * Started fresh in each setUp and stopped last in tearDown, after the app has logged out of
     * both CM and ECM.
     */
    private StandInServer server;
    private Application app;
    /**
     * Filled only by registered, which builds controllers for the services the app asked to start;
     * tearDown destroys each one.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Every screen opened through open, kept so tearDown can drive each one to destroyed.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInServer.quiet = true;
        // Must come before writeSettings, which needs the port the server was given.
        server = StandIn.start(0, 0, false);
        StandIn.writeSettings(StandIn.serverSettings(server.httpPort()));
        app = RuntimeEnvironment.getApplication();
        StandIn.checkPointed(server.httpPort());
        // Calls need microphone and camera, so both are granted up front; without them the call
        // screens could stop at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Gives the device a fixed ANDROID_ID for the whole test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Only logs in; the service that registers with CM is started later by session or by
        // MainActivity.
        StandIn.logIn("alice", "Alice@123");
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed before services so that nothing still on screen sends to a service
        // that is already gone.
        for (ActivityController<?> c : opened) {
            // Each step runs on its own, so a screen the test already finished (a call that hung
            // up) fails only the steps it is past, and the rest still run.
            for (Runnable step : new Runnable[]{c::pause, c::stop, c::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException e) {
                    // already past that step
                }
            }
        }
        // Destroying the services makes the app leave CM; the wait below needs that to reach the
        // server before it stops.
        for (ServiceController<? extends Service> s : services) {
            s.destroy();
        }
        // Waits until the register status is anything but CONNECTED, so the next test never begins
        // with this one's registration still live.
        until(() -> CallManager.getInstance().getRegisterStatus() != RegisterStatus.CONNECTED ? true : null, "the CM logout");
        EcmClient.instance().logout();
        server.stop();
    }

    // ---- jobs ----------------------------------------------------------------------------------

    /**
     * C33/E3: from Bob's profile a video call rings at his terminal; answered, it connects, the microphone
     * mutes and the camera turns, and Alice hangs up; an audio call she cancels while it rings; a call he
     * refuses ends with the app's word for it.
     */
    @Test
    public void callsFromAProfileRingConnectAndEnd() throws Exception {
        // The profile's call buttons need a CM registration, so session must finish before the
        // profile opens.
        session();
        // The profile is built from the server's record for user u2, so the name on the call
        // screen comes from the server.
        UserInfoActivity profile = open(UserInfoActivity.class, new Intent(app, UserInfoActivity.class).putExtra("User", bob()));
        profile.findViewById(R.id.ll_video_call).performClick();
        // started presumably returns the intent the click launched; the screen only runs once open
        // builds it.
        UlinkCallActivity call = open(UlinkCallActivity.class, started(UlinkCallActivity.class));
        assertEquals("Bob (Android)", text(call, R.id.tv_video_call_user));
        assertEquals("等待对方接听", text(call, R.id.tv_video_calling));
        // Exactly one call is ringing at the server, so the click reached CM and not just the
        // screen.
        assertEquals(1, server.cm().callsUnderWay());
        // Answering returns a state of "answered"; the test then waits for the screen, since the
        // answer reaches the app asynchronously.
        assertEquals("answered", console("8003", "answer").get("state").getAsString());
        until(() -> shown(call, R.id.iv_hangup) ? true : null, "the connected call");
        // The cancel button belongs to the ringing state and must be gone once the call connects.
        assertFalse(shown(call, R.id.btn_video_cancel));
        click(call, R.id.iv_audio);
        // The mute state is read from the button's selected flag, which changes only after the
        // click has been handled.
        until(() -> call.findViewById(R.id.iv_audio).isSelected() ? true : null, "the muted microphone");
        click(call, R.id.iv_video);
        click(call, R.id.iv_hangup);
        // Both conditions are needed: the screen closing alone would not show that the server also
        // dropped the call.
        until(() -> call.isFinishing() && server.cm().callsUnderWay() == 0 ? true : null, "the hangup on both sides");

        profile.findViewById(R.id.ll_audio_call).performClick();
        UlinkCallActivity audio = open(UlinkCallActivity.class, started(UlinkCallActivity.class));
        assertEquals("等待对方接听", text(audio, R.id.tv_audio_calling));
        // Cancelling before the ring reaches the terminal would leave nothing to cancel at the
        // server, so this wait comes first.
        until(() -> server.cm().callsUnderWay() == 1 ? true : null, "the ringing at Bob's");
        click(audio, R.id.btn_audio_cancel);
        until(() -> server.cm().callsUnderWay() == 0 ? true : null, "the cancel at Bob's");
        until(() -> audio.isFinishing() ? true : null, "the call screen closing");

        profile.findViewById(R.id.ll_video_call).performClick();
        UlinkCallActivity refused = open(UlinkCallActivity.class, started(UlinkCallActivity.class));
        // console gives null (a non-200 answer) until the terminal has the ringing call, so reject
        // is retried until it applies.
        until(() -> console("8003", "reject"), "the refusal");
        // The screen must close and also show the refusal toast; either one alone would also fit a
        // cancel.
        until(() -> refused.isFinishing() && "对方已拒绝".equals(toast()) ? true : null, "the refused call");
    }

    /** An incoming call while Alice is on the main screen opens the call screen; she answers, Bob hangs up. */
    @Test
    public void incomingCallOnTheMainScreenIsAnswered() throws Exception {
        // The password login also keeps the ECM's OA addresses; without them the workspace tab logs out.
        SpfUtils.putString("oa_api_server", server.httpBase());
        SpfUtils.putString("oa_server", server.httpBase() + "/oa-web");
        // NormalBoot takes MainActivity down its normal start, which starts the background service
        // that registered then builds.
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("NormalBoot", true));
        // Incoming calls need CMServer registered in the room before the terminal dials.
        registered();
        // The terminal dials 8001 with video; "calling" only confirms the terminal sent the call.
        assertEquals("calling", console("8003", "call?to=8001&video=true").get("state").getAsString());
        UlinkCallActivity call = open(UlinkCallActivity.class, started(UlinkCallActivity.class));
        assertEquals("Bob (Android)", text(call, R.id.tv_video_call_user));
        assertEquals("邀请您进行视频通话", text(call, R.id.tv_video_calling));
        // Accepting is what connects it; the hangup button below appears only in the connected
        // state.
        click(call, R.id.btn_video_accept);
        until(() -> shown(call, R.id.iv_hangup) ? true : null, "the connected call");
        // The hangup starts at the terminal, so the screen has to close from the signal it
        // receives.
        assertEquals("ended", console("8003", "hangup").get("state").getAsString());
        until(() -> call.isFinishing() && "对方已挂断".equals(toast()) ? true : null, "the hangup from Bob");
        // Ending the call closes only the call screen and leaves the main screen running.
        assertFalse(main.isFinishing());
    }

    /**
     * C25/C34: a room's number typed on the join screen is a SIP call the room terminal answers; the keypad
     * sends digits into it; a number nobody has ends with the app's own message.
     */
    @Test
    public void roomNumberFromTheJoinScreenIsASipCall() throws Exception {
        session();
        // register_user is passed as true when this screen opens for a call.
        ManualJoinActivity join = open(ManualJoinActivity.class, new Intent(app, ManualJoinActivity.class).putExtra("register_user", true));
        ((EditText) join.findViewById(R.id.et_meeting_url)).setText("8101");
        join.findViewById(R.id.btn_join).performClick();
        // The join button dials; a number that exists brings up SipCallActivity.
        SipCallActivity call = open(SipCallActivity.class, started(SipCallActivity.class));
        until(() -> shown(call, R.id.iv_hangup2) ? true : null, "the connected SIP call");
        // The name shown is taken from the room terminal that answered, not from what was typed.
        assertEquals("会议室 101", text(call, R.id.tv_username));
        click(call, R.id.iv_numpad2);
        // The keypad is the newest dialog shown after the numpad tap.
        Dialog keypad = until(() -> ShadowDialog.getLatestDialog(), "the keypad");
        for (String key : new String[]{"1", "2", "#"}) {
            // tap searches the whole dialog tree for the shown key text, so each key press is
            // matched by its label.
            tap(keypad.getWindow().getDecorView(), key);
        }
        // The terminal keeps the digits in order, so "12#" shows all three arrived in sequence.
        until(() -> "12#".equals(server.cm().dtmf("8101")) ? true : null, "the digits at the room terminal");
        // The keypad is closed first so the hangup click reaches the call screen and not the
        // dialog.
        keypad.findViewById(R.id.iv_dtmf_close).performClick();
        click(call, R.id.iv_hangup2);
        until(() -> call.isFinishing() && server.cm().callsUnderWay() == 0 ? true : null, "the hangup");

        ((EditText) join.findViewById(R.id.et_meeting_url)).setText("999999");
        join.findViewById(R.id.btn_join).performClick();
        until(() -> "会议号码不存在".equals(toast()) ? true : null, "the unknown number's message");
        // An unknown number only shows a toast; no screen is started for it.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** C25/C32: "join" on a CMS meeting's details dials its number; CMServer opens the SIP conference. */
    @Test
    public void cmsMeetingFromItsDetailsIsASipConference() throws Exception {
        session();
        // The conference record is converted through its server JSON into the type
        // ConfInfoActivity takes as an extra.
        ConfInfo conf = JsonUtils.fromJson(server.state().conferences.get("c4").toString(), ConfInfo.class);
        ConfInfoActivity info = open(ConfInfoActivity.class, new Intent(app, ConfInfoActivity.class).putExtra("ConfInfo", conf)
                .putExtra("ulink_confid", "c4").putExtra("ulink_meeting_number", "200001").putExtra("ulink_meeting_passowrd", ""));
        click(info, R.id.btn_join_meeting);
        // CMServer opens the conference screen; its intent carries the conference as
        // sip_conf_info, checked before the screen is built.
        Intent started = started(SipConferenceActivity.class);
        assertEquals("c4", ((ConfInfo) started.getParcelableExtra("sip_conf_info")).getId());
        SipConferenceActivity sip = open(SipConferenceActivity.class, started);
        assertEquals("200001", text(sip, R.id.tv_meeting_id));
        // The numpad only takes clicks once the conference call is up, so this wait stands for the
        // join.
        until(() -> sip.findViewById(R.id.ll_numpad).isClickable() ? true : null, "the joined conference");
        click(sip, R.id.ll_numpad);
        Dialog keypad = until(() -> ShadowDialog.getLatestDialog(), "the keypad");
        tap(keypad.getWindow().getDecorView(), "9");
        until(() -> "9".equals(server.cm().dtmf("200001")) ? true : null, "the digit in the conference call");
        keypad.findViewById(R.id.iv_dtmf_close).performClick();
        click(sip, R.id.tv_leave);
        // Polls until the newest dialog is no longer the keypad, so the leave prompt is not
        // confused with the dialog that just closed.
        Dialog leave = until(() -> ShadowDialog.getLatestDialog() != keypad ? ShadowDialog.getLatestDialog() : null, "the leave prompt");
        leave.findViewById(R.id.tv_dialog_yes).performClick();
        // Leaving must also end the SIP call at the server, not only close the screen.
        until(() -> sip.isFinishing() && server.cm().callsUnderWay() == 0 ? true : null, "the conference left and its call ended");
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The background service as MainActivity starts it, and CMServer as it starts that. */
    private void session() throws Exception {
        // Terminal name and credentials are read from what the login stored, as MainActivity
        // passes them.
        Intent start = new Intent(app, MeetingService.class).putExtra("TerminalName", SpfUtils.getString("sp_ecm_terminal_name", ""))
                .putExtra("AuthUser", SpfUtils.getString("sp_auth_user", "")).putExtra("AuthPwd", SpfUtils.getString("sp_auth_pwd", ""));
        // Under Robolectric this only records the request; registered then builds and runs the
        // service.
        app.startService(start);
        registered();
    }

    /** Runs the services the app starts until CMServer registered Alice's phone in the CM room. */
    private void registered() throws Exception {
        until(() -> {
            Intent i;
            // Pending starts are drained on every poll, because MeetingService starts CMServer
            // later and that request appears only on a later pass.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                // Any other service start is dropped without being run.
                if (MeetingService.class.getName().equals(i.getComponent().getClassName()) || CMServer.class.getName().equals(i.getComponent().getClassName())) {
                    // startCommand(0, 1) runs onStartCommand with no flags and start id 1, after
                    // create.
                    services.add(MeetingService.class.getName().equals(i.getComponent().getClassName())
                            ? Robolectric.buildService(MeetingService.class, i).create().startCommand(0, 1)
                            : Robolectric.buildService(CMServer.class, i).create().startCommand(0, 1));
                }
            }
            // CONNECTED alone does not end the wait; the registration must also report a CM before
            // calls can go through it.
            return CallManager.getInstance().getRegisterStatus() == RegisterStatus.CONNECTED
                    && CallManager.getInstance().getRegister().isHasCM() ? true : null;
        }, "CMServer registered in the CM room");
    }

    private User bob() {
        // The User goes through the server's userView of u2, so it has the fields a profile screen
        // receives.
        return JsonUtils.fromJson(server.state().userView(server.state().users.get("u2")).toString(), User.class);
    }

    /** What the terminal the stand-in plays does (POST /stub/cm/{number}/{action}); null when it had no such call. */
    private JsonObject console(String number, String action) {
        try {
            // number and action go into the path as given; an action such as
            // "call?to=8001&video=true" carries its own query.
            HttpURLConnection c = (HttpURLConnection) new URL(server.httpBase() + "/stub/cm/" + number + "/" + action).openConnection();
            c.setRequestMethod("POST");
            // A non-200 answer comes back as null and is not a failure, which lets until retry an
            // action the terminal is not ready for.
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return JsonUtils.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            }
        } catch (IOException e) {
            // A network failure ends the test with this message instead of being treated as "not
            // yet".
            throw new AssertionError("the stand-in console did not answer", e);
        }
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume with the intent it was
        // given.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        // Lets the work the screen queued while starting run before the test reads its views.
        settle();
        return c.get();
    }

    /** Taps a view the screen shows. */
    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // A click on a hidden view would still run its listener, so this assert keeps the test to
        // what a user could tap.
        assertTrue(a.getResources().getResourceEntryName(id) + " is not shown", v.isShown());
        v.performClick();
        settle();
    }

    /** Taps the shown text in a view tree. */
    private static void tap(View root, String text) {
        // Matching is exact text equality, and only shown TextViews count.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            // The search does not stop here: sibling branches are still searched, so every shown
            // view with the same text is clicked.
            root.performClick();
            settle();
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                tap(((android.view.ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private static boolean shown(Activity a, int id) {
        // isShown is false when the view or any parent is hidden or not attached.
        return a.findViewById(id).isShown();
    }

    private static String text(Activity a, int id) {
        // Fails with a ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
