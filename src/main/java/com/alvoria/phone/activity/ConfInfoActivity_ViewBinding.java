/*
 * Binds ConfInfoActivity's view fields and click handlers to views in a layout, and releases them
 * again in unbind. The constructor looks up each id under the given root, casts it to the field's
 * type and stores it on the activity. Views that trigger a handler are also kept in this object's
 * own fields, so unbind can detach exactly those listeners. unbind clears the activity fields and
 * listeners, then calls the base class so it can clear what it bound; calling it a second time
 * throws.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class ConfInfoActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
    /**
     * The activity being bound; set to null by unbind, which also marks the binding as cleared.
     */
    private ConfInfoActivity target;

    /**
     * Each of these view fields holds a view that received a listener, kept only so unbind can
     * remove that listener.
     */
    private View view7f09031f;

    private View view7f0900b3;

    private View view7f0900ac;

    private View view7f0900ad;

    private View view7f090321;

    private View view7f0901df;

    private View view7f0901e1;

    private View view7f0903b1;

    private View view7f09058d;

    private View view7f0901e0;

    @UiThread
    public ConfInfoActivity_ViewBinding(ConfInfoActivity target) {
        // Uses the window's decor view as root, so lookups search the whole activity view
        // hierarchy.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ConfInfoActivity_ViewBinding(final ConfInfoActivity target, View source) {
        // The base binding runs first and binds the fields declared on the base activity class.
        super(target, source);

        this.target = target;

        View view;
        // A missing id or a view of the wrong type throws here; the quoted description names the
        // field in that exception's message.
        target.tvMeetingName = Utils.findRequiredViewAsType(source, R.id.tv_meeting_name, "field 'tvMeetingName'", TextView.class);
        target.tvMeetingType = Utils.findRequiredViewAsType(source, R.id.tv_meeting_type, "field 'tvMeetingType'", TextView.class);
        target.tvMeetingPassword = Utils.findRequiredViewAsType(source, R.id.tv_meeting_password, "field 'tvMeetingPassword'", TextView.class);
        target.tvMeetingCountdown = Utils.findRequiredViewAsType(source, R.id.tv_meeting_countdown, "field 'tvMeetingCountdown'", TextView.class);
        target.tvMeetingStart = Utils.findRequiredViewAsType(source, R.id.tv_meeting_start, "field 'tvMeetingStart'", TextView.class);
        target.tvMeetingEnd = Utils.findRequiredViewAsType(source, R.id.tv_meeting_end, "field 'tvMeetingEnd'", TextView.class);
        target.tvBookingUser = Utils.findRequiredViewAsType(source, R.id.tv_booking_user, "field 'tvBookingUser'", TextView.class);
        target.tvMeetingStatus = Utils.findRequiredViewAsType(source, R.id.tv_meeting_status, "field 'tvMeetingStatus'", TextView.class);
        target.rlMeetingPassword = Utils.findRequiredViewAsType(source, R.id.rl_meeting_password, "field 'rlMeetingPassword'", RelativeLayout.class);
        // The same view both fills a field and gets a handler, so the description names both the
        // field and the method.
        view = Utils.findRequiredView(source, R.id.rl_meeting_number, "field 'rlMeetingNumber' and method 'onMeetingNumberLongClick'");
        target.rlMeetingNumber = Utils.castView(view, R.id.rl_meeting_number, "field 'rlMeetingNumber'", RelativeLayout.class);
        view7f09031f = view;
        // The handler's boolean is returned as is, so ConfInfoActivity decides whether the long
        // press is consumed.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View p0) {
                return target.onMeetingNumberLongClick();
            }
        });
        target.tvMeetingNumber = Utils.findRequiredViewAsType(source, R.id.tv_meeting_number, "field 'tvMeetingNumber'", TextView.class);
        target.rlTencentMeetingNumber = Utils.findRequiredViewAsType(source, R.id.rl_tencent_meeting_number, "field 'rlTencentMeetingNumber'", RelativeLayout.class);
        target.tvTencentMeetingNumber = Utils.findRequiredViewAsType(source, R.id.tv_tencent_meeting_number, "field 'tvTencentMeetingNumber'", TextView.class);
        target.clMeetingAccount = Utils.findRequiredViewAsType(source, R.id.cl_meeting_account, "field 'clMeetingAccount'", ConstraintLayout.class);
        target.tvMeetingAccount = Utils.findRequiredViewAsType(source, R.id.tv_meeting_account, "field 'tvMeetingAccount'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_start, "field 'btnStart' and method 'start'");
        target.btnStart = Utils.castView(view, R.id.btn_start, "field 'btnStart'", Button.class);
        view7f0900b3 = view;
        // The debouncing listener drops a click that arrives before the previous one has been
        // handled, so a quick double tap calls start once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.start();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_join_meeting, "field 'btnJoinMeeting' and method 'joinMeeting'");
        target.btnJoinMeeting = Utils.castView(view, R.id.btn_join_meeting, "field 'btnJoinMeeting'", Button.class);
        view7f0900ac = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.joinMeeting();
            }
        });
        target.rlMeetingCountDown = Utils.findRequiredViewAsType(source, R.id.rl_meeting_countdown, "field 'rlMeetingCountDown'", RelativeLayout.class);
        target.rvUsers = Utils.findRequiredViewAsType(source, R.id.rv_users, "field 'rvUsers'", RecyclerView.class);
        target.rvRooms = Utils.findRequiredViewAsType(source, R.id.rv_rooms, "field 'rvRooms'", RecyclerView.class);
        target.tvRoomsNone = Utils.findRequiredViewAsType(source, R.id.tv_rooms_none, "field 'tvRoomsNone'", TextView.class);
        target.tvUsersNone = Utils.findRequiredViewAsType(source, R.id.tv_users_none, "field 'tvUsersNone'", TextView.class);
        target.clCopy = Utils.findRequiredViewAsType(source, R.id.cl_copy, "field 'clCopy'", ConstraintLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_living, "field 'btnLiving' and method 'joinLiving'");
        target.btnLiving = Utils.castView(view, R.id.btn_living, "field 'btnLiving'", Button.class);
        view7f0900ad = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.joinLiving();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_meeting_settings, "field 'rlMeetingSettings' and method 'openConfig'");
        target.rlMeetingSettings = Utils.castView(view, R.id.rl_meeting_settings, "field 'rlMeetingSettings'", RelativeLayout.class);
        view7f090321 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openConfig();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_copy_qrcode, "field 'ivCopyQrcode' and method 'copyQrcode'");
        target.ivCopyQrcode = Utils.castView(view, R.id.iv_copy_qrcode, "field 'ivCopyQrcode'", ImageView.class);
        view7f0901df = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.copyQrcode();
            }
        });
        target.tvCopyQrcode = Utils.findRequiredViewAsType(source, R.id.tv_copy_qrcode, "field 'tvCopyQrcode'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_copy_url, "field 'ivCopyUrl' and method 'copyUrl'");
        target.ivCopyUrl = Utils.castView(view, R.id.iv_copy_url, "field 'ivCopyUrl'", ImageView.class);
        view7f0901e1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.copyUrl();
            }
        });
        target.tvCopyUrl = Utils.findRequiredViewAsType(source, R.id.tv_copy_url, "field 'tvCopyUrl'", TextView.class);
        target.scAutoAudio = Utils.findRequiredViewAsType(source, R.id.switch_auto_audio, "field 'scAutoAudio'", SwitchCompat.class);
        // The auto-video switch reports every checked change, whether caused by the user or set
        // from code.
        view = Utils.findRequiredView(source, R.id.switch_auto_video, "field 'scAutoVideo' and method 'enableVideo'");
        target.scAutoVideo = Utils.castView(view, R.id.switch_auto_video, "field 'scAutoVideo'", SwitchCompat.class);
        view7f0903b1 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                // Forwards the switch itself and its new checked state to the activity.
                target.enableVideo(p0, p1);
            }
        });
        target.tvJoinAudioMuteTitle = Utils.findRequiredViewAsType(source, R.id.tv_join_audio_mute_title, "field 'tvJoinAudioMuteTitle'", TextView.class);
        target.tvJoinVideoMuteTitle = Utils.findRequiredViewAsType(source, R.id.tv_join_video_mute_title, "field 'tvJoinVideoMuteTitle'", TextView.class);
        // Bound as a plain View, so no cast is applied.
        target.dividerShadowView = Utils.findRequiredView(source, R.id.view_divider_shadow, "field 'dividerShadowView'");
        // A Group only collects ids of other views, so showing or hiding it affects all of its
        // members at once.
        view = Utils.findRequiredView(source, R.id.virtual_background_views, "field 'virtualBackgroundViews'");
        target.virtualBackgroundViews = Utils.castView(view, R.id.virtual_background_views, "field 'virtualBackgroundViews'", Group.class);
        // This view only triggers a handler and has no matching field on the activity; it is kept
        // here solely so unbind can detach its listener.
        view = Utils.findRequiredView(source, R.id.cl_virtual_background, "method 'startVirtualBackground'");
        view7f09058d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.startVirtualBackground();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_copy_text, "method 'copyText'");
        view7f0901e0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.copyText();
            }
        });
    }

    @Override
    public void unbind() {
        ConfInfoActivity target = this.target;
        // A second unbind finds target already null and fails instead of touching views that were
        // released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes this binding count as released even though the steps below
        // still use the local copy.
        this.target = null;

        // Nulling the fields leaves the activity holding no references to these views after
        // unbind.
        target.tvMeetingName = null;
        target.tvMeetingType = null;
        target.tvMeetingPassword = null;
        target.tvMeetingCountdown = null;
        target.tvMeetingStart = null;
        target.tvMeetingEnd = null;
        target.tvBookingUser = null;
        target.tvMeetingStatus = null;
        target.rlMeetingPassword = null;
        target.rlMeetingNumber = null;
        target.tvMeetingNumber = null;
        target.rlTencentMeetingNumber = null;
        target.tvTencentMeetingNumber = null;
        target.clMeetingAccount = null;
        target.tvMeetingAccount = null;
        target.btnStart = null;
        target.btnJoinMeeting = null;
        target.rlMeetingCountDown = null;
        target.rvUsers = null;
        target.rvRooms = null;
        target.tvRoomsNone = null;
        target.tvUsersNone = null;
        target.clCopy = null;
        target.btnLiving = null;
        target.rlMeetingSettings = null;
        target.ivCopyQrcode = null;
        target.tvCopyQrcode = null;
        target.ivCopyUrl = null;
        target.tvCopyUrl = null;
        target.scAutoAudio = null;
        target.scAutoVideo = null;
        target.tvJoinAudioMuteTitle = null;
        target.tvJoinVideoMuteTitle = null;
        target.dividerShadowView = null;
        target.virtualBackgroundViews = null;

        // The anonymous listeners hold the activity, so removing them stops these views from
        // keeping it reachable.
        view7f09031f.setOnLongClickListener(null);
        view7f09031f = null;
        view7f0900b3.setOnClickListener(null);
        view7f0900b3 = null;
        view7f0900ac.setOnClickListener(null);
        view7f0900ac = null;
        view7f0900ad.setOnClickListener(null);
        view7f0900ad = null;
        view7f090321.setOnClickListener(null);
        view7f090321 = null;
        view7f0901df.setOnClickListener(null);
        view7f0901df = null;
        view7f0901e1.setOnClickListener(null);
        view7f0901e1 = null;
        ((CompoundButton) view7f0903b1).setOnCheckedChangeListener(null);
        view7f0903b1 = null;
        view7f09058d.setOnClickListener(null);
        view7f09058d = null;
        view7f0901e0.setOnClickListener(null);
        view7f0901e0 = null;

        // The base class is released last, after the fields and listeners specific to this
        // activity.
        super.unbind();
    }
}
