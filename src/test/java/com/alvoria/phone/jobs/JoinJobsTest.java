package com.alvoria.phone.jobs;

import static com.alvoria.phone.jobs.Screens.settle;
import static com.alvoria.phone.jobs.Screens.step;
import static com.alvoria.phone.jobs.Screens.started;
import static com.alvoria.phone.jobs.Screens.tapped;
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
import android.provider.Settings;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alvoria.phone.R;
import com.alvoria.phone.StandIn;
import com.alvoria.phone.activity.ConfInfoActivity;
import com.alvoria.phone.activity.ConferenceActivity;
import com.alvoria.phone.activity.FeedbackActivity;
import com.alvoria.phone.activity.ManualJoinActivity;
import com.alvoria.phone.activity.RouterActivity;
import com.alvoria.phone.activity.SFUMeetingActivity;
import com.alvoria.phone.activity.ScannerJoinActivity;
import com.alvoria.phone.activity.SelfCheckActivity;
import com.alvoria.phone.activity.WaitingRoomActivity;
import com.alvoria.phone.activity.WebActivity;
import com.alvoria.phone.fragment.SettingsFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.PasswordLoginReq;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.UserUtil;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import api.IMeetingClient;
import api.MCUClient;
import api.MeetingClientManager;
import api.SFUClient;
import api.callback.SimpleMeetingCallback;
import api.model.JoinInfo;
import api.model.Result;
import api.model.UserLoginRes;
import cm.listener.FunCallback;
import cm.model.UlinkError;
import ecm.EcmClient;
import ecm.model.ConfInfo;
import okhttp3.Response;
import stub.server.StandInServer;

