package com.alvoria.phone.jobs;

import static com.alvoria.phone.jobs.Screens.settle;
import static com.alvoria.phone.jobs.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.ShadowImagesMedia;
import com.alvoria.phone.StandIn;
import com.alvoria.phone.activity.*;
import com.alvoria.phone.flutter.FlutterEngineUtil;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.SpfUtils;
import com.google.gson.JsonObject;
import com.idlefish.flutterboost.FlutterBoost;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

import ecm.EcmClient;
import stub.server.Json;
import stub.server.StandInServer;

/**
 * The main screen's remaining jobs (jobs.md M2-M5, M8) and the service's log upload (F13), and the
 * scan of a picked QR picture (C13), through the app's own screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainJobsTest {
    private StandInServer server;
    private Application app;
    private ServiceController<MeetingService> service;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        StandInServer.quiet = true;
        server = StandIn.start(0, 0, false);
        StandIn.writeSettings(StandIn.serverSettings(server.httpPort()));
        app = RuntimeEnvironment.getApplication();
        StandIn.checkPointed(server.httpPort());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            for (Runnable step : new Runnable[]{c::pause, c::stop, c::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException e) {
                    // already past that step
                }
            }
        }
        EcmClient.instance().logout();
        if (service != null) {
            service.destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
        server.stop();
    }

    /** F13: the ECM operator's "uploadLog" command has the service zip the latest logs and upload them, where the ECM keeps them. */
    @Test
    public void uploadsLogsOnTheEcmCommand() throws Exception {
        connect();
        // On a device each start is a new process; this JVM kept LogManager's file of the first test's app.
        java.lang.reflect.Method reopen = LogManager.class.getDeclaredMethod("initLogInstance");
        reopen.setAccessible(true);
        reopen.invoke(null);
        LogManager.i("MainJobsTest", "远程日志上传");
        String log = until(() -> LogManager.getLogFiles().isEmpty() ? null : LogManager.getLogFiles().get(0).getName(), "the log file");
        post("/stub/ecm/push/alice-ANDROID", "{\"operator\":\"uploadLog\",\"logDay\":3}");
        JsonObject kept = until(() -> server.state().uploads.isEmpty() ? null : server.state().uploads.get(0), "the uploaded logs");
        assertEquals("[\"" + log + "\"]", kept.get("files").toString());
    }

    /** M2: the avatar popup shows my IM status; choosing "away" saves it, and the dot follows when the IM side reports it. */
    @Test
    public void imStatusIsShownSavedAndFollowed() throws Exception {
        MainActivity main = main("erin", "Erin@123");
        View popup = popup(main, R.id.iv_header);
        assertEquals("在线", ((TextView) popup.findViewById(R.id.tv_user_status)).getText().toString());
        popup.findViewById(R.id.tv_user_status).performClick();
        Intent status = started(ContainerActivity.class);
        assertEquals("0", status.getStringExtra("user_status"));
        ContainerActivity page = open(ContainerActivity.class, status);
        page.findViewById(R.id.rl_offline).performClick();
        until(() -> "1".equals(Json.str(server.state().users.get("u5"), "onlineStatus")) ? true : null, "the saved status");
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_offline_check).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.iv_online_check).getVisibility());

        // The IM client (Flutter side) reports the status the server now holds.
        FlutterBoost.instance().sendEventToNative("serviceUserStatusChange", Collections.singletonMap("status",
                (Object) Integer.valueOf(Json.str(server.state().users.get("u5"), "onlineStatus"))));
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#EEA43C"), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) main.findViewById(R.id.iv_im_status_dot)).getColorFilter());
        assertEquals("离开", ((TextView) popup(main, R.id.iv_header).findViewById(R.id.tv_user_status)).getText().toString());
    }

    /** M3: the options menu's scan item opens the join screen's scanner, its create-group item (IM on) the Flutter user picker. */
    @Test
    public void optionsMenuScansOrCreatesAGroup() throws Exception {
        FlutterEngineUtil.init(app); // as the splash screen starts the Flutter side
        MainActivity main = main("erin", "Erin@123");
        popup(main, R.id.base_toolbar_options).findViewById(R.id.ll_scan).performClick();
        Intent scan = started(ManualJoinActivity.class);
        assertTrue(scan.getBooleanExtra("open_scanner", false));
        open(ManualJoinActivity.class, scan);
        assertNotNull(until(() -> shownDialog(R.id.tv_photo_scanner), "the scanner choice"));

        popup(main, R.id.base_toolbar_options).findViewById(R.id.ll_group).performClick();
        Intent group = started(MyFlutterBoostActivity.class);
        MyFlutterBoostActivity page = open(MyFlutterBoostActivity.class, group);
        assertEquals("page_userSelect", page.getUrl());
        assertEquals("createGroup", page.getUrlParams().get("pageFor"));
    }

    /** M4: Back once warns, twice within 2 s logs out of the ECM, stops the service and ends the app. */
    @Test
    public void backTwiceExits() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, mainIntent("alice", "Alice@123")).setup();
        opened.add(c);
        MainActivity main = until(() -> find(c.get(), "我的") != null ? c.get() : null, "the tabs");
        startService();
        back(main);
        assertEquals("再按一次退出程序", toast());
        back(main);
        c.newIntent(started(MainActivity.class));
        assertTrue(main.isFinishing());
        assertEquals(MeetingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        until(() -> server.channel().connectedSockets() == 0 ? true : null, "the ECM logout");
        // Destroyed, the screen leaves no receiver registered.
        c.pause().stop().destroy();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction("switchTab"));
        }
    }

    /**
     * M5: the workspace tab loads the OA page with the OA token; when the OA's check answers 9000 it logs in to OA
     * again, with no password in the url that servers and proxies record.
     */
    @Test
    public void workspaceLoadsOaAndLogsInAgain() throws Exception {
        MainActivity main = main("alice", "Alice@123");
        LogManager.printConsole(true);
        AsyncHttpUtil.enableLog();
        String token = SpfUtils.getString("oa_token", "");
        tap(find(main, "工作台"));
        WebView web = until(() -> {
            for (WebView w : views(main.getWindow().getDecorView(), WebView.class)) {
                if (w.isShown() && shadowOf(w).getLastLoadedUrl() != null) {
                    return w;
                }
            }
            return null;
        }, "the OA page");
        assertEquals(server.httpBase() + "/oa-web/#/home?token=" + token, shadowOf(web).getLastLoadedUrl());
        post("/stub/oa/expire", "");
        tap(find(main, "会议"));
        tap(find(main, "工作台"));
        String renewed = until(() -> token.equals(SpfUtils.getString("oa_token", token)) ? null : SpfUtils.getString("oa_token", ""), "the new OA token");
        assertEquals(0, (int) (Integer) server.state().checkOaToken(renewed)[0]);
        List<String> login = Screens.postsLogged("/cop-system/api/login");
        assertEquals(login.toString(), 1, login.size());
        assertFalse(login.toString(), login.toString().toLowerCase().contains("password="));
    }

    /** M8: a version published at the ECM raises the update dialog; "update" downloads the package and asks to install it. */
    @Test
    public void publishedVersionPromptsTheUpdate() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, mainIntent("alice", "Alice@123")).setup();
        opened.add(c);
        startService();
        post("/stub/ecm/version/ANDROID", "{\"code\":20240101,\"version\":\"V1.4.0_20240101\",\"string\":[\"会议体验优化\"],\"isupdate\":0}");
        DialogActivity dialog = open(DialogActivity.class, started(DialogActivity.class));
        assertEquals("版本：V1.4.0_20240101\n更新内容：\n", ((TextView) dialog.findViewById(R.id.tv_update_version)).getText().toString());
        dialog.findViewById(R.id.tv_dialog_yes).performClick();
        Intent install = started(Activity.class, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.alvoria.phone.fileProvider", install.getData().getAuthority());
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ulink.apk");
        try (ZipFile zip = new ZipFile(apk)) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("version.json")).readAllBytes(), StandardCharsets.UTF_8).contains("20240101"));
        }
    }

    /** C13: the gallery button picks a QR picture (the picker stand-in); its decoded meeting link joins the meeting. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(shadows = ShadowImagesMedia.class)
    public void joinsFromAPickedQrPicture() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Files.copy(Paths.get("src/test/resources/device/Pictures/meeting-100001.png"), new File(pictures, "meeting-100001.png").toPath());
        connect();
        ManualJoinActivity join = open(ManualJoinActivity.class, new Intent(app, ManualJoinActivity.class)
                .putExtra("register_user", true).putExtra("open_scanner", true));
        until(() -> shownDialog(R.id.tv_photo_scanner), "the scanner choice").findViewById(R.id.tv_photo_scanner).performClick();
        Intent pick = shadowOf(join).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ActivityController<?> picker = Robolectric.buildActivity(Class.forName(
                app.getPackageManager().resolveActivity(pick, 0).activityInfo.name).asSubclass(Activity.class), new Intent(pick)).setup();
        opened.add(picker);
        settle();
        ListView list = views(picker.get().getWindow().getDecorView(), ListView.class).get(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(join).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        settle();
        assertEquals("http://127.0.0.1:18080/join?confId=c1&pwd=123456", ((TextView) join.findViewById(R.id.et_meeting_url)).getText().toString());
        join.findViewById(R.id.btn_join).performClick();
        Intent info = started(ConfInfoActivity.class);
        assertEquals("c1", info.getStringExtra("ulink_confid"));
        assertEquals("123456", info.getStringExtra("ulink_meeting_passowrd"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The user's login as it leaves the session (OA addresses and token included), and the normal boot's intent. */
    private Intent mainIntent(String user, String password) throws IOException {
        StandIn.logIn(user, password);
        String[] oa = Json.str(JsonUtils.fromJson(call("GET", "/ecm/terminal/oa", null), JsonObject.class), "domain").split(";");
        SpfUtils.putString("oa_api_server", oa[0]);
        SpfUtils.putString("oa_server", oa[1]);
        SpfUtils.putString("oa_token", server.state().issueOaToken(server.state().findUserByLogin(user)));
        return new Intent(app, MainActivity.class).putExtra("NormalBoot", true);
    }

    /** The main screen once its tabs and my info (the avatar's tag) have loaded. */
    private MainActivity main(String user, String password) throws Exception {
        MainActivity main = open(MainActivity.class, mainIntent(user, password));
        until(() -> find(main, "我的") != null && main.findViewById(R.id.iv_header).getTag() != null ? true : null, "the tabs and my info");
        return main;
    }

    /** Alice's session and the background service registered at the ECM with its socket open. */
    private void connect() throws Exception {
        StandIn.logIn("alice", "Alice@123");
        app.startService(new Intent(app, MeetingService.class).putExtra("TerminalName", SpfUtils.getString("sp_ecm_terminal_name", ""))
                .putExtra("AuthUser", SpfUtils.getString("sp_auth_user", "")).putExtra("AuthPwd", SpfUtils.getString("sp_auth_pwd", "")));
        startService();
    }

    /** Runs the MeetingService the app started, until it is connected to the ECM. */
    private void startService() throws Exception {
        Intent start = until(() -> shadowOf(app).getNextStartedService(), "the service start");
        service = Robolectric.buildService(MeetingService.class, start).create().startCommand(0, 1);
        until(() -> EcmClient.instance().isConnected() ? true : null, "the ECM connection");
    }

    /** Taps the view and gives the content of the popup it opens. */
    private static View popup(Activity a, int anchor) {
        a.findViewById(anchor).performClick();
        settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** A tap on a text: the clickable view around it takes it. */
    private static void tap(View v) {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        settle();
        return c.get();
    }

    /** Screens.started with the main looper's clock moving (Screens.tick). */
    private static Intent started(Class<? extends Activity> cls, String... action) throws Exception {
        return Screens.started(Screens::tick, cls, action);
    }

    /** The latest dialog, when it is showing and holds that view. */
    private static android.app.Dialog shownDialog(int viewId) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
    }

    /** The shown view whose text is that, or null. */
    private static View find(Activity a, String text) {
        for (TextView v : views(a.getWindow().getDecorView(), TextView.class)) {
            if (v.isShown() && text.equals(v.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return found;
    }

    private String post(String path, String body) throws IOException {
        return call("POST", path, body);
    }

    /** A call to the stand-in server (its /stub console plays the ECM operator and the OA). */
    private String call(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.httpBase() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Screens.until with the main looper's clock moving (Screens.tick), so delayed posts (debounces, retries) run too. */
    private static <T> T until(Supplier<T> what, String waitingFor) throws InterruptedException {
        return Screens.until(Screens::tick, what, waitingFor);
    }
}
