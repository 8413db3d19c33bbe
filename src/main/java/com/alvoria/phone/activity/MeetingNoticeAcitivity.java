/*
 * Shows the description of a meeting passed in as a ConfInfo extra, in a window stretched over the
 * whole display and pinned to the top. A cancel text closes it, and it closes at once when that
 * extra is missing.
 */
package com.alvoria.phone.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.alvoria.phone.R;

import ecm.model.ConfInfo;

public class MeetingNoticeAcitivity extends Activity {
    private TextView tvMeetingName;

    private TextView tvCancel;

    private ConfInfo confInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_notice);

        // Touches outside do not finish it; only the cancel text or the missing-extra path does.
        setFinishOnTouchOutside(false);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.height = getWindowManager().getDefaultDisplay().getHeight();
        wmlp.width = getWindowManager().getDefaultDisplay().getWidth();
        wmlp.gravity = Gravity.TOP;
        getWindow().setAttributes(wmlp);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds reach the windows behind
        // it instead of being consumed here.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        tvMeetingName = findViewById(R.id.tv_meeting_name);
        tvCancel = findViewById(R.id.tv_cancel);

        tvCancel.setOnClickListener(v -> finish());

        confInfo = getIntent().getParcelableExtra("ConfInfo");
        if (confInfo != null) {
            tvMeetingName.setText(confInfo.getDescription());
        } else {
            // With no ConfInfo there is nothing to show, so the activity finishes right away.
            finish();
        }
    }
}
