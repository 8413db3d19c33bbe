/*
 * Runs the meeting screens under Robolectric against a server started fresh for each test, then
 * checks both what the screens show and the conference records the server holds. setUp starts the
 * server, writes settings pointing at its HTTP port and logs in, so every test begins with a
 * signed-in session. Tests reach screens through open(), fragment() and info(), wait on loads with
 * until(), and find or press widgets through texts(), row(), tap(), press() and click(), each of
 * which drains the main looper so posted work runs before the next assertion. call() and book()
 * talk to the server directly with the session token, to seed conferences or check its rules
 * without a screen. tearDown closes every activity open() recorded, ends the service if ecm()
 * started one, and stops the server last.
 */
package com.alvoria.phone.jobs;

import static com.alvoria.phone.jobs.Screens.started;
import static com.alvoria.phone.jobs.Screens.toast;
import static com.alvoria.phone.jobs.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvoria.phone.R;
import com.alvoria.phone.StandIn;
import com.alvoria.phone.activity.BookingAcitivity;
import com.alvoria.phone.activity.ConfInfoActivity;
import com.alvoria.phone.activity.ContainerActivity;
import com.alvoria.phone.activity.MeetingConfigActivity;
import com.alvoria.phone.fragment.MeetingFragment;
import com.alvoria.phone.fragment.MeetingScheduleFragment;
import com.alvoria.phone.fragment.ScheduleFragment;
import com.alvoria.phone.fragment.ULinkBookingFragment;
import com.alvoria.phone.model.CloudRoomSelector;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.ConfigOption;
import com.alvoria.phone.model.Template;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.SpfUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mideto.base.json.JsonUtils;

import butterknife.internal.DebouncingOnClickListener;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ecm.EcmClient;
import ecm.model.ConfInfo;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stub.server.StandInServer;

