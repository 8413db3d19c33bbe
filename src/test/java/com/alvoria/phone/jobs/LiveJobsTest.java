/*
 * Drives the app's live screens under Robolectric against a local HTTP and socket server started
 * anew for every test, then checks both what the screens show and what the server recorded. Each
 * test logs in with the same request the login screen sends. It opens activities through open so
 * tearDown can close them. It waits with until and settle, which pump the main looper in 50 ms
 * steps, because network answers arrive on other threads and reach the screens only when the
 * looper runs. Socket tests call logIn before connectEcm, since connectEcm reads the saved login
 * name. Helpers read private fields by reflection to reach the player, the chat fragment and the
 * unread popup.
 */
package com.alvoria.phone.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoria.phone.R;
import com.alvoria.phone.StandIn;
import com.alvoria.phone.activity.LivingAcitivity;
import com.alvoria.phone.activity.LoginActivity;
import com.alvoria.phone.activity.ManualJoinActivity;
import com.alvoria.phone.activity.PhoneCodeActivity;
import com.alvoria.phone.activity.PreRegisterActivity;
import com.alvoria.phone.activity.SearchLiveActivity;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.fragment.InteractiveFragment;
import com.alvoria.phone.fragment.LiveListFragment;
import com.alvoria.phone.fragment.LivingCommentFragment;
import com.alvoria.phone.fragment.LivingVideoFragment;
import com.alvoria.phone.fragment.QuestionnaireFragment;
import com.alvoria.phone.model.AggregateMessage;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.PasswordLoginReq;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.luckyview.view.LuckyWheelView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.util.CryptoUtil;
import com.tencent.rtmp.TXLivePlayer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import api.model.Result;
import api.model.UserLoginRes;
import ecm.EcmClient;
import ecm.model.LiveMessage;
import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.Response;
import stub.server.LiveApi;
import stub.server.StandInServer;
import stub.server.State;

