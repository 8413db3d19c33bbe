package com.alvoria.phone.jobs;

import static com.alvoria.phone.jobs.Screens.started;
import static com.alvoria.phone.jobs.Screens.tick;
import static com.alvoria.phone.jobs.Screens.step;
import static com.alvoria.phone.jobs.Screens.find;
import static com.alvoria.phone.jobs.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.StandIn;
import com.alvoria.phone.activity.ConfInfoActivity;
import com.alvoria.phone.activity.ConferenceActivity;
import com.alvoria.phone.activity.SFUMeetingActivity;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.service.ScreenSharingOverlayService;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.view.emotionkeyboard.utils.EmotionUtils;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.util.Base64Util;
import com.yuyh.library.imgsel.ui.ImagePickActivity;

import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import api.IMeetingClient;
import api.MeetingClientManager;
import api.SFUClient;
import api.callback.SimpleMeetingCallback;
import api.util.BackgroundUtil;
import api.view.RendererView;
import api.model.JoinInfo;
import ecm.EcmClient;
import ecm.model.ConfInfo;
import io.socket.client.IO;
import io.socket.client.Socket;
import owt.base.LocalStream;
import owt.base.Stream;
import owt.conference.RemoteStream;
import stub.server.State;
import stub.server.StandInServer;

/**
 * The in-meeting jobs (jobs.md C20, C22, C24, C26, C27, C29, C30) on the running MCU and SFU meeting
 * screens, opened as ConfInfoActivity opens them after the join, against the stand-in server, with Bob
 * on a second client of the room (and, for chat, his phone's own ECM socket).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35, qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InMeetingJobsTest {
    private StandInServer server;
    private Application app;
    private ServiceController<MeetingService> service;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final List<IMeetingClient> others = new ArrayList<>();
    private Socket bobPhone;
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
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
    }

    @After
    public void tearDown() {
        EcmClient.instance().logout();
        if (bobPhone != null) {
            bobPhone.close();
        }
        for (IMeetingClient c : others) {
            step(crashes, c::leave);
        }
        for (ActivityController<?> c : opened) {
            step(crashes, () -> c.pause().stop());
            step(crashes, c::destroy);
            step(crashes, Screens::tick);
        }
        for (ServiceController<?> c : services) {
            step(crashes, c::destroy);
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

    /**
     * C20 on the MCU screen: text with an emoji to everyone and a picture to Bob alone reach his phone
     * (the picture through /ecm/msg/fileUpload); his answer shows in Alice's chat.
     */
    @Test
    public void chatReachesBobAndShowsHisAnswer() throws Exception {
        ConferenceActivity meeting = meeting("c2", ConferenceActivity.class);
        BlockingQueue<JSONObject> bobGets = bobsPhone();
        bob("100002");
        more(meeting, "聊天");
        View chat = meeting.findViewById(R.id.fl_chat_container);
        EditText input = chat.findViewById(R.id.et_message);
        input.setText("大家好");
        input.setSelection(3); // the cursor after what was typed
        chat.findViewById(R.id.iv_input_switch).performClick();
        tick();
        GridView emojis = until(() -> first(chat.findViewById(R.id.emotion_layout), GridView.class), "the emoji grid");
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        String emoji = EmotionUtils.unicodeToString((String) emojis.getAdapter().getItem(0));
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        back(meeting); // closes the emoji panel, the messages show
        JSONObject got = bobGets.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob gets alice's message", got);
        assertEquals("大家好" + emoji, got.getString("msg"));
        assertEquals("Alice Wang", got.getString("from"));
        assertEquals("", got.getString("to"));

        // A picture to Bob alone: the spinner's Bob Li, the picker's picture.
        chat.findViewById(R.id.sp_to_someone).performClick();
        tick();
        tapInPopup(meeting, "Bob Li");
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/photo.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        chat.findViewById(R.id.iv_image).performClick();
        tick();
        Intent pick = shadowOf(meeting).getNextStartedActivityForResult().intent;
        Activity picker = open(ImagePickActivity.class, pick);
        tap(picker.getWindow().getDecorView(), "photo.jpg");
        tap(picker.getWindow().getDecorView(), "OK(1/1)");
        shadowOf(meeting).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        JSONObject img = until(bobGets::poll, "the picture on Bob's phone");
        assertEquals(participantId("100002", "bob-ANDROID"), img.getString("to"));
        try (InputStream in = new URL(img.getJSONObject("msg").getString("uri")).openStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(picture.toPath()), in.readAllBytes()));
        }

        bobPhone.emit("live-message", new JSONObject().put("live_id", "c2").put("from", "Bob Li")
                .put("from_id", participantId("100002", "bob-ANDROID")).put("to", "").put("msg", "收到").toString());
        until(() -> texts(chat).contains("收到") ? true : null, "Bob's answer in Alice's chat");
    }

    /**
     * C20 on the SFU screen: Bob's message, come before the chat panel was opened, shows when Alice
     * opens it; her answer to him alone reaches his phone.
     */
    @Test
    public void sfuChatKeepsBobsEarlierMessageAndAnswersHim() throws Exception {
        SFUMeetingActivity meeting = meeting("c5", SFUMeetingActivity.class);
        BlockingQueue<JSONObject> bobGets = bobsPhone();
        bob("100004");
        String bobId = participantId("100004", "bob-ANDROID");
        bobPhone.emit("live-message", new JSONObject().put("live_id", "c5").put("from", "Bob Li")
                .put("from_id", bobId).put("to", "").put("msg", "我先到了").toString());
        until(() -> messagesTo("c5", "alice") > 0 ? true : null, "Bob's message sent");
        more(meeting, "聊天");
        View chat = meeting.findViewById(R.id.fl_chat_container);
        until(() -> texts(chat).contains("我先到了") ? true : null, "Bob's message in Alice's chat");
        chat.findViewById(R.id.sp_to_someone).performClick();
        tick();
        tapInPopup(meeting, "Bob Li");
        EditText input = chat.findViewById(R.id.et_message);
        input.setText("欢迎");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        JSONObject got = bobGets.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob gets alice's answer", got);
        assertEquals("欢迎", got.getString("msg"));
        assertEquals(bobId, got.getString("to"));
    }

    /** C22 on the MCU screen: the statistics panel shows what the stand-in engine reports (no media: nothing sent). */
    @Test
    public void mcuStatisticsPanelShowsTheEnginesReport() throws Exception {
        ConferenceActivity meeting = meeting("c2", ConferenceActivity.class);
        more(meeting, "统计信息");
        TextView sent = meeting.findViewById(R.id.tv_stats_outbound_bitrate);
        until(() -> sent.isShown() && "0kbps".contentEquals(sent.getText()) ? true : null, "the sent bitrate");
        assertEquals("0x0", ((TextView) meeting.findViewById(R.id.tv_stats_outbound_res)).getText().toString());
        assertTrue(!meeting.findViewById(R.id.include_conference_footer).isShown());
        meeting.findViewById(R.id.btn_stats_close).performClick();
        tick();
        assertTrue(!sent.isShown());
    }

    /** C22 on the SFU screen: its own statistics panel, of the camera's publication. */
    @Test
    public void sfuStatisticsPanelShowsTheEnginesReport() throws Exception {
        SFUMeetingActivity meeting = meeting("c5", SFUMeetingActivity.class);
        more(meeting, "统计信息");
        TextView sent = meeting.findViewById(R.id.tv_stats_outbound_bitrate);
        until(() -> sent.isShown() && "0kbps".contentEquals(sent.getText()) ? true : null, "the sent bitrate");
        meeting.findViewById(R.id.btn_stats_close).performClick();
        tick();
        assertTrue(!sent.isShown());
    }

    /**
     * C24 on the MCU screen: 共享屏幕, the system's capture consent, the overlay permission held: the
     * screen stream goes out, Bob's client sees it; away from the meeting the overlay shows 共享中, a tap
     * on it returns to the meeting and stops the share, which Bob sees end.
     */
    @Test
    public void mcuScreenSharingPublishesUntilTheOverlayReturns() throws Exception {
        ConferenceActivity meeting = meeting("c2", ConferenceActivity.class);
        IMeetingClient bob = bob("100002");
        Intent consent = systemScreenCaptureConsent();
        ShadowSettings.setCanDrawOverlays(true);
        more(meeting, "共享屏幕");
        Intent asked = shadowOf(meeting).getNextStartedActivityForResult().intent;
        assertEquals(consent.getComponent(), asked.getComponent());
        shadowOf(meeting).receiveResult(asked, Activity.RESULT_OK, new Intent());
        ScreenSharingOverlayService overlay = startedService(ScreenSharingOverlayService.class);
        until(() -> screenStream(bob), "the screen stream on Bob's client");

        // Home: the meeting goes to the background, the overlay tells the share.
        ActivityController<?> screen = opened.get(opened.size() - 1);
        screen.pause().stop();
        View window = (View) ReflectionHelpers.getField(overlay, "windowView");
        until(() -> texts(window).contains("共享中") ? true : null, "共享中 on the overlay");
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent back = started(Screens::tick, ConferenceActivity.class);
        assertEquals(ConferenceActivity.class.getName(), back.getComponent().getClassName());
        screen.restart().start().resume();
        until(() -> screenStream(bob) == null ? true : null, "the screen stream ended for Bob");
    }

    /**
     * C24 on the SFU screen: the overlay permission granted in the system's settings on the way; the
     * overlay, 共享中, returns to the meeting; 停止共享 unpublishes, which Bob sees.
     */
    @Test
    public void sfuScreenSharingAsksForTheOverlayAndStopsFromTheMenu() throws Exception {
        SFUMeetingActivity meeting = meeting("c5", SFUMeetingActivity.class);
        IMeetingClient bob = bob("100004");
        systemScreenCaptureConsent();
        more(meeting, "共享屏幕");
        shadowOf(meeting).receiveResult(shadowOf(meeting).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        Intent settings = shadowOf(meeting).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true); // the user allows it there and comes back
        shadowOf(meeting).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ScreenSharingOverlayService overlay = startedService(ScreenSharingOverlayService.class);
        until(() -> screenStream(bob), "the screen stream on Bob's client");
        View window = (View) ReflectionHelpers.getField(overlay, "windowView");
        until(() -> texts(window).contains("共享中") ? true : null, "共享中 on the overlay");
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        started(Screens::tick, SFUMeetingActivity.class);
        more(meeting, "停止共享");
        until(() -> screenStream(bob) == null ? true : null, "the screen stream ended for Bob");
    }

    /**
     * C26: a background and the mirror chosen on the details screen's row are kept and applied in the
     * meeting (the local preview mirrored); 更多 → 虚拟背景 there shows them and changes them.
     */
    @Test
    public void backgroundAndMirrorFromTheDetailsApplyInTheMeeting() throws Exception {
        ConfInfoActivity info = info("c2");
        CompoundButton video = info.findViewById(R.id.switch_auto_video);
        if (!video.isChecked()) {
            video.performClick();
        }
        info.findViewById(R.id.cl_virtual_background).performClick();
        View selector = backgroundSelector(info);
        background(selector, 2).performClick();
        selector.findViewById(R.id.switch_preview_mirror).performClick();
        selector.findViewById(R.id.btn_confirm).performClick();
        tick();
        assertTrue(BackgroundUtil.isEnableHumanSeg());
        assertEquals(BackgroundUtil.getBackgrounds().get(2).getBackgroundBitmap(), BackgroundUtil.getBackground());

        ConferenceActivity meeting = join(info, ConferenceActivity.class);
        SurfaceViewRenderer preview = until(() -> localRenderer(meeting.getWindow().getDecorView()), "the local preview");
        assertTrue("the preview mirrored", preview.isMirror());
        more(meeting, "虚拟背景");
        selector = backgroundSelector(meeting);
        assertTrue(BackgroundUtil.getBackgrounds().get(2).isSelected());
        CompoundButton mirror = selector.findViewById(R.id.switch_preview_mirror);
        assertTrue(mirror.isChecked());
        mirror.performClick();
        background(selector, 0).performClick();
        selector.findViewById(R.id.btn_confirm).performClick();
        tick();
        assertTrue(!preview.isMirror());
        assertTrue(!BackgroundUtil.isEnableHumanSeg());
    }

    /** C26 on the SFU screen: 更多 → 虚拟背景 blurs (segmentation on, no picture) and mirrors the client's preview. */
    @Test
    public void sfuBackgroundBlursAndMirrorsThePreview() throws Exception {
        SFUMeetingActivity meeting = meeting("c5", SFUMeetingActivity.class);
        more(meeting, "虚拟背景");
        View selector = backgroundSelector(meeting);
        background(selector, 1).performClick();
        CompoundButton mirror = selector.findViewById(R.id.switch_preview_mirror);
        if (mirror.isChecked()) {
            mirror.performClick();
        }
        mirror.performClick();
        selector.findViewById(R.id.btn_confirm).performClick();
        tick();
        assertTrue(BackgroundUtil.isEnableHumanSeg());
        assertEquals(null, BackgroundUtil.getBackground());
        assertTrue(SpfUtils.getBoolean("preview_mirror", false));
        RendererView local = until(() -> first(meeting.getWindow().getDecorView(), RendererView.class), "the local view");
        assertTrue(first(local, SurfaceViewRenderer.class).isMirror());
    }

    /**
     * C27: the audio button switches speaker and earpiece; a wired headset plugged in takes the call
     * and the button then offers headset or speaker.
     */
    @Test
    public void audioRouteSwitchesAndFollowsAWiredHeadset() throws Exception {
        ConferenceActivity meeting = meeting("c2", ConferenceActivity.class);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        View button = meeting.findViewById(R.id.iv_audio_switch);
        assertTrue(button.isShown());
        assertTrue("the speaker by default", audio.isSpeakerphoneOn());
        button.performClick();
        tick();
        assertTrue("the earpiece", !audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // The device: a wired headset plugged in.
        shadowOf(audio).setOutputDevices(Arrays.asList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        tick();
        assertEquals(R.drawable.ic_headset_audio_switch, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
        button.performClick();
        tick();
        Dialog routes = ShadowDialog.getLatestDialog();
        assertTrue(find(routes.getWindow().getDecorView(), "听筒") == null);
        tap(routes.getWindow().getDecorView(), "扬声器");
        assertTrue(audio.isSpeakerphoneOn());
        button.performClick();
        tick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "有线耳机");
        assertTrue(!audio.isSpeakerphoneOn());
    }

    /**
     * C29: with the screen off the meeting posts its lock-screen notification; its mic button (the
     * AudioMute broadcast) switches Alice's mic, which Bob's client hears of.
     */
    @Test
    public void screenOffNotificationMutesTheMic() throws Exception {
        ConferenceActivity meeting = meeting("c2", ConferenceActivity.class);
        IMeetingClient bob = bob("100002");
        String alice = participantId("100002", "alice-ANDROID");
        RemoteStream camera = until(() -> {
            for (RemoteStream s : bob.getRealClient().info().getRemoteStreams()) {
                if (alice.equals(s.origin())) {
                    return s;
                }
            }
            return null;
        }, "Alice's stream on Bob's client");
        assertEquals("inactive", camera.audioStatus); // she joins muted (the details' default)

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // the device's screen goes off
        tick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification lock = shadowOf(notifications).getNotification(2);
        assertNotNull("the lock-screen notification", lock);
        View shown = lock.contentView.apply(app, new FrameLayout(app));
        assertEquals("项目评审会", ((TextView) shown.findViewById(R.id.tv_meeting_title)).getText().toString());
        shown.findViewById(R.id.iv_mic_switch).performClick();
        until(() -> "active".equals(camera.audioStatus) ? true : null, "Alice's mic on for Bob's client");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        tick();
        shown = shadowOf(notifications).getNotification(2).contentView.apply(app, new FrameLayout(app));
        shown.findViewById(R.id.iv_mic_switch).performClick();
        until(() -> "inactive".equals(camera.audioStatus) ? true : null, "Alice muted again on Bob's client");
    }

    /**
     * C30: the network goes, the ECM socket with it (网络重连中…) and then the meeting's session: the
     * rejoin dialog shows; with the network and the ECM back, the ECM's joinconf puts Alice back in
     * the room and the dialog goes.
     */
    @Test
    public void networkOutageShowsTheRejoinDialogAndRejoins() throws Exception {
        ConferenceActivity meeting = meeting("c2", ConferenceActivity.class);
        String before = participantId("100002", "alice-ANDROID");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null); // the device loses its network
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        post("/stub/ecm/outage?ms=3000");
        View reconnecting = meeting.findViewById(R.id.layout_conference_reconnect);
        until(() -> reconnecting.isShown() ? true : null, "网络重连中…");
        post("/stub/conference/c2/drop/alice");
        Dialog rejoin = until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && find(d.getWindow().getDecorView(), "重新入会") != null ? d : null;
        }, "the rejoin dialog");
        assertEquals(null, participantId("100002", "alice-ANDROID"));

        shadowOf(connectivity).setActiveNetworkInfo(network); // and gets it back
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String after = until(() -> participantId("100002", "alice-ANDROID"), "Alice back in the room");
        assertTrue(!after.equals(before));
        until(() -> !rejoin.isShowing() && !reconnecting.isShown() ? true : null, "the dialog and 网络重连中… gone");
        assertEquals(after, MeetingClientManager.getClient().getRealClient().info().self().id);
    }

    // ---- the meeting and Bob -------------------------------------------------------------------

    /** Alice logged in, her phone on the ECM; ConfInfoActivity's join opens the meeting screen, joined. */
    private <A extends Activity> A meeting(String confId, Class<A> cls) throws Exception {
        return join(info(confId), cls);
    }

    /** Alice logged in, her phone on the ECM, the meeting's details as the meeting list opens them. */
    private ConfInfoActivity info(String confId) throws Exception {
        StandIn.logIn("alice", "Alice@123");
        Intent start = new Intent(app, MeetingService.class).putExtra("TerminalName", SpfUtils.getString("sp_ecm_terminal_name", ""))
                .putExtra("AuthUser", SpfUtils.getString("sp_auth_user", "")).putExtra("AuthPwd", SpfUtils.getString("sp_auth_pwd", ""));
        service = Robolectric.buildService(MeetingService.class, start).create().startCommand(0, 1);
        until(() -> EcmClient.instance().isConnected() ? true : null, "the ECM connection");
        ConfInfo conf = JsonUtils.fromJson(server.state().conferences.get(confId).toString(), ConfInfo.class);
        return open(ConfInfoActivity.class, new Intent(app, ConfInfoActivity.class).putExtra("ConfInfo", conf)
                .putExtra("ulink_confid", confId).putExtra("ulink_meeting_number", conf.getConfNum())
                .putExtra("ulink_meeting_passowrd", conf.getPin()));
    }

    /** 加入会议 on the details: the meeting screen it opens, once its join completed. */
    private <A extends Activity> A join(ConfInfoActivity info, Class<A> cls) throws Exception {
        shadowOf(app).clearNextStartedActivities();
        info.findViewById(R.id.btn_join_meeting).performClick();
        Intent next = started(Screens::tick, cls);
        opened.get(opened.size() - 1).pause(); // the details go behind the meeting
        A meeting = open(cls, next);
        until(() -> MeetingClientManager.getClient().getRealClient().info() != null ? true : null, "the join");
        return meeting;
    }

    /** Bob on a second client of the room (after Alice: both test clients share the device id). */
    private IMeetingClient bob(String confNum) throws Exception {
        IMeetingClient bob = new SFUClient(app, Config.getIceServers());
        others.add(bob);
        bob.setCallback(new SimpleMeetingCallback());
        bob.join(new JoinInfo("bob-ANDROID", "u2", "Bob Li", confNum, "", "isp_default", server.emcu().getUrl(),
                Config.getVmsUrl(), Base64Util.encode("emcu:emcu-secret".getBytes()), false, null));
        until(() -> MeetingClientManager.getClient().getRealClient().info().getParticipants().size() == 2 ? true : null,
                "Bob in Alice's meeting");
        return bob;
    }

    /** The background selector shown over a screen, laid out. */
    private static View backgroundSelector(androidx.fragment.app.FragmentActivity screen) throws Exception {
        return until(() -> {
            androidx.fragment.app.Fragment f = screen.getSupportFragmentManager().findFragmentByTag("VideoBackgroundSelectorFragment");
            View v = f == null || f.getView() == null ? null : f.getView();
            return v != null && ((ViewGroup) v.findViewById(R.id.rv_background)).getChildCount() > 3 ? v : null;
        }, "the background selector");
    }

    /** A background of the selector's list (after its pull header). */
    private static View background(View selector, int position) {
        return ((ViewGroup) selector.findViewById(R.id.rv_background)).getChildAt(position + 1);
    }

    /** The renderer that shows the local stream, or null. */
    private static SurfaceViewRenderer localRenderer(View v) {
        if (v instanceof SurfaceViewRenderer && v.getTag(R.id.render_stream) instanceof LocalStream) {
            return (SurfaceViewRenderer) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SurfaceViewRenderer found = localRenderer(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device's screen-capture consent dialog (System UI), which the capture intent names. */
    private Intent systemScreenCaptureConsent() {
        Intent consent = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
        return consent;
    }

    /** A service the app started, created and started as the system does. */
    private <S extends Service> S startedService(Class<S> cls) throws Exception {
        Intent i = until(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            while (next != null && !cls.getName().equals(next.getComponent().getClassName())) {
                next = shadowOf(app).getNextStartedService();
            }
            return next;
        }, cls.getSimpleName() + " started");
        ServiceController<S> c = Robolectric.buildService(cls, i).create().startCommand(0, 1);
        services.add(c);
        tick();
        return c.get();
    }

    /** A screen-cast stream Bob's client has in the room, or null. */
    private static RemoteStream screenStream(IMeetingClient bob) {
        for (RemoteStream s : bob.getRealClient().info().getRemoteStreams()) {
            if (s.getStreamSourceInfo().videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST) {
                return s;
            }
        }
        return null;
    }

    /** A call to the stand-in server's console. */
    private void post(String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(server.httpBase() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        assertEquals(path, 200, c.getResponseCode());
    }

    /** How many chat messages the server delivered to that user's phone in the meeting. */
    private int messagesTo(String confId, String login) {
        try (InputStream in = new URL(server.httpBase() + "/stub/conference/" + confId + "/messages/" + login).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("data").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bob's phone on the ECM socket: the live-message events it gets. */
    private BlockingQueue<JSONObject> bobsPhone() {
        State.Registration reg = server.state().register("bob-ANDROID", "u2", "isp_default", "");
        IO.Options o = new IO.Options();
        o.forceNew = true;
        o.transports = new String[]{"websocket"};
        o.query = "terminalName=bob-ANDROID&token=" + reg.token;
        bobPhone = IO.socket(URI.create(server.socketBase()), o);
        BlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
        bobPhone.on("live-message", args -> {
            try {
                got.add(new JSONObject(args[0].toString()));
            } catch (Exception e) {
                crashes.add(e);
            }
        });
        bobPhone.connect();
        return got;
    }

    // ---- taps ----------------------------------------------------------------------------------

    /** 更多, then one of its items. */
    private void more(Activity meeting, String item) throws Exception {
        meeting.findViewById(R.id.ll_more).performClick();
        tick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
    }

    /** Taps the shown view with that text under root (a list row as an item click). */
    private static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text + " shown", v);
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView && !v.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        tick();
    }

    /** The Back key, as the device delivers it to the screen. */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        tick();
    }

    /** Taps the view with that text in a popup window shown over the screen. */
    private static void tapInPopup(Activity screen, String text) {
        ShadowWindowManagerImpl wm = Shadow.extract(screen.getWindowManager());
        for (View w : wm.getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            if (lp.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && lp.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW && lp.token == screen.getWindow().getDecorView().getWindowToken()
                    && find(w, text) != null) {
                tap(w, text);
                return;
            }
        }
        throw new AssertionError("no popup shows " + text);
    }

    /** The first shown view of that class under v, or null. */
    private static <T extends View> T first(View v, Class<T> cls) {
        if (v == null || !v.isShown()) {
            return null;
        }
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The EMCU participant id of a terminal in a room, or null. */
    private String participantId(String room, String terminal) {
        for (Map<String, Object> p : server.emcu().getParticipants(room)) {
            if (String.valueOf(p.get("user")).contains("\"uuid\":\"" + terminal + "\"")) {
                return String.valueOf(p.get("id"));
            }
        }
        return null;
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        tick();
        return c.get();
    }

    /** Screens.until with the main looper's clock moving (Screens.tick), so delayed posts (debounces, retries) run too. */
    private static <T> T until(Supplier<T> what, String waitingFor) throws InterruptedException {
        return Screens.until(Screens::tick, what, waitingFor);
    }
}
