/*
 * Opens each activity declared in the manifest and each fragment class of the app under
 * Robolectric, one case after another, and gathers every problem into one list instead of stopping
 * at the first. A local StandInServer answers the app's HTTP calls; the test points the app's
 * settings at it, logs in, then fetches users and update info from it to build the extras and
 * arguments each screen's starters pass. Each case builds its screen, lets pending server answers
 * arrive through settle, checks that it resumed and shows content, a dialog or a forward, then
 * closes it and clears started activities and services. Call screens are reached through the
 * CMServer service instead of being built directly. At the end, every manifest activity and every
 * compiled fragment class must have appeared in some case, and all recorded failures are thrown
 * together as one AssertionError.
 */
package com.alvoria.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alvoria.phone.activity.*;
import com.alvoria.phone.fragment.*;
import com.alvoria.phone.service.CMServer;
import com.alvoria.phone.model.Agreement;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.OAFileType;
import com.alvoria.phone.model.PasswordLoginReq;
import com.alvoria.phone.model.Template;
import com.alvoria.phone.utils.FixSizeLinkedList;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.captcha.CaptchaDialog;
import com.alvoria.phone.view.emotionkeyboard.fragment.FragmentFactory;
import com.alvoria.phone.view.emotionkeyboard.utils.EmotionUtils;
import com.alvoria.phone.view.phonecode.CountryPickerFragment;
import com.google.gson.reflect.TypeToken;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.util.CryptoUtil;
import com.yuyh.library.imgsel.config.ISListConfig;
import com.yuyh.library.imgsel.ui.ImagePickActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import api.model.Result;
import api.model.UpdateInfo;
import api.model.User;
import api.model.UserLoginRes;
import cm.CallManager;
import cm.listener.CallEventObserver;
import cm.listener.FunCallback;
import cm.listener.RegisterServerObserver;
import cm.model.call.CallData;
import cm.model.call.CallEvent;
import cm.model.call.CallMedia;
import cm.model.call.OneCall;
import cm.model.call.RegisterStatus;
import cm.rtc.Register;
import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.LiveInfo;
import ecm.model.LiveMessage;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import me.rosuh.filepicker.FilePickActivity;
import me.rosuh.filepicker.config.FilePickerManager;
import okhttp3.Response;
import owt.conference.ConferenceInfo;
import stub.server.StandInServer;

