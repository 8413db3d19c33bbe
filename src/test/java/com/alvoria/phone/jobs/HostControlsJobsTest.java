package com.alvoria.phone.jobs;

import static com.alvoria.phone.jobs.Screens.find;
import static com.alvoria.phone.jobs.Screens.settle;
import static com.alvoria.phone.jobs.Screens.step;
import static com.alvoria.phone.jobs.Screens.started;
import static com.alvoria.phone.jobs.Screens.texts;
import static com.alvoria.phone.jobs.Screens.toast;
import static com.alvoria.phone.jobs.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.R;
import com.alvoria.phone.StandIn;
import com.alvoria.phone.activity.ConfInfoActivity;
import com.alvoria.phone.activity.ContainerActivity;
import com.alvoria.phone.activity.ConferenceActivity;
import com.alvoria.phone.activity.SFUMeetingActivity;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.PasswordLoginReq;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.UserUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.util.Base64Util;
import com.mideto.base.util.CryptoUtil;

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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import api.IMeetingClient;
import api.MeetingClientManager;
import api.SFUClient;
import api.callback.SimpleMeetingCallback;
import api.model.JoinInfo;
import api.model.ParticipantInfo;
import api.model.PublishSettings;
import api.model.Result;
import api.model.UserLoginRes;
import api.view.VideoLayout;
import cm.listener.FunCallback;
import cm.model.UlinkError;
import ecm.EcmClient;
import ecm.model.ConfInfo;
import okhttp3.Response;
import owt.base.MediaConstraints;
import owt.conference.ConferenceInfo;
import stub.server.StandInServer;

