/*
 * WeChat binding screen: initData reads the wxId extra, and initView wires the bind button and
 * disables it when wxId is empty. bind sends the account, the encrypted password and the wxId to
 * the login endpoint. On a response with code 0 the login result is saved and the user lands in a
 * fresh MainActivity task; other codes and transport failures only show a toast. Back, from the
 * header or the hardware key, opens LoginActivity instead of the previous screen, and onDestroy
 * cancels any request still tagged weixinBind.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import api.model.Result;
import api.model.UserLoginRes;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.PasswordLoginReq;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;
import com.mideto.base.util.CryptoUtil;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信绑定：微信/企业微信登录返回 8107（未绑定）时进入，后台在 data 中给出 wxId。
 * 用户输入平台账号密码，以账号密码登录并带上 wxId，后台据此完成绑定，之后按登录成功处理。
 */
public class WeixinBindActivity extends BaseHeadActivity {
    private static final String TAG = "WeixinBindActivity";

    private EditText etUsername;
    private EditText etPassword;
    /**
     * Account id from the intent; when it is empty, the bind button is disabled.
     */
    private String wxId;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_weixin_bind;
    }

    @Override
    public void initData() {
        // Null when the starting intent has no wxId extra.
        wxId = getIntent().getStringExtra("wxId");
    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.weixin_bind));
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        Button btnBind = findViewById(R.id.btn_bind);
        btnBind.setOnClickListener(v -> bind());
        if (TextUtils.isEmpty(wxId)) {
            ToastUtil.toast(this, getString(R.string.weixin_bind_no_id));
            btnBind.setEnabled(false);
        }
    }

    private void bind() {
        // The user name is trimmed, but the password is used exactly as typed.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            ToastUtil.toast(this, getString(R.string.name_password_not_empty));
            return;
        }
        // Only the encrypted password is sent, and the same encrypted value is later stored by
        // saveUserInfo.
        final String encryptedPwd = CryptoUtil.encrypt(password);
        // The enterprise code field carries the encrypted current time in milliseconds.
        String enterpriseCode = CryptoUtil.encrypt(String.valueOf(System.currentTimeMillis()));
        JSONObject body;
        try {
            // The request object is serialized with JsonUtils and parsed back into a JSONObject,
            // so wxId can be added alongside the normal login fields.
            body = new JSONObject(JsonUtils.toJson(new PasswordLoginReq(username, encryptedPwd, enterpriseCode)));
            body.put("wxId", wxId);
        } catch (JSONException e) {
            LogManager.e(TAG, e.getLocalizedMessage());
            return;
        }
        // Tagged weixinBind, so onDestroy can cancel it by that tag.
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/auth/login")
                .tag("weixinBind").mainThread(true)
                .reqObj(body.toString())
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String responseInfo) {
                        JSONObject json;
                        try {
                            json = new JSONObject(responseInfo);
                        } catch (JSONException e) {
                            LogManager.e(TAG, e.getLocalizedMessage());
                            // An unparsable body is only logged; the user sees no toast.
                            return;
                        }
                        // optInt returns 0 when code is missing, so an answer without a code is
                        // handled as a success.
                        if (json.optInt("code") == 0) {
                            Result<UserLoginRes> result = JsonUtils.fromJson(responseInfo, new TypeToken<Result<UserLoginRes>>() {
                            }.getType());
                            UserUtil.saveUserInfo(result, encryptedPwd);
                            jump2MainActivity();
                        } else {
                            ToastUtil.toast(WeixinBindActivity.this, getString(R.string.login_failed) + json.optString("message"));
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(WeixinBindActivity.this, getString(R.string.login_failed) + errorMsg);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading dialog shown here is stopped in onFinish.
                        LoadingProgressDialog.showLoading(WeixinBindActivity.this, getString(R.string.logging_in), "weixinBind");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    private void jump2MainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so back from MainActivity cannot return
        // here or to the login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("JumpFromLogin", true);
        startActivity(intent);
        finish();
    }

    // 登录页已关闭，放弃绑定时回到登录页
    @Override
    protected void onBackClick() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick();
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancels a request still pending under the weixinBind tag before the activity is torn
        // down.
        AsyncHttpUtil.cancelTag("weixinBind");
        super.onDestroy();
    }
}
