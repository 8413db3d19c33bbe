/*
 * Receives the result of a display-name update for ConferenceActivity. A result code of 0 closes
 * the dialog and keyboard, stores the new name on the activity and goes on to request video and
 * audio permission. Any other code, or a failure, shows a toast and leaves the dialog open.
 */
package com.alvoria.phone.activity;

import android.app.Dialog;

import api.model.Result;

import com.alvoria.phone.utils.InputMethodUtil;
import com.alvoria.phone.utils.ToastUtil;

import owt.base.ActionCallback;
import owt.base.OwtError;

//显示设置昵称结果回调
class DisplayNameCallback implements ActionCallback<Result<String>> {
    final Dialog dialog;
    final String displayName;
    final ConferenceActivity conferenceActivity;

    DisplayNameCallback(ConferenceActivity conferenceActivity, Dialog dialog, String displayName) {
        this.conferenceActivity = conferenceActivity;
        this.dialog = dialog;
        this.displayName = displayName;
    }

    @Override
    public void onSuccess(Result<String> result) {
        // Only code 0 counts as success; a non-zero code shows the server's message in a toast.
        if (result.getCode() == 0) {
            dialog.dismiss();
            InputMethodUtil.closeInputMethod(conferenceActivity);
            // The name is stored only after success, so a failed update leaves the previous
            // display name in place.
            conferenceActivity.myDisplayName = displayName;
            conferenceActivity.requestVideoAndAudioPermission();
        } else {
            ToastUtil.toast(conferenceActivity, result.getMessage());
        }
    }

    @Override
    public void onFailure(OwtError owtError) {
        ToastUtil.toast(conferenceActivity, owtError.errorMessage);
    }
}