/**
 * The host's in-meeting jobs (jobs.md C18, C19, C21, C28 and leaving) on the MCU and SFU meeting screens as
 * ConfInfoActivity opens them after the app's join, against the stand-in server, with Bob on a second client
 * of the same room: Alice taps the views a user taps, Bob's client tells what reached him.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35, qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HostControlsJobsTest {
    private StandInServer server;
    private Application app;
    private ServiceController<MeetingService> service;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final List<Bob> bobs = new ArrayList<>();
    /** Exceptions no thread caught (the app's crash handler would end the process on them). */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() throws Exception {
        StandInServer.quiet = true;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        server = StandIn.start(0, 0, false);
        StandIn.writeSettings(StandIn.serverSettings(server.httpPort()));
        app = RuntimeEnvironment.getApplication();
        StandIn.checkPointed(server.httpPort());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device answers its ANDROID_ID (the app names its links by it), as AppHost's does.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
    }

    @After
    public void tearDown() {
        step(crashes, Screens::settle); // what the screens were sent so far, while they are up
        EcmClient.instance().logout();
        for (Bob b : bobs) {
            step(crashes, b.client::leave);
        }
        // What reaches the screens from here on (Bob leaving, the room's last words) may land on screens
        // already gone, as when a device closes them: only what failed while they were up counts.
        List<Throwable> failed = new ArrayList<>(crashes);
        for (ActivityController<?> c : opened) {
            step(crashes, () -> c.pause().stop());
            step(crashes, c::destroy);
        }
        if (service != null) {
            step(crashes, service::destroy);
        }
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        for (Throwable t : failed) {
            t.printStackTrace();
        }
        assertTrue("uncaught exceptions: " + failed, failed.isEmpty());
    }


    // ---- C19 on the MCU screen ------------------------------------------------------------------

    /** C19: the invite menu copies the meeting's link, its invitation text and its QR code picture. */
    @Test
    public void invitesByLinkTextAndQrCode() throws Exception {
        // As on a device, the public folders (Documents, where the picture is saved) sit in the external storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        Activity meeting = mcu();
        meeting.findViewById(R.id.ll_participants).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        tap(meeting, "邀请");
        tap(meeting, "复制会议链接");
        assertEquals(server.httpBase() + "/join?confId=c2", clip.getPrimaryClip().getItemAt(0).getText().toString());
        tap(meeting, "邀请");
        tap(meeting, "复制邀请信息");
        String text = until(() -> clip.getPrimaryClip().getItemAt(0).getText() == null ? null
                : clip.getPrimaryClip().getItemAt(0).getText().toString(), "the invitation text");
        assertTrue(text, text.contains("项目评审会") && text.contains("100002") && text.contains("/join?confId=c2"));
        tap(meeting, "邀请");
        tap(meeting, "复制会议二维码");
        android.net.Uri picture = until(() -> clip.getPrimaryClip().getItemAt(0).getUri(), "the QR code picture");
        // A content link the app that pastes it can read.
        assertEquals(picture.toString(), "content", picture.getScheme());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(picture)) {
            assertTrue(in.read() >= 0);
        }
    }

    /** C19: mute all and unmute all reach Bob; so does muting him alone. */
    @Test
    public void hostMutesEveryoneAndOne() throws Exception {
        Activity meeting = mcu();
        Bob bob = new Bob("100002", false);
        mutesEveryoneThenBob(meeting, bob);
    }

    /** C19: with roll call on (the role's conf:CallTheRoll), the host lowers Bob's hand, puts him in the main view and calls him. */
    @Test
    public void hostLowersAHandSetsTheMainViewAndCallsTheRoll() throws Exception {
        SpfUtils.putBoolean("conf:CallTheRoll", true); // as MainActivity keeps the role's menu switches
        Activity meeting = mcu();
        Bob bob = new Bob("100002", false);
        participants(meeting, bob);
        assertEquals(0, asBob("/admin/api/v2/control/c2/setHander", "{\"handerUuid\":\"bob-ANDROID\",\"active\":true}"));
        until(() -> bob.hands().contains("bob-ANDROID") ? true : null, "Bob's hand up, as his client has it");
        until(() -> row(meeting, "Bob Li").findViewById(R.id.iv_hands).isShown() ? true : null, "Bob's raised hand on Alice's list");
        more(meeting, "Bob Li");
        tap(meeting, "放下举手");
        until(() -> bob.hands().isEmpty() ? true : null, "Bob's hand down");
        more(meeting, "Bob Li");
        tap(meeting, "设为主画面");
        bob.sees("speaker Bob Li");
        more(meeting, "Bob Li");
        tap(meeting, "点名");
        until(() -> bob.client.getMyInfo().getId().equals(bob.conf().getCallTheRolledPid()) ? true : null, "Bob called");
        until(() -> row(meeting, "Bob Li").findViewById(R.id.iv_call_the_roll).isShown() ? true : null, "the roll call on Alice's list");
    }

    /** C19 and C28: the host makes Bob host, raises her hand (he sees it) and takes the host back, which lowers it. */
    @Test
    public void hostHandsOverRaisesHerHandAndTakesTheHostBack() throws Exception {
        Activity meeting = mcu();
        Bob bob = new Bob("100002", false);
        participants(meeting, bob);
        handsOverToBob(meeting, bob);
        menu(meeting, "举手");
        until(() -> bob.hands().contains("alice-ANDROID") ? true : null, "Alice's hand up, as Bob's client has it");
        menu(meeting, "收回主持人");
        bob.sees("host Alice Wang");
        until(() -> bob.hands().isEmpty() ? true : null, "Alice's hand down again");
    }

    /** C19: the host removes Bob: his client is sent away and her list keeps her alone. */
    @Test
    public void hostRemovesAParticipant() throws Exception {
        Activity meeting = mcu();
        Bob bob = new Bob("100002", false);
        participants(meeting, bob);
        removesBob(meeting, bob);
        assertEquals(null, participant("100002", "bob-ANDROID"));
    }

    /** C19: people picked in the organisation tree are added to the meeting; Bob's client hears it. */
    @Test
    public void hostAddsParticipantsFromThePicker() throws Exception {
        Activity meeting = mcu();
        Bob bob = new Bob("100002", false);
        participants(meeting, bob);
        meeting.findViewById(R.id.iv_add_participants).performClick();
        ContainerActivity picker = open(ContainerActivity.class, started(ContainerActivity.class));
        Fragment selector = picker.getSupportFragmentManager().getFragments().get(0);
        tap(picker, "市场部");
        tap(picker, "Carol Zhang");
        selector.getView().findViewById(R.id.btn_ok).performClick();
        settle();
        assertTrue(picker.isFinishing());
        shadowOf(meeting).receiveResult(shadowOf(meeting).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        until(() -> "添加成功".equals(toast()) ? true : null, "the participant added");
        until(() -> bob.conf().getParticipants().stream().anyMatch(p -> "u3".equals(p.getPtId())) ? true : null,
                "Carol among the meeting's participants, as Bob's client has them");
    }

    // ---- C18, C21, C28 and leaving on the MCU screen ----------------------------------------------

    /**
     * C18: the host opens the waiting room from 更多; Bob, waiting, is listed on its tab; she moves him in,
     * back to the waiting room, all in, back again and out; a second wait ends with all out, and then the
     * waiting room closes (not before: someone still waits).
     */
    @Test
    public void hostRunsTheWaitingRoom() throws Exception {
        Activity meeting = mcu();
        JsonObject c2 = server.state().conferences.get("c2");
        menu(meeting, "开启等候室");
        until(() -> c2.has("joinWaitingRoom") && c2.get("joinWaitingRoom").getAsBoolean() ? true : null, "the waiting room open");
        Bob bob = new Bob("100002", true);
        participants(meeting, bob);
        assertEquals("等候室(1)", ((TabLayout) meeting.findViewById(R.id.tl_room)).getTabAt(1).getText().toString());
        tab(meeting, 1, "等候室(1)");
        inRow(meeting, "Bob Li", R.id.tv_move_in);
        tap(meeting, "确认");
        bob.sees("waiting false");
        tab(meeting, 0, "参会者(2)");
        more(meeting, "Bob Li");
        tap(meeting, "移至等候室");
        tap(meeting, "确认");
        bob.sees("waiting true");
        tab(meeting, 1, "等候室(1)");
        tap(meeting, "全部移入会议");
        tap(meeting, "确认");
        until(() -> bob.seen.lastIndexOf("waiting false") > bob.seen.indexOf("waiting true") ? true : null, "Bob in again");
        tab(meeting, 0, "参会者(2)");
        more(meeting, "Bob Li");
        tap(meeting, "移至等候室");
        tap(meeting, "确认");
        tab(meeting, 1, "等候室(1)");
        inRow(meeting, "Bob Li", R.id.tv_move_out);
        tap(meeting, "确认");
        bob.sees("left");

        Bob again = new Bob("100002", true);
        until(() -> again.client.isConnected() ? true : null, "Bob waiting again");
        back(meeting);
        menu(meeting, "关闭等候室");
        until(() -> "请先移除等候室中参会人".equals(toast()) ? true : null, "the close refused");
        meeting.findViewById(R.id.ll_participants).performClick();
        tab(meeting, 1, "等候室(1)");
        tap(meeting, "全部移出");
        tap(meeting, "确认");
        again.sees("left");
        back(meeting);
        menu(meeting, "关闭等候室");
        until(() -> c2.get("joinWaitingRoom").getAsBoolean() ? null : true, "the waiting room closed");
    }

    /** C21: the host disables chat for everyone and enables it again; Bob's client follows. */
    @Test
    public void hostDisablesAndEnablesChat() throws Exception {
        Activity meeting = mcu();
        Bob bob = new Bob("100002", false);
        until(() -> bob.client.isConnected() ? true : null, "Bob in the meeting");
        menu(meeting, "禁止聊天");
        bob.sees("chat false");
        menu(meeting, "允许聊天");
        bob.sees("chat true");
    }

    /** C28: Alice renames herself (the EMCU keeps the name, Bob is told) and hides and shows her camera's preview. */
    @Test
    public void renamesHerselfAndTogglesThePreview() throws Exception {
        ConferenceActivity meeting = mcu();
        Bob bob = new Bob("100002", false);
        until(() -> bob.client.isConnected() ? true : null, "Bob in the meeting");
        menu(meeting, "改名");
        ((EditText) front(meeting).findViewById(R.id.et_name)).setText("Alice W");
        tap(meeting, "完成");
        bob.sees("name Alice W");
        assertTrue(String.valueOf(participant("100002", "alice-ANDROID").get("user")).contains("\"name\":\"Alice W\""));

        meeting.findViewById(R.id.ll_cam_switch).performClick();
        View preview = meeting.findViewById(R.id.small_renderer);
        until(() -> preview.isShown() ? true : null, "her camera's preview");
        menu(meeting, "隐藏本地画面");
        until(() -> preview.isShown() ? null : true, "the preview hidden");
        menu(meeting, "显示本地画面");
        until(() -> preview.isShown() ? true : null, "the preview shown again");
    }

    /** Leaving ends the meeting screen and takes Alice and her stream out of the room; then she ends the meeting (its details' 结束会议) for Bob. */
    @Test
    public void leavesAndEndsTheMeetingForBob() throws Exception {
        Activity meeting = mcu();
        Bob bob = new Bob("100002", false);
        String alice = String.valueOf(participant("100002", "alice-ANDROID").get("id"));
        until(() -> bob.streams().contains(alice) ? true : null, "Alice's stream, as Bob's client has it");
        leaves(meeting, "100002", bob, alice);
        ConfInfoActivity info = details("c2");
        info.findViewById(R.id.base_nav_right).performClick();
        tap(info, "结束会议");
        bob.sees("left");
        assertEquals(10, server.state().conferences.get("c2").get("status").getAsInt());
    }

    // ---- the SFU screen (its own calls; C18's waiting room is the MCU screen's) ----------------------

    /** C19 on the SFU screen: mute all, unmute all and muting Bob alone reach him; then she removes him. */
    @Test
    public void sfuHostMutesAndRemoves() throws Exception {
        Activity meeting = sfu();
        Bob bob = new Bob("100004", false);
        mutesEveryoneThenBob(meeting, bob);
        removesBob(meeting, bob);
    }

    /** C21 and C28 on the SFU screen: chat off and on, her new name, and the host she gave Bob taken back. */
    @Test
    public void sfuHostSwitchesChatRenamesHerselfAndTakesTheHostBack() throws Exception {
        Activity meeting = sfu();
        Bob bob = new Bob("100004", false);
        participants(meeting, bob);
        handsOverToBob(meeting, bob);
        menu(meeting, "收回主持人");
        bob.sees("host Alice Wang");
        menu(meeting, "禁止聊天");
        bob.sees("chat false");
        menu(meeting, "允许聊天");
        bob.sees("chat true");
        menu(meeting, "改名");
        ((EditText) front(meeting).findViewById(R.id.et_name)).setText("Alice W");
        tap(meeting, "确定");
        bob.sees("name Alice W");
        assertTrue(String.valueOf(participant("100004", "alice-ANDROID").get("user")).contains("\"name\":\"Alice W\""));
    }

    /** C28 and leaving on the SFU screen: the preview hidden and shown, then 离开 ends the screen; Bob loses her stream. */
    @Test
    public void sfuTogglesThePreviewAndLeaves() throws Exception {
        Activity meeting = sfu();
        Bob bob = new Bob("100004", false);
        String alice = String.valueOf(participant("100004", "alice-ANDROID").get("id"));
        until(() -> bob.streams().contains(alice) ? true : null, "Alice's stream, as Bob's client has it");
        IMeetingClient client = MeetingClientManager.getClient();
        boolean shown = client.isLocalViewShow();
        menu(meeting, shown ? "隐藏本地画面" : "显示本地画面");
        until(() -> client.isLocalViewShow() != shown ? true : null, "the preview switched");
        menu(meeting, shown ? "显示本地画面" : "隐藏本地画面");
        until(() -> client.isLocalViewShow() == shown ? true : null, "the preview switched back");
        leaves(meeting, "100004", bob, alice);
    }

    // ---- the session, the screens and Bob --------------------------------------------------------

    /** Mute all and unmute all reach Bob (Alice sees him first); then she mutes him alone. */
    private void mutesEveryoneThenBob(Activity meeting, Bob bob) throws Exception {
        participants(meeting, bob);
        tap(meeting, "全部静音");
        bob.sees("mute AUDIO true");
        tap(meeting, "全部解除静音");
        bob.sees("mute AUDIO false");
        bob.seen.clear();
        more(meeting, "Bob Li");
        tap(meeting, "静音");
        bob.sees("mute AUDIO true");
    }

    /** Alice makes Bob host from his row's menu; his client hears it. */
    private void handsOverToBob(Activity meeting, Bob bob) throws Exception {
        more(meeting, "Bob Li");
        tap(meeting, "设为主持人");
        tap(meeting, "确定");
        bob.sees("host Bob Li");
        back(meeting);
    }

    /** Alice removes Bob from his row's menu: his client is sent away and her list drops him. */
    private void removesBob(Activity meeting, Bob bob) throws Exception {
        more(meeting, "Bob Li");
        tap(meeting, "移出会议");
        bob.sees("left");
        until(() -> row(meeting, "Bob Li") == null ? true : null, "Bob off Alice's list");
    }

    /** Alice leaves (离开, 确定): the screen ends, and the room and Bob's client lose her and her stream. */
    private void leaves(Activity meeting, String room, Bob bob, String alice) throws Exception {
        tap(meeting, "离开");
        tap(meeting, "确定");
        until(() -> meeting.isFinishing() ? true : null, "the meeting screen ended");
        until(() -> participant(room, "alice-ANDROID") == null ? true : null, "Alice out of the room");
        until(() -> bob.streams().contains(alice) ? null : true, "Alice's stream gone from Bob's client");
    }


    /** Alice's MCU meeting 项目评审会 as ConfInfoActivity opens it, once she is in its room. */
    private ConferenceActivity mcu() throws Exception {
        session();
        ConferenceActivity meeting = open(ConferenceActivity.class, joinFromInfo("c2", ConferenceActivity.class));
        until(() -> participant("100002", "alice-ANDROID"), "Alice in the MCU room");
        hosting(meeting, true);
        return meeting;
    }

    /** Alice's SFU meeting 设计讨论会 as ConfInfoActivity opens it, once she is in its room. */
    private SFUMeetingActivity sfu() throws Exception {
        session();
        SFUMeetingActivity meeting = open(SFUMeetingActivity.class, joinFromInfo("c5", SFUMeetingActivity.class));
        until(() -> participant("100004", "alice-ANDROID"), "Alice in the SFU room");
        hosting(meeting, true);
        return meeting;
    }

    /** Waits until the meeting screen has taken the room's word on whether she hosts (its 更多 menu follows it). */
    private static void hosting(Activity meeting, boolean host) throws Exception {
        String field = meeting instanceof ConferenceActivity ? "imHost" : "amIHost";
        until(() -> ReflectionHelpers.getField(meeting, field).equals(host) ? true : null, "the screen knowing she hosts: " + host);
    }

    /** Alice logs in as the password screen does, and MeetingService registers her phone at the ECM. */
    private void session() throws Exception {
        String encrypted = CryptoUtil.encrypt("Alice@123");
        UserUtil.saveUserInfo(login("alice", encrypted), encrypted);
        shadowOf(app).clearNextStartedActivities();
        Intent start = new Intent(app, MeetingService.class).putExtra("TerminalName", SpfUtils.getString("sp_ecm_terminal_name", ""))
                .putExtra("AuthUser", SpfUtils.getString("sp_auth_user", "")).putExtra("AuthPwd", SpfUtils.getString("sp_auth_pwd", ""));
        service = Robolectric.buildService(MeetingService.class, start).create().startCommand(0, 1);
        until(() -> EcmClient.instance().isConnected() ? true : null, "the ECM connection");
    }

    private static Result<UserLoginRes> login(String name, String encryptedPassword) throws Exception {
        PasswordLoginReq req = new PasswordLoginReq(name, encryptedPassword, CryptoUtil.encrypt(String.valueOf(System.currentTimeMillis())));
        Result<UserLoginRes> result;
        try (Response r = AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/auth/login").reqObj(req)
                .requestInterceptor(new GsonRequestInterceptor()).build().request()) {
            result = JsonUtils.fromJson(r.body().string(), new TypeToken<Result<UserLoginRes>>() { }.getType());
        }
        assertEquals(Integer.valueOf(0), result.getCode());
        return result;
    }

    /** A VMS call Bob's app makes with his login; its answer's code. */
    private static int asBob(String path, String body) throws Exception {
        String token = login("bob", CryptoUtil.encrypt("Bob@1234")).getData().getAcessToken();
        try (Response r = AsyncHttpUtil.postJson().url(Config.getVmsUrl() + path).addHeaderParam("Authorization", token)
                .reqObj(body).build().request()) {
            return JsonUtils.fromJson(r.body().string(), JsonObject.class).get("code").getAsInt();
        }
    }

    /** The Back key on the meeting screen (it closes the open panel first). */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** ConfInfoActivity opened as the meeting list opens it; "join" leads to the given screen. */
    private Intent joinFromInfo(String confId, Class<? extends Activity> next) throws Exception {
        details(confId).findViewById(R.id.btn_join_meeting).performClick();
        return started(next);
    }

    /** The meeting's details, as the meeting list opens them. */
    private ConfInfoActivity details(String confId) {
        ConfInfo conf = JsonUtils.fromJson(server.state().conferences.get(confId).toString(), ConfInfo.class);
        return open(ConfInfoActivity.class, new Intent(app, ConfInfoActivity.class).putExtra("ConfInfo", conf)
                .putExtra("ulink_confid", confId).putExtra("ulink_meeting_number", conf.getConfNum())
                .putExtra("ulink_meeting_passowrd", conf.getPin()));
    }

    /**
     * Bob's phone in the room: a second client (not the app's shared one) that publishes his camera and
     * microphone unless he waits; what it is told is kept as lines. Like his app, he follows the host's
     * waiting-room moves.
     */
    private final class Bob extends SimpleMeetingCallback {
        final SFUClient client = new SFUClient(app, Config.getIceServers());
        final List<String> seen = new CopyOnWriteArrayList<>();
        final boolean waiting;

        Bob(String confNum, boolean waiting) {
            this.waiting = waiting;
            bobs.add(this);
            client.initViewOrganizer(new VideoLayout(app)); // where his screen shows the videos
            client.setCallback(this);
            client.join(new JoinInfo("bob-ANDROID", "u2", "Bob Li", confNum, "", "isp_default", server.emcu().getUrl(),
                    Config.getVmsUrl(), Base64Util.encode("emcu:emcu-secret".getBytes()), waiting, null));
        }

        @Override
        public void onJoinSuccess() {
            if (!waiting) {
                client.publishCamera(new PublishSettings(640, 360, 15, 512), null);
            }
        }

        @Override
        public void onMyMediaMute(MediaConstraints.TrackKind kind, boolean mute) {
            seen.add("mute " + kind + " " + mute);
        }

        @Override
        public void onHostChanged(ParticipantInfo host) {
            seen.add("host " + host.getUserName());
        }

        @Override
        public void onSpeakerChanged(ParticipantInfo speaker) {
            seen.add("speaker " + speaker.getUserName());
        }

        @Override
        public void onConfTalkEnable(boolean enable) {
            seen.add("chat " + enable);
        }

        @Override
        public void onParticipantNameChanged(ParticipantInfo p) {
            seen.add("name " + p.getUserName());
        }

        @Override
        public void onParticipantWaitingChanged(ParticipantInfo p, boolean waiting) {
            if (p.isSelf()) {
                client.changeUserWaiting(p.getId(), waiting, new FunCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        seen.add("waiting " + waiting);
                    }

                    @Override
                    public void onFailure(UlinkError e) {
                        crashes.add(new AssertionError(e.errorMessage));
                    }
                });
            }
        }

        @Override
        public void onLeaveRoom(int code, String message) {
            seen.add("left");
        }

        void sees(String line) throws InterruptedException {
            try {
                until(() -> seen.contains(line) ? true : null, "Bob told " + line);
            } catch (AssertionError e) {
                throw new AssertionError(e.getMessage() + "; he was told " + seen, e);
            }
        }

        ConfInfo conf() {
            return client.getConfInfo();
        }

        /** Whose streams his client has (their owners' participant ids). */
        List<String> streams() {
            List<String> owners = new ArrayList<>();
            if (client.isConnected()) {
                client.getRealClient().info().getRemoteStreams().forEach(r -> owners.add(r.origin()));
            }
            return owners;
        }

        /** The raised hands his client knows. */
        List<String> hands() {
            return conf().getHands() != null ? conf().getHands() : new ArrayList<>();
        }
    }

    /** Once the app's meeting holds Alice and Bob (and his stream, unless he waits), taps 参会者 and waits for his row. */
    private void participants(Activity meeting, Bob bob) throws Exception {
        ConferenceInfo room = MeetingClientManager.getClient().getRealClient().info();
        until(() -> room.getParticipants().size() == 2 && bob.client.isConnected() && bob.client.getMyInfo() != null && (bob.waiting || room.getRemoteStreams()
                .stream().anyMatch(r -> r.origin().equals(bob.client.getMyInfo().getId()))) ? true : null, "both people in the app's meeting");
        meeting.findViewById(R.id.ll_participants).performClick();
        try {
            until(() -> row(meeting, "Bob Li"), "Bob's row on the participants panel");
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; it shows " + texts(meeting.getWindow().getDecorView()), e);
        }
    }

    /** The shown list row holding that text. */
    private static View row(Activity meeting, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame: the pager and list lay out
        return row(meeting.getWindow().getDecorView(), text);
    }

    /** The innermost list row under v that holds the text (a pager's page is a row too). */
    private static View row(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return v.getParent() instanceof RecyclerView && find(v, text) != null ? v : null;
    }

    /** Taps the host's "more" button on that person's row. */
    private void more(Activity meeting, String name) throws Exception {
        inRow(meeting, name, R.id.iv_more);
    }

    /**
     * Opens 更多 and taps that item. The menu shows the screen's state as it was when opened, so while
     * the item is not offered yet, it is closed (取消) and opened again, as a user would.
     */
    private void menu(Activity meeting, String item) throws Exception {
        View v = until(() -> {
            meeting.findViewById(R.id.ll_more).performClick();
            settle();
            View found = find(front(meeting), item);
            if (found == null) {
                find(front(meeting), "取消").performClick();
                settle();
            }
            return found;
        }, "the item " + item + " in 更多");
        v.performClick();
        settle();
    }

    /** Taps the participants panel's tab at that position, once its title reads so. */
    private void tab(Activity meeting, int position, String title) throws Exception {
        TabLayout tabs = meeting.findViewById(R.id.tl_room);
        tabs.getTabAt(position).view.performClick();
        until(() -> title.contentEquals(tabs.getTabAt(position).getText()) ? true : null, "the tab " + title);
        settle();
    }

    /** Taps a button on that person's row. */
    private void inRow(Activity meeting, String name, int button) throws Exception {
        until(() -> row(meeting, name), name + "'s row").findViewById(button).performClick();
        settle();
    }

    /** Taps the shown view with that text (or what holds it): on the dialog in front, else on the screen. */
    private void tap(Activity screen, String text) throws Exception {
        View v;
        try {
            v = until(() -> find(front(screen), text), "a view " + text + " shown");
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + texts(front(screen)), e);
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent(); // the row or button holding the text
        }
        v.performClick();
        settle();
    }

    /** What takes a tap: the newest dialog showing, else the screen. */
    private static View front(Activity screen) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return screen.getWindow().getDecorView();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        settle();
        return c.get();
    }

    /** The EMCU participant whose user names that terminal, or null. */
    private Map<String, Object> participant(String room, String terminal) {
        for (Map<String, Object> p : server.emcu().getParticipants(room)) {
            if (String.valueOf(p.get("user")).contains("\"uuid\":\"" + terminal + "\"")) {
                return p;
            }
        }
        return null;
    }
}
