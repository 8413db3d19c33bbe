/*
 * Holds one pending follow-up task taken from an Intent and runs it later against a Context.
 * saveRelayTask keeps only the latest Intent in a static slot, replacing any earlier one. process
 * runs it once and clears the slot, so a second process call only logs. start dispatches on the
 * relay_task_type extra to open the meeting info screen (after an optional password prompt), a
 * sign-in web page, or the live screen; unknown types do nothing.
 */
package com.alvoria.phone.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.ConfInfoActivity;
import com.alvoria.phone.activity.LivingAcitivity;
import com.alvoria.phone.activity.WebActivity;
import com.alvoria.phone.view.NormalDialog;

import ecm.model.ConfInfo;

/**
 * 接续任务处理回调
 */
public class RelayTaskHandler {
    private static final String TAG = "RelayTaskHandler";
    //保存接续任务
    private static RelayTaskHandler mHandler;

    //接续任务数据
    private final Intent mIntent;

    private RelayTaskHandler(Intent response) {
        mIntent = response;
    }

    public static void saveRelayTask(Intent response) {
        // Replaces any task not yet processed, so only one is kept.
        mHandler = new RelayTaskHandler(response);
    }

    public static void process(Context context) {
        if (mHandler != null) {
            // The password dialog's listeners keep this instance reachable after the slot is
            // cleared.
            mHandler.start(context);
            mHandler = null;
        } else {
            LogUtil.d(TAG, "没有需要接续处理的任务");
        }
    }

    /**
     * 处理任务
     * @param context
     */
    public void start(Context context) {
        // A handler saved with a null Intent logs and stops.
        if (mIntent == null) {
            LogUtil.d(TAG, "处理接续任务数据为空");
            return;
        }
        // The constant-first equals calls mean a missing extra simply matches no branch.
        String relayType = mIntent.getStringExtra("relay_task_type");
        //加入会议
        if ("join_meeting".equals(relayType)) {
            handleJoinMeeting(context);
        }
        //用户签到
        else if ("sign_in".equals(relayType)) {
            handleSignIn(context);
        }
        //加入直播
        else if ("join_live".equals(relayType)) {
            handleJoinLive(context);
        }
    }

    private void handleSignIn(Context context) {
        String data = mIntent.getStringExtra("relay_task_data");
        // The user id is appended with an ampersand, so the stored value is expected to already
        // carry a query string; e.g. data s?c=1 and user id 7 give s?c=1&userid=7.
        String signInUrl = data + "&userid=" + SpfUtils.getString("sp_userid", "");
        Intent web = new Intent(context, WebActivity.class);
        web.putExtra("url", signInUrl);
        web.putExtra("show_header_bar", true);
        context.startActivity(web);
    }

    /**
     * 入会任务
     * @param context
     */
    private void handleJoinMeeting(Context context) {
        //得到会议对象
        ConfInfo confInfo = mIntent.getParcelableExtra("relay_task_data");
        // A missing conference extra logs a warning and stops.
        if (confInfo == null) {
            LogUtil.w(TAG, "处理入会接续任务数据为空");
            return;
        }

        //有密码先确认密码
        if (TextUtils.isEmpty(confInfo.getPin())) {
            // A null or empty PIN skips the password prompt.
            startConfInfoActivity(context, confInfo);
        } else {
            // The screen opens only when the typed text equals the PIN; a wrong entry shows a
            // toast and leaves the dialog open for another try.
            new NormalDialog(context)
                    .setTitle(context.getString(R.string.title_password))
                    .setContent(R.layout.dialog_password)
                    .setLimitWidth(true)
                    .setOnCreateListener(new NormalDialog.OnCreateListener() {
                        @Override
                        public void onCreate(View view, Dialog dialog) {
                            // A stored pwd_length above 0 caps the input length, while 0 or an
                            // unset value leaves it unlimited.
                            int pwdLength = SpfUtils.getInt("pwd_length", 0);
                            if (pwdLength > 0) {
                                EditText etPassword = view.findViewById(R.id.et_password);
                                etPassword.setFilters(new InputFilter[]{
                                        new InputFilter.LengthFilter(pwdLength)
                                });
                            }
                        }
                    })
                    .setYesOnclickListener(context.getString(R.string.confirm), new NormalDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick(View view, Dialog dialog) {
                            EditText etPassword = view.findViewById(R.id.et_password);
                            String password = etPassword.getText().toString();
                            // TextUtils.equals compares the exact strings, case and spaces
                            // included.
                            if (TextUtils.equals(password, confInfo.getPin())) {
                                dialog.dismiss();
                                startConfInfoActivity(context, confInfo);
                            } else {
                                ToastUtil.toast(context, "密码不正确", 17, 1);
                            }
                        }
                    })
                    .setNoOnclickListener(context.getString(R.string.cancel), new NormalDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick(View view, Dialog dialog) {
                            // Cancel only dismisses; the task is already cleared, so a later
                            // process call will not run it again.
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * 直播接续处理
     * @param context
     */
    private void handleJoinLive(Context context){
        // Both extras are passed to the live screen unchanged, even when null.
        String confId = mIntent.getStringExtra("relay_task_data");
        String liveUser = mIntent.getStringExtra("ulink_live_user");
        Intent intent = new Intent(context, LivingAcitivity.class);
        intent.putExtra("ulink_confid", confId);
        intent.putExtra("ulink_live_user", liveUser);
        context.startActivity(intent);
    }

    /**
     * 进入会议信息界面
     * @param context
     * @param confInfo
     */
    private void startConfInfoActivity(Context context, ConfInfo confInfo) {
        // Passes the conference number, id, PIN and the whole ConfInfo, plus the saved default
        // video and audio switches, which are false when unset.
        Intent intent = new Intent(context, ConfInfoActivity.class);
        intent.putExtra("ulink_meeting_number", confInfo.getConfNum());
        intent.putExtra("ulink_confid", confInfo.getId());
        intent.putExtra("ulink_meeting_passowrd", confInfo.getPin());
        intent.putExtra("ConfInfo", confInfo);
        //入会开关
        intent.putExtra("sp_video_default", SpfUtils.getBoolean("sp_video_default", false));
        intent.putExtra("sp_audio_default", SpfUtils.getBoolean("sp_audio_default", false));
        context.startActivity(intent);
    }
}
