/*
 * Handles the result of publishing a screen share from ConferenceActivity. On success it stores
 * the publication, reports the dual stream with the publication id, and posts a sticky "sharing"
 * state that carries the call timer's base and whether the activity is in the background. On
 * failure it posts a sticky "in meeting" state instead and shows the error.
 */
package com.alvoria.phone.activity;

import com.alvoria.phone.R;
import com.alvoria.phone.model.MeetingBackgroundModel;
import com.alvoria.phone.model.VideoChatType;
import com.alvoria.phone.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import owt.base.ActionCallback;
import owt.base.OwtError;
import owt.conference.Publication;

class ScreenShareCallback implements ActionCallback<Publication> {
    final ConferenceActivity conferenceActivity;

    ScreenShareCallback(ConferenceActivity conferenceActivity) {
        this.conferenceActivity = conferenceActivity;
    }

    @Override
    public void onSuccess(Publication publication) {
        // The activity keeps the publication so it can refer to this share later.
        conferenceActivity.screenPublication = publication;
        conferenceActivity.updateBfcpDualStream(true, publication.id());
        // The event is posted as sticky, so subscribers that register later still receive the
        // latest meeting state.
        EventBus.getDefault().postSticky(new MeetingBackgroundModel("共享中", conferenceActivity.chroTime.getBase(), !conferenceActivity.isActivityForeground, true, VideoChatType.ULINK_MCU_CONF));
        ToastUtil.toast(conferenceActivity, conferenceActivity.getString(R.string.successful_sharing));
    }

    @Override
    public void onFailure(OwtError owtError) {
        // The boolean after the background flag is false here and true on success, marking that
        // sharing is not active.
        EventBus.getDefault().postSticky(new MeetingBackgroundModel("会议中", conferenceActivity.chroTime.getBase(), !conferenceActivity.isActivityForeground, false, VideoChatType.ULINK_MCU_CONF));
        ToastUtil.toast(conferenceActivity, conferenceActivity.getString(R.string.failed_sharing) + owtError.errorMessage);
    }
}