/**
 * The live jobs (jobs.md §4, §2 M7) through the app's own screens against the stand-in server: the live
 * list and search, watching a live (the player is a stand-in: the URL it was given and the screen's
 * reactions), the guest's phone check and pre-registration, chat and likes among viewers, the
 * questionnaire, the lottery, share and check-in; and the entry rules and refusals they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LiveJobsTest {
    /**
     * Created in setUp and stopped in tearDown, so each test has a server of its own. The lives
     * field wraps that same instance and exposes the registrations, answers, award logs and
     * lottery data it records.
     */
    private StandInServer server;
    private LiveApi lives;
    private Application app;
    /**
     * Every controller built through open, kept so that tearDown can pause, stop and destroy each
     * one after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set only by bobWatches and null in tests that never call it, which is why tearDown checks it
     * before closing.
     */
    private Socket bob;

    /** A plain host for the live list fragment. */
    public static class Host extends AppCompatActivity {
    }

    /**
     * The server starts first because the settings written next and the check that follows both
     * take its HTTP port.
     */
    @Before
    public void setUp() throws Exception {
        StandInServer.quiet = true;
        server = StandIn.start(0, 0, false);
        lives = LiveApi.of(server);
        StandIn.writeSettings(StandIn.serverSettings(server.httpPort()));
        app = RuntimeEnvironment.getApplication();
        StandIn.checkPointed(server.httpPort());
    }

    @After
    public void tearDown() {
        // Closed before the activities and the server, so the second viewer's socket doesn't
        // outlive the server it talks to.
        if (bob != null) {
            bob.close();
        }
        // Each controller is taken down in lifecycle order, and a failure is swallowed, so the
        // remaining controllers and the server shutdown still run.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // closed by itself already
            }
        }
        // The ECM client and the default EventBus are static singletons that outlive the
        // Robolectric application, so a connection or sticky event left here would leak into the
        // next test.
        EcmClient.instance().logout();
        EventBus.getDefault().removeAllStickyEvents();
        server.stop();
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void liveTabListsTheTenantsLivesByStatusAndSearchFindsThemBySubject() throws Exception {
        // Logs in first so the list fragment's request runs as a logged-in user. The fragment is
        // added with commitNow so its view exists before findViewById.
        logIn();
        ActivityController<Host> host = open(Host.class, new Intent(app, Host.class));
        LiveListFragment fragment = new LiveListFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.rv_live_list);
        // l4 is only for bob: alice sees the other four, the newest first.
        until(() -> data(list).size() == 4);
        // Index 0 must be the newest live, so this checks the list's ordering as well as its
        // content.
        assertEquals("季度技术分享（预告）", ((ecm.model.LiveInfo) data(list).get(0)).getSubject());
        RecyclerView types = fragment.getView().findViewById(R.id.rv_live_type);
        // Tapping the second status tab refetches the list, and the wait expects 2 of the 4 lives
        // to remain.
        types.findViewHolderForAdapterPosition(1).itemView.performClick(); // 直播中
        until(() -> data(list).size() == 2);

        // No submit action is sent; the wait relies on the typed text alone to start the search.
        ActivityController<SearchLiveActivity> search = open(SearchLiveActivity.class, new Intent(app, SearchLiveActivity.class));
        ((EditText) search.get().findViewById(R.id.et_live_search)).setText("回放");
        RecyclerView found = search.get().findViewById(R.id.rv_live_list);
        until(() -> found.getAdapter() != null && data(found).size() == 1);
        // Lets the list lay out its rows before the loop looks at its children.
        settle(200);
        for (int i = 0; i < found.getChildCount(); i++) { // the row shown under the list's refresh header
            TextView name = found.getChildAt(i).findViewById(R.id.tv_live_name);
            if (name != null && "年度总结大会（回放）".equals(name.getText().toString())) {
                found.getChildAt(i).performClick();
            }
        }
        // getNextStartedActivity removes the intent from the queue. logIn cleared the queue, so
        // this is the intent from the row tap.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LivingAcitivity.class.getName(), next.getComponent().getClassName());
        // The live id travels in the ulink_confid extra, the same key watch uses to open the
        // screen.
        assertEquals("l3", next.getStringExtra("ulink_confid"));
    }

    @Test
    public void watchingALivePlaysItsStreamJoinsItOverTheEcmSocketAndFollowsTheOperator() throws Exception {
        // The socket connection is needed because the join is checked on the server's viewer
        // channel, not in the UI.
        logIn();
        connectEcm();
        LivingAcitivity screen = watch("l1");
        assertEquals("2024 新品发布会", ((TextView) screen.findViewById(R.id.base_toolbar_title)).getText().toString());
        TXLivePlayer player = player(screen);
        // Live streams are played from the server's /live/flv path as FLV, while the replay below
        // uses the /live/record path as MP4.
        assertEquals(server.httpBase() + "/live/flv/l1.flv", player.getPlayUrl());
        assertEquals(TXLivePlayer.PLAY_TYPE_LIVE_FLV, player.getPlayType());
        // The viewer set is keyed by the live id behind a live-viewer: prefix, and a size of
        // exactly one means the screen joined once.
        until(() -> server.channel().viewers("live-viewer:l1").size() == 1);

        // The operator cancels the live: the player shows the cancelled cover.
        console("l1", "live_info", "{\"status\":2}");
        // The status pushed through the server's operator endpoint must reach the open screen and
        // switch its status text to the cancelled string.
        until(() -> text(screen, R.id.tv_live_status_desc).equals(app.getString(R.string.live_canceled)));

        // A replay plays its recording, with seeking (and no watch-time reports).
        TXLivePlayer replay = player(watch("l3"));
        assertEquals(server.httpBase() + "/live/record/l3.mp4", replay.getPlayUrl());
        assertEquals(TXLivePlayer.PLAY_TYPE_VOD_MP4, replay.getPlayType());
    }

    @Test
    public void aGuestVerifiesHisPhonePreRegistersAndThenWatches() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // No logIn here, so the live screen for l5 opens as a guest and is expected to start the
        // phone check screen instead of playing.
        open(LivingAcitivity.class, new Intent(app, LivingAcitivity.class).putExtra("ulink_confid", "l5"));
        // Robolectric records started activities without running them, so openNext waits for the
        // intent and builds that activity itself.
        PhoneCodeActivity phoneCode = (PhoneCodeActivity) openNext(PhoneCodeActivity.class);
        String phone = "13912345678";
        ((EditText) phoneCode.findViewById(R.id.et_phone)).setText(phone);
        phoneCode.findViewById(R.id.btn_get_phone_code).performClick();
        // The server keeps the last code sent to each phone, so the test reads the code from its
        // state.
        until(() -> server.state().lastPhoneCode(phone) != null);
        settle(200); // the screen takes the answer; ButterKnife takes no second tap before the looper ran
        ((EditText) phoneCode.findViewById(R.id.et_phone_code)).setText(server.state().lastPhoneCode(phone));
        phoneCode.findViewById(R.id.btn_next_step).performClick();

        PreRegisterActivity form = (PreRegisterActivity) openNext(PreRegisterActivity.class);
        android.widget.LinearLayout items = form.findViewById(R.id.ll_items);
        // The four items are built from the server's answer, and answer indexes into them, so all
        // four must be inflated first.
        until(() -> items.getChildCount() == 4);
        answer(items, 0, "王小明", null);
        form.findViewById(R.id.btn_join_live).performClick(); // company and region missing: refused on the spot
        settle(300);
        // The registration list staying empty shows the refused join sent nothing to the server.
        assertTrue(lives.registrations.isEmpty());
        answer(items, 1, "星辰科技", null);
        answer(items, 3, "广东省 深圳市 南山区", "440000,440300,440305"); // what the region picker sets
        form.findViewById(R.id.btn_join_live).performClick();
        // Time for the registration request to finish and for the form to start the next screen.
        settle(500);
        assertEquals(1, lives.registrations.size());
        JsonObject reg = lives.registrations.get(0);
        assertEquals(phone, reg.get("phone").getAsString());
        // The company typed into the item at index 1 arrives under the r2 key.
        assertEquals("星辰科技", reg.get("r2").getAsString());

        // Once registered, the form starts the live screen again, and this time it plays l5.
        LivingAcitivity screen = (LivingAcitivity) openNext(LivingAcitivity.class);
        until(() -> player(screen) != null && player(screen).getPlayUrl() != null);
        assertEquals(server.httpBase() + "/live/flv/l5.flv", player(screen).getPlayUrl());
        // The name typed into the form is kept in shared preferences under live_tmp_user_name.
        assertEquals("王小明", SpfUtils.getString("live_tmp_user_name", ""));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp") // the start command's screen: the chat rows have room
    public void chatAndImagesGoToTheOtherViewersOfTheSameLiveAndLikesAddUp() throws Exception {
        // Both viewers are on l1. The app joins through MeetingService's socket and the second
        // viewer through a raw socket of its own, so messages cross between two connections.
        logIn();
        connectEcm();
        LivingAcitivity screen = watch("l1");
        BlockingQueue<JSONObject> bobGets = bobWatches("l1");
        // Waits until the chat fragment and its view exist before its widgets are looked up.
        LivingCommentFragment chat = chat(screen);
        ((com.google.android.material.tabs.TabLayout) interactive(screen).getView().findViewById(R.id.tl_interactive)).getTabAt(1).view.performClick(); // 互动
        TextView likes = chat.getView().findViewById(R.id.tv_like_count);
        until(() -> likes.getText().toString().equals("128")); // the shown page's poll shows the server's total
        EditText input = chat.getView().findViewById(R.id.et_message);
        input.setText("大家好");
        // The keyboard's send action is fired directly on the field, and the message must reach
        // the second viewer through the server's live-message event.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The socket client delivers on its own threads, so a timed poll is enough here without
        // pumping the looper.
        JSONObject got = bobGets.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob gets alice's message", got);
        assertEquals("大家好", got.getString("msg"));
        // The sender id and display name come from the logged-in session, not from the text typed.
        assertEquals("u1", got.getString("from_id"));
        assertEquals("Alice Wang", got.getString("from"));

        // The reply goes the other way, emitted as a JSON string that carries the live id the
        // server routes it by.
        bob.emit("live-message", new JSONObject().put("live_id", "l1").put("from", "Bob Li").put("msg", "欢迎").toString());
        until(() -> { // with the page shown and the list not at its end (still scrolling), the new message raises the unread tip: tap it
            // The popup is a private field read anew on each pass. It may be null or hidden on any
            // pass, and only rows shown on screen are checked, so the tip is tapped whenever it is
            // up.
            PopupWindow tip = (PopupWindow) field(chat, "unreadPopWindow");
            if (tip != null && tip.isShowing()) {
                tip.getContentView().findViewById(R.id.ll_unread).performClick();
            }
            return chatTexts(chat).contains("欢迎");
        });

        // A few bytes between JPEG start and end markers are enough for the upload, and the same
        // bytes are compared after the round trip.
        File image = File.createTempFile("photo", ".jpg");
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image.getPath());
        // The image picker is skipped: its result goes straight to onActivityResult, with the path
        // list under the result extra.
        chat.onActivityResult(0, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", picked));
        JSONObject img = null;
        // A manual loop instead of a timed poll, because the upload needs the main looper pumped
        // between checks. It gives up after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; img == null && System.currentTimeMillis() < end; ) {
            settle(100);
            img = bobGets.poll();
        }
        assertNotNull("bob gets alice's image", img);
        // An image message carries an object in msg, with its msgType and the uri the file was
        // uploaded to.
        String uri = img.getJSONObject("msg").getString("uri");
        assertEquals("img", img.getJSONObject("msg").getString("msgType"));
        // Fetching that uri back and comparing every byte shows the server kept the exact upload.
        try (InputStream in = new URL(uri).openStream()) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(image.toPath()), in.readAllBytes()));
        }

        chat.getView().findViewById(R.id.iv_like).performClick();
        settle(100); // two taps, not one debounced double-click
        chat.getView().findViewById(R.id.iv_like).performClick();
        // The total shown earlier was 128, and two taps must make it 130 on the server. The screen
        // must then show the same number.
        until(() -> lives.live("l1").get("thumbsUp").getAsLong() == 130);
        assertEquals("130", likes.getText().toString());
    }

    @Test
    public void theQuestionnaireIsAnsweredOnceAndUnlocksItsRewardLottery() throws Exception {
        // No connectEcm here: the questionnaire and its lottery work without the ECM socket.
        logIn();
        LivingAcitivity screen = watch("l1");
        InteractiveFragment interactive = interactive(screen);
        View icon = interactive.getView().findViewById(R.id.iv_questions);
        // The questions icon turns visible once the screen learns there is a questionnaire to
        // answer.
        until(() -> icon.getVisibility() == View.VISIBLE);
        dismissDialogs(); // the running lottery pops up on entry; that is the next test's job
        // Built by hand with the same argument keys the screen uses, then shown as a dialog in the
        // interactive fragment's manager.
        QuestionnaireFragment q = new QuestionnaireFragment(800, interactive);
        android.os.Bundle args = new android.os.Bundle();
        args.putString("satisfaction_id", "s1");
        args.putString("ulink_confid", "l1");
        q.setArguments(args);
        q.show(interactive.getParentFragmentManager(), "questionnaire");
        // Six rows in ll_questions mean the questionnaire has loaded, and the rows are indexed
        // directly below.
        until(() -> q.getView() != null && ((android.view.ViewGroup) q.getView().findViewById(R.id.ll_questions)).getChildCount() == 6);
        q.getView().findViewById(R.id.btn_submit).performClick(); // nothing chosen: the required ones are missing
        settle(300);
        // The answer list staying empty shows the refused submit sent nothing.
        assertTrue(lives.answers.isEmpty());
        // Row 1 holds a rating bar and row 3 radio buttons as children. A rating of 4 and the
        // second radio fill the required questions.
        android.view.ViewGroup ll = q.getView().findViewById(R.id.ll_questions);
        ((RatingBar) ((android.view.ViewGroup) ll.getChildAt(1)).getChildAt(0)).setRating(4);
        ((RadioButton) ((android.view.ViewGroup) ll.getChildAt(3)).getChildAt(1)).setChecked(true);
        q.getView().findViewById(R.id.btn_submit).performClick();
        until(() -> !lives.answers.isEmpty());
        JsonObject answer = lives.answers.get(0);
        assertEquals("u1", answer.get("createUserId").getAsString());
        // The answer is stamped with the session's user id, and the second entry of
        // resultDetailList must carry result 2.
        assertEquals("2", answer.getAsJsonArray("resultDetailList").get(1).getAsJsonObject().get("result").getAsString());
        // Answered: the reward lottery opens, and the questionnaire is no longer to do.
        until(() -> ShadowDialog.getLatestDialog() instanceof com.alvoria.phone.view.luckyview.LuckyWheelDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Asking the server directly for this user's pending questionnaires must now give an empty
        // array.
        assertEquals("[]", post("/admin/api/v2/associated/getTodoLiveSatis", "{\"destId\":\"l1\",\"createUserId\":\"u1\"}", true)
                .getJSONArray("data").toString());
    }

    @Test
    public void theLotteryDrawsFromTheSeededPrizesAndTakesTheWinnersAddress() throws Exception {
        logIn();
        lives.lottery("a1").addProperty("blanks", 0); // every ticket left wins a prize
        // Entering l1 pops the running lottery's wheel dialog, which this test then drives.
        watch("l1");
        until(() -> ShadowDialog.getLatestDialog() instanceof com.alvoria.phone.view.luckyview.LuckyWheelDialog);
        Dialog wheel = ShadowDialog.getLatestDialog();
        LuckyWheelView view = wheel.findViewById(R.id.lucky_wheel_view);
        view.getChildAt(1).performClick(); // GO
        // A different latest dialog means the spin has ended and the result dialog has replaced
        // the wheel.
        until(() -> ShadowDialog.getLatestDialog() != wheel); // spun, the gift dialog is up
        Dialog gift = ShadowDialog.getLatestDialog();
        assertEquals("中奖啦", ((TextView) gift.findViewById(R.id.tv_title)).getText().toString());
        // The award log the server recorded gives the prize name the dialog must show.
        JsonObject log = lives.awardLogs.get(0);
        assertEquals("恭喜您获得 " + log.get("awardName").getAsString(),
                ((TextView) gift.findViewById(R.id.tv_award_description)).getText().toString());
        // The counts left over all prizes of a1 are summed, and after this one draw they must come
        // to 5.
        int left = 0;
        for (com.google.gson.JsonElement p : lives.lottery("a1").getAsJsonArray("prizes")) {
            left += p.getAsJsonObject().get("count").getAsInt();
        }
        assertEquals(5, left);

        gift.findViewById(R.id.btn_confirm).performClick(); // 点击领取
        settle(200);
        Dialog claim = ShadowDialog.getLatestDialog();
        // The claim form is prefilled with the session user's name.
        assertEquals("Alice Wang", ((EditText) claim.findViewById(R.id.et_name)).getText().toString());
        ((EditText) claim.findViewById(R.id.et_address)).setText("北京市海淀区中关村大街1号");
        claim.findViewById(R.id.tv_dialog_yes).performClick();
        // The claim is written onto the same award log object, so the address field appearing
        // shows the claim was posted. The phone comes from the session.
        until(() -> log.has("address"));
        assertEquals("13800000001", log.get("phone").getAsString());

        // Two more draws are alice's; a fourth is refused.
        for (int i = 0; i < 2; i++) {
            // Each extra draw is made straight over HTTP and must report code 1.
            assertEquals("1", draw("a1").getJSONObject("data").getString("code"));
        }
        JSONObject refused = draw("a1");
        assertEquals("-5", refused.getJSONObject("data").getString("code"));
        assertEquals("您的抽奖次数已用完", refused.getString("message"));
    }

    @Test
    public void shareHandsTheLiveLinkToTheSystemAndACheckInLinkOpensInTheBrowser() throws Exception {
        logIn();
        LivingAcitivity screen = watch("l1");
        // The toolbar's right button opens the share dialog.
        screen.findViewById(R.id.base_nav_right).performClick();
        settle(200);
        Dialog share = ShadowDialog.getLatestDialog();
        // The more option starts a chooser, and the real share intent sits inside its
        // EXTRA_INTENT.
        share.findViewById(R.id.tv_share_more).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // endsWith lets any text precede the link in the shared message.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.httpBase() + "/live/watch?confId=l1"));

        String checkIn = server.httpBase() + "/live/checkin?confId=l1&role=guest";
        // A check-in link is not a meeting: joinMeeting asks for confirmation and then hands the
        // link to the browser.
        ManualJoinActivity join = open(ManualJoinActivity.class, new Intent(app, ManualJoinActivity.class)).get();
        ((EditText) join.findViewById(R.id.et_meeting_url)).setText(checkIn);
        join.joinMeeting();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_yes).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(checkIn, browser.getDataString());
        HttpURLConnection page = (HttpURLConnection) new URL(checkIn).openConnection();
        // The same link must also answer on the server itself.
        assertEquals(200, page.getResponseCode());
    }

    // ---- rules and refusals --------------------------------------------------------------------

    @Test
    public void aLiveForInviteesRefusesOthersAndSendsGuestsToLogIn() throws Exception {
        // A guest: the join is kept for after login, and the login screen opens.
        open(LivingAcitivity.class, new Intent(app, LivingAcitivity.class).putExtra("ulink_confid", "l4"));
        // Time for the guest check to decide and to start the login screen.
        settle(500);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // alice is logged in but not invited: refused, and the server refuses her socket too.
        logIn();
        connectEcm();
        // The same live opened again after logIn and connectEcm must now finish itself.
        LivingAcitivity screen = open(LivingAcitivity.class, new Intent(app, LivingAcitivity.class).putExtra("ulink_confid", "l4")).get();
        until(screen::isFinishing);
        assertEquals("暂无权限观看", toast());
        // The screen finishes without a video fragment, so no player exists.
        assertNull(player(screen));
        // Sending join_live straight over the socket skips the screen's own check, so an empty
        // viewer set after 500 ms shows the server refuses on its own.
        EcmClient.instance().sendMessage("live-operate", new JSONObject().put("operate", "join_live").put("live_id", "l4")
                .put("data", new JSONObject().put("user_type", "ulink").put("user_id", "u1")).toString(), null);
        settle(500);
        assertTrue(server.channel().viewers("live-viewer:l4").isEmpty());
    }

    @Test
    public void guestTokensPhoneCodesAndLikesAreChecked() throws Exception {
        // Calls go straight to the endpoints without the Authorization header, as a guest device
        // would send them.
        assertEquals(2008, post("/admin/api/v2/associated/sendPhoneCode", "{\"prefix\":\"+86\",\"mobilePhone\":\"12345\"}", false).getInt("code"));
        assertEquals(0, post("/admin/api/v2/associated/sendPhoneCode", "{\"prefix\":\"+86\",\"mobilePhone\":\"13911110000\"}", false).getInt("code"));
        // A wrong code is refused before the real one is read from the server's state.
        assertEquals(2007, post("/admin/api/v2/associated/checkPhoneCode", "{\"mobilePhone\":\"13911110000\",\"code\":\"000000x\"}", false).getInt("code"));
        String code = server.state().lastPhoneCode("13911110000");
        String token = post("/admin/api/v2/associated/checkPhoneCode", "{\"mobilePhone\":\"13911110000\",\"code\":\"" + code + "\"}", false)
                .getJSONObject("data").getString("token");
        // A token is good once: checking it hands out a new one and ends the old.
        String fresh = post("/admin/api/v2/associated/checkLiveToken", "{\"token\":\"" + token + "\"}", false).getJSONObject("data").getString("token");
        assertEquals(1003, post("/admin/api/v2/associated/checkLiveToken", "{\"token\":\"" + token + "\"}", false).getInt("code"));
        // A new token not yet registered for l5 still gets code 0, and the message carries a guest
        // display name.
        JSONObject unregistered = post("/admin/api/v2/associated/checkLiveRegister", "{\"token\":\"" + fresh + "\",\"destId\":\"l5\"}", false);
        assertEquals(0, unregistered.getInt("code"));
        assertEquals("游客0000", unregistered.getString("message"));
        // Likes need a known viewer and a live on air.
        assertEquals(2013, post("/admin/api/v2/associated/thumbsUp", "{\"fkLive\":\"l1\",\"count\":5}", false).getInt("code"));
        // With a token, the replay l3 refuses likes. The on-air l1 adds one to the total of 128
        // seen in the chat test and answers 129.
        assertEquals(2014, post("/admin/api/v2/associated/thumbsUp", "{\"fkLive\":\"l3\",\"count\":1,\"token\":\"" + fresh + "\"}", false).getInt("code"));
        assertEquals(129, post("/admin/api/v2/associated/thumbsUp", "{\"fkLive\":\"l1\",\"count\":1,\"token\":\"" + fresh + "\"}", false)
                .getJSONObject("data").getInt("totalCount"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The password login as the login screen does it, saved like it. */
    private void logIn() throws Exception {
        // The password is encrypted once and used both for the request and for saving, and a
        // timestamp is encrypted as the third field.
        String encrypted = CryptoUtil.encrypt("Alice@123");
        PasswordLoginReq req = new PasswordLoginReq("alice", encrypted, CryptoUtil.encrypt(String.valueOf(System.currentTimeMillis())));
        try (Response r = AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/auth/login").reqObj(req)
                .requestInterceptor(new GsonRequestInterceptor()).build().request()) {
            Result<UserLoginRes> result = JsonUtils.fromJson(r.body().string(), new TypeToken<Result<UserLoginRes>>() { }.getType());
            // The result is saved the way the login screen saves it, so the screens opened
            // afterwards find a logged-in user.
            UserUtil.saveUserInfo(result, encrypted);
        }
        // Clears any start queued during login, so a test reads only the starts it causes.
        shadowOf(app).clearNextStartedActivities();
    }

    /** MeetingService as the main screen starts it after login: the ECM register and socket. */
    private void connectEcm() {
        // The extras follow what the main screen passes, and the terminal name in preferences is
        // given the same value for the logged-in user.
        Intent intent = new Intent(app, MeetingService.class).putExtra("TerminalName", UserUtil.getUserLoginName() + "-ANDROID")
                .putExtra("AuthUser", "alice").putExtra("AuthPwd", CryptoUtil.encrypt("Alice@123"));
        SpfUtils.putString("sp_ecm_terminal_name", "alice-ANDROID");
        // startCommand runs onStartCommand once, and the wait then blocks until the ECM client
        // reports a connection.
        Robolectric.buildService(MeetingService.class, intent).create().startCommand(0, 1);
        until(() -> EcmClient.instance().isConnected());
    }

    /** Bob watching the same live from another device: his own ECM socket, join_live, and what he receives. */
    private BlockingQueue<JSONObject> bobWatches(String liveId) throws Exception {
        // The server registers the second terminal directly and returns a token, which goes into
        // the socket's query string beside the terminal name.
        State.Registration reg = server.state().register("bob-ANDROID", "u2", "isp_default", "");
        IO.Options o = new IO.Options();
        // forceNew keeps this socket off any shared manager, and the websocket-only transport
        // skips polling.
        o.forceNew = true;
        o.transports = new String[]{"websocket"};
        o.query = "terminalName=bob-ANDROID&token=" + reg.token;
        bob = IO.socket(URI.create(server.socketBase()), o);
        BlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
        // The listeners are attached before connect, so no message or connect event is missed.
        // Each payload arrives as a string and is parsed into JSON.
        bob.on("live-message", args -> {
            try {
                got.add(new JSONObject(args[0].toString()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        BlockingQueue<Object> joined = new LinkedBlockingQueue<>();
        // join_live is sent as soon as the socket connects, with an ack. The ack's first argument
        // is queued, or an empty string if there is none.
        bob.on(Socket.EVENT_CONNECT, args -> {
            try {
                bob.emit("live-operate", new JSONObject().put("operate", "join_live").put("live_id", liveId)
                        .put("data", new JSONObject().put("user_type", "ulink").put("user_id", "u2").put("display_name", "Bob Li")).toString(),
                        (io.socket.client.Ack) a -> joined.add(a.length > 0 ? a[0] : ""));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        bob.connect();
        // Waits up to 10 seconds for the ack and requires ok before any step relies on the second
        // viewer.
        assertEquals("ok", joined.poll(10, TimeUnit.SECONDS));
        return got;
    }

    /**
     * Returns only once the video fragment has a player with a URL. The screen is unusable for the
     * stream checks before that.
     */
    private LivingAcitivity watch(String liveId) {
        LivingAcitivity screen = open(LivingAcitivity.class, new Intent(app, LivingAcitivity.class).putExtra("ulink_confid", liveId)).get();
        until(() -> player(screen) != null && player(screen).getPlayUrl() != null);
        return screen;
    }

    /**
     * Null until the video container holds a LivingVideoFragment, so callers can poll it. The
     * player is read from the private mLivePlayer field.
     */
    private static TXLivePlayer player(LivingAcitivity screen) {
        Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.living_video_container);
        return f instanceof LivingVideoFragment ? (TXLivePlayer) field(f, "mLivePlayer") : null;
    }

    private static InteractiveFragment interactive(LivingAcitivity screen) {
        return (InteractiveFragment) screen.getSupportFragmentManager().findFragmentById(R.id.living_interactive_container);
    }

    /**
     * Waits until the interactive fragment's private livingCommentFragment field is set and its
     * view exists.
     */
    private LivingCommentFragment chat(LivingAcitivity screen) {
        until(() -> field(interactive(screen), "livingCommentFragment") != null
                && ((Fragment) field(interactive(screen), "livingCommentFragment")).getView() != null);
        return (LivingCommentFragment) field(interactive(screen), "livingCommentFragment");
    }

    /** The texts of the chat rows shown. */
    private static List<String> chatTexts(LivingCommentFragment chat) {
        List<String> texts = new ArrayList<>();
        shownTexts(chat.getView().findViewById(R.id.rv_msg_list), texts);
        return texts;
    }

    /**
     * Walks the view tree depth first and collects text only from shown TextViews, so hidden or
     * detached rows don't count.
     */
    private static void shownTexts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                shownTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static List<?> data(RecyclerView rv) {
        // Reads the adapter's dataList, so counts reflect loaded data rather than bound rows. It
        // fails if no adapter is set yet, which is why the search wait checks getAdapter first.
        return ((MAdapter<?, ?>) rv.getAdapter()).dataList;
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // Gives an empty string when the id is missing or not a text view, so conditions passed to
        // until can compare without null checks.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** Types into the pre-registration form's item; a picker's choice also sets its value tag. */
    private static void answer(android.widget.LinearLayout items, int index, String text, String pickedValue) {
        // Each item row holds its input field as child 1.
        EditText field = (EditText) ((android.view.ViewGroup) items.getChildAt(index)).getChildAt(1);
        field.setText(text);
        if (pickedValue != null) {
            field.setTag(R.id.tag_qes_value, pickedValue);
        }
    }

    private JSONObject draw(String activityId) throws Exception {
        // Draws over HTTP for the session user on l1, with the saved token, without going through
        // the wheel.
        return post("/admin/lottery/getAward", "{\"liveId\":\"l1\",\"liveUserId\":\"u1\",\"userType\":\"2\",\"activityId\":\"" + activityId + "\"}", true);
    }

    private void console(String liveId, String operate, String body) throws Exception {
        // Operator actions are posted to the server's /stub/live endpoint without authorization.
        post("/stub/live/" + liveId + "/" + operate, body, false);
    }

    private JSONObject post(String path, String body, boolean auth) throws Exception {
        // getInputStream throws on HTTP error statuses, so the app-level codes the tests check
        // must come back in a successful response body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.httpBase() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (auth) {
            // Sent only when auth is true. The guest-rule checks pass false.
            c.setRequestProperty("Authorization", Config.getVmsToken());
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String toast() {
        // The app may show a toast with a custom view, so its message TextView is read first and
        // the shadow's recorded text is the fallback.
        Toast t = ShadowToast.getLatestToast();
        TextView message = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.message);
        return message != null ? message.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private static void dismissDialogs() {
        // Closes only the latest dialog and leaves any earlier one as it is.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen is live when
        // this returns.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c;
    }

    /** Opens the activity the last screen started, which must be of that class. */
    private Activity openNext(Class<? extends Activity> cls) {
        // Polls for up to 30 seconds with peek, which leaves the intent queued for the get below.
        for (long end = System.currentTimeMillis() + 30000; shadowOf(app).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end; ) {
            settle(50);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started, wanted " + cls.getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The started intent is reused as is, extras included, to build the new screen.
        return open(cls, next).get();
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the runtime class and not its superclasses, so the
            // named field must be declared on the object's own class.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper with the clock for ms, so answers, posts and timers arrive. */
    private static void settle(long ms) {
        // Each pass advances the looper's clock by 50 ms and sleeps 20 ms of real time so the HTTP
        // and socket threads can deliver. settle(200) takes at most about 10 passes, moving the
        // looper clock up to 500 ms, and even settle(0) runs one pass.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    private static void until(BooleanSupplier condition) {
        // The condition is checked before any pumping, so one already true returns at once. After
        // 30 seconds of real time the wait fails with a plain timeout message.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            settle(50);
        }
    }
}