/**
 * The join and in-meeting jobs (jobs.md C12-C17, C23, C31) driven through the app's own screens against
 * the stand-in server, after Alice's login and ECM registration as MainActivity starts them. No media is
 * carried: what the screens show and what the VMS, ECM and EMCU state holds is checked.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class JoinJobsTest {
    private StandInServer server;
    private Application app;
    private ServiceController<MeetingService> service;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /** Clients of other people in a meeting (left at the end). */
    private final List<IMeetingClient> others = new ArrayList<>();
    /** Exceptions no thread caught (the app's crash handler would end the process on them). */
    private final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler previousHandler;

    /** A neutral host for fragments. */
    public static class Host extends AppCompatActivity {
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.quiet = true;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        server = StandIn.start(0, 0, false);
        StandIn.writeSettings(StandIn.serverSettings(server.httpPort()));
        app = RuntimeEnvironment.getApplication();
        StandIn.checkPointed(server.httpPort());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // A device has an ANDROID_ID (the app names its links and temporary terminal by it).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
    }

    @After
    public void tearDown() {
        EcmClient.instance().logout();
        for (IMeetingClient c : others) {
            step(crashes, c::leave);
        }
        for (ActivityController<?> c : opened) {
            step(crashes, () -> c.pause().stop());
            step(crashes, c::destroy);
            step(crashes, Screens::settle);
        }
        if (service != null) {
            step(crashes, service::destroy);
        }
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        for (Throwable t : crashes) {
            t.printStackTrace();
        }
        assertTrue("uncaught exceptions: " + crashes, crashes.isEmpty());
    }


    // ---- jobs ----------------------------------------------------------------------------------

    /** C12: a number, the ECM's answer to the subscription, a wrong and then the right password. */
    @Test
    public void joinsByNumberAfterThePasswordCheck() throws Exception {
        session();
        ManualJoinActivity join = open(ManualJoinActivity.class, intent(ManualJoinActivity.class).putExtra("register_user", true));
        ((EditText) join.findViewById(R.id.et_meeting_url)).setText("100001");
        join.findViewById(R.id.btn_join).performClick();
        Dialog pwd = until(() -> shown(R.id.et_password), "the password dialog");
        ((EditText) pwd.findViewById(R.id.et_password)).setText("000000");
        pwd.findViewById(R.id.tv_dialog_yes).performClick();
        until(() -> "会议密码错误".equals(toast()) ? true : null, "the wrong-password toast");
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        join.findViewById(R.id.btn_join).performClick();
        pwd = until(() -> shown(R.id.et_password), "the password dialog again");
        ((EditText) pwd.findViewById(R.id.et_password)).setText("123456");
        pwd.findViewById(R.id.tv_dialog_yes).performClick();
        Intent info = started(ConfInfoActivity.class);
        assertEquals("c1", info.getStringExtra("ulink_confid"));
        assertEquals("100001", info.getStringExtra("ulink_meeting_number"));
        assertEquals("123456", info.getStringExtra("ulink_meeting_passowrd"));
    }

    /** C12: a browser link carrying the base64 meeting URL (with its password) goes straight through. */
    @Test
    public void joinsFromABrowserLink() throws Exception {
        session();
        String url = server.httpBase() + "/join?confId=c1&pwd=123456";
        Uri link = Uri.parse(app.getString(R.string.meeting_join_schema) + "://join?emeeing_joinurl="
                + Uri.encode(android.util.Base64.encodeToString(url.getBytes(), android.util.Base64.NO_WRAP)));
        open(RouterActivity.class, tapped(RouterActivity.class, link));
        ManualJoinActivity join = open(ManualJoinActivity.class, started(ManualJoinActivity.class));
        assertEquals(url, ((EditText) join.findViewById(R.id.et_meeting_url)).getText().toString());
        join.findViewById(R.id.btn_join).performClick();
        Intent info = started(ConfInfoActivity.class);
        assertEquals("c1", info.getStringExtra("ulink_confid"));
        assertEquals("123456", info.getStringExtra("ulink_meeting_passowrd"));
    }

    /**
     * C13: scanned codes are told apart: a meeting link fills the field, a sign-in code opens the sign-in
     * page for this user. (A picked gallery picture: MainJobsTest.joinsFromAPickedQrPicture.)
     */
    @Test
    public void scannedCodesFillTheLinkOrOpenTheSignIn() throws Exception {
        session();
        ManualJoinActivity join = open(ManualJoinActivity.class, intent(ManualJoinActivity.class)
                .putExtra("register_user", true).putExtra("open_scanner", true));
        String meeting = server.httpBase() + "/join?confId=c2";
        String redirect = server.httpBase() + "/sign?meeting=c2";
        String signIn = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=wx1&redirect_uri="
                + Uri.encode(redirect) + "&response_type=code&scope=snsapi_base&state=1#wechat_redirect";
        for (String code : new String[]{meeting, signIn}) {
            Dialog scanner = until(() -> shown(R.id.tv_camera_scanner), "the scanner choice");
            scanner.findViewById(R.id.tv_camera_scanner).performClick();
            Intent scan = shadowOf(join).getNextStartedActivity();
            assertEquals(ScannerJoinActivity.class.getName(), scan.getComponent().getClassName());
            shadowOf(join).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
            settle();
            join.findViewById(R.id.base_nav_right).performClick();
        }
        assertEquals(meeting, ((EditText) join.findViewById(R.id.et_meeting_url)).getText().toString());
        Intent web = started(WebActivity.class);
        assertEquals(redirect + "&userid=u1", web.getStringExtra("url"));
    }

    /** C14: the self-check finds the network, the ECM API and the ECM node the registration handed out. */
    @Test
    public void selfCheckPassesAgainstTheRegisteredEcm() throws Exception {
        session();
        SelfCheckActivity check = open(SelfCheckActivity.class, intent(SelfCheckActivity.class));
        for (int id : new int[]{R.id.ss_network, R.id.ss_ecm, R.id.ss_ecm_node}) {
            View v = check.findViewById(id);
            until(() -> "LoadSuccess".equals(String.valueOf((Object) ReflectionHelpers.getField(v, "status"))) ? true : null,
                    check.getResources().getResourceEntryName(id) + " passing");
        }
    }

    /**
     * C15: the booker joins the MCU meeting: ECM makecall, then the EMCU room holds her; once Bob is in
     * too, her participants panel lists both, her as host.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void joinsAnMcuMeetingThroughTheEcm() throws Exception {
        session();
        Intent next = joinFromInfo("c2", ConferenceActivity.class);
        assertEquals("joinconf", ((ecm.model.CallMessage) next.getParcelableExtra("message")).getOperator());
        ConferenceActivity meeting = open(ConferenceActivity.class, next);
        Map<String, Object> me = until(() -> participant("100002", "alice-ANDROID"), "Alice in the EMCU room");
        until(() -> EcmClient.instance().isInMeeting() ? true : null, "the app telling the ECM it is in the meeting");
        assertTrue(String.valueOf(me.get("user")).contains("\"waiting\":false"));
        bob("100002");
        List<String> panel = participantsPanel(meeting, "参会者(2)", "Alice Wang", "Bob Li");
        assertEquals("主持人", panel.get(panel.indexOf("Alice Wang") + 1));
    }

    /** C16: a started meeting whose template has defaultMode SFU opens the SFU screen, which joins the room. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void joinsAnSfuMeeting() throws Exception {
        session();
        Intent next = joinFromInfo("c5", SFUMeetingActivity.class);
        SFUMeetingActivity meeting = open(SFUMeetingActivity.class, next);
        until(() -> participant("100004", "alice-ANDROID"), "Alice in the SFU room");
        bob("100004");
        List<String> panel = participantsPanel(meeting, "参会者(2)", "Alice Wang", "Bob Li");
        assertEquals("主持人", panel.get(panel.indexOf("Alice Wang") + 1));
    }

    /**
     * C12/C16 as a guest, from the login screen's join with no sign-in: the details of 100004 read without a
     * token, then the SFU screen asks for a name (an empty one is refused and the dialog stays) and joins
     * under the name given.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void aGuestJoinsUnderTheNameHeGives() throws Exception {
        ManualJoinActivity join = open(ManualJoinActivity.class, intent(ManualJoinActivity.class)); // as LoginActivity opens it
        service = Robolectric.buildService(MeetingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        until(() -> EcmClient.instance().isConnected() ? true : null, "the temporary terminal at the ECM");
        ((EditText) join.findViewById(R.id.et_meeting_url)).setText("100004");
        join.findViewById(R.id.btn_join).performClick();
        ConfInfoActivity info = open(ConfInfoActivity.class, started(ConfInfoActivity.class));
        until(() -> info.findViewById(R.id.btn_join_meeting).isShown() ? true : null, "the join button of 设计讨论会");
        info.findViewById(R.id.btn_join_meeting).performClick();
        SFUMeetingActivity meeting = open(SFUMeetingActivity.class, started(SFUMeetingActivity.class));
        Dialog name = until(() -> shown(R.id.et_displayname), "the name dialog");
        name.findViewById(R.id.tv_dialog_yes).performClick();
        until(() -> "昵称不能为空".equals(toast()) ? true : null, "the empty-name toast");
        assertTrue("the name dialog stays", name.isShowing());
        ((EditText) name.findViewById(R.id.et_displayname)).setText("访客小李");
        name.findViewById(R.id.tv_dialog_yes).performClick();
        until(() -> server.emcu().getParticipants("100004").size() == 1 ? true : null, "the guest in the SFU room");
        bob("100004");
        participantsPanel(meeting, "参会者(2)", "访客小李", "Bob Li");
    }

    /**
     * C17: an attendee waits in the waiting room until the host (Bob, in the meeting) lets her in; the
     * meeting screen then opens on the same join and lists both, Bob as host.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void waitsUntilTheHostAdmits() throws Exception {
        session();
        IMeetingClient host = bob("100003");
        Intent next = joinFromInfo("c3", WaitingRoomActivity.class);
        assertTrue(next.getBooleanExtra("sfu_mode", false));
        open(WaitingRoomActivity.class, next);
        Map<String, Object> me = until(() -> participant("100003", "alice-ANDROID"), "Alice in the waiting room");
        assertTrue(String.valueOf(me.get("user")).contains("\"waiting\":true"));
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        // The host moves her in as his app does: changeUserWaiting, the EMCU PATCH of her user (waiting false).
        until(() -> host.getParticipants().size() == 2 ? true : null, "Alice waiting, on the host's list");
        host.changeUserWaiting(String.valueOf(me.get("id")), false, new FunCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
            }

            @Override
            public void onFailure(UlinkError e) {
                crashes.add(new AssertionError(e.errorMessage));
            }
        });
        Intent admitted = started(SFUMeetingActivity.class);
        assertTrue(admitted.getBooleanExtra("come_from_waiting_room", false));
        SFUMeetingActivity meeting = open(SFUMeetingActivity.class, admitted);
        List<String> panel = participantsPanel(meeting, "参会者(2)", "Alice Wang", "Bob Li");
        assertEquals("主持人", panel.get(panel.indexOf("Bob Li") + 1));
    }

    /** C23: the host extends the meeting and changes its PIN from the meeting settings. */
    @Test
    public void hostExtendsTheMeetingAndChangesItsPin() throws Exception {
        session();
        JsonObject c2 = server.state().conferences.get("c2");
        long end = c2.get("endTime").getAsLong();
        Bundle args = new Bundle();
        args.putString("uuid", "alice-ANDROID");
        args.putString("host", "alice-ANDROID");
        args.putParcelable("confInfo", conf("c2"));
        SettingsFragment settings = fragment(new SettingsFragment(), args);

        settings.getView().findViewById(R.id.tv_longer_time).performClick();
        Dialog d = until(() -> shown(R.id.et_longer_time), "the extend dialog");
        ((EditText) d.findViewById(R.id.et_longer_time)).setText("99999999999");
        d.findViewById(R.id.tv_dialog_yes).performClick();
        until(() -> app.getString(R.string.time_range_invalid).equals(toast()) ? true : null, "a number past int refused");
        ((EditText) d.findViewById(R.id.et_longer_time)).setText("30");
        d.findViewById(R.id.tv_dialog_yes).performClick();
        until(() -> app.getString(R.string.edit_successfully).equals(toast()) ? true : null, "the extension saved");
        assertEquals(end + 30 * 60_000L, c2.get("endTime").getAsLong());

        settings.getView().findViewById(R.id.tv_change_password).performClick();
        d = until(() -> shown(R.id.et_change_pwd), "the PIN dialog");
        ((EditText) d.findViewById(R.id.et_change_pwd)).setText("12");
        d.findViewById(R.id.tv_dialog_yes).performClick();
        until(() -> "会议密码须为6位数字".equals(toast()) ? true : null, "the short PIN refused");
        settings.getView().findViewById(R.id.tv_change_password).performClick();
        ((EditText) d.findViewById(R.id.et_change_pwd)).setText("246810");
        d.findViewById(R.id.tv_dialog_yes).performClick();
        until(() -> "246810".equals(c2.get("pin").getAsString()) ? true : null, "the new PIN");
    }

    /** C31: after the meeting, the survey is filled in and kept with the conference. */
    @Test
    public void answersTheAfterMeetingSurvey() throws Exception {
        session();
        FeedbackActivity survey = open(FeedbackActivity.class, intent(FeedbackActivity.class)
                .putExtra("FeedbackType", 1).putExtra("ID", "c2").putExtra("ConfInfo", conf("c2")));
        View submit = survey.findViewById(R.id.btn_submit_satisfaction);
        until(() -> submit.isEnabled() ? true : null, "the survey questions");
        submit.performClick();
        try {
            until(() -> survey.isFinishing() ? true : null, "the survey sent");
        } catch (AssertionError e) {
            throw new AssertionError("the survey was not sent; toast: " + toast(), e);
        }
        JsonObject answer = server.state().conferences.get("c2").getAsJsonArray("satisfactionAnswers").get(0).getAsJsonObject();
        assertEquals("u1", answer.get("userId").getAsString());
        assertEquals("4", answer.getAsJsonObject("results").get("q1").getAsString());
        assertEquals(ConfInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the session and the screens ----------------------------------------------------------

    /** Alice logs in as the password screen does, and MeetingService registers her phone at the ECM. */
    private void session() throws Exception {
        String encrypted = CryptoUtil.encrypt("Alice@123");
        PasswordLoginReq req = new PasswordLoginReq("alice", encrypted, CryptoUtil.encrypt(String.valueOf(System.currentTimeMillis())));
        Result<UserLoginRes> result;
        try (Response r = AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/auth/login").reqObj(req)
                .requestInterceptor(new GsonRequestInterceptor()).build().request()) {
            result = JsonUtils.fromJson(r.body().string(), new TypeToken<Result<UserLoginRes>>() { }.getType());
        }
        assertEquals(Integer.valueOf(0), result.getCode());
        UserUtil.saveUserInfo(result, encrypted);
        shadowOf(app).clearNextStartedActivities();
        Intent start = new Intent(app, MeetingService.class).putExtra("TerminalName", SpfUtils.getString("sp_ecm_terminal_name", ""))
                .putExtra("AuthUser", SpfUtils.getString("sp_auth_user", "")).putExtra("AuthPwd", SpfUtils.getString("sp_auth_pwd", ""));
        service = Robolectric.buildService(MeetingService.class, start).create().startCommand(0, 1);
        until(() -> EcmClient.instance().isConnected() ? true : null, "the ECM connection");
    }

    /** ConfInfoActivity opened as the meeting list opens it; "join" leads to the given screen. */
    private Intent joinFromInfo(String confId, Class<? extends Activity> next) throws Exception {
        ConfInfo conf = conf(confId);
        ConfInfoActivity info = open(ConfInfoActivity.class, intent(ConfInfoActivity.class).putExtra("ConfInfo", conf)
                .putExtra("ulink_confid", confId).putExtra("ulink_meeting_number", conf.getConfNum())
                .putExtra("ulink_meeting_passowrd", conf.getPin()));
        View join = info.findViewById(R.id.btn_join_meeting);
        assertTrue("the join button shown", join.isShown());
        join.performClick();
        return started(next);
    }

    /** Bob on a second client of the room, as his phone would join it (not the app's shared client). */
    private IMeetingClient bob(String confNum) {
        IMeetingClient bob = new SFUClient(app, Config.getIceServers());
        others.add(bob);
        bob.setCallback(new SimpleMeetingCallback());
        bob.join(new JoinInfo("bob-ANDROID", "u2", "Bob Li", confNum, "", "isp_default", server.emcu().getUrl(),
                Config.getVmsUrl(), Base64Util.encode("emcu:emcu-secret".getBytes()), false, null));
        return bob;
    }

    /**
     * Once the app's meeting holds both people, taps 参会者 on the meeting screen; the screen's texts once
     * they hold all of expected.
     */
    private List<String> participantsPanel(Activity meeting, String... expected) throws Exception {
        // The SFU client's own list too (the MCU screen's list is posted to the main thread, which settle runs):
        // the screen hears of a join once that list has it, and the panel is not to open between the two.
        until(() -> MeetingClientManager.getClient().getRealClient().info().getParticipants().size() == 2
                && (MeetingClientManager.getClient() instanceof MCUClient || MeetingClientManager.getClient().getParticipants().size() == 2)
                ? true : null, "both people in the app's meeting");
        settle();
        meeting.findViewById(R.id.ll_participants).performClick();
        return until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame: the pager and list lay out
            List<String> texts = texts(meeting.getWindow().getDecorView());
            return texts.containsAll(Arrays.asList(expected)) ? texts : null;
        }, "the participants panel with " + Arrays.toString(expected));
    }

    private ConfInfo conf(String id) {
        return JsonUtils.fromJson(server.state().conferences.get(id).toString(), ConfInfo.class);
    }

    private Intent intent(Class<?> cls) {
        return new Intent(app, cls);
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        settle();
        return c.get();
    }

    private <T extends Fragment> T fragment(T f, Bundle args) {
        Host host = open(Host.class, intent(Host.class));
        f.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        settle();
        return f;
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

    /** The latest dialog, when it is showing and holds that view. */
    private static Dialog shown(int viewId) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
    }
}
