/*
 * Connects an AudioSwitchFragment to its inflated layout. The constructor looks up the audio
 * switch view, stores it in the fragment's ivAudioSwitch field and routes its clicks to
 * onAudioSwitchClick. unbind reverses both steps and may run only once.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

/**
 * Binds the audio route button, which is both a field (its icon follows the route) and the click
 * target that toggles the route or opens the chooser.
 */
public class AudioSwitchFragment_ViewBinding implements Unbinder {
    private AudioSwitchFragment target;

    private View ivAudioSwitchView;

    public AudioSwitchFragment_ViewBinding(final AudioSwitchFragment target, View source) {
        this.target = target;

        // findRequiredView throws if the layout lacks iv_audio_switch, and this description string
        // is the text that appears in that error.
        View view = Utils.findRequiredView(source, R.id.iv_audio_switch, "field 'ivAudioSwitch' and method 'onAudioSwitchClick'");
        target.ivAudioSwitch = Utils.castView(view, R.id.iv_audio_switch, "field 'ivAudioSwitch'", ImageView.class);
        // The view is kept here so that unbind can still remove its click listener after the
        // fragment's field is nulled.
        ivAudioSwitchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAudioSwitchClick();
            }
        });
    }

    @Override
    public void unbind() {
        AudioSwitchFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivAudioSwitch = null;

        ivAudioSwitchView.setOnClickListener(null);
        ivAudioSwitchView = null;
    }
}