/**
 * The meeting-management jobs (jobs.md C1-C11) driven through the app's own screens against the stand-in
 * server after Alice's login: today's list, the schedule, details, start now, edit and cancel, booking with
 * its pickers and the advanced settings; then the server's booking rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MeetingJobsTest {
    /**
     * Fresh for each test; its state() map is read directly to check what a screen actually sent.
     */
    private StandInServer server;
    private Application app;
    /**
     * Null unless a test called ecm(); tearDown uses that null to decide whether to log out of
     * EcmClient and destroy the service.
     */
    private ServiceController<MeetingService> service;
    /**
     * Every controller open() built, in opening order, so tearDown can pause, stop and destroy
     * each one even when an assertion failed partway through a test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** A neutral host for fragments. */
    public static class Host extends AppCompatActivity {
    }

    /**
     * Order matters: the settings written depend on the HTTP port of the server just started, and
     * the login runs only after those settings point at this server.
     */
    @Before
    public void setUp() throws Exception {
        // A static flag, so once set it stays set for every later test in the same JVM.
        StandInServer.quiet = true;
        server = StandIn.start(0, 0, false);
        StandIn.writeSettings(StandIn.serverSettings(server.httpPort()));
        app = RuntimeEnvironment.getApplication();
        StandIn.checkPointed(server.httpPort());
        StandIn.logIn("alice", "Alice@123");
        // butterknife's click debouncing is static; a click whose re-enable post a finished test dropped must not block.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    /**
     * Controllers swallow a RuntimeException because an activity the test already finished can
     * reject the lifecycle calls, and one failure must not stop the others from closing.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        // Runs only after ecm(); logging out of the EcmClient instance first means the next test's
        // ecm() cannot be satisfied by a connection left over from this one.
        if (service != null) {
            EcmClient.instance().logout();
            service.destroy();
        }
        // Stopped last, after the screens and the service that used it are gone.
        server.stop();
    }

    // ---- jobs ----------------------------------------------------------------------------------

    /** C1: today's meetings, one Alice books shows up by the ECM push, and a tap opens its details. */
    @Test
    public void todaysListShowsMyMeetingsAndPushedOnes() throws Exception {
        // The connection is opened before the list so that the booking made below can reach the
        // list as a push.
        ecm();
        MeetingFragment list = fragment(new MeetingFragment());
        // Mapping false to null keeps until() polling until the seeded meeting appears in the
        // shown texts.
        until(() -> texts(list.getView()).contains("项目评审会") ? true : null, "today's meetings");
        assertTrue(texts(list.getView()).contains("客户培训"));

        long now = System.currentTimeMillis();
        // The meeting starts one minute ahead and ends ten minutes ahead (60_000 and 600_000 ms),
        // so it falls within today; code 0 is the server's success answer.
        assertEquals(0, book("站会", "r2", now + 60_000, now + 600_000, "").get("code").getAsInt());
        until(() -> texts(list.getView()).contains("站会") ? true : null, "the booked meeting pushed into the list");

        // tap() clicks the row showing that title; the intent it starts must carry the conference
        // id and meeting number the details screen needs.
        tap(list.getView(), "项目评审会");
        Intent info = started(ConfInfoActivity.class);
        assertEquals("c2", info.getStringExtra("ulink_confid"));
        assertEquals("100002", info.getStringExtra("ulink_meeting_number"));
    }

    /** C2: the schedule's upcoming tab and, after Alice closed one, its ended tab. */
    @Test
    public void scheduleListsUpcomingAndEnded() throws Exception {
        // Closing c2 on the server before the screen opens moves that meeting out of the upcoming
        // tab and into the ended one.
        assertEquals(0, call("DELETE", "/admin/api/v2/conference", "{\"id\":[\"c2\"]}").get("code").getAsInt());
        // content_type 3 with a user id makes ContainerActivity host the schedule tabs, and its
        // first fragment is cast to ScheduleFragment.
        ContainerActivity schedule = open(new Intent(app, ContainerActivity.class).putExtra("content_type", 3).putExtra("user_id", "u1"));
        ScheduleFragment tabs = (ScheduleFragment) schedule.getSupportFragmentManager().getFragments().get(0);
        // The tab pages are child fragments, so page() returns null until the one with the given
        // type argument has a view, and until() waits on that.
        View upcoming = until(() -> page(tabs, "living"), "the upcoming tab");
        until(() -> texts(upcoming).contains("周例会") ? true : null, "the upcoming list");
        assertTrue(texts(upcoming).contains("客户培训"));
        assertFalse(texts(upcoming).contains("项目评审会"));
        ((ViewPager2) schedule.findViewById(R.id.vp_schedule)).setCurrentItem(1, false);
        // Switching to the second page without animation lets the ended tab's fragment come up; it
        // is awaited the same way as the first.
        View ended = until(() -> page(tabs, "end"), "the ended tab");
        until(() -> texts(ended).contains("项目评审会") ? true : null, "the ended list");
        assertFalse(texts(ended).contains("周例会"));
    }

    /** C3: the details of a running meeting, its participants and the invite text with the dial-in help. */
    @Test
    public void detailsShowTheMeetingAndCopyItsInvite() throws Exception {
        // info() fetches the conference from the server and opens the details screen with the
        // extras the meeting list would pass.
        ConfInfoActivity info = info("c2");
        TextView name = info.findViewById(R.id.tv_meeting_name);
        until(() -> "项目评审会".equals(name.getText().toString()) ? true : null, "the meeting's name");
        assertEquals("100002", ((TextView) info.findViewById(R.id.tv_meeting_number)).getText().toString());
        // c2 is seeded as running, so the status label must read the started string.
        assertEquals(app.getString(R.string.meeting_started), ((TextView) info.findViewById(R.id.tv_meeting_status)).getText().toString());
        List<String> users = texts(info.findViewById(R.id.rv_users));
        assertTrue(users.contains("Alice Wang") && users.contains("Bob Li"));

        // The copy icon puts the invite on the system clipboard; the text is polled because it may
        // be built only after a load.
        click(info.findViewById(R.id.iv_copy_text));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = until(() -> clip.hasPrimaryClip() ? clip.getPrimaryClip().getItemAt(0).getText().toString() : null, "the invite text");
        assertTrue(text, text.contains("项目评审会") && text.contains("会议室终端请拨打会议号 100002"));
        // The join link is built from the server's own base URL, so this check holds whatever port
        // the server took.
        assertTrue(text, text.contains(server.httpBase() + "/join?confId=c2"));
    }

    /** C4: the booker starts a booked meeting now; the ECM push turns the screen to started. */
    @Test
    public void bookerStartsABookedMeetingNow() throws Exception {
        // Without the EcmClient connection the screen would never see the push it waits for below.
        ecm();
        ConfInfoActivity info = info("c1");
        TextView status = info.findViewById(R.id.tv_meeting_status);
        until(() -> app.getString(R.string.meeting_not_started).equals(status.getText().toString()) ? true : null, "not started");
        click(info.findViewById(R.id.btn_start));
        until(() -> app.getString(R.string.meeting_started).equals(status.getText().toString()) ? true : null, "the start pushed");
        // After the start, the server record must be status 1 with a real start time, and the
        // server's emcu() registry must hold a room for the meeting's number.
        JsonObject c1 = server.state().conferences.get("c1");
        assertEquals(1, c1.get("status").getAsInt());
        assertTrue(c1.get("realStartTime").getAsLong() > 0);
        assertNotNull(server.emcu().getRoomId("100001"));
    }

    /** C5: the booker renames a booked meeting through the edit form. */
    @Test
    public void bookerEditsABookedMeeting() throws Exception {
        // An existing confId and meeting type 3 put the booking screen in edit mode, filled from
        // the server.
        BookingAcitivity edit = open(new Intent(app, BookingAcitivity.class).putExtra("confId", "c1").putExtra("meetingType", "3"));
        EditText name = edit.findViewById(R.id.et_meeting_name);
        until(() -> "周例会".equals(name.getText().toString()) ? true : null, "the meeting in the form");
        // Only the name changes; the asserts below check that saving sent the PIN and account back
        // unchanged.
        name.setText("周例会（改期）");
        click(edit.findViewById(R.id.btn_update_room));
        // isFinishing is the signal that the save call returned and the screen closed itself.
        until(() -> edit.isFinishing() ? true : null, "the edit saved");
        JsonObject c1 = server.state().conferences.get("c1");
        assertEquals("周例会（改期）", c1.get("description").getAsString());
        assertEquals("123456", c1.get("pin").getAsString());
        assertEquals("r1", c1.get("cloudRoomId").getAsString());
    }

    /** C5: the booker cancels a booked meeting from the more menu; its EMCU room goes. */
    @Test
    public void bookerCancelsABookedMeeting() throws Exception {
        ConfInfoActivity info = info("c1");
        until(() -> "周例会".equals(((TextView) info.findViewById(R.id.tv_meeting_name)).getText().toString()) ? true : null, "details");
        // The right navigation button opens the more menu as a dialog; for a meeting not yet
        // started its close action must be hidden, leaving cancel.
        click(info.findViewById(R.id.base_nav_right));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, menu.findViewById(R.id.tv_close_meeting).getVisibility());
        click(menu.findViewById(R.id.tv_cancel_meeting));
        until(() -> info.isFinishing() ? true : null, "the cancel done");
        // Status 2 is the cancelled state the server records, and the emcu() registry must no
        // longer hold a room for the number.
        assertEquals(2, server.state().conferences.get("c1").get("status").getAsInt());
        assertNull(server.emcu().getRoomId("100001"));
    }

    /** A cancel that the server refuses (the meeting was cancelled elsewhere meanwhile) shows why and keeps the details. */
    @Test
    public void refusedCancelKeepsTheDetails() throws Exception {
        ConfInfoActivity info = info("c1");
        until(() -> "周例会".equals(((TextView) info.findViewById(R.id.tv_meeting_name)).getText().toString()) ? true : null, "details");
        // Cancels the meeting on the server after the details loaded, so the screen's own cancel
        // reaches a meeting that is already cancelled.
        server.state().conferences.get("c1").addProperty("status", 2);
        click(info.findViewById(R.id.base_nav_right));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel_meeting));
        // toast() gives the latest toast text; the refusal message must show while the details
        // screen stays open.
        until(() -> "会议已结束或已取消".equals(toast()) ? true : null, "the refusal shown");
        assertFalse(info.isFinishing());
    }

    /** C6: the meeting's advanced settings, read only, from its template and the settings items. */
    @Test
    public void showsTheMeetingsSettingsReadOnly() throws Exception {
        ConfInfoActivity info = info("c2");
        // The settings row starts MeetingConfigActivity; started() takes that intent and open()
        // builds the activity from it.
        click(info.findViewById(R.id.rl_meeting_settings));
        MeetingConfigActivity config = open(started(MeetingConfigActivity.class));
        View root = config.findViewById(android.R.id.content);
        until(() -> texts(root).contains("会议模式") ? true : null, "the settings rows");
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.contains("ULink会议") && shown.contains("MCU模式") && shown.contains("允许会中聊天"));
        assertTrue(shown.contains("是") && shown.contains("否"));
        // Read-only means no switch is shown at all; the values appear only as the yes and no
        // texts checked above.
        assertTrue(views(root, SwitchCompat.class).stream().noneMatch(View::isShown));
    }

    /** C7 with C10: Alice books a ULink meeting on the shared account she picks; it opens its details. */
    @Test
    public void booksAULinkMeetingOnAPickedAccount() throws Exception {
        // A plain intent with no confId opens the flow for a new booking.
        BookingAcitivity booking = open(new Intent(app, BookingAcitivity.class));
        ViewGroup types = booking.findViewById(R.id.ll_meeting_type_list);
        // The type list is filled from the server's answer for this user, one child per type;
        // three is what this account may book.
        until(() -> types.getChildCount() == 3 ? true : null, "Alice's three meeting types");
        // Type rows carry their type code as a tag, and tag 3 is the type whose form fragment is
        // awaited below.
        click(types.findViewWithTag("3"));
        click(booking.findViewById(R.id.btn_next_step));
        // The form fragment is added only after next step, so the activity's fragments are
        // searched until it appears.
        ULinkBookingFragment form = until(() -> (ULinkBookingFragment) booking.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ULinkBookingFragment).findFirst().orElse(null), "the ULink form");
        EditText name = form.getView().findViewById(R.id.et_meeting_name);
        // The name field is prefilled from the user's display name, which shows the form's user
        // data has loaded.
        until(() -> name.getText().toString().startsWith("Alice Wang") ? true : null, "the form filled for Alice");

        // The personal type (Alice owns a cloud room) asks the picker for personal accounts; back to the company's.
        click(form.getView().findViewById(R.id.tv_meeting_account_holder));
        View personal = ShadowDialog.getLatestDialog().findViewById(R.id.tv_personal_account);
        assertEquals(View.VISIBLE, personal.getVisibility());
        click(personal);
        click(form.getView().findViewById(R.id.tv_account_selected_holder));
        // The account list is started for a result, and its account_type extra tells the kinds
        // apart: 1 after the personal choice, 0 after the enterprise one.
        assertEquals(1, shadowOf(booking).getNextStartedActivityForResult().intent.getIntExtra("account_type", -1));
        click(form.getView().findViewById(R.id.tv_meeting_account_holder));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_enterprise_account));
        click(form.getView().findViewById(R.id.tv_account_selected_holder));
        ShadowActivity.IntentForResult pick = shadowOf(booking).getNextStartedActivityForResult();
        assertEquals(0, pick.intent.getIntExtra("account_type", -1));
        // Robolectric does not run the started activity, so the test opens it from the recorded
        // intent, confirms a pick, and hands the result back to the booking screen with
        // receiveResult.
        ContainerActivity accounts = open(pick.intent);
        View list = accounts.findViewById(R.id.rv_accounts);
        until(() -> texts(list).contains("公共会议室") ? true : null, "the shared accounts");
        // With account_type 0 the list must leave out the user's own personal room.
        assertFalse(texts(list).contains("Alice 的云会议室"));
        tap(list, "公共会议室");
        click(accounts.findViewById(R.id.btn_confirm));
        shadowOf(booking).receiveResult(pick.intent, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
        assertEquals("公共会议室", ((TextView) form.getView().findViewById(R.id.tv_enterprise_account)).getText().toString());

        // Creating the room starts the details screen; its conference id is looked up in the
        // server state to check what the form sent.
        click(form.getView().findViewById(R.id.btn_create_room));
        Intent info = started(ConfInfoActivity.class);
        JsonObject c = server.state().conferences.get(info.getStringExtra("ulink_confid"));
        assertEquals("Alice Wang" + app.getString(R.string.someone_meeting), c.get("description").getAsString());
        assertEquals("r2", c.get("cloudRoomId").getAsString());
        assertEquals("u1", c.getAsJsonArray("participants").get(0).getAsJsonObject().get("ptId").getAsString());
        assertEquals("tpl-03", c.get("fkTemplateConfig").getAsString());
        assertNotNull(server.emcu().getRoomId(c.get("confNum").getAsString()));
    }

    /** C2: the upcoming list asks for its next page of 50 when it is scrolled to its end, not after a short scroll. */
    @Test
    public void scheduleLoadsTheNextPageAtTheEnd() throws Exception {
        // day is 24 hours ahead, so every seeded meeting is upcoming; meeting i starts i hours
        // after day and lasts 30 minutes, so none overlap on r2, and the last (i = 54) starts 54
        // hours after day.
        long day = System.currentTimeMillis() + 24 * 3600_000L;
        for (int i = 0; i < 55; i++) {
            assertEquals(0, book("评审 " + i, "r2", day + i * 3600_000L, day + i * 3600_000L + 1800_000L, "").get("code").getAsInt());
        }
        ContainerActivity schedule = open(new Intent(app, ContainerActivity.class).putExtra("content_type", 3).putExtra("user_id", "u1"));
        ScheduleFragment tabs = (ScheduleFragment) schedule.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = until(() -> page(tabs, "living"), "the upcoming tab").findViewById(R.id.rv_meeting);
        // Waits for at least 50 rows, the page size; 55 seeded meetings mean a second page must
        // exist.
        int firstPage = until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 50 ? list.getAdapter().getItemCount() : null, "the first page");
        // Half a list height of scroll must not ask for the next page.
        list.smoothScrollBy(0, list.getHeight() / 2);
        for (int i = 0; i < 40; i++) { // the scroll runs out, and a page asked for would arrive
            // tick() moves the looper while the real sleep gives the HTTP call time, so a page
            // wrongly asked for would have arrived within about two seconds (40 × 50 ms).
            Screens.tick();
            Thread.sleep(50);
        }
        assertEquals(firstPage, list.getAdapter().getItemCount());
        // Scrolling to the last loaded item is what must ask for the next page; passing
        // Screens::tick to until() keeps the looper moving while it polls.
        list.smoothScrollToPosition(list.getLayoutManager().getItemCount() - 1);
        until(Screens::tick, () -> list.getAdapter().getItemCount() > firstPage ? true : null, "the next page");
    }

    /** C8: participants picked from the organisation tree come back to the booking form; a tap on 全选 picks the level's people. */
    @Test
    public void picksParticipantsFromTheOrgTree() throws Exception {
        // content_type 0 with an empty users_selected list opens the contact picker with nobody
        // chosen.
        ContainerActivity picker = open(new Intent(app, ContainerActivity.class).putExtra("content_type", 0)
                .putParcelableArrayListExtra("users_selected", new ArrayList<Parcelable>()));
        Fragment selector = picker.getSupportFragmentManager().getFragments().get(0);
        // level() reads the last child fragment, since each department tapped stacks a new level.
        until(() -> texts(level(selector)).contains("研发部") ? true : null, "the root organisation's departments");
        tap(level(selector), "研发部");
        until(() -> texts(level(selector)).contains("Bob Li") ? true : null, "the department's people");
        tap(level(selector), "Bob Li");
        // press() sends real touch events rather than performClick; select-all after the tap on
        // the same person must not add that person twice, so the result holds exactly one entry.
        press(selector.getView().findViewById(R.id.rb_select_all));
        click(selector.getView().findViewById(R.id.btn_ok));
        // The picker returns its picks as a parcelable list under result, read back through the
        // shadow.
        ArrayList<UserSelector> result = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("result");
        assertEquals(1, result.size());
        assertEquals("u2", result.get(0).getId());
    }

    /** C9: a meeting room taken in the booking's window shows occupied; a free one is picked, and 全选 picks the free ones. */
    @Test
    public void picksAFreeMeetingRoom() throws Exception {
        long now = System.currentTimeMillis();
        // Books room mr1 for the hour from now, passed as a type-0 participant after the user's
        // own entry.
        assertEquals(0, book("客户来访", "r2", now, now + 3600_000, ",{\"type\":0,\"id\":\"mr1\",\"name\":\"会议室 101\"}")
                .get("code").getAsInt());
        ContainerActivity picker = open(new Intent(app, ContainerActivity.class).putExtra("content_type", 2)
                .putParcelableArrayListExtra("room_selected", new ArrayList<Parcelable>())
                .putExtra("start_time", now + 1800_000).putExtra("end_time", now + 5400_000));
        View rooms = picker.findViewById(R.id.rv_person);
        until(() -> texts(rooms).contains("研发部小会议室") ? true : null, "the meeting rooms");
        assertTrue(texts(row(rooms, "会议室 101")).contains(app.getString(R.string.occupy)));
        assertTrue(texts(row(rooms, "研发部小会议室")).contains(app.getString(R.string.idle)));
        // 全选 picks the free rooms loaded, not the occupied one; a second tap drops them again.
        press(picker.findViewById(R.id.rb_select_all));
        TextView count = picker.findViewById(R.id.tv_count);
        // Two rooms count as picked after select-all, and the occupied one is left out of that
        // count.
        assertEquals(String.format(app.getString(R.string.selected_room_count), 2), count.getText().toString());
        // The second press clears the picks, so the count falls back to zero.
        press(picker.findViewById(R.id.rb_select_all));
        assertEquals(String.format(app.getString(R.string.selected_room_count), 0), count.getText().toString());
        tap(rooms, "研发部小会议室");
        click(picker.findViewById(R.id.btn_confirm));
        ArrayList<CloudRoomSelector> result = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("result");
        assertEquals(1, result.size());
        assertEquals("mr2", result.get(0).getId());
    }

    /** C11: the booking's advanced settings edited; back returns the changed template (result 999). */
    @Test
    public void editsTheAdvancedSettings() throws Exception {
        // Builds the extras the booking screen would pass: the type-03 template and its option
        // items, both keyed by the type code and loaded from the server's own endpoints.
        HashMap<String, Template> templates = new HashMap<>();
        templates.put("03", JsonUtils.fromJson(data("/admin/api/v2/associated/getConfParamByType/03").get(0).toString(), Template.class));
        HashMap<String, ArrayList<ConfigOption>> options = new HashMap<>();
        // The TypeToken subclass keeps the generic list type, so Gson builds ConfigOption elements
        // instead of maps.
        options.put("03", JsonUtils.fromJson(data("/admin/api/v2/conference/listConfparamitemsType/03").toString(),
                new TypeToken<ArrayList<ConfigOption>>() { }.getType()));
        MeetingConfigActivity config = open(new Intent(app, MeetingConfigActivity.class)
                .putExtra("MEETING_TEMPLATE", templates).putExtra("CONFIG_OPTIONS", options));
        View root = config.findViewById(android.R.id.content);
        until(() -> texts(root).contains("开启等候室") ? true : null, "the settings rows");
        // row() climbs to the settings row, stopping below ll_config_list, so the switch found is
        // that row's own.
        click(((View) row(root, "开启等候室")).findViewById(R.id.sc_value));
        // Back is what returns the edited template, with 999 as the result code.
        click(config.findViewById(R.id.base_nav_back));
        assertEquals(999, shadowOf(config).getResultCode());
        HashMap<String, Template> back = (HashMap<String, Template>) shadowOf(config).getResultIntent().getSerializableExtra("MEETING_TEMPLATE");
        // The template carries its settings as a JSON string; the toggled flag must now be true
        // while an untouched field keeps its value.
        JsonObject cfg = JsonParser.parseString(back.get("03").getConfigstr()).getAsJsonObject();
        assertTrue(cfg.get("joinWaitingRoom").getAsBoolean());
        assertEquals("MCU", cfg.get("defaultMode").getAsString());
    }

    // ---- the rules the jobs rest on ------------------------------------------------------------

    /** A taken account is refused with the conflicting meeting listed; bad PINs and times are refused. */
    @Test
    public void bookingRefusesConflictsAndBadInput() throws Exception {
        long now = System.currentTimeMillis();
        // The first booking holds account r2 from one to two hours ahead.
        assertEquals(0, book("季度复盘", "r2", now + 3600_000, now + 7200_000, "").get("code").getAsInt());
        // The second overlaps it from 1.5 to 2.5 hours on the same account, so it gets 2002 and
        // the data lists the conflicting meeting.
        JsonObject busy = book("临时讨论", "r2", now + 5400_000, now + 9000_000, "");
        assertEquals(2002, busy.get("code").getAsInt());
        assertEquals("季度复盘", busy.getAsJsonObject("data").getAsJsonArray("conferenceInfos").get(0).getAsJsonObject()
                .getAsJsonArray("conferences").get(0).getAsJsonObject().get("description").getAsString());
        // An end before the start is refused with 400.
        assertEquals(400, book("临时讨论", "r2", now + 9000_000, now + 5400_000, "").get("code").getAsInt());
        // The same request on account r3 from now is refused with 400 as well.
        assertEquals(400, book("临时讨论", "r3", now, now + 600_000, "").get("code").getAsInt());
        // None of the refused bookings may leave a record behind.
        assertFalse(server.state().conferences.values().stream().anyMatch(c -> "临时讨论".equals(c.get("description").getAsString())));
    }

    /** Only the booker cancels or starts a meeting; a basic user may book only the types her role allows. */
    @Test
    public void othersCannotCancelOrStartAndRolesLimitTypes() throws Exception {
        // c3 has another booker, so the logged-in account's delete gets 403 and c3 keeps status 1.
        assertEquals(403, call("DELETE", "/admin/api/v2/conference", "{\"id\":[\"c3\"]}").get("code").getAsInt());
        assertEquals(1, server.state().conferences.get("c3").get("status").getAsInt());
        // call() sends Config.getVmsToken(), so each logIn switches whose token the following
        // calls carry.
        StandIn.logIn("bob", "Bob@1234");
        assertEquals(403, call("GET", "/admin/api/v2/control/c1/startNow", null).get("code").getAsInt());
        assertEquals(0, server.state().conferences.get("c1").get("status").getAsInt());
        StandIn.logIn("carol", "Carol@123");
        // A type-1 booking built by hand, since book() always sends type 3.
        String cms = "{\"description\":\"CMS\",\"type\":1,\"all_conference_type\":\"1\",\"cloudRoomId\":\"r2\","
                + "\"schedule\":[{\"startTime\":" + (System.currentTimeMillis() + 60_000) + ",\"endTime\":" + (System.currentTimeMillis() + 600_000) + "}]}";
        assertEquals(403, call("POST", "/admin/api/v2/conference", cms).get("code").getAsInt());
    }

    // ---- the session, the server and the screens -----------------------------------------------

    /** MeetingService registers Alice's phone at the ECM as MainActivity starts it. */
    private void ecm() throws Exception {
        // Reads the terminal name and credentials the login stored in shared preferences, with
        // empty strings as fallback, and passes them as start extras.
        Intent start = new Intent(app, MeetingService.class).putExtra("TerminalName", SpfUtils.getString("sp_ecm_terminal_name", ""))
                .putExtra("AuthUser", SpfUtils.getString("sp_auth_user", "")).putExtra("AuthPwd", SpfUtils.getString("sp_auth_pwd", ""));
        // create() then startCommand runs the service's start path; the controller is kept in
        // service so tearDown can end it.
        service = Robolectric.buildService(MeetingService.class, start).create().startCommand(0, 1);
        until(() -> EcmClient.instance().isConnected() ? true : null, "the ECM connection");
    }

    /** A VMS call with the logged-in user's token, as the app sends it. */
    private JsonObject call(String method, String path, String body) throws Exception {
        // A null body is used for GET; every call with a body sends it as UTF-8 JSON.
        RequestBody rb = body == null ? null : RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        // The Authorization header carries the token of the last login, so each call acts as that
        // user.
        Request req = new Request.Builder().url(server.httpBase() + path).header("Authorization", Config.getVmsToken())
                .method(method, rb).build();
        // try-with-resources closes the response; every reply is parsed as a JSON object, so a
        // reply that is not one throws.
        try (Response r = new OkHttpClient().newCall(req).execute()) {
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
    }

    /**
     * The data array of a GET reply, used to build extras from the server's own answers.
     */
    private com.google.gson.JsonArray data(String path) throws Exception {
        return call("GET", path, null).getAsJsonArray("data");
    }

    /** Alice books a ULink meeting with herself (and more participants) as the ULink form sends it. */
    private JsonObject book(String name, String account, long start, long end, String moreParticipants) throws Exception {
        // moreParticipants is spliced after the user's own entry, so it must be empty or start
        // with a comma, as the room test passes it.
        return call("POST", "/admin/api/v2/conference", "{\"description\":\"" + name + "\",\"type\":3,\"all_conference_type\":\"3\","
                + "\"tenantId\":\"t1\",\"cloudRoomId\":\"" + account + "\",\"pin\":\"\",\"instant\":false,\"live\":false,\"record\":false,"
                + "\"schedule\":[{\"startTime\":" + start + ",\"endTime\":" + end + "}],"
                + "\"participants\":[{\"type\":1,\"id\":\"u1\",\"name\":\"Alice Wang\"}" + moreParticipants + "]}");
    }

    /** ConfInfoActivity opened as the meeting list opens it, with the conference the server lists. */
    private ConfInfoActivity info(String id) {
        // A failed fetch becomes an AssertionError so the test fails right there.
        ConfInfo conf;
        try {
            conf = JsonUtils.fromJson(call("GET", "/admin/api/v2/conference/getConferenceInfo/" + id, null).get("data").toString(), ConfInfo.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The extra keys are passed exactly as spelt here, next to the parsed conference itself.
        return open(new Intent(app, ConfInfoActivity.class).putExtra("auto_join_meeting", false).putExtra("ConfInfo", conf)
                .putExtra("ulink_confid", id).putExtra("ulink_meeting_number", conf.getConfNum())
                .putExtra("ulink_meeting_passowrd", conf.getPin()));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) {
        // The activity class comes from the intent's component, so open() also works on intents
        // recorded by started(); setup() runs create through resume.
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) classOf(intent), intent).setup();
        opened.add(c);
        // Draining the main looper runs what the lifecycle posted before the caller looks at
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * A component class that cannot be loaded fails the test with an AssertionError.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Adds the fragment to a bare Host activity's content view with commitNow, so its view exists
     * on return.
     */
    private <T extends Fragment> T fragment(T f) {
        Host host = open(new Intent(app, Host.class));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    /** The view of a schedule tab ("living" / "end") once it is there. */
    private static View page(ScheduleFragment tabs, String type) {
        // Returns null rather than throwing while the tab is missing, so until() keeps polling.
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof MeetingScheduleFragment && type.equals(f.getArguments().getString("type")) && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** The organisation level the contact picker shows now (the last one it stacked). */
    private static View level(Fragment selector) {
        List<Fragment> levels = selector.getChildFragmentManager().getFragments();
        // Empty before the picker stacked any level, which makes texts() fail and until() poll
        // again.
        return levels.isEmpty() ? null : levels.get(levels.size() - 1).getView();
    }

    /** The texts shown under a view. */
    private static List<String> texts(View v) {
        // Only shown views count, so hidden texts and pages not on screen do not match; an
        // EditText is a TextView and is included.
        List<String> out = new ArrayList<>();
        for (TextView t : views(v, TextView.class)) {
            if (t.isShown()) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /**
     * Depth first with each view before its children, so the list follows the order of the view
     * tree.
     */
    private static <V extends View> List<V> views(View v, Class<V> type) {
        List<V> out = new ArrayList<>();
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return out;
    }

    /** The list row (or settings row) that shows this text. */
    private static ViewGroup row(View root, String text) {
        // The first shown TextView with exactly this text wins; its ancestors are climbed until
        // the parent is a RecyclerView or ll_config_list, which leaves the list row or the
        // settings row itself.
        for (TextView t : views(root, TextView.class)) {
            if (t.isShown() && text.equals(t.getText().toString())) {
                View v = t;
                while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)
                        && !(((View) v.getParent()).getId() == R.id.ll_config_list)) {
                    v = (View) v.getParent();
                }
                return (ViewGroup) v;
            }
        }
        // A text no shown view carries fails with everything that was shown, to make the failure
        // readable.
        throw new AssertionError("no row shows " + text + " in " + texts(root));
    }

    /**
     * Clicks the row found by row(), not the text view itself.
     */
    private static void tap(View root, String text) {
        click(row(root, text));
    }

    /** A finger's tap: down and up on the view, then what the up posts (the view's own click). */
    private static void press(View v) {
        // Both events share one timestamp and land at (1, 1) inside the view, so the pair counts
        // as a single tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A click, then what it posts (butterknife takes the next click only after its own post ran). */
    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

}