/**
 * Every activity of the manifest and every fragment of the app opens under Robolectric with the
 * extras and arguments its starters give it, against a stand-in server, after a login: each reaches
 * the resumed state with its content (or dialog) shown. One grouped test: the screens that fail are
 * listed together, so a missing view or resource fails the build.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreensTest {
    /** Base classes, opened through their subclasses. */
    private static final Set<String> BASES = new HashSet<>(java.util.Arrays.asList(
            "com.alvoria.phone.fragment.H5BaseFragment",
            "com.alvoria.phone.view.emotionkeyboard.fragment.BaseFragment"));

    /** Activities without a layout of their own: AndroidOPermissionActivity is transparent and only asks for a permission. */
    private static final Set<String> NO_LAYOUT = Collections.singleton(AndroidOPermissionActivity.class.getName());

    /**
     * Created once for the class in startServer and shared by every case; the test reads its
     * ports, base URL, EMCU entry and state from it.
     */
    private static StandInServer server;

    /**
     * Each entry is one line of the final error, "ScreenName[extras]: reason"; cases only append,
     * so one failing screen never stops the rest.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Fully qualified names of every activity and fragment class a case tried to open, whether or
     * not it opened; everyScreenHasACase compares the manifest and the compiled classes against
     * it.
     */
    private final Set<String> opened = new HashSet<>();
    /**
     * Activities between onResume and onPause; identity-based, so each instance is tracked by
     * reference. close reads it to decide whether pause is still needed.
     */
    private final Set<Activity> resumed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Activities that reached onResume at least once and are never removed, so a screen that
     * resumes and then finishes or pauses itself still passes the resumed check.
     */
    private final Set<Activity> everResumed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Set at the start of the test; intent needs it, so no intent can be built before that
     * assignment.
     */
    private Application app;

    /** A neutral host for fragments; its theme is the application's. */
    public static class FragmentHost extends AppCompatActivity {
    }

    /**
     * The quiet flag is static and is set before the server starts, so it already holds while the
     * server starts up.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.quiet = true;
        server = StandIn.start(0, 0, false);
    }

    /**
     * The null check keeps this from throwing a second error when startServer failed before
     * assigning the server.
     */
    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The order matters: settings are written before the application is first requested, because
     * with lazy loading the application only comes into being at getApplication, and the lifecycle
     * callbacks are registered before any activity is built so that every resume and pause is
     * seen.
     */
    @Test
    public void everyActivityAndFragmentOpens() throws Exception {
        // Written while no application exists yet, so the application reads the server's HTTP port
        // when it is created on the next line.
        StandIn.writeSettings(StandIn.serverSettings(server.httpPort()));
        app = RuntimeEnvironment.getApplication();
        // Runs once the application exists and gets the same port as the settings written above.
        StandIn.checkPointed(server.httpPort());
        // Only resume and pause are tracked; the other callbacks are empty because the checks look
        // at nothing else.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) {
                resumed.add(a);
                everResumed.add(a);
            }
            public void onActivityPaused(Activity a) { resumed.remove(a); }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        // The returned value is the encrypted password that the login sent and that the session
        // saved; OAPasswordModifyActivity later receives it as login_password.
        String password = logIn("alice", "Alice@123");
        // Kept for everyScreenHasACase, which requires a case for each activity listed here.
        ActivityInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;

        // What the starters hand over, from the stand-in server's seed and answers.
        long now = System.currentTimeMillis();
        // The users come from the server through the logged-in session, so the extras carry
        // whatever the server seeds for u1 and u2, not hand-made objects.
        String vms = Config.getVmsUrl();
        // The TypeToken keeps the generic Result<User> type for parsing, which a plain class
        // literal would lose.
        User alice = this.<Result<User>>get(vms + "/admin/api/v2/associated/getUser/u1", new TypeToken<Result<User>>() { }.getType()).getData();
        User bob = this.<Result<User>>get(vms + "/admin/api/v2/associated/getUser/u2", new TypeToken<Result<User>>() { }.getType()).getData();
        UpdateInfo update = get(Config.getEcmUrl() + "/ecm/terminal/version?type=ANDROID", UpdateInfo.class);
        // A single map feeds both conf and the confInfo inside the call message, so every screen
        // sees the same conference; startTime is one hour (3 600 000 ms) after now and endTime two
        // hours after.
        Map<String, Object> confMap = map("id", "c1", "confNum", "100001", "pin", "123456", "description", "周例会",
                "status", 0, "startTime", now + 3600_000L, "endTime", now + 7200_000L, "bookingUserId", "u1",
                "bookingUserName", "Alice Wang", "tenantId", "t1", "hostMail", "alice@alvoria.test", "allConferenceType", "3",
                "fkTemplateConfig", "tpl-3", "parametersConfig", "{\"defaultMode\":\"SFU\",\"joinWaitingRoom\":false,\"confTalkEnable\":true}",
                "cloudRoomId", "r1", "cloudRoomName", "Alice 的云会议室", "confTalk", true, "confTalkEnable", true,
                "participants", List.of(map("ptId", "u1", "ptType", 1, "name", "Alice Wang"), map("ptId", "u2", "ptType", 1, "name", "Bob Li")));
        // Built through a JSON round trip, so ConfInfo is filled the way the app fills it from a
        // server answer.
        ConfInfo conf = as(ConfInfo.class, confMap);
        // The EMCU password is encrypted with the same CryptoUtil.encrypt that logIn applies to
        // the login password.
        CallMessage call = as(CallMessage.class, map("operator", "joinconf", "confId", "c1", "terminalName", "alice-ANDROID",
                "callId", "call-1", "confInfo", confMap,
                "emcu", map("domain", server.httpBase(), "userId", "emcu", "password", CryptoUtil.encrypt("emcu-secret"))));
        LiveInfo live = as(LiveInfo.class, map("id", "l1", "subject", "新品发布直播", "description", "Alvoria 新品发布",
                "status", 1, "startTimeStamp", now, "sponsor", "Alvoria", "url", server.httpBase() + "/live/l1.flv",
                "hasStream", 1, "watchCount", 12, "isLiveChat", 1, "isLoginNeed", 0, "isPreRegister", 0, "isThumbsUp", 1,
                "topMessage", "欢迎观看", "authorizedList", List.of()));
        // Built with setters and passed as an extra; it does not come from the server.
        Agreement agreement = new Agreement();
        agreement.setAgreementType("隐私协议");
        agreement.setInfo("<h3>隐私协议</h3><p>我们仅为提供会议服务处理您的数据。</p>");
        agreement.setIsActive(1);
        HashMap<String, Template> templates = new HashMap<>();
        // Keyed "3" to match the conference's allConferenceType, and built from its template id
        // and parameter JSON, so the meeting config screens read the same settings the conference
        // has.
        templates.put("3", new Template(conf.getFkTemplateConfig(), "", "3", conf.getParametersConfig()));
        // An empty option list under the same key "3" as the template.
        HashMap<String, ArrayList<Parcelable>> configOptions = new HashMap<>();
        configOptions.put("3", new ArrayList<>());
        // One empty list serves every selection extra that starts empty (users, rooms,
        // participants).
        ArrayList<Parcelable> none = new ArrayList<>();
        // Flattened key/value pairs; passed whole as the varargs of intent, so the three meeting
        // screens below all get the same extras, including the call message.
        Object[] meeting = {"ulink_name", "Alice Wang", "ulink_meeting_number", "100001", "ulink_meeting_passowrd", "123456",
                "ulink_confid", "c1", "sp_audio_default", false, "sp_video_default", false, "message", call};

        // Activities, with their starters' extras.
        activity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Each call below opens one screen with the extras its starters put in the intent; a
        // screen opened more than once counts once in opened.
        activity(LoginActivity.class, intent(LoginActivity.class));
        activity(MainActivity.class, intent(MainActivity.class, "NormalBoot", true));
        // The deep link uses the app's own SSO scheme resource with an authorize code;
        // RouterActivity passes only if it finishes and starts LoginActivity.
        trampoline(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.mideto_sso_schema) + "://authorize?code=sso-code"))
                .setClass(app, RouterActivity.class), LoginActivity.class);
        activity(ManualJoinActivity.class, intent(ManualJoinActivity.class, "register_user", true));
        activity(ScannerJoinActivity.class, intent(ScannerJoinActivity.class));
        activity(SelfCheckActivity.class, intent(SelfCheckActivity.class));
        activity(WebActivity.class, intent(WebActivity.class, "url", server.httpBase() + "/oa-web", "show_header_bar", true));
        // auto_join_meeting false keeps the screen on the conference info instead of joining.
        activity(ConfInfoActivity.class, intent(ConfInfoActivity.class, "auto_join_meeting", false, "ulink_meeting_number", "100001",
                "ulink_confid", "c1", "ulink_meeting_passowrd", "123456", "ConfInfo", conf));
        activity(BookingAcitivity.class, intent(BookingAcitivity.class, "register_user", true));
        activity(MeetingConfigActivity.class, intent(MeetingConfigActivity.class, "MEETING_TEMPLATE", templates,
                "CONFIG_OPTIONS", configOptions, "ONLY_READ", true));
        // ContainerActivity is opened once for each content_type from 0 to 6, each with the extras
        // that content reads.
        activity(ContainerActivity.class, intent(ContainerActivity.class, "content_type", 0, "users_selected", none));
        activity(ContainerActivity.class, intent(ContainerActivity.class, "content_type", 1, "account_type", 1, "choose_enable", false));
        activity(ContainerActivity.class, intent(ContainerActivity.class, "content_type", 2, "room_selected", none,
                "start_time", now, "end_time", now + 3600_000L));
        activity(ContainerActivity.class, intent(ContainerActivity.class, "content_type", 3, "user_id", "u1"));
        activity(ContainerActivity.class, intent(ContainerActivity.class, "content_type", 4, "users_selected", none));
        activity(ContainerActivity.class, intent(ContainerActivity.class, "content_type", 5));
        activity(ContainerActivity.class, intent(ContainerActivity.class, "content_type", 6, "user_status", "0"));
        activity(ConferenceActivity.class, intent(ConferenceActivity.class, meeting));
        activity(SFUMeetingActivity.class, intent(SFUMeetingActivity.class, meeting));
        // The sfu_mode extra is added after the shared meeting extras.
        activity(WaitingRoomActivity.class, intent(WaitingRoomActivity.class, meeting).putExtra("sfu_mode", true));
        // Dialling an extension should open SipCallActivity, dialling the conference number
        // SipConferenceActivity, and an incoming call (number null) UlinkCallActivity.
        callScreen(SipCallActivity.class, "8101");
        callScreen(SipConferenceActivity.class, conf.getConfNum());
        callScreen(UlinkCallActivity.class, null);
        activity(LivingAcitivity.class, intent(LivingAcitivity.class, "ulink_confid", "l1"));
        activity(PhoneCodeActivity.class, intent(PhoneCodeActivity.class, "live_info", live));
        activity(PreRegisterActivity.class, intent(PreRegisterActivity.class, "live_info", live));
        activity(SearchLiveActivity.class, intent(SearchLiveActivity.class));
        activity(SearchContactActivity.class, intent(SearchContactActivity.class));
        activity(SearchContactSelectorActivity.class, intent(SearchContactSelectorActivity.class, "users_selected", none));
        activity(UserInfoActivity.class, intent(UserInfoActivity.class, "User", bob));
        activity(MyInfoActivity.class, intent(MyInfoActivity.class, "UserInfo", alice));
        activity(AccountModifyActivity.class, intent(AccountModifyActivity.class, "TEL", "13800000001", "MAIL", "alice@alvoria.test"));
        activity(PasswordModifyActivity.class, intent(PasswordModifyActivity.class, "content_type", 1, "account_type", 1, "choose_enable", false));
        activity(OAPasswordModifyActivity.class, intent(OAPasswordModifyActivity.class, "login_name", "alice", "login_password", password));
        activity(TenantInfoActivity.class, intent(TenantInfoActivity.class, "TenantInfo", alice.getTenant()));
        activity(VersionInfoActivity.class, intent(VersionInfoActivity.class, "UpdateInfo", update));
        activity(AgreementDetailActivity.class, intent(AgreementDetailActivity.class, "AGREEMENT", agreement));
        activity(FeedbackActivity.class, intent(FeedbackActivity.class, "ID", "t1", "FeedbackType", 2));
        activity(FeedbackActivity.class, intent(FeedbackActivity.class, "ID", "c1", "FeedbackType", 1, "ConfInfo", conf,
                "sp_audio_default", false, "sp_video_default", false, "ulink_meeting_passowrd", "123456"));
        activity(SettingsActivity.class, intent(SettingsActivity.class, "register_user", true));
        activity(DialogActivity.class, intent(DialogActivity.class, "dialog_title", "协议与政策", "dialog_yes", "同意",
                "dialog_no", "拒绝", "dialog_content", R.layout.layout_agreement_content, "dialog_event_key", "AgreementDialog"));
        activity(AndroidOPermissionActivity.class, intent(AndroidOPermissionActivity.class));
        Map<String, Object> groupParams = new HashMap<>();
        groupParams.put("pageFor", "createGroup");
        // Built the way FlutterBoost screens are started, with a cached engine kept alive after
        // the activity and the user-select page with createGroup as its parameter.
        activity(MyFlutterBoostActivity.class, new FlutterBoostActivity.CachedEngineIntentBuilder(MyFlutterBoostActivity.class)
                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque).destroyEngineWithActivity(false)
                .url("page_userSelect").urlParams(groupParams).build(app));
        activity(MeetingNoticeAcitivity.class, intent(MeetingNoticeAcitivity.class, "ConfInfo", conf));
        activity(WeixinBindActivity.class, intent(WeixinBindActivity.class, "wxId", "wx-new-user"));
        activity(ImagePickActivity.class, intent(ImagePickActivity.class, ImagePickActivity.EXTRA_CONFIG, new ISListConfig.Builder().build()));
        // The file picker reads the choice its caller (WebActivity) makes through FilePickerManager.
        ActivityController<FragmentHost> caller = Robolectric.buildActivity(FragmentHost.class).setup();
        // A raw list, since registerFileType takes the app's OAFileType entries.
        ArrayList fileTypes = new ArrayList<>();
        fileTypes.add(new OAFileType());
        // forResult starts the picker from the caller, and that started intent is taken on the
        // next line and opened as its own case.
        FilePickerManager.INSTANCE.from(caller.get()).registerFileType(fileTypes, true).maxSelectable(1).forResult(1);
        activity(FilePickActivity.class, shadowOf(app).getNextStartedActivity());
        // Closed even if the picker case failed, which also clears the activities and services it
        // left started.
        close(caller, "FilePickActivity's caller");

        // Fragments, with their starters' arguments.
        Bundle meetingArgs = args("uuid", "alice-ANDROID", "confId", "c1", "host", "alice@alvoria.test", "speaker", "",
                "waitingRoomOpened", false, "designatedParticipants", false, "confInfo", conf, "participants", none, "isMCU", true);
        // Shared by LivingCommentFragment and SimpleMeetingInfoFragment.
        Bundle liveArgs = args("live_info", live, "ulink_confid", "l1", "confTalkEnable", true);
        fragment(new AccountSelectorFragment(), args("content_type", 1, "account_type", 1, "choose_enable", false));
        fragment(new AudioSwitchFragment(), args("default_audio_source", 3));
        // Every booking variant gets the same arguments: an empty ulink_confid.
        for (Fragment booking : new Fragment[]{new CMSBookingFragment(), new CTBookingFragment(), new TecentBookingFragment(),
                new TraditionalBookingFragment(), new ULinkBookingFragment(), new ULinkMixBookingFragment(),
                new UTBookingFragment(), new UZBookingFragment()}) {
            // Each variant is a separate case with its own host activity and its own failure line.
            fragment(booking, args("ulink_confid", ""));
        }
        // Messages start empty in a FixSizeLinkedList built with 200; participants use the shared
        // empty list.
        fragment(new ChatFragment(), args("conference_messages", new FixSizeLinkedList<LiveMessage>(200),
                "conference_participants", none, "ulink_confid", "c1", "ulink_name", "Alice Wang", "participant_id", "p1",
                "conference_talk_enable", true, "conference_talk_length", 0, "is_host", true));
        // A null argument bundle is allowed: setArguments(null) leaves the fragment with no
        // arguments.
        fragment(new ContactFragment(), null);
        fragment(new ContactListFragment(), null);
        fragment(new ContactListSelectorFragment(), args("PARENT_ID", "o2", "users_selected", none));
        fragment(new ContactSelectorFragment(), args("content_type", 0, "users_selected", none));
        fragment(new DtmfFragment(), null);
        fragment(new ImageViewerFragment(), args("URL", server.httpBase() + "/files/cover.png"));
        fragment(new InteractiveFragment(), args("live_info", live, "ulink_confid", "l1"));
        fragment(new JoinedRoomFragment(), meetingArgs);
        fragment(new LiveListFragment(), null);
        fragment(new LivingCommentFragment(), liveArgs);
        fragment(new LivingVideoFragment(), args("living_url", live.getUrl(), "live_info", live, "replay_controll_enable", false));
        fragment(new MeFragment(), null);
        fragment(new MeetingConfigFragment(), args("MEETING_TEMPLATE", templates.get("3"), "CONFIG_OPTIONS", none, "ONLY_READ", true));
        fragment(new MeetingFragment(), null);
        fragment(new MeetingScheduleFragment(), args("user_id", "u1", "type", "living"));
        // A null value goes through args as a null String, so the key is present with no value.
        fragment(new MeetingTypeFragment(), args("Participants", null));
        fragment(new MultiLangFragment(), null);
        fragment(new OAFragment(), null);
        fragment(new P2PVideoFragment(), null);
        fragment(new ParticipantsFragment(), meetingArgs);
        fragment(new PhoneCodeLoginFragment(), null);
        fragment(new QuestionnaireFragment(600, null), args("satisfaction_id", "s1", "ulink_confid", "l1"));
        fragment(new RoomFragment(), null);
        fragment(new RoomSelectorFragment(), args("content_type", 2, "room_selected", none, "start_time", now, "end_time", now + 3600_000L));
        fragment(new SFUStatsFragment(), null);
        fragment(new ScheduleFragment(), args("content_type", 3, "user_id", "u1"));
        fragment(new ServerSettingFragment(), null);
        fragment(new SettingsFragment(), args("uuid", "alice-ANDROID", "host", "alice@alvoria.test", "confInfo", conf,
                "ulink_meeting_passowrd", "123456"));
        fragment(new SettingsRootFragment(), args("register_user", true));
        fragment(new ShareFragment(), args("URL", live.getUrl(), "TITLE", live.getSubject(), "DESC", live.getSponsor()));
        fragment(new SimpleMeetingInfoFragment(), liveArgs);
        fragment(new StatsFragment(), null);
        fragment(new UserPasswordLoginFragment(), null);
        fragment(new UserSelectedFragment(), args("content_type", 4, "users_selected", none));
        fragment(new UserStatusFragment(), args("content_type", 6, "user_status", "0"));
        fragment(new VideoBackgroundSelectorFragment(null, null, null), null);
        fragment(new VideoFragment(), args("need_slide_watermark", true, "need_main_watermark", false));
        fragment(new WaitingRoomFragment(), meetingArgs);
        fragment(new CountryPickerFragment(), args("content_type", 5));
        // Taken from the app's fragment factory instead of a constructor, so it is checked as the
        // emotion keyboard creates it.
        fragment(FragmentFactory.getSingleFactoryInstance().getFragment(EmotionUtils.EMOTION_CLASSIC_TYPE), null);
        // Opened through the DialogFragment path of fragment if it is one; the check then needs a
        // showing dialog instead of a view.
        fragment(new CaptchaDialog(null), null);

        // Runs after all cases, since it reads opened; its misses join the same failure list.
        everyScreenHasACase(declared);
        // One error reports all failures, with the count first and one screen per line.
        if (!failures.isEmpty()) {
            throw new AssertionError(failures.size() + " screens do not open:\n" + String.join("\n", failures));
        }
    }

    /** Logs in through the VMS login the way the password screen does and saves the session like it. */
    private String logIn(String user, String password) throws IOException {
        // The encrypted form is both sent and returned, and saveUserInfo stores it the same way.
        String encrypted = CryptoUtil.encrypt(password);
        // The third field is the current time in milliseconds, also passed through
        // CryptoUtil.encrypt.
        PasswordLoginReq req = new PasswordLoginReq(user, encrypted, CryptoUtil.encrypt(String.valueOf(System.currentTimeMillis())));
        Result<UserLoginRes> result;
        // A JSON POST through the app's own HTTP helper and Gson request interceptor; the response
        // is closed when the block ends, after its body has been read.
        try (Response r = AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/auth/login").reqObj(req)
                .requestInterceptor(new GsonRequestInterceptor()).build().request()) {
            result = JsonUtils.fromJson(r.body().string(), new TypeToken<Result<UserLoginRes>>() { }.getType());
        }
        // Any code other than 0, or an answer that does not parse, stops the whole test here,
        // since every later case needs the session.
        if (result == null || !Integer.valueOf(0).equals(result.getCode())) {
            throw new AssertionError("login at the stand-in server failed: " + (result == null ? null : result.getMessage()));
        }
        // Saves the session as the login screen does, so the screens opened later find a logged-in
        // user.
        UserUtil.saveUserInfo(result, encrypted);
        // Returned for the OAPasswordModifyActivity case.
        return encrypted;
    }

    /**
     * The result type is whatever the caller asks for: a TypeToken type for generic results or a
     * plain class; the token from Config goes in the Authorization header.
     */
    private <T> T get(String url, Type type) throws IOException {
        try (Response r = AsyncHttpUtil.get().url(url).addHeaderParam("Authorization", Config.getVmsToken()).build().request()) {
            return JsonUtils.fromJson(r.body().string(), type);
        }
    }

    /**
     * A call screen as CMServer opens it. CMServer, started with what MeetingService hands it after the ECM
     * login (the EMCU's url, the terminal's number and name, the CM room), registers alice-ANDROID in the CM
     * room; then either she dials a number as ConfInfoActivity.makeCMCall does (a room terminal: a SIP call;
     * a conference: a SIP conference),
     * or (number null) bob-ANDROID's Register calls her. The screen CMServer starts is opened with its intent.
     */
    private void callScreen(Class<? extends Activity> cls, String number) {
        // The EMCU URL and the CM room name come from the server, so the service and the incoming
        // caller register in the same room.
        String emcu = server.emcu().getUrl();
        String room = server.state().config.get("cmName").getAsString();
        // One proxy implements all three listener interfaces and returns null from each call, so
        // it can be passed wherever a listener is required.
        Object quiet = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CallEventObserver.class,
                RegisterServerObserver.class, FunCallback.class}, (proxy, method, args) -> null);
        // Only the incoming case builds a second terminal, as extension 8003 in the same room;
        // when dialling out it stays null.
        Register bob = number != null ? null : new Register(emcu, "Bob (Android)", "8003", room,
                (CallEventObserver) quiet, (RegisterServerObserver) quiet);
        // CMServer is started with the extras it reads: the EMCU URL, extension 8001, a display
        // name and the room.
        ServiceController<CMServer> cm = Robolectric.buildService(CMServer.class, intent(CMServer.class, "emcu_url", emcu,
                "cm_user_uri", "8001", "cm_user_name", "Alice (Android)", "cm_room_name", room));
        // create then onStartCommand with flags 0 and start id 1, as the system would deliver a
        // start.
        cm.create().startCommand(0, 1);
        // When dialling, the callee is the given number; when called, the call names 8001, the
        // service's own extension, as the target. The second CallMedia flag is true only when
        // dialling.
        OneCall call = new OneCall(new CallData(number != null ? number : "8001", false, new CallMedia(true, number != null), null));
        Intent started = null;
        // Registration is asynchronous; until keeps the main looper running until CallManager
        // reports CONNECTED or the deadline passes.
        if (!until(() -> CallManager.getInstance().getRegisterStatus() == RegisterStatus.CONNECTED)) {
            failures.add(cls.getSimpleName() + ": CMServer does not register in the CM room");
        } else if (number != null) {
            // Clears leftover started intents so the next one seen is the one the call produces.
            shadowOf(app).clearNextStartedActivities();
            CallManager.getInstance().call(call, (FunCallback<Void>) quiet);
        } else {
            // The second terminal registers and is awaited before it sends anything; the result of
            // that wait is not checked, and the check below still catches a call screen that never
            // opens.
            bob.register((FunCallback<ConferenceInfo>) quiet);
            until(() -> bob.getStatus() == RegisterStatus.CONNECTED);
            shadowOf(app).clearNextStartedActivities();
            // The call is sent as a "call-event" JSON message addressed to "system", with the
            // action set to "call".
            call.setAction("call");
            bob.sendMessage(JsonUtils.toJson(new CallEvent<>("call-event", call)), "system", null);
        }
        // The call screen is started by the service, not by the test, so the test polls for the
        // next started activity.
        if (until(() -> shadowOf(app).peekNextStartedActivity() != null)) {
            started = shadowOf(app).getNextStartedActivity();
        }
        // Passes only if the started intent's component is exactly the expected screen; the
        // message prints the intent that did start, or null.
        if (started == null || !cls.getName().equals(started.getComponent().getClassName())) {
            failures.add(cls.getSimpleName() + ": CMServer does not open it for a call, but " + started);
        } else {
            // Opened from the service's own intent, so the screen gets exactly the extras CMServer
            // gave it.
            activity(cls, started);
        }
        // Logs the second terminal out before the service stops.
        if (bob != null) {
            bob.logout();
        }
        // The service is destroyed and the wait runs until CallManager, a singleton, no longer
        // reports CONNECTED, so the next call case starts from an unregistered state.
        cm.destroy();
        until(() -> CallManager.getInstance().getRegisterStatus() != RegisterStatus.CONNECTED);
    }

    /** Settles until done holds, for at most 15 s. */
    private static boolean until(BooleanSupplier done) {
        // The condition is checked before each settle, so one that already holds returns true at
        // once; the deadline is 30 000 ms after the call, and when it passes with the condition
        // still false the result is false.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle();
        }
        return true;
    }

    /**
     * An ordinary screen: no forward is expected, so open checks for a resume and content instead.
     */
    private void activity(Class<? extends Activity> cls, Intent intent) {
        open(cls, intent, null);
    }

    /** An activity that only forwards: it must finish and start next. */
    private void trampoline(Intent intent, Class<? extends Activity> next) {
        // Always builds RouterActivity, whatever component the intent names.
        open(RouterActivity.class, intent, next);
    }

    /**
     * With next set, the screen is judged only as a forward; otherwise it must have resumed and
     * show content. Any throwable is recorded as a failure and the screen is still closed.
     */
    private void open(Class<? extends Activity> cls, Intent intent, Class<? extends Activity> next) {
        // The name includes the extras, so two cases of the same class, such as the
        // ContainerActivity content types, can be told apart in the failures.
        String name = cls.getSimpleName() + shown(intent.getExtras());
        // Recorded before building, so a screen that crashes still counts as covered and fails
        // only for its crash.
        opened.add(cls.getName());
        ActivityController<? extends Activity> c = null;
        try {
            // setup drives create, start, resume and visible in one call, so a failure in any of
            // them lands in the catch.
            c = Robolectric.buildActivity(cls, intent).setup();
            Activity a = c.get();
            ViewGroup content = a.findViewById(android.R.id.content);
            // Judged as it opens; a screen may close itself on what the server answers (or lacks).
            if (next != null) {
                // Reads the intent started during setup; close clears these after every case, so
                // an intent left by an earlier case cannot be read here.
                Intent started = shadowOf(app).getNextStartedActivity();
                if (!a.isFinishing() || started == null || !next.getName().equals(started.getComponent().getClassName())) {
                    failures.add(name + ": does not forward to " + next.getSimpleName());
                }
            } else if (!everResumed.contains(a)) {
                failures.add(name + ": not resumed");
            } else if ((content == null || content.getChildCount() == 0) && !NO_LAYOUT.contains(cls.getName())) {
                failures.add(name + ": no content view");
            }
            // Lets server answers arrive before closing, so crashes they cause are recorded for
            // this screen, not the next one.
            settle();
        } catch (Throwable t) {
            failures.add(name + ": " + describe(t));
        }
        // Runs after success and after failure; c is null when building threw, and close then only
        // clears started activities and services.
        close(c, name);
    }

    /**
     * Each fragment gets a fresh FragmentHost, so state from one case never reaches the next; a
     * DialogFragment is shown as a dialog, any other fragment is added to the host's content
     * frame.
     */
    private void fragment(Fragment f, Bundle args) {
        String name = f.getClass().getSimpleName() + shown(args);
        opened.add(f.getClass().getName());
        ActivityController<FragmentHost> host = null;
        try {
            host = Robolectric.buildActivity(FragmentHost.class).setup();
            // Set before the fragment is added, as fragment arguments must be.
            f.setArguments(args);
            FragmentManager fm = host.get().getSupportFragmentManager();
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).show(fm, name);
                // show only queues the transaction; running the pending ones makes the dialog
                // exist before the checks.
                fm.executePendingTransactions();
            } else {
                // commitNow adds it synchronously, with the display name also used as the fragment
                // tag.
                fm.beginTransaction().add(android.R.id.content, f, name).commitNow();
            }
            settle();
            // Read after settle, so a dialog dismissed on a server answer is seen as not showing.
            Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (!f.isResumed()) {
                failures.add(name + ": not resumed");
            } else if (f instanceof DialogFragment ? dialog == null || !dialog.isShowing() : f.getView() == null) {
                failures.add(name + ": no " + (f instanceof DialogFragment ? "dialog shown" : "view"));
            }
        } catch (Throwable t) {
            failures.add(name + ": " + describe(t));
        }
        // The host is closed after success and after failure; if building the host threw, it is
        // null.
        close(host, name);
    }

    private void close(ActivityController<? extends Activity> c, String name) {
        try {
            if (c != null) {
                // Only a screen still between resume and pause is paused; one that finished or
                // paused itself has already left the resumed set, so it goes straight to stop and
                // destroy.
                if (resumed.contains(c.get())) {
                    c.pause();
                }
                c.stop().destroy();
                // Lets work posted during teardown run now, so errors it throws count for this
                // screen.
                settle();
            }
        } catch (Throwable t) {
            // A failure the screen already showed on opening is not listed twice.
            if (!failures.contains(name + ": " + describe(t))) {
                failures.add(name + ": closing: " + describe(t));
            }
        }
        // Always cleared, even when c is null, so the next case's forward or call check sees only
        // intents it caused.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
    }

    /** Lets answers of the stand-in server arrive and runs what they post. */
    private static void settle() {
        // Four rounds of running the main looper and then sleeping 50 ms, about 200 ms in all,
        // give answers on background threads time to post back; the last idle runs what the final
        // sleep let in.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared; the loop then keeps running the
                // remaining rounds.
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each manifest activity and each fragment class of the app must have had a case above. */
    private void everyScreenHasACase(ActivityInfo[] declared) throws Exception {
        // ActivityInfo.name is fully qualified, as opened is, so the two compare directly.
        for (ActivityInfo a : declared) {
            if (!opened.contains(a.name)) {
                failures.add(a.name + ": declared in the manifest, but no case opens it here");
            }
        }
        // The compiled classes are read from target/classes under the working directory, and only
        // the app's own package is walked.
        Path classes = new File("target/classes").toPath();
        try (Stream<Path> files = Files.walk(classes.resolve("com/alvoria/phone"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String file = classes.relativize(p).toString();
                // Names with '$' are nested or anonymous classes and are skipped, so fragments
                // declared inside other classes need no case.
                if (!file.endsWith(".class") || file.contains("$")) {
                    continue;
                }
                // Drops the 6 characters of ".class" and turns the path into a class name:
                // com/alvoria/phone/fragment/MeFragment.class becomes
                // com.alvoria.phone.fragment.MeFragment.
                String cn = file.substring(0, file.length() - 6).replace(File.separatorChar, '.');
                // Loaded without initialising, so no static initialiser runs just for this check.
                Class<?> cls = Class.forName(cn, false, getClass().getClassLoader());
                // Abstract fragments and the listed base classes cannot be opened themselves and
                // need no case.
                if (Fragment.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())
                        && !opened.contains(cn) && !BASES.contains(cn)) {
                    failures.add(cn + ": a fragment, but no case opens it here");
                }
            }
        }
    }

    /** The root cause and where in the project's code it came from. */
    private static String describe(Throwable t) {
        // Follows causes down to the innermost one; the self-reference test stops a throwable that
        // names itself as its cause.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        // Reports the first frame from the project's packages, the app and its API, CM and ECM
        // code, instead of a framework frame: for example "java.lang.NullPointerException at
        // com.alvoria.phone.fragment.MeFragment.onViewCreated(...)".
        for (StackTraceElement e : t.getStackTrace()) {
            String c = e.getClassName();
            if (c.startsWith("com.alvoria.") || c.startsWith("com.mideto.") || c.startsWith("api.")
                    || c.startsWith("cm.") || c.startsWith("ecm.")) {
                return t + " at " + e;
            }
        }
        // When no frame is from those packages, only the exception text is kept.
        return t.toString();
    }

    /** Extras for the failure list: simple values in full, objects by key. */
    private static String shown(Bundle b) {
        // A null bundle gives "[]"; extras content_type 1 and live_info give "[content_type=1,
        // live_info]".
        List<String> out = new ArrayList<>();
        if (b != null) {
            for (String k : b.keySet()) {
                Object v = b.get(k);
                out.add(v instanceof String || v instanceof Number || v instanceof Boolean ? k + "=" + v : k);
            }
        }
        return out.toString();
    }

    /**
     * An explicit intent for cls, with its extras put in through args.
     */
    private Intent intent(Class<?> cls, Object... extras) {
        Intent intent = new Intent(app, cls);
        intent.putExtras(args(extras));
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Bundle args(Object... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            // A null value is stored with putString, whatever type the screen expects for that
            // key.
            if (v == null || v instanceof String) {
                b.putString(k, (String) v);
            } else if (v instanceof Boolean) {
                b.putBoolean(k, (Boolean) v);
            } else if (v instanceof Integer) {
                b.putInt(k, (Integer) v);
            } else if (v instanceof Long) {
                b.putLong(k, (Long) v);
            } else if (v instanceof Parcelable) {
                b.putParcelable(k, (Parcelable) v);
            } else if (v instanceof ArrayList) {
                b.putParcelableArrayList(k, (ArrayList<Parcelable>) v);
            } else {
                b.putSerializable(k, (Serializable) v);
            }
        }
        return b;
    }

    /**
     * A LinkedHashMap keeps the order the pairs are given in, so the JSON built from it has its
     * fields in the same order.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A model object as the app reads it from JSON. */
    private static <T> T as(Class<T> cls, Map<String, Object> fields) {
        // Serialised to JSON and parsed into cls, so a key only reaches the object if it matches a
        // field name the JSON parser maps.
        return JsonUtils.fromJson(JsonUtils.toJson(fields), cls);
    }
}
