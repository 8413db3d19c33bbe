package com.alvoria.phone.jobs;

import static com.alvoria.phone.jobs.Screens.settle;
import static com.alvoria.phone.jobs.Screens.tapped;
import static com.alvoria.phone.jobs.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.AppHost;
import com.alvoria.phone.R;
import com.alvoria.phone.StandIn;
import com.alvoria.phone.UlinkApplication;
import com.alvoria.phone.activity.*;
import com.alvoria.phone.fragment.*;
import com.alvoria.phone.model.TerminalStatus;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.view.captcha.CaptchaDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import api.callback.SignalingListener;
import api.model.User;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;
import ecm.EcmClient;
import stub.server.Json;
import stub.server.StandInServer;

/**
 * The session, contacts and me/settings jobs (jobs.md S1-S16, E1-E4, F1-F13) through the app's own
 * screens against the stand-in server: what the screens show, what they start, and what the server's
 * state holds afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountJobsTest {
    private StandInServer server;
    private Application app;
    private ServiceController<MeetingService> service;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /** A neutral host for fragments. */
    public static class Host extends AppCompatActivity {
    }

    @Before
    public void setUp() throws IOException {
        StandInServer.quiet = true;
        server = StandIn.start(0, 0, false);
        UlinkApplication.passwordErrorCount = 0;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Each step alone: a screen that closed itself is past some of them, and one left
            // undestroyed would still hear the ECM client in the next test.
            for (Runnable step : new Runnable[]{c::pause, c::stop, c::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException e) {
                    // already past that step
                }
            }
            if (c.get() instanceof SignalingListener) {
                EcmClient.instance().removeObserver((SignalingListener) c.get());
            }
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        EcmClient.instance().logout();
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    // ---- S: start and session --------------------------------------------------------------------

    /** S1: the first launch asks for consent; the link opens the agreement, refusing keeps asking, agreeing saves it. */
    @Test
    public void firstLaunchAsksForConsent() throws Exception {
        boot();
        open(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        DialogActivity dialog = open(DialogActivity.class, started(DialogActivity.class));
        TextView content = dialog.findViewById(R.id.tv_content);
        assertTrue(content.getText().toString(), content.getText().toString().contains("《隐私协议》"));
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        AgreementDetailActivity detail = open(AgreementDetailActivity.class, started(AgreementDetailActivity.class));
        assertFalse(detail.isFinishing());

        dialog.findViewById(R.id.tv_dialog_no).performClick();
        assertEquals("需要获得您的同意才能继续使用", toast());
        assertFalse(dialog.isFinishing());
        assertFalse(SpfUtils.getBoolean("agree_agreement", false));
        dialog.findViewById(R.id.tv_dialog_yes).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(SpfUtils.getBoolean("agree_agreement", false));
    }

    /** S2: after the countdown an expired session goes to the login screen, a live one to the main screen. */
    @Test
    public void splashRoutesBySession() throws Exception {
        boot("agree_agreement", true);
        StandIn.logIn("alice", "Alice@123");
        SpfUtils.putLong("sp_expire_time", System.currentTimeMillis() - 1000);
        open(SplashActivity.class, intent(SplashActivity.class));
        assertNotNull(started(LoginActivity.class));
        SpfUtils.putLong("sp_expire_time", System.currentTimeMillis() + 3600_000L);
        open(SplashActivity.class, intent(SplashActivity.class));
        assertTrue(started(MainActivity.class).getBooleanExtra("NormalBoot", false));
    }

    /** S4: a password login accepts the open agreements, signs in to OA and opens the main screen. */
    @Test
    public void passwordLogin() throws Exception {
        boot();
        UserPasswordLoginFragment page = loginPage(UserPasswordLoginFragment.class);
        type(page, R.id.et_username, "alice");
        type(page, R.id.et_password, "Alice@123");
        page.getView().findViewById(R.id.btn_login).performClick();
        assertTrue(started(MainActivity.class).getBooleanExtra("JumpFromLogin", false));
        assertEquals("alice", SpfUtils.getString("sp_auth_user", ""));
        assertTrue(SpfUtils.getBoolean("do_user_agreement", false));
        assertEquals(0, server.state().undoneAgreements("alice", "").size());
        assertEquals(0, (int) (Integer) server.state().checkOaToken(SpfUtils.getString("oa_token", ""))[0]);
    }

    /** S4 rule: after three wrong passwords the next attempt asks for the swipe captcha first. */
    @Test
    public void captchaAfterThreeWrongPasswords() throws Exception {
        boot();
        UserPasswordLoginFragment page = loginPage(UserPasswordLoginFragment.class);
        type(page, R.id.et_username, "alice");
        type(page, R.id.et_password, "wrong-1");
        for (int i = 0; i < 3; i++) {
            page.getView().findViewById(R.id.btn_login).performClick();
            until(() -> toast() != null && toast().contains("用户名或密码错误") ? true : null, "the refusal " + i);
            ShadowToast.reset();
        }
        page.getView().findViewById(R.id.btn_login).performClick();
        settle();
        assertTrue(page.getParentFragmentManager().findFragmentByTag("captcha") instanceof CaptchaDialog);
        assertEquals("", SpfUtils.getString("sp_token", ""));
    }

    /** S5: an OA account that must change its password is sent to the OA password page, which changes it. */
    @Test
    public void oaForcedPasswordChange() throws Exception {
        boot();
        LogManager.printConsole(true);
        AsyncHttpUtil.enableLog();
        UserPasswordLoginFragment page = loginPage(UserPasswordLoginFragment.class);
        type(page, R.id.et_username, "carol");
        type(page, R.id.et_password, "Carol@123");
        page.getView().findViewById(R.id.btn_login).performClick();
        Intent change = started(OAPasswordModifyActivity.class);
        assertEquals("carol", change.getStringExtra("login_name"));
        ActivityController<OAPasswordModifyActivity> c = Robolectric.buildActivity(OAPasswordModifyActivity.class, change).setup();
        opened.add(c);
        until(() -> c.get().findViewById(R.id.group_password_rule).getVisibility() == View.VISIBLE ? true : null, "the OA password rule");
        ((TextView) c.get().findViewById(R.id.et_new_password)).setText("Carol@456");
        ((TextView) c.get().findViewById(R.id.et_confirm_password)).setText("Carol@456");
        c.get().findViewById(R.id.btn_confirm_modify).performClick();
        until(() -> c.get().isFinishing() ? true : null, "the change");
        assertEquals(UserPasswordLoginFragment.RES_CODE_PASSWORD_MODIFY_SUCCESS, shadowOf(c.get()).getResultCode());
        JsonObject carol = server.state().users.get("u3");
        assertEquals("Carol@456", Json.str(carol, "password"));
        assertFalse(carol.has("mustChangePassword"));
        // The OA login and the change send no password in the url that servers and proxies record.
        List<String> oa = Screens.postsLogged("/cop-system/");
        assertEquals(oa.toString(), 2, oa.size());
        assertFalse(oa.toString(), oa.toString().toLowerCase().contains("password="));
    }

    /** S6: the SMS code the server sent (read from its stand-in inbox) logs Bob in. */
    @Test
    public void smsCodeLogin() throws Exception {
        boot();
        PhoneCodeLoginFragment page = loginPage(PhoneCodeLoginFragment.class);
        type(page, R.id.et_phone, "13800000002");
        page.getView().findViewById(R.id.btn_get_phone_code).performClick();
        TextView resend = page.getView().findViewById(R.id.btn_get_phone_code);
        until(() -> resend.getText().toString().endsWith("s后重新获取") ? true : null, "the resend countdown");
        assertFalse(resend.isEnabled());
        String code = JsonUtils.fromJson(get("/stub/sms/13800000002"), JsonObject.class).get("code").getAsString();
        type(page, R.id.et_phone_code, code);
        page.getView().findViewById(R.id.btn_login).performClick();
        assertTrue(started(MainActivity.class).getBooleanExtra("JumpFromLogin", false));
        assertEquals("bob", SpfUtils.getString("sp_auth_user", ""));
        assertEquals("", SpfUtils.getString("sp_auth_pwd", "x"));
    }

    /**
     * S9 / S13: the SSO app's callback link, routed by RouterActivity, logs in when it answers the app's own
     * request (its state); a cancelled one only says so.
     */
    @Test
    public void ssoCallbackLogsIn() throws Exception {
        boot();
        String scheme = app.getString(R.string.mideto_sso_schema);
        open(RouterActivity.class, tapped(RouterActivity.class, Uri.parse(scheme + "://cancel")));
        open(LoginActivity.class, started(LoginActivity.class));
        assertEquals("取消登录", toast());
        View sso = loginScreen().findViewById(R.id.tv_sso_login);
        until(() -> sso.isShown() ? true : null, "the SSO button");
        sso.performClick();
        String state = started(Activity.class, Intent.ACTION_VIEW).getData().getQueryParameter("state");
        String code = JsonUtils.fromJson(post("/stub/oauth/sso?identity=sso-alice"), JsonObject.class).get("code").getAsString();
        // A link with a code but not the request's state (one the app did not ask for) signs no one in.
        open(RouterActivity.class, tapped(RouterActivity.class, Uri.parse(scheme + "://authorize?code=" + code)));
        open(LoginActivity.class, started(LoginActivity.class));
        assertEquals("", SpfUtils.getString("sp_auth_user", ""));
        open(RouterActivity.class, tapped(RouterActivity.class, Uri.parse(scheme + "://authorize?code=" + code + "&state=" + state)));
        open(LoginActivity.class, started(LoginActivity.class));
        assertTrue(started(MainActivity.class).getBooleanExtra("JumpFromLogin", false));
        assertEquals("alice", SpfUtils.getString("sp_auth_user", ""));
    }

    /**
     * S7: WeCom sign-in through the phone's WeCom app. Without the app the user is told to install it; a
     * bound identity logs in; an unbound one binds an account on the bind page and then signs straight in.
     */
    @Test
    public void weComSignIn() throws Exception {
        boot();
        LoginActivity login = (LoginActivity) loginPage(UserPasswordLoginFragment.class).getActivity();
        login.findViewById(R.id.tv_qyweixin_login).performClick();
        assertEquals("请先安装企业微信", toast());
        PackageInfo weCom = new PackageInfo();
        weCom.packageName = SHARE_MEDIA.WXWORK.getAppPackage();
        shadowOf(app.getPackageManager()).installPackage(weCom);
        settle();
        login.findViewById(R.id.tv_qyweixin_login).performClick();
        allowWeComSignIn("ww-bob");
        assertTrue(started(MainActivity.class).getBooleanExtra("JumpFromLogin", false));
        assertEquals("bob", SpfUtils.getString("sp_auth_user", ""));

        login = (LoginActivity) loginPage(UserPasswordLoginFragment.class).getActivity();
        login.findViewById(R.id.tv_qyweixin_login).performClick();
        allowWeComSignIn("ww-new");
        WeixinBindActivity bind = open(WeixinBindActivity.class, started(WeixinBindActivity.class));
        ((TextView) bind.findViewById(R.id.et_username)).setText("erin");
        ((TextView) bind.findViewById(R.id.et_password)).setText("Erin@123");
        bind.findViewById(R.id.btn_bind).performClick();
        assertTrue(started(MainActivity.class).getBooleanExtra("JumpFromLogin", false));
        assertEquals("ww-new", Json.str(server.state().users.get("u5"), "wwUserId"));

        SpfUtils.putString("sp_auth_user", "");
        login = (LoginActivity) loginPage(UserPasswordLoginFragment.class).getActivity();
        login.findViewById(R.id.tv_qyweixin_login).performClick();
        allowWeComSignIn("ww-new");
        assertTrue(started(MainActivity.class).getBooleanExtra("JumpFromLogin", false));
        assertEquals("erin", SpfUtils.getString("sp_auth_user", ""));
    }

    /** S11: a normal boot refreshes the token, then loads the config (password length) and the menu tabs. */
    @Test
    public void normalBootLoadsSession() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        // The password login also keeps the ECM's OA addresses; without them the workspace tab logs out.
        String[] oa = Json.str(JsonUtils.fromJson(get("/ecm/terminal/oa"), JsonObject.class), "domain").split(";");
        SpfUtils.putString("oa_api_server", oa[0]);
        SpfUtils.putString("oa_server", oa[1]);
        String old = SpfUtils.getString("sp_token", "");
        MainActivity main = open(MainActivity.class, intent(MainActivity.class).putExtra("NormalBoot", true));
        until(() -> SpfUtils.getInt("pwd_length", -1) == 6 ? true : null, "the password length");
        until(() -> find(main, "通讯录"), "the contact tab");
        assertFalse(old.equals(SpfUtils.getString("sp_token", "")));
        assertEquals(0, (int) (Integer) server.state().checkToken(SpfUtils.getString("sp_token", ""))[0]);
        assertFalse(main.isFinishing());
    }

    /** S12: a reply that the token expired ends the session and opens the login screen with the reason. */
    @Test
    public void expiredTokenForcesReLogin() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        server.state().expireTokens();
        fragment(new MeFragment());
        Intent login = started(LoginActivity.class);
        assertEquals("登录过期", login.getStringExtra("Reason"));
        assertEquals("", SpfUtils.getString("sp_token", ""));
    }

    /** S14: the service registers at the ECM, opens the socket, and hears terminal presence from RabbitMQ. */
    @Test
    public void backgroundPresence() throws Exception {
        server.stop();
        server = StandIn.start(0, 0, true);
        assertTrue("the RabbitMQ broker is not running on 127.0.0.1:5672: start it with `sh stubs/server/start-broker.sh`",
                server.presence().isUp());
        boot();
        EventBus.getDefault().register(this);
        connect();
        assertEquals(server.socketBase(), SpfUtils.getString("sp_ecm_node_host", ""));
        assertEquals("8001", SpfUtils.getString("sp_ecm_number", ""));
        TerminalStatus own = until(() -> {
            for (Object e : events) {
                if (e instanceof TerminalStatus && "alice-ANDROID".equals(((TerminalStatus) e).getTerminalName())) {
                    return (TerminalStatus) e;
                }
            }
            return null;
        }, "alice-ANDROID's presence over RabbitMQ");
        assertEquals(1, own.getStatus());
    }

    @Subscribe
    public void onEvent(TerminalStatus status) {
        events.add(status);
    }

    /** S15: a subscribed conference that starts raises a heads-up notification opening its info screen. */
    @Test
    public void meetingStartedNotification() throws Exception {
        boot();
        connect();
        JsonObject conf = server.state().conferences.get("c1").deepCopy();
        conf.addProperty("startTime", System.currentTimeMillis());
        conf.addProperty("endTime", System.currentTimeMillis() + 3600_000L);
        server.channel().sendSubscribe("alice-ANDROID", "conf", conf);
        conf.addProperty("status", 1);
        server.channel().sendSubscribe("alice-ANDROID", "conf", conf);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = until(() -> {
            for (Notification each : shadowOf(nm).getAllNotifications()) {
                if ("周例会".equals(String.valueOf(each.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    return each;
                }
            }
            return null;
        }, "the meeting-started notification");
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ConfInfoActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("100001", tap.getStringExtra("ulink_meeting_number"));
    }

    /** S16: a server notice for the joined meeting is toasted; one for another meeting is not. */
    @Test
    public void conferenceNoticesToasted() throws Exception {
        boot();
        connect();
        server.channel().push("alice-ANDROID", "call-message", Json.obj("operator", "joinconf", "msgCode", "201", "confId", "c1").toString());
        EcmClient.instance().notifyJoinConfSuccess();
        server.channel().push("alice-ANDROID", "conf-message", Json.obj("confId", "c2", "msgKey", "conf.notice", "message", "别的会议").toString());
        server.channel().push("alice-ANDROID", "conf-message", Json.obj("confId", "c1", "msgKey", "conf.notice",
                "message", "会议将在5分钟后结束", "position", "top", "durationInSeconds", 5).toString());
        until(() -> "会议将在5分钟后结束".equals(toast()) ? true : null, "the notice toast");
        for (Toast t : shadowOf(app).getShownToasts()) {
            assertFalse("别的会议".equals(text(t)));
        }
        EcmClient.instance().notifyLeaveConf();
    }

    // ---- E: contacts -------------------------------------------------------------------------

    /** E1: the contact tab shows the org tree; drilling down lists the people; a person opens the profile. */
    @Test
    public void browsesContacts() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        Host host = fragment(new ContactFragment());
        row(until(() -> find(host, "研发部"), "the root's departments")).performClick();
        row(until(() -> find(host, "Bob Li"), "Bob in 研发部")).performClick();
        assertEquals("u2", started(UserInfoActivity.class).<User>getParcelableExtra("User").getId());
        assertTrue(find(host, "Carol Zhang") == null);
    }

    /** E1: with IM on, Alice's starred Bob shows starred; tapping the star unstars him at the server, again stars him. */
    @Test
    public void starsContacts() throws Exception {
        boot();
        server.state().config.addProperty("imEnabled", true);
        StandIn.logIn("alice", "Alice@123");
        SpfUtils.putBoolean("chat", true);
        Host host = fragment(new ContactFragment());
        row(until(() -> find(host, "研发部"), "the root's departments")).performClick();
        View star = row(until(() -> find(host, "Bob Li"), "Bob in 研发部")).findViewById(R.id.iv_star);
        until(() -> star.isSelected() ? true : null, "Bob's star");
        settleFor(500); // the list asks for the stars more than once; the later answers arrive too
        star.performClick();
        until(() -> star.isSelected() ? null : true, "the unstar");
        assertEquals(0, server.state().users.get("u1").getAsJsonArray("stars").size());
        star.performClick();
        until(() -> star.isSelected() ? true : null, "the star");
        assertEquals("bob", server.state().users.get("u1").getAsJsonArray("stars").get(0).getAsString());
    }

    /** E2: searching by name lists the match; tapping it opens the profile. */
    @Test
    public void searchesContacts() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        SearchContactActivity search = open(SearchContactActivity.class, intent(SearchContactActivity.class));
        ((TextView) search.findViewById(R.id.et_search)).setText("carol");
        row(until(() -> find(search, "Carol Zhang"), "Carol in the results")).performClick();
        User carol = started(UserInfoActivity.class).getParcelableExtra("User");
        assertEquals("u3", carol.getId());
        assertTrue(find(search, "Bob Li") == null);
    }

    /** E3: a profile shows phone and mail; dialing and mailing hand over to the dialer and mail app. */
    @Test
    public void contactProfileActions() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        SpfUtils.putBoolean("contact:ShowMobile", true);
        SpfUtils.putBoolean("contact:ShowMail", true);
        User bob = JsonUtils.fromJson(server.state().userView(server.state().users.get("u2")).toString(), User.class);
        UserInfoActivity info = open(UserInfoActivity.class, intent(UserInfoActivity.class).putExtra("User", bob));
        until(() -> find(info, "13800000002"), "Bob's mobile");
        info.phoneCall(); // bound to the view_phone_call group
        Intent dial = shadowOf(info).getNextStartedActivity();
        assertEquals("tel:13800000002", dial.getDataString());
        info.sendEmail();
        Intent mail = shadowOf(info).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(mail.getAction())) {
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals("mailto:bob@alvoria.test", mail.getDataString());
    }

    // ---- F: me and settings ------------------------------------------------------------------

    /** F1 / F3: the me page shows the user and tenant; the tenant row opens the tenant page. */
    @Test
    public void mePageAndTenant() throws Exception {
        boot();
        StandIn.logIn("bob", "Bob@1234");
        Host host = fragment(new MeFragment());
        assertNotNull(find(host, "Bob Li"));
        until(() -> find(host, app.getString(R.string.nonactivated)), "bob's account state (no cloud room)");
        host.findViewById(R.id.cl_my_tenant).performClick();
        TenantInfoActivity tenant = open(TenantInfoActivity.class, started(TenantInfoActivity.class));
        assertNotNull(find(tenant, "Alvoria 演示租户"));
    }

    /** F2: my info -> edit phone and mail saves them at the server. */
    @Test
    public void editsMyPhoneAndMail() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        SpfUtils.putBoolean("update_user", true);
        User alice = JsonUtils.fromJson(server.state().userView(server.state().users.get("u1")).toString(), User.class);
        MyInfoActivity info = open(MyInfoActivity.class, intent(MyInfoActivity.class).putExtra("UserInfo", alice));
        until(() -> find(info, "13800000001"), "my mobile");
        info.findViewById(R.id.base_nav_right).performClick();
        AccountModifyActivity edit = open(AccountModifyActivity.class, started(AccountModifyActivity.class));
        ((TextView) edit.findViewById(R.id.et_tel)).setText("13900000009");
        ((TextView) edit.findViewById(R.id.et_email)).setText("alice.wang@alvoria.test");
        edit.findViewById(R.id.base_nav_right).performClick();
        until(() -> edit.isFinishing() ? true : null, "the save");
        assertEquals("13900000009", Json.str(server.state().users.get("u1"), "mobilephone"));
        assertEquals("alice.wang@alvoria.test", Json.str(server.state().users.get("u1"), "email"));
    }

    /** F2: removing the account disables it at the server, ends the session and opens the login screen. */
    @Test
    public void removesAccount() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        User alice = JsonUtils.fromJson(server.state().userView(server.state().users.get("u1")).toString(), User.class);
        MyInfoActivity info = open(MyInfoActivity.class, intent(MyInfoActivity.class).putExtra("UserInfo", alice));
        info.removeAccount(info.findViewById(R.id.tv_remove_account));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.confirm));
        started(LoginActivity.class);
        assertEquals(0L, Json.num(server.state().users.get("u1"), "isactive", 1));
        assertEquals("", SpfUtils.getString("sp_token", ""));
    }

    /** F4: the personal account row lists the user's own cloud rooms. */
    @Test
    public void listsMyCloudRooms() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        Host host = fragment(new MeFragment());
        settleFor(500);
        host.findViewById(R.id.cl_account).performClick();
        ContainerActivity rooms = open(ContainerActivity.class, started(ContainerActivity.class));
        assertNotNull(until(() -> find(rooms, "Alice 的云会议室"), "Alice's cloud room"));
        assertTrue(find(rooms, "公共会议室") == null);
    }

    /** F5: changing the password saves it at the server, ends the session and opens the login screen. */
    @Test
    public void changesPassword() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        PasswordModifyActivity page = open(PasswordModifyActivity.class, intent(PasswordModifyActivity.class));
        ((TextView) page.findViewById(R.id.et_old_password)).setText("wrong");
        ((TextView) page.findViewById(R.id.et_new_password)).setText("Alice@456");
        ((TextView) page.findViewById(R.id.et_confirm_password)).setText("Alice@456");
        page.findViewById(R.id.btn_confirm_modify).performClick();
        until(() -> "原密码错误".equals(toast()) ? true : null, "the refusal");
        assertEquals("", ((TextView) page.findViewById(R.id.et_new_password)).getText().toString());
        ((TextView) page.findViewById(R.id.et_old_password)).setText("Alice@123");
        ((TextView) page.findViewById(R.id.et_new_password)).setText("Alice@456");
        ((TextView) page.findViewById(R.id.et_confirm_password)).setText("Alice@456");
        page.findViewById(R.id.btn_confirm_modify).performClick();
        started(LoginActivity.class);
        assertEquals("Alice@456", Json.str(server.state().users.get("u1"), "password"));
        assertEquals("", SpfUtils.getString("sp_token", ""));
    }

    /** F6: logout clears the session and opens the login screen. */
    @Test
    public void logsOut() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        Host host = fragment(new MeFragment());
        host.findViewById(R.id.cl_logout).performClick();
        Intent login = started(LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", SpfUtils.getString("sp_token", ""));
        assertEquals("", SpfUtils.getString("sp_userid", "x"));
    }

    /** F7: "check update" finds a newer published version; the accepted agreements are listed and open. */
    @Test
    public void checksUpdateAndListsAgreements() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        server.state().promise("alice", "", com.google.gson.JsonParser.parseString("[1,2]").getAsJsonArray());
        server.state().versions.get("ANDROID").addProperty("code", 20240101);
        server.state().versions.get("ANDROID").addProperty("version", "V1.4.0_20240101");
        VersionInfoActivity page = open(VersionInfoActivity.class, intent(VersionInfoActivity.class));
        TextView agreements = page.findViewById(R.id.tv_agreements);
        until(() -> agreements.getText().toString().contains("《用户协议》") ? true : null, "the accepted agreements");
        assertFalse(agreements.getText().toString().contains("旧版"));
        page.findViewById(R.id.btn_check_update).performClick();
        until(() -> find(page, "V1.4.0_20240101") != null || ((TextView) page.findViewById(R.id.tv_version)).getText().toString()
                .contains("V1.4.0_20240101") ? true : null, "the new version");
        assertEquals(app.getString(R.string.to_update), ((TextView) page.findViewById(R.id.btn_check_update)).getText().toString());
    }

    /** F8: the tenant survey shows its questions and the hotline; the answer is kept at the tenant. */
    @Test
    public void answersTenantSurvey() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        FeedbackActivity page = open(FeedbackActivity.class, intent(FeedbackActivity.class).putExtra("ID", "t1").putExtra("FeedbackType", 2));
        until(() -> find(page, "服务评分"), "the survey's question");
        assertEquals("400-000-0000转8001", ((TextView) page.findViewById(R.id.tv_consumer_hotline)).getText().toString());
        page.findViewById(R.id.tv_consumer_hotline).performClick();
        assertEquals("tel:400-000-0000", started(Activity.class, Intent.ACTION_DIAL).getDataString());
        page.findViewById(R.id.btn_submit_satisfaction).performClick();
        until(() -> page.isFinishing() ? true : null, "the submission");
        JsonElement answers = server.state().tenants.get("t1").get("satisfactionAnswers");
        assertEquals(1, answers.getAsJsonArray().size());
    }

    /** F10: a new server address is checked at its ECM, saved with its VMS, and the app goes back to login. */
    @Test
    public void changesServer() throws Exception {
        boot();
        StandIn.logIn("alice", "Alice@123");
        SpfUtils.putString("sp_vms_host", "");
        Host host = fragment(new ServerSettingFragment());
        ((TextView) host.findViewById(R.id.et_server_domain)).setText(server.ecmHost());
        ((TextView) host.findViewById(R.id.et_server_port)).setText(String.valueOf(server.httpPort()));
        host.findViewById(R.id.btn_update_server).performClick();
        assertTrue(started(LoginActivity.class).getBooleanExtra("queryUndoAgreement", false));
        assertEquals(server.httpBase(), SpfUtils.getString("sp_vms_host", ""));
        assertEquals(server.httpPort(), SpfUtils.getInt("sp_ecm_port", 0));
        assertTrue(SpfUtils.getStringSet("ServerList").toString().contains(String.valueOf(server.httpPort())));
    }

    /**
     * F11: choosing a language saves it and asks to restart; 确定 restarts the app, which comes up in that
     * language (English, then 简体中文 again); 取消 keeps the app running with the choice marked.
     */
    @Test
    public void switchesLanguage() throws Exception {
        boot("agree_agreement", true);
        assertTrue(restartWith(R.id.cl_en).contains("Password Login"));
        assertEquals("en", SpfUtils.getString("sp_language", ""));
        assertEquals("US", SpfUtils.getString("sp_country", ""));
        assertTrue(restartWith(R.id.cl_cn).contains("密码登录"));
        Host host = fragment(new MultiLangFragment());
        host.findViewById(R.id.cl_en).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.dialog_cancel));
        assertEquals(View.VISIBLE, host.findViewById(R.id.iv_en).getVisibility());
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }

    /**
     * Chooses that language and 确定: the app asks for its splash in a new task and ends its process (refused
     * on this thread, where the system would end it and start the app again); the splash started again leads
     * to the login screen, whose texts are returned.
     */
    private List<String> restartWith(int language) throws Exception {
        Host host = fragment(new MultiLangFragment());
        host.findViewById(language).performClick();
        Thread main = Thread.currentThread();
        System.setSecurityManager(AppHost.refusingExit(t -> t == main));
        try {
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.dialog_confirm));
            throw new AssertionError("the app did not end its process");
        } catch (SecurityException expected) {
            // the process ended
        } finally {
            System.setSecurityManager(null);
        }
        Intent splash = started(SplashActivity.class);
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        open(SplashActivity.class, splash);
        LoginActivity login = open(LoginActivity.class, started(LoginActivity.class));
        return Screens.texts(login.getWindow().getDecorView());
    }

    /** F12: with debug on the log goes to a file; the selected log file is zipped and stored at the ECM. */
    @Test
    public void uploadsLogFile() throws Exception {
        boot("sp_debug", true);
        StandIn.logIn("alice", "Alice@123");
        Host host = fragment(new SettingsRootFragment());
        assertTrue(((android.widget.CompoundButton) host.findViewById(R.id.sc_debug)).isChecked());
        // On a device each start is a new process; this JVM kept LogManager's file of the first test's app.
        java.lang.reflect.Method reopen = LogManager.class.getDeclaredMethod("initLogInstance");
        reopen.setAccessible(true);
        reopen.invoke(null);
        LogManager.i("AccountJobsTest", "日志上传测试");
        until(() -> LogManager.getLogFiles().isEmpty() ? null : true, "the log file");
        // Each line names the code that logged it.
        String written = new String(java.nio.file.Files.readAllBytes(LogManager.getLogFiles().get(0).toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("[AccountJobsTest.java->uploadsLogFile][AccountJobsTest]日志上传测试"));
        host.findViewById(R.id.cl_log).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView logs = dialog.findViewById(R.id.rv_log_list);
        until(() -> logs.getChildCount() > 1 ? true : null, "the log files");
        logs.getChildAt(logs.getChildCount() - 1).performClick();
        click(dialog, app.getString(R.string.confirm));
        until(() -> server.state().uploads.isEmpty() ? null : true, "the uploaded log");
        until(() -> "上传成功".equals(toast()) ? true : null, "the upload's toast");
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Starts the app pointed at the server, with extra settings (key, value, ...). */
    private void boot(Object... settings) throws IOException {
        Map<String, Object> m = StandIn.serverSettings(server.httpPort());
        for (int i = 0; i < settings.length; i += 2) {
            m.put((String) settings[i], settings[i + 1]);
        }
        StandIn.writeSettings(m);
        app = RuntimeEnvironment.getApplication();
        StandIn.checkPointed(server.httpPort());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Alice's session and the background service registered at the ECM with its socket open. */
    private void connect() throws Exception {
        StandIn.logIn("alice", "Alice@123");
        Intent start = new Intent(app, MeetingService.class).putExtra("TerminalName", SpfUtils.getString("sp_ecm_terminal_name", ""))
                .putExtra("AuthUser", SpfUtils.getString("sp_auth_user", "")).putExtra("AuthPwd", SpfUtils.getString("sp_auth_pwd", ""));
        service = Robolectric.buildService(MeetingService.class, start).create().startCommand(0, 1);
        until(() -> EcmClient.instance().isConnected() ? true : null, "the ECM connection");
    }

    /** Plays the phone's WeCom app: its user, signed in as that identity, allows the app's sign-in request. */
    private void allowWeComSignIn(String identity) throws Exception {
        Intent ask = started(Activity.class, UMShareAPI.ACTION_AUTHORIZE);
        assertEquals(SHARE_MEDIA.WXWORK.getAppPackage(), ask.getPackage());
        Bundle answer = new Bundle();
        answer.putString("code", JsonUtils.fromJson(post("/stub/oauth/ww?identity=" + identity), JsonObject.class).get("code").getAsString());
        ((ResultReceiver) ask.getParcelableExtra(UMShareAPI.EXTRA_RESULT)).send(Activity.RESULT_OK, answer);
    }

    private LoginActivity loginScreen() {
        return open(LoginActivity.class, intent(LoginActivity.class));
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T loginPage(Class<T> cls) throws Exception {
        LoginActivity login = loginScreen();
        return until(() -> {
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.getView() != null) {
                    return (T) f;
                }
            }
            return null;
        }, cls.getSimpleName());
    }

    private static void type(Fragment page, int id, String text) {
        TextView field = page.getView().findViewById(id);
        field.requestFocus();
        field.setText(text);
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

    private Host fragment(Fragment f) {
        Host host = open(Host.class, intent(Host.class));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        settle();
        return host;
    }

    /** Screens.started with the main looper's clock moving (Screens.tick). */
    private static Intent started(Class<? extends Activity> cls, String... action) throws Exception {
        return Screens.started(Screens::tick, cls, action);
    }

    /** The list row (a RecyclerView's child) holding that view. */
    private static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The shown view whose text is that, or null. */
    private static View find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no button " + text, v);
        v.performClick();
        settle();
    }

    private String get(String path) throws IOException {
        return call("GET", path);
    }

    private String post(String path) throws IOException {
        return call("POST", path);
    }

    /** A call to the stand-in's own /stub endpoints (the outside parties' side). */
    private String call(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.httpBase() + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String text(Toast t) {
        TextView v = t.getView() == null ? null : t.getView().findViewById(R.id.message);
        return v != null ? v.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private static void settleFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            settle();
        }
    }

    /** Screens.until with the main looper's clock moving (Screens.tick), so delayed posts (debounces, retries) run too. */
    private static <T> T until(Supplier<T> what, String waitingFor) throws InterruptedException {
        return Screens.until(Screens::tick, what, waitingFor);
    }
}
