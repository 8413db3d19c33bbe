/*
 * Binds the manual-join form of a ManualJoinActivity: the meeting URL field, two switches, the
 * join button and the error-code text. Both switches report to the same onCheckChanged method,
 * passing the switch and its new state, so that method must tell them apart by the CompoundButton
 * it receives. Tapping the error-code text opens the self-check screen. Base header bindings are
 * made before these and released after them.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.loadingbutton.LoadingButton;

public class ManualJoinActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
    private ManualJoinActivity target;

    private View view7f0903b0;
    private View view7f0903b1;
    private View view7f090465;

    public ManualJoinActivity_ViewBinding(ManualJoinActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ManualJoinActivity_ViewBinding(final ManualJoinActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        target.etMeetingUrl = Utils.findRequiredViewAsType(source, R.id.et_meeting_url, "field 'etMeetingUrl'", EditText.class);
        // The switch is held as a plain View and cast to CompoundButton to attach a checked-change
        // listener. This listener is not debounced, so every state change is delivered.
        view = Utils.findRequiredView(source, R.id.switch_auto_audio, "field 'swAutoAudio' and method 'onCheckChanged'");
        target.swAutoAudio = Utils.castView(view, R.id.switch_auto_audio, "field 'swAutoAudio'", SwitchCompat.class);
        view7f0903b0 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                // p1 is the switch's new checked state.
                target.onCheckChanged(p0, p1);
            }
        });
        view = Utils.findRequiredView(source, R.id.switch_auto_video, "field 'swAutoVideo' and method 'onCheckChanged'");
        target.swAutoVideo = Utils.castView(view, R.id.switch_auto_video, "field 'swAutoVideo'", SwitchCompat.class);
        view7f0903b1 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onCheckChanged(p0, p1);
            }
        });
        // The LoadingButton is only stored; no handler for it is attached here.
        target.btnJoin = Utils.findRequiredViewAsType(source, R.id.btn_join, "field 'btnJoin'", LoadingButton.class);
        // A text view that opens the self-check screen on a debounced click.
        view = Utils.findRequiredView(source, R.id.tv_error_code, "field 'tvErrorCode' and method 'openSelfCheckActivity'");
        target.tvErrorCode = Utils.castView(view, R.id.tv_error_code, "field 'tvErrorCode'", TextView.class);
        view7f090465 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openSelfCheckActivity();
            }
        });
    }

    @Override
    public void unbind() {
        ManualJoinActivity target = this.target;
        // Calling unbind twice throws, because target was cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etMeetingUrl = null;
        target.swAutoAudio = null;
        target.swAutoVideo = null;
        target.btnJoin = null;
        target.tvErrorCode = null;

        ((CompoundButton) view7f0903b0).setOnCheckedChangeListener(null);
        view7f0903b0 = null;
        ((CompoundButton) view7f0903b1).setOnCheckedChangeListener(null);
        view7f0903b1 = null;
        // Each view's listener is removed the same way it was attached: the switches get a null
        // checked-change listener, and the text gets a null click listener.
        view7f090465.setOnClickListener(null);
        view7f090465 = null;

        // Base bindings are released last, the reverse of the constructor.
        super.unbind();
    }
}
