/*
 * Lets a signed-in user change their account password and then forces a fresh login.
 * `confirmModifyClick` reads the three password fields and the stored user name, and stops with a
 * toast on the first failed check. Once the checks pass, `modifyPassword` posts the encrypted old
 * and new passwords with the stored token, while a loading dialog stays up from `onStart` to
 * `onFinish`. A result code of 0 leads to `logout`, which finishes the main screen, opens
 * `LoginActivity` and closes this one. Any other code clears all three fields and shows the
 * server's message.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import api.model.Result;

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
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.util.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies its layout and title to `BaseHeadActivity` through the `getLayoutResourceId` and
 * `initView` hooks; the four fields are bound by ButterKnife.
 */
public class PasswordModifyActivity extends BaseHeadActivity {
    private static final String TAG = PasswordModifyActivity.class.getSimpleName();

    @BindView(R.id.et_old_password)
    EditText etOldPassword;
    @BindView(R.id.et_new_password)
    EditText etNewPassword;
    @BindView(R.id.et_confirm_password)
    EditText etConfirmPassword;
    @BindView(R.id.btn_confirm_modify)
    Button btnConfirmModify;

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_password_modify;
    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.account_password));
    }

    @OnClick(R.id.btn_confirm_modify)
    public void confirmModifyClick() {
        // Only the new and confirmation values are checked locally; the old password is passed on
        // as typed, even if empty.
        String oldPassword = etOldPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();
        // The user name comes from shared preferences under `sp_auth_user`. The empty default
        // makes the third check below stop the request when nothing was stored.
        String username = SpfUtils.getString("sp_auth_user", "");
        // The checks run in order: both new fields non-empty, then equal, then a stored user name.
        // For example, "abc" and "abd" stop at the mismatch toast and no request is sent.
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            ToastUtil.toast(this, "密码不能为空");
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            ToastUtil.toast(this, "两次密码不一致，请检查");
            return;
        }
        if (TextUtils.isEmpty(username)) {
            ToastUtil.toast(this, "非法操作");
            return;
        }
        // Both passwords go through `CryptoUtil.encrypt` before leaving the device, while the
        // login id is sent as stored.
        modifyPassword(username, CryptoUtil.encrypt(oldPassword), CryptoUtil.encrypt(newPassword));
    }

    private void modifyPassword(String loginId, String oldPassword, String newPassword) {
        // The body carries `login_id`, `password` (the old value) and `new_password`.
        JSONObject extraObject = new JSONObject();
        try {
            extraObject.put("login_id", loginId)
                    .put("password", oldPassword)
                    .put("new_password", newPassword);
        } catch (JSONException e) {
            // The keys are literal strings and the values are strings, so this catch only covers
            // the checked exception that `put` declares.
            e.printStackTrace();
        }
        // The stored token from `Config.getVmsToken()` goes in the Authorization header. The
        // response is parsed into `Result` by the Gson interceptor before `onSuccess` sees it.
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/auth/resetPassword")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("modifyPassword")
                .reqObj(extraObject.toString())
                .mainThread(true)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The dialog opened here is closed in `onFinish`, which runs whether the
                        // request succeeds or fails.
                        LoadingProgressDialog.showLoading(PasswordModifyActivity.this, "修改中", "modifyPassword");
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        // Request-level failures only show the error text; the typed passwords are
                        // left in place.
                        ToastUtil.toast(PasswordModifyActivity.this, errMsg);
                    }

                    @Override
                    public void onSuccess(Result result) {
                        int resultCode = result.getCode();
                        // Only code 0 counts as success. Every other code clears the three fields,
                        // each null-checked first, so the user has to type everything again.
                        if (resultCode == 0) {
                            ToastUtil.toast(PasswordModifyActivity.this, "修改成功，请重新登录");
                            // The success toast is shown before `logout` starts, since `logout`
                            // only navigates when its own callback reports success.
                            logout();
                        } else {
                            if(etOldPassword!=null){
                                etOldPassword.setText("");
                            }
                            if(etNewPassword!=null){
                                etNewPassword.setText("");
                            }
                            if(etConfirmPassword!=null){
                                etConfirmPassword.setText("");
                            }
                            ToastUtil.toast(PasswordModifyActivity.this, result.getMessage());
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * `UserUtil.logout` runs asynchronously. Only its success callback navigates; `onFailure` is
     * empty, so on failure the user stays on this screen.
     */
    public void logout() {
        UserUtil.logout(new FunCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                // `mainActivityRef` is a static reference that may be unset, so it is finished
                // only when present, leaving the new login screen alone on top.
                if (null != MainActivity.mainActivityRef) {
                    MainActivity.mainActivityRef.finish();
                }
                Intent intent = new Intent(PasswordModifyActivity.this, LoginActivity.class);
                PasswordModifyActivity.this.startActivity(intent);
                PasswordModifyActivity.this.finish();
            }

            @Override
            public void onFailure(UlinkError result) {

            }
        });
    }
}
