/*
 * Shows the signed-in user's department, phone, mail, code and per-platform online status, first
 * from the User passed in the launching intent and then from a fresh server fetch. Each fetch
 * stores its result in myself and repaints through initMyInfo. Editing opens
 * AccountModifyActivity, and a returned result triggers another fetch. Account removal asks for
 * confirmation, disables the user on the server, logs out and replaces the main screen with the
 * login screen.
 */
package com.alvoria.phone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import api.model.Result;
import api.model.Terminal;
import api.model.User;

import butterknife.BindView;
import butterknife.OnClick;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MyInfoActivity extends BaseHeadActivity {

    /**
     * Request code that onActivityResult checks to know that the account edit screen has returned.
     */
    public static final int REQ_CODE_ACCOUNT_MODIFY = 0;
    @BindView(R.id.tv_my_department)
    TextView tvMyDepartment;
    @BindView(R.id.tv_my_mobile)
    TextView tvMyMobile;
    @BindView(R.id.tv_my_mail)
    TextView tvMyMail;
    @BindView(R.id.tv_my_code)
    TextView tvMyCode;
    @BindView(R.id.iv_android_status)
    ImageView ivAndroidStatus;
    @BindView(R.id.iv_ios_status)
    ImageView ivIosStatus;
    @BindView(R.id.iv_web_status)
    ImageView ivWebStatus;
    @BindView(R.id.iv_pc_status)
    ImageView ivPcStatus;
    @BindView(R.id.tv_remove_account)
    TextView tvRemoveAccount;

    /**
     * Latest known user; onRightClick and removeAccount read their phone, mail and id from it, so
     * it must be set before either runs.
     */
    private User myself;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_my_info;
    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.user_info));
        setTitleRight(getString(R.string.edit_user_info));
        // The edit action and the remove-account text are each shown only when their preference
        // flag is true; both flags default to false.
        if (!SpfUtils.getBoolean("update_user", false)) {
            hideRight();
        }
        if (SpfUtils.getBoolean("me:delete", false)) {
            tvRemoveAccount.setVisibility(View.VISIBLE);
        }
        // All four icons are cleared first, the intent copy is painted if initData has already set
        // myself (initMyInfo ignores null), and then the server copy is requested.
        initTerminalStatus(null);
        initMyInfo(myself);
        queryMyUserInfo();
    }

    @Override
    public void initData() {
        myself = getIntent().getParcelableExtra("UserInfo");
    }

    /**
     * Returns early when tvMyDepartment is null, which is the case after the view binding has been
     * cleared, so a late network reply cannot touch released views.
     */
    private void initMyInfo(User user) {
        if (user == null || tvMyDepartment == null) {
            return;
        }
        // Organization is optional, so the department text keeps its old value when it is missing.
        if (user.getOrganization() != null) {
            tvMyDepartment.setText(user.getOrganization().getName());
        }
        tvMyMobile.setText(user.getMobilephone());
        tvMyMail.setText(user.getEmail());
        tvMyCode.setText(user.getUserCode());
        initTerminalStatus(user.getTerminals());
    }

    private void initTerminalStatus(List<Terminal> terminalList) {
        // A null or empty list deselects every icon.
        if (terminalList == null || terminalList.size() == 0) {
            ivAndroidStatus.setSelected(false);
            ivIosStatus.setSelected(false);
            ivWebStatus.setSelected(false);
            ivPcStatus.setSelected(false);
            return;
        }
        // The icons are not reset before the loop, so platforms missing from the list keep their
        // earlier state, and a type that appears twice takes its last entry. For example, [type
        // "20" status "1", type "30" status "0"] selects Android, deselects Web, and leaves iOS
        // and PC as they were; unknown types are ignored.
        for (Terminal terminal : terminalList) {
            //终端类型：10:IOS 20:Android 30:Web 70:PC；状态 "1" 表示在线
            switch (terminal.getType()) {
                case "10":
                    ivIosStatus.setSelected("1".equals(terminal.getStatus()));
                    break;
                case "20":
                    ivAndroidStatus.setSelected("1".equals(terminal.getStatus()));
                    break;
                case "30":
                    ivWebStatus.setSelected("1".equals(terminal.getStatus()));
                    break;
                case "70":
                    ivPcStatus.setSelected("1".equals(terminal.getStatus()));
                    break;
            }
        }
    }

    private void queryMyUserInfo() {
        // The user id comes from preferences; when none is stored it is empty and the URL ends at
        // "/getUser/".
        String userId = SpfUtils.getString("sp_userid", "");
        // Uses the stored token as the Authorization header. mainThread(true) delivers the
        // callbacks on the UI thread, so they can update views directly.
        AsyncHttpUtil
                .get()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getUser/" + userId)
                .tag("getMyInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true)
                .responseType(new TypeToken<Result<User>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<User>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(MyInfoActivity.this, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<User> responseInfo) {
                        // Only code 0 counts as success; any other code shows the server message
                        // and keeps the old data.
                        if (responseInfo.getCode() == 0) {
                            myself = responseInfo.getData();
                            initMyInfo(responseInfo.getData());
                        } else {
                            ToastUtil.toast(MyInfoActivity.this, responseInfo.getMessage());
                        }
                    }
                });
    }

    @Override
    protected void onRightClick() {
        super.onRightClick();
        Intent intent = new Intent(this, AccountModifyActivity.class);
        // The current phone and mail are passed so the edit screen can show them.
        intent.putExtra("TEL", myself.getMobilephone());
        intent.putExtra("MAIL", myself.getEmail());
        startActivityForResult(intent, REQ_CODE_ACCOUNT_MODIFY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refetches only when a result Intent came back, whatever the resultCode.
        if (requestCode == REQ_CODE_ACCOUNT_MODIFY) {
            if (data != null) {
                queryMyUserInfo();
            }

        }
    }

    @OnClick(R.id.tv_remove_account)
    public void removeAccount(View Button) {
        // Nothing is sent until the user confirms; cancel only dismisses the dialog.
        new NormalDialog(this)
                .titleHide(true)
                .setContent("确认注销账号吗？注销后将无法登录")
                .setYesOnclickListener(getString(R.string.confirm), new NormalDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick(View contentView, Dialog dialog) {
                        // The dialog is closed before the request, and the loading dialog from
                        // onStart takes its place.
                        dialog.dismiss();
                        AsyncHttpUtil
                                .post()
                                .url(Config.getVmsUrl() + "/admin/user/disableUser?userId=" + myself.getId())
                                .tag("removeUser")
                                .mainThread(true)
                                .responseType(new TypeToken<Result<Void>>() {
                                }.getType())
                                .responseInterceptor(new GsonResponseInterceptor<>())
                                .build()
                                .request(new JsonRequestCallable<Result<Void>>() {
                                    @Override
                                    public void onFailed(int errorCode, String errorMsg) {
                                        ToastUtil.toast(MyInfoActivity.this, errorMsg);
                                    }

                                    @Override
                                    public void onSuccess(Result<Void> responseInfo) {
                                        // Local logout happens only after the server has confirmed
                                        // the disable; a failed request only shows a toast and the
                                        // user stays signed in.
                                        UserUtil.logout(new FunCallback<Void>() {
                                            @Override
                                            public void onSuccess(Void result) {
                                                // Both logout outcomes do the same thing: finish the
                                                // main activity if it is still referenced, open
                                                // login, and finish this screen, so the user ends up
                                                // on login even when the local logout fails.
                                                if (MainActivity.mainActivityRef != null) {
                                                    MainActivity.mainActivityRef.finish();
                                                }
                                                Intent intent = new Intent(MyInfoActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }

                                            @Override
                                            public void onFailure(UlinkError ulinkError) {
                                                if (MainActivity.mainActivityRef != null) {
                                                    MainActivity.mainActivityRef.finish();
                                                }
                                                Intent intent = new Intent(MyInfoActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onStart() {
                                        super.onStart();
                                        // The loading dialog is tagged "removeUser" and closed in
                                        // onFinish, after either outcome.
                                        LoadingProgressDialog.showLoading(MyInfoActivity.this, "注销中", "removeUser");
                                    }

                                    @Override
                                    public void onFinish() {
                                        super.onFinish();
                                        LoadingProgressDialog.stopLoading();
                                    }
                                });


                    }
                })
                .setNoOnclickListener(getString(R.string.cancel), new NormalDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick(View contentView, Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();

    }
}
